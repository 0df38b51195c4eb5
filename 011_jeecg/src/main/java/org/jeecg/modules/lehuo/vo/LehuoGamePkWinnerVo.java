/*
 * The outcome of deciding one PK hole. It holds sides A and B with their player numbers, score
 * lists, highest scores, win, best, worst, plus and multi flags and points. It also holds the
 * winners' and losers' numbers and scores, an alone player's number and win flag, and the caldron
 * flags with the base, win and caldron scores.
 */
package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;

@Data
public class LehuoGamePkWinnerVo {
    private Integer aloneUserNo;

    private Integer aloneUserWinFlag;

    private Integer baseScore;

    private Integer caldronFlag;

    private Integer caldronScore;

    private Integer cockCaldronFlag;

    private Boolean equalHoleFlag;

    private LehuoGameScore groupAHighestScore;

    /**
     * Player numbers are Integer arrays, so an array's length gives that side's size; an array
     * left unset stays null.
     */
    private Integer[] groupAUserNo;

    private Integer groupAWinBestFlag;

    private Integer groupAWinFlag;

    private Integer groupAWinPlusFlag;

    private Integer groupAWinPoint;

    private Integer groupAWinWorstFlag;

    private LehuoGameScore groupBHighestScore;

    private Integer[] groupBUserNo;

    private Integer groupBWinBestFlag;

    private Integer groupBWinFlag;

    private Integer groupBWinPlusFlag;

    private Integer groupBWinPoint;

    private Integer groupBWinWorstFlag;

    private Integer henCaldronFlag;

    private List<LehuoGameScore> listGroupAScore;

    private List<LehuoGameScore> listGroupBScore;

    private List<LehuoGameScore> listLoserScore;

    private List<LehuoGameScore> listWinnerScore;

    private LehuoGameScore loserHighestScore;

    private Integer[] losersNo;

    private Integer winScore;

    private LehuoGameScore winnerHighestScore;

    private Integer[] winnersNo;

    private Integer groupAWinMultiFlag;

    private Integer groupBWinMultiFlag;
}
