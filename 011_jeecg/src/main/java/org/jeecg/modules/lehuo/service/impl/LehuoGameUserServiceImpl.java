/*
 * Loads a game's participants and adds to each the profile from the system user API, anonymity
 * masking and per-player totals built from their score rows. Masking depends on
 * checkLoginUserInGame, which compares the Shiro login user with the game's publisher, writer and
 * participant ids. It is computed once per call, before the loop. The pk-point service classifies
 * each score row as albatross, hio, eagle, bird or par; any other row is counted as plus-one or
 * plus-two by its handicap value.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;
import org.jeecg.modules.lehuo.mapper.LehuoGameMapper;
import org.jeecg.modules.lehuo.mapper.LehuoGameUserMapper;
import org.jeecg.modules.lehuo.service.ILehuoCalculatePkPointService;
import org.jeecg.modules.lehuo.service.ILehuoGameScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGameUserService;
import org.jeecg.modules.lehuo.service.ILehuoUserConfigService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * @Description: 比赛参与者
 */
@Service
public class LehuoGameUserServiceImpl extends ServiceImpl<LehuoGameUserMapper, LehuoGameUser> implements ILehuoGameUserService {

    @Autowired
    private LehuoGameUserMapper lehuoGameUserMapper;

    @Autowired
    private LehuoGameMapper lehuoGameMapper;

    @Autowired
    private ILehuoGameScoreService lehuoGameScoreService;

    @Autowired
    private ILehuoUserConfigService lehuoUserConfigService;

    @Autowired
    @Lazy
    private ILehuoCalculatePkPointService lehuoCalculatePkPointService;

    @Autowired
    private ISysBaseAPI sysBaseAPI;

    /**
     * 获取比赛的参与用户信息
     *
     * @param gameId 比赛id
     * @return List
     */
    @Override
    public List<LehuoGameUser> getUsersByGameId(String gameId) {
        LambdaQueryWrapper<LehuoGameUser> wrapper = new LambdaQueryWrapper();
        wrapper.eq(LehuoGameUser::getGameId, gameId);
        // Only rows whose delete flag equals CommonConstant.NO are returned, sorted by sortNo.
        wrapper.eq(LehuoGameUser::getDelFlag, CommonConstant.NO);
        wrapper.orderByAsc(LehuoGameUser::getSortNo);
        List<LehuoGameUser> listGameUser = this.list(wrapper);

        // 登录用户是否在比赛中
        LehuoGame game = lehuoGameMapper.selectById(gameId);
        // Evaluated before the loop, so every anonymous participant in this response is masked the
        // same way for the current viewer.
        Boolean loginUserInGame = checkLoginUserInGame(game, listGameUser);

        listGameUser.forEach(item -> {
            // Participants with no user id are left untouched: no profile, remark name or totals
            // are set on them.
            if (StringUtils.isNotEmpty(item.getUserId())) {
                LoginUser user = sysBaseAPI.getUserById(item.getUserId());

                // 匿名
                if (CommonConstant.YES.equals(item.getAnonymityFlag()) && ObjectUtil.isNotEmpty(user)) {
                    // Outsiders get a fixed placeholder nickname and avatar, while insiders see
                    // the real nickname with a prefix. The changes are made on the object returned
                    // by getUserById.
                    if(!loginUserInGame) {
                        user.setNickname("小球江湖");
                        user.setAvatar("https://icon.example/logo.webp");
                    } else {
                        user.setNickname("匿 " + user.getNickname());
                    }
                }
                item.setUser(user);

                // 用户存在时以昵称作为备注名
                if (ObjectUtil.isNotEmpty(user)) {
                    // Runs after masking, so an anonymous player's remark name is the placeholder
                    // or the prefixed nickname, not the raw one.
                    item.setRemarkName(user.getNickname());
                }

                List<LehuoGameScore> listUserScore = lehuoGameScoreService.listUserScoreByGameIdAndUserId(gameId, item.getUserId());

                Integer totalScore = 0;
                Integer totalPar = 0;
                Integer totalHio = 0;
                Integer totalEagle = 0;
                Integer totalBird = 0;
                Integer totalAlbatross = 0;
                Integer totalPlus1 = 0;
                Integer totalPlus2 = 0;
                Integer total8421Score = 0; // 8421分

                // With no score rows every total stays 0 and is still written to the entity.
                if (ObjectUtil.isNotEmpty(listUserScore) && listUserScore.size() > 0) {
                    for (LehuoGameScore gameScore : listUserScore) {
                        // Example: rows with scores 4, 5 and 3 give a totalScore of 12. Each row
                        // also adds its 8421 points and raises exactly one of the type counters.
                        totalScore += gameScore.getScore();
                        total8421Score += lehuoCalculatePkPointService.calPlayer8421Score(gameScore);
                        String scoreType = lehuoCalculatePkPointService.calHoleScoreType(gameScore);
                        if ("albatross".equals(scoreType)) {
                            totalAlbatross += 1;
                        } else if ("hio".equals(scoreType)) {
                            totalHio += 1;
                        } else if ("eagle".equals(scoreType)) {
                            totalEagle += 1;
                        } else if ("bird".equals(scoreType)) {
                            totalBird += 1;
                        } else if ("par".equals(scoreType)) {
                            totalPar += 1;
                        } else {
                            // handicap为1计为bogey，否则计为double
                            if (gameScore.getHandicap().equals(1)) {
                                totalPlus1 += 1;
                            } else {
                                totalPlus2 += 1;
                            }
                        }
                    }
                }

                item.setTotalScore(totalScore);
                item.setTotal8421Score(total8421Score);
                item.setTotalAlbatross(totalAlbatross);
                item.setTotalHio(totalHio);
                item.setTotalEagle(totalEagle);
                item.setTotalBird(totalBird);
                item.setTotalPar(totalPar);
                item.setTotalPlus1(totalPlus1);
                item.setTotalPlus2(totalPlus2);
            }
        });
        return listGameUser;
    }

    /**
     * 登录用户是否在本次游戏和参加或是发布
     */
    @Override
    public Boolean checkLoginUserInGame(LehuoGame game, List<LehuoGameUser> listGameUser) {
        try {
            // A missing game or an empty participant list returns false, even when the login user
            // published or records the game.
            if (ObjectUtil.isEmpty(game) || ObjectUtil.isEmpty(listGameUser)) {
                return false;
            }
            // Any exception in this block, such as no principal being bound to the subject, is
            // caught below and reported as false.
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            // 发布人或录入人
            if (loginUser.getId().equals(game.getUserId())
                    || loginUser.getId().equals(game.getWriterId())) {
                return true;
            }
            for (LehuoGameUser gameUser : listGameUser) {
                if (loginUser.getId().equals(gameUser.getUserId())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }

    }

}
