/*
 * Manages golf match groups: it loads a match's groups for display, builds the view data for one
 * group's game screen, lists a user's not-started groups for today's matches as game records, and
 * deletes groups or changes their status. listByMatchId and getGameInfoOfGroup fill each group
 * from the other services: the match's PK settings, the players (through the group user service,
 * which also adds the account and squad color), the linked game and its PKs, and the course
 * fairways. The class keeps no state of its own beyond the injected services.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoCourseFairway;
import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoGamePk;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroup;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroupUser;
import org.jeecg.modules.lehuo.entity.LehuoMatchPk;
import org.jeecg.modules.lehuo.entity.LehuoUserConfig;
import org.jeecg.modules.lehuo.mapper.LehuoMatchGroupMapper;
import org.jeecg.modules.lehuo.service.ILehuoCourseFairwayService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkService;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoMatchGroupService;
import org.jeecg.modules.lehuo.service.ILehuoMatchGroupUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchPkService;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoUserConfigService;
import org.jeecg.modules.lehuo.vo.LehuoMatchGroupGameVo;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 比赛组
 */
@Service
public class LehuoMatchGroupServiceImpl extends ServiceImpl<LehuoMatchGroupMapper, LehuoMatchGroup> implements ILehuoMatchGroupService {
    @Autowired
    ILehuoMatchGroupUserService lehuoMatchGroupUserService;

    @Autowired
    ILehuoMatchService lehuoMatchService;

    @Autowired
    ILehuoCourseFairwayService lehuoCourseFairwayService;

    @Autowired
    ILehuoUserConfigService lehuoUserConfigService;

    @Autowired
    ISysBaseAPI sysBaseAPI;

    @Autowired
    ILehuoGamePkService lehuoGamePkService;

    @Autowired
    ILehuoGameService lehuoGameService;

    @Autowired
    ILehuoMatchPkService lehuoMatchPkService;

    /**
     * Returns the match's groups sorted by seq. Each group gets action flags, the match PK list,
     * its players and, when linked to a game, that game and its PKs. It does one player query per
     * group, plus two game queries for each linked group.
     */
    @Override
    public List<LehuoMatchGroup> listByMatchId(String matchId) {
        LehuoMatch match = lehuoMatchService.getById(matchId);

        LambdaQueryWrapper<LehuoMatchGroup> wrapperGroup = new LambdaQueryWrapper<>();
        wrapperGroup.eq(LehuoMatchGroup::getMatchId, matchId);
        wrapperGroup.orderByAsc(LehuoMatchGroup::getSeq);
        List<LehuoMatchGroup> listGroup = this.list(wrapperGroup);

        // Fetched once, and the same list object is set on every group, so a change made through
        // one group shows on all of them.
        List<LehuoMatchPk> listMatchPk = lehuoMatchPkService.listByMatchId(matchId);
        if (ObjectUtil.isNotEmpty(listGroup) && listGroup.size() > 0) {
            for (LehuoMatchGroup lehuoMatchGroup : listGroup) {
                // The cancel and enable flags are set only while the match is going, and are left
                // unset in every other case. For example, in a going match a cancelled group gets
                // allowEnableGroup YES but no allowCancelGroup, while a not-started or going group
                // gets allowCancelGroup YES.
                if (LehuoConstant.MATCH_STATUS_GOING.equals(match.getStatus())) {
                    if (LehuoConstant.MATCH_GROUP_STATUS_NOTSTART.equals(lehuoMatchGroup.getStatus()) ||
                            LehuoConstant.MATCH_GROUP_STATUS_GOING.equals(lehuoMatchGroup.getStatus())) {
                        lehuoMatchGroup.setAllowCancelGroup(CommonConstant.YES);
                    }
                    if (LehuoConstant.MATCH_GROUP_STATUS_CANCEL.equals(lehuoMatchGroup.getStatus())) {
                        lehuoMatchGroup.setAllowEnableGroup(CommonConstant.YES);
                    }
                }
                lehuoMatchGroup.setMatchPks(listMatchPk);

                // These players already carry their account, color and squad seq from the group
                // user service.
                List<LehuoMatchGroupUser> listUser = lehuoMatchGroupUserService.listByGroupId(lehuoMatchGroup.getId());
                lehuoMatchGroup.setUsers(listUser);

                // Groups without a game id keep their pks and game fields unset.
                if (StringUtils.isNotEmpty(lehuoMatchGroup.getGameId())) {
                    List<LehuoGamePk> listPk = lehuoGamePkService.getListPkByGameId(lehuoMatchGroup.getGameId());
                    lehuoMatchGroup.setPks(listPk);

                    LehuoGame game = lehuoGameService.getById(lehuoMatchGroup.getGameId());
                    lehuoMatchGroup.setGame(game);
                }
            }
        }
        return listGroup;
    }

