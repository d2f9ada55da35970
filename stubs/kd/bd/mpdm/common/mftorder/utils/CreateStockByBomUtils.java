// Stand-in for another module's helper that keys a BOM expansion filter.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class CreateStockByBomUtils {

    /** A key made from the filter's values only, in the order of their names. */
    public static String getMulBomFilterStr(JSONObject filter) {
        return JSON.toJSONString(new TreeMap<>(filter).values());
    }
}
