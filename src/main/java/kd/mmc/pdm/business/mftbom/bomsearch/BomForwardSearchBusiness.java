/*
 * Walks a BOM downward, depth-first. expand queries pdm_mftbom in entry-sequence order, works out
 * each entry's commonused from its parent's quantity, appends the row, and at once recurses with
 * filters that pick the component's own BOM, so each subtree follows its parent row.
 * getBomLevelSearch seeds the walk with the demand at level 1 and, for show type B, merges the
 * rows. The constructor's fields steer the walk: the route filters level 1, purchaseExpand stops
 * at purchased materials, and expandConfig can fix the BOM type.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * All-level forward expansion of a BOM: the rows of every level, with the quantity that the
 * demand needs of each component.
 */
public class BomForwardSearchBusiness {

    /**
     * The word after the last space of each item is its alias, which becomes the row key and
     * toDataSet's field name. commonused and parentfxd are placeholders that expand overwrites.
     */
    private static final String SELECT_ITEMS = "id bomId,materialid materialId,entry.seq entrySeq,entry.entrymaterialid entrymaterialId,"
        + "entry.entryqtytype entryqtytype,entry.entryqtynumerator entryqtynumerator,entry.entryqtydenominator entryqtydenominator,"
        + "entry.entryversion version,entry.workcenter workcenter,entry.workstation workstation,0 commonused,'0' parentfxd";

    private final BigDecimal demand;

    private final DynamicObject expandConfig;

    /**
     * When false, a purchased component still gets its row, but its own BOM is not searched.
     */
    private final boolean purchaseExpand;

    /**
     * Null means no route, so onRoute keeps every level-1 entry.
     */
    private final Set<Long> workCenters;

    private final Map<Long, Set<Long>> workStations;

    public BomForwardSearchBusiness(String isSum, BigDecimal demand, boolean isSumLevel, DynamicObject expandConfig,
            boolean purchaseExpand) {
        this(demand, expandConfig, purchaseExpand, null, null);
    }

    /**
     * With a route: the top BOM's entries are kept where their work center, and station where the
     * route names stations for it, are the route's.
     */
    public BomForwardSearchBusiness(String isSum, BigDecimal demand, Set<Long> workCenters, boolean isSumLevel,
            Map<Long, Set<Long>> workStations) {
        // The route form always expands purchased materials and sets no BOM type.
        this(demand, null, true, workCenters, workStations);
    }

    private BomForwardSearchBusiness(BigDecimal demand, DynamicObject expandConfig, boolean purchaseExpand, Set<Long> workCenters,
            Map<Long, Set<Long>> workStations) {
        this.demand = demand;
        this.expandConfig = expandConfig;
        this.purchaseExpand = purchaseExpand;
        this.workCenters = workCenters;
        this.workStations = workStations;
    }

    public String getSelectItems(String level) {
        // The level goes in as a quoted literal, so level 2 gives the column '2' level and every
        // row carries its level as text.
        return SELECT_ITEMS + ",'" + level + "' level";
    }

    /**
     * The columns that make one row when show type "B" merges the rows.
     */
    public String getShowTogeterItems() {
        return "entrymaterialId,entryqtytype";
    }

    /**
     * One map a row: level 1 is each entry of the BOM that globalDataFilter finds, level n+1 the
     * entries of a row's component's own BOM. Show type "B" merges the rows with the same
     * show-together items, sums commonused and orders them by entrymaterialId.
     */
    public List<Map<String, Object>> getBomLevelSearch(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showType,
            boolean isSumLevel, Date searchDate, DynamicObject replacePlan, String routeNo) {
        List<Map<String, Object>> rows = new ArrayList<>();
        long replaceId = replacePlan == null ? 0L : replacePlan.getLong("id");
        expand(allDataFilter, globalDataFilter, 1, demand, "0", replaceId, rows);
        if (!"B".equals(showType)) {
            return rows;
        }
        // The grouped set holds only the two key columns and the summed commonused, so the other
        // columns come back null from toDataSet. Two rows of component 11 with 20 and 2 merge into
        // one of 22.
        DataSet merged = toDataSet(rows).groupBy(getShowTogeterItems().split(",")).sum("commonused").finish()
            .orderBy(new String[] {"entrymaterialId"});
        // The same list is cleared and refilled, so the caller gets the merged rows in it.
        rows.clear();
        MMCUtils.parseToJSONArray(merged).forEach(row -> rows.add((JSONObject) row));
        return rows;
    }

