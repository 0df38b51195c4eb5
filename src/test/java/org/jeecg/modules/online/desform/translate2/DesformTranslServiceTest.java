/*
 * Checks that translating a list of form records writes a "sw_dictText" text beside each switch
 * value, on the main record and on every row of its sub-table. The form design is built in memory,
 * with one switch at top level and the same switch inside a sub-table container. Two records are
 * translated in one call, and the texts are then read from the same record objects, so the call
 * changes the records it is given.
 */
package org.jeecg.modules.online.desform.translate2;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The form data translation: a field of a sub-table row (collected as "$[record].sub[row].field")
 * gets its text beside it in that row, as one of the main record does.
 */
class DesformTranslServiceTest extends ServerTestBase {

    @Autowired
    private DesformTranslService translService;

    @Test
    void translatesMainAndSubTableFields() {
        DesignForm form = new DesignForm();
        form.setDesformCode("transl_sub");
        form.setDesformName("transl_sub");
        // One switch definition serves both the top field and the sub-table column, so both carry
        // the model name "sw".
        String sw = "{\"type\":\"switch\",\"key\":\"k_sw\",\"model\":\"sw\",\"options\":{}}";
        form.setDesformDesignJson("{\"config\":{},\"list\":[" + sw + ",{\"type\":\"sub-table-design\",\"key\":\"k_sub\",\"model\":\"sub\","
                + "\"isContainer\":true,\"options\":{},\"columns\":[{\"list\":[" + sw + "]}]}]}");
        DesignFormData first = new DesignFormData("transl_sub", JSONObject.parseObject("{\"id\":\"1\",\"sw\":\"N\",\"sub\":[{\"sw\":\"N\"}]}"));
        // Two sub rows with different values show that each row gets its own text.
        DesignFormData second = new DesignFormData("transl_sub", JSONObject.parseObject("{\"id\":\"2\",\"sw\":\"Y\",\"sub\":[{\"sw\":\"N\"},{\"sw\":\"Y\"}]}"));

        translService.translateFormDataList(form, List.of(first, second));

        assertThat(first.getDesformData().getString("sw_dictText")).isEqualTo("否");
        assertThat(first.getDesformData().getJSONArray("sub").getJSONObject(0).getString("sw_dictText")).isEqualTo("否");
        JSONObject secondData = second.getDesformData();
        assertThat(secondData.getString("sw_dictText")).isEqualTo("是");
        assertThat(secondData.getJSONArray("sub").getJSONObject(0).getString("sw_dictText")).isEqualTo("否");
        assertThat(secondData.getJSONArray("sub").getJSONObject(1).getString("sw_dictText")).isEqualTo("是");
    }
}
