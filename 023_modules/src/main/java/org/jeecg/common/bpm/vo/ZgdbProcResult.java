package org.jeecg.common.bpm.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * A submitted rectification case: its row's id and its process instance.
 */
@Data
public class ZgdbProcResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String zgdbProcId;
    private String processInstId;
}
