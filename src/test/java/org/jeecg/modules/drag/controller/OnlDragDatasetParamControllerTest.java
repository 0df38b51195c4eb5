/*
 * Exercises the data-set parameter routes on their own. Three parameters are added under a random
 * head id for which no data-set head row is created. They are found by head and by name fragment,
 * one is edited and read back by id, and all are removed by a single and a batch delete. Every
 * list call filters by that head id, so the counts reflect only this run's rows.
 */
package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.RequestBuilder;

/** The query parameters of the dashboards' data sets (/drag/onlDragDatasetParam). */
class OnlDragDatasetParamControllerTest extends ServerTestBase {

    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    /**
     * With name null the list is filtered by head alone; with "cit" it matches city as a fragment.
     */
    private JSONArray list(String token, String head, String name) throws Exception {
        return call(get("/drag/onlDragDatasetParam/list").header("X-Access-Token", token).param("headId", head).param("paramName", name))
                .getJSONObject("result").getJSONArray("records");
    }

    /**
     * Every parameter is added with paramValue "1"; the response is not checked, and the list
     * counts show the effect instead.
     */
    private void add(String token, String head, String name) throws Exception {
        JSONObject param = new JSONObject();
        param.put("headId", head);
        param.put("paramName", name);
        param.put("paramValue", "1");
        call(post("/drag/onlDragDatasetParam/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(param.toJSONString()));
    }

    @Test
    void theParametersOfADataSetAreAddedFoundEditedAndDeleted() throws Exception {
        String token = adminToken();
        String head = UUID.randomUUID().toString().replace("-", "");
        add(token, head, "city");
        add(token, head, "year");
        add(token, head, "month");
        assertEquals(3, list(token, head, null).size());

        JSONObject city = list(token, head, "cit").getJSONObject(0);
        assertEquals("city", city.getString("paramName"));
        // The edit sends back the whole listed row with only paramValue changed, and queryById
        // then shows the new value.
        city.put("paramValue", "beijing");
        call(post("/drag/onlDragDatasetParam/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(city.toJSONString()));
        assertEquals("beijing", call(get("/drag/onlDragDatasetParam/queryById").header("X-Access-Token", token).param("id", city.getString("id")))
                .getJSONObject("result").getString("paramValue"));

        call(delete("/drag/onlDragDatasetParam/delete").header("X-Access-Token", token).param("id", city.getString("id")));
        JSONArray left = list(token, head, null);
        assertEquals(2, left.size());
        // The two remaining ids are joined with a comma into one ids parameter.
        call(delete("/drag/onlDragDatasetParam/deleteBatch").header("X-Access-Token", token)
                .param("ids", left.getJSONObject(0).getString("id") + "," + left.getJSONObject(1).getString("id")));
        assertEquals(0, list(token, head, null).size());
    }
}
