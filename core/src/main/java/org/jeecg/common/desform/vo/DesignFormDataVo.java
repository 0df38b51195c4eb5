package org.jeecg.common.desform.vo;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * A form designer record as the form designer hands it to other modules (the process module and
 * the low-code apps): copied from the record, with its values as JSON.
 */
@Data
public class DesignFormDataVo implements Serializable {

    private String id;
    private String desformCode;
    private String onlineFormCode;
    private String onlineFormDataId;
    private JSONObject desformData;
}
