/*
 * Bundles selected project fields into a serializable Lombok data holder with generated getters,
 * setters, equals, hashCode and toString, and no persistence mapping.
 */
package org.jeecg.modules.projectstart.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class BusProductServiceSelect implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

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
     * 甲方公司
     */
    private String firstPartyCompany;

    /**
     * 项目周期
     */
    private String projectZq;

    private String projectMj;


    /**
     * The lowercase j makes Lombok generate getProjectjF and setProjectjF, which bean or JSON
     * mapping must match exactly.
     */
    private String projectjF;


    /**
     * 项目来源
     */
    private String projectSource;

    /**
     * 金额
     */
    private String projectAmount;
}
