/*
 * Spring service for golf games that creates, clones, starts, scores, edits and deletes a game
 * together with its child rows of players, holes and per-hole scores, and reads them back as score
 * grids, hole-by-hole rankings and handicap averages. A game is inserted by saveMain, started by
 * sortAndStartGame, which rebuilds its holes from two fairways ordered by seq, and scored hole by
 * hole through saveScore and clearScore. Those two keep each hole's scoreSeq (1–18 in scoring
 * order, 99 for holes outside it) in step with the scores' scoreSeq. sortGameHole sets
 * sortHoleFlag, which switches clearScore and queryGameUserHoleScoreByMainId from automatic
 * renumbering to the chosen order. Match games also move their match group and match status, and
 * the current Shiro login user supplies creator, writer and permission flags.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.google.common.base.Joiner;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoCourse;
import org.jeecg.modules.lehuo.entity.LehuoCourseFairway;
import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoGameHole;
import org.jeecg.modules.lehuo.entity.LehuoGamePk;
import org.jeecg.modules.lehuo.entity.LehuoGamePk8421;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveScore;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveStroke;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroup;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroupUser;
import org.jeecg.modules.lehuo.entity.LehuoMatchPk;
import org.jeecg.modules.lehuo.entity.LehuoMatchSquadUser;
import org.jeecg.modules.lehuo.entity.LehuoPkRule;
import org.jeecg.modules.lehuo.entity.LehuoPkTemp;
import org.jeecg.modules.lehuo.entity.LehuoTeam;
import org.jeecg.modules.lehuo.entity.LehuoUserConfig;
import org.jeecg.modules.lehuo.mapper.LehuoGameHoleMapper;
import org.jeecg.modules.lehuo.mapper.LehuoGameMapper;
import org.jeecg.modules.lehuo.mapper.LehuoGameScoreMapper;
import org.jeecg.modules.lehuo.mapper.LehuoGameUserMapper;
import org.jeecg.modules.lehuo.service.ILehuoCourseFairwayService;
import org.jeecg.modules.lehuo.service.ILehuoCourseHoleService;
import org.jeecg.modules.lehuo.service.ILehuoCourseService;
import org.jeecg.modules.lehuo.service.ILehuoGameHoleService;
import org.jeecg.modules.lehuo.service.ILehuoGamePk8421Service;
import org.jeecg.modules.lehuo.service.ILehuoGamePkGiveScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkGiveStrokeService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkService;
import org.jeecg.modules.lehuo.service.ILehuoGameScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoGameUserService;
import org.jeecg.modules.lehuo.service.ILehuoGameViewerService;
import org.jeecg.modules.lehuo.service.ILehuoMatchGroupService;
import org.jeecg.modules.lehuo.service.ILehuoMatchGroupUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchPkService;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadService;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadUserService;
import org.jeecg.modules.lehuo.service.ILehuoPkTempService;
import org.jeecg.modules.lehuo.service.ILehuoTeamService;
import org.jeecg.modules.lehuo.service.ILehuoUserConfigService;
import org.jeecg.modules.lehuo.vo.LehuoGameHoleScoreVo;
import org.jeecg.modules.lehuo.vo.LehuoGamePage;
import org.jeecg.modules.lehuo.vo.LehuoGameVo;
import org.jeecg.modules.lehuo.vo.LehuoUserHandicapVo;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 球局
 */
@Service
public class LehuoGameServiceImpl extends ServiceImpl<LehuoGameMapper, LehuoGame> implements ILehuoGameService {

    /**
     * Mappers carry the raw insert, updateById and deleteByMainId calls on the game and its child
     * tables, while the matching services below are used for list, count, getOne and batch
     * updates.
     */
    @Autowired
    private LehuoGameMapper lehuoGameMapper;
    @Autowired
    private LehuoGameScoreMapper lehuoGameScoreMapper;
    @Autowired
    private LehuoGameUserMapper lehuoGameUserMapper;
    @Autowired
    private ILehuoGameUserService lehuoGameUserService;
    @Autowired
    private LehuoGameHoleMapper lehuoGameHoleMapper;
    @Lazy
    @Autowired
    private ILehuoGameHoleService lehuoGameHoleService;
    @Lazy
    @Autowired
    private ILehuoCourseHoleService lehuoCourseHoleService;
    @Lazy
    @Autowired
    private ILehuoGameScoreService lehuoGameScoreService;
    @Autowired
    private ILehuoUserConfigService lehuoUserConfigService;
    @Autowired
    private ILehuoCourseFairwayService lehuoCourseFairwayService;
    @Autowired
    private ILehuoGamePkService lehuoGamePkService;
    @Autowired
    private ILehuoGamePkGiveScoreService lehuoGamePkGiveScoreService;
    @Autowired
    private ILehuoGamePkGiveStrokeService lehuoGamePkGiveStrokeService;
    @Autowired
    private ILehuoGamePk8421Service lehuoGamePk8421Service;
    @Lazy
    @Autowired
    private ILehuoGameViewerService lehuoGameViewerService;
    @Autowired
    private ISysBaseAPI sysBaseAPI;
    @Autowired
    private ILehuoCourseService lehuoCourseService;

    @Lazy
    @Autowired
    private ILehuoMatchGroupService lehuoMatchGroupService;
    @Autowired
    private ILehuoMatchGroupUserService lehuoMatchGroupUserService;
    @Autowired
    private ILehuoMatchSquadService lehuoMatchSquadService;
    @Autowired
    private ILehuoMatchSquadUserService lehuoMatchSquadUserService;
    @Lazy
    @Autowired
    private ILehuoMatchService lehuoMatchService;
    @Autowired
    private ILehuoMatchPkService lehuoMatchPkService;
    @Autowired
    private ILehuoPkTempService lehuoPkTempService;
    /**
     * Used both to derive teamIds when a game is saved and to find the login user's teams when
     * building the visibility filter.
     */
    @Autowired
    @Lazy
    private ILehuoTeamService lehuoTeamService;

    //通过克隆球局 创建一个新的球局
    @Transactional
    @Override
    public LehuoGame clone(String gameId){
        // Copies a game into a new waiting game owned and scored by the login user, with its
        // players and PK settings but without holes or scores. The whole copy runs in one
        // transaction, so an exception while copying PKs rolls back the inserted game and players
        // as well.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        //复制一个球局
        LehuoGame game = getById(gameId);
        // Clearing id and audit fields makes saveMain insert a new row instead of touching the
        // source; status returns to waiting while beginTime is stamped with now, and the cleared
        // name lets saveMain assign its date-based default.
        game.setId(null);
        game.setName(null);
        game.setStatus(LehuoConstant.GAME_STATUS_WAITSTART);
        game.setBeginTime(DateUtil.date());
        game.setPlanBeginTime(null);
        game.setEndTime(null);
        game.setCreateBy(null);
        game.setCreateTime(null);
        game.setUpdateBy(null);
        game.setUpdateTime(null);
        game.setUserId(loginUser.getId());
        game.setWriterId(loginUser.getId());
        game.setUseTime(null);
        game.setTopFlag(CommonConstant.NO);
        game.setSortHoleFlag(CommonConstant.NO);
        game.setDelFlag(CommonConstant.NO);
        game.setDelTime(null);
        //复制球员
        List<LehuoGameUser> listGameUser = lehuoGameUserService.getUsersByGameId(gameId);
        if(ObjectUtil.isNotEmpty(listGameUser) && listGameUser.size()>0){
            listGameUser.forEach(item -> {
                item.setId(null);
                item.setCreateTime(null);
                item.setCreateBy(null);
                item.setUpdateBy(null);
                item.setUpdateTime(null);
            });
        }

        // Scores and holes are passed as null, so the clone has no hole rows until something such
        // as sortAndStartGame or editCourse generates them from fairways.
        game = this.saveMain(game,null,listGameUser,null);
        //赛洞暂不复制
        //复制PK规则
        List<LehuoGamePk> listPk = lehuoGamePkService.getListPkByGameId(gameId);
        if(ObjectUtil.isNotEmpty(listPk) && listPk.size()>0){
            for(LehuoGamePk pk : listPk){
                // The PK's score type constant is mapped onto the rule-type word saveGamePk
                // expects: stroke, hole or both; any other type leaves an empty string.
                String ruleType = "";
                if(LehuoConstant.PK_RULE_SCORE_TYPE_STROKE.equals(pk.getType())) ruleType = "stroke";
                if(LehuoConstant.PK_RULE_SCORE_TYPE_HOLE.equals(pk.getType())) ruleType = "hole";
                if(LehuoConstant.PK_RULE_SCORE_TYPE_HOLE_AND_STROKE.equals(pk.getType())) ruleType = "both";
                // The source PK's give-score, give-stroke and 8421 rows are loaded by the old pk
                // id and stripped of id and audit fields, so saveGamePk inserts copies and the
                // source rows stay as they are.
                List<LehuoGamePkGiveScore> giveScores = lehuoGamePkGiveScoreService.selectByMainId(pk.getId());
                if(ObjectUtil.isNotEmpty(giveScores) && giveScores.size()>0){
                    giveScores.forEach(item -> {
                        item.setId(null);
                        item.setCreateTime(null);
                        item.setCreateBy(null);
                        item.setUpdateBy(null);
                        item.setUpdateTime(null);
                    });
                }
                List<LehuoGamePkGiveStroke> giveStrokes = lehuoGamePkGiveStrokeService.selectByMainId(pk.getId());
                if(ObjectUtil.isNotEmpty(giveStrokes) && giveStrokes.size()>0){
                    giveStrokes.forEach(item -> {
                        item.setId(null);
                        item.setCreateTime(null);
                        item.setCreateBy(null);
                        item.setUpdateBy(null);
                        item.setUpdateTime(null);
                    });
                }
                List<LehuoGamePk8421> user8421s = lehuoGamePk8421Service.listByPkId(pk.getId());
                if(ObjectUtil.isNotEmpty(user8421s) && user8421s.size()>0){
                    user8421s.forEach(item -> {
                        item.setId(null);
                        item.setCreateTime(null);
                        item.setCreateBy(null);
                        item.setUpdateBy(null);
                        item.setUpdateTime(null);
                    });
                }
                // The pk id is cleared only after the child lists above were read with it;
                // repointing gameId and clearing id then make the PK a new row of the cloned game.
                pk.setGameId(game.getId());
                pk.setId(null);
                pk.setCreateTime(null);
                pk.setCreateBy(null);
                pk.setUpdateBy(null);
                pk.setUpdateTime(null);
                lehuoGamePkService.saveGamePk(ruleType,pk,giveScores,giveStrokes,user8421s);
            }
        }
        return game;
    }

