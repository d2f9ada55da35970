// Stand-in for the platform's queries on the in-memory business data.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.entities(entity).stream().anyMatch(obj -> QFilter.meets(obj, filters));
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DataSet set = queryDataSet(null, entity, selectFields, filters, null);
        if (!set.hasNext()) {
            return null;
        }
        Row row = set.next();
        DynamicObject obj = new DynamicObject(entity);
        for (String field : set.getRowMeta().getFieldNames()) {
            obj.set(field, row.get(field));
        }
        return obj;
    }

    /**
     * One row per entry of the collection that the select items or the filters name, each entry
     * filtered on its own, else one per object. A select item is "expression [alias]", the
     * expression a path, a quoted text, a number or concat(...) of these.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectItems, QFilter[] filters, String orderBy) {
        String[] items = selectItems.split(",(?![^(]*\\))");
        String[] names = new String[items.length];
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("\\s+");
            items[i] = parts[0];
            names[i] = parts[parts.length - 1];
            paths.add(parts[0]);
        }
        Arrays.stream(filters).forEach(filter -> paths.add(filter.getProperty()));
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.entities(entity)) {
            String entry = paths.stream().map(path -> path.split("\\.")).filter(path -> path.length > 1)
                .map(path -> path[0]).filter(head -> obj.get(head) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<QFilter> own = new ArrayList<>();
            List<QFilter> onEntry = new ArrayList<>();
            Arrays.stream(filters).forEach(filter -> (filter.getProperty().startsWith(entry + ".") ? onEntry : own).add(filter));
            if (!QFilter.meets(obj, own, 0)) {
                continue;
            }
            for (DynamicObject entryObj : entry == null ? Collections.singletonList((DynamicObject) null) : obj.getDynamicObjectCollection(entry)) {
                if (entryObj != null && !QFilter.meets(entryObj, onEntry, 1)) {
                    continue;
                }
                Object[] row = new Object[items.length];
                for (int i = 0; i < items.length; i++) {
                    row[i] = evaluate(items[i], obj, entry, entryObj);
                }
                rows.add(row);
            }
        }
        DataSet set = new DataSet(new RowMeta(names), rows);
        return orderBy == null ? set : set.orderBy(orderBy.split(","));
    }

    private static Object evaluate(String expression, DynamicObject obj, String entry, DynamicObject entryObj) {
        if (expression.startsWith("'")) {
            return expression.substring(1, expression.length() - 1);
        }
        if (expression.matches("-?[0-9.]+")) {
            return new BigDecimal(expression);
        }
        if (expression.startsWith("concat(")) {
            StringBuilder text = new StringBuilder();
            for (String part : expression.substring(7, expression.length() - 1).split(",")) {
                text.append(evaluate(part.trim(), obj, entry, entryObj));
            }
            return text.toString();
        }
        String[] path = expression.split("\\.");
        return path[0].equals(entry) ? QFilter.value(entryObj, path, 1) : QFilter.value(obj, path, 0);
    }
}
