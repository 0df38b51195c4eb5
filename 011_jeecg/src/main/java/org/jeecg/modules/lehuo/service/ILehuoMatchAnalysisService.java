/*
 * Declares match analysis reads as a plain interface rather than an IService. Most methods take a
 * match id and return user rankings, squad score summaries in shared, 8421, stroke and hole
 * variants, or a Lehuo8421ResultVo; a few take one LehuoGame or a group id instead. The squad
 * summaries come in a single form and a list form, the list comment giving one result per game of
 * the match.
 */
package org.jeecg.modules.lehuo.service;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.vo.Lehuo8421ResultVo;
import org.jeecg.modules.lehuo.vo.LehuoMatchUserRankVo;
import org.jeecg.modules.lehuo.vo.LehuoSquadScoreVo;

/**
 * @Description: lehuo_match_analysis_service 赛事分析
 *
 */
public interface ILehuoMatchAnalysisService {

    /**
     * 获取赛事用户排行
     *
     * @param matchId 赛事ID
     * @return List<LehuoMatchUserRankVo>
     */
    List<LehuoMatchUserRankVo> listMatchUserRankVoByMatchId(String matchId);

    /**
     * 获取赛事得分情况 共用
     */
    LehuoSquadScoreVo squadScore(String matchId);

    /**
     * 获取8421赛事得分情况
     */
    LehuoSquadScoreVo squad8421Score(String matchId);

    /**
     * 获取杆数赛事得分情况
     */
    LehuoSquadScoreVo squadStrokeScore(String matchId);
    /**
     * 获取赛事各个比赛的得分情况
     */
    List<LehuoSquadScoreVo> listSquadScore(String matchId);
    /**
     * List forms of the 8421 and stroke summaries, parallel to listSquadScore, so each entry is
     * one LehuoSquadScoreVo rather than one for the whole match.
     */
    List<LehuoSquadScoreVo> listSquad8421Score(String matchId);
    List<LehuoSquadScoreVo> listSquadStrokeScore(String matchId);


    /**
     *  获取每洞较量杆数信息
     */
    List<LehuoMatchUserRankVo> listPeoria(String matchId);

    /**
     * Game-level counterparts of squad8421Score and squadStrokeScore that take a LehuoGame the
     * caller already holds instead of a match id.
     */
    LehuoSquadScoreVo gameSquad8421Score(LehuoGame game);
    LehuoSquadScoreVo gameSquadStrokeScore(LehuoGame game);

    /**
     * Per-game form of squadHoleScore, again taking the game object rather than a match id.
     */
    LehuoSquadScoreVo gameSquadHoleScore(LehuoGame game);

    /**
     * 获取赛事球洞得分详细列表
     */
    LehuoSquadScoreVo squadHoleScore(String matchId);

    /**
     * Takes a game, unlike the other list methods here which take a match id, and returns a list
     * of LehuoSquadScoreVo.
     */
    List<LehuoSquadScoreVo> listSquadHoleScore_hole(LehuoGame game);

    /**
     * 获取多场8421比赛结果（累加
     * @param matchId
     * @return
     */
    Lehuo8421ResultVo squad8421Result(String matchId);

    /**
     * Same result type as squad8421Result, but scoped to one group id instead of a match id.
     */
    Lehuo8421ResultVo squad8421ResultByGroupId(String groupId);

    /**
     * 获取多场比赛的 杆数（或8421 的 自己）单独总杆数排行
     */
    List<LehuoMatchUserRankVo> listRankStroke(String matchId);

    /**
     * 获取 杆数（或8421 的 自己）8421积分排行
     */
    List<LehuoMatchUserRankVo> listRank8421(String matchId);

}
