// Stand-in for the platform's DataSet: rows in memory, read once from first to last.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DataSet implements AutoCloseable {

    private final RowMeta rowMeta;

    private final List<Object[]> rows;

    private int next;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rowMeta, rows.get(next++));
    }

    @Override
    public void close() {
        next = rows.size();
    }

    /** The rows not yet read, ordered by the fields, nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (one, other) -> 0;
        for (String field : fields) {
            int index = rowMeta.getFieldIndex(field.trim());
            order = order.thenComparing(row -> (Comparable) row[index], Comparator.nullsFirst(Comparator.naturalOrder()));
        }
        // Only the rows not yet read are sorted, and this DataSet's own cursor is left where it
        // was.
        List<Object[]> sorted = new ArrayList<>(rows.subList(next, rows.size()));
        sorted.sort(order);
        return new DataSet(rowMeta, sorted);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }
}
