/*
 * Holds a department's id, name, organisation code and category; Lombok's @Data generates its
 * getters, setters, equals, hashCode and toString.
 */
package org.jeecg.modules.extbpm.process.pojo;

import java.io.Serializable;

import lombok.Data;

/**
 * 部门信息
 *
 */
@Data
public class DepInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**id*/
    private String id;
    /**部门名称*/
    private String departName;
    /**机构编码*/
    private String orgCode;
    /**机构分类*/
    private String orgCategory;
}
