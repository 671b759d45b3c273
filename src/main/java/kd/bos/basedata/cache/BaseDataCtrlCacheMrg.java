/*
 * An in-process cache, split into regions by type; each region is a concurrent map from key to
 * value. Here entries can only be removed, either by exact key or by key prefix. A region is made
 * on first use, so clearing a type that was never filled just creates an empty region.
 */
package kd.bos.basedata.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*******************************************************************************
 * 功能说明:基础资料管控缓存，按类型分区，键为实体标识加组织ID <br>
 *******************************************************************************/
public class BaseDataCtrlCacheMrg {

    private static final String TYPE_BASEDATA_FILTER = "bd_basedatafilter";

    static final String TYPE_BASEDATA_USERANGE = "bd_basedatauserange";

    private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>(4);

    public static String getType4BaseDataFilter() {
        return TYPE_BASEDATA_FILTER;
    }

    public static void clearCache(String type, String key) {
        getRegion(type).remove(key);
    }

    public static void clearCacheWithPrefix(String type, String prefix) {
        // Prefix matching is plain text, so the prefix "bd_customer1" also removes
        // "bd_customer100".
        getRegion(type).keySet().removeIf(key -> key.startsWith(prefix));
    }

    private static Map<String, Object> getRegion(String type) {
        return CACHE.computeIfAbsent(type, k -> new ConcurrentHashMap<>(16));
    }
}
