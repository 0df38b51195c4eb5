/*
 * Tests the file-request routes through HTTP and checks the results straight in the database. Each
 * test inserts its own request row keyed by a fresh nanosecond id. It then calls the status route
 * or the delete route with the admin's token and reads the tables back. The routes' responses are
 * never inspected, so the database is the only evidence. Notice counts are compared before and
 * after the call, since rows from other runs may already carry the same title.
 */
package org.jeecg.modules.agxt.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/** A file request's approval status: set by its process, told to the applicant, and the request removed with its files. */
class AgxtProcControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    private String request(String type) {
        String procId = "p" + System.nanoTime();
        // The same value goes into id and process_inst_id, so the procId sent to the routes
        // matches the row by either column. The admin is the applicant, which the notice title
        // depends on.
        jdbc.update("insert into tab_agxt_djlc (id, process_inst_id, bpm_type, sqrbh) values (?, ?, ?, ?)", procId, procId, type, ADMIN);
        return procId;
    }

    private int notices() {
        // The title is the admin's real name inside the bracket pattern. Counting by exact title
        // therefore counts only this applicant's lending-request notices.
        String title = "【" + sysBaseAPI.getUserByName(ADMIN).getRealname() + "的借阅申请】";
        return jdbc.queryForObject("select count(*) from sys_announcement where titile = ?", Integer.class, title);
    }

    private void updateStatus(String procId, String status) throws Exception {
        // The JSON body is built by hand. This works because procId and status never hold quotes
        // or backslashes.
        mockMvc.perform(post("/sys/agxt/proc/updateStatus").header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON).content("{\"procId\":\"" + procId + "\",\"status\":\"" + status + "\"}"));
    }

    @Test
    void returnedRequestIsToldToTheApplicant() throws Exception {
        String procId = request("03");
        int before = notices();
        // Status 2 on a type 03 request is one of the cases that must send a notice.
        updateStatus(procId, "2");
        assertEquals("2", jdbc.queryForObject("select sq_bpm_status from tab_agxt_djlc where id = ?", String.class, procId));
        // update_by takes the user behind the token, here the admin.
        assertEquals(ADMIN, jdbc.queryForObject("select update_by from tab_agxt_djlc where id = ?", String.class, procId));
        assertEquals(before + 1, notices());
    }

    /** Only a returned, withdrawn or (for a hand-over) finished request sends a notice. */
    @Test
    void otherStatusSendsNothing() throws Exception {
        String procId = request("03");
        int before = notices();
        // Status 6 is outside the notice cases, so the count must stay the same.
        updateStatus(procId, "6");
        assertEquals(before, notices());
    }

    @Test
    void deleteRemovesTheRequestAndItsFiles() throws Exception {
        String procId = request("01");
        // The file row points at the request through gllc. The delete must remove it along with
        // the request.
        jdbc.update("insert into tab_agxt_anjuandj (id, gllc) values (?, ?)", procId, procId);
        mockMvc.perform(get("/sys/agxt/proc/deleteProc").param("procId", procId).header("X-Access-Token", adminToken()));
        assertEquals(0, jdbc.queryForObject("select count(*) from tab_agxt_djlc where id = ?", Integer.class, procId));
        assertEquals(0, jdbc.queryForObject("select count(*) from tab_agxt_anjuandj where gllc = ?", Integer.class, procId));
    }
}
