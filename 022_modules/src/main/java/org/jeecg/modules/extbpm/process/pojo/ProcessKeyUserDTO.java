/*
 * Pairs a process key with one monitoring user's id, one pair per object.
 */
package org.jeecg.modules.extbpm.process.pojo;

import java.io.Serializable;

import lombok.Data;

/**
 * 流程编码与监控人
 */
@Data
public class ProcessKeyUserDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String processKey;
    private String userId;
}
