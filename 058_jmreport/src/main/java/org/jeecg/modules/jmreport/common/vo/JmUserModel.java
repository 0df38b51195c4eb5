package org.jeecg.modules.jmreport.common.vo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A user of the program, as the report module's token service lists it: the account and its shown name. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JmUserModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;

    private String username;
}
