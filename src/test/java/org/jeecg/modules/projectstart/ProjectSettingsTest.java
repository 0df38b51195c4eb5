/*
 * Checks dictionary items, department responsibility, the region map and the stored map picture
 * through their endpoints. Rows that no endpoint here writes are seeded with JdbcTemplate. Each
 * test instance draws a 10-character tag that goes into every name, code and id it writes, and
 * removeTheTestRows deletes by those tagged values after each test. Child rows are deleted before
 * their parents, for example dictionary items before their dictionary. The call and add helpers
 * add the admin token, write request bodies as JSON and read answers as Jackson trees.
 */
package org.jeecg.modules.projectstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The settings the project pages rest on: the module's dictionaries and the texts they give the
 * printed forms, who is responsible for which department, and the regions of the assembly
 * plants with the start orders and people counted on the map.
 */
class ProjectSettingsTest extends ServerTestBase {

    /**
     * Seeds the rows the tested endpoints read but don't create, reads generated ids back, and
     * removes the tagged rows after each test.
     */
    @Autowired
    private JdbcTemplate jdbc;

    private final ObjectMapper json = new ObjectMapper();

    /**
     * JUnit creates a new instance for each test method, so each test gets its own tag. For
     * example, the tag abcdef0123 gives org code A01Sabcdef0123, region code Rabcdef0123 and
     * project id pabcdef0123.
     */
    private final String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    private final String orgCode = "A01S" + tag;

    /**
     * Runs after every test, including failed ones. Each statement only matches rows carrying this
     * tag, so tables that the test never touched lose nothing.
     */
    @AfterEach
    void removeTheTestRows() {
        // Items are found through their dictionary's id, so they must be deleted while the
        // dictionary row still exists for the subquery to match.
        jdbc.update("delete from bus_dict_item where dict_id in (select id from bus_dict where dict_name = ?)", "字典" + tag);
        jdbc.update("delete from bus_dict where dict_name = ?", "字典" + tag);
        jdbc.update("delete from bus_user_responsible_department where org_code = ?", orgCode);
        jdbc.update("delete from sys_depart where org_code = ?", orgCode);
        jdbc.update("delete from bus_product_service where department_code = ?", orgCode);
        jdbc.update("delete from bus_start_order where department_code = ?", orgCode);
        jdbc.update("delete from bus_division_labour where project_id = ?", "p" + tag);
        jdbc.update("delete from bus_assembly_plant where regional_management_code = ?", "R" + tag);
        jdbc.update("delete from bus_regional_management where code = ?", "R" + tag);
    }

