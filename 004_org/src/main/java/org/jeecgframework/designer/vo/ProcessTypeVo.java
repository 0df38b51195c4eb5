package org.jeecgframework.designer.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * A process type offered by the process designer (a dictionary item: its value and its text).
 */
@Data
public class ProcessTypeVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String typename;
}
