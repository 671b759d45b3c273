/*
 * Holds one control log entry: application number, business object id, operation name, org id and
 * description. The values are set only in the constructor and read through getters. The log helper
 * writes one t_log_app row per entry.
 */
package kd.bos.basedata.common;

/*******************************************************************************
 * 功能说明:维护权限操作日志 <br>
 *******************************************************************************/
public class BaseDataCtrlLog {

	private String appNumber;

	private String bizObjID;

	private String opName;

	private Long orgId;

	private String opDescription;

	public BaseDataCtrlLog(String appNumber, String bizObjID, String opName, Long orgId, String opDescription) {
		this.appNumber = appNumber;
		this.bizObjID = bizObjID;
		this.opName = opName;
		this.orgId = orgId;
		this.opDescription = opDescription;
	}

	public String getAppNumber() {
		return appNumber;
	}

	public String getBizObjID() {
		return bizObjID;
	}

	public String getOpName() {
		return opName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public String getOpDescription() {
		return opDescription;
	}

}
