/*
 * Gathers a match group's game context in one object: the match, the group and its users, the
 * game, the course fairways and the LoginUser accounts.
 */
package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoCourseFairway;
import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroup;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroupUser;

@Data
public class LehuoMatchGroupGameVo {
    private List<LehuoCourseFairway> fairways;

    private LehuoGame game;

    private LehuoMatchGroup group;

    private List<LehuoMatchGroupUser> groupUsers;

    private LehuoMatch match;

    private List<LoginUser> users;
}
