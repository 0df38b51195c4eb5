/*
 * Drives the low-code app endpoints of the form designer API through MockMvc with an admin token,
 * against the test server's services and database. The first test saves two list buttons through
 * the button service, sends a process id mapping that covers only one of them, and reads both
 * back. The second adds a form and asks for the dictionary text of a record's creator. The third
 * writes a record row straight into design_form_data and reads either chosen fields or the whole
 * record. Each test builds a random code so its rows cannot meet those of other runs.
 */
package org.jeecg.modules.online.desform.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewButtonService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/** The form designer's API for the low-code apps: a copied app's list buttons get the copied processes' ids; records are translated. */
class DesformBaseApiControllerTest extends ServerTestBase {

    @Autowired
    IDesignFormListViewButtonService buttonService;

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void copiedButtonsPointAtTheCopiedProcesses() throws Exception {
        // An eight-character slice of a random UUID makes the form code unique to this run, so the
        // update by code can only reach the two buttons saved here.
        String code = "b" + UUID.randomUUID().toString().substring(0, 8);
        ButtonInfo mapped = button(code, "start");
        ButtonInfo unmapped = button(code, "other");
        // The process id the first button carries after saving becomes the mapping's key, so only
        // a button with this id matches; the p-none entry matches nothing.
        String oldProcessId = mapped.getProcessId();

        // The body names the form codes to update and an old-to-new process id map; the status
        // must be 200 before the buttons are read back.
        mockMvc.perform(put("/desform/api/updateLowAppButtonProcessId").header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"designFormCodeList\":[\"" + code + "\"],\"processIdMapping\":{\"" + oldProcessId + "\":\"p-new\",\"p-none\":\"p-x\"}}"))
                .andExpect(status().isOk());
        assertThat(buttonService.queryById(mapped.getId()).getProcessId()).isEqualTo("p-new");
        // The other button must still hold the process id it was saved with.
        assertThat(buttonService.queryById(unmapped.getId()).getProcessId()).isEqualTo(unmapped.getProcessId());
    }

    @Test
    void translatesRecords() throws Exception {
        String token = adminToken();
        String code = "t" + UUID.randomUUID().toString().substring(0, 8);
        mockMvc.perform(post("/desform/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"" + code + "\",\"desformName\":\"translate\",\"desformDesignJson\":\"{\\\"list\\\":[],\\\"config\\\":{}}\"}"));
        // The body is a JSON array of records; the answer is an object keyed by field name, each
        // holding a list whose entries carry a text, as the assertion reads create_by[0].text.
        String body = mockMvc.perform(post("/desform/api/translateData/" + code).header("X-Access-Token", token)
                .contentType(MediaType.APPLICATION_JSON).content("[{\"create_by\":\"admin\"}]")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // the creator's dictionary: the user name with the user's real name
        assertThat(JSONObject.parseObject(body).getJSONArray("create_by").getJSONObject(0).getString("text"))
                .isEqualTo(sysBaseAPI.getUserByName(ADMIN).getRealname());
    }

    @Test
    void readsTheAskedFieldsOfARecord() throws Exception {
        String code = "r" + UUID.randomUUID().toString().substring(0, 8);
        String id = UUID.randomUUID().toString().replace("-", "");
        // The record is put in with JDBC rather than through the data API; its fields live as JSON
        // in desform_data_json.
        jdbc.update("INSERT INTO design_form_data (id, desform_code, desform_name, desform_data_json, del_flag, create_by, create_time)"
                + " VALUES (?, ?, 'leave', ?, 0, 'admin', NOW())", id, code, "{\"title\":\"three days\",\"days\":3}");
        String fields = mockMvc.perform(get("/desform/api/getFieldDataById").header("X-Access-Token", adminToken())
                .param("desformCode", code).param("dataId", id).param("fieldNames", "title"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // Asking for title alone must give an object with exactly that key, so days is left out.
        assertThat(JSONObject.parseObject(fields)).containsOnlyKeys("title").containsEntry("title", "three days");
        // without field names the whole record comes back
        String whole = mockMvc.perform(get("/desform/api/getFieldDataById").header("X-Access-Token", adminToken())
                .param("desformCode", code).param("dataId", id)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // days is stored as a JSON number, so it comes back as the integer 3.
        assertThat(JSONObject.parseObject(whole)).containsEntry("days", 3);
    }

    /**
     * Saves a list button for the given form code with a placeholder view id and returns the
     * stored entity, whose id and process id the test then reads.
     */
    private ButtonInfo button(String code, String label) {
        ButtonInfo info = new ButtonInfo();
        info.setDesignFormCode(code);
        info.setLabel(label);
        info.setViewId("none");
        return buttonService.save(info);
    }
}
