/*
 * Builds and reads the holes of a game. addByFairways copies the non-deleted course holes of each
 * given fairway into game-hole rows, with a running seq and a scoreSeq of 99. The sorting code
 * reads any scoreSeq above 18 as not yet scored. selectByMainId attaches per-hole scores to holes
 * flagged as scored. getHolesOrderByScoreSeq returns a game's holes ordered for display: scored
 * holes first in scoreSeq order, then unscored ones, starting after the last scored hole and
 * wrapping back to the earlier ones.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.lehuo.entity.LehuoCourseFairway;
import org.jeecg.modules.lehuo.entity.LehuoCourseHole;
import org.jeecg.modules.lehuo.entity.LehuoGameHole;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;
import org.jeecg.modules.lehuo.mapper.LehuoGameHoleMapper;
import org.jeecg.modules.lehuo.service.ILehuoCourseHoleService;
import org.jeecg.modules.lehuo.service.ILehuoGameHoleService;
import org.jeecg.modules.lehuo.service.ILehuoGameScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 乐活比赛球洞
 */
@Service
public class LehuoGameHoleServiceImpl extends ServiceImpl<LehuoGameHoleMapper, LehuoGameHole> implements ILehuoGameHoleService {
    @Autowired
    private LehuoGameHoleMapper lehuoGameHoleMapper;
    @Autowired
    private ILehuoCourseHoleService lehuoCourseHoleService;
    @Autowired
    private ILehuoGameScoreService lehuoGameScoreService;

    @Autowired
    @Lazy
    private ILehuoGameService lehuoGameService;

    @Override
    public List<LehuoGameHole> selectByMainId(String mainId) {
        // Holes come from the mapper's own query. Only holes whose scoreFlag equals
        // CommonConstant.YES get their score list loaded here, with one query per such hole.
        List<LehuoGameHole> listGameHole = lehuoGameHoleMapper.selectByMainId(mainId);
        if (ObjectUtil.isNotEmpty(listGameHole) && listGameHole.size() > 0) {
            for (LehuoGameHole gameHole : listGameHole) {
                if (CommonConstant.YES.equals(gameHole.getScoreFlag())) {
                    List<LehuoGameScore> listHoleScore = lehuoGameScoreService.listByGameIdAndHoleId(gameHole.getGameId(), gameHole.getHoleId());
                    gameHole.setScores(listHoleScore);
                }
            }
        }

        return listGameHole;
    }

