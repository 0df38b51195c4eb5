/*
 * Computes each hole's PK result for up to four numbered players, writing flags and running totals
 * into the current hole VO and ranking players after a hole. The common method turns a hole into a
 * multiplied score for the winning side, adds points for any caldron (carried-over) holes it eats,
 * and spreads the result over winners and losers. The Hangzhou method scores two groups, A and B,
 * separately, eats from two caldron lists (cock and ken), and applies the net difference to every
 * member. Both methods build on the previous hole's totals in prevHole and take multipliers and
 * caldron counts from pkPointService. They remove eaten holes from the caller's caldron lists, so
 * each call changes what the next hole can eat. rankOfHole sorts the caller's list in place.
 */
package org.jeecg.modules.lehuo.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoGameHole;
import org.jeecg.modules.lehuo.entity.LehuoGamePk;
import org.jeecg.modules.lehuo.entity.LehuoGamePkKick;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;
import org.jeecg.modules.lehuo.entity.LehuoPkLas;
import org.jeecg.modules.lehuo.entity.LehuoPkRule;
import org.jeecg.modules.lehuo.entity.LehuoPkTemp;
import org.jeecg.modules.lehuo.service.ILehuoCalculatePkHelperService;
import org.jeecg.modules.lehuo.service.ILehuoCalculatePkPointService;
import org.jeecg.modules.lehuo.vo.LehuoGamePkHoleResultVo;
import org.jeecg.modules.lehuo.vo.LehuoGamePkWinnerVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean holding the stateless scoring steps; each call reads its inputs and writes only into
 * the VOs and lists it is given.
 */
@Service
public class LehuoCalculatePkHelperService implements ILehuoCalculatePkHelperService {

    /**
     * Supplies the rule-based multipliers (rule 1 caldron count, rule 2, rule 4, kick) that both
     * build methods combine.
     */
    @Autowired
    ILehuoCalculatePkPointService pkPointService;

