/*
 * One player's score on a PK hole, with that hole's par and handicap.
 */
package org.jeecg.modules.lehuo.vo;

import lombok.Data;

@Data
public class LehuoGamePkHoleScoreVo {
    private Integer handicap;

    private Integer par;

    private Integer score;
}
