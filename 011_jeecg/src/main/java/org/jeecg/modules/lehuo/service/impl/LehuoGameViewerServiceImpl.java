/*
 * Records who has viewed a game and counts them. addViewer fills in the user from the Shiro login
 * when none is given. It saves no row when that user is a participant or already has a viewer row.
 * It then registers the same user as a viewer of the game's match through the match viewer
 * service. getByGameIdAndUserId returns the first matching row or null, and getViewerCount counts
 * distinct user ids.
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
import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;
import org.jeecg.modules.lehuo.entity.LehuoGameViewer;
import org.jeecg.modules.lehuo.entity.LehuoMatchViewer;
import org.jeecg.modules.lehuo.mapper.LehuoGameViewerMapper;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoGameUserService;
import org.jeecg.modules.lehuo.service.ILehuoGameViewerService;
import org.jeecg.modules.lehuo.service.ILehuoMatchViewerService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 比赛观看人
 */
@Service
public class LehuoGameViewerServiceImpl extends ServiceImpl<LehuoGameViewerMapper, LehuoGameViewer> implements ILehuoGameViewerService {

    @Autowired
    private ILehuoGameService lehuoGameService;

    @Autowired
    private ILehuoGameUserService lehuoGameUserService;

    @Autowired
    private ILehuoMatchViewerService lehuoMatchViewerService;

    @Override
    public LehuoGameViewer getByGameIdAndUserId(String gameId, String userId){
        LambdaQueryWrapper<LehuoGameViewer> wrapper = new LambdaQueryWrapper();
        wrapper.eq(LehuoGameViewer::getGameId, gameId);
        wrapper.eq(LehuoGameViewer::getUserId, userId);

        List<LehuoGameViewer> list = this.list(wrapper);
        // If several rows match, only the first one the database returns is used.
        if(ObjectUtil.isNotEmpty(list) && list.size() > 0){
            return list.get(0);
        } else{
            return null;
        }
    }

    @Override
    public void addViewer(LehuoGameViewer viewer){
        if (ObjectUtil.isEmpty(viewer))
            return;

        // 增加当前用户为观看者
        LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
        // The login user's id is read only when no user id was supplied.
        if (StringUtils.isEmpty(viewer.getUserId())){
            viewer.setUserId(loginUser.getId());
        }

        // 如果用户不在活动中
        List<LehuoGameUser> listUser = lehuoGameUserService.getUsersByGameId(viewer.getGameId());
        Boolean isInGame = false;
        if (ObjectUtil.isNotEmpty(listUser) && listUser.size() > 0){
            for (LehuoGameUser lehuoGameUser : listUser){
                if (lehuoGameUser.getUserId() != null && lehuoGameUser.getUserId().equals(viewer.getUserId())){
                    isInGame = true;
                    break;
                }
            }
        }

        // 如果之前也不在 则增加
        LehuoGameViewer old = this.getByGameIdAndUserId(viewer.getGameId(), viewer.getUserId());
        // A game viewer row is saved only for a non-participant with no existing row; an old row
        // without an id counts as absent.
        if (!isInGame && (ObjectUtil.isEmpty(old) || StringUtils.isEmpty(old.getId()))){
            this.save(viewer);
        }

        // 同时增加赛事观看者
        LehuoGame game = lehuoGameService.getById(viewer.getGameId());
        if (ObjectUtil.isNotEmpty(game) && StringUtils.isNotEmpty(game.getMatchId())){
            LehuoMatchViewer matchViewer = new LehuoMatchViewer();
            matchViewer.setMatchId(game.getMatchId());
            matchViewer.setUserId(viewer.getUserId());
            lehuoMatchViewerService.addViewer(matchViewer);
        }
    }

    @Override
    public Integer getViewerCount(String gameId){
        QueryWrapper<LehuoGameViewer> qw = new QueryWrapper<>();
        // Groups by user_id, so the result has one map per distinct viewer, and the per-group
        // count is not read. Example: rows for users A, A and B give two maps and a count of 2.
        qw.select("user_id,count(*) as number");
        qw.eq("game_id", gameId);
        qw.groupBy("user_id");
        List<Map<String, Object>> maps = this.listMaps(qw);

        Integer count = 0;
        if (ObjectUtil.isNotEmpty(maps) && maps.size() > 0){
            count = maps.size();
        }
        return count;
    }
}
