package kd.mmc.pdm.mservice;

/**
 * BOM searches that the platform offers to other modules: each takes a JSON array of filters and
 * returns a JSON array with one result a filter; the rows are cached under the result's dataKey.
 */
public interface IBomSearchService {

    String firsrLevelForwardSearch();

    String allLevelForwardSearch(String filterStr);

    String bomExpandForMulType(String filterStr);

    String sumLevelForwardSearch();

    String firstLevelBackForwardSearch();

    String allLevelBackForwardSearch(String filterStr);

    String sumLevelBackForwardSearch();
}
