/*
 * Runs the project statistics, project detail and reminder endpoints through MockMvc against rows
 * written straight into the database with JdbcTemplate. Before each test the admin is made
 * responsible for a department whose org code carries a random tag. Every row the insert helper
 * writes gets an id built from that tag and is recorded, so the after-each step can delete it.
 * Tests that read totals take a reading before seeding and assert only the difference, so figures
 * from other data in the database cancel out. List checks keep only the records carrying the tag.
 */
package org.jeecg.modules.projectStatistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The project statistics, the project detail figures and the reminders over projects, start
 * orders, contracts with their payment nodes, invoices and receipts that each test seeds for the
 * seeded admin, who is made responsible for a department of the test's own.
 */
class ProjectStatisticsTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    private final ObjectMapper json = new ObjectMapper();

    /**
     * Table name and id of each row written through insert, in insertion order; removeSeededRows
     * deletes exactly these, so a row written any other way is not cleaned up.
     */
    private final List<String[]> seeded = new ArrayList<>();

    /**
     * Ten hex characters of a random UUID; it prefixes every seeded id and every item, contract
     * and org code, keeping one test's rows apart from any other data.
     */
    private final String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    /** A department of the admin's company (A01...) that only this test uses. */
    private final String orgCode = "A01T" + tag;

    /**
     * Taken once per test instance, so every node date and create time is relative to the same
     * day.
     */
    private final LocalDate today = LocalDate.now();

    private String adminId;

    @BeforeEach
    void responsibleForTheTestDepartment() {
        adminId = sysBaseAPI.getUserByName(ADMIN).getId();
        // This link makes the seeded rows count as the admin's;
        // projectListShowsOnlyProjectsOfTheResponsibleDepartment checks that another department's
        // project stays out.
        insert("bus_user_responsible_department", "user_id,org_code", adminId, orgCode);
    }

    @AfterEach
    void removeSeededRows() {
        for (String[] row : seeded) {
            // Each entry deletes one row by id from its own table, so the same id in two tables is
            // removed from both.
            jdbc.update("delete from " + row[0] + " where id = ?", row[1]);
        }
    }

    /**
     * Inserts one row with a generated id placed before the given columns and values, records it
     * for cleanup and returns the id. Example: with tag abc and two rows already seeded, the id is
     * abc2 and the statement is insert into t (id,a,b) values (?,?,?) with arguments abc2, a, b.
     */
    private String insert(String table, String columns, Object... values) {
        // Unique within a test because seeded only grows; across tests the tag differs.
        String id = tag + seeded.size();
        // One placeholder more than there are values, for the id.
        String marks = String.join(",", java.util.Collections.nCopies(values.length + 1, "?"));
        Object[] args = new Object[values.length + 1];
        args[0] = id;
        System.arraycopy(values, 0, args, 1, values.length);
        jdbc.update("insert into " + table + " (id," + columns + ") values (" + marks + ")", args);
        seeded.add(new String[] {table, id});
        return id;
    }

    /**
     * A live project (del_flag 0) of the test department, created at 08:00 today; the status is
     * passed through, and the tests use 1 and 2.
     */
    private String project(String itemNo, String amount, int status) {
        return insert("bus_product_service",
                "item_no,name,department_code,task_bearing_department,project_amount,project_status,del_flag,create_user,create_time",
                itemNo, "项目" + itemNo, orgCode, orgCode, amount, status, 0, adminId, today + " 08:00:00");
    }

    private String startOrder(String projectId, String plantId) {
        // Both project_id and product_service_id point at the project; plantId ties the order to
        // an assembly plant for the share figures.
        return insert("bus_start_order", "project_id,product_service_id,assembly_plant,department_code,create_user,create_time",
                projectId, projectId, plantId, orgCode, adminId, today + " 08:00:00");
    }

    private String contract(String projectId, String contractNo) {
        // A contract in use (is_use 1, del_flag 0) of the test department; its contract number is
        // what rowsOf filters on.
        return insert("bus_contract_management", "project_id,contract_no,name,department_code,del_flag,is_use,create_user",
                projectId, contractNo, "合同" + contractNo, orgCode, 0, 1, adminId);
    }

    /**
     * One payment node whose dates also set the flags: invoice_not is 1 exactly when a billing
     * date is given, and is_payment is 1 exactly when an arrival date is given. Dates are stored
     * as ISO text.
     */
    private void node(String contractId, String name, LocalDate nodeTime, LocalDate billed, LocalDate paid, String amount) {
        insert("bus_contract_management_detail",
                "contract_management_id,node_name,node_time,billing_time,payment_arrival_time,payment_amount,invoice_not,is_payment",
                contractId, name, nodeTime.toString(), billed == null ? null : billed.toString(),
                paid == null ? null : paid.toString(), amount, billed == null ? 0 : 1, paid == null ? 0 : 1);
    }

    /**
     * GETs the url with the admin's token and returns the result member, failing the test with the
     * whole body when success is not true.
     */
    private JsonNode getResult(String url) throws Exception {
        String body = mockMvc.perform(get(url).header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        JsonNode node = json.readTree(body);
        assertTrue(node.path("success").asBoolean(), body);
        return node.path("result");
    }

    private double sum(JsonNode figures, int index) {
        // Parses the entry's text, so a figure works whether the endpoint sends it as a string or
        // as a number.
        return Double.parseDouble(figures.get(index).asText());
    }

    @Test
    void contractStatisticsSumTheNodesInvoicedAndPaidThisYear() throws Exception {
        JsonNode before = getResult("/projectStatistics/queryHtTj");
        String p = project("XM" + tag, "1000", 1);
        String c = contract(p, "HT" + tag);
        node(c, "首付", today, today, today, "300");
        node(c, "进度款", today, today, null, "200");
        node(c, "尾款", today.plusDays(30), null, null, "500");
        // The first two nodes are billed today (300 + 200 = 500) and only the first is paid today
        // (300). The third is neither billed nor paid. The fourth is billed and paid a year ago,
        // so it must stay out of both yearly sums.
        node(c, "去年", today.minusYears(1), today.minusYears(1), today.minusYears(1), "700");

        JsonNode after = getResult("/projectStatistics/queryHtTj");
        // Index 0 holds the amount invoiced this year and index 1 the amount paid.
        assertEquals(500.0, sum(after, 0) - sum(before, 0), 0.001, "invoiced this year");
        assertEquals(300.0, sum(after, 1) - sum(before, 1), 0.001, "paid this year");
    }

    @Test
    void remindersListDueNodesWithoutInvoiceAndInvoicesUnpaidForNinetyDays() throws Exception {
        String p = project("XM" + tag, "1000", 1);
        String c = contract(p, "HT" + tag);
        // Due yesterday and unbilled, so it is the only node /remind/list should report; the node
        // due in ten days is not yet due.
        node(c, "到期未开票", today.minusDays(1), null, null, "100");
        node(c, "未到期", today.plusDays(10), null, null, "100");
        // Billed 100 days ago and still unpaid, so it is the only node /remind/wdkList should
        // report. The node billed 10 days ago is still inside ninety days, and the paid node drops
        // out.
        node(c, "开票久未到款", today.minusDays(120), today.minusDays(100), null, "200");
        node(c, "开票未满90天", today.minusDays(20), today.minusDays(10), null, "200");
        node(c, "已到款", today.minusDays(200), today.minusDays(150), today.minusDays(100), "300");

        assertEquals(List.of("到期未开票"), nodeNames(getResult("/remind/list?pageSize=1000")));
        assertEquals(List.of("开票久未到款"), nodeNames(getResult("/remind/wdkList?pageSize=1000")));
        // The due row also carries the contract number, the project's item number and the amount
        // as text.
        JsonNode due = rowsOf(getResult("/remind/list?pageSize=1000")).get(0);
        assertEquals("HT" + tag, due.path("contractNo").asText());
        assertEquals("XM" + tag, due.path("xmCode").asText());
        assertEquals("100", due.path("paymentAmount").asText());
    }

    /**
     * Keeps only records of this test's contract, so reminders from other data in the database
     * cannot disturb the expected lists.
     */
    private List<JsonNode> rowsOf(JsonNode page) {
        List<JsonNode> rows = new ArrayList<>();
        page.path("records").forEach(r -> {
            if (r.path("contractNo").asText().equals("HT" + tag)) {
                rows.add(r);
            }
        });
        return rows;
    }

    private List<String> nodeNames(JsonNode page) {
        List<String> names = new ArrayList<>();
        rowsOf(page).forEach(r -> names.add(r.path("nodeName").asText()));
        return names;
    }

    @Test
    void yearlyInvoiceAndReceiptListsHoldThisYearsNodesOfTheResponsibleDepartments() throws Exception {
        String p = project("XM" + tag, "1000", 1);
        String c = contract(p, "HT" + tag);
        // Billed this year: the first two nodes; paid this year: the second only. The node from a
        // year ago is in neither list.
        node(c, "本年开票", today, today, null, "100");
        node(c, "本年到款", today, today, today, "300");
        node(c, "去年", today.minusYears(1), today.minusYears(1), today.minusYears(1), "700");

        // The invoice list's order is not asserted; sorted puts 本年开票 first before comparing.
        assertEquals(List.of("本年开票", "本年到款"), sorted(nodeNames(getResult("/remind/qyYkFpList?pageSize=1000")), "本年开票"));
        assertEquals(List.of("本年到款"), nodeNames(getResult("/remind/qyYdkList?pageSize=1000")));
    }

    private List<String> sorted(List<String> names, String first) {
        // Puts first ahead of everything and orders the rest naturally, e.g. [本年到款, 本年开票] becomes
        // [本年开票, 本年到款].
        names.sort((a, b) -> a.equals(first) ? -1 : b.equals(first) ? 1 : a.compareTo(b));
        return names;
    }

    @Test
    void assemblyPlantShareCountsTheProjectsInTheStatus() throws Exception {
        String plant = insert("bus_assembly_plant", "name,del_flag,create_time", "总装厂" + tag, 0, today + " 08:00:00");
        // Four projects on the plant: one in status 2 and three in status 1.
        startOrder(project("XMA" + tag, "100", 2), plant);
        startOrder(project("XMB" + tag, "100", 1), plant);
        startOrder(project("XMC" + tag, "100", 1), plant);
        startOrder(project("XMD" + tag, "100", 1), plant);

        // Each entry is a plant; the loop picks this test's plant by id.
        JsonNode plants = getResult("/projectStatistics/queryDepartProjectZz?status=2");
        JsonNode share = null;
        for (JsonNode p : plants) {
            if (plant.equals(p.path("id").asText())) {
                share = p;
            }
        }
        assertEquals("总装厂" + tag, share.path("name").asText());
        // 1 of the plant's 4 projects is in status 2, so the first share figure is 0.25.
        assertEquals("0.25", share.path("num").get(0).asText());

        // The per-plant list filtered by status gives 1 finished and 3 running projects, matching
        // the share above.
        JsonNode finished = getResult("/projectStatistics/qylist?status=2&assemblyPlant=" + plant);
        assertEquals(1, finished.path("total").asInt());
        assertEquals("XMA" + tag, finished.path("records").get(0).path("itemNo").asText());
        JsonNode running = getResult("/projectStatistics/qylist?status=1&assemblyPlant=" + plant);
        assertEquals(3, running.path("total").asInt());
    }

    @Test
    void projectListShowsOnlyProjectsOfTheResponsibleDepartment() throws Exception {
        project("XM" + tag, "1000", 1);
        // A project of department B99 plus the tag, for which the admin holds no responsibility.
        String foreign = insert("bus_product_service", "item_no,name,department_code,project_status,del_flag,create_user",
                "XF" + tag, "别人的项目", "B99" + tag, 1, 0, "someone");
        assertFalse(foreign.isEmpty());

        // Both queries filter on the tag. Only the responsible department's project comes back,
        // and asking for the foreign department by its code gives nothing.
        JsonNode page = getResult("/projectStatistics/list?orgCode=" + orgCode + "&itemNo=" + tag + "&pageSize=100");
        assertEquals(1, page.path("total").asInt());
        assertEquals("XM" + tag, page.path("records").get(0).path("itemNo").asText());
        JsonNode other = getResult("/projectStatistics/list?orgCode=B99" + tag + "&itemNo=" + tag + "&pageSize=100");
        assertEquals(0, other.path("total").asInt());
    }

    @Test
    void yearlyCapitalFlowSumsIncomeAndExpenditureOfTheResponsibleDepartments() throws Exception {
        String year = String.valueOf(today.getYear());
        JsonNode before = getResult("/projectStatistics/queryZjlMonth?monthVal=03");
        // Month 3 rows have credits 1,000 and 500 and debits 250 and 50; the month 4 row must not
        // count. An income difference of 1500 means the credit 1,000, with its grouping comma, is
        // read as 1000, and that rows of both account types are summed.
        insert("bus_capital_detail", "department_code,create_user,import_year,import_month,credit,debit,account_type",
                orgCode, adminId, year, "3", "1,000", "250", "1");
        insert("bus_capital_detail", "department_code,create_user,import_year,import_month,credit,debit,account_type",
                orgCode, adminId, year, "3", "500", "50", "0");
        insert("bus_capital_detail", "department_code,create_user,import_year,import_month,credit,debit,account_type",
                orgCode, adminId, year, "4", "9", "9", "0");

        JsonNode after = getResult("/projectStatistics/queryZjlMonth?monthVal=03");
        // srtotal is the month's income sum and zctotal its expenditure sum: 1000 + 500 and 250 +
        // 50.
        assertEquals(1500.0, after.path("srtotal").asDouble() - before.path("srtotal").asDouble(), 0.001);
        assertEquals(300.0, after.path("zctotal").asDouble() - before.path("zctotal").asDouble(), 0.001);
        JsonNode years = getResult("/projectStatistics/queryZjl");
        // The year of the seeded rows must appear among the years offered.
        assertTrue(years.path("yearList").toString().contains(year));
    }

    @Test
    void departmentProjectsListTheProjectsOfEachDepartmentInCharge() throws Exception {
        // Gives the test org code a department name for the listing.
        insert("sys_depart", "depart_name,org_code", "部门" + tag, orgCode);
        String p = project("XM" + tag, "1000", 1);

        JsonNode departs = getResult("/projectStatistics/queryDepartProject");
        JsonNode mine = null;
        // Picks this test's department by org code; its xm array must hold just the seeded
        // project.
        for (JsonNode d : departs) {
            if (orgCode.equals(d.path("orgCode").asText())) {
                mine = d;
            }
        }
        assertEquals("部门" + tag, mine.path("name").asText());
        assertEquals(1, mine.path("xm").size());
        assertEquals(p, mine.path("xm").get(0).path("id").asText());
    }

    @Test
    void personnelStatisticsCountsTheDepartmentsPeopleWithAndWithoutARunningStage() throws Exception {
        // The department is put in the statistics department config and gets three members: u0, u1
        // and u2, each followed by the tag.
        String depart = insert("sys_depart", "depart_name,org_code", "部门" + tag, orgCode);
        insert("bus_tj_depart_config", "org_code", orgCode);
        for (int k = 0; k < 3; k++) {
            insert("sys_user_depart", "user_id,dep_id", "u" + k + tag, depart);
        }
        String p = project("XM" + tag, "1000", 1);
        // u0 has a stage running today (from 5 days ago to 5 days ahead) and u1 one that ended 5
        // days ago, while u2 has none. So two members are without work (u1, u2) and one is with
        // work (u0).
        insert("bus_division_labour", "project_id,responsible_person,stage,start_time,completion_time",
                p, "u0" + tag, "设计", today.minusDays(5).toString(), today.plusDays(5).toString());
        insert("bus_division_labour", "project_id,responsible_person,stage,start_time,completion_time",
                p, "u1" + tag, "已结束", today.minusDays(50).toString(), today.minusDays(5).toString());

        JsonNode rows = getResult("/projectStatistics/queryPersonnelStatistics");
        // The first row is a header starting with product. Each later row holds the name, then the
        // two counts, with the department id last.
        assertEquals("product", rows.get(0).get(0).asText());
        JsonNode mine = null;
        for (JsonNode r : rows) {
            if (depart.equals(r.get(r.size() - 1).asText())) {
                mine = r;
            }
        }
        assertEquals("部门" + tag, mine.get(0).asText());
        assertEquals("2", mine.get(1).asText(), "without work");
        assertEquals("1", mine.get(2).asText(), "with work");
    }
}
