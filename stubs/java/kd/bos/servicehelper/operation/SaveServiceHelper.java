/* Stand-in for the host platform's save service: each object written to its row of the entity's table. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject data : dataEntities) {
            DynamicObjectType type = data.getDataEntityType();
            List<String> columns = new ArrayList<>();
            List<String> marks = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (DynamicProperty property : type.getProperties()) {
                if (!property.isDbIgnore()) {
                    Object value = data.get(property.getName());
                    columns.add(property.getField());
                    marks.add("?");
                    values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            String sql = "merge into " + type.getAlias() + " (" + String.join(", ", columns) + ") key (fid) values (" + String.join(", ", marks) + ")";
            DB.execute(DBRoute.basedata, sql, values.toArray());
        }
        return dataEntities;
    }
}
