// Stand-in for the host platform: the data objects an operation event carries.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class DataEntitiesArgs {
    private final DynamicObject[] dataEntities;

    public DataEntitiesArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
