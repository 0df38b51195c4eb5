/*
 * Maps each business type code to its Chinese description. The lookup table is built once at class
 * load, so callers that hold only the stored code string can get the text. The flow listeners use
 * that text in titles and notices.
 */
package org.jeecg.modules.xkzd.enums;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum BizTypeEnum {

    GO_OUT_APPLY_TREAT("1","外出就医申请"),
    OBJ_DRAW_BLOOD_APPLY("2","对象抽血申请"),
    LYLX_APPLY("3","同步录音录像申请"),
    DXHZ_APPLY("4","对象会诊申请");

    private String type;
    private String desc;
    BizTypeEnum(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    private final static Map<String, String> ENUM_MAP;

    static {
        // Runs after all four constants exist. If two constants shared a code, the later one would
        // overwrite the earlier one in the map.
        BizTypeEnum[] values = BizTypeEnum.values();
        Map<String, String> enToCn = new HashMap<>(values.length);

        for (BizTypeEnum value : values) {
            enToCn.put(value.getType(), value.getDesc());
        }

        ENUM_MAP = Collections.unmodifiableMap(enToCn);
    }

    /**
     * Returns null for a null or unknown code such as "9". The process listeners then concatenate
     * that null into their text.
     */
    public static String getDesc(String type) {
        return ENUM_MAP.get(type);
    }

    public String getDesc() {
        return desc;
    }

    public String getType() {
        return type;
    }
}
