// Stand-in for the platform's save: changes the in-memory objects only.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    /** Replaces the object with the same pk, or adds it when it is new. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            List<DynamicObject> stored = BusinessDataServiceHelper.entities(obj.getEntityName());
            int index = -1;
            for (int i = 0; i < stored.size(); i++) {
                if (String.valueOf(stored.get(i).getPkValue()).equals(String.valueOf(obj.getPkValue()))) {
                    index = i;
                }
            }
            if (index < 0) {
                stored.add(obj);
            } else {
                stored.set(index, obj);
            }
        }
    }
}
