/*
 * Checks a form's list settings, one per ListAction, through save, saveBatch and getAllSetting. A
 * save fills unsent fields with defaults and returns the stored row with its _id. getAllSetting
 * returns one entry per ListAction value: the stored row where one exists, otherwise a default
 * without _id. The three tests cover updating through a batch, replacing a setting saved again
 * without its id, and refusing a whole batch when one entry lacks its action code. The helpers all
 * and byCode read that merged list and pick one action from it.
 */
package org.jeecg.modules.online.desform.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.online.desform.mongo.code.ListAction;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** A form's list settings (Mongo): stored rows win, every other action shows its default. */
class DesignFormSettingControllerTest extends ServerTestBase {

    @Test
    void keepsTheFormsSettings() throws Exception {
        String token = adminToken();
        String code = "s" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject saved = JSONObject.parseObject(mockMvc.perform(post("/desform/setting/save").header("X-Access-Token", token)
                        .contentType(MediaType.APPLICATION_JSON).content("{\"desformCode\":\"" + code + "\",\"code\":\"IMPORT_DATA\",\"enabled\":false}"))
                .andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString()).getJSONObject("result");
        // defaults fill what was not sent
        assertThat(saved.getInteger("userAuth")).isEqualTo(1);
        // This _id is reused in the batch below, so that entry updates this row instead of adding
        // another.
        assertThat(saved.getString("_id")).isNotEmpty();

        // The batch mixes an update (it has the _id and turns IMPORT_DATA on with viewAuth 2) and
        // an insert (RECORD_LOGS with no _id, disabled).
        mockMvc.perform(post("/desform/setting/saveBatch").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"_id\":\"" + saved.getString("_id") + "\",\"desformCode\":\"" + code + "\",\"code\":\"IMPORT_DATA\",\"enabled\":true,\"viewAuth\":2},"
                                + "{\"desformCode\":\"" + code + "\",\"code\":\"RECORD_LOGS\",\"enabled\":false}]"))
                .andExpect(jsonPath("$.success").value(true));
        JSONArray all = all(token, code);
        // The merged list holds exactly one entry per ListAction, so the stored rows and the
        // defaults never add duplicates.
        assertThat(all).hasSize(ListAction.values().length);
        assertThat(byCode(all, "IMPORT_DATA").getInteger("viewAuth")).isEqualTo(2);
        assertThat(byCode(all, "IMPORT_DATA").getBoolean("enabled")).isTrue();
        assertThat(byCode(all, "RECORD_LOGS").getBoolean("enabled")).isFalse();
        // BATCH_EDIT was never saved: it appears enabled by default and with a null _id, which
        // marks it as not stored.
        assertThat(byCode(all, "BATCH_EDIT").getBoolean("enabled")).isTrue();
        assertThat(byCode(all, "BATCH_EDIT").getString("_id")).isNull();
    }

    /** A setting saved again without its id replaces the stored one instead of adding a second. */
    @Test
    void keepsOneRowASetting() throws Exception {
        String token = adminToken();
        String code = "s" + UUID.randomUUID().toString().substring(0, 8);
        // The same action is saved twice without an id, first false then true; the list stays at
        // one entry per action and shows the later value, true.
        for (String enabled : new String[] {"false", "true"}) {
            mockMvc.perform(post("/desform/setting/save").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"desformCode\":\"" + code + "\",\"code\":\"IMPORT_DATA\",\"enabled\":" + enabled + "}"))
                    .andExpect(jsonPath("$.success").value(true));
        }
        JSONArray all = all(token, code);
        assertThat(all).hasSize(ListAction.values().length);
        assertThat(byCode(all, "IMPORT_DATA").getBoolean("enabled")).isTrue();
    }

    /** A batch with an entry without its action stores none of it. */
    @Test
    void refusesABatchWithoutAction() throws Exception {
        String token = adminToken();
        String code = "s" + UUID.randomUUID().toString().substring(0, 8);
        // The second entry has no code, so the whole batch is refused.
        mockMvc.perform(post("/desform/setting/saveBatch").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"desformCode\":\"" + code + "\",\"code\":\"RECORD_LOGS\",\"enabled\":false},{\"desformCode\":\"" + code + "\"}]"))
                .andExpect(jsonPath("$.success").value(false));
        // RECORD_LOGS shows its default, true, which proves that the first entry's false was not
        // stored either.
        assertThat(byCode(all(token, code), "RECORD_LOGS").getBoolean("enabled")).isTrue();
    }

    private JSONArray all(String token, String code) throws Exception {
        String body = mockMvc.perform(get("/desform/setting/getAllSetting").header("X-Access-Token", token).param("desformCode", code))
                .andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body).getJSONArray("result");
    }

    private static JSONObject byCode(JSONArray list, String code) {
        // get() fails the test if the action is missing from the list.
        return list.stream().map(JSONObject.class::cast).filter(s -> code.equals(s.getString("code"))).findFirst().get();
    }
}
