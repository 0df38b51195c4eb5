/*
 * One parameterized test runs the same life cycle on seven record routes. It adds a row with a
 * random value in a key field plus one more field, finds it by that value, exports it to a
 * workbook and imports the workbook back, which leaves two matching rows. It then edits the first
 * row, deletes it, deletes the imported copy with the batch route and checks nothing is left. The
 * export and every other call go through MockMvc, but the import goes through importOverHttp to
 * the running server.
 */
package org.jeecg.modules.jobCar.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;

import java.util.UUID;

import org.jeecg.ServerTestBase;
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

/** The job-board records controllers (cars, checks, payments, houses, prices, postings): add, list with a query, export and import, edit, delete. */
class JobRecordsControllersTest extends ServerTestBase {

    /**
     * Each row gives the route prefix, the field searched on, an extra JSON pair (single-quoted so
     * its inner comma stays in one column) and the HTTP method used for both deletes.
     */
    @ParameterizedTest
    @CsvSource({
        "/jobCar/jobCar, carNo, '\"carType\":\"SUV\"', DELETE",
        "/jobCheck/jobCheck, name, '\"card\":\"110101199001011234\"', DELETE",
        "/jobCheckCar/jobCheckCar, carNo, '\"state\":\"0\"', DELETE",
        "/jobCheckPay/jobCheckPay, memberId, '\"money\":9.9', DELETE",
        "/jobHouse/jobHouse, title, '\"content\":\"two rooms\"', DELETE",
        "/jobPrice/jobPrice, title, '\"price\":120.5', DELETE",
        "/jobRelease/jobRelease, title, '\"content\":\"driver wanted\"', DELETE",
    })
    void addListExportImportEditDelete(String route, String field, String more, String deleteMethod) throws Exception {
        String token = adminToken();
        // The value is T plus the first 12 characters of a UUID, hyphen included, e.g.
        // T1b4e2ac0-7d3, so only this run's rows match.
        String value = "T" + UUID.randomUUID().toString().substring(0, 12);
        mockMvc.perform(post(route + "/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"" + field + "\":\"" + value + "\"," + more + "}"))
                .andExpect(jsonPath("$.success", is(true)));
        // A total of 1 shows the search by value finds only the new row.
        String list = mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value))
                .andExpect(jsonPath("$.result.total", is(1)))
                .andReturn().getResponse().getContentAsString();
        String id = JsonPath.read(list, "$.result.records[0].id");

        // The export is filtered by the same value, so the workbook should hold just this row.
        byte[] workbook = mockMvc.perform(get(route + "/exportXls").header("X-Access-Token", token).param(field, value))
                .andReturn().getResponse().getContentAsByteArray();
        importOverHttp(route, token, workbook);
        // A total of 2 shows the import adds a new row instead of updating the exported one.
        mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value))
                .andExpect(jsonPath("$.result.total", is(2)));

        // The edit changes the key field to value plus E.
        mockMvc.perform(post(route + "/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + id + "\",\"" + field + "\":\"" + value + "E\"}"))
                .andExpect(jsonPath("$.success", is(true)));
        mockMvc.perform(get(route + "/queryById").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.result." + field, is(value + "E")));

        mockMvc.perform(request(HttpMethod.valueOf(deleteMethod), route + "/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success", is(true)));
        // With the original deleted, the first row found by the value is the imported copy.
        String copy = JsonPath.read(mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value))
                .andReturn().getResponse().getContentAsString(), "$.result.records[0].id");
        mockMvc.perform(request(HttpMethod.valueOf(deleteMethod), route + "/deleteBatch").header("X-Access-Token", token).param("ids", copy))
                .andExpect(jsonPath("$.success", is(true)));
        // The deleted id is no longer found, so the reply reports success false.
        mockMvc.perform(get(route + "/queryById").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success", is(false)));
        mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value))
                .andExpect(jsonPath("$.result.total", is(0)));
    }

    /**
     * Posts the workbook as a multipart form to the server listening on port and asserts that the
     * reply reports success.
     */
    private void importOverHttp(String route, String token, byte[] workbook) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Access-Token", token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // getFilename is overridden so the part is sent as a file named rows.xls rather than as
        // plain bytes with no name.
        form.add("file", new ByteArrayResource(workbook) {
            @Override
            public String getFilename() {
                return "rows.xls";
            }
        });
        String reply = new RestTemplate().postForObject("http://127.0.0.1:" + port + route + "/importExcel",
                new HttpEntity<>(form, headers), String.class);
        // The whole reply is passed as the failure message, so a refused import shows why.
        assertEquals(Boolean.TRUE, JsonPath.read(reply, "$.success"), reply);
    }
}
