package org.jeecg.modules.lehuo.service;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGameHole;
import org.jeecg.modules.lehuo.entity.LehuoGamePk;
import org.jeecg.modules.lehuo.entity.LehuoGamePkKick;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;
import org.jeecg.modules.lehuo.entity.LehuoPkLas;
import org.jeecg.modules.lehuo.entity.LehuoPkRule;
import org.jeecg.modules.lehuo.entity.LehuoPkTemp;
import org.jeecg.modules.lehuo.vo.LehuoGamePkHoleResultVo;
import org.jeecg.modules.lehuo.vo.LehuoGamePkWinnerVo;

/**
 * @Description: PK 赛计算助手
 */
public interface ILehuoCalculatePkHelperService {

    /**
     * 构建每个洞的 PK 赛结果(通用的)
     * @param holeResult 洞结果
     * @param winner 胜者
     * @param holeResultHistory 每个洞结果集
     * @param rule PK赛规则
     * @param hole 洞
     * @param kickList PK赛踢人记录
     * @param pkGas PK赛拉斯环记录
     * @param holeResultList 洞结果集
     * @param pk PK赛
     * @param dto PK赛计算助手DTO
     */
    void buildPkHoleResult_Common(LehuoGamePkHoleResultVo holeResult, LehuoGamePkWinnerVo winner, LehuoGamePkHoleResultVo holeResultHistory, LehuoPkRule rule, LehuoGameHole hole, List<LehuoGamePkKick> kickList, LehuoPkLas pkGas, List<LehuoGamePkHoleResultVo> holeResultList, LehuoGamePk pk, LehuoPkTemp dto);

    /**
     * 构建每个洞的 PK 赛结果[杭州规则]
     * @param holeResult 洞结果
     * @param winner 胜者
     * @param holeResultHistory 每个洞结果历史
     * @param rule PK赛规则
     * @param hole 洞
     * @param kickList PK赛踢人记录
     * @param pkGas PK赛拉斯环记录
     * @param holeResultList 洞结果集
     * @param secondHalholeResultListf 第二个洞结果集
     * @param pk PK赛
     * @param dto PK赛计算助手DTO
     */
    void buildPkHoleResult_Hangzhou(LehuoGamePkHoleResultVo holeResult, LehuoGamePkWinnerVo winner, LehuoGamePkHoleResultVo holeResultHistory, LehuoPkRule rule, LehuoGameHole hole, List<LehuoGamePkKick> kickList, LehuoPkLas pkGas, List<LehuoGamePkHoleResultVo> holeResultList, List<LehuoGamePkHoleResultVo> secondHalholeResultListf, LehuoGamePk pk, LehuoPkTemp dto);

    /**
     * 排名
     * @param scores
     */
    void rankOfHole(List<LehuoGameScore> scores);
}