    @Transactional
    @Override
    public LehuoGame saveMain(LehuoGame lehuoGame, List<LehuoGameScore> lehuoGameScoreList, List<LehuoGameUser> lehuoGameUserList, List<LehuoGameHole> lehuoGameHoleList) {
        // Fills defaults for any unset field before inserting: status waiting, sortNo 0, top,
        // delete and sort-hole flags NO, creator and writer the login user. lehuoGameUserList is
        // streamed for the team lookup before any null check, so callers must pass a list
        // (possibly empty), while the score and hole lists may be null.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if(lehuoGame.getStatus()==null){
            lehuoGame.setStatus(LehuoConstant.GAME_STATUS_WAITSTART);
        }
        if(lehuoGame.getSortNo()==null){
            lehuoGame.setSortNo(0);
        }
        if(lehuoGame.getTopFlag()==null){
            lehuoGame.setTopFlag(CommonConstant.NO);
        }
        if(lehuoGame.getDelFlag()==null){
            lehuoGame.setDelFlag(CommonConstant.NO);
        }
        if(lehuoGame.getSortHoleFlag()==null){
            lehuoGame.setSortHoleFlag(CommonConstant.NO);
        }
        if(StringUtils.isEmpty(lehuoGame.getUserId())){
            lehuoGame.setUserId(loginUser.getId());
        }
        if(StringUtils.isEmpty(lehuoGame.getWriterId())){
            lehuoGame.setWriterId(loginUser.getId());
        }
        // For a team game the start time is taken from the planned start time, overriding any
        // beginTime that was supplied.
        if(StringUtils.isNotEmpty(lehuoGame.getTeamId())){
            lehuoGame.setBeginTime(lehuoGame.getPlanBeginTime());
        }
        // A missing name becomes the current date rendered with the pattern yyyy年MM月dd日球局.
        if(StringUtils.isEmpty(lehuoGame.getName())){
            Date now = DateUtil.date();
            String name = DateUtil.format(now,"yyyy年MM月dd日球局");
            lehuoGame.setName(name);
        }
        // teamIds is built from listSameTeamOfUsers for the player ids, plus the game's own teamId
        // when not already present, and stored comma-joined; for example [t1] with game team t2
        // gives "t1,t2". With no team ids the field is left as supplied.
        List<String> userIds = lehuoGameUserList.stream().map(LehuoGameUser::getUserId).collect(Collectors.toList());
        List<String> teamIds = lehuoTeamService.listSameTeamOfUsers(userIds);
        if(ObjectUtil.isEmpty(teamIds)){
            teamIds = new ArrayList<>();
        }
        if(StringUtils.isNotEmpty(lehuoGame.getTeamId())){
            if(!teamIds.contains(lehuoGame.getTeamId())){
                teamIds.add(lehuoGame.getTeamId());
            }
        }
        if(ObjectUtil.isNotEmpty(teamIds) && teamIds.size()>0){
            lehuoGame.setTeamIds(Joiner.on(",").join(teamIds));
        }
        // The game row is inserted first so its generated id can be written into each child row as
        // the foreign key.
        this.lehuoGameMapper.insert(lehuoGame);
        if(lehuoGameScoreList!=null && lehuoGameScoreList.size()>0) {
            for(LehuoGameScore entity:lehuoGameScoreList) {
                //外键设置
                entity.setGameId(lehuoGame.getId());
                entity.setDelFlag(CommonConstant.NO);
                lehuoGameScoreMapper.insert(entity);
            }
        }
        // Players are always inserted as new rows: id and audit fields are cleared, and if the
        // player has a config, its default tee and rule replace the tee and rule passed in.
        if(lehuoGameUserList!=null && lehuoGameUserList.size()>0) {
            for(LehuoGameUser entity:lehuoGameUserList) {
                //外键设置
                entity.setId(null);
                entity.setCreateBy(null);
                entity.setCreateTime(null);
                entity.setUpdateBy(null);
                entity.setUpdateTime(null);
                entity.setGameId(lehuoGame.getId());
                entity.setDelFlag(CommonConstant.NO);
                LehuoUserConfig config = lehuoUserConfigService.queryByUserId(entity.getUserId());
                if(ObjectUtil.isNotEmpty(config)){
                    entity.setTee(config.getDefaultTee());
                    entity.setRule(config.getDefaultRule());
                }
                lehuoGameUserMapper.insert(entity);
            }
        }
        // Holes start with scoreSeq 99, the value this class uses for holes not yet in the 1–18
        // scoring order, so saveScore gives them the next sequence number when they are first
        // scored.
        if(lehuoGameHoleList!=null && lehuoGameHoleList.size()>0) {
            for(LehuoGameHole entity:lehuoGameHoleList) {
                //外键设置
                entity.setGameId(lehuoGame.getId());
                entity.setScoreSeq(99);
                entity.setDelFlag(CommonConstant.NO);
                lehuoGameHoleMapper.insert(entity);
            }
        }
        return lehuoGame;
    }

    @Transactional
    @Override
    public void updateMain(LehuoGame lehuoGame,List<LehuoGameScore> lehuoGameScoreList,List<LehuoGameUser> lehuoGameUserList,List<LehuoGameHole> lehuoGameHoleList) {
        // Updates the game row, then replaces all three child tables wholesale: existing scores,
        // players and holes are deleted by game id and the given lists reinserted, so a child
        // missing from its list is gone afterwards and a null or empty list leaves that table
        // empty.
        lehuoGameMapper.updateById(lehuoGame);

        //1.先删除子表数据
        lehuoGameScoreMapper.deleteByMainId(lehuoGame.getId());
        lehuoGameUserMapper.deleteByMainId(lehuoGame.getId());
        lehuoGameHoleMapper.deleteByMainId(lehuoGame.getId());

        //2.子表数据重新插入
        if(lehuoGameScoreList!=null && lehuoGameScoreList.size()>0) {
            for(LehuoGameScore entity:lehuoGameScoreList) {
                //外键设置
                entity.setGameId(lehuoGame.getId());
                lehuoGameScoreMapper.insert(entity);
            }
        }
        if(lehuoGameUserList!=null && lehuoGameUserList.size()>0) {
            // Unlike saveMain, ids and flags are kept as passed, but tee and rule are still
            // overwritten from the player's config when it exists.
            for(LehuoGameUser entity:lehuoGameUserList) {
                //外键设置
                entity.setGameId(lehuoGame.getId());
                LehuoUserConfig config = lehuoUserConfigService.queryByUserId(entity.getUserId());
                if(ObjectUtil.isNotEmpty(config)){
                    entity.setTee(config.getDefaultTee());
                    entity.setRule(config.getDefaultRule());
                }
                lehuoGameUserMapper.insert(entity);
            }
        }
        if(lehuoGameHoleList!=null && lehuoGameHoleList.size()>0) {
            for(LehuoGameHole entity:lehuoGameHoleList) {
                //外键设置
                entity.setGameId(lehuoGame.getId());
                lehuoGameHoleMapper.insert(entity);
            }
        }
    }

    //比赛组正式比赛
    @Transactional
    @Override
    public LehuoGame startMatchGame(LehuoGamePage lehuoGamePage) {
        // Creates and starts the real game of a match group: courseId is filled from the first
        // fairway when absent, the page is copied into a new game, the game is saved and started,
        // the match's default PKs are added, and the group and match are marked going. The group
        // and its match are dereferenced without checks, so both must exist.
        LehuoGame lehuoGame = new LehuoGame();
        if(StringUtils.isEmpty(lehuoGamePage.getCourseId()) && ObjectUtil.isNotEmpty(lehuoGamePage.getFairways()) && lehuoGamePage.getFairways().size()>0){
            LehuoCourseFairway fairway = lehuoGamePage.getFairways().get(0);
            lehuoGamePage.setCourseId(fairway.getCourseId());
        }
        // Properties are copied by matching name, which is how groupId and courseId reach the new
        // game; the group is then looked up through that copied groupId.
        BeanUtils.copyProperties(lehuoGamePage, lehuoGame);
        LehuoMatchGroup group = lehuoMatchGroupService.getById(lehuoGame.getGroupId());
        LehuoMatch match = lehuoMatchService.getById(group.getMatchId());
        //保存球局
        LehuoGame game = this.saveMain(lehuoGame, lehuoGamePage.getScores(), lehuoGamePage.getUsers(), lehuoGamePage.getHoles());
        //开始球局
        this.sortAndStartGame(game,lehuoGamePage.getFairways(),lehuoGamePage.getUsers());
        //PK设置
        List<LehuoMatchPk> defaultPks = lehuoMatchPkService.listByMatchId(match.getId());
        // Each default PK of the match becomes a game PK only when the group has exactly four
        // players; groups of any other size get no PK at all.
        if(ObjectUtil.isNotEmpty(defaultPks) && defaultPks.size()>0){
            for(LehuoMatchPk defaultPk : defaultPks){
                LehuoGamePk lehuoGamePk = new LehuoGamePk();
                lehuoGamePk.setGameId(game.getId());
                lehuoGamePk.setTempId(defaultPk.getTempId());
                lehuoGamePk.setRuleId(defaultPk.getRuleId());
                lehuoGamePk.setLasId(defaultPk.getLasId());
                List<LehuoMatchGroupUser> groupUsers = lehuoMatchGroupUserService.listByGroupId(group.getId());
                if(!ObjectUtil.isEmpty(groupUsers) && groupUsers.size() == 4){
                    //杯赛按抽签规定的序号排序
                    if(LehuoConstant.MATCH_TYPE_201.equals(match.getType()) || LehuoConstant.MATCH_TYPE_202.equals(match.getType()) || LehuoConstant.MATCH_TYPE_203.equals(match.getType())){
                        // For match types 201, 202 and 203 the players are ordered by squadSeq so
                        // user slots 1–4 follow the draw; otherwise the order from listByGroupId
                        // is kept. For example squadSeq values 3, 1, 4, 2 put the players with seq
                        // 1, 2, 3, 4 into slots 1 to 4.
                        Collections.sort(groupUsers,(a,b)->{
                            return a.getSquadSeq() - b.getSquadSeq();
                        });
                    }
                    lehuoGamePk.setUser1Id(groupUsers.get(0).getUserId());
                    lehuoGamePk.setUser2Id(groupUsers.get(1).getUserId());
                    if(groupUsers.size()>2) lehuoGamePk.setUser3Id(groupUsers.get(2).getUserId());
                    if(groupUsers.size()>3) lehuoGamePk.setUser4Id(groupUsers.get(3).getUserId());
                    // When the rule's rule5 flag is set, one 8421 row per player is built with
                    // userNo 1–4 in slot order and every rule5 point value copied from the match
                    // rule; otherwise the list stays empty.
                    List<LehuoGamePk8421> user8421s = new ArrayList<>();
                    LehuoPkRule pkRule = defaultPk.getRule();
                    if(LehuoConstant.PK_RULE5_FLAG_TRUE.equals(pkRule.getRule5Flag())){
                        int userNo = 1;
                        for(LehuoMatchGroupUser groupUser : groupUsers){
                            LehuoGamePk8421 gamePk8421 = new LehuoGamePk8421();
                            gamePk8421.setUserId(groupUser.getUserId());
                            gamePk8421.setGameId(game.getId());
                            gamePk8421.setUserNo(userNo);
                            userNo++;
                            gamePk8421.setRule5DoubleParFlag(pkRule.getRule5DoubleParFlag());
                            gamePk8421.setRule5Albatross(pkRule.getRule5Albatross());
                            gamePk8421.setRule5Hio(pkRule.getRule5Hio());
                            gamePk8421.setRule5Eagle(pkRule.getRule5Eagle());
                            gamePk8421.setRule5Bird(pkRule.getRule5Bird());
                            gamePk8421.setRule5Par(pkRule.getRule5Par());
                            gamePk8421.setRule5Plus1(pkRule.getRule5Plus1());
                            gamePk8421.setRule5Plus2(pkRule.getRule5Plus2());
                            gamePk8421.setRule5Plus3(pkRule.getRule5Plus3());
                            gamePk8421.setRule5Plus4(pkRule.getRule5Plus4());
                            gamePk8421.setRule5Plus5(pkRule.getRule5Plus5());
                            gamePk8421.setRule5Plus6(pkRule.getRule5Plus6());
                            gamePk8421.setRule5Plus7(pkRule.getRule5Plus7());
                            gamePk8421.setRule5Plus8(pkRule.getRule5Plus8());
                            gamePk8421.setRule5Plus9(pkRule.getRule5Plus9());
                            gamePk8421.setRule5Plus10(pkRule.getRule5Plus10());
                            gamePk8421.setRule5DoubleParMinus1(pkRule.getRule5DoubleParMinus1());
                            gamePk8421.setRule5DoublePar(pkRule.getRule5DoublePar());
                            gamePk8421.setRule5DoubleParPlus1(pkRule.getRule5DoubleParPlus1());
                            gamePk8421.setRule5DoubleParPlus2(pkRule.getRule5DoubleParPlus2());
                            gamePk8421.setRule5DoubleParPlus3(pkRule.getRule5DoubleParPlus3());
                            gamePk8421.setRule5DoubleParPlus4(pkRule.getRule5DoubleParPlus4());
                            gamePk8421.setRule5DoubleParPlus5(pkRule.getRule5DoubleParPlus5());
                            user8421s.add(gamePk8421);
                        }
                    }
                    // The PK and its 8421 rows are saved through the PK service, with give-score
                    // and give-stroke lists passed as null.
                    lehuoGamePkService.saveMain(lehuoGamePk,null,null,user8421s);
                }
            }
        }

        //比赛组状态变化
        group.setStatus(LehuoConstant.MATCH_GROUP_STATUS_GOING);
        // The group stores the new game id and goes to going; the match is only switched to going
        // when it is not going already.
        group.setGameId(game.getId());
        lehuoMatchGroupService.updateById(group);

        //赛事状态变化
        if(!LehuoConstant.MATCH_STATUS_GOING.equals(match.getStatus())){
            lehuoMatchService.setStatus(match.getId(),LehuoConstant.MATCH_STATUS_GOING);
        }
        return game;
    }

    @Override
    @Transactional
    public void sortAndStartGame(LehuoGame lehuoGame,List<LehuoCourseFairway> fairways,List<LehuoGameUser> users){
        //确定前两个球道
        List<String> listFairwayId = new ArrayList<>();
        // At least two fairways are needed: their ids are re-read from the fairway table ordered
        // by seq, and the two lowest become fairway 1 and fairway 2, whatever order the caller
        // passed. For example fairways with seq 2 and 1 make the seq 1 fairway fairway 1.
        fairways.forEach(item-> listFairwayId.add(item.getId()));
        LambdaQueryWrapper<LehuoCourseFairway> wrapperFairways = new LambdaQueryWrapper<>();
        wrapperFairways.in(LehuoCourseFairway::getId,listFairwayId);
        wrapperFairways.orderByAsc(LehuoCourseFairway::getSeq);
        fairways = lehuoCourseFairwayService.list(wrapperFairways);

        // A missing live type defaults to the public auth type; the game is then marked going with
        // beginTime set to now.
        if(lehuoGame.getLiveType() == null){
            lehuoGame.setLiveType(""+LehuoConstant.AUTH_TYPE_PUBLIC);
        }
        lehuoGame.setStatus(LehuoConstant.GAME_STATUS_GOING);//已开球
        lehuoGame.setBeginTime(DateUtil.date());//开球时间
        lehuoGame.setFairway1Id(fairways.get(0).getId());//球道1
        lehuoGame.setFairway1Seq(fairways.get(0).getSeq());
        lehuoGame.setFairway2Id(fairways.get(1).getId());//球道2
        lehuoGame.setFairway2Seq(fairways.get(1).getSeq());
        lehuoGameMapper.updateById(lehuoGame);
        //1.删除球局拥有的子表数据
        this.lehuoGameUserMapper.deleteByMainId(lehuoGame.getId());
        this.lehuoGameHoleMapper.deleteByMainId(lehuoGame.getId());
        this.lehuoGameScoreMapper.deleteByMainId(lehuoGame.getId());
        //2.插入球局赛洞数据
        lehuoGameHoleService.addByFairways(lehuoGame.getId(),fairways);
        //3.插入球局球员数据
        if(users!=null && users.size()>0) {
            // Players are inserted fresh with cleared id and audit fields, keeping the tee and
            // rule they carry; a null or empty list leaves the game with no players.
            for(LehuoGameUser entity:users) {
                //外键设置
                entity.setId(null);
                entity.setCreateBy(null);
                entity.setCreateTime(null);
                entity.setUpdateBy(null);
                entity.setUpdateTime(null);
                entity.setGameId(lehuoGame.getId());
                entity.setDelFlag(CommonConstant.NO);
                this.lehuoGameUserMapper.insert(entity);
            }
        }
    }

    @Override
    public void caddieJoin(LehuoGame lehuoGame) {
        // Makes the login user the game's score writer and saves the passed entity by id, so any
        // other fields set on it are written too.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        lehuoGame.setWriterId(loginUser.getId());
        updateById(lehuoGame);
    }

    @Override
    @Transactional
    public void requestJoinGame(String gameId) {
        // Adds the login user to a game as its last player. Defaults come from the user's config,
        // or from a blank one when none exists; the config is only read here, never saved.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        //获取用户默认完球设置
        LehuoUserConfig config = lehuoUserConfigService.queryByUserId(loginUser.getId());
        if(ObjectUtil.isEmpty(config)){
            config = new LehuoUserConfig();
        }
        // Without a default tee, female users get RED and everyone else BLUE; a null default rule
        // becomes RULE_COURSE.
        if(StringUtils.isEmpty(config.getDefaultTee())){
            if(CommonConstant.SEX_FEMALE.equals(loginUser.getSex())){
                config.setDefaultTee("RED");
            }else{
                config.setDefaultTee("BLUE");
            }
        }
        if(config.getDefaultRule() == null){
            config.setDefaultRule(LehuoConstant.RULE_COURSE);
        }
        //获取球局球员数量
        List<LehuoGameUser> list = lehuoGameUserService.getUsersByGameId(gameId);
        // sortNo is the current player count plus one, so with three players the newcomer gets 4,
        // and an empty game gives 1.
        Integer sortNo = 1;
        if(ObjectUtil.isNotEmpty(list)){
            sortNo = list.size()+1;
        }
        LehuoGameUser userEntity = new LehuoGameUser();
        userEntity.setTee(config.getDefaultTee());
        userEntity.setRule(config.getDefaultRule());
        userEntity.setJoinTime(DateUtil.date());//加入时间
        userEntity.setUserId(loginUser.getId());//加入用户
        userEntity.setGameId(gameId);//关联球局
        userEntity.setRemarkName(loginUser.getNickname());//昵称
        userEntity.setSortNo(sortNo);//排序
        userEntity.setDelFlag(CommonConstant.NO);//存在标识
        lehuoGameUserService.save(userEntity);
    }
    @Override
    @Transactional
    public void editPlayers(LehuoGame lehuoGame, List<LehuoGameUser> users) {
        //该局目前的球员
        LambdaQueryWrapper<LehuoGameUser> wrapperUser = new LambdaQueryWrapper<>();
        wrapperUser.eq(LehuoGameUser::getGameId, lehuoGame.getId());
        wrapperUser.eq(LehuoGameUser::getDelFlag, CommonConstant.NO);
        List<LehuoGameUser> oldUsers = lehuoGameUserService.list(wrapperUser);
        //删除的球员
        for(LehuoGameUser oldUser : oldUsers){
            // Presence is decided by userId alone; sortNo, tee and other fields play no part in
            // the match.
            Boolean exist = false; //是否存在
            //修改之后的球员
            for(LehuoGameUser user : users){
                if(oldUser.getUserId().equals(user.getUserId())){
                    exist = true;
                    break;
                }
            }
            if(!exist){//若不存在，则删除
                //删除球员
                lehuoGameUserService.removeById(oldUser.getId());
                //删除球员分数
                LambdaQueryWrapper<LehuoGameScore> wrapperScore = new LambdaQueryWrapper<>();
                wrapperScore.eq(LehuoGameScore::getGameId, lehuoGame.getId());
                wrapperScore.eq(LehuoGameScore::getUserId, oldUser.getUserId());
                lehuoGameScoreService.remove(wrapperScore);
                //删除球员pk
                LambdaQueryWrapper<LehuoGamePk> wrapperPk = new LambdaQueryWrapper<>();
                wrapperPk.eq(LehuoGamePk::getGameId, lehuoGame.getId());
                wrapperPk.and(wrapper->{
                    wrapper.eq(LehuoGamePk::getUser1Id, oldUser.getUserId());
                    wrapper.or().eq(LehuoGamePk::getUser2Id, oldUser.getUserId());
                    wrapper.or().eq(LehuoGamePk::getUser3Id, oldUser.getUserId());
                    wrapper.or().eq(LehuoGamePk::getUser4Id, oldUser.getUserId());
                });
                //删除前先取出相关pk，用于删除pk下的所有零和设置
                List<LehuoGamePk> listPks = lehuoGamePkService.list(wrapperPk);
                List<String> listPkIds = listPks.stream().map(LehuoGamePk::getId).collect(Collectors.toList());
                lehuoGamePkService.remove(wrapperPk);
                //删除pk下的所有零和设置
                lehuoGamePkService.delBatchMain(listPkIds);
            }
        }
        //新设置的球员
        for(int i=0; i<users.size(); i++){
            LehuoGameUser user = users.get(i);
            Boolean isExist = false; //该球员是否已存在
            LehuoGameUser oldUser = new LehuoGameUser();
            if(ObjectUtil.isNotEmpty(oldUsers)){
                for(LehuoGameUser item : oldUsers){
                    if(user.getUserId().equals(item.getUserId())){
                        oldUser = item;
                        isExist = true;
                        break;
                    }
                }
            }
            // An existing player takes the new sortNo, tee and rule, and the same sortNo is
            // written to userSeq on all of that player's scores, keeping getGameScore's
            // index-based placement aligned.
            if(isExist){//若存在，则修改球员，包括排序，默认完球设置
                oldUser.setSortNo(user.getSortNo());
                oldUser.setTee(user.getTee());
                oldUser.setRule(user.getRule());
                lehuoGameUserService.updateById(oldUser);
                //修改加分排序
                LambdaUpdateWrapper<LehuoGameScore> wrapperScore = new LambdaUpdateWrapper<>();
                wrapperScore.eq(LehuoGameScore::getUserId, oldUser.getUserId());
                wrapperScore.eq(LehuoGameScore::getGameId, lehuoGame.getId());
                wrapperScore.set(LehuoGameScore::getUserSeq, user.getSortNo());
                lehuoGameScoreService.update(wrapperScore);
            }else{//若不存在，则创建球局球员
                //创建球局球员
                LehuoGameUser userEntity = new LehuoGameUser();
                userEntity.setTee(user.getTee());
                userEntity.setRule(user.getRule());
                userEntity.setJoinTime(DateUtil.date());//加入时间
                userEntity.setUserId(user.getUserId());//加入用户
                userEntity.setGameId(lehuoGame.getId());//关联球局
                userEntity.setRemarkName(user.getRemarkName());//昵称
                userEntity.setSortNo(user.getSortNo());//排序
                userEntity.setDelFlag(CommonConstant.NO);//存在标识
                lehuoGameUserMapper.insert(userEntity);
                //创建已记分球洞的分数记录
                List<LehuoGameHole> listGameHole = lehuoGameHoleService.selectByMainId(lehuoGame.getId());
                if(ObjectUtil.isNotEmpty(listGameHole)){
                    for(LehuoGameHole gameHole : listGameHole){
                        if(gameHole.getScoreFlag() == CommonConstant.YES && gameHole.getDelFlag() == CommonConstant.NO){
                            //已记分球洞的分数
                            LehuoGameScore score = new LehuoGameScore();
                            score.setGameId(lehuoGame.getId());
                            score.setCourseId(lehuoGame.getCourseId()); //球场ID
                            score.setFairwayId(gameHole.getFairwayId()); //球道ID
                            score.setHoleId(gameHole.getHoleId());
                            score.setHoleSeq(gameHole.getSeq()); //球洞序号 例如1-18
                            score.setUserId(user.getUserId()); //球员ID
                            score.setUserSeq(user.getSortNo()); //球员排序
                            score.setDelFlag(CommonConstant.NO);
                            score.setScoreSeq(gameHole.getScoreSeq());
                            score.setScore(gameHole.getPar());
                            score.setPar(gameHole.getPar());
                            score.setHandicap(0);
                            lehuoGameScoreMapper.insert(score);
                        }
                    }
                }
            }
        }
    }

    //提交分数
    @Transactional
    @Override
    public void saveScore(LehuoGame lehuoGame, List<LehuoGameScore> scores) {
        // Saves one hole's scores for several players. The list must not be empty: the hole whose
        // flag and scoreSeq are handled is taken from the first item's holeId.
        String holeId = scores.get(0).getHoleId();

        // In a match game userIds are assigned by position: the i-th score goes to the i-th
        // non-deleted player ordered by sortNo, so scores must arrive in that order and be no more
        // than the players.
        if(StringUtils.isNotEmpty(lehuoGame.getMatchId())){
            LambdaQueryWrapper<LehuoGameUser> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(LehuoGameUser::getGameId,lehuoGame.getId());
            wrapper.eq(LehuoGameUser::getDelFlag,CommonConstant.NO);
            wrapper.orderByAsc(LehuoGameUser::getSortNo);
            List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapper);
            for(int i=0; i<scores.size(); i++){
                scores.get(i).setUserId(listGameUser.get(i).getUserId());
            }
        }
        LehuoGameHole hole = lehuoGameHoleService.getByGameIdAndHoleId(lehuoGame.getId(), holeId);
        //分数的序号
        Integer scoreSeq = -1;
        if(hole.getScoreSeq() > 0 && hole.getScoreSeq() <=18){
            scoreSeq = hole.getScoreSeq();
        }else{
            LambdaQueryWrapper<LehuoGameHole> wrapperHole = new LambdaQueryWrapper<>();
            wrapperHole.eq(LehuoGameHole::getGameId, lehuoGame.getId());
            wrapperHole.eq(LehuoGameHole::getScoreFlag, CommonConstant.YES);
            wrapperHole.eq(LehuoGameHole::getDelFlag, CommonConstant.NO);
            scoreSeq = Convert.toInt(lehuoGameHoleService.count(wrapperHole));
            scoreSeq += 1;
        }

        // Only the first save of a hole marks it scored and stores its scoreSeq; when that
        // sequence is 18 the game's endTime is stamped, while its status is left unchanged.
        if(hole.getScoreFlag() == CommonConstant.NO){
            hole.setScoreFlag(CommonConstant.YES);
            hole.setScoreSeq(scoreSeq);
            lehuoGameHoleMapper.updateById(hole);
            if(scoreSeq.equals(18)){
                LehuoGame gameEntity = getById(lehuoGame.getId());
                gameEntity.setEndTime(DateUtil.date());
                updateById(gameEntity);
            }
        }
        // Each score is upserted by game, hole and user, and getOne expects at most one such row.
        // An existing row gets the new score, handicap = score − stored par and the hole's
        // scoreSeq; a new row takes holeSeq, courseId and scoreSeq here but its par from the
        // caller. For example par 4 and score 6 give handicap 2.
        for(LehuoGameScore item:scores){
            item.setGameId(lehuoGame.getId());
            LambdaQueryWrapper<LehuoGameScore> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(LehuoGameScore::getGameId, lehuoGame.getId());
            wrapper.eq(LehuoGameScore::getHoleId, item.getHoleId());
            wrapper.eq(LehuoGameScore::getUserId, item.getUserId());
            LehuoGameScore score = lehuoGameScoreService.getOne(wrapper);
            if(ObjectUtil.isNotEmpty(score)){
                score.setScore(item.getScore());
                score.setHandicap(score.getScore() - score.getPar());
                score.setScoreSeq(hole.getScoreSeq());
                lehuoGameScoreService.updateById(score);
            }else{
                item.setHoleSeq(hole.getSeq());
                item.setCourseId(lehuoGame.getCourseId());
                item.setDelFlag(CommonConstant.NO);
                item.setHandicap(item.getScore() - item.getPar());
                item.setScoreSeq(scoreSeq);
                lehuoGameScoreService.save(item);
            }
        }
    }

    //清除分数
    @Transactional
    @Override
    public void clearScore(LehuoGameHole gameHole) {
        // Deletes every score of one game hole and marks it unscored. The hole is re-read by id,
        // and scores are matched through its holeId rather than the game-hole id.
        String gameId = gameHole.getGameId();
        String gameHoleId = gameHole.getId();
        LehuoGame game = lehuoGameMapper.selectById(gameId);
        //除去该球洞
        LehuoGameHole hole = lehuoGameHoleService.getById(gameHoleId);
        LambdaQueryWrapper<LehuoGameScore> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoGameScore::getGameId, gameId);
        wrapper.eq(LehuoGameScore::getHoleId, hole.getHoleId());
        lehuoGameScoreService.remove(wrapper);
        hole.setScoreFlag(CommonConstant.NO);
        // The old scoreSeq is kept for the shift below; in automatic order the hole drops to 99,
        // while a manually sorted game keeps the hole in its chosen place.
        Integer scoreSeqOfClear = hole.getScoreSeq();
        if(!CommonConstant.YES.equals(game.getSortHoleFlag())){
            hole.setScoreSeq(99);
        }
        lehuoGameHoleMapper.updateById(hole);
        //后面的洞前移
        if(!CommonConstant.YES.equals(game.getSortHoleFlag())){
            LambdaQueryWrapper<LehuoGameHole> wrapperGameHole = new LambdaQueryWrapper<>();
            wrapperGameHole.eq(LehuoGameHole::getGameId, gameId);
            wrapperGameHole.gt(LehuoGameHole::getScoreSeq, scoreSeqOfClear);
            wrapperGameHole.le(LehuoGameHole::getScoreSeq, 18);
            List<LehuoGameHole> listGameHole = lehuoGameHoleService.list(wrapperGameHole);
            if(ObjectUtil.isNotEmpty(listGameHole) && listGameHole.size()>0){
                listGameHole.forEach(item->{
                    item.setScoreSeq(item.getScoreSeq()-1);
                });
                lehuoGameHoleService.updateBatchById(listGameHole);
            }
            //分数前移
            LambdaQueryWrapper<LehuoGameScore> wrapperGameScore = new LambdaQueryWrapper<>();
            wrapperGameScore.eq(LehuoGameScore::getGameId, gameId);
            wrapperGameScore.gt(LehuoGameScore::getScoreSeq, scoreSeqOfClear);
            wrapperGameScore.le(LehuoGameScore::getScoreSeq, 18);
            List<LehuoGameScore> listGameScore = lehuoGameScoreService.list(wrapperGameScore);
            if(ObjectUtil.isNotEmpty(listGameScore) && listGameScore.size()>0){
                listGameScore.forEach(item->{
                    item.setScoreSeq(item.getScoreSeq()-1);
                });
                lehuoGameScoreService.updateBatchById(listGameScore);
            }
        }
    }

    //修改球场
    @Transactional
    @Override
    public void editCourse(LehuoGame lehuoGame, List<LehuoCourseFairway> fairways) {
        // The chosen fairways are re-read ordered by seq, as in sortAndStartGame, so at least two
        // are needed.
        List<String> listFairwayId = new ArrayList<>();
        fairways.forEach(item-> listFairwayId.add(item.getId()));
        LambdaQueryWrapper<LehuoCourseFairway> wrapperFairways = new LambdaQueryWrapper<>();
        wrapperFairways.in(LehuoCourseFairway::getId,listFairwayId);
        wrapperFairways.orderByAsc(LehuoCourseFairway::getSeq);
        // Regeneration runs only when the current fairway1 or fairway2 is not among the two new
        // fairway ids; a plain swap keeps everything. With current (A, B), new (B, A) changes
        // nothing, while new (A, C) regenerates because B is gone.
        fairways = lehuoCourseFairwayService.list(wrapperFairways);
        //只有球道发生变化时才重新生成
        if((!lehuoGame.getFairway1Id().equals(fairways.get(0).getId()) && !lehuoGame.getFairway1Id().equals(fairways.get(1).getId()))
                || (!lehuoGame.getFairway2Id().equals(fairways.get(0).getId()) && !lehuoGame.getFairway2Id().equals(fairways.get(1).getId()))){
            // On a change the game's fairway ids are replaced, then its scores, holes and PKs
            // deleted and holes rebuilt from the new fairways; players are kept, and the fairway
            // seq fields are not touched here.
            lehuoGame.setFairway1Id(fairways.get(0).getId());
            lehuoGame.setFairway2Id(fairways.get(1).getId());
            lehuoGameMapper.updateById(lehuoGame);
            //删除之前的分数、洞信息、球道信息、pk信息
            lehuoGameScoreMapper.deleteByMainId(lehuoGame.getId());
            lehuoGameHoleMapper.deleteByMainId(lehuoGame.getId());
            lehuoGamePkService.delByGameId(lehuoGame.getId());
            //重新生成洞信息、球道信息
            lehuoGameHoleService.addByFairways(lehuoGame.getId(),fairways);
        }
    }

    //洞排序标志设置，前台gameHoleVO洞列表排序后，之后会依次显示
    @Transactional
    @Override
    public Boolean sortGameHole(List<LehuoGameHole> holes) {
        // Applies the client's hole order: the i-th hole gets scoreSeq i+1, and every score whose
        // holeSeq equals that hole's seq gets the same scoreSeq, so scores follow their holes. A
        // list [hole seq 10, hole seq 1] gives hole 10 scoreSeq 1 and hole 1 scoreSeq 2.
        if(ObjectUtil.isNotEmpty(holes) && holes.size()>0){
            String gameId = holes.get(0).getGameId();
            List<LehuoGameScore> listGameScore = lehuoGameScoreService.getScoresOrderByScoreSeq(gameId);
            for(int i=0; i<holes.size(); i++){
                LehuoGameHole hole = holes.get(i);
                hole.setScoreSeq(i+1);
                for(LehuoGameScore gameScore: listGameScore){
                    if(gameScore.getHoleSeq().equals(hole.getSeq())){
                        gameScore.setScoreSeq(hole.getScoreSeq());
                    }
                }
            }
            // Holes and scores are written in batches and sortHoleFlag set to YES, which makes
            // clearScore keep positions and queryGameUserHoleScoreByMainId return the ranking list
            // as holes. An empty or null list changes nothing and still returns true.
            lehuoGameHoleService.updateBatchById(holes);
            lehuoGameScoreService.updateBatchById(listGameScore);
            LehuoGame game = lehuoGameMapper.selectById(gameId);
            game.setSortHoleFlag(CommonConstant.YES);
            lehuoGameMapper.updateById(game);
        }
        return true;
    }

    @Transactional
    @Override
    public void delMain(String id) {
        // Child rows are deleted before the game row; PKs and viewers are not removed by this
        // method.
        lehuoGameScoreMapper.deleteByMainId(id);
        lehuoGameUserMapper.deleteByMainId(id);
        lehuoGameHoleMapper.deleteByMainId(id);
        lehuoGameMapper.deleteById(id);
    }

    @Transactional
    @Override
    public void delBatchMain(Collection<? extends Serializable> idList) {
        // Same cascade as delMain, applied once per id.
        for(Serializable id:idList) {
        	lehuoGameScoreMapper.deleteByMainId(id.toString());
        	lehuoGameUserMapper.deleteByMainId(id.toString());
        	lehuoGameHoleMapper.deleteByMainId(id.toString());
        	lehuoGameMapper.deleteById(id);
        }
    }

    @Transactional
    @Override
    public List<LehuoGameUser> getGameScore(String gameId) {
        // Builds a score grid: each player gets one cell per hole in scoreSeq order, carrying par,
        // seq, holeSeq and fairwaySeq, then each score is written into its cell by position.
        List<LehuoGameUser> listUser = lehuoGameUserService.getUsersByGameId(gameId);
        List<LehuoGameScore> listScore = lehuoGameScoreService.getScoresOrderByScoreSeq(gameId);
        List<LehuoGameHole> listHole = lehuoGameHoleService.getHolesOrderByScoreSeq(gameId);
        listUser.forEach(item->{
            List<LehuoGameHoleScoreVo> scores = new ArrayList<>();
            item.setScores(scores);
            listHole.forEach(hole->{
                LehuoGameHoleScoreVo holeScore = new LehuoGameHoleScoreVo();
                holeScore.setPar(hole.getPar());
                holeScore.setSeq(hole.getSeq());
                holeScore.setHoleSeq(hole.getHoleSeq());
                holeScore.setFairwaySeq(hole.getFairwaySeq());
                holeScore.setUserId(item.getUserId());
                item.getScores().add(holeScore);
            });
        });
        listScore.forEach(item->{
            // Placement is by index, so userSeq must be the player's 1-based position in
            // getUsersByGameId and scoreSeq the hole's 1-based position in
            // getHolesOrderByScoreSeq; userSeq 2 with scoreSeq 3 fills the second player's third
            // cell. Handicap is recomputed from the cell's par.
            Integer scoreSeq = item.getScoreSeq();
            Integer userSeq = item.getUserSeq();
            List<LehuoGameHoleScoreVo> scores = listUser.get(userSeq - 1).getScores();
            LehuoGameHoleScoreVo holeScore = scores.get(scoreSeq - 1);
            holeScore.setScore(item.getScore());
            holeScore.setHandicap(item.getScore() - holeScore.getPar());
        });
        return listUser;
    }


    //获取用户球局分析，包括杆数、鸟洞数、鹰洞数等
    @Override
    public List<LehuoGameVo> listUserGameAnalysis(String userId,String tee,String beginTime,String endTime,Integer limit){
        // Delegates to the mapper query for the user and tee within the time range and limit;
        // getHandicapByUserAndTee counts each returned row as one game.
        return lehuoGameMapper.listUserGameAnalysis(userId,tee,beginTime,endTime,limit);
    };

    @Override
    public LehuoUserHandicapVo getHandicapByUserAndTee(String userId, String tee,String beginTime,String endTime,Integer limit) {
        // Averages the analysis rows and returns null when there are none, so callers must handle
        // that case.
        List<LehuoGameVo> listGame = listUserGameAnalysis(userId, tee, beginTime,endTime,limit);
        if(ObjectUtil.isEmpty(listGame)){
            return null;
        }
        LehuoUserHandicapVo userHandicap = new LehuoUserHandicapVo();
        userHandicap.setUserId(userId);
        userHandicap.setTee(tee);
        if(ObjectUtil.isNotEmpty(listGame)){
            Integer gameCount = listGame.size();
            Integer birdCount = 0;
            Integer eagleCount = 0;
            Integer parCount = 0;
            Integer plus1Count = 0;
            Integer plus2Count = 0;
            Integer plus3Count = 0;
            Integer strokeCount = 0;
            Integer handicap = 0;
            // Each count and the handicap are summed across the rows before being divided by the
            // game count.
            for (LehuoGameVo item : listGame){
                birdCount += item.getBirdCount();
                eagleCount += item.getEagleCount();
                parCount += item.getParCount();
                plus1Count += item.getPlus1Count();
                plus2Count += item.getPlus2Count();
                plus3Count += item.getPlus3Count();
                strokeCount += item.getStrokeCount();
                handicap += item.getHandicap();
            }
            userHandicap.setGameCount(gameCount);
            // Each average divides in integer arithmetic before Math.round, so it is cut to two
            // decimals rather than rounded: 7 birdies over 3 games gives 700/3 = 233, stored as
            // 2.33.
            userHandicap.setBirdCount(new BigDecimal(Math.round(birdCount * 100/ gameCount) /100.0));
            userHandicap.setEagleCount(new BigDecimal(Math.round(eagleCount * 100/ gameCount) /100.0));
            userHandicap.setParCount(new BigDecimal(Math.round(parCount * 100/ gameCount) /100.0));
            userHandicap.setPlus1Count(new BigDecimal(Math.round(plus1Count * 100/ gameCount) /100.0));
            userHandicap.setPlus2Count(new BigDecimal(Math.round(plus2Count * 100/ gameCount) /100.0));
            userHandicap.setPlus3Count(new BigDecimal(Math.round(plus3Count * 100/ gameCount) /100.0));
            userHandicap.setStrokeCount(new BigDecimal(Math.round(strokeCount * 100/ gameCount) /100.0));
            userHandicap.setHandicap(new BigDecimal(Math.round(handicap * 100/ gameCount) /100.0));
        }else{
            userHandicap.setGameCount(0);
            userHandicap.setBirdCount(new BigDecimal(0.0));
            userHandicap.setEagleCount(new BigDecimal(0.0));
            userHandicap.setParCount(new BigDecimal(0.0));
            userHandicap.setPlus1Count(new BigDecimal(0.0));
            userHandicap.setPlus2Count(new BigDecimal(0.0));
            userHandicap.setPlus3Count(new BigDecimal(0.0));
            userHandicap.setStrokeCount(new BigDecimal(0.0));
            userHandicap.setHandicap(new BigDecimal(0.0));
        }
        return userHandicap;
    }

    @Override
    public LehuoUserHandicapVo getUserHandicap(String userId) {
        // The window runs from 183 days before today to tomorrow as yyyy-MM-dd strings, so today's
        // games fall inside; at most 10 games on the user's default tee are averaged.
        String beginTime = DateUtil.offsetDay(DateUtil.date(),-183).toString("yyyy-MM-dd");
        String endTime = DateUtil.offsetDay(DateUtil.date(),1).toString("yyyy-MM-dd");
        LehuoUserConfig userConfig = lehuoUserConfigService.queryByUserId(userId);
        // No config, or no games in the window, yields handicap 0 and game count 0 instead of
        // null.
        LehuoUserHandicapVo handicapVo = ObjectUtil.isEmpty(userConfig) ? null : getHandicapByUserAndTee(userId, userConfig.getDefaultTee(), beginTime, endTime, 10);
        if(ObjectUtil.isEmpty(handicapVo)){
            handicapVo = new LehuoUserHandicapVo();
            handicapVo.setHandicap(BigDecimal.ZERO);
            handicapVo.setGameCount(0);
        }
        return handicapVo;
    }

    @Override
    public void squadForGameUser(LehuoGame game,List<LehuoGameUser> gameUsers){
        // Colours the given players in place without saving. In a match that has squad members,
        // each player takes the color and squadSeq of the squad row matched by userId; only
        // otherwise are teams inferred from fixed-group PKs.
        Boolean isMatchSquad = false; //是否是杯赛正式提交
        //判断是内外队员
        if(StringUtils.isNotEmpty(game.getMatchId())){
            List<LehuoMatchSquadUser> listMatchSquadUser = lehuoMatchSquadUserService.listByMatchId(game.getMatchId());
            if(ObjectUtil.isNotEmpty(listMatchSquadUser) && listMatchSquadUser.size()>0){
                isMatchSquad = true;
                for(LehuoGameUser lehuoGameUser : gameUsers){
                    for(LehuoMatchSquadUser lehuoMatchSquadUser : listMatchSquadUser){
                        if(lehuoGameUser.getUserId().equals(lehuoMatchSquadUser.getUserId())){
                            lehuoGameUser.setColor(lehuoMatchSquadUser.getColor());
                            lehuoGameUser.setSquadSeq(lehuoMatchSquadUser.getSquadSeq());
                            break;
                        }
                    }
                }
            }
        }

        if(!isMatchSquad){
            // Among the game's PKs whose template uses the fixed group method, the last one found
            // supplies the user slots, and every such template must carry the same groupA and
            // groupB strings, otherwise no color is set.
            List<LehuoGamePk> listPk = lehuoGamePkService.getListPkByGameId(game.getId()); //球局中的PK列表
            if(ObjectUtil.isNotEmpty(listPk) && listPk.size()>0){
                LehuoGamePk fixedPk = new LehuoGamePk(); //固定赛PK
                LehuoPkTemp fixedPkTemp = new LehuoPkTemp(); //固定赛PK
                List<LehuoPkTemp> listPkTemp = new ArrayList<>();
                for(LehuoGamePk lehuoGamePk : listPk){
                    LehuoPkTemp pkTemp = lehuoPkTempService.getById(lehuoGamePk.getTempId());
                    if(ObjectUtil.isNotEmpty(pkTemp) && LehuoConstant.PK_GROUP_METHOD_FIXED.equals(pkTemp.getGroupMethod())){
                        fixedPk = lehuoGamePk;
                        fixedPkTemp = pkTemp;
                        listPkTemp.add(pkTemp);
                    }
                }
                if(listPkTemp.size() > 0){
                    String groupA = listPkTemp.get(0).getGroupA();
                    String groupB = listPkTemp.get(0).getGroupB();
                    Boolean sameGroupABFlag = true;
                    for(LehuoPkTemp pkTemp :listPkTemp){
                        if(!groupA.equals(pkTemp.getGroupA()) || !groupB.equals(pkTemp.getGroupB())){
                            sameGroupABFlag = false;
                        }
                    }
                    if(sameGroupABFlag){
                        // groupA and groupB list user slot numbers separated by commas: players in
                        // groupA slots become red, those in groupB blue. groupA "1,3" and groupB
                        // "2,4" make user1 and user3 of the PK red, user2 and user4 blue; entries
                        // other than 1–4 are ignored.
                        String[] listTeamA = groupA.split(",");
                        String[] listTeamB = groupB.split(",");
                        for(String s: listTeamA){//A队
                            if(s.equals("1")){
                                for(LehuoGameUser lehuoGameUser : gameUsers){
                                    if(lehuoGameUser.getUserId().equals(fixedPk.getUser1Id())){
                                        lehuoGameUser.setColor("red");
                                    }
                                }
                            }else if(s.equals("2")){
                                for(LehuoGameUser lehuoGameUser : gameUsers){
                                    if(lehuoGameUser.getUserId().equals(fixedPk.getUser2Id())){
                                        lehuoGameUser.setColor("red");
                                    }
                                }
                            }else if(s.equals("3")){
                                for(LehuoGameUser lehuoGameUser : gameUsers){
                                    if(lehuoGameUser.getUserId().equals(fixedPk.getUser3Id())){
                                        lehuoGameUser.setColor("red");
                                    }
                                }
                            }else if(s.equals("4")){
                                for(LehuoGameUser lehuoGameUser : gameUsers){
                                    if(lehuoGameUser.getUserId().equals(fixedPk.getUser4Id())){
                                        lehuoGameUser.setColor("red");
                                    }
                                }
                            }
                        }
                        // Team B is applied after team A, so a slot listed in both groups ends up
                        // blue.
                        for(String s: listTeamB){//B队
                            if(s.equals("1")){
                                for(LehuoGameUser lehuoGameUser : gameUsers){
                                    if(lehuoGameUser.getUserId().equals(fixedPk.getUser1Id())){
                                        lehuoGameUser.setColor("blue");
                                    }
                                }
                            }else if(s.equals("2")){
                                for(LehuoGameUser lehuoGameUser : gameUsers){
                                    if(lehuoGameUser.getUserId().equals(fixedPk.getUser2Id())){
                                        lehuoGameUser.setColor("blue");
                                    }
                                }
                            }else if(s.equals("3")){
                                for(LehuoGameUser lehuoGameUser : gameUsers){
                                    if(lehuoGameUser.getUserId().equals(fixedPk.getUser3Id())){
                                        lehuoGameUser.setColor("blue");
                                    }
                                }
                            }else if(s.equals("4")){
                                for(LehuoGameUser lehuoGameUser : gameUsers){
                                    if(lehuoGameUser.getUserId().equals(fixedPk.getUser4Id())){
                                        lehuoGameUser.setColor("blue");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //获取球局球员分数
    @Override
    public LehuoGamePage queryGameUserHoleScoreByMainId(String gameId){
        // Loads the game's scores, players and holes into a page and colours the players, then
        // builds a hole list used to rank the players hole by hole, chaining each hole's ranking
        // from the one before it.
        LehuoGame game = lehuoGameMapper.selectById(gameId);
        List<LehuoGameScore> lehuoGameScoreList = lehuoGameScoreService.selectByMainId(gameId);
        List<LehuoGameUser> lehuoGameUserList = lehuoGameUserService.getUsersByGameId(gameId);
        List<LehuoGameHole> lehuoGameHoleList = lehuoGameHoleService.selectByMainId(gameId);
        LehuoGamePage gamePage = new LehuoGamePage();
        gamePage.setScores(lehuoGameScoreList);
        gamePage.setUsers(lehuoGameUserList);
        gamePage.setHoles(lehuoGameHoleList);

        squadForGameUser(game,lehuoGameUserList);//判断内外队 或 方色队

        List<LehuoGameHole> listGameHoleForRank = new ArrayList<>();
        if(ObjectUtil.isNotEmpty(lehuoGameHoleList) && lehuoGameHoleList.size()>0){

            //排除球局额外的9个洞位并排序
            for(LehuoGameHole gameHole : lehuoGameHoleList){
                // Holes with scoreSeq above 18, such as those parked at 99 in automatic order, are
                // left out of the ranking list.
                if(gameHole.getScoreSeq() <=18){
                    listGameHoleForRank.add(gameHole);
                }
            }
            //排序,按记分序号排序
            if(ObjectUtil.isNotEmpty(listGameHoleForRank) && listGameHoleForRank.size()>0){
                listGameHoleForRank = lehuoGameHoleService.sortListGameHoleForGame(listGameHoleForRank);
                // In automatic order a partial round is extended with the next hole to play,
                // counted from the last listed hole's holeSeq and wrapping from 18 to 1. The full
                // hole list is walked once: a matching scored hole advances the expected number, a
                // matching unscored one is appended. Last holeSeq 18 expects 1; if hole 1 is
                // scored, 2 is expected next.
                if(listGameHoleForRank.size() < 18){//若少于18个洞，则补齐
                    Integer lastScoreHoleSeq = listGameHoleForRank.get(listGameHoleForRank.size()-1).getHoleSeq();
                    if(!CommonConstant.YES.equals(game.getSortHoleFlag())){
                        if(lastScoreHoleSeq == 18){
                            lastScoreHoleSeq = 0;
                        }
                        lastScoreHoleSeq += 1;
                        for(LehuoGameHole gameHole : lehuoGameHoleList){
                            if(lastScoreHoleSeq.equals(gameHole.getHoleSeq())){
                                if(CommonConstant.YES.equals(gameHole.getScoreFlag())){
                                    lastScoreHoleSeq += 1;
                                }else{
                                    listGameHoleForRank.add(gameHole);
                                }
                            }
                        }
                    }
                }
            }else{
                //若排除9个洞位仍为空，则加入所有洞列表
                for(LehuoGameHole gameHole : lehuoGameHoleList){
                    // When no hole has scoreSeq 1–18, every hole is used for the ranking list.
                    listGameHoleForRank.add(gameHole);
                }
            }
            //分数排名
            for(int i=0; i<listGameHoleForRank.size(); i++){
                // Each hole receives the previous hole's userRanks; the first hole starts from a
                // default rank list 1..n in player order, so ties on it keep player order.
                LehuoGameHole prevHole = new LehuoGameHole();
                if(i>0){
                    prevHole = listGameHoleForRank.get(i-1);
                }else{//获取第一洞排名
                    List<Integer> listUserRank = new ArrayList<>();
                    for(Integer a=0; a<lehuoGameUserList.size(); a++){
                        listUserRank.add(a+1);
                    }
                    prevHole.setUserRanks(listUserRank);
                }
                //前一洞成绩的排名
                LehuoGameHole curGameHole = listGameHoleForRank.get(i);
                curGameHole.setPrevHoleUserRanks(prevHole.getUserRanks());
                //计算分数的排名
                if(CommonConstant.YES.equals(curGameHole.getScoreFlag())){
                    List<LehuoGameScore> holeScores = curGameHole.getScores();
                    // A scored hole is ranked only when it has one score per player and the
                    // previous hole has ranks; otherwise it gets no userRanks, and nor does any
                    // later hole. Scores are matched to previous ranks by index, so the hole's
                    // scores must follow the user list's order.
                    if(ObjectUtil.isNotEmpty(holeScores) && holeScores.size()==lehuoGameUserList.size()
                            && ObjectUtil.isNotEmpty(prevHole) && ObjectUtil.isNotEmpty(prevHole.getUserRanks())){
                        //用于分数排序
                        List<LehuoGameScore> holeScoresForRank = new ArrayList<>();
                        for(Integer userIndex=0; userIndex<holeScores.size(); userIndex++){
                            holeScores.get(userIndex).setPrevHoleRank(prevHole.getUserRanks().get(userIndex));
                            holeScoresForRank.add(holeScores.get(userIndex));
                        }
                        //根据分数和前洞排名 排序
                        Collections.sort(holeScoresForRank,(a,b) -> {
                            // Lower score ranks first; a tie goes to the better previous rank.
                            // Scores 4, 5, 4 with previous ranks 2, 1, 3 sort as player1, player3,
                            // player2.
                            if(a.getScore()!=b.getScore()){
                                return a.getScore() - b.getScore();
                            }else{
                                return a.getPrevHoleRank() - b.getPrevHoleRank();
                            }
                        });
                        // userRanks is written in user-list order, each player's rank being its
                        // 1-based position in the sorted list; the example above gives [1, 3, 2].
                        List<Integer> userRanks = new ArrayList<>();
                        for(LehuoGameUser lehuoGameUser : lehuoGameUserList){
                            for(Integer rank=0; rank<holeScoresForRank.size(); rank++){
                                if(lehuoGameUser.getUserId().equals(holeScoresForRank.get(rank).getUserId())){
                                    userRanks.add(rank+1);
                                    break;
                                }
                            }
                        }
                        curGameHole.setUserRanks(userRanks);
                    }
                }
            }
        }
        // For manually sorted holes the page returns the ranking list instead of the raw holes; in
        // automatic order, a game with no scored hole has its first listed hole given scoreSeq 1
        // on the returned object only, not in the database.
        if(CommonConstant.YES.equals(game.getSortHoleFlag())){ //若球洞已排序
            gamePage.setHoles(listGameHoleForRank);
        }else if(ObjectUtil.isNotEmpty(lehuoGameHoleList) && lehuoGameHoleList.size()>0){//若球洞无成绩，则视作第一洞。
            Boolean noneScoreFlag = true;
            for(LehuoGameHole gameHole : lehuoGameHoleList){
                if(CommonConstant.YES.equals(gameHole.getScoreFlag())){
                    noneScoreFlag = false;
                    break;
                }
            }
            if(noneScoreFlag){
                lehuoGameHoleList.get(0).setScoreSeq(1);
            }
        }
        return gamePage;
    }

    //获取球局详情，包括用户、球局调整、支持人数等
    @Override
    public void initGameListMoreGameInfo(List<LehuoGame> list){
        // Enriches each game that has an id and skips those without one; the list elements are
        // filled in place, so nothing is returned.
        if(ObjectUtil.isNotEmpty(list) && list.size()>0){
            list.forEach(game->{
                if(StringUtils.isNotEmpty(game.getId())){
                    initMoreGameInfo(game);
                }
            });
        }
    }

    @Override
    public void initMoreGameInfo(LehuoGame game){
        // Fills display-only fields for the current login user, who may be absent: visibility
        // name, players, PKs, course, writer, permission flags, viewer, scored-hole and comment
        // counts, and squad colors. Nothing is written back to the database.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if(ObjectUtil.isNotEmpty(game)){
            // The live type is translated through the lehuo_user_category dictionary; live type
            // "40" on a team game is shown with the label 球队可见 instead.
            game.setLiveTypeName(sysBaseAPI.translateDict("lehuo_user_category",game.getLiveType()));
            if("40".equals(game.getLiveType()) && StringUtils.isNotEmpty(game.getTeamId())){
                game.setLiveTypeName("球队可见");
            }
            List<LehuoGameUser> listUser = lehuoGameUserService.getUsersByGameId(game.getId());
            game.setUsers(listUser);
            List<LehuoGamePk> listPk = lehuoGamePkService.getListPkByGameId(game.getId());
            game.setPks(listPk);
            if(ObjectUtil.isEmpty(listPk)){
                game.setPkCount(0);
            }else{
                game.setPkCount(listPk.size());
            }
            LehuoCourse course = lehuoCourseService.getById(game.getCourseId());
            game.setCourse(course);
            LoginUser writer = sysBaseAPI.getUserById(game.getWriterId());
            game.setWriter(writer);

            // The login user counts as in the game, and may upload scores, when they are the
            // writer, one of the players, or in work group "99"; both flags always move together.
            Integer loginUserInGame = CommonConstant.NO;//登录用户是否在球局中
            Integer allowUploadFlag = CommonConstant.NO;//允许上传分数
            if(ObjectUtil.isNotEmpty(loginUser)){
                if(StringUtils.isNotEmpty(game.getWriterId()) && loginUser.getId().equals(game.getWriterId())){
                    loginUserInGame = CommonConstant.YES;
                    allowUploadFlag = CommonConstant.YES;
                }
                if(ObjectUtil.isNotEmpty(listUser) && listUser.size()>0){
                    for(LehuoGameUser lehuoGameUser : listUser){
                        if(lehuoGameUser.getUserId().equals(loginUser.getId())){
                            loginUserInGame = CommonConstant.YES;
                            allowUploadFlag = CommonConstant.YES;
                            break;
                        }
                    }
                }
            }
            if(ObjectUtil.isNotEmpty(loginUser) && "99".equals(loginUser.getWorkGroup())){
                loginUserInGame = CommonConstant.YES;
                allowUploadFlag = CommonConstant.YES;
            }
            game.setLoginUserInGame(loginUserInGame);
            game.setAllowUploadFlag(allowUploadFlag);

            //匿名判断
            for(LehuoGameUser gameUser : listUser){
                // When the writer is also a player who chose anonymity, the writer's nickname is
                // masked: outsiders see a fixed placeholder name and avatar, insiders see 匿名.
                if(CommonConstant.YES.equals(gameUser.getAnonymityFlag()) && gameUser.getUserId().equals(writer.getId())){
                    if(CommonConstant.NO.equals(loginUserInGame)){
                        writer.setNickname("小球江湖");
                        writer.setAvatar("https://icon.example/logo.webp");
                    }else{
                        writer.setNickname("匿名");
                    }
                }
            }

            Integer viewerCount = lehuoGameViewerService.getViewerCount(game.getId());//关注者数量
            game.setViewerCount(viewerCount);

            // scoreHoleCount is only computed for going games; for other statuses it keeps
            // whatever the entity already held.
            if(LehuoConstant.GAME_STATUS_GOING.equals(game.getStatus())){
                Integer scoreHoleCount = 0;
                List<LehuoGameHole> listHole = lehuoGameHoleService.selectByMainId(game.getId());
                if(ObjectUtil.isNotEmpty(listHole) && listHole.size()>0){
                    for(LehuoGameHole gameHole : listHole){
                        if(CommonConstant.YES.equals(gameHole.getScoreFlag())){
                            scoreHoleCount++;
                        }
                    }
                }
                game.setScoreHoleCount(scoreHoleCount);
            }

            //判断取消球局 和 结束球局按钮，只有球员可以点击
            if(CommonConstant.YES.equals(game.getLoginUserInGame())
                    && (LehuoConstant.GAME_STATUS_WAITSTART.equals(game.getStatus()) || LehuoConstant.GAME_STATUS_GOING.equals(game.getStatus()))){
                // Insiders may cancel a waiting or going game; finishing is offered only when
                // exactly 18 holes are scored.
                game.setAllowCancelGame(CommonConstant.YES);
                //若分数满18时，则可以结束球局
                if(game.getScoreHoleCount() != null && game.getScoreHoleCount() == 18){
                    game.setAllowOverGame(CommonConstant.YES);
                }
            }

            //克隆球局判断，只有非杯赛的球局可以克隆
            if(StringUtils.isEmpty(game.getMatchId())
                    && CommonConstant.YES.equals(game.getLoginUserInGame())
                    && (LehuoConstant.GAME_STATUS_WAITSTART.equals(game.getStatus())
                    || LehuoConstant.GAME_STATUS_GOING.equals(game.getStatus())
                    || LehuoConstant.GAME_STATUS_OVER.equals(game.getStatus()))){
                // Cloning is offered to insiders for waiting, going or finished games that are not
                // part of a match.
                game.setAllowCloneGame(CommonConstant.YES);
            }

            //内外队
            squadForGameUser(game,game.getUsers());

            //评论数
            game.setCommentCount(sysBaseAPI.countComment("lehuoGameScoreCard", game.getId()));
        }
    }

    //更新球局状态，同时更新系列的比赛状态等
    @Transactional
    @Override
    public void setStatus(String gameId, Integer toStatus) {
        // Changes a game's status and keeps its match group and match in step; the game row is
        // saved last, after any group or match update.
        LehuoGame lehuoGameEntity = getById(gameId);
        lehuoGameEntity.setStatus(toStatus);
        // Finishing sets endTime only when missing, so an endTime stamped by saveScore at the 18th
        // hole is kept, and closes the match group when the game has both a match id and a group
        // id.
        if(LehuoConstant.GAME_STATUS_OVER.equals(toStatus)){
            if(ObjectUtil.isEmpty(lehuoGameEntity.getEndTime())){
                lehuoGameEntity.setEndTime(DateUtil.date());
            }
            if(StringUtils.isNotEmpty(lehuoGameEntity.getMatchId()) && StringUtils.isNotEmpty(lehuoGameEntity.getGroupId())){
                LehuoMatchGroup group = lehuoMatchGroupService.getById(lehuoGameEntity.getGroupId());
                group.setStatus(LehuoConstant.MATCH_GROUP_STATUS_OVER);
                lehuoMatchGroupService.updateById(group);
            }
        }
        // Cancel or timeout always stamps endTime now, reopens a finished match to going, and
        // resets the group to not started.
        if(LehuoConstant.GAME_STATUS_CANCELED.equals(toStatus) || LehuoConstant.GAME_STATUS_TIMEOUT.equals(toStatus)){
            lehuoGameEntity.setEndTime(DateUtil.date());
            if(StringUtils.isNotEmpty(lehuoGameEntity.getMatchId())){
                LehuoMatch match = lehuoMatchService.getById(lehuoGameEntity.getMatchId());
                if(LehuoConstant.MATCH_STATUS_OVER.equals(match.getStatus())){
                    match.setStatus(LehuoConstant.MATCH_STATUS_GOING);
                    lehuoMatchService.updateById(match);
                }
                if(StringUtils.isNotEmpty(lehuoGameEntity.getGroupId())){
                    LehuoMatchGroup group = lehuoMatchGroupService.getById(lehuoGameEntity.getGroupId());
                    group.setStatus(LehuoConstant.MATCH_GROUP_STATUS_NOTSTART);
                    lehuoMatchGroupService.updateById(group);
                }
            }
        }
        updateById(lehuoGameEntity);
    }

    //检测球局已记分的洞是否满18个，否则返回false
    @Override
    public Boolean checkScore18(String gameId){
        // True only when exactly 18 holes are flagged scored; 17 or 19 both give false.
        LambdaQueryWrapper<LehuoGameHole> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoGameHole::getGameId, gameId);
        wrapper.eq(LehuoGameHole::getScoreFlag, CommonConstant.YES);
        Integer count = Convert.toInt(lehuoGameHoleService.count(wrapper));
        if(count.equals(18)){
            return true;
        }
        return false;
    }

    //获取球局第18个记分洞的创建时间
    @Override
    public Date getScore18Time(String gameId){
        // Returns the createTime of the scored hole at scoreSeq 18, the first row if several
        // match, or null when no hole has reached 18.
        LambdaQueryWrapper<LehuoGameHole> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoGameHole::getGameId, gameId);
        wrapper.eq(LehuoGameHole::getScoreFlag, CommonConstant.YES);
        wrapper.eq(LehuoGameHole::getScoreSeq, 18);
        List<LehuoGameHole> list = lehuoGameHoleService.list(wrapper);
        if(ObjectUtil.isNotEmpty(list) && list.size()>0){
            return list.get(0).getCreateTime();
        }
        return null;
    }

    //已结束的杯赛的比赛（包括已录满18洞的进行中比赛）
    @Override
    public List<LehuoGame> listByMatchId_gameOver(String matchId){
        // Loads the match's non-deleted going and finished games and keeps finished ones plus
        // going ones with exactly 18 scored holes; each going game costs one extra count query.
        LambdaQueryWrapper<LehuoGame> wrapper = new LambdaQueryWrapper<>();
        List<Integer> listStatus = new ArrayList<>();
        listStatus.add(LehuoConstant.GAME_STATUS_GOING);
        listStatus.add(LehuoConstant.GAME_STATUS_OVER);
        wrapper.in(LehuoGame::getStatus, listStatus);
        wrapper.eq(LehuoGame::getMatchId, matchId);
        wrapper.eq(LehuoGame::getDelFlag, CommonConstant.NO);
        List<LehuoGame> listGame = list(wrapper);
        List<LehuoGame> listGame_over = new ArrayList<>();
        if(ObjectUtil.isNotEmpty(listGame) && listGame.size()>0){
            for(LehuoGame lehuoGame : listGame){
                if(LehuoConstant.GAME_STATUS_OVER.equals(lehuoGame.getStatus())){
                    listGame_over.add(lehuoGame);
                }else if(checkScore18(lehuoGame.getId())){
                    listGame_over.add(lehuoGame);
                }
            }
        }
        return listGame_over;
    }

    //杯赛的所有比赛
    @Override
    public List<LehuoGame> listByMatchId_gameAll(String matchId){
        // Ordering by status descending groups the games by status, with the highest status value
        // first.
        LambdaQueryWrapper<LehuoGame> wrapper = new LambdaQueryWrapper<>();
        List<Integer> listStatus = new ArrayList<>();
        listStatus.add(LehuoConstant.GAME_STATUS_WAITSTART);
        listStatus.add(LehuoConstant.GAME_STATUS_GOING);
        listStatus.add(LehuoConstant.GAME_STATUS_OVER);
        wrapper.in(LehuoGame::getStatus, listStatus);
        wrapper.eq(LehuoGame::getMatchId, matchId);
        wrapper.eq(LehuoGame::getDelFlag, CommonConstant.NO);
        wrapper.orderByDesc(LehuoGame::getStatus);
        return list(wrapper);
    }

    //根据登录用户的ID，确认符合查询要求的球局
    @Override
    public void buildAuthQueryWrapper(QueryWrapper<LehuoGame> queryWrapper, String loginUserId){
        // Adds one parenthesised OR group to the caller's wrapper, so a game passes when any
        // branch holds: public and without a team; in one of the user's teams; friends-and-team
        // visibility created by a mutual follower or in the user's team; or friends-only
        // visibility created by a mutual follower.
        List<LoginUser> listFriends = sysBaseAPI.queryListMutualFollowUser(loginUserId);
        List<String> listFriendIds = ObjectUtil.isNotEmpty(listFriends)? listFriends.stream().map(LoginUser::getId).collect(Collectors.toList()):new ArrayList<>();
        List<LehuoTeam> listTeams = lehuoTeamService.listByUser(loginUserId);
        List<String> listTeamIds = ObjectUtil.isNotEmpty(listTeams)? listTeams.stream().map(LehuoTeam::getId).collect(Collectors.toList()):new ArrayList<>();
        queryWrapper.and(wrapper->{
            wrapper.or().and(wrapper2->{
                wrapper2.eq("live_type",LehuoConstant.AUTH_TYPE_PUBLIC);
                wrapper2.isNull("team_id");
            });
            if(ObjectUtil.isNotEmpty(listTeamIds)){
                wrapper.or().in("team_id",listTeamIds);
            }
            // Both friends-and-team branches are added only when the user has mutual followers, so
            // a user with teams but no such friends sees team games only through the plain team
            // branch.
            if(ObjectUtil.isNotEmpty(listFriendIds) && listFriendIds.size()>0){
                wrapper.or().and(wrapper2->{
                    wrapper2.eq("live_type",LehuoConstant.AUTH_TYPE_TEAMANDFRIENDS);
                    wrapper2.in("user_id",listFriendIds);
                });
                if(ObjectUtil.isNotEmpty(listTeamIds)){
                    wrapper.or().and(wrapper2->{
                        wrapper2.eq("live_type",LehuoConstant.AUTH_TYPE_TEAMANDFRIENDS);
                        wrapper2.in("team_id",listTeamIds);
                    });
                }
            }
            if(ObjectUtil.isNotEmpty(listFriendIds) && listFriendIds.size()>0){
                wrapper.or().and(wrapper2->{
                    wrapper2.eq("live_type",LehuoConstant.AUTH_TYPE_FRIENDS);
                    wrapper2.in("user_id",listFriendIds);
                });
            }
        });
    };

    @Override
    public List<LehuoGame> listTodayGame(List<String> userIds) {
        // Today is the server date; game-user rows created between 00:00:00 and 23:59:59 of it
        // identify the games the given users joined today.
        String today = DateUtil.format(DateUtil.date(),"yyyy-MM-dd");
        LambdaQueryWrapper<LehuoGameUser> wrapper = new LambdaQueryWrapper<>();
        wrapper.ge(LehuoGameUser::getCreateTime, today+" 00:00:00");
        wrapper.le(LehuoGameUser::getCreateTime, today+" 23:59:59");
        wrapper.in(LehuoGameUser::getUserId, userIds);
        List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapper);
        //今日是否有球局
        List<LehuoGame> listGame = new ArrayList<>();
        // Those games are kept when waiting, going or finished and enriched by
        // initGameListMoreGameInfo; several users in one game still yield it once, because games
        // are fetched with an IN query.
        if(ObjectUtil.isNotEmpty(listGameUser) && listGameUser.size()>0){
            List<String> listGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
            LambdaQueryWrapper<LehuoGame> wrapperGame = new LambdaQueryWrapper<>();
            wrapperGame.in(LehuoGame::getId, listGameId);
            List<Integer> listStatus = new ArrayList<>();
            listStatus.add(LehuoConstant.GAME_STATUS_WAITSTART);
            listStatus.add(LehuoConstant.GAME_STATUS_GOING);
            listStatus.add(LehuoConstant.GAME_STATUS_OVER);
            wrapperGame.in(LehuoGame::getStatus, listStatus);
            listGame = list(wrapperGame);
            //初始化球局信息
            initGameListMoreGameInfo(listGame);
        }
        if(ObjectUtil.isEmpty(listGame)){
            listGame = new ArrayList<>();
        }
        //是否有杯赛今日比赛
        for(String userId : userIds){
            // Each user's match-group games for today are appended unless a game with the same
            // group id, or the same non-empty id, is already listed; these appended games are not
            // enriched, and each needs a non-null groupId for the check.
            List<LehuoGame> listGroupGame = lehuoMatchGroupService.listTodayGroupGameOfUser(userId);
            if(ObjectUtil.isNotEmpty(listGroupGame) && listGroupGame.size()>0){
                for(LehuoGame lehuoGame : listGroupGame){
                    Boolean exist = false;
                    for(LehuoGame game : listGame){
                        if(lehuoGame.getGroupId().equals(game.getGroupId())){
                            exist = true;
                            break;
                        }else if(StringUtils.isNotEmpty(lehuoGame.getId()) && lehuoGame.getId().equals(game.getId())){
                            exist = true;
                            break;
                        }
                    }
                    if(!exist){
                        listGame.add(lehuoGame);
                    }
                }
            }
        }
        return listGame;
    }
}
