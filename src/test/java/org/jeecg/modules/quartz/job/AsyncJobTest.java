package org.jeecg.modules.quartz.job;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sync job pushes the outsourcing orders when their data plan is on (isauto 0) and leaves the
 * purchase orders when theirs is off.
 */
class AsyncJobTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    ApplicationContext context;

    @Test
    void theJobPushesTheOrdersWhoseSyncIsOn() throws Exception {
        List<String> pushed = new CopyOnWriteArrayList<>();
        HttpServer wms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wms.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String reply = "{\"access_token\":\"T1\"}";
            if (!path.equals("/token")) {
                JSONObject order = JSONArray.parseArray(JSONObject.parseObject(new String(ex.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getString("payload")).getJSONObject(0);
                pushed.add(path + ":" + order.getString("poNum"));
                reply = "{\"payload\":{\"code\":\"S\",\"accId\":\"001\",\"type\":\"X\"}}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        wms.start();
        try {
            long n = System.nanoTime();
            Timestamp now = new Timestamp(System.currentTimeMillis());
            Timestamp before = new Timestamp((now.getTime() - 1000) / 1000 * 1000);
            String host = "http://127.0.0.1:" + wms.getAddress().getPort();
            jdbc.update("DELETE FROM dxp_data_plan WHERE code IN ('senYu_token', 'senYu_moMain', 'senYu_poMain')");
            jdbc.update("INSERT INTO dxp_data_plan (id, code, item_ip, item_url) VALUES (?,?,?,?)", "T" + n, "senYu_token", host, "/token");
            jdbc.update("INSERT INTO dxp_data_plan (id, code, item_ip, item_url, pk_org, isauto, last_time) VALUES (?,?,?,?,?,0,?)",
                    "M" + n, "senYu_moMain", host, "/mo", "one:001", before);
            jdbc.update("INSERT INTO dxp_data_plan (id, code, item_ip, item_url, pk_org, isauto, last_time) VALUES (?,?,?,?,?,1,?)",
                    "P" + n, "senYu_poMain", host, "/po", "one:001", before);
            jdbc.update("INSERT INTO OM_MOMain (MOID, cCode, iVerifyStateNew, dVerifyTime) VALUES (?,?,2,?)", n, "MO" + n, now);
            jdbc.update("INSERT INTO PO_Pomain (POID, cPOID, iverifystateex, cAuditTime) VALUES (?,?,2,?)", n, "PO" + n, now);

            context.getAutowireCapableBeanFactory().createBean(AsyncJob.class).execute(Mockito.mock(JobExecutionContext.class));

            assertTrue(pushed.contains("/mo:MO" + n), pushed.toString());
            assertTrue(pushed.stream().noneMatch(p -> p.startsWith("/po")), pushed.toString());
            assertTrue(jdbc.queryForObject("SELECT last_time FROM dxp_data_plan WHERE code = 'senYu_moMain'", Timestamp.class).after(before));
            assertEquals(before, jdbc.queryForObject("SELECT last_time FROM dxp_data_plan WHERE code = 'senYu_poMain'", Timestamp.class));
        } finally {
            wms.stop(0);
        }
    }
}
