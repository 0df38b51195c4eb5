/*
 * Tests the aggregation tables under /drag/onlDragTableRelation, whose records belong to the app
 * named in the X-Low-App-ID header. Each test uses a fresh random UUID as its app id, so list
 * counts see only the rows that test added. The first test adds two records and lists them by app
 * and by a fragment of their name, then edits one, deletes it and expects a later lookup to fail.
 * The second shows how getFields derives a field list from the JSON strings stored in
 * relationForms, headerFields and calculateFields.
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

/** The dashboards' aggregation tables (/drag/onlDragTableRelation). */
class OnlDragTableRelationControllerTest extends ServerTestBase {

    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    /**
     * The app comes from the header, not the body; the answer's result is the saved record with
     * its id.
     */
    private JSONObject add(String token, String app, JSONObject relation) throws Exception {
        return call(post("/drag/onlDragTableRelation/add").header("X-Access-Token", token).header("X-Low-App-ID", app)
                .contentType(MediaType.APPLICATION_JSON).content(relation.toJSONString())).getJSONObject("result");
    }

    /**
     * The list is paged, so the records array sits inside result; with a null name the tests
     * expect all of the app's records.
     */
    private JSONArray list(String token, String app, String name) throws Exception {
        return call(get("/drag/onlDragTableRelation/list").header("X-Access-Token", token).header("X-Low-App-ID", app)
                .param("aggregationName", name)).getJSONObject("result").getJSONArray("records");
    }

    @Test
    void anAggregationTableIsAddedToItsAppFoundEditedAndDeleted() throws Exception {
        String token = adminToken();
        String app = UUID.randomUUID().toString();
        add(token, app, new JSONObject().fluentPut("aggregationName", "orders by city"));
        add(token, app, new JSONObject().fluentPut("aggregationName", "stock"));
        assertEquals(2, list(token, app, null).size());
        // A different app id sees none of these records, so the list is scoped by the header.
        assertEquals(0, list(token, UUID.randomUUID().toString(), null).size());

        // The fragment "by ci" matches inside "orders by city", so the name filter is a substring
        // match.
        JSONObject orders = list(token, app, "by ci").getJSONObject(0);
        assertEquals("orders by city", orders.getString("aggregationName"));
        // lowAppId was filled from the header on add, and delFlag starts at 0.
        assertEquals(app, orders.getString("lowAppId"));
        assertEquals(0, orders.getIntValue("delFlag"));
        orders.put("aggregationDesc", "orders per city");
        // The whole listed record is sent back with one field changed.
        call(post("/drag/onlDragTableRelation/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(orders.toJSONString()));
        assertEquals("orders per city", call(get("/drag/onlDragTableRelation/queryById").header("X-Access-Token", token)
                .param("id", orders.getString("id"))).getJSONObject("result").getString("aggregationDesc"));

        // After the delete one record remains listed, and a lookup of the deleted id answers code
        // 500.
        call(delete("/drag/onlDragTableRelation/delete").header("X-Access-Token", token).param("id", orders.getString("id")));
        assertEquals(1, list(token, app, null).size());
        assertEquals(500, call(get("/drag/onlDragTableRelation/queryById").header("X-Access-Token", token)
                .param("id", orders.getString("id"))).getIntValue("code"));
    }

    @Test
    void theFieldsOfAnAggregationAreItsHeaderFieldsTitledAndItsFormulasAsNumbers() throws Exception {
        String token = adminToken();
        // The form offers two options: "city" of type text and "amount" of type number.
        JSONObject form = new JSONObject().fluentPut("fieldOptions", new JSONArray()
                .fluentAdd(new JSONObject().fluentPut("value", "city").fluentPut("type", "text"))
                .fluentAdd(new JSONObject().fluentPut("value", "amount").fluentPut("type", "number")));
        // The three nested values are stored as JSON strings. The header "City" has the value
        // "city-orders" and is expected to take the type "text" of the "city" option; the formula
        // "Average" has id "f1".
        JSONObject relation = new JSONObject().fluentPut("aggregationName", "fields")
                .fluentPut("relationForms", new JSONObject().fluentPut("formList", new JSONArray().fluentAdd(form)).toJSONString())
                .fluentPut("headerFields", new JSONArray().fluentAdd(new JSONObject().fluentPut("name", "City").fluentPut("value", "city-orders")).toJSONString())
                .fluentPut("calculateFields", new JSONArray().fluentAdd(new JSONObject().fluentPut("name", "Average").fluentPut("id", "f1")).toJSONString());
        String id = add(token, UUID.randomUUID().toString(), relation).getString("id");

        // Two fields come back, the header first and the formula second; the amount option does
        // not appear on its own.
        JSONArray fields = call(get("/drag/onlDragTableRelation/getFields/" + id).header("X-Access-Token", token)).getJSONArray("result");
        assertEquals(2, fields.size());
        assertEquals("City", fields.getJSONObject(0).getString("title"));
        assertEquals("text", fields.getJSONObject(0).getString("type"));
        assertEquals("f1", fields.getJSONObject(1).getString("value"));
        // A formula's value is its id, and its type is "number" whatever form options exist.
        assertEquals("number", fields.getJSONObject(1).getString("type"));
    }
}
