/*
 * Writes base data control operations to the application log service. saveLog wraps one entry in a
 * list and hands it to saveLogBatch. saveLogBatch reads the user, client, account, tenant and
 * language from the current request context once, stamps every entry with the same time, and sends
 * all entries in one addBatchLog call. Both methods catch and log every exception, so a logging
 * failure never reaches the caller.
 */
package kd.bos.basedata.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;

/*******************************************************************************
 * 功能说明:维护权限操作日志 <br>
 *******************************************************************************/
public class BDCtrlLogServiceHelper {

	private static Log logger = LogFactory.getLog(BDCtrlLogServiceHelper.class);

	/**
	 * 保存操作日志
	 * 
	 * appNumber 应用标识
	 * bizObjID  业务单据标识
	 * opName    操作名称
	 * orgId     操作组织
	 * opDescription 内容
	 */
	public static void saveLog(String appNumber, String bizObjID, String opName, Long orgId, String opDescription) {
		try {
			List<BaseDataCtrlLog> bdCtrlLogs = new ArrayList<>(1);
			BaseDataCtrlLog bdCtrlLog = new BaseDataCtrlLog(appNumber, bizObjID, opName, orgId, opDescription);
			bdCtrlLogs.add(bdCtrlLog);
			saveLogBatch(bdCtrlLogs);
		} catch (Exception e) {
			logger.error(" save logger error:",e);
		}
	}

	/**
	 * 批量保存操作日志
	 * 
	 * bdCtrlLogs 日志集合
	 */
	public static void saveLogBatch(List<BaseDataCtrlLog> bdCtrlLogs) {
		try {
			// A null or empty list returns before the request context is read.
			if (CollectionUtils.isEmpty(bdCtrlLogs)) {
				return;
			}
			
			List<AppLogInfo> appLogInfoList = new ArrayList<AppLogInfo>(bdCtrlLogs.size());
			AppLogInfo appLogInfo = null;
			// Context values and the time are taken once per batch, so all entries written by one
			// call share them.
			Long userId = RequestContext.get().getCurrUserId();
			Date opTime = new Date();
			String clientType =  RequestContext.get().getClient();
			String clientIP = RequestContext.get().getLoginIP();
			// The client name is filled from the same client value as the client type.
			String clientName = RequestContext.get().getClient();
			String accountId = RequestContext.get().getAccountId();
			String tenantId = RequestContext.get().getTenantId();
			String language = RequestContext.get().getLang().name();
			
			for(BaseDataCtrlLog bdCtrlLog : bdCtrlLogs){
				String appNumber = bdCtrlLog.getAppNumber();
				String bizObjID = bdCtrlLog.getBizObjID();
				String opName = bdCtrlLog.getOpName();
				String opDescription = bdCtrlLog.getOpDescription();
				Long orgId = bdCtrlLog.getOrgId();

				appLogInfo = new AppLogInfo();
				appLogInfo.setUserID(userId);
				// The app id is looked up separately for each entry from its app number.
				appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber(appNumber));
				appLogInfo.setBizObjID(bizObjID);
				appLogInfo.setOrgID(orgId);
				appLogInfo.setOpTime(opTime);
				appLogInfo.setClientType(clientType);
				appLogInfo.setClientIP(clientIP);
				appLogInfo.setClientName(clientName);
				appLogInfo.setOpName(opName);
				
				//描述过长时截取
				if (StringUtils.isNotBlank(opDescription) && opDescription.length() > 258) {
					opDescription = opDescription.substring(0, 256) + "...";
				}
				
				appLogInfo.setOpDescription(opDescription);
				appLogInfo.setAccountId(accountId);
				appLogInfo.setTenantId(tenantId);
				appLogInfo.setLanguage(language);
				appLogInfoList.add(appLogInfo);
			}

			LogServiceHelper.addBatchLog(appLogInfoList);
		} catch (Exception e) {
			// Failures here, including those from the log service, are only logged and not
			// rethrown.
			logger.error(e);
		}
	}

}
