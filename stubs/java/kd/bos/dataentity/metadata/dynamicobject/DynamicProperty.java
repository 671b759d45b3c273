/*
 * Stand-in for the host platform's entity property: stored in the column field (none when the
 * property is not stored), of the given type, or a reference to an object of refEntity.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

    private final String name;

    private final String field;

    private final Class<?> type;

    private final String refEntity;

    public DynamicProperty(String name, String field, Class<?> type, String refEntity) {
        this.name = name;
        this.field = field;
        this.type = type;
        this.refEntity = refEntity;
    }

    public String getName() {
        return name;
    }

    public String getField() {
        return field;
    }

    public Class<?> getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isDbIgnore() {
        return field == null;
    }
}
