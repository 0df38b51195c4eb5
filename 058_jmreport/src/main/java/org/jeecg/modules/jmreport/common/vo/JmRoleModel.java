package org.jeecg.modules.jmreport.common.vo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A role of the program, as the report module's token service lists it: its code and name. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JmRoleModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleCode;

    private String roleName;
}