    /**
     *  构建普通场次成绩数据
     * @param currentHoleResultVo       本洞成绩VO
     * @param whoWin                    谁赢谁输 VO
     * @param prevHole                  上一洞成绩VO
     * @param pkRule                    PK规则
     * @param hole                      本洞数据
     * @param listGameHoleKick          本洞踢数据
     * @param las                       LAS数据
     * @param listCaldronEatHole        需要吃的大锅洞数据
     * @param pk                        pk数据
     * @param pkTemp                    pk模板数据
     */
    @Override
    public void buildPkHoleResult_Common( 
                                      LehuoGamePkHoleResultVo currentHoleResultVo,
                                      LehuoGamePkWinnerVo whoWin,
                                      LehuoGamePkHoleResultVo prevHole,
                                      LehuoPkRule pkRule,
                                      LehuoGameHole hole,
                                      List<LehuoGamePkKick> listGameHoleKick,
                                      LehuoPkLas las,
                                      List<LehuoGamePkHoleResultVo> listCaldronEatHole,
                                      LehuoGamePk pk,
                                      LehuoPkTemp pkTemp) {
        
        // 如果是平洞
        if( whoWin.getEqualHoleFlag() ) {
            // On a tied hole nobody wins or loses: all four flags are 0 and every running total is
            // carried forward unchanged from prevHole.
            currentHoleResultVo.setEqualHoleFlag(true);
            currentHoleResultVo.setPlayer1WinFlag(0);
            currentHoleResultVo.setPlayer2WinFlag(0);
            currentHoleResultVo.setPlayer3WinFlag(0);
            currentHoleResultVo.setPlayer4WinFlag(0);
            // All four slots are copied even in a two-player PK, so unused slots simply carry
            // their previous values.
            currentHoleResultVo.setPlayer1FinalScore(prevHole.getPlayer1FinalScore());
            currentHoleResultVo.setPlayer2FinalScore(prevHole.getPlayer2FinalScore());
            currentHoleResultVo.setPlayer3FinalScore(prevHole.getPlayer3FinalScore());
            currentHoleResultVo.setPlayer4FinalScore(prevHole.getPlayer4FinalScore());
            // The rank order is also carried forward, since totals did not move on a tie.
            currentHoleResultVo.setListRankUserNo(prevHole.getListRankUserNo());

            // 计算出踢的倍数
            Integer winKickMultiple = pkPointService.calKickScore( listGameHoleKick, hole.getSeq() );
            // The kick multiple is stored even on a tie, because when such a hole is later eaten
            // as a caldron the non-rule1Kick path reads this stored value back.
            currentHoleResultVo.setWinKickMultiple(winKickMultiple);

        } else {

            // 1. 本洞的基本分
            Integer baseScore = whoWin.getWinScore();        
            // The loser's highest score feeds the rule 2 check for each winner, and the winner's
            // highest score feeds rule 4.
            LehuoGameScore winnerHighestScore = whoWin.getWinnerHighestScore();
            LehuoGameScore loserHighestScore = whoWin.getLoserHighestScore();

            // 2. 春夏秋冬倍数
            Integer winRule2Multiple = 1; //春夏秋冬的分值  
            // Rule 2 multipliers multiply together across all winners, e.g. two winners each
            // returning 2 give 1*2*2 = 4.
            for(LehuoGameScore gameScore : whoWin.getListWinnerScore() ) {
                Integer rule2Score = pkPointService.calRule2Score( pkRule, gameScore, loserHighestScore, prevHole );
                winRule2Multiple = winRule2Multiple * rule2Score;
            }
            
            // 3. 我的天
            Integer winRule4Multiple = pkPointService.calRule4Score( pkRule, winnerHighestScore, prevHole );

            // 4. 踢
            Integer winKickMultiple = pkPointService.calKickScore( listGameHoleKick, hole.getSeq() );
            // Saved on the result so a future hole that eats this one can reuse the multiple.
            currentHoleResultVo.setWinKickMultiple(winKickMultiple);

            // 5. 本洞得分
            Integer currentHoleScore = baseScore * winRule2Multiple * winRule4Multiple * winKickMultiple;
            
            // 6. 大锅
            Integer winCaldron = pkPointService.calRule1Score(pkRule, whoWin, las, listCaldronEatHole.size());
            // Sum of the points taken from eaten caldron holes. It stays 0 when rule 1 grants no
            // caldron.
            Integer winCaldronScore = 0 ;

            // 7. 有大锅，吃掉大锅
            if ( winCaldron > 0 ) {
                // Runs exactly winCaldron times, always reading index 0: after each removal
                // caldronIndex is decremented and then incremented back to 0, while winCaldronAA
                // counts down. For winCaldron 3 the passes are (0<3), (0<2), (0<1), so the first
                // three list entries are eaten in order. The list must hold at least winCaldron
                // entries, or get throws.
                for(Integer caldronIndex = 0, winCaldronAA = winCaldron ; 
                    caldronIndex < winCaldronAA ;
                    caldronIndex++, winCaldronAA-- ) {
                    
                    LehuoGamePkHoleResultVo caldronHole = listCaldronEatHole.get(caldronIndex);
                    Integer caldronHoleScore = caldronHole.getCaldronScore(); // 大锅洞计分
                    // A hole without its own caldron score is worth 1.
                    caldronHoleScore = (caldronHoleScore == null) ? 1 : caldronHoleScore; // 未设置大锅洞计分时按1分计算
                    
                    // 大锅洞得分不超过本洞基本得分
                    if ( baseScore < caldronHoleScore) {
                        // Cap example: a caldron hole worth 3 eaten on a hole with base score 2
                        // contributes 2 before multipliers.
                        caldronHoleScore = baseScore;
                    }

                    // With rule1Kick on, every eaten hole uses this hole's kick multiple.
                    // Otherwise each eaten hole uses the multiple stored when it was built,
                    // defaulting to 1.
                    if ( LehuoConstant.PK_RULE1_KICK_YES.equals(pkRule.getRule1Kick()) ) {
                        // 大锅按本洞踢的倍数计算
                        caldronHoleScore = caldronHoleScore * winKickMultiple;
                    } else {
                        caldronHoleScore = caldronHoleScore * (caldronHole.getWinKickMultiple() == null ? 1 : caldronHole.getWinKickMultiple());
                    }
                    
                    // 规则2上限为20时，大锅分值也乘以春夏秋冬倍数
                    if (pkRule.getRule2Limit() != null &&
                        pkRule.getRule2Limit() == 20 ) {
                        // Worked case: capped score 2, kick 2, rule 2 limit 20 and
                        // winRule2Multiple 2 give 2*2*2 = 8 for that caldron hole.
                        caldronHoleScore = caldronHoleScore * winRule2Multiple;
                    }
                    
                    // Points from every eaten hole add up, and the sum is added once to this
                    // hole's score.
                    winCaldronScore += caldronHoleScore;

                    // Marks the hole on the shared VO, so whatever else holds that VO sees it as
                    // eaten.
                    caldronHole.setCaldronEatFlag(CommonConstant.YES);
                    // List.remove(Object) is used here, so the element is removed by equality
                    // rather than by position.
                    listCaldronEatHole.remove(caldronHole); // 只有吃掉的大锅，从list中移除，后面不用再处理
                    // Keeps the next read at the same index after the shift; the loop header then
                    // adds 1 back.
                    caldronIndex--; // 移除后后续元素前移，下次仍取同一位置
                }
            }
            
            // 8. 计算本洞得分（本洞得分+锅洞得分）
            Integer currentHoleTotalScore = currentHoleScore + winCaldronScore;

            // 9. 赢的一方分值
            Integer winnerWinScore = currentHoleTotalScore; 

            // 10. 赢的一方分值计算 : 1V3的情况，赢的一方分值 （ 本洞总分 * 输的人数）
            Integer loserLoseScore = 0;

            // With two players there is one winner and one loser, so the loser loses exactly what
            // the winner wins.
            if( pk.getPlayerCount() == 2 ) {
                // 两人情况下,只会一赢一输
                loserLoseScore = winnerWinScore;
            }
            else if ( LehuoConstant.PK_RULE_SCORE_TYPE_1V23_HIGHEST.equals( pkTemp.getScoreType() ) ||
                 LehuoConstant.PK_RULE_SCORE_TYPE_1V23_AVERAGE.equals( pkTemp.getScoreType() ) ||
                 LehuoConstant.PK_RULE_SCORE_TYPE_1V23_LAS.equals( pkTemp.getScoreType() ) ||
                 LehuoConstant.PK_RULE_SCORE_TYPE_2V2_LAS.equals( pkTemp.getScoreType() ) ) {

                 // One winner against several losers: total 4 against 3 losers gives the winner
                 // +12 and each loser −4.
                 if( whoWin.getWinnersNo().length == 1 ) {
                    loserLoseScore = winnerWinScore ;
                    winnerWinScore = winnerWinScore * whoWin.getLosersNo().length ;

                } else if ( whoWin.getLosersNo().length == 1 ) {
                    // Several winners against one loser: total 4 with 3 winners gives each winner
                    // +4 and the loser −12.
                    loserLoseScore = winnerWinScore * whoWin.getWinnersNo().length ;
                }
                else {
                    // Even split, such as 2v2: each winner gains and each loser loses the hole
                    // total.
                    loserLoseScore = winnerWinScore ;
                }
            }
            else if ( LehuoConstant.PK_RULE_SCORE_TYPE_GRAB_HOLE.equals( pkTemp.getScoreType() ) ) {
                // Grab-hole scoring charges each loser the total and pays the winner the total
                // times the loser count, whatever the winner count is.
                loserLoseScore = currentHoleTotalScore ; // 谁赢谁得分
                winnerWinScore = loserLoseScore * whoWin.getLosersNo().length ;  // 赢的一方等于 输的x人数
            } else if ( LehuoConstant.PK_RULE_SCORE_TYPE_8421.equals( pkTemp.getScoreType() ) ) {
                // 8421赢多少分，输多少分
                loserLoseScore = currentHoleTotalScore ;
            }
                    
            // 11. 设置成绩VO
            // 11.1  赢的一方分值计算
            for( Integer winnerNo : whoWin.getWinnersNo() ){
                // Each listed winner number from 1 to 4 gets flag 1, this hole's caldron count and
                // prevHole's total plus winnerWinScore. Numbers outside 1–4 are ignored.
                if( winnerNo.equals(1) ) {
                    currentHoleResultVo.setPlayer1WinFlag(1);
                    currentHoleResultVo.setPlayer1WinCaldron(winCaldron);
                    currentHoleResultVo.setPlayer1FinalScore( prevHole.getPlayer1FinalScore() + winnerWinScore );

                }
                if( winnerNo.equals(2) ) {
                    currentHoleResultVo.setPlayer2WinFlag(1);
                    currentHoleResultVo.setPlayer2WinCaldron(winCaldron);
                    currentHoleResultVo.setPlayer2FinalScore( prevHole.getPlayer2FinalScore() + winnerWinScore );
                }

                if( winnerNo.equals(3) ) {
                    currentHoleResultVo.setPlayer3WinFlag(1);
                    currentHoleResultVo.setPlayer3WinCaldron(winCaldron);
                    currentHoleResultVo.setPlayer3FinalScore( prevHole.getPlayer3FinalScore() + winnerWinScore );
                }
                if( winnerNo.equals(4) ) {
                    currentHoleResultVo.setPlayer4WinFlag(1);
                    currentHoleResultVo.setPlayer4WinCaldron(winCaldron);
                    currentHoleResultVo.setPlayer4FinalScore( prevHole.getPlayer4FinalScore() + winnerWinScore );
                }
            }

            // 11.2  输的一方分值计算
            for( Integer loserNo : whoWin.getLosersNo() ) {
                if( loserNo.equals(1) ) {
                    // Losers get flag −1 and lose loserLoseScore. For any score type not matched
                    // above, loserLoseScore stays 0 and losers' totals carry over unchanged.
                    currentHoleResultVo.setPlayer1WinFlag(-1);
                    currentHoleResultVo.setPlayer1FinalScore( prevHole.getPlayer1FinalScore() - loserLoseScore );
                }
                if( loserNo.equals(2) ) {
                    currentHoleResultVo.setPlayer2WinFlag(-1);
                    currentHoleResultVo.setPlayer2FinalScore( prevHole.getPlayer2FinalScore() - loserLoseScore );
                }
                if( loserNo.equals(3) ) {
                    currentHoleResultVo.setPlayer3WinFlag(-1);
                    currentHoleResultVo.setPlayer3FinalScore( prevHole.getPlayer3FinalScore() - loserLoseScore );
                }
                if( loserNo.equals(4) ) {
                    currentHoleResultVo.setPlayer4WinFlag(-1);
                    currentHoleResultVo.setPlayer4FinalScore( prevHole.getPlayer4FinalScore() - loserLoseScore );
                }
            }
        }
    }

