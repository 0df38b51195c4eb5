/*
 * The result of one hole in a PK between up to four players. It holds the game hole, and for each
 * player the hole score, rank, final score, win flag, alone flag, 8421 score and caldron winnings.
 * It also holds the caldron state after this hole. Fields repeat for player numbers 1 to 4 instead
 * of sitting in a list, so code reading or writing them picks the set by number.
 */
package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import org.jeecg.modules.lehuo.entity.LehuoGameHole;

@Data
public class LehuoGamePkHoleResultVo {
    private Integer caldronEatFlag;

    private Integer caldronFlag;

    private Integer caldronScore;

    private Integer cockCaldronEatFlag;

    private Integer cockCaldronFlag;

    private Boolean equalHoleFlag;

    private LehuoGameHole gameHole;

    private Integer henCaldronEatFlag;

    private Integer henCaldronFlag;

    /**
     * There is one leftover count for each of the three caldron kinds (plain, cock, hen), matching
     * the flag, eat-flag and per-player win fields of the same kind.
     */
    private Integer leftCaldron;

    private Integer leftCockCaldron;

    private Integer leftHenCaldron;

    /**
     * Holds player numbers, not user ids or scores.
     */
    private List<Integer> listRankUserNo;

    private Integer player18421Score;

    private Integer player1AloneFlag;

    private Integer player1FinalScore;

    private Integer player1Rank;

    private LehuoGamePkHoleScoreVo player1Score;

    private Integer player1WinCaldron;

    private Integer player1WinCockCaldron;

    private Integer player1WinFlag;

    private Integer player1WinHenCaldron;

    private Integer player28421Score;

    private Integer player2AloneFlag;

    private Integer player2FinalScore;

    private Integer player2Rank;

    private LehuoGamePkHoleScoreVo player2Score;

    private Integer player2WinCaldron;

    private Integer player2WinCockCaldron;

    private Integer player2WinFlag;

    private Integer player2WinHenCaldron;

    private Integer player38421Score;

    private Integer player3AloneFlag;

    private Integer player3FinalScore;

    private Integer player3Rank;

    private LehuoGamePkHoleScoreVo player3Score;

    private Integer player3WinCaldron;

    private Integer player3WinCockCaldron;

    private Integer player3WinFlag;

    private Integer player3WinHenCaldron;

    private Integer player48421Score;

    private Integer player4AloneFlag;

    private Integer player4FinalScore;

    private Integer player4Rank;

    private LehuoGamePkHoleScoreVo player4Score;

    private Integer player4WinCaldron;

    private Integer player4WinCockCaldron;

    private Integer player4WinFlag;

    private Integer player4WinHenCaldron;

    /**
     * One multiplier for the whole hole, not kept per player.
     */
    private Integer winKickMultiple;
}
