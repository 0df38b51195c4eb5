/*
 * A serializable department bean. Lombok's @Data generates its accessors, equals, hashCode and
 * toString. The empty constructor from @NoArgsConstructor lets a framework create it and then set
 * the fields.
 */
package org.jeecg.common.system.vo;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A department (row of sys_depart).
 */
@Data
@NoArgsConstructor
public class SysDepartModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String parentId;
    private String departName;
    private String departNameAbbr;
    private String departCode;
    private Integer level;
    private String orgCategory;
    private String orgType;
    private String orgCode;
}
