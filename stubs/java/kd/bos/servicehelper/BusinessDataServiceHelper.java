/*
 * Stand-in for the host platform's data service: it loads rows of the entity's table, one property
 * a column, reference properties with their object. It keeps no cache.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return query(type, new QFilter("id", "in", Arrays.asList(pks)));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] objects = query(EntityMetadataCache.getDataEntityType(entity), new QFilter("id", "=", pk));
        return objects.length == 0 ? null : objects[0];
    }

    /**
     * The selectProperties argument is ignored in this stub, and every stored property of the
     * entity is loaded. The platform's helper reads only the properties named in selectProperties.
     */
    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = query(EntityMetadataCache.getDataEntityType(entity), filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    private static DynamicObject[] query(DynamicObjectType type, QFilter... filters) {
        List<Object> params = new ArrayList<>();
        List<String> where = new ArrayList<>();
        for (QFilter filter : filters) {
            where.add(filter.toSql(type, params));
        }
        String sql = "select * from " + type.getAlias() + " where " + String.join(" and ", where) + " order by fid";
        List<DynamicObject> objects = DB.query(DBRoute.basedata, sql, params.toArray(), rs -> {
            List<DynamicObject> list = new ArrayList<>();
            while (rs.next()) {
                DynamicObject object = new DynamicObject(type);
                for (DynamicProperty property : type.getProperties()) {
                    if (!property.isDbIgnore()) {
                        object.set(property.getName(), rs.getObject(property.getField(), property.getType()));
                    }
                }
                list.add(object);
            }
            return list;
        });
        for (DynamicObject object : objects) {
            for (DynamicProperty property : type.getProperties()) {
                if (property.getRefEntity() != null && object.get(property.getName()) != null) {
                    object.set(property.getName(), loadSingle(object.get(property.getName()), property.getRefEntity()));
                }
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }
}
