/*
 * Holds a link table code plus condition and mapping lists kept as untyped fastjson JSONObject
 * entries.
 */
package org.jeecg.modules.online.desform.mongo.model.reftable;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.util.List;

@Data
public class DefValQueryConfig {

    private String linkTableCode;

    private List<JSONObject> queryConditions;

    private List<JSONObject> queryMapping;

}
