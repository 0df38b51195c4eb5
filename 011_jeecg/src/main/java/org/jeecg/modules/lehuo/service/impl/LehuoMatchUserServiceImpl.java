/*
 * Manages the users taking part in a match: adding them singly or in bulk with defaults filled in,
 * joining them by request or batch add, removing them, and listing them with user and squad
 * details. Sex comes from the system user and tee from the user's config. Squad seq and color come
 * from the squad-member service and the squad service's color rule. Joining asks the match service
 * whether a row should be inserted.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoMatchSquadUser;
import org.jeecg.modules.lehuo.entity.LehuoMatchUser;
import org.jeecg.modules.lehuo.entity.LehuoUserConfig;
import org.jeecg.modules.lehuo.mapper.LehuoMatchUserMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadService;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchUserService;
import org.jeecg.modules.lehuo.service.ILehuoUserConfigService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LehuoMatchUserServiceImpl extends ServiceImpl<LehuoMatchUserMapper, LehuoMatchUser> implements ILehuoMatchUserService {

    @Autowired
    ISysBaseAPI sysBaseAPI;

    @Autowired
    ILehuoUserConfigService userConfigService;

    @Autowired
    ILehuoMatchSquadUserService lehuoMatchSquadUserService;

    @Autowired
    ILehuoMatchSquadService lehuoMatchSquadService;

    @Autowired
    ILehuoMatchService lehuoMatchService;

    /**
     * Join time is always overwritten with the current time, even if the caller set one. Sex, tee
     * and status are filled only when missing, and status defaults to the request state. Sex stays
     * null if no system user is found, and tee stays empty if the user has no config.
     */
    @Override
    public void addMatchUser(LehuoMatchUser matchUser) {
        matchUser.setJoinTime(DateUtil.date());
        if(matchUser.getSex()==null){
            LoginUser sysUser = sysBaseAPI.getUserById(matchUser.getUserId());
            if(ObjectUtil.isNotEmpty(sysUser)){
                matchUser.setSex(sysUser.getSex());
            }
        }
        //高球默认用户配置的tee
        if(StringUtils.isEmpty(matchUser.getTee())){
            LehuoUserConfig userConfig =  userConfigService.queryByUserId(matchUser.getUserId());
            if(ObjectUtil.isNotEmpty(userConfig)){
                matchUser.setTee(userConfig.getDefaultTee());
            }
        }
        if(matchUser.getStatus()==null){
            matchUser.setStatus(LehuoConstant.MATCH_USER_STATUS_REQUEST);
        }
        save(matchUser);

    }

    @Override
    public void addBatchMatchUser(List<LehuoMatchUser> list) {
        if(ObjectUtil.isNotEmpty(list)&&list.size()>0){
            for(LehuoMatchUser matchUser:list){
                matchUser.setJoinTime(DateUtil.date());
                if(matchUser.getSex()==null){
                    LoginUser sysUser = sysBaseAPI.getUserById(matchUser.getUserId());
                    if(ObjectUtil.isNotEmpty(sysUser)){
                        matchUser.setSex(sysUser.getSex());
                    }
                }
                //高球默认用户配置的tee
                if(StringUtils.isEmpty(matchUser.getTee())){
                    LehuoUserConfig userConfig =  userConfigService.queryByUserId(matchUser.getUserId());
                    if(ObjectUtil.isNotEmpty(userConfig)){
                        matchUser.setTee(userConfig.getDefaultTee());
                    }
                }
                if(matchUser.getStatus()==null){
                    matchUser.setStatus(LehuoConstant.MATCH_USER_STATUS_REQUEST);
                }
            }
            saveBatch(list);
        }
    }

    @Override
    public void deleteByMatchId(String matchId) {
        LambdaQueryWrapper<LehuoMatchUser> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchUser::getMatchId, matchId);
        remove(wrapper);
    }

    //删除全部按组加入的
    @Override
    public void deleteGroupJoinUserByMatchId(String matchId) {
        LambdaQueryWrapper<LehuoMatchUser> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchUser::getMatchId, matchId);
        wrapper.eq(LehuoMatchUser::getJoinType, LehuoConstant.MATCH_USER_JOIN_TYPE_GROUP);
        remove(wrapper);
    }

    //删除按分组加入的用户
    @Override
    public void deleteSquadJoinUserByMatchId(String matchId) {
        LambdaQueryWrapper<LehuoMatchUser> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchUser::getMatchId, matchId);
        wrapper.eq(LehuoMatchUser::getJoinType, LehuoConstant.MATCH_USER_JOIN_TYPE_SQUAD);
        remove(wrapper);
    }

    @Override
    public List<LehuoMatchUser> listByMatchId(String matchId) {
        LambdaQueryWrapper<LehuoMatchUser> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchUser::getMatchId, matchId);
        List<LehuoMatchUser> list = list(wrapper);
        if(ObjectUtil.isNotEmpty(list)&&list.size()>0){
            //按分组加入的用户
            List<LehuoMatchSquadUser> listSquadUser = lehuoMatchSquadUserService.listByMatchId(matchId);
            if(ObjectUtil.isNotEmpty(listSquadUser)&&listSquadUser.size()>0){
                for(LehuoMatchUser matchUser:list){
                    for(LehuoMatchSquadUser lehuoMatchSquadUser:listSquadUser){
                        // The match user's id must be non-null, since equals is called on it.
                        if(matchUser.getUserId().equals(lehuoMatchSquadUser.getUserId())){
                            matchUser.setSquadSeq(lehuoMatchSquadUser.getSquadSeq());
                            matchUser.setColor(lehuoMatchSquadService.getColorBySeq(lehuoMatchSquadUser.getSquadSeq()));
                            break;
                        }
                    }
                    LoginUser user = sysBaseAPI.getUserById(matchUser.getUserId());
                    matchUser.setUser(user);
                }
            }else{
                for(LehuoMatchUser matchUser:list){
                    LoginUser user = sysBaseAPI.getUserById(matchUser.getUserId());
                    matchUser.setUser(user);
                }
            }
        }
        return list;
    }

    @Override
    public void joinMatch(String matchId) {
        //取当前登录用户
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        joinMatch(matchId,loginUser.getId(),LehuoConstant.MATCH_USER_JOIN_TYPE_REQUEST);
    }

    @Override
    public void joinMatch(String matchId, String userId, Integer joinType) {
        if(!lehuoMatchService.checkJoinMatch(matchId,userId)){
            LehuoMatchUser matchUser = new LehuoMatchUser();
            matchUser.setMatchId(matchId);
            matchUser.setUserId(userId);
            matchUser.setJoinType(joinType);
            matchUser.setJoinTime(DateUtil.date());
            matchUser.setStatus(LehuoConstant.MATCH_USER_STATUS_NORMAL);
            save(matchUser);
        }
    }

    @Override
    public void addBatch(String matchId, List<LehuoMatchUser> listMatchUser) {
        if(ObjectUtil.isNotEmpty(listMatchUser)&&listMatchUser.size()>0){
            for(LehuoMatchUser matchUser:listMatchUser){
                joinMatch(matchId,matchUser.getUserId(),LehuoConstant.MATCH_USER_JOIN_TYPE_ADD);
            }
        }
    }
}
