/*
 * Service contract for LehuoMatch records: it adds match operations to the generic persistence
 * methods inherited from MyBatis-Plus IService. Creation and setup methods take a whole
 * LehuoMatch. Lookups, status changes and membership checks take string ids and return a match, a
 * LehuoMatchVo, a Boolean, a String or a list.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchPeoriaHole;
import org.jeecg.modules.lehuo.vo.LehuoMatchVo;

/**
 * @Description: 比赛
 */
public interface ILehuoMatchService extends IService<LehuoMatch> {
    LehuoMatch addMatch(LehuoMatch match);
    void saveGroupAndGroupUser(LehuoMatch match);
    void saveSquadAndSquadUser(LehuoMatch match);

    LehuoMatchVo getMatchAllInfo(String matchId);
    /**
     * Overloaded with the next method: this form takes only an id string, the other a LehuoMatch
     * argument.
     */
    LehuoMatch getMatch(String matchId);
    LehuoMatch getMatch(LehuoMatch match);
    LehuoMatch getMatchForList(LehuoMatch match);
    String setStatus(String matchId, Integer status);
    String claimScore(String matchId, String teamId);

    void planToMatch(LehuoMatch match);
    String setRule(String matchId, Integer ruleType);
    Boolean checkJoinMatch(String matchId, String userId);
    Boolean checkUserInGroup(String groupId, String userId);
    List<LehuoMatchPeoriaHole> listPeoriaHole(String matchId);
    List<LehuoMatch> listMyTodayMatch();
    List<LehuoMatch> listMyMatch(Integer status);
}
