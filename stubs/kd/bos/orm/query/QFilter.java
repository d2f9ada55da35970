// Stand-in for the platform's query filter, tested on the stand-in's in-memory objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public static boolean meets(DynamicObject obj, QFilter[] filters) {
        return meets(obj, Arrays.asList(filters), 0);
    }

    /**
     * Whether the object meets all the filters, their paths read from the part at depth on. The
     * filters on one entry collection are met when one entry meets all of them at once.
     */
    public static boolean meets(DynamicObject obj, List<QFilter> filters, int depth) {
        Map<String, List<QFilter>> entryFilters = new LinkedHashMap<>();
        for (QFilter filter : filters) {
            String[] path = filter.property.split("\\.");
            if (path.length > depth + 1 && obj.get(path[depth]) instanceof DynamicObjectCollection) {
                entryFilters.computeIfAbsent(path[depth], p -> new ArrayList<>()).add(filter);
            } else if (!filter.test(value(obj, path, depth))) {
                return false;
            }
        }
        for (Map.Entry<String, List<QFilter>> entry : entryFilters.entrySet()) {
            if (obj.getDynamicObjectCollection(entry.getKey()).stream().noneMatch(e -> meets(e, entry.getValue(), depth + 1))) {
                return false;
            }
        }
        return true;
    }

    /** The value at the path from the part at depth on; a reference gives its id. */
    public static Object value(DynamicObject obj, String[] path, int depth) {
        Object value = obj;
        for (int i = depth; i < path.length && value instanceof DynamicObject; i++) {
            value = ((DynamicObject) value).get(path[i]);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private boolean test(Object fieldValue) {
        switch (cp) {
            case "in":
                return ((Collection<?>) value).stream().anyMatch(v -> compare(fieldValue, v) == 0);
            case "<=":
                return compare(fieldValue, value) <= 0;
            case ">=":
                return compare(fieldValue, value) >= 0;
            default:
                return compare(fieldValue, value) == 0;
        }
    }

    /** Numbers as numbers (a missing value as 0), dates as dates, else string forms. */
    private static int compare(Object fieldValue, Object filterValue) {
        if (filterValue instanceof Number) {
            return new BigDecimal(fieldValue == null ? "0" : fieldValue.toString()).compareTo(new BigDecimal(filterValue.toString()));
        }
        if (filterValue instanceof Date) {
            return fieldValue == null ? -1 : TypeUtils.castToDate(fieldValue).compareTo((Date) filterValue);
        }
        return String.valueOf(fieldValue).compareTo(String.valueOf(filterValue));
    }
}