    /**
     * getBomLevelSearch's rows with getSelectItems's columns.
     */
    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showType, boolean isSumLevel,
            Date searchDate, DynamicObject replacePlan, String routeNo) {
        return toDataSet(getBomLevelSearch(allDataFilter, globalDataFilter, showType, isSumLevel, searchDate, replacePlan, routeNo));
    }

    private DataSet toDataSet(List<Map<String, Object>> rows) {
        // For example, "entry.seq entrySeq" gives entrySeq, and the trailing "'' level" gives
        // level.
        String[] fields = Arrays.stream(getSelectItems("").split(",")).map(item -> item.substring(item.lastIndexOf(' ') + 1))
            .toArray(String[]::new);
        List<Object[]> values = new ArrayList<>();
        // A key absent from a row becomes null in its column.
        rows.forEach(row -> values.add(Arrays.stream(fields).map(row::get).toArray()));
        return new DataSet(new RowMeta(fields), values);
    }

    /**
     * commonused is numerator / denominator for a fixed ("B") quantity, else the parent's quantity
     * x numerator / denominator; parentfxd is "1" where the parent's quantity does not follow the
     * demand.
     */
    private void expand(QFilter[] allDataFilter, QFilter[] filters, int level, BigDecimal parentQty, String parentFixed, long replaceId,
            List<Map<String, Object>> rows) {
        DataSet set = QueryServiceHelper.queryDataSet("BomForwardSearch", "pdm_mftbom", getSelectItems(String.valueOf(level)), filters,
            "entrySeq");
        for (Object obj : MMCUtils.parseToJSONArray(set)) {
            JSONObject row = (JSONObject) obj;
            // Only the top BOM's entries are held to the route; deeper levels are not.
            if (level == 1 && !onRoute(row)) {
                continue;
            }
            BigDecimal numerator = row.getBigDecimal("entryqtynumerator");
            BigDecimal denominator = row.getBigDecimal("entryqtydenominator");
            boolean fixed = "B".equals(row.getString("entryqtytype"));
            // With demand 10, a type A entry of 1/2 gives 10 x 1 / 2 = 5, while a fixed entry of
            // 3/1 gives 3 whatever the parent needs. DECIMAL128 keeps a quotient such as 1/3 from
            // throwing, but a zero denominator still throws ArithmeticException.
            BigDecimal commonused = (fixed ? numerator : parentQty.multiply(numerator)).divide(denominator, MathContext.DECIMAL128);
            row.put("entryqtynumerator", numerator);
            row.put("entryqtydenominator", denominator);
            row.put("commonused", commonused);
            // The flag describes the parent, so level-1 rows get "0" from getBomLevelSearch.
            row.put("parentfxd", parentFixed);
            rows.add(row);
            long material = row.getLongValue("entrymaterialId");
            if (!purchaseExpand && QueryServiceHelper.exists("bd_material",
                new QFilter[] {new QFilter("id", "=", material), new QFilter("materialattr", "=", "purchase")})) {
                continue;
            }
            // Children start from allDataFilter, not the caller's filters, so the status, date and
            // org limits hold at each level while the top-level selection does not carry down.
            List<QFilter> childFilters = new ArrayList<>(Arrays.asList(allDataFilter));
            childFilters.add(new QFilter("materialid", "=", material));
            childFilters.add(new QFilter("replaceno", "=", replaceId));
            // A version of 0 leaves the child BOM's version unconstrained.
            if (row.getLongValue("version") != 0) {
                childFilters.add(new QFilter("version", "=", row.getLongValue("version")));
            }
            if (expandConfig != null && expandConfig.getDynamicObject("probomtype") != null) {
                childFilters.add(new QFilter("type", "=", expandConfig.getDynamicObject("probomtype").getLong("id")));
            }
            // Once a row is fixed, the flag stays "1" for its whole subtree, even below components
            // whose own type is A.
            expand(allDataFilter, childFilters.toArray(new QFilter[0]), level + 1, commonused, fixed || "1".equals(parentFixed) ? "1" : "0",
                replaceId, rows);
        }
    }

    private boolean onRoute(JSONObject row) {
        if (workCenters == null) {
            return true;
        }
        long workCenter = row.getLongValue("workcenter");
        Set<Long> stations = workStations == null ? null : workStations.get(workCenter);
        // With workCenters {W} and workStations {W: {S1}}, an entry at W and S2 is dropped and one
        // at another center is dropped. If the map has no entry for W, any station at W is kept.
        return workCenters.contains(workCenter) && (stations == null || stations.contains(row.getLongValue("workstation")));
    }
}
