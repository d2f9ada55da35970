/*
 * Back-fills the material master id on ECO entries that have a manufacturing-info material but a
 * zero fpentrymaterialid. execSql reads those entries from the scm route, looks up the matching
 * fmasterid values in t_bd_materialmftinfo on the sys route, and batch-updates the entries on scm;
 * exec wraps it with timing and an UpgradeResult. Because the two tables are read over different
 * routes, the join is done in memory through two maps.
 */
package kd.mmc.pdm.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;

public class ECNDataUpdateService {

    private static final Log logger = LogFactory.getLog(ECNDataUpdateService.class);

    public static final DBRoute scmDBRoute = new DBRoute("scm");

    public static final DBRoute sysDBRoute = new DBRoute("sys");

    public static UpgradeResult exec() {
        logger.info("begin exec ECNDataUpdateService data ...");
        long startTime = System.currentTimeMillis();
        // The count is the number of queued updates, and it is written into the result log.
        int count = execSql();
        long endTime = System.currentTimeMillis();
        logger.info("总耗时：" + (endTime - startTime) + "毫秒；");
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(
                String.format(ResManager.loadKDString("共执行了【%1$s】条ECN数据", "ECNDataUpdateService_02", "mmc-pdm-mservice"), count));
        return result;
    }

    public static int execSql() {
        // The set holds each mft id once for the IN clause, while dataMap keeps one mapping per
        // ECO entry row.
        Set<Long> mftIdSet = new HashSet<>(128);
        Map<Long, Long> dataMap = new HashMap<>(128);
        StringBuilder sb = new StringBuilder();
        sb.append(" select d.fentryid ,d.fpentrymaterialid ,d.fproentrymaterial  ");
        sb.append(" from t_pdm_bom_eco h   ");
        sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
        sb.append(" where d.fpentrymaterialid = 0 and d.fproentrymaterial > 0  ");
        try (DataSet ds = DB.queryDataSet(ECNDataUpdateService.class.getName(), scmDBRoute, sb.toString())) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                Long entryId = arow.getLong("fentryid");
                Long fproentrymaterial = arow.getLong("fproentrymaterial");
                mftIdSet.add(fproentrymaterial);
                dataMap.put(entryId, fproentrymaterial);
            }
        }
        List<Object[]> paramList = new ArrayList<>(128);
        String updateSql = " update t_pdm_bomecopentry set fpentrymaterialid = ? where fentryid = ? ";
        // When no entry qualified, no lookup or update runs and the count is 0.
        if (!mftIdSet.isEmpty()) {
            Map<Long, Long> matMap = new HashMap<Long, Long>(128);
            SqlBuilder sqlb = new SqlBuilder();
            sqlb.append("select fid,fmasterid from t_bd_materialmftinfo where  ");
            sqlb.appendIn("fid", mftIdSet.toArray());
            try (DataSet ds1 = DB.queryDataSet(ECNDataUpdateService.class.getName(), sysDBRoute, sqlb)) {
                while (ds1.hasNext()) {
                    Row arow = ds1.next();
                    Long fid = arow.getLong("fid");
                    Long fmasterid = arow.getLong("fmasterid");
                    matMap.put(fid, fmasterid);
                }
            }

            for (Map.Entry<Long, Long> entrys : dataMap.entrySet()) {
                Long entryId = entrys.getKey();
                Long mftId = entrys.getValue();
                Long materialId = matMap.get(mftId);
                // Entries whose mft id has no row, or maps to a zero master id, are left
                // untouched. For example, entries 11→501 and 12→502 with only 501→9001 found give
                // one update (9001, 11) and a count of 1.
                if (materialId != null && !materialId.equals(Long.valueOf("0"))) {
                    paramList.add(new Object[] {materialId, entryId});
                }
            }
            if (!paramList.isEmpty()) {
                DB.executeBatch(scmDBRoute, updateSql, paramList);
            }
        }
        // This counts queued parameter rows, not rows reported as changed by the database.
        return paramList.size();
    }

}
