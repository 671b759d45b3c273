/*
 * Plain stand-in for the host platform's new base data control model. It records the controlling
 * org of each data of a new-model entity (marked so in T_BD_CTRLSETTING) in t_bd_newctrldata.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BaseDataCommonService {

    public static boolean isNewModel(String entity) {
        return DB.query(DBRoute.basedata, "select fnewmodel from T_BD_CTRLSETTING where fentity = ?", new Object[]{entity},
                rs -> rs.next() && "1".equals(rs.getString(1)));
    }

    public static Long getLongPropertyFromDynamicObject(DynamicObject data, String propertyName) {
        Object value = data.get(propertyName);
        return value instanceof DynamicObject ? (Long) ((DynamicObject) value).getPkValue() : (Long) value;
    }

    public void handleNewCtrlData(DynamicObject[] dataArr) {
        saveCtrlData(dataArr);
    }

    public void handleSubmitNewCtrlData(DynamicObject[] dataArr) {
        saveCtrlData(dataArr);
    }

    public void deleteData(DynamicObject[] dataInfos, String entity, Long createOrgId) {
        for (DynamicObject data : dataInfos) {
            DB.execute(DBRoute.basedata, "delete from t_bd_newctrldata where fentity = ? and fdataid = ?", new Object[]{entity, data.getPkValue()});
        }
    }

    public void changeOrgPermOnNewModel(String entity, DynamicObject org, List<Long> dataIds, Long fromOrgId) {
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(dataIds.toArray(), EntityMetadataCache.getDataEntityType(entity));
        List<Object[]> params = new ArrayList<>(dataArr.length);
        for (DynamicObject data : dataArr) {
            data.set("createorg", org);
            data.set("org", org);
            params.add(new Object[]{org.getPkValue(), entity, data.getPkValue(), fromOrgId});
        }
        SaveServiceHelper.save(dataArr);
        DB.executeBatch(DBRoute.basedata, "update t_bd_newctrldata set forgid = ? where fentity = ? and fdataid = ? and forgid = ?", params);
    }

    private void saveCtrlData(DynamicObject[] dataArr) {
        for (DynamicObject data : dataArr) {
            DB.execute(DBRoute.basedata, "merge into t_bd_newctrldata (fentity, fdataid, forgid) key (fentity, fdataid) values (?, ?, ?)",
                    new Object[]{data.getDataEntityType().getName(), data.getPkValue(), getLongPropertyFromDynamicObject(data, "createorg")});
        }
    }
}
