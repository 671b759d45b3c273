/* Stand-in for the host platform's base data entity type, with its bill status and master id properties. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BillEntityType extends DynamicObjectType {

    private final String billStatus;

    private final String masterIdPropName;

    public BillEntityType(String name, String alias, String billStatus, String masterIdPropName, DynamicProperty... properties) {
        super(name, alias, properties);
        this.billStatus = billStatus;
        this.masterIdPropName = masterIdPropName;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public String getMasterIdPropName() {
        return masterIdPropName;
    }
}
