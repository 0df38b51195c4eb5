/*
 * Checks the reminder sent when a Flowable task is created, by watching the sys_announcement
 * table. startAndWait writes an ext_act_process row with system notification and a node row with
 * the chosen msg_status. It then deploys a two-task process whose approve node has the given
 * users, starts it, and polls for new announcements with the expected title. Each test compares
 * the recipients with the admin user's id.
 */
package org.jeecg.modules.listener.tasktip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The task reminder as the running engine calls it: a small process is deployed and started, and
 * the task it creates sends a system message to the task's users.
 */
class TaskCreateGlobalListenerTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void createdTaskSendsReminderToAssignee() throws Exception {
        // Waits up to 10 seconds for a single announcement addressed to the admin alone.
        List<Map<String, Object>> sent = startAndWait("flowable:assignee=\"admin\"", "1", 10000);
        assertEquals(1, sent.size());
        assertEquals(adminId(), sent.get(0).get("user_ids"));
    }

    /** A process started with neither a business title nor a message title still sends its reminder. */
    @Test
    void untitledProcessSendsReminder() throws Exception {
        List<Map<String, Object>> sent = startAndWait("flowable:assignee=\"admin\"", "1", 10000, false);
        assertEquals(1, sent.size());
        assertEquals(adminId(), sent.get(0).get("user_ids"));
    }

    /** With no assignee the candidate group is a role code, and the role's users get the message. */
    @Test
    void candidateGroupIsExpandedByRole() throws Exception {
        List<Map<String, Object>> sent = startAndWait("flowable:candidateGroups=\"admin\"", "1", 10000);
        assertEquals(1, sent.size());
        // The role may have other users, so only containment of the admin's id is required.
        assertTrue(((String) sent.get(0).get("user_ids")).contains(adminId()));
    }

    /** Only a node whose design turns reminders on (msg_status 1) sends one. */
    @Test
    void nodeWithoutReminderSendsNothing() throws Exception {
        // Here the full 1.5-second wait elapses unless an announcement appears, and any
        // announcement at all fails the test.
        assertTrue(startAndWait("flowable:assignee=\"admin\"", "0", 1500).isEmpty());
    }

    private String adminId() {
        return sysBaseAPI.getUserByName(ADMIN).getId();
    }

    /**
     * Titled variant, used by most tests.
     */
    private List<Map<String, Object>> startAndWait(String taskUsers, String msgStatus, long waitMillis) throws Exception {
        return startAndWait(taskUsers, msgStatus, waitMillis, true);
    }

    private List<Map<String, Object>> startAndWait(String taskUsers, String msgStatus, long waitMillis, boolean titled) throws Exception {
        String key = "tasktip" + System.nanoTime();
        // The expected title wraps the business title, here the key, in corner brackets. Without a
        // business title it is the empty pair, which every untitled run shares.
        String title = titled ? "【" + key + "】" : "【】";
        // Announcement ids already present under this title are noted so that older rows are
        // excluded below. This matters for the shared untitled title.
        List<String> before = jdbc.queryForList("select id from sys_announcement where titile = ?", String.class, title);
        // Removing the 7 letters of tasktip leaves the nanoTime digits, which serve as the id of
        // both the process row and its node row.
        String processId = key.substring(7);
        jdbc.update("insert into ext_act_process (id, process_key, process_name, notify_way) values (?, ?, ?, ?)",
                processId, key, "Tip test", "system");
        // msg_status is the switch under test: 1 in the sending cases and 0 in the silent one.
        jdbc.update("insert into ext_act_process_node (id, process_id, process_node_code, msg_status) values (?, ?, ?, ?)",
                processId, processId, "approve", msgStatus);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:flowable=\"http://flowable.org/bpmn\""
                + " targetNamespace=\"test\"><process id=\"" + key + "\" name=\"Tip test\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"applicant\"/><userTask id=\"applicant\"/><sequenceFlow id=\"f0\" sourceRef=\"applicant\" targetRef=\"approve\"/>"
                + "<userTask id=\"approve\" name=\"Approve\" " + taskUsers + "/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"approve\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        repositoryService.createDeployment().addBytes(key + ".bpmn20.xml", xml.getBytes(StandardCharsets.UTF_8)).deploy();
        // bpm_biz_title is passed only when titled, matching the title chosen above.
        runtimeService.startProcessInstanceByKey(key, titled ? Map.of("bpm_biz_title", key) : Map.of());
        List<Map<String, Object>> sent = List.of();
        // Polls every 200 ms until a new row appears or waitMillis passes, which is at most about
        // 50 polls for 10000. An empty list is returned on timeout.
        for (long end = System.currentTimeMillis() + waitMillis; sent.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            sent = jdbc.queryForList("select id, user_ids from sys_announcement where titile = ?", title);
            sent.removeIf(row -> before.contains(row.get("id")));
        }
        return sent;
    }
}
