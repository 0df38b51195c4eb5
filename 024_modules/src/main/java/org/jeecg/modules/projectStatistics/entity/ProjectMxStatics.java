/*
 * A plain serializable holder of project figures. It has no table mapping and no Excel labels.
 */
package org.jeecg.modules.projectStatistics.entity;

import java.io.Serializable;
import lombok.Data;

@Data
public class ProjectMxStatics implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orgCode;
    /**
     * status is the only numeric field. Amount and cycle dates are held as strings.
     */
    private Integer status;
    private String id;
    private String projectId;
    private String name;
    private String itemNo;
    private String taskBearingDepartment;
    private String projectLeader;
    private String assemblyPlant;
    private String assemblyPlantName;
    private String projectAmount;
    private String cycleStart;
    private String cycleEnd;
}
