/*
 * Records organization usage and clears cached data filters when base data records are submitted
 * or newly added. For entities on the new control model, both handlers first delegate to
 * BaseDataCommonService and turn its failures into KDBizException. After that the add handler
 * stops, while the submit handler goes on with the per-group work. The older path derives the orgs
 * that may use each record from its control strategy and create org. It saves usage registration
 * and use range rows through BaseDataOrgRelationAdapter, then clears the cached filters for the
 * affected orgs.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/*******************************************************************************
 * 功能说明:基础资料新增构件 <br>
 *******************************************************************************/
public class BaseDataAddAdapter {

    private static Log logger = LogFactory.getLog(BaseDataAddAdapter.class);

    public static void baseDataSubmitHandler(DynamicObject[] dataArr) {
        if(dataArr == null || dataArr.length == 0) {
            return;
        }
        

        // The entity type is taken from the first record, so the whole array is handled as one
        // entity. Unlike the add handler, a new-model entity continues into the grouping below
        // after this step.
        if (BaseDataCommonService.isNewModel(dataArr[0].getDataEntityType().getName())){
            try {
                BaseDataCommonService service = new BaseDataCommonService();
                service.handleSubmitNewCtrlData(dataArr);
            }
            catch (Exception e){
                logger.error("提交数据时，处理位图信息异常", e);
                throw new KDBizException(e,new ErrorCode("500", "submit data fail."));
            }
        }
        
        // 按控制策略和创建组织分组
        Map<String, List<DynamicObject>> dataMap = new HashMap<>(8);
        for (DynamicObject data : dataArr) {
            String ctrlStrategy = data.getString("ctrlstrategy");
            Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(data);
            
            // Records that share both strategy and create org share a key such as "5_100" and are
            // registered together through one set of calls.
            dataMap.computeIfAbsent(ctrlStrategy + "_" + createOrgId, k -> new ArrayList<>(10)).add(data);
        }
        
        
        for (Map.Entry<String, List<DynamicObject>> entry : dataMap.entrySet()) {
            DynamicObject dataInfo = entry.getValue().get(0);
            
            String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
            // 基础资料实体ID
            String entity = dataInfo.getDataEntityType().getName();
            List<Long> useOrgSet = new ArrayList<>(10);
            
            // 控制组织ID
            Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(dataInfo);
            // 清除缓存
            String key = entity + createOrgId;
            // The cache key joins the entity name directly to the create org id, so a null org
            // gives a key ending in "null"; the cache is cleared even when the org is null.
            BaseDataCtrlCacheMrg.clearCache(type, key);

            if (createOrgId != null) {
                useOrgSet.add(createOrgId);
            }

            // 提交保存多组织使用信息
            String ctrlStrategy = dataInfo.getString("ctrlstrategy");
            // Only the create org is registered as a use org here, so a group with a null create
            // org gets no registration or use range rows.
            if (useOrgSet.size() > 0) {
                
                DynamicObject[] dataInfos = entry.getValue().toArray(new DynamicObject[0]);
                
                BaseDataOrgRelationAdapter.saveBaseDataUseReg(dataInfos, createOrgId, 0L, useOrgSet, ctrlStrategy);
                // 保存组织使用范围(右树-使用组织)
                BaseDataOrgRelationAdapter.saveBaseDataUseRange(dataInfos, useOrgSet);
            }
        }
    }

