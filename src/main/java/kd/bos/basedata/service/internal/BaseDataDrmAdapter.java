/*
 * Moves base data records to a new managing organization. managePermChange first drops the ids
 * that the entity's control plugin rejects. It then loads the remaining records and branches. For
 * new-model entities it calls changeOrgPermOnNewModel once per strategy and original creating
 * organization. Otherwise it clears caches and the use-range rows, sets createorg and org to the
 * new organization and saves. handleUseData then wipes the use registration and rebuilds it record
 * by record through baseDataOrgChangeHandler.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BaseDataDrmAdapter {

	private static Log logger = LogFactory.getLog(BaseDataDrmAdapter.class);

	/**
	 * 管控组织权限切换
	 * 
	 * @param entity  基础资料卡片
	 * @param dataIds 需要切换组织的资料id
	 * @param orgId   切入组织id
	 */
	public static void managePermChange(String entity, List<Long> dataIds, Long orgId) {
		// A null or empty list returns before the organization is loaded.
		if (CollectionUtils.isEmpty(dataIds)) {
			return;
		}
		DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataCtrlAdapter.getBaseDataCtrlPlugin(entity);
		Map<Long, String> bizCheckResultMap = new HashMap<>(8);
		if (baseDataCtrlPlugin != null) {
			// 传入资料id的副本进行检查
			List<Long> checkIds = new ArrayList<>(8);
			// The plugin checks a copy, so it cannot alter dataIds.
			checkIds.addAll(dataIds);
			// The keys of the returned map are the rejected ids. They are removed from the
			// caller's own list, so that list must be mutable and is changed for the caller.
			bizCheckResultMap = baseDataCtrlPlugin
					.orgPermChangeCheck(checkIds, orgObj);
		}
		// 待切换的数据中去除检查不通过的数据
		dataIds.removeAll(bizCheckResultMap.keySet());

		// When every id is rejected, nothing is loaded, saved or reported to the plugin.
		if (dataIds.isEmpty()) {
			return;
		}
		// 4 组织切换数据声明并查询数据
		DynamicObject[] loadedData = BusinessDataServiceHelper.load(dataIds.toArray(),
				EntityMetadataCache.getDataEntityType(entity));
		if (BaseDataCommonService.isNewModel(entity)) {
			if (null == loadedData || loadedData.length == 0) {
				return;
			}
			// Records are grouped by strategy, then by their current creating organization, so
			// each service call gets ids that share both. Example: two records with strategy "1"
			// created by org 100 and one created by org 200 give two calls.
			Map<String, Map<Long, List<Long>>> strategyDataMap = new HashMap<>(5);
			for (DynamicObject data : loadedData) {
				String strategy = data.getString("ctrlstrategy");
				Map<Long, List<Long>> orgDataMap = strategyDataMap.computeIfAbsent(strategy, k -> new HashMap<>(16));
				Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(data, "createorg");
				orgDataMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add((Long) data.getPkValue());
			}
			BaseDataCommonService service = new BaseDataCommonService();
			for (Map<Long, List<Long>> orgDataMap : strategyDataMap.values()) {
				for (Map.Entry<Long, List<Long>> entry : orgDataMap.entrySet()) {
					service.changeOrgPermOnNewModel(entity, orgObj, entry.getValue(), entry.getKey());
				}
			}
			// The plugin hears only the ids that passed its check.
			if (baseDataCtrlPlugin != null) {
				baseDataCtrlPlugin.afterPermChangeCheck(dataIds);
			}
			return;
		}
		// 5 清理缓存
		BaseDataServiceHelper.clearCache(loadedData);
		// 5 清理资料使用范围
		deleteBaseDataUseRange(entity, dataIds);
		// 6 更新资料 createorg 和 org

		List<DynamicObject> saveData = new ArrayList<>(loadedData.length);
		for (DynamicObject data : loadedData) {
			data.set("createorg", orgObj);
			data.set("org", orgObj);
			saveData.add(data);
		}
		// This guard matters because handleUseData reads element 0 and would fail on an empty
		// list.
		if (saveData.size() > 0) {
			// 7 保存资料
			SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
			// 8 处理系统字段useOrg 创建使用登记表 按照数据创建组织
			handleUseData(saveData);
		}
		if (baseDataCtrlPlugin != null) {
			baseDataCtrlPlugin.afterPermChangeCheck(dataIds);
		}
	}

	/**
	 * Deletes the rows for these ids from the entity's alias table suffixed "_U", batched with one
	 * parameter row per id. Example: alias t_x gives t_x_U. Any failure is only logged, so the
	 * save still goes ahead.
	 */
	private static void deleteBaseDataUseRange(String entity, List<Long> dataIds) {

		try {
			DynamicObjectType dataType = EntityMetadataCache.getDataEntityType(entity);
			DBRoute dbRoute = DBRoute.of(dataType.getDBRouteKey());
			String useRangeTableName = dataType.getAlias() + "_U";
			String deleteUseRangeSql = "delete from " + useRangeTableName + " where fdataid = ?";
			List<Object[]> paramsList = new ArrayList<>(dataIds.size());
			for (Long dataId : dataIds) {
				paramsList.add(new Object[] { dataId });
			}
			DB.executeBatch(dbRoute, deleteUseRangeSql, paramsList);
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * 处理数据登记，更新数据登记表中使用组织和基础资料使用范围中创建组织
	 * 
	 * @param saveData
	 */
	private static void handleUseData(List<DynamicObject> saveData) {
		// The first record supplies the table name and route for all of them, so every record must
		// belong to the same entity type.
		DynamicObject dataInfo = saveData.get(0);
		String baseDataTableName = dataInfo.getDataEntityType().getAlias();
		String baseDataUseRegTableName = baseDataTableName + "UseReg";
		String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		StringBuilder sb = new StringBuilder();
		// Builds one placeholder per record. Example: three records give "in ( ?, ?, ?)".
		sb.append("delete from ").append(baseDataUseRegTableName).append(" ").append("where fdataid in (");
		Object[] param = new Object[saveData.size()];
		for (int i = 0; i < saveData.size(); i++) {
			sb.append(" ?");
			param[i] = saveData.get(i).getPkValue();
			if (i != saveData.size() - 1) {
				sb.append(",");
			}
		}
		sb.append(")");
		// The delete runs in its own new transaction. On failure it is marked for rollback and
		// rethrown, so no registration is rebuilt.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				DB.execute(dbRoute, sb.toString(), param);
			} catch (Exception e) {
				txHandle.markRollback();
				throw e;
			}
		}
		for (DynamicObject obj : saveData) {
			baseDataOrgChangeHandler(obj);
		}
	}

	/**
	 * 基础资料使用组织处理(创建组织、使用组织)
	 * 
	 * @param dataInfo 资料对象
	 */

	public static void baseDataOrgChangeHandler(DynamicObject dataInfo) {
		// A null record is ignored.
		if (dataInfo == null) {
			return;
		}
		String entityId = dataInfo.getDataEntityType().getName();
		// New-model entities must go through the service method instead.
		if (BaseDataCommonService.isNewModel(entityId)) {
			throw new KDBizException(
					"the model has been upgraded, please call new method <BaseDataCommonService.changeOrgPermOnNewModel()>.");
		}
		// 业务单元Id,可能是使用组织或者其下级组织Id
		List<Long> useOrgSet = new ArrayList<>(10);
		Set<Long> clearOrgSet = new HashSet<>(16);
		String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
		// 创建组织处理
		Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(dataInfo);
		// The control cache key is the entity name joined directly to the creating organization
		// id.
		String key = entityId + createOrgId;
		BaseDataCtrlCacheMrg.clearCache(type, key);
		BaseDataCtrlCache.clearBaseDataUseRange(entityId, createOrgId);
		clearOrgSet.add(createOrgId);
		useOrgSet.add(createOrgId);
		String ctrlStrategy = dataInfo.getString("ctrlstrategy");
		BillEntityType billEntityType = (BillEntityType) dataInfo.getDataEntityType();
		String billStatusKey = billEntityType.getBillStatus();
		String status = "";
		// The status is read only when the bill status property is stored in the database;
		// otherwise it stays empty.
		if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
			status = dataInfo.getString(billStatusKey);
		}
		// Extra handling runs only when the entity has no status field or the status is C, and the
		// strategy is not "7". In every other case only the creating organization is registered.
		if ((StringUtils.isBlank(billStatusKey) || (BillStatus.C.name().equals(status))) && !"7".equals(ctrlStrategy)) {
			if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy) || "3".equals(ctrlStrategy)
					|| "4".equals(ctrlStrategy)) {
				// 控制策略1至4：仅校验控制视图是否存在
				DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
				// Strategies 1 to 4 stop here without a control view, so no registration is saved.
				if (null == ctrlView) {
					// 控制视图不存在，不再处理
					return;
				}
			} else if ("6".equals(ctrlStrategy)) {
				// 指定组织使用处理
				try {
					DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
					if (null == ctrlView) {
						return;
					}
					// Strategy 6 adds the subordinates of the creating organization under the
					// control view, narrowed by getCuOrgList. Any error is logged, which leaves
					// only the creating organization.
					List<Long> useorgList = new ArrayList<>(10);
					useorgList.add(createOrgId);
					// 获取设置参与组织的所有下级
					List<Long> orgList = OrgUnitServiceHelper
							.getAllSubordinateOrgs((Long) ctrlView.getPkValue(), useorgList, true);
					// 处理使用组织 可控范围内的Id
					if (CollectionUtils.isNotEmpty(orgList)) {
						List<Long> cuOrgIds = BaseDataCtrlAdapter.getCuOrgList((Long) ctrlView.getPkValue(), orgList);
						useOrgSet.addAll(cuOrgIds);
						clearOrgSet.addAll(cuOrgIds);
					}
				} catch (Exception e) {
					logger.error("BaseDataServiceHelper.baseDataOrgChangeHandler", e);
				}
			}
		}
		// 更新使用登记信息
		if (useOrgSet.size() > 0) {
			// Registration and range are written for this one record only. The filter cache is
			// then cleared for the creating organization plus any strategy-6 organizations.
			List<Long> dataIds = new ArrayList<>(1);
			dataIds.add((Long) dataInfo.getPkValue());
			BaseDataOrgRelationAdapter.saveBaseDataUseReg(entityId, dataIds, createOrgId, createOrgId, useOrgSet,
					ctrlStrategy, false);
			// 根据基础资料使用登记信息更新基础资料使用范围
			BaseDataOrgRelationAdapter.saveBaseDataUseRange(entityId, dataIds, useOrgSet);
			// 清理缓存 使用登记表的使用组织发生变化，对应的过滤条件也需要一块清理
			BaseDataCtrlCache.clearBaseDataFilter(entityId, clearOrgSet);
		}
	}
}
