/*
 * Covers the 082_zrzyqc module through its REST routes and two helpers: the enterprise number
 * (qybm) from the add route and the qybh fill rule, the report and review cycles, and GisUtil's
 * coordinate conversion. Every request goes through call(), which adds an admin token and reads
 * the body as UTF-8. post() sends a map as JSON, and get() turns alternating name/value strings
 * into query parameters. departments() seeds two departments before each test, and unique() makes
 * names that match only this run's rows.
 */
package org.jeecg.modules.zrzyqc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.jeecg.ServerTestBase;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.FillRuleUtil;
import org.jeecg.modules.zrzyqc.qcsb.Untils.GisUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 082_zrzyqc: the enterprise number (add route and the fill rule), the review flow of enterprises,
 * land reports and feedback, and the Gauss-Krüger conversion.
 */
class ZrzyqcTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private SecurityManager securityManager;

    @BeforeEach
    void departments() {
        // INSERT IGNORE lets the seeding run before every test without failing on rows already
        // there. The two departments differ in org_type, 3 for A04Q31 and 2 for A04Q32, which the
        // number tests depend on.
        jdbcTemplate.update("INSERT IGNORE INTO sys_depart (id, depart_name, org_type, org_code, del_flag) VALUES"
                + " ('zrzyqc-test-31', '二级企业', '3', 'A04Q31', '0'), ('zrzyqc-test-32', '一级企业', '2', 'A04Q32', '0')");
    }

    private String call(MockHttpServletRequestBuilder request) throws Exception {
        return mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
    }

    private JSONObject post(String path, Object body) throws Exception {
        return JSON.parseObject(call(request(HttpMethod.POST, path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body))));
    }

    /**
     * params must come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
     * the last name.
     */
    private JSONObject get(String path, String... params) throws Exception {
        MockHttpServletRequestBuilder request = request(HttpMethod.GET, path);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return JSON.parseObject(call(request));
    }

    private static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Takes the first record of a name-filtered list with a page of 50; names from unique() make
     * that the record added here.
     */
    private JSONObject enterprise(String name) throws Exception {
        return get("/qcsb.qyxx/qcQyxx/list", "qymc", name, "pageSize", "50").getJSONObject("result").getJSONArray("records").getJSONObject(0);
    }

    @Test
    void enterpriseNumberComesFromTheDepartmentOfItsOrgCode() throws Exception {
        // Four companies under four org codes: the two seeded departments, a code with no seeded
        // department and the bare A04 prefix.
        String second = unique("二级"), first = unique("一级"), other = unique("省直"), top = unique("顶级");
        post("/qcsb.qyxx/qcQyxx/add", Map.of("qymc", second, "orgCode", "A04Q31", "sysOrgCode", "A04Q31"));
        post("/qcsb.qyxx/qcQyxx/add", Map.of("qymc", first, "orgCode", "A04Q32", "sysOrgCode", "A04Q32"));
        post("/qcsb.qyxx/qcQyxx/add", Map.of("qymc", other, "orgCode", "A03Q33", "sysOrgCode", "A03Q33"));
        post("/qcsb.qyxx/qcQyxx/add", Map.of("qymc", top, "orgCode", "A04", "sysOrgCode", "A04"));
        assertEquals("31-02", enterprise(second).getString("qybm"));
        assertEquals("32", enterprise(first).getString("qybm"));
        // These two are read from the table rather than the list route; both get 无 as their
        // number.
        assertEquals("无", jdbcTemplate.queryForObject("SELECT qybm FROM qc_qyxx WHERE qymc = ?", String.class, other));
        assertEquals("无", jdbcTemplate.queryForObject("SELECT qybm FROM qc_qyxx WHERE qymc = ?", String.class, top));

        // Adding an enterprise whose name is already taken is refused.
        JSONObject again = post("/qcsb.qyxx/qcQyxx/add", Map.of("qymc", second, "orgCode", "A04Q31"));
        assertEquals(false, again.getBoolean("success"));
    }

    @Test
    void enterpriseNumberRuleRunsByItsCodeForTheLoggedInUser() {
        // The rule gives the same numbers as the add route for the same org codes, e.g. A04Q31
        // gives 31-02.
        assertEquals("31-02", ruleFor("A04Q31"));
        assertEquals("32", ruleFor("A04Q32"));
        assertEquals("无", ruleFor("A03Q33"));
        assertEquals("无", ruleFor("A04"));
    }

    @Test
    void enterpriseNumberRuleFallsBackForAUserWithoutDepartment() {
        // A user with no org code gets the same fallback value as an unknown code.
        assertEquals("无", ruleFor(null));
    }

    /**
     * Builds an authenticated Shiro subject whose principal is a LoginUser with the given org
     * code, then runs the qybh rule inside it. The rule thus sees that user as logged in without
     * any HTTP request.
     */
    private Object ruleFor(String orgCode) {
        LoginUser user = new LoginUser();
        user.setUsername("qybh");
        user.setOrgCode(orgCode);
        Subject subject = new Subject.Builder(securityManager).principals(new SimplePrincipalCollection(user, "test"))
                .authenticated(true).buildSubject();
        return subject.execute(() -> FillRuleUtil.executeRule("qybh", new JSONObject()));
    }

    @Test
    void enterpriseIsReportedReviewedEditedAndDeleted() throws Exception {
        String name = unique("企业");
        post("/qcsb.qyxx/qcQyxx/add", Map.of("qymc", name, "qybm", "09", "orgCode", "A04Q31", "sysOrgCode", "A04Q31"));
        String id = enterprise(name).getString("id");
        // Finishing the review before a shzt result is set is refused, so this call must come
        // before the edit below.
        assertEquals("请先进行审核！", get("/qcsb.qyxx/qcQyxx/wcsh", "id", id).getString("message"));

        get("/qcsb.qyxx/qcQyxx/sfsb", "id", id);
        assertEquals(1, enterprise(name).getIntValue("sfsb"));
        // Sets a failing review result; the wcsh call after it moves sfsb to 4 and records the
        // logged-in admin as reviewer.
        post("/qcsb.qyxx/qcQyxx/edit", Map.of("id", id, "shzt", "不通过"));
        get("/qcsb.qyxx/qcQyxx/wcsh", "id", id);
        JSONObject refused = get("/qcsb.qyxx/qcQyxx/queryById", "id", id).getJSONObject("result");
        assertEquals(4, refused.getIntValue("sfsb"));
        assertEquals(ADMIN, refused.getString("shren"));

        call(request(HttpMethod.DELETE, "/qcsb.qyxx/qcQyxx/delete").param("id", id));
        // After the delete, the name filter finds no record.
        assertEquals(0, get("/qcsb.qyxx/qcQyxx/list", "qymc", name).getJSONObject("result").getJSONArray("records").size());
    }

    @Test
    void landReportGetsTheNextNumberAndIsReviewed() throws Exception {
        // This seeds at least one A03 report, so the MAX below is not null.
        jdbcTemplate.update("INSERT IGNORE INTO qc_ssgqzysytdqk (id, sys_org_code, dkbh, sfsb) VALUES ('zrzyqc-test-sz', 'A03Q33', 'SZ0001', 0)");
        // The next number is derived from the highest current dkbh under the A03 prefix. Its last
        // four digits plus one, zero-padded after SZ, give the expected number; e.g. SZ0007 is
        // followed by SZ0008.
        String last = jdbcTemplate.queryForObject("SELECT MAX(dkbh) FROM qc_ssgqzysytdqk WHERE sys_org_code LIKE 'A03%'", String.class);
        String dk = unique("地块");
        post("/qcsb/qcSsgqzysytdqk/add2", Map.of("dk", dk, "sysOrgCode", "A03Q33", "sjzytdmj", 2.5, "qzpzsymj", 2.0, "sjzytdmjdw", "1"));
        String id = jdbcTemplate.queryForObject("SELECT id FROM qc_ssgqzysytdqk WHERE dk = ?", String.class, dk);
        assertEquals(String.format("SZ%04d", Integer.parseInt(last.substring(last.length() - 4)) + 1),
                get("/qcsb/qcSsgqzysytdqk/queryById", "id", id).getJSONObject("result").getString("dkbh"));

        // the number just written is the base of the next one
        String next = unique("地块");
        // The second report must get last plus 2, so the number written for the first is counted
        // as the new maximum.
        post("/qcsb/qcSsgqzysytdqk/add2", Map.of("dk", next, "sysOrgCode", "A03Q33", "sjzytdmj", 1.0, "qzpzsymj", 1.0, "sjzytdmjdw", "1"));
        assertEquals(String.format("SZ%04d", Integer.parseInt(last.substring(last.length() - 4)) + 2),
                jdbcTemplate.queryForObject("SELECT dkbh FROM qc_ssgqzysytdqk WHERE dk = ?", String.class, next));

        get("/qcsb/qcSsgqzysytdqk/sfsb", "id", id);
        // After sfsb, the report appears in listByglyy under its dk.
        assertEquals(1, get("/qcsb/qcSsgqzysytdqk/listByglyy", "dk", dk).getJSONObject("result").getJSONArray("records").size());
        post("/qcsb/qcSsgqzysytdqk/edit", Map.of("id", id, "shzt", "通过", "sfsb", 1));
        get("/qcsb/qcSsgqzysytdqk/wcsh", "id", id);
        // With a passing shzt, wcsh moves sfsb to 3, where the failing enterprise review above
        // gave 4.
        assertEquals(3, get("/qcsb/qcSsgqzysytdqk/queryById", "id", id).getJSONObject("result").getIntValue("sfsb"));
    }

    @Test
    void firstLandReportOfItsOrgPrefixIsNumberedOne() throws Exception {
        // Removing every A03 report leaves nothing to take a maximum from; numbering must then
        // start at SZ0001.
        jdbcTemplate.update("DELETE FROM qc_ssgqzysytdqk WHERE sys_org_code LIKE 'A03%'");
        String dk = unique("地块");
        post("/qcsb/qcSsgqzysytdqk/add2", Map.of("dk", dk, "sysOrgCode", "A03Q33"));
        assertEquals("SZ0001", jdbcTemplate.queryForObject("SELECT dkbh FROM qc_ssgqzysytdqk WHERE dk = ?", String.class, dk));
    }

    @Test
    void feedbackIsSubmittedReviewedAndPassed() throws Exception {
        String text = unique("问题");
        post("/qcsb.qywtfk/qcQywtfk/add", Map.of("wtlx", "企业注册", "wtnr", text, "wtzt", 0));
        JSONArray drafts = get("/qcsb.qywtfk/qcQywtfk/list", "wtnr", text).getJSONObject("result").getJSONArray("records");
        // A draft with wtzt 0 is not returned by the plain list, so its id is read from the table
        // instead.
        assertEquals(0, drafts.size());
        String id = jdbcTemplate.queryForObject("SELECT id FROM qc_qywtfk WHERE wtnr = ?", String.class, text);

        get("/qcsb.qywtfk/qcQywtfk/sfsb", "id", id);
        get("/qcsb.qywtfk/qcQywtfk/sfsh", "id", id);
        // After sfsb and sfsh, the feedback appears in list_qyzc.
        assertEquals(1, get("/qcsb.qywtfk/qcQywtfk/list_qyzc", "wtnr", text).getJSONObject("result").getJSONArray("records").size());
        post("/qcsb.qywtfk/qcQywtfk/edit", Map.of("id", id, "sftgsh", "通过", "wtzt", 2));
        get("/qcsb.qywtfk/qcQywtfk/wcsh", "id", id);
        JSONArray passed = get("/qcsb.qywtfk/qcQywtfk/list_qyzc2", "wtnr", text).getJSONObject("result").getJSONArray("records");
        // A passing sftgsh followed by wcsh gives wtzt 3, which is read through list_qyzc2.
        assertEquals(3, passed.getJSONObject(0).getIntValue("wtzt"));
    }

    @Test
    void feedbackReviewCannotFinishBeforeItHasAResult() throws Exception {
        String text = unique("问题");
        post("/qcsb.qywtfk/qcQywtfk/add", Map.of("wtlx", "企业注册", "wtnr", text, "wtzt", 0));
        String id = jdbcTemplate.queryForObject("SELECT id FROM qc_qywtfk WHERE wtnr = ?", String.class, text);
        assertEquals("请先进行审核！", get("/qcsb.qywtfk/qcQywtfk/wcsh", "id", id).getString("message"));
    }

    @Test
    void gaussKruegerCoordinatesBecomeLongitudeAndLatitude() {
        GisUtil gis = new GisUtil();
        // The first point lies on the central meridian 117, so its longitude must come out as
        // 117.0 and its latitude as 30.0, within 1e-6.
        String[] onMeridian = gis.coordinateTransform(3320113.3978, 39500000, 117).split(",");
        assertEquals(117.0, Double.parseDouble(onMeridian[0]), 1e-6);
        assertEquals(30.0, Double.parseDouble(onMeridian[1]), 1e-6);
        // The second point uses a smaller easting and lands east of the meridian, at 118.5 and
        // 35.0.
        String[] east = gis.coordinateTransform(3875621.1817, 636937.6509, 117).split(",");
        assertEquals(118.5, Double.parseDouble(east[0]), 1e-6);
        assertEquals(35.0, Double.parseDouble(east[1]), 1e-6);
    }
}
