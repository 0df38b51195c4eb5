package org.jeecg.modules.bpm.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * Named only in the signatures of ActivitiService and ActivitiMapper; no caller reads or sets a member of it.
 */
@Data
public class MyHisProcessDTO implements Serializable {
    private static final long serialVersionUID = 1L;
}
