/*
 * A per-game stroke summary: total strokes, handicap, and the eagle, bird, par and plus 1 to 3
 * hole counts.
 */
package org.jeecg.modules.lehuo.vo;

import lombok.Data;

@Data
public class LehuoGameVo {
    private Integer birdCount;

    private Integer eagleCount;

    private Integer handicap;

    private Integer parCount;

    private Integer plus1Count;

    private Integer plus2Count;

    private Integer plus3Count;

    private Integer strokeCount;
}
