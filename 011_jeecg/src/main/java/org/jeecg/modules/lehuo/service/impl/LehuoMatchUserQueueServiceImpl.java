/*
 * Inserts the queued users carried by a match into the queue table, one row per user not already
 * queued for that match. Each new row gets the match's id and the current time for any missing
 * join and request times. It also gets a default join type, plus sex and name from the system user
 * when the caller left them unset. The whole batch runs in one transaction.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchUserQueue;
import org.jeecg.modules.lehuo.mapper.LehuoMatchUserQueueMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchUserQueueService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LehuoMatchUserQueueServiceImpl extends ServiceImpl<LehuoMatchUserQueueMapper, LehuoMatchUserQueue> implements ILehuoMatchUserQueueService {

    @Autowired
    private ISysBaseAPI sysBaseAPI;

    /**
     * A failing save rolls back the rows inserted earlier in the same call, under Spring's default
     * rollback rule for unchecked exceptions.
     */
    @Transactional
    @Override
    public void addBatch(LehuoMatch lehuoMatch) {
        List<LehuoMatchUserQueue> list = lehuoMatch.getQueueUsers();
        if(ObjectUtil.isNotEmpty(list)&&list.size()>0){
            for(LehuoMatchUserQueue lehuoMatchUserQueue:list){
                // The match id is written before the duplicate check because the check filters on
                // it, so the match must already have its id set before this call.
                lehuoMatchUserQueue.setMatchId(lehuoMatch.getId());
                LambdaQueryWrapper<LehuoMatchUserQueue> wrapper = new LambdaQueryWrapper<>();
                wrapper.eq(LehuoMatchUserQueue::getUserId, lehuoMatchUserQueue.getUserId());
                wrapper.eq(LehuoMatchUserQueue::getMatchId, lehuoMatchUserQueue.getMatchId());
                // Rows saved earlier in this loop are visible to the count within the same
                // transaction, so a user listed twice is inserted only once.
                Long count = count(wrapper);
                if(count.longValue()==0){
                    if(lehuoMatchUserQueue.getJoinTime()==null){
                        lehuoMatchUserQueue.setJoinTime(DateUtil.date());
                    }
                    if(lehuoMatchUserQueue.getRequestTime()==null){
                        lehuoMatchUserQueue.setRequestTime(DateUtil.date());
                    }
                    if(lehuoMatchUserQueue.getJoinType()==null){
                        lehuoMatchUserQueue.setJoinType(10);
                    }
                    LoginUser loginUser = sysBaseAPI.getUserById(lehuoMatchUserQueue.getUserId());
                    // When no system user is found, sex and name stay as given; a name is filled
                    // only if the user's nickname is non-empty.
                    if(ObjectUtil.isNotEmpty(loginUser)){
                        if(lehuoMatchUserQueue.getSex()==null){
                            lehuoMatchUserQueue.setSex(loginUser.getSex());
                        }
                        if(StringUtils.isEmpty(lehuoMatchUserQueue.getName())){
                            if(StringUtils.isNotEmpty(loginUser.getNickname())){
                                lehuoMatchUserQueue.setName(loginUser.getNickname());
                            }
                        }
                    }
                    save(lehuoMatchUserQueue);
                }
            }
        }
    }
}
