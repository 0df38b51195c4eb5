package org.jeecg.modules.online.desform.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewButtonService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/** The form designer's API for the low-code apps: a copied app's list buttons get the copied processes' ids. */
class DesformBaseApiControllerTest extends ServerTestBase {

    @Autowired
    IDesignFormListViewButtonService buttonService;

    @Test
    void copiedButtonsPointAtTheCopiedProcesses() throws Exception {
        String code = "b" + UUID.randomUUID().toString().substring(0, 8);
        ButtonInfo mapped = button(code, "start");
        ButtonInfo unmapped = button(code, "other");
        String oldProcessId = mapped.getProcessId();

        mockMvc.perform(put("/desform/api/updateLowAppButtonProcessId").header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"designFormCodeList\":[\"" + code + "\"],\"processIdMapping\":{\"" + oldProcessId + "\":\"p-new\",\"p-none\":\"p-x\"}}"))
                .andExpect(status().isOk());
        assertThat(buttonService.queryById(mapped.getId()).getProcessId()).isEqualTo("p-new");
        assertThat(buttonService.queryById(unmapped.getId()).getProcessId()).isEqualTo(unmapped.getProcessId());
    }

    private ButtonInfo button(String code, String label) {
        ButtonInfo info = new ButtonInfo();
        info.setDesignFormCode(code);
        info.setLabel(label);
        info.setViewId("none");
        return buttonService.save(info);
    }
}
