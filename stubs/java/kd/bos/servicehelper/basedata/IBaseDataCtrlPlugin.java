/* Stand-in for the host platform's base data control plugin, which business apps implement. */
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBaseDataCtrlPlugin {

    /** The data that may not move to the org, each with the reason. */
    Map<Long, String> orgPermChangeCheck(List<Long> dataIds, DynamicObject org);

    void afterPermChangeCheck(List<Long> dataIds);
}
