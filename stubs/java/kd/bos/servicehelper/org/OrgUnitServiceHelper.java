/*
 * Stand-in for the host platform's org service: the org tree of each view is kept in
 * t_org_structure, one row an org with its parent in that view.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgUnitServiceHelper {

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(getViewId(viewNumber), orgIds, includeSelf);
    }

    /** Every org of the stand-in's tree is enabled, so onlyEnabled filters nothing out. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf, boolean onlyEnabled) {
        return getAllSubordinateOrgs(viewId, orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> parents = new ArrayList<>(orgIds);
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (Long parentId : parents) {
                children.addAll(queryIds("select forgid from t_org_structure where fviewid = ? and fparentid = ? order by forgid", viewId, parentId));
            }
            children.removeAll(result);
            result.addAll(children);
            parents = children;
        }
        return new ArrayList<>(result);
    }

    /** The superiors of the org in the view, the nearest first. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, Long orgId) {
        Long viewId = getViewId(viewNumber);
        List<Long> superiors = new ArrayList<>();
        List<Long> parents = queryIds("select fparentid from t_org_structure where fviewid = ? and forgid = ? and fparentid is not null", viewId, orgId);
        while (!parents.isEmpty() && !superiors.contains(parents.get(0))) {
            superiors.add(parents.get(0));
            parents = queryIds("select fparentid from t_org_structure where fviewid = ? and forgid = ? and fparentid is not null", viewId, parents.get(0));
        }
        return superiors;
    }

    private static Long getViewId(String viewNumber) {
        List<Long> ids = queryIds("select fid from t_org_viewschema where fnumber = ?", viewNumber);
        return ids.isEmpty() ? null : ids.get(0);
    }

    private static List<Long> queryIds(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }
}
