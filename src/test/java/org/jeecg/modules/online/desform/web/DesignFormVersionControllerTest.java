/*
 * Drives the form design version endpoints through MockMvc against a form row inserted directly
 * with the mapper. Two versions are saved, with a different design JSON stored in between. The
 * test then checks the list, a rollback that copies version 1's design back onto the form, a
 * remarks edit that keeps the version number, single and batch deletes, and the numbering after a
 * delete. create and rows wrap the create and list calls, and the mapper removes the form row at
 * the end.
 */
package org.jeecg.modules.online.desform.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/** A form's design versions: created (numbered from 1 per form), listed, remarks edited, the form rolled back, deleted. */
class DesignFormVersionControllerTest extends ServerTestBase {

    @Autowired
    DesignFormMapper designFormMapper;

    @Test
    void keepsAndRestoresTheFormsVersions() throws Exception {
        String token = adminToken();
        // A random eight-character suffix keeps the code unique, so only this run's versions are
        // listed.
        String code = "v" + UUID.randomUUID().toString().substring(0, 8);
        DesignForm form = new DesignForm();
        form.setDesformCode(code);
        form.setDesformName("版本表单");
        form.setDesformDesignJson("{\"list\":[],\"step\":1}");
        designFormMapper.insert(form);

        create(token, code, "first");
        // The design changes from "step":1 to "step":2 between the two snapshots, giving the
        // rollback a visible difference.
        form.setDesformDesignJson("{\"list\":[],\"step\":2}");
        designFormMapper.updateById(form);
        create(token, code, "second");
        JSONArray rows = rows(token, code);
        assertThat(rows.stream().map(r -> ((JSONObject) r).getInteger("version"))).containsExactlyInAnyOrder(1, 2);
        JSONObject first = rows.stream().map(r -> (JSONObject) r).filter(r -> r.getInteger("version") == 1).findFirst().get();
        assertThat(first.getString("remarks")).isEqualTo("first");

        // Rolling back to version 1 must write "step":1 over the form's current "step":2 design.
        mockMvc.perform(put("/desform/version/rollback").header("X-Access-Token", token).param("id", first.getString("id")))
                .andExpect(jsonPath("$.success").value(true));
        assertThat(designFormMapper.selectById(form.getId()).getDesformDesignJson()).contains("\"step\":1");

        mockMvc.perform(put("/desform/version/update").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"remarks\":\"kept\"}")).andExpect(jsonPath("$.message").value("ID不能为空"));
        // The body also sends "version":9, yet the read below expects 1, so the update changes the
        // remarks but not the number.
        mockMvc.perform(put("/desform/version/update").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + first.getString("id") + "\",\"remarks\":\"kept\",\"version\":9}")).andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/desform/version/queryById").header("X-Access-Token", token).param("id", first.getString("id")))
                .andExpect(jsonPath("$.result.remarks").value("kept")).andExpect(jsonPath("$.result.version").value(1));
        mockMvc.perform(delete("/desform/version/deleteById").header("X-Access-Token", token).param("id", first.getString("id")))
                .andExpect(jsonPath("$.success").value(true));
        assertThat(rows(token, code)).hasSize(1);
        // the next number follows the highest one left
        create(token, code, "third");
        // Version 2 was the only one left, so the third create gets 3.
        assertThat(rows(token, code).stream().map(r -> ((JSONObject) r).getInteger("version"))).containsExactlyInAnyOrder(2, 3);
        // All remaining ids, taken from a fresh list call, go into one comma-joined "ids"
        // parameter.
        mockMvc.perform(delete("/desform/version/deleteBatchById").header("X-Access-Token", token)
                .param("ids", String.join(",", rows(token, code).stream().map(r -> ((JSONObject) r).getString("id")).toArray(String[]::new))))
                .andExpect(jsonPath("$.success").value(true));
        assertThat(rows(token, code)).isEmpty();
        designFormMapper.deleteById(form.getId());
    }

    /**
     * Posts a snapshot of the form's current design for the given code, with the remarks in a JSON
     * body, and fails the test unless success is true.
     */
    private void create(String token, String code, String remarks) throws Exception {
        mockMvc.perform(post("/desform/version/create").header("X-Access-Token", token).param("desformCode", code)
                .contentType(MediaType.APPLICATION_JSON).content("{\"remarks\":\"" + remarks + "\"}")).andExpect(jsonPath("$.success").value(true));
    }

    /**
     * Returns the "records" array of the list response for one form code; the list call itself
     * must succeed.
     */
    private JSONArray rows(String token, String code) throws Exception {
        String body = mockMvc.perform(get("/desform/version/list").header("X-Access-Token", token).param("desformCode", code))
                .andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body).getJSONObject("result").getJSONArray("records");
    }
}
