/* Stand-in for the host platform's query service: the selected properties of the first row, under their keys as selected. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> keys = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            keys.add(field.trim());
            columns.add(type.getProperty(field.trim().replaceAll("\\.id$", "")).getField());
        }
        List<Object> params = new ArrayList<>();
        List<String> where = new ArrayList<>();
        for (QFilter filter : filters) {
            where.add(filter.toSql(type, params));
        }
        String sql = "select " + String.join(", ", columns) + " from " + type.getAlias() + " where " + String.join(" and ", where);
        return DB.query(DBRoute.basedata, sql, params.toArray(), rs -> {
            if (!rs.next()) {
                return null;
            }
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < keys.size(); i++) {
                row.set(keys.get(i), rs.getObject(i + 1));
            }
            return row;
        });
    }
}