    /**
     * Builds the game screen data for one group. The returned game is a new, unsaved LehuoGame
     * that holds only the match id and the loginUserInGame flag, which is 1 or 0. For example, a
     * viewer who is neither in the group nor the creator of the match gets 0.
     */
    @Override
    public LehuoMatchGroupGameVo getGameInfoOfGroup(String groupId) {
        LehuoMatchGroupGameVo matchGroupGameVo = new LehuoMatchGroupGameVo();

        // Reads the principal of the current Shiro subject, so the call needs a logged-in request.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        LehuoMatchGroup group = this.getById(groupId);
        LehuoMatch match = lehuoMatchService.getById(group.getMatchId());
        List<LehuoCourseFairway> fairways;
        // Fairways are included only when the match names a course, and otherwise stay unset in
        // the view.
        if (StringUtils.isNotEmpty(match.getCourseId())) {
            fairways = lehuoCourseFairwayService.listByCourseId(match.getCourseId());
            matchGroupGameVo.setFairways(fairways);
        }
        List<LehuoMatchGroupUser> groupUsers = lehuoMatchGroupUserService.listByGroupId(groupId);
        List<LoginUser> users = new ArrayList<>();
        Integer loginUserInGame = 0;
        if (ObjectUtil.isNotEmpty(groupUsers) && groupUsers.size() > 0) {
            for (LehuoMatchGroupUser groupUser : groupUsers) {
                if (loginUser.getId().equals(groupUser.getUserId())) {
                    loginUserInGame = 1;
                }
                // Rule and tee are overwritten with the player's saved defaults. A player with no
                // config keeps the values loaded with the row.
                LehuoUserConfig userConfig = lehuoUserConfigService.queryByUserId(groupUser.getUserId());
                if (ObjectUtil.isNotEmpty(userConfig)) {
                    groupUser.setRule(userConfig.getDefaultRule());
                    groupUser.setTee(userConfig.getDefaultTee());
                }
                // The users list follows the seq order of groupUsers, one entry per player row.
                users.add(groupUser.getUser());
            }
        }
        // the match creator counts as taking part too
        if (match.getUserId().equals(loginUser.getId())) {
            loginUserInGame = 1;
        }
        LehuoGame game = new LehuoGame();
        game.setMatchId(group.getMatchId());
        game.setLoginUserInGame(loginUserInGame);

        matchGroupGameVo.setGame(game);
        matchGroupGameVo.setGroup(group);
        matchGroupGameVo.setMatch(match);
        matchGroupGameVo.setGroupUsers(groupUsers);
        matchGroupGameVo.setUsers(users);
        return matchGroupGameVo;
    }

