/*
 * Builds the home page game lists for the Shiro login user, each as a query on the game service.
 * The three personal lists filter by participation in the last 30 days, by publisher id or by
 * writer id. They keep only games that are in progress or waiting to start, sorted by begin time
 * ascending. The ongoing and recently finished lists instead pass the wrapper to the game
 * service's buildAuthQueryWrapper for the user and sort by begin time descending. Every method
 * reads the principal directly and needs a logged-in subject.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoGameUserService;
import org.jeecg.modules.lehuo.service.ILehuoIndexService;
import org.jeecg.modules.lehuo.service.ILehuoMatchGroupService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 首页数据展示相关的service
 */
@Service
public class LehuoIndexServiceImpl implements ILehuoIndexService {

    @Autowired
    ILehuoGameService lehuoGameService;

    @Autowired
    ILehuoGameUserService lehuoGameUserService;

    @Autowired
    ILehuoMatchGroupService lehuoMatchGroupService;

    /**
     * @desc 获取用户近期参加的比赛 以及 当日所在分组的比赛
     */
    @Override
    public List<LehuoGame> listMyGames() {
        // 【用户参加的比赛】
        LambdaQueryWrapper<LehuoGame> queryWrapper = new LambdaQueryWrapper<>();
        // 获取用户
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        // 获取过去30天内创建的参与记录
        LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<>();
        // Participation is selected by the record's create time, not the game's begin time, so a
        // game joined more than 30 days ago drops out even if it is still running.
        wrapperGameUser.eq(LehuoGameUser::getUserId, loginUser.getId());
        // Example: if called at 10:00, beginTime is 10:00 thirty days earlier, because offsetDay
        // keeps the time of day.
        Date beginTime = DateUtil.offsetDay(DateUtil.date(), -30);
        wrapperGameUser.ge(LehuoGameUser::getCreateTime, beginTime);
        List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapperGameUser);

        // 获取真实参加的比赛
        List<LehuoGame> listRealGames = new ArrayList<>();
        // The IN query runs only when records exist, so no empty IN list is built; otherwise the
        // real games list stays empty.
        if(ObjectUtil.isNotEmpty(listGameUser) && listGameUser.size() > 0){
            List<String> listGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
            queryWrapper.in(LehuoGame::getId, listGameId);

            // 只查询待开始或进行中的比赛
            List<Integer> listStatus = new ArrayList<>();
            // Both statuses go into one IN clause, so finished games are excluded.
            listStatus.add(LehuoConstant.GAME_STATUS_GOING);
            listStatus.add(LehuoConstant.GAME_STATUS_WAITSTART);
            queryWrapper.in(LehuoGame::getStatus, listStatus);

            queryWrapper.orderByAsc(LehuoGame::getBeginTime);
            listRealGames = lehuoGameService.list(queryWrapper);
        }

        // 当日所在的分组片区比赛
        List<LehuoGame> listGames = new ArrayList<>();
        listGames.addAll(listRealGames);
        List<LehuoGame> listTodayGroupGame = lehuoMatchGroupService.listTodayGroupGameOfUser(loginUser.getId());

        // Today's group games are appended after the ordered real games with no de-duplication. A
        // game found by both queries appears twice, and the combined list is not re-sorted.
        listGames.addAll(listTodayGroupGame);

        return listGames;
    }

    /**
     * @desc 获取用户创建的比赛
     */
    @Override
    public List<LehuoGame> listMyCreateGames() {
        // 【用户创建的比赛】
        LambdaQueryWrapper<LehuoGame> queryWrapper = new LambdaQueryWrapper<>();
        // 获取用户
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        // Matches on the publisher id, with the same status filter and ordering as the
        // participation list.
        queryWrapper.eq(LehuoGame::getUserId, loginUser.getId());

        List<Integer> listStatus = new ArrayList<>();
        listStatus.add(LehuoConstant.GAME_STATUS_GOING);
        listStatus.add(LehuoConstant.GAME_STATUS_WAITSTART);
        queryWrapper.in(LehuoGame::getStatus, listStatus);

        queryWrapper.orderByAsc(LehuoGame::getBeginTime);
        return lehuoGameService.list(queryWrapper);
    }

    /**
     * @desc 获取用户计分的比赛
     */
    @Override
    public List<LehuoGame> listMyScoreGames() {

        LambdaQueryWrapper<LehuoGame> queryWrapper = new LambdaQueryWrapper<>();
        // 获取用户
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        // Matches games whose writer id is the login user.
        queryWrapper.eq(LehuoGame::getWriterId, loginUser.getId());
        // 只查询待开始或进行中的比赛
        List<Integer> listStatus = new ArrayList<>();
        listStatus.add(LehuoConstant.GAME_STATUS_GOING);
        listStatus.add(LehuoConstant.GAME_STATUS_WAITSTART);
        queryWrapper.in(LehuoGame::getStatus, listStatus);

        queryWrapper.orderByAsc(LehuoGame::getBeginTime);
        return lehuoGameService.list(queryWrapper);
    }

    /**
     * @desc 获取进行中的比赛
     */
    @Override
    public List<LehuoGame> listOngoingGames() {
        QueryWrapper<LehuoGame> queryWrapper = new QueryWrapper<>();
        // 获取用户
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        // 正在进行的
        queryWrapper.eq("status", LehuoConstant.GAME_STATUS_GOING);

        // The status condition is already on the wrapper, so whatever the game service adds is
        // combined with it before the ordering.
        lehuoGameService.buildAuthQueryWrapper(queryWrapper, loginUser.getId());
        queryWrapper.orderByDesc("begin_time");
        return lehuoGameService.list(queryWrapper);
    }

    /**
     * @desc 获取最近结束的比赛
     */
    @Override
    public List<LehuoGame> listRecentOverGames() {
        QueryWrapper<LehuoGame> queryWrapper = new QueryWrapper<>();
        // 获取用户
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        // 最近结束的
        queryWrapper.eq("status", LehuoConstant.GAME_STATUS_OVER);

        lehuoGameService.buildAuthQueryWrapper(queryWrapper, loginUser.getId());
        queryWrapper.orderByDesc("begin_time");

        // Raw SQL appended at the end caps the result at the first 10 rows after the descending
        // begin-time sort.
        queryWrapper.last("limit 0,10");

        return lehuoGameService.list(queryWrapper);
    }
}
