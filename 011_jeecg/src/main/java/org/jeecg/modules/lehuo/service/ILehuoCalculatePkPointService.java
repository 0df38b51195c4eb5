package org.jeecg.modules.lehuo.service;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGamePk;
import org.jeecg.modules.lehuo.entity.LehuoGamePk8421;
import org.jeecg.modules.lehuo.entity.LehuoGamePkKick;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;
import org.jeecg.modules.lehuo.entity.LehuoPkLas;
import org.jeecg.modules.lehuo.entity.LehuoPkRule;
import org.jeecg.modules.lehuo.vo.LehuoGamePkHoleResultVo;
import org.jeecg.modules.lehuo.vo.LehuoGamePkResultVo;
import org.jeecg.modules.lehuo.vo.LehuoGamePkWinnerVo;

/**
 * 对局战术计算服务
 *
 */
public interface ILehuoCalculatePkPointService {

    /**
     * 获取对局结果
     *
     * @param pkId 对局ID
     * @return LehuoGamePkResultVo
     */
    LehuoGamePkResultVo getPkResult(String pkId);

    /**
     * 返回对局结果
     *
     * @param gamePk   对局记录
     * @param pkRule   对局规则
     * @return LehuoGamePkResultVo
     */
    LehuoGamePkResultVo getPkResult(LehuoGamePk gamePk, LehuoPkRule pkRule);

    /**
     * 获取默认的8421得分配置
     *
     * @return LehuoGamePk8421
     */
    LehuoGamePk8421 getDefaultGamePk8421();

    /**
     * 计算玩家8421得点数
     *
     * @param score 玩家球洞得分
     * @return pointTo84
     */
    Integer calPlayer8421Score(LehuoGameScore score);

    /**
     * 计算玩家8421得点数
     *
     * @param score     玩家球洞得分
     * @param pkTo84Rule 点数规则
     * @return pointTo84
     */
    Integer calPlayer8421Score(LehuoGameScore score, LehuoGamePk8421 pkTo84Rule);

    /**
     * 计算每洞得分分类
     *
     * @param gameScore   玩家球洞得分
     * @return String
     */
    String calHoleScoreType(LehuoGameScore gameScore);

    /**
     * 计算玩法1得分
     *
     * @param pkRule    对局规则
     * @param winnerVo  赢家数量VO
     * @param pkLas     得分类型
     * @param pkType    对局方式
     * @return Integer
     */
    Integer calRule1Score(LehuoPkRule pkRule, LehuoGamePkWinnerVo winnerVo, LehuoPkLas pkLas, Integer pkType);

    /**
     * 计算玩法1得分
     *
     * @param pkRule     对局规则
     * @param score    对局双方的比分情况
     * @param pkType     对局方式
     * @return Integer
     */
    Integer calRule1Score(LehuoPkRule pkRule, LehuoGameScore score, Integer pkType);

    /**
     * 计算玩法2得分
     *
     * @param pkRule         对局规则
     * @param giveMeScore    给我玩家的分数
     * @param giveTaScore    给对方玩家的分数
     * @param gamePkHoleResult 规则2输赢结果
     * @return Integer
     */
    Integer calRule2Score(LehuoPkRule pkRule, LehuoGameScore giveMeScore, LehuoGameScore giveTaScore, LehuoGamePkHoleResultVo gamePkHoleResult);
    /**
     * Rule-4 score for one hole. Unlike calRule2Score, which takes a give-me and a give-ta score,
     * this takes a single LehuoGameScore; the per-hole result VO is passed in the same way as for
     * rule 2.
     */
    Integer calRule4Score(LehuoPkRule pkRule, LehuoGameScore gameScore, LehuoGamePkHoleResultVo gamePkHoleResult);

    /**
     * 计算踢洞得分
     *
     * @param pkKicks  踢洞列表
     * @param pkType     计分方式
     * @return Integer
     */
    Integer calKickScore(List<LehuoGamePkKick> pkKicks, Integer pkType);

    /**
     * 计算玩法1赢取大锅
     *
     * @param pkRule       对局规则
     * @param winCaldron 大锅数
     * @param pkType       得分类型
     * @return Integer
     */
    Integer calPkRule1WinCaldron(LehuoPkRule pkRule, Integer winCaldron, Integer pkType);

