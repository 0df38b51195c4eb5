package org.jeecg.modules.extbpm.process.pojo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * The users who watch a process design's instances
 */
@Data
public class ProcessMonitorUserDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String processId;
    private List<String> monitorUserIds;
}
