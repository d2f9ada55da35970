/*
 * Finds a collection entry by primary key.
 */
package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjUtils {

    /**
     * The entry with that pk, or null.
     */
    public static DynamicObject getObjByID(DynamicObjectCollection collection, long id) {
        // Compares text forms, so a pk held as Long or String matches the long id; the first match
        // wins.
        return collection.stream().filter(obj -> String.valueOf(id).equals(String.valueOf(obj.getPkValue()))).findFirst().orElse(null);
    }
}
