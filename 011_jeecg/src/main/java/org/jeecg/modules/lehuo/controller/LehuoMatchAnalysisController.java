/*
 * Exposes read-only match analysis endpoints under /lehuo/match/analysis. Each endpoint takes a
 * match, group or game id, asks the analysis service for rankings or red/blue team scores, and
 * wraps the result in Result.OK. Only liveScore branches on data: it first loads the match through
 * the match service and uses its type to choose between a team score object and a player ranking
 * list. squad8421Result chooses between a game-based lookup and a group-based lookup, depending on
 * which id is usable.
 */
package org.jeecg.modules.lehuo.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoMatchAnalysisService;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.vo.Lehuo8421ResultVo;
import org.jeecg.modules.lehuo.vo.LehuoMatchUserRankVo;
import org.jeecg.modules.lehuo.vo.LehuoSquadScoreVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 赛事分析Controller
 */

@Api(tags = "lehuo_match")
@RestController
@RequestMapping("/lehuo/match/analysis")
public class LehuoMatchAnalysisController {
    private static final Logger log = LoggerFactory.getLogger(LehuoMatchAnalysisController.class);
    /**
     * Computes every ranking and score that these endpoints return.
     */
    @Autowired
    ILehuoMatchAnalysisService lehuoMatchAnalysisService;
    /**
     * Used only by liveScore, to load the match and read its type.
     */
    @Autowired
    ILehuoMatchService lehuoMatchService;
    @Autowired
    ILehuoGameService gameService;

    /**
     * 赛事分析 - 新新比利亚抽净杆排名
     *
     * @param matchId
     * @return
     */
    @AutoLog(value = "赛事分析 - 新新比利亚抽净杆排名")
    @ApiOperation(value = "赛事分析 - 新新比利亚抽净杆排名", notes = "赛事分析 - 新新比利亚抽净杆排名")
    @GetMapping(value = "/rankPeoria")
    public Result<?> rankPeoria(@RequestParam(name = "matchId", required = true) String matchId) {
        // Returns the per-player ranking list computed by listPeoria for the given match.
        List<LehuoMatchUserRankVo> list = lehuoMatchAnalysisService.listPeoria(matchId);
        return Result.OK(list);
    }

    /**
     * 赛事分析 - 赛事红蓝队总得分 - 两队比杆赛
     *
     * @param matchId
     * @return
     */
    @AutoLog(value = "赛事分析 - 赛事红蓝队总得分 - 两队比杆赛")
    @ApiOperation(value = "赛事分析 - 赛事红蓝队总得分 - 两队比杆赛", notes = "赛事分析 - 赛事红蓝队总得分 - 两队比杆赛")
    @GetMapping(value = "/squadScore")
    public Result<?> squadScore(@RequestParam(name = "matchId", required = true) String matchId) {
        // Returns one team score object for the whole match, not a list.
        LehuoSquadScoreVo score = lehuoMatchAnalysisService.squadScore(matchId);
        return Result.OK(score);
    }

    /**
     * 赛事分析 - 赛事比分直播
     *
     * @param matchId
     * @return
     */
    @AutoLog(value = "赛事分析 - 赛事比分直播")
    @ApiOperation(value = "赛事分析 - 赛事比分直播", notes = "赛事分析 - 赛事比分直播")
    @GetMapping(value = "/liveScore")
    public Result<?> liveScore(@RequestParam(name = "matchId", required = true) String matchId) {

        // The match type read here decides both the service call and the shape of the response
        // body.
        LehuoMatch match = lehuoMatchService.getById(matchId);
        // 两人赛 团队赛
        if (LehuoConstant.MATCH_TYPE_201.equals(match.getType()) ||
                LehuoConstant.MATCH_TYPE_202.equals(match.getType()) ||
                LehuoConstant.MATCH_TYPE_203.equals(match.getType())) {
            // Types 201, 202 and 203 all return a single LehuoSquadScoreVo object, so callers must
            // handle an object here and a list in the other branch.
            LehuoSquadScoreVo score = lehuoMatchAnalysisService.squadScore(matchId);
            return Result.OK(score);
        } else {
            // Starts as an empty list, so a match type other than 103 or 101 returns an empty list
            // instead of null.
            List<LehuoMatchUserRankVo> list = new ArrayList<>();

            // Type 103 uses the same ranking as the rank8421 endpoint and type 101 uses the same
            // one as rankStroke.
            if (LehuoConstant.MATCH_TYPE_103.equals(match.getType()))
                list = lehuoMatchAnalysisService.listRank8421(matchId);
            else if (LehuoConstant.MATCH_TYPE_101.equals(match.getType()))
                list = lehuoMatchAnalysisService.listRankStroke(matchId);

            return Result.OK(list);
        }
    }


    /**
     * 赛事分析 - 赛事红蓝队总得分 - 两队积分赛 - 8421
     *
     * @param matchId
     * @return
     */
    @AutoLog(value = "赛事分析 - 赛事红蓝队总得分 - 两队积分赛 - 8421")
    @ApiOperation(value = "赛事分析 - 赛事红蓝队总得分 - 两队积分赛 - 8421", notes = "赛事分析 - 赛事红蓝队总得分 - 两队积分赛 - 8421")
    @GetMapping(value = "/squad8421Score")
    public Result<?> squad8421Score(@RequestParam(name = "matchId", required = true) String matchId) {
        // Returns match-wide red/blue team totals from squad8421Score.
        LehuoSquadScoreVo score = lehuoMatchAnalysisService.squad8421Score(matchId);
        return Result.OK(score);
    }

