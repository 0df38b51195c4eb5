package org.jeecg.common.system.vo;

import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One dictionary item: the stored value and the text shown for it.
 */
@Data
@NoArgsConstructor
public class DictModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private String text;
    private String color;
    private JSONObject jsonObject;

    public DictModel(String value, String text) {
        this.value = value;
        this.text = text;
    }
}
