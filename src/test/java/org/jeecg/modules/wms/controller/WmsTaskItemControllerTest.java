/*
 * Drives one task row through the task-item controller's three manual actions and checks, after
 * each DELETE request, which task_status the database then holds. The row is seeded directly as a
 * NEW outbound task. The test then calls manualFinish, manualCancel and taskRetry in that order
 * and reads the status back by id after each call. Each step starts from the status the step
 * before it left.
 */
package org.jeecg.modules.wms.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import javax.sql.DataSource;

import org.jeecg.ServerTestBase;
import org.jeecg.stubs.wms.WmsStandInSupport;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** A task's manual finish, cancel and retry reach the control server stand-in, which sets its status. */
class WmsTaskItemControllerTest extends ServerTestBase {

    @Autowired
    private DataSource dataSource;

    @Test
    void manualFinishCancelAndRetrySetTheTaskStatus() throws Exception {
        // This has to run before any request, because it sets the feign.wms.port property the
        // clients read. It is given the same DataSource, so a status it writes is visible to the
        // queries below.
        WmsStandInSupport.ensureStarted(dataSource);
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // A dashless UUID gives a 32-character id, so a rerun does not reuse an earlier row's id.
        String id = UUID.randomUUID().toString().replace("-", "");
        jdbc.update("INSERT INTO wms_task_item (id, task_type, container_code, task_status) VALUES (?, 'OUT', 'B-T', 'NEW')", id);
        String token = adminToken();
        String sql = "SELECT task_status FROM wms_task_item WHERE id = ?";

        // Only the reply message is checked here; the status query after the call is what shows it
        // reached the row.
        mockMvc.perform(delete("/wms/wmsTaskItem/manualFinish").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.message", is("下发成功!")));
        assertEquals("FINISH", jdbc.queryForObject(sql, String.class, id));
        mockMvc.perform(delete("/wms/wmsTaskItem/manualCancel").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success", is(true)));
        assertEquals("CANCEL", jdbc.queryForObject(sql, String.class, id));
        mockMvc.perform(delete("/wms/wmsTaskItem/taskRetry").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success", is(true)));
        assertEquals("SENT", jdbc.queryForObject(sql, String.class, id));
    }
}
