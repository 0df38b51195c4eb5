/*
 * One player's score on one hole, with the hole's par, handicap and sequence numbers, keyed by
 * userId.
 */
package org.jeecg.modules.lehuo.vo;

import lombok.Data;

@Data
public class LehuoGameHoleScoreVo {
    private Integer par;

    private Integer fairwaySeq;

    private Integer handicap;

    private Integer holeSeq;

    private Integer score;

    private Integer seq;

    private String userId;
}
