// Stand-in for the platform's grouping of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;

    private final List<String> fields;

    private final int groupCount;

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.fields = new ArrayList<>(Arrays.asList(groupFields));
        this.groupCount = groupFields.length;
    }

    public GroupbyDataSet sum(String field) {
        fields.add(field);
        return this;
    }

    /** One row a group, in the order of their first rows: the group fields, then the sums. */
    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        while (source.hasNext()) {
            Row row = source.next();
            List<Object> key = new ArrayList<>();
            fields.subList(0, groupCount).forEach(field -> key.add(row.get(field)));
            // Sum slots start null, and a null value adds nothing, so a group whose values are all
            // null sums to zero.
            Object[] group = groups.computeIfAbsent(key, k -> Arrays.copyOf(k.toArray(), fields.size()));
            for (int i = groupCount; i < fields.size(); i++) {
                BigDecimal value = row.getBigDecimal(fields.get(i));
                BigDecimal sum = group[i] == null ? BigDecimal.ZERO : (BigDecimal) group[i];
                group[i] = value == null ? sum : sum.add(value);
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new String[0])), new ArrayList<>(groups.values()));
    }
}
