/*
 * Serves BOM searches that take a JSON array of filter objects and return a JSON array with one
 * summary per processed filter: a cache key, a row count, the filter echoed back, a success flag
 * and a message. The expanded rows themselves are written to a distributed cache under that key,
 * so callers fetch them separately. Forward all-level search loads every requested BOM and route
 * in bulk, then runs doQuery once per filter. Multi-type expansion picks a BOM type from the
 * expansion setting and the material's configuration property, then expands a stored BOM or builds
 * rows from product configuration. Backward search finds the BOMs that use a given component.
 */
package kd.mmc.pdm.mservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProConfigSearchForWorkOrderBuniesss;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Besides the static logger the class keeps no state, so each call works only on its arguments,
 * the queried data and the shared cache region.
 */
public class BomSearchServiceImpl implements IBomSearchService {

    private static final Log logger = LogFactory.getLog(BomSearchServiceImpl.class);

    @Override
    public String firsrLevelForwardSearch() {
        return null;
    }

    /**
     * Each filter object needs "id" (a BOM id) and "time", and may carry "routeId", "num" and
     * "type". The first pass only collects ids so BOMs and routes load in one query each; the
     * second pass calls doQuery per filter, which appends to the same result array.
     */
    @Override
    public String allLevelForwardSearch(String filterStr) {
        JSONArray retData = new JSONArray(16);

        JSONArray filterArray = JSONArray.parseArray(filterStr);
        Set<Long> bomIdSet = new HashSet<Long>(filterArray.size());
        Set<Long> routeIdSet = new HashSet<Long>(filterArray.size());
        for (int i = 0; i < filterArray.size(); i++) {
            JSONObject filterJson = (JSONObject) filterArray.get(i);
            bomIdSet.add(filterJson.getLong("id"));
            String routeId = filterJson.getString("routeId");
            // Empty route ids are skipped; a non-numeric one throws NumberFormatException and
            // aborts the whole call.
            if (routeId != null && !"".equals(routeId)) {
                routeIdSet.add(Long.parseLong(routeId));
            }
        }
        Map<String, Object> workCenterAndStationMap = getRouteWorkCenter(routeIdSet);
        Map<Object, DynamicObject> bomMap = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", "id,materialid,type,version,replaceno,createorg",
                new QFilter[] {new QFilter("id", "in", bomIdSet)});
        for (int i = 0; i < filterArray.size(); i++) {
            JSONObject filterJson = (JSONObject) filterArray.get(i);
            long id = filterJson.getLong("id");
            String routeId = filterJson.getString("routeId");
            // The lookup keys follow getWorkCenter's "center"/"station" prefixes; a filter without
            // routeId, or a route that was not loaded or has no work center, gets null here.
            Set<Long> workCenterSet = (HashSet<Long>) workCenterAndStationMap.get("center" + routeId);
            Map<Long, Set<Long>> workStationMap = (HashMap<Long, Set<Long>>) workCenterAndStationMap.get("station" + routeId);
            retData = doQuery(filterJson, bomMap.get(id), retData, workCenterSet, workStationMap);
        }
        return retData.toString();
    }

    @Override
    public String bomExpandForMulType(String filterStr) {

        JSONArray retData = new JSONArray(16);
        JSONArray filterArray = JSONArray.parseArray(filterStr);
        if (filterArray.isEmpty()) {
            return "";
        }
        // "PP01" names the fallback expansion setting, used whenever an entry's expandConfig is
        // absent or not found among the loaded settings.
        DynamicObject defaultExpandConfig = getDefBomExpandConfigByNum("PP01");
        // Both bulk loads run outside the per-entry try, so a non-numeric expandConfig or
        // materialid fails the whole call instead of a single entry.
        Map<Object, DynamicObject> expandMap = getBomExpandConfig(filterArray);
        Map<Object, DynamicObject> matMap = getFirstLevelMat(filterArray);
        // Reassigned for each entry at the conversion step below; the initial array is never
        // filled.
        JSONArray retArray = new JSONArray(filterArray.size());
        for (int i = 0; i < filterArray.size(); i++) {
            JSONObject retJson = new JSONObject();
            try {
                JSONObject filterJson = filterArray.getJSONObject(i);
                Object bomId = filterJson.get("bomId");
                Object matId = filterJson.get("materialid");
                Object expand = filterJson.get("expandConfig");
                Object verObj = filterJson.get("version");
                Object auxpObj = filterJson.get("auxproperty");
                Object configcode = filterJson.get("configcode");
                Object replaceno = filterJson.get("replaceno");
                Date searchDate = filterJson.getDate("searchDate");
                Object org = filterJson.get("org");
                String showtype = filterJson.getString("showtype");
                BigDecimal num = filterJson.getBigDecimal("num");
                String purExpandStr = filterJson.getString("purexpand");
                String model = filterJson.getString("model");
                // Defaults: model "model_pdm" and purchase expansion on when "purexpand" is
                // missing or empty.
                if (model == null || "".equals(model)) {
                    model = "model_pdm";
                }
                if (purExpandStr == null || "".equals(purExpandStr)) {
                    purExpandStr = "true";
                }
                boolean purExpand = Boolean.parseBoolean(purExpandStr);
                DynamicObject expandObj = expandMap.get(expand);
                if (expandObj == null) {
                    expandObj = defaultExpandConfig;
                }
                DynamicObject matObj = matMap.get(matId);
                // An entry needs an expansion setting plus either a known material or a BOM id;
                // otherwise it gets a failure summary and the loop moves on.
                if (expandObj == null || (matObj == null && bomId == null)) {
                    retJson.put("dataKey", "");
                    retJson.put("count", 0);
                    retJson.put("data", new JSONArray());
                    retJson.put("success", false);
                    retJson.put("msg", String.format(ResManager.loadKDString("查询条件缺失，请检查下物料、BOMID、BOM展开设置", "BomForwardSearch_0",
                        "mmc-pdm-mservice", new Object[0]), expand));
                    retData.add(retJson);
                    continue;
                }
                DynamicObject bomtypeObj = null;
                // A material whose configproperties is "2" or "3" uses superbomtype when
                // configcode is absent or "0" and orderbomtype otherwise; any other value uses
                // probomtype. With only a BOM id the type stays null, which is harmless because
                // the id branch below leaves out the type filter.
                if (matObj != null) {
                    String configproperties = matObj.getString("configproperties");
                    if ("2".equals(configproperties) || "3".equals(configproperties)) {
                        if (configcode == null || "0".equals(configcode.toString())) {
                            bomtypeObj = expandObj.getDynamicObject("superbomtype");
                        } else {
                            bomtypeObj = expandObj.getDynamicObject("orderbomtype");
                        }
                    } else {
                        bomtypeObj = expandObj.getDynamicObject("probomtype");
                    }

                }
                // Absent values become 0 (org becomes -1), so a missing version filters on version
                // = 0 rather than being ignored.
                QFilter bom = new QFilter("id", "=", bomId == null ? 0 : Long.parseLong(bomId.toString()));
                QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", org == null ? -1 : Long.parseLong(org.toString()));
                QFilter material = new QFilter("materialid", "=", matId == null ? 0 : Long.parseLong(matId.toString()));
                QFilter bomType = new QFilter("type", "=", bomtypeObj == null ? 0 : bomtypeObj.getLong("id"));
                QFilter version = new QFilter("version", "=", verObj == null ? 0 : Long.parseLong(verObj.toString()));
                QFilter auxproperty = new QFilter("auxproperty", "=", auxpObj == null ? 0 : Long.parseLong(auxpObj.toString()));
                QFilter replace = new QFilter("replaceno", "=", replaceno == null ? 0 : Long.parseLong(replaceno.toString()));
                QFilter configCodeFilter = new QFilter("configuredcode", "=", configcode == null ? 0 : Long.parseLong(configcode.toString()));
                QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
                QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
                QFilter enable = new QFilter("enable", "=", "1");
                QFilter status = new QFilter("status", "=", "C");
                // allDataFilter constrains every level of the expansion; globalDataFilter selects
                // the top-level BOM by its attributes.
                QFilter[] allDataFilter = new QFilter[] {status, enable, effect, invalid, ids};
                QFilter[] globalDataFilter = new QFilter[] {bomType, material, version, auxproperty, replace, status, enable, effect, invalid, ids,
                    configCodeFilter};
                // With a BOM id, the top BOM is chosen by id alone plus status, enable, validity
                // and configuration code; type, material, version, auxiliary property, replace
                // number and the org filter no longer apply.
                if (bomId != null) {
                    globalDataFilter = new QFilter[] {bom, status, enable, effect, invalid, configCodeFilter};
                }
                BomForwardSearchBusiness forwardBusiness = new BomForwardSearchBusiness("false", num, false, expandObj, purExpand);
                DataSet set = null;
                // No configuration code, or a stored BOM matching it, means a normal expansion;
                // only when nothing is stored are rows built from the product configuration.
                if (configcode == null || "0".equals(configcode.toString())) {
                    set = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showtype, false, searchDate, null, null);
                } else {
                    if (QueryServiceHelper.exists("pdm_mftbom", globalDataFilter)) {
                        set = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showtype, false, searchDate, null, null);
                    } else {
                        // No stored BOM for this configuration code: build the result from the product configuration
                        List<Long> list = new ArrayList<>();
                        list.add(Long.valueOf(configcode == null ? -1 : Long.parseLong(configcode.toString())));
                        JSONObject params = new JSONObject();
                        params.put("searchTime", searchDate);
                        params.put("isNeedProRoute", false);
                        params.put("model", model);
                        params.put("configCodeList", list);
                        params.put("bomId", bomId);
                        params.put("matId", matId == null ? -1 : Long.parseLong(matId.toString()));
                        params.put("bomVer", verObj == null ? 0 : Long.parseLong(verObj.toString()));
                        params.put("purchaseExpand", purExpand);
                        params.put("num", num);
                        params.put("org", org == null ? -1 : Long.parseLong(org.toString()));
                        JSONObject retObj = null;
                        // "model_pom" asks the work-order configuration service; any other model
                        // uses the product configuration list service.
                        if ("model_pom".equals(model)) {
                            retObj = ProConfigSearchForWorkOrderBuniesss.getInstance().getConfigBomForWorkOrder(params.toJSONString());
                        } else {
                            retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
                        }
                        // The empty forward-search query supplies the column layout, so rows built
                        // from configuration JSON have the same columns as a stored-BOM expansion.
                        RowMeta rowMeta = getRowMeta(forwardBusiness);
                        long configCodeId = configcode == null ? 0 : Long.parseLong(configcode.toString());
                        BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
                        set = business.parseToDataSetFromJson(rowMeta, retObj, configCodeId);
                        // Showtype "B" merges rows sharing the show-together columns, summing
                        // commonused and ordering by component material; on the stored-BOM path
                        // showtype goes to getDataSet instead.
                        if ("B".equals(showtype)) {
                            String showItems = forwardBusiness.getShowTogeterItems();
                            set = set.groupBy(showItems.split(",")).sum("commonused").finish().orderBy(new String[] {"entrymaterialId"});
                        }
                    }
                }
                retArray = MMCUtils.parseToJSONArray(set);
                // Keys are random by default; for "model_pom" the key comes from the filter, so
                // repeating the same filter overwrites the same cache entry.
                String dataId = UUID.randomUUID().toString();
                if ("model_pom".equals(model)) {
                    dataId = CreateStockByBomUtils.getMulBomFilterStr(filterJson);
                }
                setDataToCache(retArray, dataId);
                int count = retArray.size();
                // The rows were already serialised into the cache, so clearing the array only
                // frees memory and the summary keeps just the count.
                retArray.clear();
                retJson.put("dataKey", dataId);
                retJson.put("count", count);
                retJson.put("data", filterJson.toString());
                retJson.put("success", true);
                retJson.put("msg", "");
            } catch (Exception e) {
                // Failures stay per entry: the stack trace is logged and the entry gets a failure
                // summary, and continue stops the summary being added a second time below.
                logger.warn(String.format(
                    ResManager.loadKDString("BOM展开异常：%s", "BomForwardSearch_1", "mmc-pdm-mservice", new Object[0]),
                    Arrays.toString(e.getStackTrace())));
                retJson.put("dataKey", "");
                retJson.put("count", 0);
                retJson.put("data", new JSONArray());
                retJson.put("success", false);
                retJson.put("msg", ResManager.loadKDString("BOM展开异常", "BomForwardSearch_2", "mmc-pdm-mservice",
                    new Object[0]));
                retData.add(retJson);
                continue;
            }
            retData.add(retJson);
        }
        return retData.toString();
    }

    private void setDataToCache(JSONArray dataArray, String dataId) {
        // Both setDataToCache overloads write to the same cache region with a timeout of 600.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
        cache.put(dataId, dataArray.toString(), 600);
    }

    /**
     * Selects the forward-search columns plus a "randomId" column (a random 32-character hex
     * prefix joined to the version) and "tmpver", filtering on id -1, and returns only the row
     * layout; both data sets close on exit. Ordering by entrySeq requires that column among the
     * select items.
     */
    public RowMeta getRowMeta(final BomForwardSearchBusiness forwardBusiness) {
        final String formNum = "pdm_mftbom";
        final UUID uuid = UUID.randomUUID();
        final String randomId = uuid.toString().replace("-", "");
        String selectItems = forwardBusiness.getSelectItems("1");
        selectItems = selectItems + ",concat('" + randomId + "',version) randomId,version tmpver";
        try (DataSet querySet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", formNum, selectItems,
            new QFilter[] {new QFilter("id", "=", -1L)}, null); DataSet dataSet = querySet.orderBy(new String[] {"entrySeq"})) {
            return dataSet.getRowMeta();
        }
    }

    /**
     * Gathers the distinct expandConfig ids across all filters so the settings load in one query,
     * keyed by id.
     */
    private Map<Object, DynamicObject> getBomExpandConfig(JSONArray filterArray) {
        Map<Object, DynamicObject> retMap = new HashMap<>(64);
        if (filterArray == null || filterArray.isEmpty()) {
            return retMap;
        }
        Set<Long> expandIdSet = new HashSet<Long>(100);
        for (int i = 0; i < filterArray.size(); i++) {
            JSONObject filterJson = filterArray.getJSONObject(i);
            Object expand = filterJson.get("expandConfig");
            if (expand != null) {
                long expandId = Long.parseLong(expand.toString());
                expandIdSet.add(expandId);
            }
        }
        QFilter filter = new QFilter("id", "in", expandIdSet);
        // Returning before the query skips a lookup with an empty IN list when no filter names a
        // setting.
        if (expandIdSet.isEmpty()) {
            return retMap;
        }
        String fields = "id,superbomtype,probomtype,orderbomtype";
        return BusinessDataServiceHelper.loadFromCache("mpdm_bomexpandconfig", fields, new QFilter[] {filter});
    }

    /**
     * Loads the audited (status "C") and enabled expansion setting with the given number.
     */
    private DynamicObject getDefBomExpandConfigByNum(String bomExpandNum) {
        if (bomExpandNum == null) {
            return null;
        }
        QFilter expandIdFilter = new QFilter("number", "=", bomExpandNum);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomexpandconfig", new QFilter[] {expandIdFilter, status, enable});
    }

    /**
     * Unlike getBomExpandConfig, this queries even when no filter carries a material id.
     */
    private Map<Object, DynamicObject> getFirstLevelMat(JSONArray filterArray) {
        Map<Object, DynamicObject> retMap = new HashMap<>(64);
        if (filterArray == null || filterArray.isEmpty()) {
            return retMap;
        }
        Set<Long> matIdSet = new HashSet<Long>(100);
        for (int i = 0; i < filterArray.size(); i++) {
            JSONObject filterJson = filterArray.getJSONObject(i);
            Object materialid = filterJson.get("materialid");
            if (materialid != null) {
                long expandId = Long.parseLong(materialid.toString());
                matIdSet.add(expandId);
            }
        }
        QFilter filter = new QFilter("id", "in", matIdSet);
        String fields = "id,number,configproperties";
        return BusinessDataServiceHelper.loadFromCache("bd_material", fields, new QFilter[] {filter});
    }

    /**
     * Only audited and enabled routes are loaded, so any other route id contributes no keys.
     */
    private Map<String, Object> getRouteWorkCenter(Set<Long> routeIds) {
        if (routeIds == null || routeIds.isEmpty()) {
            return new HashMap<String, Object>(10);
        }
        QFilter routeIdsFilter = new QFilter("id", "in", routeIds);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> routeMap = BusinessDataServiceHelper.loadFromCache("pdm_route", "id,workcenter,workstation",
                new QFilter[] {routeIdsFilter, status, enable});
        return getWorkCenter(routeMap);
    }

    /**
     * For each route, walks its process entries and collects work-center ids plus, per work
     * center, its work-station ids. Entries without a work center are skipped; entries without a
     * station add only the center. Example: route 7 with (center 1, station 10), (center 1,
     * station 11), (center 2, none) gives "center7" = {1, 2} and "station7" = {1: {10, 11}}.
     */
    private Map<String, Object> getWorkCenter(Map<Object, DynamicObject> routeMap) {
        Map<String, Object> retMap = new HashMap<String, Object>(100);
        if (routeMap == null) {
            return retMap;
        }
        for (Map.Entry<Object, DynamicObject> routeId : routeMap.entrySet()) {
            DynamicObject routeObj = routeId.getValue();
            DynamicObjectCollection col = routeObj.getDynamicObjectCollection("processentry");
            Set<Long> workCenterSet = new HashSet<Long>(100);
            Map<Long, Set<Long>> stationMap = new HashMap<Long, Set<Long>>(100);
            for (int i = 0; i < col.size(); i++) {
                DynamicObject entry = col.get(i);
                DynamicObject workcenter = entry.getDynamicObject("workcenter");
                if (workcenter == null) {
                    continue;
                }
                long workCenterId = workcenter.getLong("id");
                workCenterSet.add(workCenterId);
                
                DynamicObject workstation = entry.getDynamicObject("workstation");
                if (workstation == null) {
                    continue;
                }
                long workstationId = workstation.getLong("id");
                
                // Get-or-create, so stations from several entries under one center accumulate in
                // one set.
                Set<Long> workStationSet = stationMap.get(workCenterId);
                if (workStationSet == null) {
                    workStationSet = new HashSet<Long>(100);
                }
                workStationSet.add(workstationId);
                stationMap.put(workCenterId, workStationSet);
                
            }
            // Routes with no work center get no keys at all, so the station map is only stored
            // alongside a center set.
            if (!workCenterSet.isEmpty()) {
                retMap.put("center" + routeId.getKey().toString(), workCenterSet);
                if (!stationMap.isEmpty()) {
                    retMap.put("station" + routeId.getKey().toString(), stationMap);
                }
            }
        }
        return retMap;
    }

    @Override
    public String sumLevelForwardSearch() {
        return null;
    }

    @Override
    public String firstLevelBackForwardSearch() {
        return null;
    }

    /**
     * Each filter object needs "time", "num", "material" (a component material), "bomType" and
     * "createOrg", and may carry "version" and "replaceno". There is no try here, so an exception
     * from any entry fails the whole call, and every entry gets a fresh random cache key.
     */
    @Override
    public String allLevelBackForwardSearch(String filterStr) {
        JSONArray retData = new JSONArray(10);
        final JSONArray filterArray = JSONArray.parseArray(filterStr);
        for (int i = 0; i < filterArray.size(); ++i) {
            final JSONObject retJson = new JSONObject();
            final JSONObject filterJson = (JSONObject) filterArray.get(i);
            final Date searchDate = filterJson.getDate("time");
            final BigDecimal demandCount = filterJson.getBigDecimal("num");
            final Object entryVersion = filterJson.get("version");
            final Object replaceno = filterJson.get("replaceno");
            // The filter is on the entry material, so this finds parent BOMs that use the material
            // as a component.
            final QFilter material = new QFilter("entry.entrymaterialid", "=", filterJson.getLong("material"));
            final QFilter bomType = new QFilter("type", "=", filterJson.getLong("bomType"));
            final QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
            final QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
            final QFilter enable = new QFilter("enable", "=", "1");
            final QFilter status = new QFilter("status", "=", "C");
            final QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", filterJson.getLong("createOrg"));
            final DynamicObject insteadObj = BusinessDataServiceHelper.newDynamicObject("mpdm_replaceno");
            insteadObj.set("id", filterJson.getLong("replaceno"));
            final BomBackwardSearchBusiness backwardSearch = new BomBackwardSearchBusiness("false", demandCount);
            QFilter[] allDataFilter = {bomType, status, enable, effect, invalid, ids};
            QFilter[] globalDataFilter = {material, bomType, status, enable, effect, invalid, ids};
            // Entry version and replace number narrow the top-level filter only when present.
            if (entryVersion != null) {
                final QFilter version = new QFilter("entry.entryversion", "=", filterJson.getLong("version"));
                globalDataFilter = (QFilter[]) ArrayUtils.add(globalDataFilter, version);
            }
            if (replaceno != null) {
                final QFilter insteadNum = new QFilter("replaceno", "=", filterJson.getLong("replaceno"));
                globalDataFilter = (QFilter[]) ArrayUtils.add(globalDataFilter, insteadNum);
            }
            final String dataId = UUID.randomUUID().toString();
            List<Map<String, Object>> dataList = backwardSearch.getAllLevelSearch(allDataFilter, globalDataFilter, insteadObj);
            setDataToCache(dataList, dataId);
            retJson.put("dataKey", dataId);
            retJson.put("count", dataList.size());
            retJson.put("data", filterJson.toString());
            retJson.put("success", true);
            retJson.put("msg", "");
            retData.add(retJson);
        }
        return retData.toString();
    }

    /**
     * Serialises the row maps to JSON text and stores them under the same region and timeout as
     * the array overload.
     */
    private void setDataToCache(List<Map<String, Object>> dataList, String dataId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
        cache.put(dataId, JSONObject.toJSONString(dataList), 600);
    }

    @Override
    public String sumLevelBackForwardSearch() {
        return null;
    }

    /**
     * Adds at most one summary to retData and returns it. "time" must be present:
     * searchDate.getTime() throws NullPointerException before the BOM check, outside the try. A
     * missing or empty "type" falls back to "D".
     */
    private JSONArray doQuery(JSONObject filterJson, DynamicObject bomObj, JSONArray retData, Set<Long> workCenterSet,
            Map<Long, Set<Long>> workStationMap) {
        long id = filterJson.getLong("id");
        Date searchDate = filterJson.getDate("time");
        BigDecimal demandCount = filterJson.getBigDecimal("num");
        String expandType = filterJson.containsKey("type") ? filterJson.getString("type") : "D";
        if (StringUtils.isEmpty(expandType)) {
            expandType = "D";
        }
        long time = searchDate.getTime();
        // A BOM id that no longer exists loads nothing: retData comes back unchanged.
        if (bomObj == null) {
            return retData;
        }

        long bomId = bomObj.getLong("id");
        DynamicObject matObj = bomObj.getDynamicObject("materialid");
        DynamicObject typeObj = bomObj.getDynamicObject("type");
        DynamicObject verObj = bomObj.getDynamicObject("version");
        DynamicObject insteadObj = bomObj.getDynamicObject("replaceno");
        DynamicObject createorgObj = bomObj.getDynamicObject("createorg");

        // Only runs when the filter's id equals the loaded BOM's id; otherwise retData is returned
        // unchanged.
        if (id == bomId) {
            QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", createorgObj.getLong("id"));
            QFilter material = new QFilter("materialid", "=", matObj.getLong("id"));
            QFilter bomType = new QFilter("type", "=", typeObj.getLong("id"));
            // Missing version or replace number filters on 0.
            QFilter version = new QFilter("version", "=", verObj == null ? 0 : verObj.getLong("id"));
            QFilter insteadNum = new QFilter("replaceno", "=", insteadObj == null ? 0L : insteadObj.getLong("id"));
            QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
            QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
            QFilter enable = new QFilter("enable", "=", "1");
            QFilter status = new QFilter("status", "=", "C");
            QFilter bom = new QFilter("id", "=", bomId);

            JSONObject retJson = new JSONObject();
            try {

                BomForwardSearchBusiness forwardSearch = new BomForwardSearchBusiness("false", demandCount, workCenterSet, true, workStationMap);

                QFilter[] allDataFilter = {bomType, status, enable, effect, invalid, ids};
                QFilter[] globalDataFilter = {material, version, bomType, status, enable, effect, invalid, ids, insteadNum, bom};
                List<Map<String, Object>> dataList = forwardSearch.getBomLevelSearch(allDataFilter, globalDataFilter, expandType, false, searchDate, insteadObj, "");
                // Unlike the random keys elsewhere, this key is deterministic: BOM id, quantity,
                // date, type and route. Example: BOM 100, num 2, type "D", route 5 gives
                // "100-2-<day>-D-5"; a missing route gives "null", and num "2.00" makes a
                // different key from "2".
                String dataKey = bomId + "-" + demandCount;

                // The setting chooses key precision: epoch milliseconds, or just the day, so
                // searches of one BOM on the same day share and overwrite one entry.
                boolean isBomExpandTime = MmcCommonHelper.IsBomExpandTime();
                if (isBomExpandTime) {
                    dataKey += "-" + time;
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    dataKey += "-" + sdf.format(searchDate);
                }

                dataKey += "-" + expandType;

                String routeId = filterJson.getString("routeId");
                dataKey += "-" + routeId;
                // Quantities are recalculated before caching, so the cached rows carry the new
                // numerators.
                initReturnData(dataList, demandCount);
                setDataToCache(dataList, dataKey);
                retJson.put("dataKey", dataKey);
                retJson.put("count", dataList.size());
                retJson.put("data", filterJson.toString());
                retJson.put("success", true);
                retJson.put("msg", "");
                retData.add(retJson);
            } catch (Exception e) {
                logger.info(e.toString());
                throw new KDBizException(e, new ErrorCode("bomSearchException",
                    ResManager.loadKDString("BOM展开发生异常", "BomForwardSearch_3", "mmc-pdm-mservice", new Object[0])),
                    new Object[0]);
            }
        }
        return retData;
    }

    /**
     * Rewrites entryqtynumerator in place for every row whose level is set and not "1". The level
     * must be stored as a String, or the cast throws ClassCastException.
     */
    private void initReturnData(List<Map<String, Object>> dataList, BigDecimal demandCount) {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> maps = dataList.get(i);
            String level = (String) maps.get("level");
            if (StringUtils.isEmpty(level) || "1".equals(level)) {
                continue;
            }
            String parentfxd = (String) maps.get("parentfxd");
            BigDecimal entryqtydenominator = (BigDecimal) maps.get("entryqtydenominator");
            String entryqtytype = (String) maps.get("entryqtytype");
            BigDecimal commonused = (BigDecimal) maps.get("commonused");
            BigDecimal oneNumberator = null;
            // For a variable row the numerator is per unit of demand: commonused 6, denominator 1,
            // demand 3 gives 2, kept to 12 significant digits (10/3 gives 3.33333333333). A demand
            // of zero throws ArithmeticException, which the caller turns into KDBizException.
            if (!"1".equals(parentfxd) && !"B".equals(entryqtytype)) {
                oneNumberator = commonused.multiply(entryqtydenominator).divide(demandCount, new MathContext(12));
            } else {
                // Rows with a fixed parent or quantity type "B" keep the total as the numerator,
                // and the type is forced to "B".
                oneNumberator = commonused.multiply(entryqtydenominator);
                maps.put("entryqtytype", "B");
            }
            maps.put("entryqtynumerator", oneNumberator);
        }
    }

}
