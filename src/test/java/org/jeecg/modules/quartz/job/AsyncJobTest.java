/*
 * Seeds three data plans, one outsourcing order with a detail line and one purchase order, then
 * builds AsyncJob through the application context so its dependencies are injected. It runs
 * execute once with a mocked JobExecutionContext and checks the fail document and each plan's
 * last_time afterwards. Every order row is dated now, later than both order plans' last_time.
 */
package org.jeecg.modules.quartz.job;

import org.jeecg.ServerTestBase;
import org.jeecg.stubs.senyu.WarehouseErpStandInSupport;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import java.sql.Timestamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sync job pushes the outsourcing orders when their data plan is on (isauto 0), keeps a refusal
 * as a fail document, and leaves the purchase orders when theirs is off.
 */
class AsyncJobTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    ApplicationContext context;

    @Test
    void theJobPushesTheOrdersWhoseSyncIsOn() throws Exception {
        // nanoTime makes the ids and document codes of this run distinct, e.g. MO plus n.
        long n = System.nanoTime();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // One second ago, cut down to whole seconds. For example, 5845 ms gives (4845) / 1000 *
        // 1000 = 4000 ms. This way the equality check on the purchase plan doesn't depend on the
        // column keeping milliseconds.
        Timestamp before = new Timestamp((now.getTime() - 1000) / 1000 * 1000);
        String host = WarehouseErpStandInSupport.host();
        // Earlier plans with these codes are removed so each code has only the row inserted here.
        jdbc.update("DELETE FROM dxp_data_plan WHERE code IN ('senYu_token', 'senYu_moMain', 'senYu_poMain')");
        // The token plan has no pk_org, isauto or last_time; it only gives the host and the token
        // path.
        jdbc.update("INSERT INTO dxp_data_plan (id, code, item_ip, item_url) VALUES (?,?,?,?)", "T" + n, "senYu_token", host, "/wms/token");
        jdbc.update("INSERT INTO dxp_data_plan (id, code, item_ip, item_url, pk_org, isauto, last_time) VALUES (?,?,?,?,?,0,?)",
                "M" + n, "senYu_moMain", host, "/wms/order", "one:001", before);
        jdbc.update("INSERT INTO dxp_data_plan (id, code, item_ip, item_url, pk_org, isauto, last_time) VALUES (?,?,?,?,?,1,?)",
                "P" + n, "senYu_poMain", host, "/wms/order", "one:001", before);
        // no supplier: the warehouse system refuses the order
        jdbc.update("INSERT INTO OM_MOMain (MOID, cCode, iVerifyStateNew, dVerifyTime) VALUES (?,?,2,?)", n, "MO" + n, now);
        jdbc.update("INSERT INTO OM_MODetails (MODetailsID, MOID, iVouchRowNo, cInvCode, iQuantity) VALUES (?,?,1,?,10)", n, n, "C" + n);
        jdbc.update("INSERT INTO PO_Pomain (POID, cPOID, iverifystateex, cAuditTime) VALUES (?,?,2,?)", n, "PO" + n, now);

        // createBean injects a new AsyncJob outside the scheduler. The Mockito mock answers every
        // call on the job context with null or a default.
        context.getAutowireCapableBeanFactory().createBean(AsyncJob.class).execute(Mockito.mock(JobExecutionContext.class));

        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM sy_fail_document WHERE document_no = ?", Integer.class, "MO" + n));
        // the outsourcing orders went out, so their next run starts later; the purchase orders stayed
        assertTrue(jdbc.queryForObject("SELECT last_time FROM dxp_data_plan WHERE code = 'senYu_moMain'", Timestamp.class).after(before));
        assertEquals(before, jdbc.queryForObject("SELECT last_time FROM dxp_data_plan WHERE code = 'senYu_poMain'", Timestamp.class));
    }
}
