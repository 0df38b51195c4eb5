package org.jeecg.modules.online.desform.vo.query;

import lombok.Getter;

import org.jeecg.common.util.oConvertUtils;

/**
 * A form named by its id or by its code; when both are given, the id counts.
 */
@Getter
public class IdOrCodeParam {

    private final String id;
    private final String code;

    public IdOrCodeParam(String id, String code) {
        this.id = id;
        this.code = code;
    }

    public boolean isId() {
        return oConvertUtils.isNotEmpty(id);
    }

    public boolean isCode() {
        return oConvertUtils.isNotEmpty(code);
    }

    /** the id, or else the code */
    public String getValue() {
        return isId() ? id : code;
    }
}
