/*
 * Clears cached basedata filters and use ranges for one entity and its orgs, using keys that join
 * the entity number and the org id, such as "bd_customer200".
 */
package kd.bos.basedata.cache;

import java.util.Set;

/*******************************************************************************
 * 功能说明:基础资料过滤条件及使用范围缓存清理 <br>
 *******************************************************************************/
public class BaseDataCtrlCache {

    public static void clearBaseDataFilter(String entity, Set<Long> orgIds) {
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        for (Long orgId : orgIds) {
            BaseDataCtrlCacheMrg.clearCache(type, entity + orgId);
        }
    }

    public static void clearBaseDataUseRange(String entity, Long orgId) {
        BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.TYPE_BASEDATA_USERANGE, entity + orgId);
    }
}
