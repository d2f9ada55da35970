/*
 * Runs the BOM search service against the example data and checks the rows it caches. Each
 * result's dataKey is read back from the mmc-fmm-bomsearch cache, and each row is reduced to one
 * string, so whole expansions compare as lists in their stored order.
 */
package kd.mmc.pdm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;

class BomSearchServiceImplTest {

    private final IBomSearchService service = new BomSearchServiceImpl();

    @BeforeEach
    void useExampleData() {
        // These tests only read, so they share the example folder rather than copying it.
        System.setProperty("bos.data", "example/data");
    }

    /** The rows cached under the result's dataKey, each as material:commonused:numerator:type:parentfxd. */
    private static List<String> cachedRows(JSONObject result) {
        String rows = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch").get(result.getString("dataKey"));
        // Ids keep their last two digits, so 5000000011 becomes 11. stripTrailingZeros then
        // toPlainString prints 20.00 as 20, where stripTrailingZeros alone would give 2E+1.
        return JSONArray.parseArray(rows).stream().map(JSONObject.class::cast).map(row -> row.getLongValue("entrymaterialId") % 100 + ":"
            + row.getBigDecimal("commonused").stripTrailingZeros().toPlainString() + ":" + row.get("entryqtynumerator") + ":"
            + row.get("entryqtytype") + ":" + row.get("parentfxd")).toList();
    }

    @Test
    void allLevelForwardSearchExpandsEveryLevelAndKeepsTheRoutesEntries() {
        JSONArray results = JSONArray.parseArray(service.allLevelForwardSearch("[{id: 100, time: '2026-06-01', num: 10, routeId: '700'},"
            + "{id: 100, time: '2026-06-01', num: 10, type: 'D', routeId: ''}, {id: 999, time: '2026-06-01', num: 10, routeId: ''}]"));
        // BOM 999 no longer exists: it gets no entry and the others are still searched.
        assertEquals(2, results.size());
        assertTrue(results.getJSONObject(0).getBooleanValue("success"));
        // The key joins id, num, time, type and route; the first filter named no type and still
        // gets D.
        assertEquals("100-10-2026-06-01-D-700", results.getJSONObject(0).getString("dataKey"));
        // The fixed C-FIX (11), on the route's work center but not its station, is left out; the
        // entry out of its dates (15) never shows.
        assertEquals(List.of("11:20:2:A:0", "13:5:1:A:0", "14:20:2:A:0", "16:1:1:B:0", "11:2:2:B:1"), cachedRows(results.getJSONObject(0)));
        // Without a route, the level-1 entry 12 comes back; every other row is the same.
        assertEquals(List.of("11:20:2:A:0", "12:3:3:B:0", "13:5:1:A:0", "14:20:2:A:0", "16:1:1:B:0", "11:2:2:B:1"),
            cachedRows(results.getJSONObject(1)));
    }

    @Test
    void bomExpandForMulTypeMergesStoredBomsAndKeepsTheConfiguredOptions() {
        JSONArray results = JSONArray.parseArray(service.bomExpandForMulType("[{materialid: 5000000010, showtype: 'B', num: 10,"
            + " searchDate: '2026-06-01', org: 1}, {materialid: 5000000020, configcode: 850, num: 2, searchDate: '2026-06-01', org: 1},"
            + " {num: 1}]"));
        // Show type B merges rows: component 11's 20 and 2 sum to 22, the list is in material
        // order, and the numerator and parentfxd columns come back null.
        assertEquals(List.of("11:22:null:A:null", "12:3:null:B:null", "13:5:null:A:null", "14:20:null:A:null", "16:1:null:B:null"),
            cachedRows(results.getJSONObject(0)));
        assertEquals(List.of("21:2:1:A:0", "23:4:2:A:0"), cachedRows(results.getJSONObject(1)));
        assertFalse(results.getJSONObject(2).getBooleanValue("success"));
        // A filter with only num fails on its own entry without stopping the other two.
        assertEquals("查询条件缺失，请检查下物料、BOMID、BOM展开设置", results.getJSONObject(2).getString("msg"));
    }

    @Test
    void bomExpandForMulTypeKeysWorkOrderRowsByTheirFilterAndStopsAtPurchasedParts() {
        String row = "{materialid: 5000000020, configcode: 850, num: 2, searchDate: '2026-06-01', org: 1, model: 'model_pom'}";
        JSONArray results = JSONArray.parseArray(service.bomExpandForMulType("[" + row + "," + row + "]"));
        // Identical filters with model model_pom yield the same dataKey, so both results point at
        // one cache entry.
        assertEquals(results.getJSONObject(0).getString("dataKey"), results.getJSONObject(1).getString("dataKey"));
        JSONObject notBought = JSONArray.parseArray(service.bomExpandForMulType("[{materialid: 5000000010, num: 10, searchDate: '2026-06-01',"
            + " org: 1, purexpand: 'false'}]")).getJSONObject(0);
        // With purexpand false, the expansion ends after component 13, unlike the full list of the
        // first test.
        assertEquals(List.of("11:20:2:A:0", "12:3:3:B:0", "13:5:1:A:0"), cachedRows(notBought));
    }

    @Test
    void allLevelBackForwardSearchClimbsToEveryBomThatUsesTheMaterial() {
        JSONObject result = JSONArray.parseArray(service.allLevelBackForwardSearch("[{material: 5000000014, bomType: 1,"
            + " time: '2026-06-01', num: 10, createOrg: 1}]")).getJSONObject(0);
        assertTrue(result.getBooleanValue("success"));
        String rows = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch").get(result.getString("dataKey"));
        // Rows come depth-first: BOM 100, the level-2 row found through BOM 101, sits between the
        // two level-1 rows.
        assertEquals(List.of("1:101:2.5", "2:100:5", "1:104:5"), JSONArray.parseArray(rows).stream().map(JSONObject.class::cast)
            .map(r -> r.get("level") + ":" + r.get("bomId") + ":" + r.getBigDecimal("commonused").stripTrailingZeros()).toList());
    }
}
