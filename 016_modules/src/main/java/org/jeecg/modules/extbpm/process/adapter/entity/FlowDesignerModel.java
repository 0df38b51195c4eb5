/*
 * Groups a BasicSetting, a ProcessData and a free-form fastjson JSONObject into one mutable bean;
 * accessors store and return the references as given, with no checks, so any field may be null.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import com.alibaba.fastjson.JSONObject;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Lombok builds toString, equals and hashCode from all three fields, so changing a field after use
 * as a hash key changes its hash.
 */
@ToString
@EqualsAndHashCode
public class FlowDesignerModel {
    private BasicSetting basicSetting;
    private ProcessData processData;
    /**
     * Kept as a raw JSONObject, so no fixed set of keys is enforced here.
     */
    private JSONObject formData;

    public BasicSetting getBasicSetting() {
        return basicSetting;
    }

    public ProcessData getProcessData() {
        return processData;
    }

    public JSONObject getFormData() {
        return formData;
    }

    public void setBasicSetting(final BasicSetting basicSetting) {
        this.basicSetting = basicSetting;
    }

    public void setProcessData(final ProcessData processData) {
        this.processData = processData;
    }

    public void setFormData(final JSONObject formData) {
        this.formData = formData;
    }
}
