/*
 * Service contract for LehuoTeam records: lists teams by user or by match, creates a team and
 * returns it, returns leader and managers as LehuoTeamUser entries, and answers manager checks
 * with a Boolean.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoTeam;
import org.jeecg.modules.lehuo.entity.LehuoTeamUser;

/**
 * @Description: 球队
 */
public interface ILehuoTeamService extends IService<LehuoTeam> {
    List<LehuoTeam> listByUser(String userId);
    /**
     * Takes a list of user ids and returns a list of strings, not LehuoTeam entities.
     */
    List<String> listSameTeamOfUsers(List<String> userIds);
    List<LehuoTeam> listByMatch(String matchId);
    LehuoTeam create(LehuoTeam lehuoTeam);
    LehuoTeamUser getLeader(String teamId);
    List<LehuoTeamUser> getListManager(String teamId);
    Boolean checkIsManager(String teamId, String userId);
}
