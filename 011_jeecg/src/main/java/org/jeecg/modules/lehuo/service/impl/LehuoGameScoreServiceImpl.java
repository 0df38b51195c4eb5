/*
 * Reads score rows through MyBatis-Plus lambda wrappers on the inherited list method: by game and
 * user, by game and hole, by game in a fixed order, or across the games of a match. The match-wide
 * queries first ask the game service for the match's games and then fetch every score whose game
 * id is in that set. They return null when the match yields no games. Ordering is added only where
 * a caller needs a fixed sequence.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;
import org.jeecg.modules.lehuo.mapper.LehuoGameScoreMapper;
import org.jeecg.modules.lehuo.service.ILehuoGameScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * @Description: 比赛打分
 */
@Service
public class LehuoGameScoreServiceImpl extends ServiceImpl<LehuoGameScoreMapper, LehuoGameScore> implements ILehuoGameScoreService {

    @Autowired
    private LehuoGameScoreMapper lehuoGameScoreMapper;

    /**
     * Injected as a lazy Spring proxy, so the game service bean is looked up on first use rather
     * than when this bean is built.
     */
    @Autowired
    @Lazy
    private ILehuoGameService lehuoGameService;

    @Override
    public List<LehuoGameScore> selectByMainId(String mainId) {
        // Delegates to the mapper's own selectByMainId query instead of building a wrapper here.
        return lehuoGameScoreMapper.selectByMainId(mainId);
    }

    @Override
    public List<LehuoGameScore> listUserScoreByGameIdAndUserId(String gameId, String userId){
        LambdaQueryWrapper<LehuoGameScore> wrapper = new LambdaQueryWrapper();
        wrapper.eq(LehuoGameScore::getGameId, gameId);
        wrapper.eq(LehuoGameScore::getUserId, userId);

        return this.list(wrapper);
    }

    @Override
    public List<LehuoGameScore> getScoresOrderByScoreSeq(String gameId){
        LambdaQueryWrapper<LehuoGameScore> wrapper = new LambdaQueryWrapper();
        wrapper.eq(LehuoGameScore::getGameId, gameId);
        // Three sort keys. Rows sort by score sequence first, ties go to hole sequence, then user
        // sequence, so two rows with scoreSeq 1 are ordered by hole before player.
        wrapper.orderByAsc(LehuoGameScore::getScoreSeq);
        wrapper.orderByAsc(LehuoGameScore::getHoleSeq);
        wrapper.orderByAsc(LehuoGameScore::getUserSeq);

        return this.list(wrapper);
    }

    @Override
    public List<LehuoGameScore> listByGameIdAndHoleId(String gameId, String holeId){
        LambdaQueryWrapper<LehuoGameScore> wrapper = new LambdaQueryWrapper();
        wrapper.eq(LehuoGameScore::getGameId, gameId);
        wrapper.eq(LehuoGameScore::getHoleId, holeId);
        // One hole's rows come back in player order, and no other filter is added.
        wrapper.orderByAsc(LehuoGameScore::getUserSeq);
        return this.list(wrapper);
    }

    @Override
    public List<LehuoGameScore> listByMatchId_gameOver(String matchId){
        List<LehuoGame> listGame = lehuoGameService.listByMatchId_gameOver(matchId);
        // A null or empty game list returns null instead of an empty list, so no empty IN clause
        // is ever built; callers must null-check the result.
        if(ObjectUtil.isNotEmpty(listGame)){
            List<String> listGameId = listGame.stream().map(LehuoGame::getId).collect(Collectors.toList());
            LambdaQueryWrapper<LehuoGameScore> wrapper = new LambdaQueryWrapper();
            wrapper.in(LehuoGameScore::getGameId, listGameId);
            return this.list(wrapper);
        }
        return null;
    }


    @Override
    public List<LehuoGameScore> listByMatchId_gameAll(String matchId){
        // Same flow as the finished-game variant, except the game ids come from every game of the
        // match.
        List<LehuoGame> listGame = lehuoGameService.listByMatchId_gameAll(matchId);
        if(ObjectUtil.isNotEmpty(listGame)){
            List<String> listGameId = listGame.stream().map(LehuoGame::getId).collect(Collectors.toList());
            LambdaQueryWrapper<LehuoGameScore> wrapper = new LambdaQueryWrapper();
            wrapper.in(LehuoGameScore::getGameId, listGameId);
            return this.list(wrapper);
        }
        return null;
    }
}
