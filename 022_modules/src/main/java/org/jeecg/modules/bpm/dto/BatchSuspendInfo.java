/*
 * Pairs a list of SuspendInfo results with an int success count, sucessCount; Lombok generates
 * accessors.
 */
package org.jeecg.modules.bpm.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class BatchSuspendInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<SuspendInfo> data;
    private int sucessCount;
}
