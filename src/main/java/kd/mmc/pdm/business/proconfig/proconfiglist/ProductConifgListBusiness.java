package kd.mmc.pdm.business.proconfig.proconfiglist;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;

/**
 * The BOM of a product configuration: the configurable BOM with the options that a configured code
 * chose.
 */
public class ProductConifgListBusiness {

    private static final ProductConifgListBusiness INSTANCE = new ProductConifgListBusiness();

    public static ProductConifgListBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * For each id in configCodeList, under that id as text, the forward expansion of the BOM bomId,
     * or where it is absent of the org's BOM of material matId with version bomVer and no configured
     * code; at every level only the entries that name no feature value or one that the code chose.
     */
    public JSONObject getProdConfigListByFeature(String paramStr) {
        JSONObject params = JSON.parseObject(paramStr);
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", params.getDate("searchTime"));
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", params.getDate("searchTime"));
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        QFilter org = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", params.getLong("org"));
        BomForwardSearchBusiness forwardBusiness = new BomForwardSearchBusiness("false", params.getBigDecimal("num"), false, null,
            params.getBooleanValue("purchaseExpand"));
        JSONObject ret = new JSONObject();
        for (Long configCodeId : params.getJSONArray("configCodeList").toJavaList(Long.class)) {
            Set<Long> featureValues = new HashSet<>();
            featureValues.add(0L);
            DynamicObject configCode = BusinessDataServiceHelper.loadSingle(configCodeId, "mpdm_configuredcode");
            configCode.getDynamicObjectCollection("entry").forEach(entry -> featureValues.add(entry.getDynamicObject("featurevalue").getLong("id")));
            QFilter feature = new QFilter("entry.entryfeaturevalue", "in", featureValues);
            QFilter[] allDataFilter = {status, enable, effect, invalid, org, feature};
            QFilter[] globalDataFilter = params.get("bomId") != null
                ? new QFilter[] {new QFilter("id", "=", params.getLong("bomId")), status, enable, effect, invalid, feature}
                : new QFilter[] {new QFilter("materialid", "=", params.getLong("matId")), new QFilter("version", "=", params.getLong("bomVer")),
                    new QFilter("configuredcode", "=", 0L), status, enable, effect, invalid, org, feature};
            ret.put(configCodeId.toString(), JSON.toJSON(forwardBusiness.getBomLevelSearch(allDataFilter, globalDataFilter, "D", false,
                params.getDate("searchTime"), null, null)));
        }
        return ret;
    }
}
