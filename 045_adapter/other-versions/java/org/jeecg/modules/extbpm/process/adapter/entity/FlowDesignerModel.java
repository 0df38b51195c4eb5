/*
 * Top-level designer model that bundles basic settings, process data and raw form JSON, with
 * Lombok-generated accessors.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

/**
  * 流程设计模型
*/
@Data
public class FlowDesignerModel {

    private BasicSetting basicSetting;
    private ProcessData processData;
    private JSONObject formData;

}
