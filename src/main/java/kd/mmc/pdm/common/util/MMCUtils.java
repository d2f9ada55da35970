package kd.mmc.pdm.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class MMCUtils {

    /**
     * One JSONObject a row, keyed by the DataSet's field names.
     */
    public static JSONArray parseToJSONArray(DataSet set) {
        JSONArray array = new JSONArray();
        String[] fields = set.getRowMeta().getFieldNames();
        while (set.hasNext()) {
            Row row = set.next();
            JSONObject json = new JSONObject(true);
            for (String field : fields) {
                json.put(field, row.get(field));
            }
            array.add(json);
        }
        return array;
    }

    /**
     * Opens the form with the show type and the params as its custom params; the callback is
     * taken and not used.
     */
    public static FormShowParameter createFormShowParameter(String formId, ShowType showType, Map<String, Object> params,
            Object callBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(params);
        return parameter;
    }

    /**
     * The object's value under the key, null where there is none.
     */
    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        return obj == null ? null : obj.get(key);
    }
}
