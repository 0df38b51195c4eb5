/*
 * One user's handicap figures for a tee: game count, handicap, and stroke and result counts. These
 * are kept as BigDecimal, unlike the Integer counts in LehuoGameVo, so they can hold fractions.
 */
package org.jeecg.modules.lehuo.vo;

import java.math.BigDecimal;
import lombok.Data;

@Data
public class LehuoUserHandicapVo {
    private BigDecimal birdCount;

    private BigDecimal eagleCount;

    private Integer gameCount;

    private BigDecimal handicap;

    private BigDecimal parCount;

    private BigDecimal plus1Count;

    private BigDecimal plus2Count;

    private BigDecimal plus3Count;

    private BigDecimal strokeCount;

    private String tee;

    private String userId;
}
