/*
 * Seeds contract, dictionary and detail rows straight into the tables with JdbcTemplate, then
 * reads the party-A and party-B ledger endpoints through MockMvc as the admin and checks the shape
 * of each row. Every row id starts with a random ten-character tag, which is how the after-each
 * hook finds and deletes them by prefix. The before-each hook makes the admin responsible for a
 * department code built from the same tag, and the seeded forms and contracts carry that code.
 * insert hands out the ids, dictionary adds a one-item dictionary, and records pulls
 * result.records out of a JSON answer.
 */
package org.jeecg.modules.standingBook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The party-A and party-B contract ledgers of a department of the test's own: one row a form or
 * contract, its codes named through the module's dictionaries (named by their codes) and its
 * lines, nodes and projects attached.
 */
class ContractLedgersTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    private final ObjectMapper json = new ObjectMapper();

    /**
     * First ten hex characters of a random UUID with its dashes removed, so each run writes under
     * fresh ids.
     */
    private final String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    private final String orgCode = "A01G" + tag;

    @BeforeEach
    void responsibleForTheTestDepartment() {
        // The id comes from insert, so this row also starts with the tag and is removed after the
        // test.
        insert("bus_user_responsible_department", "user_id,org_code", sysBaseAPI.getUserByName(ADMIN).getId(), orgCode);
    }

    @AfterEach
    void removeTheTestRows() {
        // Deletion is by id prefix only, so each table the tests write to must be listed here.
        for (String table : new String[] {"bus_user_responsible_department", "bus_dict", "bus_dict_item",
                "bus_contract_review_form_partya", "bus_contract_review_form_partya_detail", "bus_product_service",
                "bus_contract_management", "bus_contract_management_detail"}) {
            jdbc.update("delete from " + table + " where id like ?", tag + "%");
        }
    }

    /**
     * Per-instance counter, so ids run tag+"0", tag+"1" and so on, in the order the rows are
     * inserted.
     */
    private int rows;

    private String insert(String table, String columns, Object... values) {
        String id = tag + (rows++);
        // One placeholder for the id plus one per value; three values give "values (?,?,?,?)",
        // matching the id-first argument array that prepend builds.
        jdbc.update("insert into " + table + " (id," + columns + ") values (?" + ",?".repeat(values.length) + ")",
                prepend(id, values));
        return id;
    }

    private static Object[] prepend(Object first, Object[] rest) {
        Object[] all = new Object[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    private void dictionary(String code, String itemCode, String itemName) {
        // The dictionary row's id links its single item, which maps itemCode to itemName;
        // dict_code and dict_name are both the given code.
        String dict = insert("bus_dict", "dict_code,dict_name,del_flag", code, code, 0);
        insert("bus_dict_item", "dict_id,dict_code,dict_name,del_flag,xh", dict, itemCode, itemName, 0, 1);
    }

    private JsonNode records(String url) throws Exception {
        return json.readTree(mockMvc.perform(get(url).header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).path("result").path("records");
    }

    @Test
    void partyALedgerListsTheFormsWithTheirProjectsAndNodes() throws Exception {
        // The form stores the code "n"+tag, and the ledger is expected to answer with the item's
        // name in its place.
        dictionary("nature_contract", "n" + tag, "技术服务");
        String form = insert("bus_contract_review_form_partya", "name,contract_no,nature_contract,department_code,create_user",
                "评审" + tag, "JF" + tag, "n" + tag, orgCode, "someone");
        insert("bus_contract_review_form_partya_detail", "pid,serial_number,item_no,project_leader,node_name,project_amount",
                form, 0, "XM" + tag, "张三", "首付", "300");

        // Filtering on this test's contract number keeps other rows out of the page.
        JsonNode rows = records("/partyAContractAccount/list?pageSize=100&contractNo=JF" + tag);
        assertEquals(1, rows.size());
        JsonNode row = rows.get(0);
        assertEquals("技术服务", row.path("natureContract").asText());
        // Each line field comes back with a trailing newline, so with one detail line the value is
        // that line's text followed by "\n".
        assertEquals("XM" + tag + "\n", row.path("itemNo").asText());
        assertEquals("张三\n", row.path("projectLeader").asText());
        assertEquals("首付\n", row.path("nodeName").asText());
        assertEquals("300\n", row.path("projectAmount").asText());
    }

    @Test
    void partyBLedgerListsTheContractsWithTheirNodesAndProjects() throws Exception {
        dictionary("ynature_contract", "y" + tag, "销售合同");
        String project = insert("bus_product_service", "item_no,name,project_amount,del_flag", "XM" + tag, "项目" + tag, "1000", 0);
        String contract = insert("bus_contract_management", "project_id,contract_no,name,nature_contract,department_code,del_flag",
                project, "HT" + tag, "合同" + tag, "y" + tag, orgCode, 0);
        insert("bus_contract_management_detail", "contract_management_id,node_name,node_time,payment_amount",
                contract, "首付", "2026-01-01", "300");

        JsonNode rows = records("/partyBContractAccount/list?pageSize=100&contractNo=HT" + tag);
        assertEquals(1, rows.size());
        JsonNode row = rows.get(0);
        // htId carries the contract's id; the seeded nodes and project are nested under cayfList
        // and xmcdList with snake_case keys.
        assertEquals(contract, row.path("htId").asText());
        assertEquals("销售合同", row.path("ynatureContract").asText());
        assertEquals("首付", row.path("cayfList").get(0).path("node_name").asText());
        assertEquals("XM" + tag, row.path("xmcdList").get(0).path("item_no").asText());

        // the header has a column for the contract's one node, between the handler and the project
        JsonNode titles = json.readTree(mockMvc.perform(get("/partyBContractAccount/queryTitle?contractNo=HT" + tag)
                .header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).path("result");
        // Thirteen columns for a contract with one node; the node column's dataIndex numbers the
        // nodes from zero.
        assertEquals(13, titles.size());
        assertEquals("node0", titles.get(10).path("dataIndex").asText());
    }

    /** A responsible department without a code adds no condition: the ledger is empty, not an error. */
    @Test
    void departmentWithoutCodeGivesAnEmptyLedger() throws Exception {
        // Clears the code on the row the before-each hook added, so the admin stays responsible
        // for a department without a code.
        jdbc.update("update bus_user_responsible_department set org_code = null where id like ?", tag + "%");
        JsonNode answer = json.readTree(mockMvc.perform(get("/partyAContractAccount/list").header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        // asInt(-1) makes a missing total fail the check instead of reading as 0.
        assertEquals(0, answer.path("result").path("total").asInt(-1));
    }
}
