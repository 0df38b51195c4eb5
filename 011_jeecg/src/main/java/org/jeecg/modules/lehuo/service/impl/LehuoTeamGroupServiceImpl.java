/*
 * Manages team groups: adding one with fixed default flags, and finding which group a user belongs
 * to in a team by first loading the user's membership row through the group-user service and then
 * loading the group by that row's group id.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoTeamGroup;
import org.jeecg.modules.lehuo.entity.LehuoTeamGroupUser;
import org.jeecg.modules.lehuo.mapper.LehuoTeamGroupMapper;
import org.jeecg.modules.lehuo.service.ILehuoTeamGroupService;
import org.jeecg.modules.lehuo.service.ILehuoTeamGroupUserService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LehuoTeamGroupServiceImpl extends ServiceImpl<LehuoTeamGroupMapper, LehuoTeamGroup> implements ILehuoTeamGroupService {
    @Autowired
    ILehuoTeamGroupUserService lehuoTeamGroupUserService;

    @Override
    public LehuoTeamGroup add(LehuoTeamGroup params) {
        // These defaults overwrite whatever the caller set, so every group added here starts
        // undeleted and in normal status.
        params.setDelFlag(CommonConstant.NO);
        params.setStatus(LehuoConstant.TEAM_GROUP_STATUS_NORMAL);
        this.save(params);
        return params;
    }

    @Override
    public LehuoTeamGroup getByTeamIdAndUserId(String teamId, String userId) {
        LehuoTeamGroupUser teamGroupUser = lehuoTeamGroupUserService.getByTeamIdAndUserId(teamId, userId);
        if (ObjectUtil.isNotEmpty(teamGroupUser)) {
            // Uses the single membership row picked by the group-user service; null comes back
            // when the user has no membership in that team.
            return this.getById(teamGroupUser.getGroupId());
        }
        return null;
    }
}
