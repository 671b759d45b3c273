/* Stand-in for the host platform's query filter: conditions on properties, joined with "and". */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Conditions can only be joined with and here; the platform's filter also joins them with or and
 * nests filters, which this stub cannot express.
 */
public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    /** The condition as SQL on the type's table, its values added to params. */
    public String toSql(DynamicObjectType type, List<Object> params) {
        List<String> parts = new ArrayList<>();
        for (Object[] condition : conditions) {
            String property = (String) condition[0];
            DynamicProperty prop = type.getProperty(property.replaceAll("\\.id$", ""));
            Collection<?> values = condition[2] instanceof Collection ? (Collection<?>) condition[2] : Collections.singleton(condition[2]);
            params.addAll(values);
            String marks = values.stream().map(value -> "?").collect(Collectors.joining(", "));
            parts.add((prop == null ? property : prop.getField()) + " " + condition[1] + " " + ("in".equals(condition[1]) ? "(" + marks + ")" : marks));
        }
        return String.join(" and ", parts);
    }

    @Override
    public String toString() {
        return conditions.stream().map(condition -> condition[0] + " " + condition[1] + " " + text(condition[2])).collect(Collectors.joining(" and "));
    }

    private static String text(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(QFilter::text).collect(Collectors.joining(",", "(", ")"));
        }
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }
}
