/*
 * Creates a leave form through the add endpoint, then writes three leave records straight to the
 * database with JDBC, each with an oa_leave row holding its process status and with the index rows
 * the range query searches. The query helper calls the range endpoint for one user over March 2026
 * and parses the bare array it returns. The test checks the single match field by field, deletes
 * that record through the form API, and expects the query to come back empty. The oa_leave table
 * must exist before leave runs, since leave inserts into it.
 */
package org.jeecg.modules.online.desform.service.oasign;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.common.util.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A user's leaves in a time range (the base API's oa/queryUsersLeaveListByRange, under its doubled
 * /desform/api prefix, through 018's DesformOaSignServiceImpl): the leave form's design names the
 * leave sub-table and its type, date and day widgets; of the user's leave records only the approved
 * one that overlaps the range comes back (not January's, not March's unapproved one).
 */
class DesformOaSignServiceTest extends ServerTestBase {

    /**
     * A grid with the user and sign-patch widgets, then a sub-table modelled "leaves" whose rows
     * carry kind, begin, end and days; bundleChildType tags the begin, end and calc widgets. The
     * record rows built in leave use kind and days as here, but store the dates under begin_ts and
     * end_ts.
     */
    private static final String DESIGN = "{\"list\":[{\"type\":\"grid\",\"isContainer\":true,\"columns\":[{\"list\":["
            + "{\"type\":\"select-user\",\"key\":\"k_u\",\"model\":\"username\",\"options\":{}},"
            + "{\"type\":\"oa-sign-patch-select\",\"key\":\"k_p\",\"model\":\"patches\",\"options\":{}}]}]},"
            + "{\"type\":\"sub-table-design\",\"isContainer\":true,\"key\":\"k_s\",\"model\":\"leaves\",\"columns\":[{\"list\":["
            + "{\"type\":\"oa-sign-holiday-select\",\"key\":\"k_t\",\"model\":\"kind\",\"options\":{}},"
            + "{\"type\":\"datetime\",\"bundleChildType\":\"begin\",\"key\":\"k_b\",\"model\":\"begin\",\"options\":{}},"
            + "{\"type\":\"datetime\",\"bundleChildType\":\"end\",\"key\":\"k_e\",\"model\":\"end\",\"options\":{}},"
            + "{\"type\":\"number\",\"bundleChildType\":\"calc\",\"key\":\"k_d\",\"model\":\"days\",\"options\":{}}]}]}],\"config\":{}}";

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void answersTheUsersLeavesInTheRange() throws Exception {
        String token = adminToken();
        String code = "leave" + UUID.randomUUID().toString().substring(0, 8);
        String user = "u" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject form = new JSONObject();
        form.put("desformCode", code);
        form.put("desformName", "leave");
        form.put("cgformCode", "oa_leave");
        form.put("desformDesignJson", DESIGN);
        // The response is not checked here; the form's existence is proven later by the query.
        // cgformCode names the online table created next.
        mockMvc.perform(post("/desform/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(form.toJSONString()));
        // the online leave form's table, as the online form designer makes it
        jdbc.execute("CREATE TABLE IF NOT EXISTS oa_leave (id VARCHAR(32) PRIMARY KEY, bpm_status VARCHAR(32), biz_status VARCHAR(32))");
        // March 2 to 3 with status "2" overlaps the range, so it is the one record expected back.
        String march = leave(code, user, "2026-03-02 09:00:00", "2026-03-03 18:00:00", "2");
        // January has the same status but lies wholly before the range.
        leave(code, user, "2026-01-05 09:00:00", "2026-01-06 18:00:00", "2");
        // March 10 lies inside the range, but its status "1" keeps it out of the result.
        leave(code, user, "2026-03-10 09:00:00", "2026-03-10 18:00:00", "1");

        JSONArray found = query(token, user);
        assertThat(found).hasSize(1);
        JSONObject row = found.getJSONObject(0);
        assertThat(row.getString("desformDataId")).isEqualTo(march);
        assertThat(row.getString("username")).isEqualTo(user);
        assertThat(row.getString("leaveType")).isEqualTo("annual");
        // The day count comes back as the string "1.5" the record stored.
        assertThat(row.getString("leaveDays")).isEqualTo("1.5");
        // startTime is epoch milliseconds, equal to the begin_ts the record stored for March 2
        // 09:00:00.
        assertThat(row.getLong("startTime")).isEqualTo(DateUtils.str2Date("2026-03-02 09:00:00", DateUtils.datetimeFormat.get()).getTime());

        // deleting the record takes its sign patches away too (the attendance stand-in refuses) and ends the leave
        assertThat(JSONObject.parseObject(mockMvc.perform(delete("/desform/api/" + code + "/" + march).header("X-Access-Token", token))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).getBoolean("success")).isTrue();
        // The same range query now finds nothing for the user.
        assertThat(query(token, user)).isEmpty();
    }

    private JSONArray query(String token, String user) throws Exception {
        // The range covers all of March, 2026-03-01 00:00:00 to 2026-03-31 23:59:59; the body is a
        // bare JSON array read as UTF-8.
        return JSONArray.parseArray(mockMvc.perform(get("/desform/api/desform/api/oa/queryUsersLeaveListByRange")
                .header("X-Access-Token", token).param("usernames", user)
                .param("rangeBeginTime", "2026-03-01 00:00:00").param("rangeEndTime", "2026-03-31 23:59:59"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** A leave record of the user with one leave row, its online record in the given process status. */
    private String leave(String code, String user, String begin, String end, String bpmStatus) {
        String id = UUID.randomUUID().toString().replace("-", "");
        // The online record gets its own 32-character id, apart from the form data id.
        String onlineId = UUID.randomUUID().toString().replace("-", "");
        jdbc.update("INSERT INTO oa_leave (id, bpm_status) VALUES (?, ?)", onlineId, bpmStatus);
        JSONObject row = new JSONObject();
        // The sub-table row's _id is the data id with an "r" prefix, so it cannot clash with it.
        row.put("_id", "r" + id);
        row.put("kind", "annual");
        // Dates are held as epoch milliseconds, parsed with the shared date-time format.
        row.put("begin_ts", DateUtils.str2Date(begin, DateUtils.datetimeFormat.get()).getTime());
        row.put("end_ts", DateUtils.str2Date(end, DateUtils.datetimeFormat.get()).getTime());
        row.put("days", "1.5");
        JSONObject data = new JSONObject();
        data.put("username", user);
        data.put("online_form_id", onlineId);
        data.put("leaves", new JSONArray(List.of(row)));
        // The online id is written twice, in the online_form_data_id column and as online_form_id
        // in the JSON.
        jdbc.update("INSERT INTO design_form_data (id, desform_code, desform_name, desform_data_json, online_form_data_id, del_flag, create_by, create_time)"
                + " VALUES (?, ?, 'leave', ?, ?, 0, 'admin', NOW())", id, code, data.toJSONString(), onlineId);
        // the query's index rows (the program's index write stops at the design walk's feature check)
        String index = "INSERT INTO design_form_column_data (id, desform_code, data_id, field_name, value, value_long) VALUES (?, ?, ?, ?, ?, ?)";
        // Text fields go in value with value_long null; the user's name is what the usernames
        // parameter is matched against.
        jdbc.update(index, UUID.randomUUID().toString().replace("-", ""), code, id, "username", user, null);
        jdbc.update(index, UUID.randomUUID().toString().replace("-", ""), code, id, "online_form_id", onlineId, null);
        // The sub-table's begin time is indexed under the dotted name "leaves.begin_ts", as a
        // number in value_long with value null.
        jdbc.update(index, UUID.randomUUID().toString().replace("-", ""), code, id, "leaves.begin_ts", null, row.getLong("begin_ts"));
        // Returns the form data id that the test compares with desformDataId and uses in the
        // delete path.
        return id;
    }
}