    /**
     * 赛事分析 - 赛事红蓝队总得分 - 两队比杆赛
     *
     * @param matchId
     * @return
     */
    @AutoLog(value = "赛事分析 - 赛事红蓝队总得分 - 两队比杆赛")
    @ApiOperation(value = "赛事分析 - 赛事红蓝队总得分 - 两队比杆赛", notes = "赛事分析 - 赛事红蓝队总得分 - 两队比杆赛")
    @GetMapping(value = "/squadStrokeScore")
    public Result<?> squadStrokeScore(@RequestParam(name = "matchId", required = true) String matchId) {
        // Returns match-wide red/blue team totals from squadStrokeScore.
        LehuoSquadScoreVo score = lehuoMatchAnalysisService.squadStrokeScore(matchId);
        return Result.OK(score);
    }

    /**
     * 赛事分析 - 8421逐洞PK结果
     *
     * @param groupId
     * @param gameId
     * @return
     */
    @AutoLog(value = "赛事分析 - 8421逐洞PK结果")
    @ApiOperation(value = "赛事分析 - 8421逐洞PK结果", notes = "赛事分析 - 8421逐洞PK结果")
    @GetMapping(value = "/squad8421Result")
    public Result<?> squad8421Result(@RequestParam(name = "groupId", required = false) String groupId, @RequestParam(name = "gameId", required = false) String gameId) {
        // gameId takes precedence whenever it is usable, and the literal text "undefined" counts
        // as absent; for example, gameId="undefined" with groupId="g1" falls through to the group
        // lookup for g1.
        if (StringUtils.isNotEmpty(gameId) && !gameId.equals("undefined")) {
            Lehuo8421ResultVo squad8421Result = lehuoMatchAnalysisService.squad8421Result(gameId);
            return Result.OK(squad8421Result);
        } else if (StringUtils.isNotEmpty(groupId)) {
            // Reached only when gameId is empty, missing or "undefined" and groupId is non-empty.
            Lehuo8421ResultVo squad8421Result = lehuoMatchAnalysisService.squad8421ResultByGroupId(groupId);
            return Result.OK(squad8421Result);
        }

        // When neither id is usable, the result is OK with an empty result object, not an error.
        return Result.OK(new Lehuo8421ResultVo());
    }

    /**
     * 赛事分析 - 赛事 - 每组的红蓝队8421得分
     *
     * @param matchId
     * @return
     */
    @AutoLog(value = "赛事分析 - 赛事 - 每组的红蓝队8421得分")
    @ApiOperation(value = "赛事分析 - 赛事 - 每组的红蓝队8421得分", notes = "赛事 - 每组的红蓝队8421得分 - 赛事 - 每组的红蓝队8421得分")
    @GetMapping(value = "/listSquad8421Score")
    public Result<?> listSquad8421Score(@RequestParam(name = "matchId", required = true) String matchId) {
        // Returns one score object per group, listed in the order the service produces them.
        List<LehuoSquadScoreVo> list = lehuoMatchAnalysisService.listSquad8421Score(matchId);
        return Result.OK(list);
    }

    /**
     * 赛事分析 - 赛事 - 每组的红蓝队得分
     *
     * @param matchId
     * @return
     */
    @AutoLog(value = "赛事分析 - 赛事 - 每组的红蓝队得分")
    @ApiOperation(value = "赛事分析 - 赛事 - 每组的红蓝队得分", notes = "赛事 - 每组的红蓝队得分")
    @GetMapping(value = "/listSquadScore")
    public Result<?> listSquadScore(@RequestParam(name = "matchId", required = true) String matchId) {
        // Same per-group listing as listSquad8421Score, but taken from listSquadScore.
        List<LehuoSquadScoreVo> list = lehuoMatchAnalysisService.listSquadScore(matchId);
        return Result.OK(list);
    }


    /**
     * 赛事分析 - 总杆排名
     *
     * @param matchId
     * @return
     */
    @AutoLog(value = "赛事分析 - 总杆排名")
    @ApiOperation(value = "赛事分析 - 总杆排名", notes = "赛事分析 - 总杆排名")
    @GetMapping(value = "/rankStroke")
    public Result<?> rankStroke(@RequestParam(name = "matchId", required = true) String matchId) {
        // Same service call that liveScore makes for type 101 matches.
        List<LehuoMatchUserRankVo> list = lehuoMatchAnalysisService.listRankStroke(matchId);

        return Result.OK(list);
    }

    /**
     * 赛事分析 - 8421排名
     *
     * @param matchId
     * @return
     */
    @AutoLog(value = "赛事分析 - 总杆排名")
    @ApiOperation(value = "赛事分析 - 总杆排名", notes = "赛事分析 - 总杆排名")
    @GetMapping(value = "/rank8421")
    public Result<?> rank8421(@RequestParam(name = "matchId", required = true) String matchId) {
        // Same service call that liveScore makes for type 103 matches.
        List<LehuoMatchUserRankVo> list = lehuoMatchAnalysisService.listRank8421(matchId);

        return Result.OK(list);
    }
}
