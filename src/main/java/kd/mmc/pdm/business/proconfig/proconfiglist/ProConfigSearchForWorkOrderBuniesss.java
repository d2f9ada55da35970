package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONObject;

/**
 * The BOM of a product configuration for the work-order model: the same as the product
 * configuration list gives.
 */
public class ProConfigSearchForWorkOrderBuniesss {

    private static final ProConfigSearchForWorkOrderBuniesss INSTANCE = new ProConfigSearchForWorkOrderBuniesss();

    public static ProConfigSearchForWorkOrderBuniesss getInstance() {
        return INSTANCE;
    }

    public JSONObject getConfigBomForWorkOrder(String paramStr) {
        return ProductConifgListBusiness.getInstance().getProdConfigListByFeature(paramStr);
    }
}
