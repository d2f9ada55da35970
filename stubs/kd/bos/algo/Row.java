// Stand-in for the platform's row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;

public class Row {

    private final RowMeta rowMeta;

    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        // Converts through the string form, so a Double 0.1 gives exactly 0.1.
        return value == null ? null : new BigDecimal(value.toString());
    }
}
