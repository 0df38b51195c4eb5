/*
 * Holds per-hole PK results and the group's users. For each of four player numbers it keeps a
 * total score plus In and Out scores, all under the 8421 name.
 */
package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroupUser;

@Data
public class Lehuo8421ResultVo {
    private List<LehuoMatchGroupUser> groupUsers;

    private List<LehuoGamePkHoleResultVo> holes;

    /**
     * These fields repeat for each player number 1 to 4, so code filling them picks the set by
     * number and a fifth player has no slot.
     */
    private Integer player18421Score;

    private Integer player1In8421Score;

    private Integer player1Out8421Score;

    private Integer player28421Score;

    private Integer player2In8421Score;

    private Integer player2Out8421Score;

    private Integer player38421Score;

    private Integer player3In8421Score;

    private Integer player3Out8421Score;

    private Integer player48421Score;

    private Integer player4In8421Score;

    private Integer player4Out8421Score;
}