    /**
     * 计算玩法2赢取小鸟
     *
     * @param pkRule     对局规则
     * @param birdCount 小鸟数
     * @return Integer
     */
    Integer calPkRule2Bird(LehuoPkRule pkRule, Integer birdCount);

    /**
     * 计算玩法2赢取一杆进洞
     *
     * @param pkRule     对局规则
     * @param eagleCount 一杆进洞数
     * @return Integer
     */
    Integer calPkRule2Hio(LehuoPkRule pkRule, Integer eagleCount);

    /*
     * 计算玩法2赢取老鹰
     *
     * @param pkRule     对局规则
     * @param eagleCount 老鹰数
     * @return Integer
     */
    Integer calPkRule2Engle(LehuoPkRule pkRule, Integer eagleCount);

    /**
     * 计算玩法2赢取秃鹰
     *
     * @param pkRule           对局规则
     * @param albatrossCount 秃鹰数
     * @return Integer
     */
    Integer calPkRule2Albatross(LehuoPkRule pkRule, Integer albatrossCount);

    /**
     * 计算合体两人赢取炸弹
     *
     * @param pkRule       对局规则
     * @param bombCount   炸弹数
     * @param pkWinBombType 计分应谁给谁
     * @return Integer
     */
    Integer calPkRule2BirdAndEngleAndAlbatross(LehuoPkRule pkRule, Integer bombCount, Integer pkWinBombType);

    /**
     * 构建每洞对局结果数据
     *
     * @param pkResultVo   对局结果
     * @param pkHoleResult 每洞对局
     * @return LehuoGamePkResultVo
     */
    LehuoGamePkResultVo buildGamePkResultVo(LehuoGamePkResultVo pkResultVo, List<LehuoGamePkHoleResultVo> pkHoleResult);

    /**
     * 获取对局前9洞让杆数
     *
     * @param pkType       得分类型
     * @param pkHoleResult 每洞对局
     * @return Integer
     */
    Integer getPkOutHandicap(Integer pkType, List<LehuoGamePkHoleResultVo> pkHoleResult);

    /**
     * 获取对局后9洞让杆数
     *
     * @param pkType       得分类型
     * @param pkHoleResult 每洞对局
     * @return Integer
     */
    Integer getPkInHandicap(Integer pkType, List<LehuoGamePkHoleResultVo> pkHoleResult);

    /**
     * 获取对局总洞数让杆数
     *
     * @param pkType       得分类型
     * @param pkHoleResult 每洞对局
     * @return Integer
     */
    Integer getPkTotHandicap(Integer pkType, List<LehuoGamePkHoleResultVo> pkHoleResult);

    /**
     * 获取对局前9洞杆数
     *
     * @param pkType       得分类型
     * @param pkHoleResult 每洞对局
     * @return Integer
     */
    Integer getPkOutScore(Integer pkType, List<LehuoGamePkHoleResultVo> pkHoleResult);

    /**
     * 获取对局后9洞杆数
     *
     * @param pkType       得分类型
     * @param pkHoleResult 每洞对局
     * @return Integer
     */
    Integer getPkInScore(Integer pkType, List<LehuoGamePkHoleResultVo> pkHoleResult);

    /**
     * 获取对局总洞数杆数
     *
     * @param pkType       得分类型
     * @param pkHoleResult 每洞对局
     * @return Integer
     */
    Integer getPkTotScore(Integer pkType, List<LehuoGamePkHoleResultVo> pkHoleResult);

    /**
     * 获取玩家对局点数合计
     *
     * @param pkType        得分类型
     * @param userId        玩家ID
     * @param gamePkHoleResult 每洞结果对局数据
     * @return Integer
     */
    Integer getPkHandicapTotal(Integer pkType, String userId, List<LehuoGamePkHoleResultVo> gamePkHoleResult);

    /**
     * 获取玩家对局杆数合计
     *
     * @param pkType        2杆数，3点数
     * @param userId        玩家ID
     * @param gamePkHoleResult 每洞结果对局数据
     * @return Integer
     */
    Integer getPkScoreTotal(Integer pkType, String userId, List<LehuoGamePkHoleResultVo> gamePkHoleResult);
}
