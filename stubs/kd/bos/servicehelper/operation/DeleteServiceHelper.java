// Stand-in for the platform's delete: changes the in-memory objects only.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    /** Deletes the objects that meet the filters and returns how many they were. */
    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> stored = BusinessDataServiceHelper.entities(entity);
        int before = stored.size();
        stored.removeIf(obj -> QFilter.meets(obj, filters));
        return before - stored.size();
    }
}
