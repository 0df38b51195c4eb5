/*
 * Checks a form's chart configs: two public charts are saved and numbered, one is copied, the
 * other is made private, and the first is removed. Each group of steps is verified through the
 * list helper, which re-reads the charts for the random form code. The ids found in the first
 * listing are reused by the copy, type change and removal.
 */
package org.jeecg.modules.online.desform.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** A form list's charts (Mongo, the in-process stand-in): added, numbered, copied, switched, listed and removed. */
class DesignFormListChartConfigControllerTest extends ServerTestBase {

    @Test
    void keepsTheFormsCharts() throws Exception {
        String token = adminToken();
        String code = "c" + UUID.randomUUID().toString().substring(0, 8);
        // The charts are saved in the order p1 then p2, so the sequence numbers expected below are
        // 1 and 2.
        for (String chart : new String[] {"p1", "p2"}) {
            mockMvc.perform(post("/desform/chart/save").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"designFormCode\":\"" + code + "\",\"chartId\":\"" + chart + "\",\"type\":\"public\"}"))
                    .andExpect(jsonPath("$.success").value(true));
        }
        JSONArray charts = list(token, code);
        assertThat(charts).hasSize(2);
        // Charts are picked by chartId, not by position, because nothing asserted here fixes the
        // order of the list.
        JSONObject first = charts.stream().map(JSONObject.class::cast).filter(c -> "p1".equals(c.getString("chartId"))).findFirst().get();
        JSONObject second = charts.stream().map(JSONObject.class::cast).filter(c -> "p2".equals(c.getString("chartId"))).findFirst().get();
        assertThat(first.getInteger("seq")).isEqualTo(1);
        assertThat(second.getInteger("seq")).isEqualTo(2);

        // The copy keeps p1's chartId and takes the next number after 1 and 2, so p1 then appears
        // twice, with seq 1 and 3.
        mockMvc.perform(post("/desform/chart/copy").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + first.getString("id") + "\"}")).andExpect(jsonPath("$.success").value(true));
        charts = list(token, code);
        // Three rows means the copy is a new row, not a change to p1.
        assertThat(charts).hasSize(3);
        assertThat(charts.stream().map(JSONObject.class::cast).filter(c -> "p1".equals(c.getString("chartId")))
                .map(c -> c.getInteger("seq"))).containsExactlyInAnyOrder(1, 3);

        // a private chart is listed to its creator only: the admin still sees it
        mockMvc.perform(post("/desform/chart/updateType").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + second.getString("id") + "\",\"type\":\"private\"}")).andExpect(jsonPath("$.success").value(true));
        // Only the original p1 is removed; its copy and p2 remain, which is why two rows are
        // expected.
        mockMvc.perform(delete("/desform/chart/remove").header("X-Access-Token", token).param("id", first.getString("id")))
                .andExpect(jsonPath("$.success").value(true));
        charts = list(token, code);
        assertThat(charts).hasSize(2);
        assertThat(charts.stream().map(JSONObject.class::cast).filter(c -> "p2".equals(c.getString("chartId")))
                .map(c -> c.getString("type"))).containsExactly("private");
    }

    /**
     * Lists the form's charts and requires success before returning the result array.
     */
    private JSONArray list(String token, String code) throws Exception {
        String body = mockMvc.perform(get("/desform/chart/list").header("X-Access-Token", token).param("code", code))
                .andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body).getJSONArray("result");
    }
}
