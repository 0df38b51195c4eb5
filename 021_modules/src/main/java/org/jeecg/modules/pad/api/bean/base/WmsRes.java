package org.jeecg.modules.pad.api.bean.base;

import lombok.Data;

/**
 * The warehouse control server's reply: code 200 is success, msg tells why otherwise.
 */
@Data
public class WmsRes<T> {
    private long code;
    private String msg;
    private T data;
}
