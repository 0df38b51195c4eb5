/*
 * Serializable department record holding name, org code, parent id and category; Lombok generates
 * accessors, equals and hashCode.
 */
package org.jeecg.modules.extbpm.process.pojo;

import java.io.Serializable;

import lombok.Data;

@Data
public class OaDepInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String departName;
    private String orgCode;
    private String parentId;
    private String orgCategory;
}
