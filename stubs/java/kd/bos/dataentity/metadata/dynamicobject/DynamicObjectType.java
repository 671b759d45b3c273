/* Stand-in for the host platform's entity type: rows of the table alias, the property id their key. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    private final String alias;

    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String alias, DynamicProperty... properties) {
        this.name = name;
        this.alias = alias;
        for (DynamicProperty property : properties) {
            this.properties.put(property.getName(), property);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getDBRouteKey() {
        return "basedata";
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }
}
