/*
 * Runs one life cycle against seven record routes, each CSV row giving a route, a text field to
 * filter on, extra JSON for the add body and the HTTP method its delete routes take. The cycle
 * adds a row, exports the rows matching the filter as a workbook, imports it back over the
 * server's real port to double them, edits and deletes the original, then batch-deletes the copy.
 * Two more tests cover the layer-field add that splits comma lists and the role-catalog save that
 * is given the previous selection.
 */
package org.jeecg.modules.gis.lochistory.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/** The map records controllers (location history, analysis config, topics, role catalogs, query fields, queries, layer fields): add, list with a query, export and import, edit, delete. */
class GisRecordsControllersTest extends ServerTestBase {

    /**
     * The last column is the method for delete and deleteBatch: POST for the layer-field routes,
     * DELETE for the others.
     */
    @ParameterizedTest
    @CsvSource({
        "/gis.lochistory/locHistory, userId, '\"lng\":113.25,\"lat\":23.1', DELETE",
        "/Geoanalysisconfig/geoanalysisconfig, mtablename, '\"atableename\":\"dltb\",\"afieldename\":\"dlmc\"', DELETE",
        "/topicManage/topicsConfig, topicname, '\"topicid\":\"T1\"', DELETE",
        "/resManager.roleRescatalog/roleRescatalog, roleId, '\"rescatalogId\":\"c1\"', DELETE",
        "/commonQueryConfig/commonQueryConfig, tablealias, '\"fldname\":\"DKMC\",\"showorder\":1', DELETE",
        "/querymanage/querymanage, name, '\"tablename\":\"dltb\"', DELETE",
        "/resManager.fields/layerfields, layername, '\"name\":\"dlmc\",\"alias\":\"地类名称\",\"xh\":1', POST",
    })
    void addListExportImportEditDelete(String route, String field, String more, String deleteMethod) throws Exception {
        String token = adminToken();
        // A random value in the filter field makes this run's rows the only matches, so each total
        // counts just them.
        String value = "T" + UUID.randomUUID().toString().substring(0, 12);
        // The add body joins the filter field with the row's extra fields into one JSON object.
        mockMvc.perform(post(route + "/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"" + field + "\":\"" + value + "\"," + more + "}"))
                .andExpect(jsonPath("$.success", is(true)));
        String list = mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value))
                .andExpect(jsonPath("$.result.total", is(1)))
                .andReturn().getResponse().getContentAsString();
        // The single record's id, used for edit, delete and the final queryById.
        String id = JsonPath.read(list, "$.result.records[0].id");

        // The workbook holds only the row matching the filter, so importing it adds one copy and
        // the total becomes 2.
        byte[] workbook = mockMvc.perform(get(route + "/exportXls").header("X-Access-Token", token).param(field, value))
                .andReturn().getResponse().getContentAsByteArray();
        importOverHttp(route, token, workbook);
        mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value))
                .andExpect(jsonPath("$.result.total", is(2)));

        // Edit sends only id and the filter field with E appended, so queryById then finds value
        // followed by E.
        mockMvc.perform(post(route + "/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + id + "\",\"" + field + "\":\"" + value + "E\"}"))
                .andExpect(jsonPath("$.success", is(true)));
        mockMvc.perform(get(route + "/queryById").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.result." + field, is(value + "E")));

        mockMvc.perform(request(HttpMethod.valueOf(deleteMethod), route + "/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success", is(true)));
        // Once the original is deleted, the first record listed for the value is the imported
        // copy.
        String copy = JsonPath.read(mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value))
                .andReturn().getResponse().getContentAsString(), "$.result.records[0].id");
        mockMvc.perform(request(HttpMethod.valueOf(deleteMethod), route + "/deleteBatch").header("X-Access-Token", token).param("ids", copy))
                .andExpect(jsonPath("$.success", is(true)));
        // queryById on a deleted id answers success false.
        mockMvc.perform(get(route + "/queryById").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success", is(false)));
        // Both rows are gone, so the filter matches none.
        mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value))
                .andExpect(jsonPath("$.result.total", is(0)));
    }

    /** Names and aliases given as lists add one row each, numbered on from xh. */
    @Test
    void layerFieldsAddedAsListsAreNumberedInOrder() throws Exception {
        String token = adminToken();
        String layer = "L" + UUID.randomUUID().toString().substring(0, 12);
        // Names a,b,c with aliases 甲,乙,丙 and xh 5 give three rows numbered 5, 6 and 7, so c gets
        // 7.
        mockMvc.perform(post("/resManager.fields/layerfields/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"layername\":\"" + layer + "\",\"name\":\"a,b,c\",\"alias\":\"甲,乙,丙\",\"xh\":5}"))
                .andExpect(jsonPath("$.success", is(true)));
        // Sorted ascending by xh, records[2] is the last of the three.
        mockMvc.perform(get("/resManager.fields/layerfields/list").header("X-Access-Token", token).param("layername", layer)
                        .param("column", "xh").param("order", "asc"))
                .andExpect(jsonPath("$.result.total", is(3)))
                .andExpect(jsonPath("$.result.records[2].name", is("c")))
                .andExpect(jsonPath("$.result.records[2].alias", is("丙")))
                .andExpect(jsonPath("$.result.records[2].xh", is(7)));
    }

    /** Saving a role's catalogs grants the new ones and takes back those no longer chosen. */
    @Test
    void roleCatalogsFollowTheChosenSet() throws Exception {
        String token = adminToken();
        String role = "R" + UUID.randomUUID().toString().substring(0, 12);
        // The first save picks a and b with nothing chosen before.
        save(token, role, "a,b", "");
        // The second picks b and c with a,b as the last selection, so a is taken back and c
        // granted, leaving b and c.
        save(token, role, "b,c", "a,b");
        mockMvc.perform(get("/resManager.roleRescatalog/roleRescatalog/queryRoleRescatalog").header("X-Access-Token", token).param("roleId", role))
                .andExpect(jsonPath("$.result.length()", is(2)))
                .andExpect(jsonPath("$.result", org.hamcrest.Matchers.containsInAnyOrder("b", "c")));
    }

    /**
     * resCatalogIds is the new selection and lastRescatalogIds the one it replaces, both
     * comma-separated.
     */
    private void save(String token, String role, String ids, String last) throws Exception {
        mockMvc.perform(post("/resManager.roleRescatalog/roleRescatalog/saveRoleRescatalog").header("X-Access-Token", token)
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"roleId\":\"" + role + "\",\"resCatalogIds\":\"" + ids + "\",\"lastRescatalogIds\":\"" + last + "\"}"))
                .andExpect(jsonPath("$.success", is(true)));
    }

    /**
     * Posts the workbook as multipart to the running server rather than through MockMvc, and
     * asserts success true, showing the reply if not.
     */
    private void importOverHttp(String route, String token, byte[] workbook) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Access-Token", token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The anonymous subclass gives the part a file name; a plain ByteArrayResource has none,
        // and the part would then carry no filename.
        form.add("file", new ByteArrayResource(workbook) {
            @Override
            public String getFilename() {
                return "rows.xls";
            }
        });
        String reply = new RestTemplate().postForObject("http://127.0.0.1:" + port + route + "/importExcel",
                new HttpEntity<>(form, headers), String.class);
        assertEquals(Boolean.TRUE, JsonPath.read(reply, "$.success"), reply);
    }
}
