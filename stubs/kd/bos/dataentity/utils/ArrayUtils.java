// Stand-in for the platform's array helper.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    /** A new array of the same component type with the element added at its end. */
    public static Object[] add(Object[] array, Object element) {
        Object[] added = Arrays.copyOf(array, array.length + 1);
        added[array.length] = element;
        return added;
    }
}