    /**
     * Adds the admin token and parses the UTF-8 answer; the HTTP status is not checked.
     */
    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        return json.readTree(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Serialises the map with Jackson and posts it as JSON to the given path.
     */
    private JsonNode add(String path, Object body) throws Exception {
        return call(post(path).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body)));
    }

    @Test
    void dictionaryItemsComeInTheirOrderAndNameTheCodesOfThePrintedForm() throws Exception {
        // The dictionary's id is assigned by the server, so it is read back by the tagged name
        // before items can refer to it.
        add("/bus/dict/add", Map.of("dictCode", "review_conclusion", "dictName", "字典" + tag));
        String dictId = call(get("/bus/dict/list").param("dictName", "字典" + tag)).path("result").path("records").get(0)
                .path("id").asText();
        // The item with xh 2 is added before the one with xh 1. The expected answer lists xh 1
        // first, so the options come sorted by xh rather than in insert order, each as a title and
        // value pair.
        add("/bus/dictItem/add", Map.of("dictId", dictId, "dictCode", "b" + tag, "dictName", "不通过", "xh", 2));
        add("/bus/dictItem/add", Map.of("dictId", dictId, "dictCode", "a" + tag, "dictName", "通过", "xh", 1));

        JsonNode options = call(get("/bus/dictItem/queryBusDictItemMapByDictId").param("dictId", dictId)).path("result");
        assertEquals("[{\"title\":\"通过\",\"value\":\"a" + tag + "\"},{\"title\":\"不通过\",\"value\":\"b" + tag + "\"}]",
                options.toString());

        // The project is inserted directly with the b code in review_conclusion. queryPrintById
        // must return that item's dictName in place of the code.
        jdbc.update("insert into bus_product_service (id, item_no, name, department_code, review_conclusion, del_flag)"
                + " values (?, ?, ?, ?, ?, 0)", "p" + tag, "XM" + tag, "项目" + tag, orgCode, "b" + tag);
        JsonNode printed = call(get("/busProductService/queryPrintById").param("id", "p" + tag)).path("result");
        assertEquals("不通过", printed.path("reviewConclusion").asText());
    }

    @Test
    void aUserIsMadeResponsibleForADepartmentOnce() throws Exception {
        // The department is seeded by SQL with its own id d plus tag. The link names only the org
        // code, yet the list reports the department's id as departId.
        jdbc.update("insert into sys_depart (id, depart_name, org_code) values (?, ?, ?)", "d" + tag, "部门" + tag, orgCode);
        Map<String, String> link = Map.of("userId", "u" + tag, "orgCode", orgCode);
        assertTrue(add("/busUserResponsibleDepartment/add", link).path("success").asBoolean());
        // The same user and org code posted a second time must be refused with the duplicate
        // message, and the list below must still hold a single link.
        JsonNode again = add("/busUserResponsibleDepartment/add", link);
        assertFalse(again.path("success").asBoolean());
        assertEquals("不可重复添加！", again.path("message").asText());

        JsonNode page = call(get("/busUserResponsibleDepartment/list").param("userId", "u" + tag)).path("result");
        assertEquals(1, page.path("total").asInt());
        assertEquals("d" + tag, page.path("records").get(0).path("departId").asText());
    }

    @Test
    void theMapCountsStartOrdersAndNamesThePeopleOfEachRegion() throws Exception {
        // Makes the admin responsible for the test department before the map data is built. The
        // same link is removed by id at the end of the test, and the after-each step would also
        // remove it by org code.
        jdbc.update("insert into bus_user_responsible_department (id, user_id, org_code) values (?, ?, ?)",
                tag, sysBaseAPI.getUserByName(ADMIN).getId(), orgCode);
        // xzVal and yzVal are the region's two coordinates. queryCodeByWz later finds the region
        // by both values joined with a comma, 11 plus tag then ,22.
        add("/busRegionalManagement/add", Map.of("code", "R" + tag, "name", "区域" + tag, "xzVal", "11" + tag, "yzVal", "22"));
        add("/busAssemblyPlant/add", Map.of("name", "总装厂" + tag, "regionalManagementCode", "R" + tag));
        // The plant's id is generated on add and is needed because the start order refers to its
        // plant by id.
        String plant = jdbc.queryForObject("select id from bus_assembly_plant where regional_management_code = ?", String.class, "R" + tag);
        assertTrue(call(get("/busAssemblyPlant/queryAll")).toString().contains("总装厂" + tag));
        jdbc.update("insert into bus_product_service (id, item_no, name, department_code, del_flag) values (?, ?, ?, ?, 0)",
                "p" + tag, "XM" + tag, "项目" + tag, orgCode);
        // One start order in the region's plant, plus a division-of-labour row for the same
        // project that names the admin as the responsible person for the stage given.
        jdbc.update("insert into bus_start_order (id, project_id, assembly_plant, department_code) values (?, ?, ?, ?)",
                "s" + tag, "p" + tag, plant, orgCode);
        jdbc.update("insert into bus_division_labour (id, project_id, responsible_person, stage) values (?, ?, ?, ?)",
                "l" + tag, "p" + tag, sysBaseAPI.getUserByName(ADMIN).getId(), "总装");

        // queryBjd answers with all regions, so the test's region is picked by its code. Its num
        // counts the start orders of its plants, 1 here. If the code were missing, region stays
        // null and the assert throws.
        JsonNode region = null;
        for (JsonNode r : call(get("/busRegionalManagement/queryBjd")).path("result")) {
            if (("R" + tag).equals(r.path("code").asText())) {
                region = r;
            }
        }
        assertEquals(1, region.path("num").asInt());
        // The answer string comes back in message. Each person is written as login name, two
        // spaces, real name, two spaces and a newline; here the admin is the only person.
        String people = call(get("/busRegionalManagement/queryCodeByWz").param("echartsWz", "11" + tag + ",22")).path("message").asText();
        assertEquals(ADMIN + "  " + sysBaseAPI.getUserByName(ADMIN).getRealname() + "  \n", people);
        jdbc.update("delete from bus_user_responsible_department where id = ?", tag);
    }

    @Test
    void theMapPictureIsStoredOnceAndReplaced() throws Exception {
        // saveDt is called with two different paths. queryPicPath must return the later one, and a
        // table count of 1 shows the second call replaced the stored row rather than adding
        // another; this relies on the table holding no other rows.
        call(get("/busAssemblyPlant/saveDt").param("filePath", "map/a" + tag + ".png"));
        assertEquals("map/a" + tag + ".png", call(get("/busRegionalManagement/queryPicPath")).path("result").asText());
        call(get("/busAssemblyPlant/saveDt").param("filePath", "map/b" + tag + ".png"));
        assertEquals("map/b" + tag + ".png", call(get("/busRegionalManagement/queryPicPath")).path("result").asText());
        assertEquals(1, jdbc.queryForObject("select count(*) from bus_assembly_plant_map", Integer.class));
    }
}
