/*
 * Holds a name with integer type and flag values.
 */
package org.jeecg.modules.lehuo.vo;

import lombok.Data;

@Data
public class LehuoUserAndTeamVo {
    private Integer flag;

    private String name;

    private Integer type;
}
