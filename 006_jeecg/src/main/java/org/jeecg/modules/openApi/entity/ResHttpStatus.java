package org.jeecg.modules.openApi.entity;

import lombok.Data;

/**
 * The reply of the routes that the PDA calls: code "200" with success true, or "0" with the reason
 * in msg.
 */
@Data
public class ResHttpStatus {
    private String code;
    private boolean success;
    private String msg;
    private Object data;
}
