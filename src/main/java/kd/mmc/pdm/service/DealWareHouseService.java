/*
 * Clean-up routines for one fixed warehouse and its three locations, each found by both id and
 * number, so a record is touched only when both match. enableWareHouse loads the warehouse and,
 * when no im_warehousesetup row for it has startstatus and initstatus both "B", sets enable to 0
 * on it and on each location that exists. deleteWareHouse applies the same setup check plus an
 * im_inv_periodbalance check, and deletes the records when neither check finds a row. Both return
 * an UpgradeResult marked successful in every branch, with outcomes reported only through its
 * error info or log text.
 */
package kd.mmc.pdm.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 
 * 处理自动化测试仓库静态数据<br>
 * 自动化测试仓库数据id: 711532111588370432, 编码 TEST_IM_1002 <br>
 *
 */
public class DealWareHouseService {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private DealWareHouseService() {
    }

    /**
     *
     * 仓库未被引用时, 禁用仓库数据及其仓位.
     */
    public static UpgradeResult enableWareHouse() {

        // The result starts with no log; in the referenced branch nothing is added, so the caller
        // gets success with no text.
        UpgradeResult result = new UpgradeResult();

        // 仓库标识
        QFilter filter1 = new QFilter("id", QCP.equals, 711532111588370432L);
        QFilter filter2 = new QFilter("number", QCP.equals, "TEST_IM_1002");
        // loadSingle returns a data object that can be changed and saved, unlike the queryOne read
        // in deleteWareHouse.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("bd_warehouse", "id,enable",
                new QFilter[] {filter1, filter2});

        // 数据不存在, 忽略处理.
        if (obj == null) {
            // 不存在编码为【 TEST_IM_1002 】的数据,不需要删除。
            result.setErrorInfo(
                    ResManager.loadKDString("不存在编码为【TEST_IM_1002】的数据,不需要删除。", "DealWareHouseService_0", "mmc-pdm-mservice", new Object[0]));
            // A missing warehouse still counts as success; the message in error info is the only
            // trace of it.
            result.setSuccess(true);
            return result;
        }

        // The key is converted through its string form so that the reference check below filters
        // on a long.
        long id = Long.parseLong(obj.getPkValue().toString());
        // 引用校验
        QFilter filter3 = new QFilter("warehouse", QCP.equals, id);
        QFilter filter4 = new QFilter("startstatus", QCP.equals, "B");
        QFilter filter5 = new QFilter("initstatus", QCP.equals, "B");
        // A matching setup row means the warehouse is in use; in that case nothing is changed.
        boolean initExist =
                QueryServiceHelper.exists("im_warehousesetup", new QFilter[] {filter3, filter4, filter5});
        if (!initExist) {
            // 没有引用关系
            obj.set("enable", 0);
            // The warehouse and each location are saved in separate calls, with the warehouse
            // first.
            SaveServiceHelper.save(new DynamicObject[] {obj});

            // 禁用仓位
            String fields = "id,enable,ctrlstrategy";
            // 仓位1
            QFilter filterA = new QFilter("id", QCP.equals, 711531689121210368L);
            QFilter filterB = new QFilter("number", QCP.equals, "TEST_IM_1001");
            DynamicObject infoObj = BusinessDataServiceHelper.loadSingle("bd_location", fields,
                    new QFilter[] {filterA, filterB});
            if (infoObj != null) {
                infoObj.set("enable", 0);
                // ctrlstrategy is set to 7 along with enable; a location with no row for its id
                // and number pair is skipped without a message.
                infoObj.set("ctrlstrategy", 7);
                SaveServiceHelper.save(new DynamicObject[] {infoObj});
            }
            // 仓位2
            QFilter filterC = new QFilter("id", QCP.equals, 711531850635552768L);
            QFilter filterD = new QFilter("number", QCP.equals, "TEST_IM_1002");
            DynamicObject infoObj1 = BusinessDataServiceHelper.loadSingle("bd_location", fields,
                    new QFilter[] {filterC, filterD});
            if (infoObj1 != null) {
                infoObj1.set("enable", 0);
                infoObj1.set("ctrlstrategy", 7);
                SaveServiceHelper.save(new DynamicObject[] {infoObj1});
            }
            // 仓位3
            QFilter filterE = new QFilter("id", QCP.equals, 711531949637820416L);
            QFilter filterF = new QFilter("number", QCP.equals, "TEST_IM_1003");
            DynamicObject infoObj2 = BusinessDataServiceHelper.loadSingle("bd_location", fields,
                    new QFilter[] {filterE, filterF});
            if (infoObj2 != null) {
                infoObj2.set("enable", 0);
                infoObj2.set("ctrlstrategy", 7);
                SaveServiceHelper.save(new DynamicObject[] {infoObj2});
            }
        }

