/*
 * A live view of one game player: the current hole, running totals of score, par and handicap,
 * time used as text, and the current and previous handicap.
 */
package org.jeecg.modules.lehuo.vo;

import lombok.Data;
import org.jeecg.modules.lehuo.entity.LehuoGameHole;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;

@Data
public class LehuoGameLivePlayerVo {
    private Integer countOver;

    private LehuoGameHole currentHole;

    private LehuoGameUser player;

    private Integer totalHandicap;

    private Integer totalPar;

    private Integer totalScore;

    private String usedTime;

    private Integer currentHandicap;

    private Integer prevHandicap;
}
