/*
 * Service contract for LehuoTeamGroupUser records: lists by group id or team id, an Integer count
 * by group id, a batch add taking a team id with the users, and a lookup by team id and creatorId.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoTeamGroupUser;

/**
 * @Description: 球队分组用户
 */
public interface ILehuoTeamGroupUserService extends IService<LehuoTeamGroupUser> {
    List<LehuoTeamGroupUser> listByGroupId(String groupId);
    List<LehuoTeamGroupUser> listByTeamId(String teamId);
    Integer countByGroupId(String groupId);
    void addBatchByTeamUserIds(String teamId, List<LehuoTeamGroupUser> groupUsers);
    LehuoTeamGroupUser getByTeamIdAndUserId(String teamId, String creatorId);
}
