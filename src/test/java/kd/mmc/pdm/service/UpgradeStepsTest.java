/*
 * Runs the warehouse and ECN upgrade steps on a fresh copy of the example data for each test,
 * since the steps write to it, then reads the entities back. The reference cases build a folder
 * holding only the warehouse file and one referring table, then point bos.data at it.
 */
package kd.mmc.pdm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;

class UpgradeStepsTest {

    /**
     * One row referring to the example warehouse's id, written into whichever table the test needs
     * to refer to the warehouse.
     */
    private static final String REFERENCE = "[{\"warehouse\": {\"id\": 711532111588370432}, \"startstatus\": \"B\", \"initstatus\": \"B\"}]";

    @TempDir
    Path data;

    @BeforeEach
    void copyExampleData() throws IOException {
        // try-with-resources closes the directory stream that Files.list opens.
        try (var files = Files.list(Paths.get("example/data"))) {
            for (Path file : files.toList()) {
                Files.copy(file, data.resolve(file.getFileName()));
            }
        }
        System.setProperty("bos.data", data.toString());
    }

    /**
     * Each row as number:enable:ctrlstrategy, which shows both the enable flag and the locations'
     * control strategy.
     */
    private static List<String> objects(String entity) {
        List<String> objects = new ArrayList<>();
        DataSet set = QueryServiceHelper.queryDataSet("test", entity, "number,enable,ctrlstrategy", new QFilter[0], null);
        while (set.hasNext()) {
            var row = set.next();
            objects.add(row.get("number") + ":" + row.get("enable") + ":" + row.get("ctrlstrategy"));
        }
        return objects;
    }

    @Test
    void enableWareHouseDisablesTheWarehouseAndItsLocationsUnlessItIsSetUp() throws IOException {
        assertTrue(DealWareHouseService.enableWareHouse().isSuccess());
        assertEquals(List.of("TEST_IM_1002:0:null"), objects("bd_warehouse"));
        // enableWareHouse also sets every location's ctrlstrategy to 7.
        assertEquals(List.of("TEST_IM_1001:0:7", "TEST_IM_1002:0:7", "TEST_IM_1003:0:7"), objects("bd_location"));

        Path referred = Files.createDirectories(data.resolve("referred"));
        // The warehouse file is copied after the first call, and the setup row then makes
        // enableWareHouse leave the warehouse enabled.
        Files.copy(data.resolve("bd_warehouse.json"), referred.resolve("bd_warehouse.json"));
        Files.writeString(referred.resolve("im_warehousesetup.json"), REFERENCE);
        System.setProperty("bos.data", referred.toString());
        assertTrue(DealWareHouseService.enableWareHouse().isSuccess());
        assertEquals(List.of("TEST_IM_1002:1:null"), objects("bd_warehouse"));
    }

    @Test
    void deleteWareHouseDeletesTheUnusedWarehouseOnlyOnce() {
        UpgradeResult deleted = DealWareHouseService.deleteWareHouse();
        assertTrue(deleted.getLog().startsWith("删除【1】条仓库数据。"));
        assertEquals(List.of(), objects("bd_warehouse"));
        assertEquals(List.of(), objects("bd_location"));
        // The second call finds nothing and reports it through getErrorInfo rather than the log.
        assertEquals("不存在编码为【TEST_IM_1002】的数据,不需要删除。", DealWareHouseService.deleteWareHouse().getErrorInfo());
    }

    @Test
    void deleteWareHouseRefusesAWarehouseThatABalanceOrTheSetupUses() throws IOException {
        for (String entity : new String[] {"im_inv_periodbalance", "im_warehousesetup"}) {
            Path used = Files.createDirectories(data.resolve(entity));
            Files.copy(data.resolve("bd_warehouse.json"), used.resolve("bd_warehouse.json"));
            // Each pass uses its own folder, so the balance and the setup are tested apart.
            Files.writeString(used.resolve(entity + ".json"), REFERENCE);
            System.setProperty("bos.data", used.toString());
            // The refusal is in the log, and the warehouse is still there afterwards.
            assertEquals("仓库【TEST_IM_1002】已经被使用，不能删除。", DealWareHouseService.deleteWareHouse().getLog());
            assertEquals(1, objects("bd_warehouse").size());
        }
    }

    @Test
    void execFillsTheMasterIdOfEveryEcnEntryThatHasOne() {
        UpgradeResult result = ECNDataUpdateService.exec();
        assertEquals("共执行了【2】条ECN数据", result.getLog());
        DataSet set = DB.queryDataSet("test", ECNDataUpdateService.scmDBRoute,
            "select fentryid, fpentrymaterialid from t_pdm_bomecopentry order by fentryid");
        List<String> entries = new ArrayList<>();
        while (set.hasNext()) {
            var row = set.next();
            entries.add(row.getLong("fentryid") + ":" + row.getLong("fpentrymaterialid"));
        }
        // Entries 11 and 12 get master ids 10 and 11, entry 13 keeps 0, and the log counts 2.
        assertEquals(List.of("11:10", "12:11", "13:0"), entries);
        assertEquals(0, ECNDataUpdateService.execSql());
    }
}
