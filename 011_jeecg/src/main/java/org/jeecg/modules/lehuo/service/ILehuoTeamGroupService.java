/*
 * Service contract for LehuoTeamGroup records, adding an add that returns the group and a lookup
 * by team id and creatorId.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoTeamGroup;

/**
 * @Description: 球队分组
 */
public interface ILehuoTeamGroupService extends IService<LehuoTeamGroup> {
    LehuoTeamGroup add(LehuoTeamGroup group);
    LehuoTeamGroup getByTeamIdAndUserId(String teamId, String creatorId);
}
