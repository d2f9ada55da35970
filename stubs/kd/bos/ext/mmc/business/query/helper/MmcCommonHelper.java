// Stand-in for another module's helper: the system parameter read from the setting mmc.bomExpandTime.
package kd.bos.ext.mmc.business.query.helper;

public class MmcCommonHelper {

    /** Whether BOM expansion keeps the time of the search date; false when unset. */
    public static boolean IsBomExpandTime() {
        return Boolean.getBoolean("mmc.bomExpandTime");
    }
}