    /**
     * Removes only group rows. Player rows are removed through the group user service's own
     * deleteByMatchId.
     */
    @Override
    public void deleteByMatchId(String matchId) {
        LambdaQueryWrapper<LehuoMatchGroup> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchGroup::getMatchId, matchId);
        this.remove(wrapper);
    }

    /**
     * Narrows the data in three queries: today's matches from the match service, then this user's
     * player rows in those matches, then the not-started groups among them. Each group found
     * becomes an unsaved game record. The result is an empty list if any step finds nothing.
     */
    @Override
    public List<LehuoGame> listTodayGroupGameOfUser(String userId) {
        List<LehuoGame> listGame = new ArrayList<>();
        List<LehuoMatch> listMyTodayMatch = lehuoMatchService.listMyTodayMatch();
        if (ObjectUtil.isNotEmpty(listMyTodayMatch) && listMyTodayMatch.size() > 0) {
            List<String> listMyTodayMatchId = listMyTodayMatch.stream().map(LehuoMatch::getId).collect(Collectors.toList());

            LambdaQueryWrapper<LehuoMatchGroupUser> wrapperGroupUser = new LambdaQueryWrapper<>();
            wrapperGroupUser.in(LehuoMatchGroupUser::getMatchId, listMyTodayMatchId);
            wrapperGroupUser.eq(LehuoMatchGroupUser::getUserId, userId);
            List<LehuoMatchGroupUser> listMatchGroupUser = lehuoMatchGroupUserService.list(wrapperGroupUser);
            if(ObjectUtil.isNotEmpty(listMatchGroupUser) && listMatchGroupUser.size() > 0) {
                // If the user has several rows, a group id can repeat here. The IN condition still
                // returns each group only once.
                List<String> listGroupId = listMatchGroupUser.stream().map(LehuoMatchGroupUser::getGroupId).collect(Collectors.toList());
                LambdaQueryWrapper<LehuoMatchGroup> wrapperGroup = new LambdaQueryWrapper<>();
                wrapperGroup.in(LehuoMatchGroup::getId, listGroupId);
                wrapperGroup.eq(LehuoMatchGroup::getStatus, LehuoConstant.MATCH_GROUP_STATUS_NOTSTART);
                List<LehuoMatchGroup> listGroup = this.list(wrapperGroup);
                if (ObjectUtil.isNotEmpty(listGroup) && listGroup.size() > 0) {
                    for (LehuoMatchGroup lehuoMatchGroup : listGroup) {
                        LehuoMatch match = lehuoMatchService.getMatch(lehuoMatchGroup.getMatchId());
                        LehuoGame game = new LehuoGame();
                        // For example, match "Spring Cup" and group "A" give the name "Spring
                        // Cup-A组".
                        String gameName = match.getName() + "-" + lehuoMatchGroup.getName() + "组";
                        game.setGroupId(lehuoMatchGroup.getId());
                        game.setMatchId(lehuoMatchGroup.getMatchId());
                        game.setName(gameName);
                        List<LehuoMatchGroupUser> groupUsers = lehuoMatchGroupUserService.listByGroupId(lehuoMatchGroup.getId());
                        List<LehuoGameUser> listGroupGameUser = new ArrayList<>();
                        if (ObjectUtil.isNotEmpty(groupUsers)) {
                            for (LehuoMatchGroupUser groupUser : groupUsers) {
                                LehuoGameUser gameUser = new LehuoGameUser();
                                // Copies the properties that have the same name from the group
                                // player to the game player. Any other properties are left out.
                                BeanUtils.copyProperties(groupUser, gameUser);
                                listGroupGameUser.add(gameUser);
                            }
                        }

                        game.setUsers(listGroupGameUser);
                        // The viewer count starts at zero, and groupFlag YES marks the record as
                        // built from a match group rather than read from the game table.
                        game.setViewerCount(0);
                        game.setGroupFlag(CommonConstant.YES);
                        listGame.add(game);
                    }
                }
            }
        }
        return listGame;
    }

    /**
     * Loads the group and writes it back with only the status changed. toStatus is stored as
     * given, with no check of the current status.
     */
    @Override
    @Transactional
    public void setStatus(String groupId, Integer toStatus) {
        LehuoMatchGroup lehuoMatchGroupEntity = this.getById(groupId);
        lehuoMatchGroupEntity.setStatus(toStatus);
        this.updateById(lehuoMatchGroupEntity);
    }
}
