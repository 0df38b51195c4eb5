package org.jeecg.modules.pad.api.bean.base;

import java.util.List;

import lombok.Data;

/**
 * A page of the warehouse control server's records.
 */
@Data
public class WmsPageRes<T> {
    private long code;
    private String msg;
    private long total;
    private List<T> rows;
}
