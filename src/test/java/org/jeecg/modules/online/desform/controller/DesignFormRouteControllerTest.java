/*
 * Walks a form's routes in design_form_route through the REST endpoints in sequence: add, paged
 * list, edit of an existing row, edit that adds a new row, read by id, Excel export, batch delete,
 * import of the exported file and single delete. The rows helper lists one form's routes and
 * returns the page's records, and each step takes its ids from that helper. The export is taken
 * before the batch delete so that the import restores the same two routes.
 */
package org.jeecg.modules.online.desform.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

/** A form's routes (design_form_route): add, list with a query, edit (or add when new), delete, export and import. */
class DesignFormRouteControllerTest extends ServerTestBase {

    @Test
    void keepsTheFormsRoutes() throws Exception {
        String token = adminToken();
        String code = "r" + UUID.randomUUID().toString().substring(0, 8);
        mockMvc.perform(post("/desform/route/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"" + code + "\",\"routePath\":\"/first\"}")).andExpect(jsonPath("$.success").value(true));
        JSONArray rows = rows(token, code);
        assertThat(rows).hasSize(1);
        String id = rows.getJSONObject(0).getString("id");
        // createBy is not in the request body; it is filled in as admin, the user behind the
        // token.
        assertThat(rows.getJSONObject(0).getString("createBy")).isEqualTo("admin");

        // edit changes the row with the id; a route without an id is added
        mockMvc.perform(put("/desform/route/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + id + "\",\"desformCode\":\"" + code + "\",\"routePath\":\"/changed\"}")).andExpect(jsonPath("$.success").value(true));
        // This body has no id, so edit inserts a second route instead of changing one.
        mockMvc.perform(put("/desform/route/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"" + code + "\",\"routePath\":\"/second\"}")).andExpect(jsonPath("$.success").value(true));
        assertThat(rows(token, code).stream().map(r -> ((JSONObject) r).getString("routePath"))).containsExactlyInAnyOrder("/changed", "/second");
        mockMvc.perform(get("/desform/route/queryById").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.result.routePath").value("/changed"));

        // The exported workbook bytes are held in memory; after the batch delete they are the only
        // copy of the two routes.
        byte[] xls = mockMvc.perform(get("/desform/route/exportXls").header("X-Access-Token", token).param("desformCode", code))
                .andReturn().getResponse().getContentAsByteArray();
        // The current ids are joined into one comma-separated parameter, for example "id1,id2" for
        // the two routes.
        mockMvc.perform(delete("/desform/route/deleteBatch").header("X-Access-Token", token)
                .param("ids", String.join(",", rows(token, code).stream().map(r -> ((JSONObject) r).getString("id")).toArray(String[]::new))))
                .andExpect(jsonPath("$.success").value(true));
        assertThat(rows(token, code)).isEmpty();

        // The import sends no form code; the list for the same code still shows both paths again,
        // so the code comes back from the exported rows.
        mockMvc.perform(multipart("/desform/route/importExcel").file(new MockMultipartFile("file", "routes.xls", null, xls))
                .header("X-Access-Token", token)).andExpect(jsonPath("$.success").value(true));
        assertThat(rows(token, code).stream().map(r -> ((JSONObject) r).getString("routePath"))).containsExactlyInAnyOrder("/changed", "/second");
        // Whichever row is listed first is deleted; either choice leaves exactly one.
        String oneId = rows(token, code).getJSONObject(0).getString("id");
        mockMvc.perform(delete("/desform/route/delete").header("X-Access-Token", token).param("id", oneId)).andExpect(jsonPath("$.success").value(true));
        assertThat(rows(token, code)).hasSize(1);
    }

    /**
     * The list is paged, so the rows sit under result.records.
     */
    private JSONArray rows(String token, String code) throws Exception {
        String body = mockMvc.perform(get("/desform/route/list").header("X-Access-Token", token).param("desformCode", code))
                .andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body).getJSONObject("result").getJSONArray("records");
    }
}
