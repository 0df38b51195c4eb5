/*
 * Adds task-bearing department, external acceptance and project name, code and leader strings to
 * BusCompletionConfirmation. Because of callSuper, equals and hashCode also compare the inherited
 * fields.
 */
package org.jeecg.modules.projectstart.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BusCompletionConfirmationPrint extends BusCompletionConfirmation {

    private static final long serialVersionUID = 1L;

    private String taskBearingDepartment;
    private String externalAcceptance;
    private String projectName;
    private String projectCode;
    private String projectLeader;
}