    /**
     * 获取game的hole并根据排序字段排序
     *
     * @param gameId
     * @return
     */
    @Override
    public List<LehuoGameHole> getHolesOrderByScoreSeq(String gameId) {
        LambdaQueryWrapper<LehuoGameHole> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoGameHole::getGameId, gameId);
        // This database order matters because the split in sortListGameHoleForGame keeps input
        // order, so scored holes reach it already ranked by scoreSeq, with fairway and hole order
        // breaking ties.
        wrapper.orderByAsc(LehuoGameHole::getScoreSeq);
        wrapper.orderByAsc(LehuoGameHole::getFairwaySeq);
        wrapper.orderByAsc(LehuoGameHole::getHoleSeq);
        List<LehuoGameHole> list = list(wrapper);
        return sortListGameHoleForGame(list);
    }

    /**
     * 对gamehole列表的数据进行排序，
     * 如果全部都有分数，都显示，并且按照scoreSeq排序
     * 如果都没分数，都显示，保持原列表顺序
     * 如果部分有的，部分没的，先显示有分数的成绩，然后再显示Seq排序剩余的(注意这里联动显示了部分场地)
     *
     * @param list
     * @return
     */
    @Override
    public List<LehuoGameHole> sortListGameHoleForGame(List<LehuoGameHole> list) {
        List<LehuoGameHole> listRank = new ArrayList<>();
        List<LehuoGameHole> listNotScore = new ArrayList<>();
        // A null or empty input yields a new empty list.
        if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
            //首先判断是否全录分了,全录分就按照录分顺序展示
            Boolean allScoreFlag = true;
            for (LehuoGameHole lehuoGameHole : list) {
                // Any scoreSeq above 18, such as the 99 set by addByFairways, marks that hole
                // unscored and turns off the all-scored path.
                if (lehuoGameHole.getScoreSeq().intValue() > 18) {
                    allScoreFlag = false;
                }
            }

            if (allScoreFlag) {
                for (LehuoGameHole lehuoGameHole : list) {
                    listRank.add(lehuoGameHole);
                }
                //对全录分的进行排序
                Collections.sort(listRank, (a, b) -> a.getScoreSeq().intValue() - b.getScoreSeq().intValue());
                return listRank;
            }
            //首先将成绩排名在18以内的成绩放到列表
            for (LehuoGameHole gameHole : list) {
                if (gameHole.getScoreSeq().intValue() <= 18) {
                    listRank.add(gameHole);
                } else {
                    listNotScore.add(gameHole);
                }
            }
            // Example with 18 holes where only seq 10 and 11 carry scoreSeq 1 and 2: listRank is
            // [10, 11] and lastScoreHoleSeq is 11. Holes 12 to 18 are appended in seq order, then
            // 1 to 9 go to the tail, giving 10, 11, 12…18, 1…9.
            if (ObjectUtil.isNotEmpty(listRank) && listRank.size() > 0) {
                Collections.sort(listNotScore, (a, b) -> a.getSeq().intValue() - b.getSeq().intValue());
                //联动显示，没有成绩的球洞顺序大于成绩列表最后一个球洞顺序的，依次显示到列表
                //获取成绩最后一个球洞的顺序号
                Integer lastScoreHoleSeq = listRank.get(listRank.size() - 1).getSeq();
                List<LehuoGameHole> listNotScoreEarlier = new ArrayList<>();
                for (LehuoGameHole gameHole : listNotScore) {
                    if (gameHole.getSeq().intValue() > lastScoreHoleSeq.intValue()) {
                        listRank.add(gameHole);
                    } else {
                        listNotScoreEarlier.add(gameHole);
                    }
                }
                //其他不满足显示条件的添加到尾部
                listRank.addAll(listNotScoreEarlier);
            } else {
                // With no scored hole, the caller's own list object is returned in its original
                // order, not a copy.
                listRank = list;
            }
        }
        return listRank;
    }

    /**
     * 根据比赛和球洞得到比赛球洞
     *
     * @param gameId
     * @param holeId
     * @return
     */
    @Override
    public LehuoGameHole getByGameIdAndHoleId(String gameId, String holeId) {
        LambdaQueryWrapper<LehuoGameHole> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoGameHole::getGameId, gameId);
        wrapper.eq(LehuoGameHole::getHoleId, holeId);
        // getOne returns null when no row matches and, by the MyBatis-Plus default, throws if
        // several rows match.
        return getOne(wrapper);
    }

    /**
     * 根据场区得到所有的球洞，放到比赛球洞
     *
     * @param fairways 场区
     */
    @Override
    @Transactional
    public void addByFairways(String gameId, List<LehuoCourseFairway> fairways) {
        if (fairways == null || fairways.size() <= 0) {
            return;
        }
        // index runs across all fairways, so seq is continuous through the game: two nine-hole
        // fairways give 1 to 9, then 10 to 18. A fairway with no live holes is skipped and uses no
        // numbers.
        Integer index = 0;
        for (LehuoCourseFairway fairway : fairways) {
            LambdaQueryWrapper<LehuoCourseHole> wrapperHole = new LambdaQueryWrapper<>();
            wrapperHole.eq(LehuoCourseHole::getFairwayId, fairway.getId());
            wrapperHole.eq(LehuoCourseHole::getDelFlag, CommonConstant.NO);
            wrapperHole.orderByAsc(LehuoCourseHole::getSeq);
            List<LehuoCourseHole> listHole = lehuoCourseHoleService.list(wrapperHole);
            if (listHole == null || listHole.size() <= 0) {
                continue;
            }
            List<LehuoGameHole> listLehuoGameHole = new ArrayList<>();
            for (LehuoCourseHole fairwayHole : listHole) {
                LehuoGameHole gameHole = new LehuoGameHole();
                gameHole.setGameId(gameId);
                gameHole.setFairwayId(fairwayHole.getFairwayId());
                gameHole.setHoleId(fairwayHole.getId());
                gameHole.setDelFlag(CommonConstant.NO);
                gameHole.setSeq(++index);
                gameHole.setScoreFlag(CommonConstant.NO);
                gameHole.setPar(fairwayHole.getPar());
                gameHole.setBlueTee(fairwayHole.getBlueTee());
                gameHole.setRedTee(fairwayHole.getRedTee());
                gameHole.setBlackTee(fairwayHole.getBlackTee());
                gameHole.setWhiteTee(fairwayHole.getWhiteTee());
                gameHole.setGoldTee(fairwayHole.getGoldTee());
                gameHole.setFairwaySeq(fairway.getSeq());
                gameHole.setHoleSeq(fairwayHole.getSeq());
                // 99 is above the 18 threshold used in sortListGameHoleForGame, so every new hole
                // counts as unscored.
                gameHole.setScoreSeq(99);
                listLehuoGameHole.add(gameHole);
            }
            // Each fairway gets one batch insert. Because of @Transactional, a runtime exception
            // in a later fairway also rolls back earlier batches.
            saveBatch(listLehuoGameHole);
        }
    }


}
