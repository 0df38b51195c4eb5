/*
 * Feeds change messages straight into the injected input channel and reads the center_report table
 * back with JdbcTemplate to see each change applied. Rows get fresh random ids, so the test never
 * meets rows left by other runs. The insert, update and delete steps must run in that order,
 * because each later step acts on the row the earlier one made.
 */
package com.selbelor.modules.data.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;

/** A change message sent to the channel "input" (insert, update, delete of rows by primary key) is replayed on the local table. */
class DataSyncConsumerTest extends ServerTestBase {

    /**
     * The qualifier picks the channel bean named input. The asserts that follow each send expect
     * the change to be applied by the time send returns.
     */
    @Autowired
    @Qualifier("input")
    private MessageChannel input;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void insertUpdateAndDeleteMessagesAreReplayed() {
        // Dropping the dashes of a random UUID gives a 32-character hex id.
        String a = UUID.randomUUID().toString().replace("-", "");
        String b = UUID.randomUUID().toString().replace("-", "");
        // One insert message carries two rows. The first row's content holds escaped quotes, so
        // the replay must store them as say "hi" without losing or doubling them.
        receive("{\"type\":\"INSERT\",\"table\":\"center_report\",\"data\":[{\"id\":\"" + a + "\",\"content\":\"say \\\"hi\\\"\"},"
                + "{\"id\":\"" + b + "\",\"content\":\"two\"}]}");
        assertEquals("say \"hi\"", content(a));
        assertEquals("two", content(b));

        // The update names id in pkNames and carries an old image. Row a is found by id from data
        // and its content becomes changed.
        receive("{\"type\":\"UPDATE\",\"table\":\"center_report\",\"pkNames\":[\"id\"],"
                + "\"data\":[{\"id\":\"" + a + "\",\"content\":\"changed\"}],\"old\":[{\"content\":\"say hi\"}]}");
        assertEquals("changed", content(a));

        // Deleting a by its key must leave row b untouched, which the last assert checks.
        receive("{\"type\":\"DELETE\",\"table\":\"center_report\",\"pkNames\":[\"id\"],\"data\":[{\"id\":\"" + a + "\"}]}");
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM center_report WHERE id = ?", Integer.class, a));
        assertEquals("two", content(b));
    }

    private void receive(String message) {
        input.send(MessageBuilder.withPayload(message).build());
    }

    /**
     * queryForObject throws when no row matches, so this helper is only called for ids whose rows
     * should exist.
     */
    private String content(String id) {
        return jdbcTemplate.queryForObject("SELECT content FROM center_report WHERE id = ?", String.class, id);
    }
}
