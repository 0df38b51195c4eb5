/*
 * Compares two squads within one match group. It holds the group and its users, then for squad 1
 * and squad 2 the sequence, users, handicap, score, win flag and win score, with scores kept as
 * BigDecimal.
 */
package org.jeecg.modules.lehuo.vo;

import java.math.BigDecimal;
import java.util.List;
import lombok.Data;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroup;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroupUser;

@Data
public class LehuoSquadScoreVo {
    private LehuoMatchGroup group;

    private List<LehuoMatchGroupUser> groupUsers;

    private Integer squad1Handicap;

    private BigDecimal squad1Score;

    private Integer squad1Seq;

    private List<LehuoMatchGroupUser> squad1Users;

    private Integer squad1WinFlag;

    private BigDecimal squad1WinScore;

    private Integer squad2Handicap;

    private BigDecimal squad2Score;

    private Integer squad2Seq;

    private List<LehuoMatchGroupUser> squad2Users;

    private Integer squad2WinFlag;

    private BigDecimal squad2WinScore;
}
