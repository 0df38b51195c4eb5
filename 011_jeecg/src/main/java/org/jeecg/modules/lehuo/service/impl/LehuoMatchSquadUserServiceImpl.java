/*
 * Reads and deletes squad membership rows. Members of one squad come back ordered by their seq
 * with their system user attached. Members of a whole match are gathered squad by squad in squad
 * seq order, each tagged with its squad's seq and the color the squad service derives from it.
 * Deletion works per squad or per match.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoMatchSquad;
import org.jeecg.modules.lehuo.entity.LehuoMatchSquadUser;
import org.jeecg.modules.lehuo.mapper.LehuoMatchSquadUserMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadService;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadUserService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LehuoMatchSquadUserServiceImpl extends ServiceImpl<LehuoMatchSquadUserMapper, LehuoMatchSquadUser> implements ILehuoMatchSquadUserService {

    @Autowired
    ISysBaseAPI sysBaseAPI;

    @Autowired
    ILehuoMatchSquadService lehuoMatchSquadService;

    /**
     * Makes one system-user lookup per returned row, so the cost grows with squad size; an empty
     * result skips the lookups.
     */
    @Override
    public List<LehuoMatchSquadUser> listBySquadId(String squadId) {
        LambdaQueryWrapper<LehuoMatchSquadUser> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchSquadUser::getSquadId, squadId);
        wrapper.orderByAsc(LehuoMatchSquadUser::getSeq);
        List<LehuoMatchSquadUser> list = list(wrapper);
        if(ObjectUtil.isNotEmpty(list)&&list.size()>0){
            list.forEach(item->{
                LoginUser user = sysBaseAPI.getUserById(item.getUserId());
                item.setUser(user);
            });
        }
        return list;
    }

    @Override
    public List<LehuoMatchSquadUser> listByMatchId(String matchId) {
        LambdaQueryWrapper<LehuoMatchSquad> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchSquad::getMatchId, matchId);
        wrapper.orderByAsc(LehuoMatchSquad::getSeq);
        List<LehuoMatchSquad> listSquad = lehuoMatchSquadService.list(wrapper);
        if(ObjectUtil.isNotEmpty(listSquad)&&listSquad.size()>0){
            List<LehuoMatchSquadUser> listUsers = new ArrayList<>();
            listSquad.forEach(item->{
                // Example: a squad with seq 1 holding A and B and a squad with seq 2 holding C
                // yield A red, B red, C blue, in that order.
                List<LehuoMatchSquadUser> list = listBySquadId(item.getId());
                for(LehuoMatchSquadUser lehuoMatchSquadUser:list){
                    lehuoMatchSquadUser.setSquadSeq(item.getSeq());
                    lehuoMatchSquadUser.setColor(lehuoMatchSquadService.getColorBySeq(item.getSeq()));
                    listUsers.add(lehuoMatchSquadUser);
                }
            });
            return listUsers;
        }else{
            return null;
        }
    }

    @Override
    public void deleteBySquadId(String squadId) {
        LambdaQueryWrapper<LehuoMatchSquadUser> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchSquadUser::getSquadId, squadId);
        remove(wrapper);
    }

    @Override
    public void deleteByMatchId(String matchId) {
        LambdaQueryWrapper<LehuoMatchSquadUser> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchSquadUser::getMatchId, matchId);
        remove(wrapper);
    }
}
