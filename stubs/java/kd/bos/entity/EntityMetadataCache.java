/*
 * Stand-in for the host platform's metadata cache: the platform's own entities, and those the host
 * publishes, whose table publish creates.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    static {
        register(new DynamicObjectType("bos_org", "t_org_org", new DynamicProperty("id", "fid", Long.class, null),
                new DynamicProperty("number", "fnumber", String.class, null), new DynamicProperty("name", "fname", String.class, null)));
        register(new DynamicObjectType("bos_org_viewschema", "t_org_viewschema", new DynamicProperty("id", "fid", Long.class, null),
                new DynamicProperty("number", "fnumber", String.class, null)));
        register(new DynamicObjectType("bos_assistantdatagroup", "T_BAS_ASSISTANTDATA", new DynamicProperty("id", "fid", Long.class, null),
                new DynamicProperty("createorg", "fcreateorgid", Long.class, "bos_org"),
                new DynamicProperty("ctrlstrategy", "fctrlstrategy", String.class, null)));
    }

    private static void register(DynamicObjectType type) {
        TYPES.put(type.getName(), type);
    }

    public static DynamicObjectType getDataEntityType(String entity) {
        return TYPES.get(entity);
    }

    public static void publish(DynamicObjectType type) {
        List<String> columns = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (!property.isDbIgnore()) {
                String sqlType = property.getType() == String.class ? "varchar(255)" : "bigint";
                columns.add(property.getField() + " " + sqlType + ("id".equals(property.getName()) ? " primary key" : ""));
            }
        }
        DB.execute(DBRoute.basedata, "create table if not exists " + type.getAlias() + " (" + String.join(", ", columns) + ")", null);
        register(type);
    }
}
