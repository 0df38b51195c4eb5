/*
 * Reads and deletes the player rows of match groups. When it lists a group, it fills each player
 * with the account from the system API and, if the player belongs to a squad of the match, with
 * that squad's seq and color.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroupUser;
import org.jeecg.modules.lehuo.entity.LehuoMatchSquadUser;
import org.jeecg.modules.lehuo.mapper.LehuoMatchGroupUserMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchGroupUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadService;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadUserService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 比赛组和球员
 */
@Service
public class LehuoMatchGroupUserServiceImpl extends ServiceImpl<LehuoMatchGroupUserMapper, LehuoMatchGroupUser> implements ILehuoMatchGroupUserService {

    @Autowired
    ISysBaseAPI sysBaseAPI;
    @Autowired
    ILehuoMatchSquadUserService lehuoMatchSquadUserService;
    @Autowired
    ILehuoMatchSquadService lehuoMatchSquadService;

    /**
     * Returns the group's players sorted by seq. The squad list is loaded once, using the first
     * row's match id, so all rows of a group are taken to belong to one match. For each player,
     * the first squad row with the same user id sets the color and squadSeq. For example, a player
     * in squad seq 2 gets getColorBySeq(2). Players in no squad keep both fields unset.
     */
    @Override
    public List<LehuoMatchGroupUser> listByGroupId(String groupId) {
        LambdaQueryWrapper<LehuoMatchGroupUser> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchGroupUser::getGroupId, groupId);
        wrapper.orderByAsc(LehuoMatchGroupUser::getSeq);
        List<LehuoMatchGroupUser> listGroupUser = this.list(wrapper);
        if (ObjectUtil.isNotEmpty(listGroupUser) && listGroupUser.size() > 0) {
            //球队信息
            List<LehuoMatchSquadUser> squadUsers = lehuoMatchSquadUserService.listByMatchId(listGroupUser.get(0).getMatchId());

            listGroupUser.forEach(groupUser -> {
                LoginUser user = sysBaseAPI.getUserById(groupUser.getUserId());
                groupUser.setUser(user);
                if (ObjectUtil.isNotEmpty(squadUsers) && squadUsers.size() > 0) {
                    for (LehuoMatchSquadUser squadUser : squadUsers) {
                        if (groupUser.getUserId().equals(squadUser.getUserId())) {
                            groupUser.setColor(lehuoMatchSquadService.getColorBySeq(squadUser.getSquadSeq()));
                            groupUser.setSquadSeq(squadUser.getSquadSeq());
                            break;
                        }
                    }
                }
            });
        }
        return listGroupUser;
    }

    /**
     * Removes every player row of one group.
     */
    @Override
    public void deleteByGroupId(String groupId) {
        LambdaQueryWrapper<LehuoMatchGroupUser> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchGroupUser::getGroupId, groupId);
        this.remove(wrapper);
    }

    /**
     * Removes every player row across all groups of one match.
     */
    @Override
    public void deleteByMatchId(String matchId) {
        LambdaQueryWrapper<LehuoMatchGroupUser> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchGroupUser::getMatchId, matchId);
        this.remove(wrapper);
    }
}