    /**
     *  构建杭州场次成绩数据
     * @param currentHoleResultVo       本洞成绩VO
     * @param whoWin                    谁赢谁输 VO
     * @param prevHole                  上一洞成绩VO
     * @param pkRule                    PK规则
     * @param hole                      本洞数据
     * @param listGameHoleKick          本洞踢数据
     * @param las                       LAS数据
     * @param listCockCaldronHole       需要吃的鸡大锅洞数据
     * @param listKenCaldronHole        需要吃的肯大锅洞数据
     * @param pk                        pk数据
     * @param pkTemp                    pk模板数据
     */
    @Override
    public void buildPkHoleResult_Hangzhou( LehuoGamePkHoleResultVo currentHoleResultVo, 
                                            LehuoGamePkWinnerVo whoWin,
                                            LehuoGamePkHoleResultVo prevHole,
                                            LehuoPkRule pkRule,
                                            LehuoGameHole hole,
                                            List<LehuoGamePkKick> listGameHoleKick,
                                            LehuoPkLas las,
                                            List<LehuoGamePkHoleResultVo> listCockCaldronHole,        
                                            List<LehuoGamePkHoleResultVo> listKenCaldronHole,
                                            LehuoGamePk pk,
                                            LehuoPkTemp pkTemp) {

        whoWin.getGroupAWinPoint();
        whoWin.getGroupBWinPoint();

        // 2. 春夏秋冬倍数
        Integer winGroupARule2MultipleBest = 1; //春夏秋冬的分值  
        Integer winGroupBRule2MultipleBest = 1; //春夏秋冬的分值

        Integer winGroupARule2MultiplePlus = 1; //春夏秋冬的分值  
        Integer winGroupBRule2MultiplePlus = 1; //春夏秋冬的分值

        // The "best" multiplier comes from rule 2 applied only to the group's highest score. The
        // loser score argument is null in this mode.
        winGroupARule2MultipleBest = pkPointService.calRule2Score( pkRule, whoWin.getGroupAHighestScore(), null, prevHole );
        winGroupBRule2MultipleBest = pkPointService.calRule2Score( pkRule, whoWin.getGroupBHighestScore(), null, prevHole );

        // The "plus" multiplier is the product of rule 2 over every score in the group, e.g.
        // members returning 2 and 3 give 6.
        for(LehuoGameScore gameScore : whoWin.getListGroupAScore() ) {
            Integer rule2Score = pkPointService.calRule2Score( pkRule, gameScore, null, prevHole );
            winGroupARule2MultiplePlus = winGroupARule2MultiplePlus * rule2Score;
        }

        for(LehuoGameScore gameScore : whoWin.getListGroupBScore() ) {
            Integer rule2Score = pkPointService.calRule2Score( pkRule, gameScore, null, prevHole );
            winGroupBRule2MultiplePlus = winGroupBRule2MultiplePlus * rule2Score;
        }

        // 3. 踢
        Integer winKickMultiple = pkPointService.calKickScore( listGameHoleKick, hole.getSeq() );
        // Stored on the result so later holes that eat this one can reuse it when rule1Kick is
        // off.
        currentHoleResultVo.setWinKickMultiple(winKickMultiple);

        // 4. 本洞得分

        Integer groupACurrentHoleScore = 0;
        // A group earns the best multiplier, the plus multiplier and a flat 1 for each of the
        // best, plus and worst items it wins. Winning best (multiplier 2) and worst gives 2 + 1 =
        // 3 before the kick.
        if ( CommonConstant.YES.equals(whoWin.getGroupAWinBestFlag()) ) {
            groupACurrentHoleScore += (1 * winGroupARule2MultipleBest);
        }
        if ( CommonConstant.YES.equals(whoWin.getGroupAWinPlusFlag()) ) {
            groupACurrentHoleScore += (1 * winGroupARule2MultiplePlus);
        }
        if ( CommonConstant.YES.equals(whoWin.getGroupAWinWorstFlag()) ) {
            groupACurrentHoleScore += 1;
        }

        Integer groupBCurrentHoleScore = 0;
        if ( CommonConstant.YES.equals(whoWin.getGroupBWinBestFlag()) ) {
            groupBCurrentHoleScore += (1 * winGroupBRule2MultipleBest);
        }
        if ( CommonConstant.YES.equals(whoWin.getGroupBWinPlusFlag()) ) {
            groupBCurrentHoleScore += (1 * winGroupBRule2MultiplePlus);
        }
        if ( CommonConstant.YES.equals(whoWin.getGroupBWinWorstFlag()) ) {
            groupBCurrentHoleScore += 1;
        }

        // The kick multiplies the whole group subtotal: 3 with kick 2 becomes 6.
        groupACurrentHoleScore = groupACurrentHoleScore * winKickMultiple;
        groupBCurrentHoleScore = groupBCurrentHoleScore * winKickMultiple;
        
        // 6. 大锅
        Integer groupAWinCockCaldron = 0; //进鸡锅
        Integer groupAWinKenCaldron = 0;  //进肯锅
        Integer groupBWinCockCaldron = 0; //进鸡锅
        Integer groupBWinKenCaldron = 0;  //进肯锅

        // 6.1 获取进鸡锅的次数
        if ( CommonConstant.YES.equals(whoWin.getGroupAWinBestFlag() ) ) {
            // Only a group that won best can enter the cock caldron. Rule 1 gets the group's
            // highest score and how many cock holes are pending.
            groupAWinCockCaldron = pkPointService.calRule1Score(pkRule, 
                                                            whoWin.getGroupAHighestScore(), 
                                                            listCockCaldronHole.size());
        }
        if ( CommonConstant.YES.equals(whoWin.getGroupBWinBestFlag() ) ) {
            groupBWinCockCaldron = pkPointService.calRule1Score(pkRule, 
                                                            whoWin.getGroupBHighestScore(), 
                                                            listCockCaldronHole.size());
        }

        // 6.2 获取进肯锅的次数
        if ( CommonConstant.YES.equals(whoWin.getGroupAWinPlusFlag() ) ) {
            // Only a group that won plus can enter the ken caldron. It uses the same highest score
            // but the ken list's size.
            groupAWinKenCaldron = pkPointService.calRule1Score(pkRule, 
                                                            whoWin.getGroupAHighestScore(), 
                                                            listKenCaldronHole.size());
        }
        if ( CommonConstant.YES.equals(whoWin.getGroupBWinPlusFlag() ) ) {
            groupBWinKenCaldron = pkPointService.calRule1Score(pkRule, 
                                                            whoWin.getGroupBHighestScore(), 
                                                            listKenCaldronHole.size());
        }

        Integer groupAWinCaldronScore = 0 ; // A组吃锅得分 
        Integer groupBWinCaldronScore = 0 ; // B组吃锅得分

        // 7. 有鸡锅，吃掉鸡锅
        {
            Integer winCockScore = 0;
            // Cock holes are eaten even if both groups end up with equal totals, so they leave the
            // pending list in that case too.
            if ( groupAWinCockCaldron > 0 || groupBWinCockCaldron > 0) {
                
                // When both groups qualify, group A's count drives the loop and group A receives
                // all the points, as the branch below shows.
                Integer winCaldronAA = groupAWinCockCaldron > 0 ? groupAWinCockCaldron : groupBWinCockCaldron;

                for(Integer caldronIndex = 0 ; 
                    caldronIndex < winCaldronAA ;
                    caldronIndex++, winCaldronAA-- ) {
                    
                    // Same removal pattern as the common method: index 0 is read on every pass, so
                    // the first winCaldronAA holes are eaten in order.
                    LehuoGamePkHoleResultVo caldronHole = listCockCaldronHole.get(caldronIndex);
                    Integer caldronHoleScore = 1; // 杭州玩法，吃大锅得分固定为 1

                    if ( LehuoConstant.PK_RULE1_KICK_YES.equals(pkRule.getRule1Kick()) ) {
                        // 大锅按本洞踢的倍数计算
                        caldronHoleScore = caldronHoleScore * winKickMultiple;
                    } else {
                        // Without rule1Kick, the eaten hole's stored kick multiple must be set,
                        // because it is unboxed here with no default.
                        caldronHoleScore = caldronHoleScore * caldronHole.getWinKickMultiple();
                    }
                    
                    winCockScore += caldronHoleScore;
                    caldronHole.setCockCaldronEatFlag(CommonConstant.YES);
                    // Shrinks the caller's cock list, so the next hole sees only holes not yet
                    // eaten.
                    listCockCaldronHole.remove(caldronHole); // 只有吃掉的大锅，从list中移除，后面不用再处理
                    caldronIndex--; // 移除后后续元素前移，下次仍取同一位置
                }

            
                // All cock points go to one group: A if A's count is positive, otherwise B.
                if ( groupAWinCockCaldron > 0 ) {
                    groupAWinCaldronScore += winCockScore;
                } else {
                    groupBWinCaldronScore += winCockScore;
                }
            }
        }


        // 8. 有肯锅，吃掉肯锅
        {
            Integer winKenScore = 0;
            if ( groupAWinKenCaldron > 0 || groupBWinKenCaldron > 0) {
                
                // As with the cock caldron, a positive group A count takes precedence over group
                // B.
                Integer winCaldronAA = groupAWinKenCaldron > 0 ? groupAWinKenCaldron : groupBWinKenCaldron;

                for(Integer caldronIndex = 0 ; 
                    caldronIndex < winCaldronAA ;
                    caldronIndex++, winCaldronAA-- ) {
                    
                    LehuoGamePkHoleResultVo caldronHole = listKenCaldronHole.get(caldronIndex);
                    Integer caldronHoleScore = 1; // 杭州玩法，吃大锅得分固定为 1

                    if ( LehuoConstant.PK_RULE1_KICK_YES.equals(pkRule.getRule1Kick()) ) {
                        // 大锅按本洞踢的倍数计算
                        caldronHoleScore = caldronHoleScore * winKickMultiple;
                    } else {
                        caldronHoleScore = caldronHoleScore * caldronHole.getWinKickMultiple();
                    }
                    
                    winKenScore += caldronHoleScore;
                    // The ken flag is written through the Hen-named setter on the eaten hole.
                    caldronHole.setHenCaldronEatFlag(CommonConstant.YES);
                    listKenCaldronHole.remove(caldronHole); // 只有吃掉的大锅，从list中移除，后面不用再处理
                    caldronIndex--; // 移除后后续元素前移，下次仍取同一位置
                }

                // Ken points go entirely to the group whose count was used for the loop.
                if ( groupAWinKenCaldron > 0 ) {
                    groupAWinCaldronScore += winKenScore;
                } else {
                    groupBWinCaldronScore += winKenScore;
                }
            }
        }

        // 9. 计算本洞得分（本洞得分+锅洞得分）
        Integer groupTotalAScore = groupACurrentHoleScore + groupAWinCaldronScore; 
        Integer groupTotalBScore = groupBCurrentHoleScore + groupBWinCaldronScore;

        // 10. 计算谁赢谁输
        Integer groupAWinScore = groupTotalAScore - groupTotalBScore;
        // Zero-sum net: A at 6 and B at 2 gives A +4 and B −4, and each member of a group gets
        // that group's net.
        Integer groupBWinScore = groupAWinScore * -1;

        // 如果打平，重置
        if (groupTotalAScore.equals(groupTotalBScore) ) {
            // On equal totals the flags and totals are reset, and the loops below then rewrite
            // them with flag 0 and prevHole + 0. The caldron counts are still recorded.
            currentHoleResultVo.setEqualHoleFlag(true);
            currentHoleResultVo.setPlayer1WinFlag(0);
            currentHoleResultVo.setPlayer2WinFlag(0);
            currentHoleResultVo.setPlayer3WinFlag(0);
            currentHoleResultVo.setPlayer4WinFlag(0);
            currentHoleResultVo.setPlayer1FinalScore(prevHole.getPlayer1FinalScore());
            currentHoleResultVo.setPlayer2FinalScore(prevHole.getPlayer2FinalScore());
            currentHoleResultVo.setPlayer3FinalScore(prevHole.getPlayer3FinalScore());
            currentHoleResultVo.setPlayer4FinalScore(prevHole.getPlayer4FinalScore());
            currentHoleResultVo.setListRankUserNo(prevHole.getListRankUserNo());

        } else {
            // Set explicitly here because this method, unlike the common one, decides the tie
            // after scoring.
            currentHoleResultVo.setEqualHoleFlag(false);
        }
            
        // 11. 设置成绩VO

        // 11.1  AB组，赢的一方分值计算
        Integer winFlag = 0;
        // Group A's flag is CommonConstant.YES when its net is positive, −1 when negative and 0
        // when even.
        winFlag = (groupAWinScore > 0) ? CommonConstant.YES : ( (groupAWinScore < 0) ? -1 : winFlag);
        // Covers every group A member whether the group won or lost; the sign of groupAWinScore
        // decides the direction.
        for( Integer winnerNo : whoWin.getGroupAUserNo() ){
            if( winnerNo.equals(1) ) {
                currentHoleResultVo.setPlayer1WinFlag(winFlag);
                currentHoleResultVo.setPlayer1WinCockCaldron(groupAWinCockCaldron);
                currentHoleResultVo.setPlayer1WinHenCaldron(groupAWinKenCaldron);
                // Each member's total moves by the full group net, not by a share of it.
                currentHoleResultVo.setPlayer1FinalScore( prevHole.getPlayer1FinalScore() + groupAWinScore );
            }

            if( winnerNo.equals(2) ) {
                currentHoleResultVo.setPlayer2WinFlag(winFlag);
                currentHoleResultVo.setPlayer2WinCockCaldron(groupAWinCockCaldron);
                currentHoleResultVo.setPlayer2WinHenCaldron(groupAWinKenCaldron);
                currentHoleResultVo.setPlayer2FinalScore( prevHole.getPlayer2FinalScore() + groupAWinScore );
            }

            if( winnerNo.equals(3) ) {
                currentHoleResultVo.setPlayer3WinFlag(winFlag);
                currentHoleResultVo.setPlayer3WinCockCaldron(groupAWinCockCaldron);
                currentHoleResultVo.setPlayer3WinHenCaldron(groupAWinKenCaldron);
                currentHoleResultVo.setPlayer3FinalScore( prevHole.getPlayer3FinalScore() + groupAWinScore );
            }
            if( winnerNo.equals(4) ) {
                currentHoleResultVo.setPlayer4WinFlag(winFlag);
                currentHoleResultVo.setPlayer4WinCockCaldron(groupAWinCockCaldron);
                currentHoleResultVo.setPlayer4WinHenCaldron(groupAWinKenCaldron);
                currentHoleResultVo.setPlayer4FinalScore( prevHole.getPlayer4FinalScore() + groupAWinScore );
            }
        }


        winFlag = 0;
        // Group B's flag follows the same rule using its own net, which is the opposite of A's.
        winFlag = (groupBWinScore > 0) ? CommonConstant.YES : ( (groupBWinScore < 0) ? -1 : winFlag);
        // Every group B member is updated with group B's caldron counts and net, whatever the
        // outcome.
        for( Integer loserNo : whoWin.getGroupBUserNo() ) {
            if( loserNo.equals(1) ) {
                currentHoleResultVo.setPlayer1WinFlag(winFlag);
                currentHoleResultVo.setPlayer1WinCockCaldron(groupBWinCockCaldron);
                currentHoleResultVo.setPlayer1WinHenCaldron(groupBWinKenCaldron);
                currentHoleResultVo.setPlayer1FinalScore( prevHole.getPlayer1FinalScore() + groupBWinScore );
            }
            if( loserNo.equals(2) ) {
                currentHoleResultVo.setPlayer2WinFlag(winFlag);
                currentHoleResultVo.setPlayer2WinCockCaldron(groupBWinCockCaldron);
                currentHoleResultVo.setPlayer2WinHenCaldron(groupBWinKenCaldron);
                currentHoleResultVo.setPlayer2FinalScore( prevHole.getPlayer2FinalScore() + groupBWinScore );
            }
            if( loserNo.equals(3) ) {
                currentHoleResultVo.setPlayer3WinFlag(winFlag);
                currentHoleResultVo.setPlayer3WinCockCaldron(groupBWinCockCaldron);
                currentHoleResultVo.setPlayer3WinHenCaldron(groupBWinKenCaldron);
                currentHoleResultVo.setPlayer3FinalScore( prevHole.getPlayer3FinalScore() + groupBWinScore );
            }
            if( loserNo.equals(4) ) {
                currentHoleResultVo.setPlayer4WinFlag(winFlag);
                currentHoleResultVo.setPlayer4WinCockCaldron(groupBWinCockCaldron);
                currentHoleResultVo.setPlayer4WinHenCaldron(groupBWinKenCaldron);
                currentHoleResultVo.setPlayer4FinalScore( prevHole.getPlayer4FinalScore() + groupBWinScore );
            }
        }

        return;

    }

    /**
     * 构建完该洞成绩后的排名：根据总杆升序排序，总杆相同时根据上一洞的排名升序排列
     * @param listUserScoreForSortAsc   参赛人员得分列表
     */
    @Override
    public void rankOfHole(List<LehuoGameScore> listUserScoreForSortAsc){

        /*
            根据总杆数排序，小的靠前，
            相同的杆数，按照上一洞的排名排序．
        */ 

        Collections.sort(listUserScoreForSortAsc, (a, b) -> { 
            // Objects.equals compares the boxed stroke values by value, where == would compare
            // references.
            if (!Objects.equals(a.getStrokeScore(), b.getStrokeScore())) {
                // Lower stroke totals sort first: 40 vs 42 yields −2, so the 40 player comes
                // ahead.
                return a.getStrokeScore() - b.getStrokeScore();
            } else {
                // Equal strokes keep the previous hole's order: previous ranks 2 and 1 place the
                // rank-1 player first.
                return a.getPrevHoleRank() - b.getPrevHoleRank();
            }
        });
    }
    
}
