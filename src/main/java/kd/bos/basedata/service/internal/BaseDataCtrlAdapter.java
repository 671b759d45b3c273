/*
 * Queries that the control handlers share: the create org id of a data, org rows of a control view
 * from t_org_structure, and the control plugin set for an entity in T_BD_CTRLSETTING. Org lists
 * are read on the basedata route as longs. The plugin is made from its class name with the
 * no-argument constructor, as a fresh instance on every call.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/*******************************************************************************
 * 功能说明:基础资料管控适配器 <br>
 *******************************************************************************/
public class BaseDataCtrlAdapter {

    /**
     * 基础资料创建组织ID，无创建组织时返回null
     */
    public static Long getBaseDataCreateOrgId(DynamicObject data) {
        // createorg may hold a loaded object or a bare id; for an object its primary key is taken,
        // otherwise the value is cast, and a null property gives null.
        Object createOrg = data.get("createorg");
        if (createOrg instanceof DynamicObject) {
            return (Long) ((DynamicObject) createOrg).getPkValue();
        }
        return (Long) createOrg;
    }

    /**
     * 控制视图中组织的直属下级组织
     */
    public static List<Long> getDirectSubordinateOrgList(Long viewId, Long orgId) {
        String sql = "select forgid from t_org_structure where fviewid = ? and fparentid = ?";
        return queryOrgIds(sql, new Object[]{viewId, orgId});
    }

    /**
     * 组织中在控制视图里为管控单元(CU)的组织，保持传入顺序
     */
    public static List<Long> getCuOrgList(Long viewId, List<Long> orgIds) {
        String sql = "select forgid from t_org_structure where fviewid = ? and fisctrlunit = '1'";
        List<Long> cuOrgIds = queryOrgIds(sql, new Object[]{viewId});
        List<Long> result = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Keeps the caller's order and duplicates; for example, [210, 300] against CU orgs
            // [100, 200, 300] gives [300].
            if (cuOrgIds.contains(orgId)) {
                result.add(orgId);
            }
        }
        return result;
    }

    /**
     * 实体管控设置中的管控插件，未设置时返回null
     */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entity) {
        String sql = "select fplugin from T_BD_CTRLSETTING where fentity = ?";
        // Only the first row is read; no row gives null, which is handled the same as a blank
        // value.
        String pluginClass = DB.query(DBRoute.basedata, sql, new Object[]{entity}, rs -> rs.next() ? rs.getString(1) : null);
        if (StringUtils.isBlank(pluginClass)) {
            return null;
        }
        try {
            // The trimmed name must name a class with a public no-argument constructor; a missing
            // class or constructor becomes a KDBizException naming it, and a class that is not an
            // IBaseDataCtrlPlugin fails on the cast.
            return (IBaseDataCtrlPlugin) Class.forName(pluginClass.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e, new ErrorCode("", "fail to create control plugin " + pluginClass + "."));
        }
    }

    private static List<Long> queryOrgIds(String sql, Object[] params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<Long> orgIds = new ArrayList<>(16);
            while (rs.next()) {
                // getLong returns 0 for a SQL null org id.
                orgIds.add(rs.getLong(1));
            }
            return orgIds;
        });
    }
}
