/*
 * Cleans up the usage-control rows of base data records being deleted, and rebuilds use ranges for
 * records whose primary key differs from their master id. A new-model entity is passed to
 * BaseDataCommonService as a whole. Otherwise the handler deletes each record's UseReg and _U
 * rows, then for custom entities its Exc rows, and then rebuilds _U rows and removes Exc grants
 * based on the master's control strategy. getAllExcData supplies the superior records' Exc rows
 * before the per-record loop, and ifOrgIdAndPkIdInParamList keeps recovery parameters unique. Each
 * stage catches and logs its own exceptions, so a failing stage does not stop the later ones.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Has only static members, so callers use baseDataDeleteHandler without creating an instance.
 */
public class BaseDataDeleteAdapter {

    private static Log logger = LogFactory.getLog(BaseDataDeleteAdapter.class);

    /**
     * 基础资料删除操作适配器
     */
    public static void baseDataDeleteHandler(DynamicObject[] dataInfos) {

        // Null or empty input does nothing. Every record is treated as the first record's entity
        // type, because the entity name, table alias and route all come from index 0.
        if (null != dataInfos && 0 != dataInfos.length) {
            String entity = dataInfos[0].getDataEntityType().getName();
            if (BaseDataCommonService.isNewModel(entity)) {
                // 适配新模型
                Long createOrgId = (Long) dataInfos[0].getDynamicObject("createorg").getPkValue();
                // The create org id of the first record is passed for the whole array.
                new BaseDataCommonService().deleteData(dataInfos, entity,createOrgId);
                return;
            }
            IDataEntityType dt = dataInfos[0].getDataEntityType();
            // The route key and alias come from entity metadata, and the three related table names
            // are built from the alias. For example, alias t_x gives t_xUseReg, t_xExc and t_x_U.
            DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
            String tableName = dt.getAlias();
            String useRegTableName = tableName + "UseReg";
            String excTableName = tableName + "Exc";
            String useRangeTableName = tableName + "_U";
            try {
                StringBuilder deleteUseRegSql = new StringBuilder();
                deleteUseRegSql.append("delete from ").append(useRegTableName).append(" where FDataID = ? ");
                StringBuilder deleteUseRangeSql = new StringBuilder();
                deleteUseRangeSql.append("delete from ").append(useRangeTableName).append(" where FDataID = ? ");
                // Holds one parameter row per record, binding the primary key to the single
                // placeholder of each delete.
                List<Object[]> paramsList = new ArrayList<>(dataInfos.length);
                for (DynamicObject object : dataInfos) {
                    paramsList.add(new Object[]{object.getPkValue()});
                }
                // Both deletes share one TX.required handle, which try-with-resources closes
                // before the catch below logs any error.
                try(TXHandle h = TX.required()){
                    DB.executeBatch(dbRoute, deleteUseRegSql.toString(), paramsList);
                    DB.executeBatch(dbRoute, deleteUseRangeSql.toString(), paramsList);
                }
            }catch (Exception e){
                logger.error(e);
            }
            // Exc cleanup and range recovery run only when isNoneCustomEntity returns false for
            // this entity.
            if(!BaseDataServiceHelper.isNoneCustomEntity(entity)){
                try {
                    // Rebuilt the same way as before, because the earlier list is scoped inside
                    // the first try block.
                    List<Object[]> paramsList = new ArrayList<>(dataInfos.length);
                    for (DynamicObject object : dataInfos) {
                        paramsList.add(new Object[]{object.getPkValue()});
                    }
                    StringBuilder deleteExcSql = new StringBuilder();
                    deleteExcSql.append("delete from ").append(excTableName).append(" where FDataID = ? ");
                    try(TXHandle h = TX.required()){
                        DB.executeBatch(dbRoute, deleteExcSql.toString(), paramsList);
                    }
                }catch (Exception e){
                    logger.error(e);
                }

                try{
                    // Copies the matching UseReg row into _U for one org and data id, so it
                    // inserts nothing when UseReg has no such row.
                    StringBuilder recoverUseRangeSql = new StringBuilder();//插使用范围
                    recoverUseRangeSql.append(" insert into ").append(useRangeTableName).append("(fdataid, fuseorgid) ");
                    recoverUseRangeSql.append(" select fdataid, fuseorgid from  ").append(useRegTableName);
                    recoverUseRangeSql.append(" where fuseorgid = ? and fdataid = ?  ");
                    StringBuilder recoverUseRangeCuShareSql = new StringBuilder();//插使用范围-公用
                    // Inserts literal values and is used for strategy 6, so those _U rows are
                    // added whether or not UseReg has a match.
                    recoverUseRangeCuShareSql.append(" insert into ").append(useRangeTableName).append("(fuseorgid,fdataid ) ");
                    recoverUseRangeCuShareSql.append("values (?,?); ");
                    StringBuilder deleteExcSql = new StringBuilder();//删除节点授权
                    deleteExcSql.append("delete from ").append(excTableName).append(" where FUseOrgID = ? and FDataID = ? ");
                    // This runs after the Exc rows of the deleted records have been removed above,
                    // so it normally returns rows of other records that share their master id.
                    List<Long[]> allExcData = getAllExcData(dataInfos, excTableName, tableName, dbRoute, entity);
                    DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
                    // A missing control view throws here. The catch below only logs it, so no
                    // range is recovered and no cache is cleared.
                    if (null == ctrlView) {
                        throw new KDBizException(String.format(ResManager.loadKDString("无法找到%s对应的控制视图。", "BaseDataDeleteAdapter_0", "bos-mservice-bd"), entity));
                    }
                    // Each parameter array is {orgId, dataId}, and the same layout is used by all
                    // three statements.
                    List<Object[]> recoverParamsList = new ArrayList<>(10);
                    List<Object[]> deleteParamsList = new ArrayList<>(10);
                    List<Object[]> recoverParamCushareList = new ArrayList<>(10);
                    Set<Long> clearOrgSet = new HashSet<>(16);//清除缓存用
                    // dataPk is not reset for each record. If the master id property holds neither
                    // a Long nor a DynamicObject, the previous record's value stays in use (0 for
                    // the first record).
                    Long dataPk = 0L;
                    String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
                    for (DynamicObject dataInfo : dataInfos) {
                        if(dataInfo.get(masterIdPropName) instanceof Long){
                            dataPk = (Long)dataInfo.get(masterIdPropName);
                        }else if(dataInfo.get(masterIdPropName) instanceof DynamicObject){
                            dataPk =(Long) ((DynamicObject)dataInfo.get(masterIdPropName)).getPkValue();
                        }
                        // A record that is its own master gets no range recovery and adds no orgs
                        // to the cache set.
                        if(!dataInfo.getPkValue().equals(dataPk)){
                           DynamicObject createOrg = dataInfo.getDynamicObject("createorg");
                           List<Long> orgList = new ArrayList<>(10);
                           orgList.add((Long) createOrg.getPkValue());
                           // The subordinate orgs of the record's create org are looked up within
                           // the control view's hierarchy.
                           List<Long> subordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlView.getPkValue(), orgList, true);//获取当前基准default master对应的下级组织
                            // The control strategy is read from the master record, not from the
                            // record being deleted.
                            DynamicObject masterObj = BusinessDataServiceHelper.loadSingle(dataPk, entity);
                            String strategy = masterObj.getString("ctrlstrategy");
                           if ("1".equals(strategy) || "6".equals(strategy)) {//获取权限控制基准默认基础资料：所有上级
                                // Only the first superior org is used to find the superior record.
                                // All of them are used when matching Exc rows.
                                List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), (Long) createOrg.getPkValue());
                               //查找上级的的master对应上级的数据
                               DynamicObject superiorData = BusinessDataServiceHelper.loadSingle(entity, "", new QFilter[]{new QFilter("createorg", "=", superiorOrgs.get(0)), new QFilter(masterIdPropName, "=", dataPk)});
                               // If no record exists under that superior org, dataPk stays the
                               // master id.
                               if(superiorData !=null){
                                   dataPk = (Long)superiorData.getPkValue();
                               }
                               List<Long[]> excResults = new ArrayList<>(allExcData.size());
                               if (CollectionUtils.isNotEmpty(allExcData)) {
                                   for (Long[] excData : allExcData) {
                                       Long dataId = excData[0];
                                       Long createOrgId = excData[1];
                                       Long useOrgId = excData[2];
                                       // For one Exc row, every superior org is compared with its
                                       // create org. The match also needs the resolved dataPk and
                                       // this record's create org as the use org.
                                       for (int i = superiorOrgs.size() - 1; i >= 0; i--) {
                                           Long superiorOrg = superiorOrgs.get(i);
                                           // Only the row of this record: its superior data granted to its create org.
                                           if (createOrgId.equals(superiorOrg) && dataId.equals(dataPk) && useOrgId.equals(createOrg.getPkValue())) {
                                               excResults.add(new Long[]{dataId, createOrgId, useOrgId});
                                           }
                                       }
                                   }
                               }
                               //不为空时再收集参数
                               if (CollectionUtils.isNotEmpty(excResults)) {
                                   // Only the first of this record's matches is used.
                                   // excResults keeps the order of allExcData, not the order of
                                   // the superior orgs.
                                   Long[] excResult = excResults.get(0);
                                   Long dataId = excResult[0];
                                   Long useOrgId = excResult[2];
                                   // The order {useOrgId, dataId} matches the column order of
                                   // deleteExcSql, recoverUseRangeSql and recoverUseRangeCuShareSql.
                                   Object[] params = new Object[]{useOrgId, dataId};//收集删除部分的CTRLDENTITY_E
                                   deleteParamsList.add(params);
                                   //收集使用范围参数，公用型
                                   if ("6".equals(strategy)) {
                                       recoverParamCushareList.add(params);
                                   } else {
                                       // Strategy 6 rows go to the literal insert without a
                                       // duplicate check. Other strategies skip an {org, data}
                                       // pair that is already collected.
                                       boolean isExists = ifOrgIdAndPkIdInParamList(useOrgId, dataId, recoverParamsList);
                                       if (!isExists) {
                                           recoverParamsList.add(params);
                                       }
                                   }
                               }
                            }
                           // For strategy 2, dataPk is still the master id, because the superior
                           // lookup runs only for strategies 1 and 6. Only the create org is
                           // recovered, and the subordinate loop below adds nothing for this
                           // strategy.
                           if("2".equals(strategy)){
                               Long currentOrgId =  (Long)createOrg.getPkValue();
                               Object[] params = new Object[]{currentOrgId,dataPk};
                               boolean isExists = ifOrgIdAndPkIdInParamList(currentOrgId, dataPk, recoverParamsList);
                               if(!isExists){
                                   recoverParamsList.add(params);//收集数据
                               }
                               params = new Object[]{currentOrgId, dataPk};
                               deleteParamsList.add(params);//收集要删除的控制权
                           }
                           // For example, with strategy 1, subordinates [10, 11] and dataPk 500,
                           // recovery gets {10,500} and {11,500}, and the Exc delete gets the same
                           // pairs. Deletes are not deduplicated, so a repeated pair removes
                           // nothing the second time.
                           for (Long orgId : subordinateOrgList) {
                               Object [] params = new Object[]{orgId,dataPk};
                               //如果是公用型， 直接插CTRLDENTITY_U
                               if("6".equals(strategy)){
                                   boolean isExists = ifOrgIdAndPkIdInParamList(orgId, dataPk, recoverParamCushareList);
                                   if (!isExists) {
                                       recoverParamCushareList.add(params);
                                   }
                               }else if(!"2".equals(strategy)){
                                   boolean isExists = ifOrgIdAndPkIdInParamList(orgId, dataPk, recoverParamsList);
                                   if(!isExists){
                                       recoverParamsList.add(params);
                                   }
                                   params = new Object[]{orgId,dataPk};//收集需要删除控制权的参数
                                   deleteParamsList.add(params);
                               }
                           }
                           // Cache entries are cleared only for subordinate orgs. The superior org
                           // found above is not added here.
                           clearOrgSet.addAll(subordinateOrgList);
                        }
                    }
                    // The _U inserts run before the Exc deletes under one transaction handle.
                    // Empty lists are skipped so executeBatch is never given zero rows.
                    try (TXHandle h = TX.required()){
                        if (CollectionUtils.isNotEmpty(recoverParamsList)) {
                            DB.executeBatch(dbRoute, recoverUseRangeSql.toString(), recoverParamsList);
                        }
                        if (CollectionUtils.isNotEmpty(recoverParamCushareList)) {
                            DB.executeBatch(dbRoute, recoverUseRangeCuShareSql.toString(), recoverParamCushareList);
                        }

                        if (CollectionUtils.isNotEmpty(deleteParamsList)) {
                            DB.executeBatch(dbRoute, deleteExcSql.toString(), deleteParamsList);
                        }
                    }
                    // Runs only after the transaction handle closes. With no derived records,
                    // clearOrgSet is empty.
                    BaseDataCtrlCache.clearBaseDataFilter(entity, clearOrgSet);
                }catch (Exception e){
                    logger.error(e);
                }

            }
        }
    }
    /**
     * A linear scan, matching on index 0 as org and index 1 as data id, which is the parameter
     * layout built in baseDataDeleteHandler.
     */
    private static boolean ifOrgIdAndPkIdInParamList(Long orgId,Long dataPk,List<Object[]> recoverParamsList){
        // Returns true on the first match, and false for an empty list.
        boolean isExists = false;
        for(Object[] tempParam : recoverParamsList){
            Object tempOrgId = tempParam[0];
            Object tempDataPk = tempParam[1];
            // The stored values are Longs, so equals needs a Long argument with the same value. A
            // value of another numeric type would not match.
            if(tempOrgId.equals(orgId) && tempDataPk.equals(dataPk)){
                isExists = true;
                break;
            }
        }
       return isExists;
    }
    /**
     * 查找上级数据对应的范围
     */
    private static List<Long[]> getAllExcData(DynamicObject[] dataInfos, String excTableName,String baseDataTableName, DBRoute dbRoute,String entity) {
        // Null or empty input returns an empty list without querying.
        if (null != dataInfos && dataInfos.length > 0) {
            DynamicObject createOrg;
            // Unlike the handler, this method does not null-check the control view before calling
            // getString on it.
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
            String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
            String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
            StringBuilder createOrgIds = new StringBuilder();
            StringBuilder dataIds = new StringBuilder();
            // The same master id resolution and carry-over as in the handler apply here, so both
            // methods arrive at the same dataPk for each record.
            Long dataPk = 0L;
            for (DynamicObject dataInfo : dataInfos) {
                createOrg = dataInfo.getDynamicObject("createorg");
                if(dataInfo.get(masterIdPropName) instanceof Long){
                    dataPk = (Long)dataInfo.get(masterIdPropName);
                }else if(dataInfo.get(masterIdPropName) instanceof DynamicObject){
                   dataPk =(Long) ((DynamicObject)dataInfo.get(masterIdPropName)).getPkValue();
                }
                if(!dataInfo.getPkValue().equals(dataPk)){
                    DynamicObject masterObj = BusinessDataServiceHelper.loadSingle(dataPk, entity);
                    String strategy = masterObj.getString("ctrlstrategy");
                    // Only strategies 1 and 6 add ids. A batch with only other strategies, or with
                    // only master records, leads to no query.
                    if ("1".equals(strategy) || "6".equals(strategy)) {//获取权限控制基准默认基础资料：所有上级
                        String viewNumber = ctrlView.getString("number");
                        List<Long> superiorOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, (Long) createOrg.getPkValue());
                        // The superior record is the one created by the first superior org under
                        // the same master id. This repeats the handler's lookup.
                        QFilter[] filters = new QFilter[]{new QFilter("createorg", "=", superiorOrgIds.get(0)), new QFilter(masterIdPropName, "=", dataPk)};
                        //查找上级的的master对应上级的数据
                        DynamicObject superiorData =  BusinessDataServiceHelper.loadSingle(entity, "", filters);
                        if(superiorData !=null){
                            dataPk = (Long)superiorData.getPkValue();
                        }
                        // Ids are written as numbers straight into the SQL text. For example, 101
                        // and 102 give "101,102,", and the trailing comma is cut below.
                        dataIds.append(dataPk).append(',');
                        createOrgIds.append(createOrg.getPkValue()).append(',');
                    }
                }
            }
            // Both builders are appended together, so they are empty or non-empty together.
            // Returning here avoids building an IN list with nothing in it.
            if (StringUtils.isEmpty(dataIds) || StringUtils.isEmpty(createOrgIds)) {
                return new ArrayList<>(1);
            }
            StringBuilder getSupExcSql = new StringBuilder();
            getSupExcSql.append("select fdataid,fcreateorgid,fuseorgid from ");
            getSupExcSql.append(excTableName).append(" ");
            // The use orgs are the deleted records' create orgs, and the trailing comma is removed
            // with substring.
            getSupExcSql.append("where fuseorgid  in (")
                    .append(createOrgIds.substring(0, createOrgIds.length() - 1));
            // The subquery picks base rows whose master id column is among the collected ids, so
            // the Exc rows of every record under those ids can match.
            getSupExcSql.append(") and fdataid in (select fid from ").append(baseDataTableName);
            getSupExcSql.append(" where ").append(masterIdFieldName).append(" in ( ")
                    .append(dataIds.substring(0, dataIds.length() - 1)).append("))");
            // No bind parameters are passed because the ids are already in the SQL text. getLong
            // returns 0 for a NULL column.
            return DB.query(dbRoute, getSupExcSql.toString(), null, rs -> {
                List<Long[]> list = new ArrayList<>(16);
                while (rs.next()) {
                    // Each array is {fdataid, fcreateorgid, fuseorgid}, the index order read in
                    // baseDataDeleteHandler.
                    list.add(new Long[]{rs.getLong(1), rs.getLong(2), rs.getLong(3)});
                }
                return list;
            });
        } else {
            // Returns a mutable list, so callers can use the result the same way in both branches.
            return new ArrayList<>(1);
        }
    }
}
