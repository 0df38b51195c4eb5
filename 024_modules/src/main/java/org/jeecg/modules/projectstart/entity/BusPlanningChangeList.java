/*
 * Carries one page of BusPlanningChange rows with pageSize, start and total values and the project
 * and department filters. It has no table mapping.
 */
package org.jeecg.modules.projectstart.entity;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class BusPlanningChangeList implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer pageSize;
    private Integer start;
    private List<BusPlanningChange> list;
    private Integer total;
    private String projectId;
    private String departmentCode;
}
