/*
 * A match with its team, groups, squads, match users and team users, plus lists of the match
 * users, team users and squads that are not yet placed in a group or squad.
 */
package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroup;
import org.jeecg.modules.lehuo.entity.LehuoMatchSquad;
import org.jeecg.modules.lehuo.entity.LehuoMatchUser;
import org.jeecg.modules.lehuo.entity.LehuoTeam;
import org.jeecg.modules.lehuo.entity.LehuoTeamUser;

@Data
public class LehuoMatchVo {
    private List<LehuoMatchGroup> groups;

    private LehuoMatch match;

    private List<LehuoMatchUser> matchUsers;

    private List<LehuoMatchSquad> squads;

    private LehuoTeam team;

    private List<LehuoTeamUser> teamUsers;

    private List<LehuoMatchUser> ungroupMatchUsers;

    private List<LehuoMatchSquad> ungroupSquads;

    private List<LehuoTeamUser> ungroupTeamUsers;

    private List<LehuoMatchUser> unsquadMatchUsers;

    private List<LehuoTeamUser> unsquadTeamUsers;
}
