/*
 * Looks up the queue entry of one team in one match, on top of the generic MyBatis-Plus CRUD
 * methods.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoMatchTeamQueue;
import org.jeecg.modules.lehuo.mapper.LehuoMatchTeamQueueMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchTeamQueueService;
import org.springframework.stereotype.Service;

@Service
public class LehuoMatchTeamQueueServiceImpl extends ServiceImpl<LehuoMatchTeamQueueMapper, LehuoMatchTeamQueue> implements ILehuoMatchTeamQueueService {

    /**
     * Both ids must match. When several rows do, the first row the query returns is used, and
     * since no order is set, that choice is left to the database. Returns null when no row
     * matches.
     */
    @Override
    public LehuoMatchTeamQueue getByMatchIdAndTeamId(String matchId, String teamId) {
        LambdaQueryWrapper<LehuoMatchTeamQueue> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchTeamQueue::getMatchId, matchId);
        wrapper.eq(LehuoMatchTeamQueue::getTeamId, teamId);
        List<LehuoMatchTeamQueue> list = list(wrapper);
        if(ObjectUtil.isNotEmpty(list)&&list.size()>0){
            return list.get(0);
        }else{
            return null;
        }
    }
}
