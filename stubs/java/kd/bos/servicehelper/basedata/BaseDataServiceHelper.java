/*
 * Stand-in for the host platform's base data service: the control view and none-custom flag come
 * from the module's control settings (T_BD_CTRLSETTING), the master id from the entity's metadata.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    public static DynamicObject getCtrlview(String entity) {
        Object viewId = DB.query(DBRoute.basedata, "select fctrlviewid from T_BD_CTRLSETTING where fentity = ?", new Object[]{entity},
                rs -> rs.next() ? rs.getObject(1) : null);
        return viewId == null ? null : BusinessDataServiceHelper.loadSingle(viewId, "bos_org_viewschema");
    }

    public static boolean isNoneCustomEntity(String entity) {
        return DB.query(DBRoute.basedata, "select fnonecustom from T_BD_CTRLSETTING where fentity = ?", new Object[]{entity},
                rs -> rs.next() && "1".equals(rs.getString(1)));
    }

    public static String getMasterIdPropName(String entity) {
        return ((BillEntityType) EntityMetadataCache.getDataEntityType(entity)).getMasterIdPropName();
    }

    public static String getMasterIdFieldName(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getProperty(getMasterIdPropName(entity)).getField();
    }

    /** The stand-in ORM keeps no cache, so there is nothing to clear. */
    public static void clearCache(DynamicObject[] dataInfos) {
    }
}