    /**
     * 新增组织依赖数据时调用
     * 
     * @param dataArr
     *            新创建的基础资料
     */
    public static void baseDataAddnewHandler(DynamicObject[] dataArr) {
        if (dataArr == null || dataArr.length == 0) {
            return;
        }
        
        String entityId = dataArr[0].getDataEntityType().getName();
        if (BaseDataCommonService.isNewModel(entityId)) {
            BaseDataCommonService service = new BaseDataCommonService();
            try {
                service.handleNewCtrlData(dataArr);
            } catch (Exception e) {
                logger.error("新增数据时，生成位图信息失败，数据不可用", e);
                throw new KDBizException(e, new ErrorCode("", "fail to generate bit map."));
            }
            return;
        }
        
        Set<Long> clearOrgSet = new HashSet<>(16);
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        boolean isContainShareCtrl = false;
        List<Object[]> saveUseRangeParams = new ArrayList<>(dataArr.length);
        
        for (DynamicObject dataInfo : dataArr) {
            // A null element ends the whole call at once, so use range rows gathered for earlier
            // records are not saved and no cache is cleared; the two null control-view checks
            // below end the call the same way.
            if (dataInfo == null)
                return;
            Long dataId = (Long)dataInfo.getPkValue();
            List<Long> useOrgSet = new ArrayList<Long>(10);
            // 控制组织ID
            Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(dataInfo);
            
            // The create org is always among the orgs whose cached filters are cleared.
            clearOrgSet.add(createOrgId);
            
            // 提交保存多组织使用信息
            String ctrlStrategy = dataInfo.getString("ctrlstrategy");
            // 创建组织始终保存使用范围（右树-使用组织），下面处理控制范围组织保存逻辑
            saveUseRangeParams.add(new Object[] {dataId, createOrgId});
            BillEntityType billEntityType = (BillEntityType)dataInfo.getDataEntityType();
            String billStatusKey = billEntityType.getBillStatus();
            String status = "";
            // The status is read only when the entity names a status field that is stored. A
            // status field marked dbIgnore leaves the status empty, which fails both tests below,
            // so such records get only the create org use range row.
            if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
                status = dataInfo.getString(billStatusKey);
            }
            if (StringUtils.isBlank(billStatusKey) || BillStatus.C.name().equals(status)) { // 有状态时，需要为创建状态过滤
                // Strategies 1 to 4 give each CU among the create org's direct subordinates in the
                // control view a registration, a use range row and a cache clear.
                if (!"7".equals(ctrlStrategy)
                    && ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy) || "3".equals(ctrlStrategy) || "4".equals(ctrlStrategy))) { // 私有，全局共享，CU间共享无需查询下一层组织
                    // 直属下级组织ID
                    DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
                    if (null == ctrlView) {
                        return;
                    }
                    List<Long> subordinateOrgList =
                        BaseDataCtrlAdapter.getDirectSubordinateOrgList((Long)ctrlView.getPkValue(), createOrgId);
                    // 多组织CU使用Id
                    List<Long> cuOrgIds = BaseDataCtrlAdapter.getCuOrgList((Long)ctrlView.getPkValue(), subordinateOrgList);
                    useOrgSet.addAll(cuOrgIds);
                    clearOrgSet.addAll(cuOrgIds);
                    cuOrgIds.forEach(cuOrgId -> saveUseRangeParams.add(new Object[] {dataId, cuOrgId}));
                }

                if ("5".equals(ctrlStrategy)) { // 全局共享需要将所有组织都进行清除缓存
                    
                    // This switches the final cache clear to every cached filter under the
                    // entity's prefix, instead of the per-org set.
                    isContainShareCtrl = true;

                } else if ("6".equals(ctrlStrategy)) { // CU间共享情况，需要将创建组织下所有CU组织清除缓存
                    try {
                        // 所有下级组织ID
                        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
                        if (null == ctrlView) {
                            return;
                        }
                        List<Long> useOrgList = new ArrayList<>(10);
                        useOrgList.add(createOrgId);
                        // For CU share all subordinates, not only direct ones, are searched. Their
                        // CUs get use range rows and cache clears, but they are not added to
                        // useOrgSet, so no registration is saved for them. Errors in this lookup
                        // are logged and the loop moves on to the next record.
                        List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long)ctrlView.getPkValue(), useOrgList, true, true);
                        // 多组织CU使用Id
                        List<Long> cuOrgIds = BaseDataCtrlAdapter.getCuOrgList((Long)ctrlView.getPkValue(), orgList);
                        clearOrgSet.addAll(cuOrgIds);
                        cuOrgIds.forEach(orgId -> saveUseRangeParams.add(new Object[] {dataId, orgId}));
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }
            // useOrgSet is non-empty only for strategies 1 to 4 that found CUs; the create org is
            // passed both as the create org and as the control org.
            if (useOrgSet.size() > 0) {
                List<Long> dataIdList = new ArrayList<>(1);
                dataIdList.add(dataId);
                // 保存多组织使用分配信息（右树-组织间共享）
                BaseDataOrgRelationAdapter.saveBaseDataUseReg(entityId, dataIdList, createOrgId, createOrgId, useOrgSet, ctrlStrategy, false);
            }
        }
        // Use range rows for all records are saved in one batch of [dataId, orgId] pairs, and each
        // record reached adds at least its create org pair.
        if (!saveUseRangeParams.isEmpty()) {
            // 保存组织使用范围（右树-使用组织）
            BaseDataOrgRelationAdapter.saveBaseDataUseRange(entityId, saveUseRangeParams);
        }
        // 清除缓存
        if (isContainShareCtrl) {
            // One global share record in the batch is enough to clear by prefix, which covers all
            // the orgs collected in clearOrgSet.
            BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityId);
        } else {
            // clearOrgSet 将可能被清除的组织进行整理，减少重复运算
            BaseDataCtrlCache.clearBaseDataFilter(entityId, clearOrgSet);
        }
    }
}
