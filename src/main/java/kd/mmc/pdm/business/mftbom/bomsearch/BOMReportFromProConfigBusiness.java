package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

/**
 * The BOM report of a product configuration.
 */
public class BOMReportFromProConfigBusiness {

    public BOMReportFromProConfigBusiness(String reportType) {
    }

    /**
     * The rows that the json holds under the configured code's id, with the row meta's columns, null
     * where a row has no value.
     */
    public DataSet parseToDataSetFromJson(RowMeta rowMeta, JSONObject json, long configCodeId) {
        List<Object[]> rows = new ArrayList<>();
        for (Object obj : json.getJSONArray(String.valueOf(configCodeId))) {
            rows.add(Arrays.stream(rowMeta.getFieldNames()).map(((JSONObject) obj)::get).toArray());
        }
        return new DataSet(rowMeta, rows);
    }
}
