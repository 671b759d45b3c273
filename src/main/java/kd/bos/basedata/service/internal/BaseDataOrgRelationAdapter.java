/*
 * Writes use registration rows (alias plus "UseReg") and use range rows (alias plus "_U"), one for
 * each pair of data id and use org. The overloads take either loaded data, from which the entity
 * name and primary keys are read, or an entity name with an id list. All of them end in two
 * insert-if-absent statements, run as one batch in a TX.required scope on the entity's own DB
 * route. Running again with the same pairs adds nothing, because every insert checks that the data
 * id and use org pair is not there yet.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;

/*******************************************************************************
 * 功能说明:基础资料使用登记(UseReg)及使用范围(_U)维护 <br>
 *******************************************************************************/
public class BaseDataOrgRelationAdapter {

    /**
     * 保存使用登记，一组资料共用创建组织、使用组织和控制策略
     */
    public static void saveBaseDataUseReg(DynamicObject[] dataInfos, Long createOrgId, Long orgId, List<Long> useOrgIds, String ctrlStrategy) {
        // The entity name comes from the first element, so the array must be non-empty and hold
        // data of a single entity.
        saveUseReg(dataInfos[0].getDataEntityType().getName(), getDataIds(dataInfos), createOrgId, useOrgIds, ctrlStrategy);
    }

    public static void saveBaseDataUseReg(String entity, List<Long> dataIds, Long createOrgId, Long orgId, List<Long> useOrgIds, String ctrlStrategy, boolean flag) {
        saveUseReg(entity, dataIds, createOrgId, useOrgIds, ctrlStrategy);
    }

    /**
     * 保存使用范围，每个资料对每个使用组织
     */
    public static void saveBaseDataUseRange(DynamicObject[] dataInfos, List<Long> useOrgIds) {
        saveBaseDataUseRange(dataInfos[0].getDataEntityType().getName(), getDataIds(dataInfos), useOrgIds);
    }

    public static void saveBaseDataUseRange(String entity, List<Long> dataIds, List<Long> useOrgIds) {
        // Cross product: 2 data and 3 use orgs give 6 pairs; an empty list on either side gives
        // none, and executeBatch then returns at once.
        List<Object[]> params = new ArrayList<>(dataIds.size() * useOrgIds.size());
        for (Long dataId : dataIds) {
            for (Long useOrgId : useOrgIds) {
                params.add(new Object[]{dataId, useOrgId});
            }
        }
        saveBaseDataUseRange(entity, params);
    }

    /**
     * 保存使用范围，参数为{资料ID, 使用组织ID}；已存在的不再重复插入
     */
    public static void saveBaseDataUseRange(String entity, List<Object[]> params) {
        String tableName = EntityMetadataCache.getDataEntityType(entity).getAlias() + "_U";
        String sql = "insert into " + tableName + " (fdataid, fuseorgid) select ?, ? where not exists (select 1 from " + tableName
                + " where fdataid = ? and fuseorgid = ?)";
        List<Object[]> paramsList = new ArrayList<>(params.size());
        for (Object[] param : params) {
            // Each pair is bound twice, once as the values and once for the not-exists check; {1,
            // 200} becomes {1, 200, 1, 200}.
            paramsList.add(new Object[]{param[0], param[1], param[0], param[1]});
        }
        executeBatch(entity, sql, paramsList);
    }

    private static void saveUseReg(String entity, List<Long> dataIds, Long createOrgId, List<Long> useOrgIds, String ctrlStrategy) {
        String tableName = EntityMetadataCache.getDataEntityType(entity).getAlias() + "UseReg";
        // The check looks at data and use org only, so an existing row for the pair is kept even
        // when its create org or strategy differs.
        String sql = "insert into " + tableName + " (fdataid, fcreateorgid, fuseorgid, fctrlstrategy) select ?, ?, ?, ? where not exists (select 1 from "
                + tableName + " where fdataid = ? and fuseorgid = ?)";
        List<Object[]> paramsList = new ArrayList<>(dataIds.size() * useOrgIds.size());
        for (Long dataId : dataIds) {
            for (Long useOrgId : useOrgIds) {
                // For data 1, create org 100, use orgs [200, 300] and strategy "1", the rows are
                // {1,100,200,"1",1,200} and {1,100,300,"1",1,300}.
                paramsList.add(new Object[]{dataId, createOrgId, useOrgId, ctrlStrategy, dataId, useOrgId});
            }
        }
        executeBatch(entity, sql, paramsList);
    }

    private static List<Long> getDataIds(DynamicObject[] dataInfos) {
        List<Long> dataIds = new ArrayList<>(dataInfos.length);
        for (DynamicObject dataInfo : dataInfos) {
            dataIds.add((Long) dataInfo.getPkValue());
        }
        return dataIds;
    }

    private static void executeBatch(String entity, String sql, List<Object[]> paramsList) {
        // No rows means no route lookup and no transaction.
        if (paramsList.isEmpty()) {
            return;
        }
        // The route comes from the entity's own route key, not the fixed basedata route.
        DBRoute dbRoute = DBRoute.of(EntityMetadataCache.getDataEntityType(entity).getDBRouteKey());
        try (TXHandle h = TX.required()) {
            DB.executeBatch(dbRoute, sql, paramsList);
        }
    }
}
