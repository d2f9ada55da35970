package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * All-level where-used search of a material: the BOMs that use it, then the BOMs that use theirs.
 */
public class BomBackwardSearchBusiness {

    private static final String SELECT_ITEMS = "id bomId,number bomNumber,materialid materialId,entry.entryqtynumerator entryqtynumerator,"
        + "entry.entryqtydenominator entryqtydenominator,entry.entryqtytype entryqtytype";

    private final BigDecimal demand;

    public BomBackwardSearchBusiness(String isSum, BigDecimal demand) {
        this.demand = demand;
    }

    /**
     * Level 1 is each entry, of a BOM that globalDataFilter finds, that uses the material; level
     * n+1 the entries that use the material of a level n row's BOM. commonused is the quantity of
     * the row's BOM material that the demand calls for.
     */
    public List<Map<String, Object>> getAllLevelSearch(QFilter[] allDataFilter, QFilter[] globalDataFilter, DynamicObject replacePlan) {
        List<Map<String, Object>> rows = new ArrayList<>();
        search(allDataFilter, globalDataFilter, 1, demand, replacePlan == null ? 0L : replacePlan.getLong("id"), rows);
        return rows;
    }

    private void search(QFilter[] allDataFilter, QFilter[] filters, int level, BigDecimal childQty, long replaceId,
            List<Map<String, Object>> rows) {
        DataSet set = QueryServiceHelper.queryDataSet("BomBackwardSearch", "pdm_mftbom", SELECT_ITEMS + ",'" + level + "' level", filters,
            null);
        for (Object obj : MMCUtils.parseToJSONArray(set)) {
            JSONObject row = (JSONObject) obj;
            BigDecimal commonused = childQty.multiply(row.getBigDecimal("entryqtydenominator")).divide(row.getBigDecimal("entryqtynumerator"),
                MathContext.DECIMAL128);
            row.put("commonused", commonused);
            rows.add(row);
            QFilter[] parentFilters = Arrays.copyOf(allDataFilter, allDataFilter.length + 2);
            parentFilters[allDataFilter.length] = new QFilter("entry.entrymaterialid", "=", row.getLongValue("materialId"));
            parentFilters[allDataFilter.length + 1] = new QFilter("replaceno", "=", replaceId);
            search(allDataFilter, parentFilters, level + 1, commonused, replaceId, rows);
        }
    }
}
