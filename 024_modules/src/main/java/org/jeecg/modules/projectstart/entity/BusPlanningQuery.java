/*
 * Carries one project-planning row for responses. It has no @TableName, so MyBatis-Plus does not
 * bind it to a table. Lombok supplies accessors, and since @Accessors sets no chain option,
 * setters return void.
 */
package org.jeecg.modules.projectstart.entity;

import io.swagger.annotations.ApiModel;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 项目实施策划 返回实体类
 */
@Data
@ApiModel(value = "项目实施策划 返回实体类", description = "项目实施策划 返回实体类")
@Accessors
@EqualsAndHashCode(callSuper = false)
public class BusPlanningQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 主键
     */
    private String id;

    /**
     * 项目id
     */
    private String projectId;


    /**
     * 项目名称
     */
    private String name;


    /**
     * 项目编号
     */
    private String itemNo;


    /**
     * 任务承接部门
     */
    private String taskBearingDepartment;


    /**
     * 项目负责人
     */
    private String projectLeader;


    /**
     * 总装厂
     */
    private String assemblyPlant;

    /**
     * 采购合同
     */
    private String numberVal;

    /**
     * Kept as a plain string with no validation here.
     */
    private String orgCode;

    /**
     * 是否可以运行按钮
     */
    private Integer isEditFlag;
}
