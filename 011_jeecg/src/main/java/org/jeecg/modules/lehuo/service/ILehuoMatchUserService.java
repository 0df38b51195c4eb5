/*
 * Service contract for LehuoMatchUser records over MyBatis-Plus IService, with single and batch
 * additions, two overloads of joinMatch, three deletions keyed by match id, and a list by match
 * id.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoMatchUser;

/**
 * @Description: 比赛用户
 */
public interface ILehuoMatchUserService extends IService<LehuoMatchUser> {

    void addMatchUser(LehuoMatchUser matchUser);
    /**
     * 用户加入比赛
     * @param matchId
     */
    void joinMatch(String matchId);

    /**
     * Overload of joinMatch that also takes a group id and an Integer seq, unlike the one-argument
     * form above.
     */
    void joinMatch(String matchId, String groupId, Integer seq);

    /**
     * Unlike addBatchMatchUser below, this batch add also takes a userId alongside the list.
     */
    void addBatch(String userId, List<LehuoMatchUser> matchUsers);

    void addBatchMatchUser(List<LehuoMatchUser> matchUsers);

    void deleteByMatchId(String matchId);
    void deleteGroupJoinUserByMatchId(String matchId);
    void deleteSquadJoinUserByMatchId(String matchId);
    List<LehuoMatchUser> listByMatchId(String matchId);
}
