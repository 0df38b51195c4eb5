/*
 * Records which users watched a match and counts them, using MyBatis-Plus queries on the viewer
 * table. addViewer fills in the current login user when no user id is given and asks the
 * match-user service for the match's participants. It saves the viewer only when the user is
 * neither a participant nor already recorded, using getByMatchIdAndUserId for that duplicate
 * check. getViewerCount counts distinct users rather than rows.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoMatchUser;
import org.jeecg.modules.lehuo.entity.LehuoMatchViewer;
import org.jeecg.modules.lehuo.mapper.LehuoMatchViewerMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoMatchUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchViewerService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: lehuo_match_viewer
 */
@Service
public class LehuoMatchViewerServiceImpl extends ServiceImpl<LehuoMatchViewerMapper, LehuoMatchViewer> implements ILehuoMatchViewerService {

    @Autowired
    private ILehuoMatchService lehuoMatchService;

    @Autowired
    private ILehuoMatchUserService lehuoMatchUserService;


    /**
     * Looks up the viewer row for the given match (passed as gameId) and user. When several rows
     * match, the first in list order is returned, and null when none do.
     */
    @Override
    public LehuoMatchViewer getByMatchIdAndUserId(String gameId, String userId) {
        LambdaQueryWrapper<LehuoMatchViewer> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchViewer::getMatchId, gameId);
        wrapper.eq(LehuoMatchViewer::getUserId, userId);
        List<LehuoMatchViewer> list = list(wrapper);
        if (ObjectUtil.isNotEmpty(list) && list.size() > 0) return list.get(0);
        return null;
    }

    @Override
    public void addViewer(LehuoMatchViewer viewer) {
        // A null viewer is ignored. Otherwise the user id defaults to the current Shiro
        // principal's id, so the participant and duplicate checks below always compare against a
        // filled user id.
        if (ObjectUtil.isEmpty(viewer)) return;
        //保存观看人数
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if (StringUtils.isEmpty(viewer.getUserId())) viewer.setUserId(loginUser.getId());
        List<LehuoMatchUser> listUser =  lehuoMatchUserService.listByMatchId(viewer.getMatchId());
        Boolean isInMatch = false;
        if (ObjectUtil.isNotEmpty(listUser) && listUser.size() > 0) {
            for (LehuoMatchUser lehuoMatchUser : listUser) {
                if (lehuoMatchUser.getUserId().equals(viewer.getUserId())) {
                    isInMatch = true;
                    break;
                }
            }
        }
        //用户不是参赛选手，且尚未记录为观众
        LehuoMatchViewer old = getByMatchIdAndUserId(viewer.getMatchId(), viewer.getUserId());
        // Saving happens only when the user is not a participant and no row with an id exists for
        // this match and user, so repeated calls for the same watcher store nothing new.
        if (!isInMatch && (ObjectUtil.isEmpty(old) || StringUtils.isEmpty(old.getId()))) {
            save(viewer);
        }
    }

    @Override
    public Integer getViewerCount(String matchId){
        QueryWrapper<LehuoMatchViewer> qw = new QueryWrapper<>();
        // Grouping by user_id yields one map per distinct user, so the size of the result is the
        // viewer count. Rows for users A, A and B give two groups and a count of 2, and no rows
        // give 0.
        qw.select("user_id,count(*) as number");
        qw.eq("match_id", matchId);
        qw.groupBy("user_id");
        List<Map<String, Object>> maps = this.listMaps(qw);
        Integer count = 0;
        if (ObjectUtil.isNotEmpty(maps) && maps.size() > 0) {
            count = maps.size();
        }
        return count;
    }
}
