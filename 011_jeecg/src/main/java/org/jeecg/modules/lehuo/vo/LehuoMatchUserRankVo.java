/*
 * One row of a match ranking. It holds the match user with avatar, remark name and colour, the
 * squad sequence and rank, stroke, par, plus, handicap, 8421 and score totals, the average stroke,
 * the over-hole count, Peoria figures and a game-over flag.
 */
package org.jeecg.modules.lehuo.vo;

import java.math.BigDecimal;
import lombok.Data;
import org.jeecg.modules.lehuo.entity.LehuoMatchUser;

@Data
public class LehuoMatchUserRankVo {
    private String avatar;

    private BigDecimal avgStroke;

    private String gameId;

    private LehuoMatchUser matchUser;

    private Integer overHoleCount;

    /**
     * The Peoria values are Double while avgStroke is BigDecimal, so the two kinds of figures are
     * rounded differently.
     */
    private Double peoriaHandicap;

    private Double peoriaNetStroke;

    private Integer peoriaTotalParStroke;

    private Integer peoriaTotalStroke;

    private Integer rank;

    private String remarkName;

    private Integer total8421;

    private Integer totalHandicap;

    private Integer totalParStroke;

    private Integer totalPlusStroke;

    private Integer totalStroke;

    private String userId;

    private String color;

    private Integer squadSeq;

    private Integer totalScore;

    private Integer gameOverFlag;
}