        result.setSuccess(true);
        return result;
    }

    /**
     *
     * 仓库未被引用时, 删除仓库数据及其仓位.
     */
    public static UpgradeResult deleteWareHouse() {

        UpgradeResult result = new UpgradeResult();

        // 期间余额引用校验
        QFilter filter = new QFilter("warehouse", QCP.equals, 711532111588370432L);
        // The period balance check uses the fixed id directly and runs before the warehouse
        // lookup, so its result does not depend on that lookup.
        boolean balanceExist = QueryServiceHelper.exists("im_inv_periodbalance", new QFilter[] {filter});

        // 仓库标识
        QFilter filter1 = new QFilter("id", QCP.equals, 711532111588370432L);
        QFilter filter2 = new QFilter("number", QCP.equals, "TEST_IM_1002");
        // queryOne is enough here because the row is only read for its id; the deletion itself
        // works from the same filters.
        DynamicObject obj = QueryServiceHelper.queryOne("bd_warehouse", "id,enable",
                new QFilter[] {filter1, filter2});

        // 数据不存在, 忽略处理.
        if (obj == null) {
            // 不存在编码为【 TEST_IM_1002 】的数据,不需要删除。
            result.setErrorInfo(
                    ResManager.loadKDString("不存在编码为【TEST_IM_1002】的数据,不需要删除。", "DealWareHouseService_0", "mmc-pdm-mservice", new Object[0]));
            result.setSuccess(true);
            return result;
        }

        long id = obj.getLong("id");
        // 引用校验
        QFilter filter3 = new QFilter("warehouse", QCP.equals, id);
        QFilter filter4 = new QFilter("startstatus", QCP.equals, "B");
        QFilter filter5 = new QFilter("initstatus", QCP.equals, "B");
        boolean initExist =
                QueryServiceHelper.exists("im_warehousesetup", new QFilter[] {filter3, filter4, filter5});
        // Deletion needs both checks to find nothing; either reference alone sends control to the
        // in-use message.
        if (!balanceExist && !initExist) {
            // 没有引用关系
            int delCount = DeleteServiceHelper.delete("bd_warehouse", new QFilter[] {filter1, filter2});
            // 删除【%1$s】条仓库数据。
            result.setLog(String.format(
                    ResManager.loadKDString("删除【%1$s】条仓库数据。", "DealWareHouseService_1", "mmc-pdm-mservice", new Object[0]),
                    delCount));
            // 删除仓位
            // 仓位1
            QFilter filterA = new QFilter("id", QCP.equals, 711531689121210368L);
            QFilter filterB = new QFilter("number", QCP.equals, "TEST_IM_1001");
            // Location deletes ignore the returned count, so the log names each location even when
            // no row matched.
            DeleteServiceHelper.delete("bd_location", new QFilter[] {filterA, filterB});
            // Each message is appended to the existing log, building one text with the warehouse
            // count first and then the three locations in order.
            result.setLog(result.getLog() + ResManager.loadKDString("删除【TEST_IM_1001】仓位。", "DealWareHouseService_3", "mmc-pdm-mservice", new Object[0]));
            // 仓位2
            QFilter filterC = new QFilter("id", QCP.equals, 711531850635552768L);
            QFilter filterD = new QFilter("number", QCP.equals, "TEST_IM_1002");
            DeleteServiceHelper.delete("bd_location", new QFilter[] {filterC, filterD});
            result.setLog(result.getLog() + ResManager.loadKDString("删除【TEST_IM_1002】仓位。", "DealWareHouseService_4", "mmc-pdm-mservice", new Object[0]));
            // 仓位3
            QFilter filterE = new QFilter("id", QCP.equals, 711531949637820416L);
            QFilter filterF = new QFilter("number", QCP.equals, "TEST_IM_1003");
            DeleteServiceHelper.delete("bd_location", new QFilter[] {filterE, filterF});
            result.setLog(result.getLog() + ResManager.loadKDString("删除【TEST_IM_1003】仓位。", "DealWareHouseService_5", "mmc-pdm-mservice", new Object[0]));
        } else {
            // setLog replaces the log here, so this message is the only text returned.
            result.setLog(ResManager.loadKDString("仓库【TEST_IM_1002】已经被使用，不能删除。", "DealWareHouseService_6", "mmc-pdm-mservice", new Object[0]));
        }

        // Success is true whether or not anything was deleted.
        result.setSuccess(true);
        return result;
    }

}
