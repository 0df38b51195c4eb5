/*
 * Service for LehuoGameScore rows on MyBatis-Plus IService. Its reads scope scores by game, by
 * game and user, by game and hole, in score sequence for a game, and by match id in two variants.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGameScore;

/**
 * @Description: lehuo_game_score
 *
 */
public interface ILehuoGameScoreService extends IService<LehuoGameScore> {

	public List<LehuoGameScore> selectByMainId(String gameId);

    List<LehuoGameScore> listUserScoreByGameIdAndUserId(String gameId, String userId);
    
    /**
     * @Description 根据球洞id 查询成绩
     * @param gameId
     * @param holeId
     * @return java.util.List<LehuoGameScore>
     **/
    List<LehuoGameScore> listByGameIdAndHoleId(String gameId, String holeId);

    List<LehuoGameScore> getScoresOrderByScoreSeq(String gameId);

    /**
     * Same suffixes as listByMatchId_gameOver and listByMatchId_gameAll in the game service, which
     * return LehuoGame rows instead of scores.
     */
    List<LehuoGameScore> listByMatchId_gameOver(String matchId);

    List<LehuoGameScore> listByMatchId_gameAll(String matchId);
}
