/*
 * Reads and writes group membership rows, each linking a group to a team, a user and a team-user
 * record. Lookups filter by group id, by team id, or by team id plus user id through MyBatis-Plus
 * lambda wrappers. Batch adding reads only team-user ids from its input, reloads those team-user
 * rows, and builds the new membership rows from their stored user and team ids.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.modules.lehuo.entity.LehuoTeamGroupUser;
import org.jeecg.modules.lehuo.entity.LehuoTeamUser;
import org.jeecg.modules.lehuo.mapper.LehuoTeamGroupUserMapper;
import org.jeecg.modules.lehuo.service.ILehuoTeamGroupUserService;
import org.jeecg.modules.lehuo.service.ILehuoTeamUserService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LehuoTeamGroupUserServiceImpl extends ServiceImpl<LehuoTeamGroupUserMapper, LehuoTeamGroupUser> implements ILehuoTeamGroupUserService {

    @Autowired
    ILehuoTeamUserService lehuoTeamUserService;

    @Override
    public List<LehuoTeamGroupUser> listByGroupId(String groupId) {
        LambdaQueryWrapper<LehuoTeamGroupUser> wrapper = new LambdaQueryWrapper<LehuoTeamGroupUser>();
        wrapper.eq(LehuoTeamGroupUser::getGroupId,groupId);

        return list(wrapper);
    }

    @Override
    public List<LehuoTeamGroupUser> listByTeamId(String teamId) {
        LambdaQueryWrapper<LehuoTeamGroupUser> wrapper = new LambdaQueryWrapper<LehuoTeamGroupUser>();
        wrapper.eq(LehuoTeamGroupUser::getTeamId,teamId);

        return list(wrapper);
    }

    @Override
    public Integer countByGroupId(String groupId) {
        LambdaQueryWrapper<LehuoTeamGroupUser> wrapper = new LambdaQueryWrapper<LehuoTeamGroupUser>();
        wrapper.eq(LehuoTeamGroupUser::getGroupId,groupId);
        // count returns a long, which Convert.toInt narrows to the Integer this method returns.
        return Convert.toInt(this.count(wrapper));
    }

    @Override
    public void addBatchByTeamUserIds(String groupId, List<LehuoTeamGroupUser> listTeamUsers) {
        // A null or empty list returns early, so no query with an empty id list is run.
        if (ObjectUtil.isEmpty(listTeamUsers) || listTeamUsers.size() == 0) {
            return;
        }
        // Only the team-user id of each input item is read; any group, user or team ids set on the
        // items are ignored.
        List<String> listTeamUserIds = listTeamUsers.stream().map(LehuoTeamGroupUser::getTeamUserId).collect(Collectors.toList());

        LambdaQueryWrapper<LehuoTeamUser> wrapperTeamUser = new LambdaQueryWrapper<LehuoTeamUser>();
        wrapperTeamUser.in(LehuoTeamUser::getId,listTeamUserIds);
        // The IN query returns each existing team-user row once, so unknown ids are dropped and
        // repeated ids collapse: input ids [a, a, x] with no row for x gives one membership row,
        // for a.
        List<LehuoTeamUser> listTeamUser = lehuoTeamUserService.list(wrapperTeamUser);

        if (ObjectUtil.isNotEmpty(listTeamUser) && listTeamUser.size() > 0) {
            List<LehuoTeamGroupUser> listGroupUser = new ArrayList<>();
            listTeamUser.forEach(item -> {
                LehuoTeamGroupUser groupUser = new LehuoTeamGroupUser();
                // Every new row gets the groupId argument, while user and team ids come from the
                // loaded team-user row.
                groupUser.setGroupId(groupId);
                groupUser.setUserId(item.getUserId());
                groupUser.setTeamUserId(item.getId());
                groupUser.setTeamId(item.getTeamId());
                listGroupUser.add(groupUser);
            });
            this.saveBatch(listGroupUser);
        }
    }

    @Override
    public LehuoTeamGroupUser getByTeamIdAndUserId(String teamId, String userId) {
        LambdaQueryWrapper<LehuoTeamGroupUser> wrapper = new LambdaQueryWrapper<LehuoTeamGroupUser>();
        wrapper.eq(LehuoTeamGroupUser::getTeamId,teamId);
        wrapper.eq(LehuoTeamGroupUser::getUserId,userId);
        List<LehuoTeamGroupUser> list = this.list(wrapper);
        // When several rows match, the first one the query returns is used, and the query sets no
        // order; null means no match.
        if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }
}
