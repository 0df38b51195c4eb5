/*
 * Adds task-bearing department and project code, name and leader strings to BusPlanningChange.
 * equals and hashCode also compare the inherited fields.
 */
package org.jeecg.modules.projectstart.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BusPlanningChangePrint extends BusPlanningChange {

    private static final long serialVersionUID = 1L;

    private String taskBearingDepartment;
    private String projectCode;
    private String projectName;
    private String projectLeader;
}
