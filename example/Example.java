/*
 * Dispatches on the job name. The three BOM searches print their JSON result, then for each result
 * the rows cached under its dataKey. The simulator job parses the input as a JSON map, prints the
 * returned form and reads back the map's error key. The warehouse and ECN jobs print the
 * UpgradeResult, then query the tables those steps change, so the output shows the data after the
 * step ran.
 */
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.mservice.BomSearchServiceImpl;
import kd.mmc.pdm.mservice.IBomSearchService;
import kd.mmc.pdm.mservice.ISimulaMatchService;
import kd.mmc.pdm.mservice.SimulaMatchServiceImpl;
import kd.mmc.pdm.service.DealWareHouseService;
import kd.mmc.pdm.service.ECNDataUpdateService;

/**
 * Does the platform's part: runs one job, named by the first argument, with the second argument as
 * its input, on the data folder that the setting bos.data names, and prints what comes back.
 */
public class Example {

    public static void main(String[] args) {
        // With no argument at all, this throws ArrayIndexOutOfBoundsException before any job runs;
        // a job given alone gets an empty input.
        String job = args[0];
        String input = args.length > 1 ? args[1] : "";
        IBomSearchService bomSearch = new BomSearchServiceImpl();
        switch (job) {
            case "allLevelForwardSearch" -> printSearch(bomSearch.allLevelForwardSearch(input));
            case "bomExpandForMulType" -> printSearch(bomSearch.bomExpandForMulType(input));
            case "allLevelBackForwardSearch" -> printSearch(bomSearch.allLevelBackForwardSearch(input));
            case "getFormShowParameter" -> {
                ISimulaMatchService simulaMatch = new SimulaMatchServiceImpl();
                // The input must be a JSON object. The same map goes to the service, which in the
                // tests writes its failure reason under error.
                Map<String, Object> params = JSON.parseObject(input);
                FormShowParameter form = (FormShowParameter) simulaMatch.getFormShowParameter(params);
                if (form == null) {
                    System.out.println("returned: null");
                } else {
                    System.out.println("form: " + form.getFormId() + ", show type: " + form.getOpenStyle().getShowType());
                    System.out.println("custom params: " + JSON.toJSONString(form.getCustomParams()));
                }
                // Printed in both branches, since a null return is explained only through that
                // key.
                System.out.println("error: " + params.get("error"));
            }
            case "enableWareHouse" -> printWareHouse(DealWareHouseService.enableWareHouse());
            case "deleteWareHouse" -> printWareHouse(DealWareHouseService.deleteWareHouse());
            case "exec" -> {
                printUpgrade(ECNDataUpdateService.exec());
                // Read straight from the table through the service's scmDBRoute after exec, so the
                // printed columns show what the update wrote.
                print("t_pdm_bomecopentry", DB.queryDataSet("Example", ECNDataUpdateService.scmDBRoute,
                    "select fentryid, fpentrymaterialid, fproentrymaterial from t_pdm_bomecopentry order by fentryid"));
            }
            default -> throw new IllegalArgumentException("no such job: " + job);
        }
    }

    private static void printSearch(String returned) {
        System.out.println("returned: " + returned);
        // Each element must be an object with a dataKey; a missing one makes toString throw
        // NullPointerException.
        for (Object result : JSONArray.parseArray(returned)) {
            String dataKey = ((Map<?, ?>) result).get("dataKey").toString();
            // The same cache region the tests read, keyed by the result's dataKey.
            String rows = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch").get(dataKey);
            System.out.println("rows under " + dataKey + ":");
            // An absent entry prints a header with no rows instead of failing to parse.
            JSONArray.parseArray(rows == null ? "[]" : rows).forEach(row -> System.out.println("  " + row));
        }
    }

    private static void printUpgrade(UpgradeResult result) {
        System.out.println("success: " + result.isSuccess() + ", log: " + result.getLog() + ", error info: " + result.getErrorInfo());
    }

    private static void printWareHouse(UpgradeResult result) {
        printUpgrade(result);
        for (String entity : new String[] {"bd_warehouse", "bd_location"}) {
            // An empty filter array selects every row, and null leaves the order to the query.
            print(entity, QueryServiceHelper.queryDataSet("Example", entity, "id,number,enable,ctrlstrategy", new QFilter[0], null));
        }
    }

    private static void print(String name, DataSet set) {
        System.out.println(name + ":");
        // parseToJSONArray walks the set with hasNext and next, so the set is consumed here.
        MMCUtils.parseToJSONArray(set).forEach(row -> System.out.println("  " + row));
    }
}
