/*
 * The result of a whole PK, returned as one object. It holds the PK row, its template, the LAS
 * settings, kicks, 8421 rows and the per-hole results. For each of four player slots it gives the
 * game user, a sequence number, In, Out and total scores and handicaps, 8421 scores and a final
 * score.
 */
package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import org.jeecg.modules.lehuo.entity.LehuoGamePk;
import org.jeecg.modules.lehuo.entity.LehuoGamePk8421;
import org.jeecg.modules.lehuo.entity.LehuoGamePkKick;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;
import org.jeecg.modules.lehuo.entity.LehuoPkLas;
import org.jeecg.modules.lehuo.entity.LehuoPkTemp;

@Data
public class LehuoGamePkResultVo {
    /**
     * Free-text caldron description, kept apart from the numeric caldron totals.
     */
    private String caldronDesc;

    private List<LehuoGamePkHoleResultVo> holes;

    private List<LehuoGamePkKick> kicks;

    private LehuoPkLas las;

    /**
     * The leftover counts for the three caldron kinds at the PK level, alongside the per-hole
     * counts in holes.
     */
    private Integer leftCaldron;

    private Integer leftCockCaldron;

    private Integer leftHenCaldron;

    private LehuoGamePk pk;

    private String pkId;

    private LehuoPkTemp pkTemp;

    private LehuoGameUser player1;

    private Integer player18421Score;

    private Integer player1FinalScore;

    private Integer player1In8421Score;

    private Integer player1InHandicap;

    private Integer player1InScore;

    private Integer player1Out8421Score;

    private Integer player1OutHandicap;

    private Integer player1OutScore;

    /**
     * Each slot has its own sequence field, separate from the slot number in the field names.
     */
    private Integer player1Seq;

    private Integer player1TotHandicap;

    private Integer player1TotScore;

    private LehuoGameUser player2;

    private Integer player28421Score;

    private Integer player2FinalScore;

    private Integer player2In8421Score;

    private Integer player2InHandicap;

    private Integer player2InScore;

    private Integer player2Out8421Score;

    private Integer player2OutHandicap;

    private Integer player2OutScore;

    private Integer player2Seq;

    private Integer player2TotHandicap;

    private Integer player2TotScore;

    private LehuoGameUser player3;

    private Integer player38421Score;

    private Integer player3FinalScore;

    private Integer player3In8421Score;

    private Integer player3InHandicap;

    private Integer player3InScore;

    private Integer player3Out8421Score;

    private Integer player3OutHandicap;

    private Integer player3OutScore;

    private Integer player3Seq;

    private Integer player3TotHandicap;

    private Integer player3TotScore;

    private LehuoGameUser player4;

    private Integer player48421Score;

    private Integer player4FinalScore;

    private Integer player4In8421Score;

    private Integer player4InHandicap;

    private Integer player4InScore;

    private Integer player4Out8421Score;

    private Integer player4OutHandicap;

    private Integer player4OutScore;

    private Integer player4Seq;

    private Integer player4TotHandicap;

    private Integer player4TotScore;

    /**
     * List of the 8421 rows, while the player18421Score-style fields hold single totals per slot.
     */
    private List<LehuoGamePk8421> player8421s;

    /**
     * Totals for the plain, cock and hen caldron kinds, paired with the leftCaldron fields above.
     */
    private Integer totalCaldron;

    private Integer totalCockCaldron;

    private Integer totalHenCaldron;
}
