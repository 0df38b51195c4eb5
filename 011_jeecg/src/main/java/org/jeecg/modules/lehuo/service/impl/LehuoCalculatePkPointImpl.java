/*
 * Computes the hole-by-hole and total result of a golf match between two to four players, from
 * their recorded scores, the match template and one or two scoring rules. getPkResult(String)
 * loads the match and runs getPkResult(pk, rule) once per rule, adding the second rule's points
 * onto the first. It then applies the recorded point transfers between players. The per-rule pass
 * walks holes in score-sequence order. Each hole reads the previous hole's ranks, picks winners
 * through one of the calWhoWin methods, and passes winnings and carried tie holes to the helper
 * service. buildGamePkResultVo then folds the hole results into match totals, 8421 points and
 * front-nine, back-nine and full-round sums.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoGameHole;
import org.jeecg.modules.lehuo.entity.LehuoGamePk;
import org.jeecg.modules.lehuo.entity.LehuoGamePk8421;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveScore;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveStroke;
import org.jeecg.modules.lehuo.entity.LehuoGamePkKick;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;
import org.jeecg.modules.lehuo.entity.LehuoPkLas;
import org.jeecg.modules.lehuo.entity.LehuoPkRule;
import org.jeecg.modules.lehuo.entity.LehuoPkTemp;
import org.jeecg.modules.lehuo.service.ILehuoCalculatePkHelperService;
import org.jeecg.modules.lehuo.service.ILehuoCalculatePkPointService;
import org.jeecg.modules.lehuo.service.ILehuoGameHoleService;
import org.jeecg.modules.lehuo.service.ILehuoGamePk8421Service;
import org.jeecg.modules.lehuo.service.ILehuoGamePkGiveScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkGiveStrokeService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkKickService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkService;
import org.jeecg.modules.lehuo.service.ILehuoGameScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGameUserService;
import org.jeecg.modules.lehuo.service.ILehuoPkLasService;
import org.jeecg.modules.lehuo.service.ILehuoPkRuleService;
import org.jeecg.modules.lehuo.service.ILehuoPkTempService;
import org.jeecg.modules.lehuo.vo.LehuoGamePkHoleResultVo;
import org.jeecg.modules.lehuo.vo.LehuoGamePkHoleScoreVo;
import org.jeecg.modules.lehuo.vo.LehuoGamePkResultVo;
import org.jeecg.modules.lehuo.vo.LehuoGamePkWinnerVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps no state beyond its injected services: every list, counter and flag used while computing
 * lives in locals of a single call. The score entities loaded from the score service are changed
 * in place, since their prevHoleRank and strokeScore are written during the hole loop.
 */
@Service
public class LehuoCalculatePkPointImpl implements ILehuoCalculatePkPointService {

    @Autowired
    ILehuoGamePkService lehuoGamePkService;
    @Autowired
    ILehuoPkRuleService lehuoPkRuleService;
    @Autowired
    ILehuoPkTempService lehuoPkTempService;
    @Autowired
    ILehuoPkLasService lehuoPkLasService;
	@Autowired
	private ILehuoGameHoleService lehuoGameHoleService;
	@Autowired
	private ILehuoGameUserService lehuoGameUserService;
	@Autowired
	private ILehuoGameScoreService lehuoGameScoreService;
    @Autowired
    private ILehuoGamePkGiveStrokeService lehuoGamePkGiveStrokeService;
    @Autowired
    private ILehuoGamePkGiveScoreService lehuoGamePkGiveScoreService;
	@Autowired
    private ILehuoGamePk8421Service lehuoGamePk8421Service;
    @Autowired
    private ILehuoGamePkKickService lehuoGamePkKickService;

    /**
     * Injected as a lazy proxy, so the helper bean is looked up on first use rather than when this
     * service is created. The hole loop relies on it for ranking players within a hole and for
     * building each hole's point result.
     */
    @Autowired
    @Lazy
    private ILehuoCalculatePkHelperService lehuoCalculatePkHelperService;

    /**
     * Used only to resolve user ids from give-score and give-stroke records into user objects and
     * nicknames.
     */
    @Autowired
    ISysBaseAPI sysBaseAPI;

	@Override
    @Transactional
	public LehuoGamePkResultVo getPkResult(String pkId) {
		
		LehuoGamePk pk = lehuoGamePkService.getById(pkId);		
		LehuoPkRule pkRule = lehuoPkRuleService.getById(pk.getRuleId());
		LehuoGamePkResultVo vo1 = getPkResult(pk, pkRule);
		
		LehuoGamePkResultVo vo2 = null;
		// With two rules the display name is the match's own name. With one rule the rule's name
		// is used, falling back to the match name when the rule name is empty.
		if (StringUtils.isNotEmpty(pk.getRule2Id())) {
			LehuoPkRule pkRule2 = lehuoPkRuleService.getById(pk.getRule2Id());
			vo2 = getPkResult(pk, pkRule2);
			pk.setFullName(pk.getName());
		}else {
			String fullName = pkRule.getName();
			if (StringUtils.isEmpty(fullName)) {
				fullName = pk.getName();
			}
			pk.setFullName(fullName);
		}
		
		if (ObjectUtil.isNotEmpty(vo2)) {
			// Null totals count as 0 when merging. For example, if the first rule gives player 1 a
			// total of 3 and the second rule gives -1, the merged total is 2. The other three
			// players follow the same pattern.
			Integer vo1Player1FinalScore = vo1.getPlayer1FinalScore() == null ? 0 : vo1.getPlayer1FinalScore();
			Integer vo2Player1FinalScore = vo2.getPlayer1FinalScore() == null ? 0 : vo2.getPlayer1FinalScore();
			vo1.setPlayer1FinalScore(vo1Player1FinalScore + vo2Player1FinalScore);

			Integer vo1Player2FinalScore = vo1.getPlayer2FinalScore() == null ? 0 : vo1.getPlayer2FinalScore();
			Integer vo2Player2FinalScore = vo2.getPlayer2FinalScore() == null ? 0 : vo2.getPlayer2FinalScore();
			vo1.setPlayer2FinalScore(vo1Player2FinalScore + vo2Player2FinalScore);

			Integer vo1Player3FinalScore = vo1.getPlayer3FinalScore() == null ? 0 : vo1.getPlayer3FinalScore();
			Integer vo2Player3FinalScore = vo2.getPlayer3FinalScore() == null ? 0 : vo2.getPlayer3FinalScore();
			vo1.setPlayer3FinalScore(vo1Player3FinalScore + vo2Player3FinalScore);

			Integer vo1Player4FinalScore = vo1.getPlayer4FinalScore() == null ? 0 : vo1.getPlayer4FinalScore();
			Integer vo2Player4FinalScore = vo2.getPlayer4FinalScore() == null ? 0 : vo2.getPlayer4FinalScore();
			vo1.setPlayer4FinalScore(vo1Player4FinalScore + vo2Player4FinalScore);
			
			List<LehuoGamePkHoleResultVo> vo1Holes = vo1.getHoles();
			List<LehuoGamePkHoleResultVo> vo2Holes = vo2.getHoles();
			
			// Walks exactly 18 positions, so both rules' hole lists must hold at least 18 entries.
			// Only the per-hole final scores are summed. Every other hole field, such as ranks and
			// tie flags, keeps the first rule's value.
			for(Integer i=0;i < 18;i++) {
				LehuoGamePkHoleResultVo vo1HoleResult = vo1Holes.get(i);
				LehuoGamePkHoleResultVo vo2HoleResult = vo2Holes.get(i);
				
				Integer vo1Player1HoleFinalScore = vo1HoleResult.getPlayer1FinalScore() == null ? 0 : vo1HoleResult.getPlayer1FinalScore() ;
				Integer vo2Player1HoleFinalScore = vo2HoleResult.getPlayer1FinalScore() == null ? 0 : vo2HoleResult.getPlayer1FinalScore() ;
				vo1HoleResult.setPlayer1FinalScore(vo1Player1HoleFinalScore + vo2Player1HoleFinalScore);

				Integer vo1Player2HoleFinalScore = vo1HoleResult.getPlayer2FinalScore() == null ? 0 : vo1HoleResult.getPlayer2FinalScore() ;
				Integer vo2Player2HoleFinalScore = vo2HoleResult.getPlayer2FinalScore() == null ? 0 : vo2HoleResult.getPlayer2FinalScore() ;
				vo1HoleResult.setPlayer2FinalScore(vo1Player2HoleFinalScore + vo2Player2HoleFinalScore);

				Integer vo1Player3HoleFinalScore = vo1HoleResult.getPlayer3FinalScore() == null ? 0 : vo1HoleResult.getPlayer3FinalScore() ;
				Integer vo2Player3HoleFinalScore = vo2HoleResult.getPlayer3FinalScore() == null ? 0 : vo2HoleResult.getPlayer3FinalScore() ;
				vo1HoleResult.setPlayer3FinalScore(vo1Player3HoleFinalScore + vo2Player3HoleFinalScore);

				Integer vo1Player4HoleFinalScore = vo1HoleResult.getPlayer4FinalScore() == null ? 0 : vo1HoleResult.getPlayer4FinalScore() ;
				Integer vo2Player4HoleFinalScore = vo2HoleResult.getPlayer4FinalScore() == null ? 0 : vo2HoleResult.getPlayer4FinalScore() ;
				vo1HoleResult.setPlayer4FinalScore(vo1Player4HoleFinalScore + vo2Player4HoleFinalScore);
			}		
		}

        // Loads the point-transfer records for this match. Every non-empty giver or taker id must
        // resolve to a user, because the nickname is read without a null check. A user with an
        // empty nickname is shown with the fixed fallback name.
        LambdaQueryWrapper<LehuoGamePkGiveScore> wrapperGiveScore = new LambdaQueryWrapper<LehuoGamePkGiveScore>();
        wrapperGiveScore.eq(LehuoGamePkGiveScore::getPkId, vo1.getPkId());
        List<LehuoGamePkGiveScore> listGiveScore = lehuoGamePkGiveScoreService.list(wrapperGiveScore);
		if (ObjectUtil.isNotEmpty(listGiveScore)) {
			for(LehuoGamePkGiveScore lehuoGamePkGiveScore: listGiveScore) {
				if (StringUtils.isNotEmpty(lehuoGamePkGiveScore.getGiveUser1())) {
					LoginUser user = sysBaseAPI.getUserById(lehuoGamePkGiveScore.getGiveUser1());
					String nickname = StringUtils.isNotEmpty(user.getNickname()) ? user.getNickname() : "微信用户";
					lehuoGamePkGiveScore.setGiveUser1Name(nickname);
				}
				if (StringUtils.isNotEmpty(lehuoGamePkGiveScore.getGiveUser2())) {
					LoginUser user = sysBaseAPI.getUserById(lehuoGamePkGiveScore.getGiveUser2());
					String nickname = StringUtils.isNotEmpty(user.getNickname()) ? user.getNickname() : "微信用户";
					lehuoGamePkGiveScore.setGiveUser2Name(nickname);
				}
				if (StringUtils.isNotEmpty(lehuoGamePkGiveScore.getGiveUser3())) {
					LoginUser user = sysBaseAPI.getUserById(lehuoGamePkGiveScore.getGiveUser3());
					String nickname = StringUtils.isNotEmpty(user.getNickname()) ? user.getNickname() : "微信用户";
					lehuoGamePkGiveScore.setGiveUser3Name(nickname);
				}
				if (StringUtils.isNotEmpty(lehuoGamePkGiveScore.getTakeUser1())) {
					LoginUser user = sysBaseAPI.getUserById(lehuoGamePkGiveScore.getTakeUser1());
					String nickname = StringUtils.isNotEmpty(user.getNickname()) ? user.getNickname() : "微信用户";
					lehuoGamePkGiveScore.setTakeUser1Name(nickname);
				}
				if (StringUtils.isNotEmpty(lehuoGamePkGiveScore.getTakeUser2())) {
					LoginUser user = sysBaseAPI.getUserById(lehuoGamePkGiveScore.getTakeUser2());
					String nickname = StringUtils.isNotEmpty(user.getNickname()) ? user.getNickname() : "微信用户";
					lehuoGamePkGiveScore.setTakeUser2Name(nickname);
				}
				if (StringUtils.isNotEmpty(lehuoGamePkGiveScore.getTakeUser3())) {
					LoginUser user = sysBaseAPI.getUserById(lehuoGamePkGiveScore.getTakeUser3());
					String nickname = StringUtils.isNotEmpty(user.getNickname()) ? user.getNickname() : "微信用户";
					lehuoGamePkGiveScore.setTakeUser3Name(nickname);
				}
			}
		}
		// The list is attached to the match even when it is empty, so callers see the records
		// alongside the result.
		pk.setGiveScores(listGiveScore);

		if (ObjectUtil.isNotEmpty(listGiveScore) && listGiveScore.size() > 0) {

			// Null totals are set to 0 before the transfers are applied, because subtracting from
			// a null Integer would throw when unboxed.
			if(vo1.getPlayer1FinalScore() == null) {
			    vo1.setPlayer1FinalScore(0);
            }
            if(vo1.getPlayer2FinalScore() == null) {
                vo1.setPlayer2FinalScore(0);
            }
            if(vo1.getPlayer3FinalScore() == null) {
                vo1.setPlayer3FinalScore(0);
            }
            if(vo1.getPlayer4FinalScore() == null) {
                vo1.setPlayer4FinalScore(0);
            }

            // Each record moves giveValue between players. A player listed in any of the three
            // giver slots loses it, and a player in any taker slot gains it. For example, with
            // giveValue 2, player 1 as a giver and player 3 as a taker, player 1 goes from 5 to 3
            // and player 3 from -1 to 1. A player found in both lists nets zero. Players 1 and 2
            // must be present, while players 3 and 4 are checked first.
            listGiveScore.forEach(item -> {
                String player1UserId = vo1.getPlayer1().getUserId();
                if (player1UserId.equals(item.getGiveUser1()) || player1UserId.equals(item.getGiveUser2())
                        || player1UserId.equals(item.getGiveUser3())) {
                    vo1.setPlayer1FinalScore(vo1.getPlayer1FinalScore() - item.getGiveValue());
                }
                if (player1UserId.equals(item.getTakeUser1()) || player1UserId.equals(item.getTakeUser2())
                        || player1UserId.equals(item.getTakeUser3())) {
                    vo1.setPlayer1FinalScore(vo1.getPlayer1FinalScore() + item.getGiveValue());
                }

                String player2UserId = vo1.getPlayer2().getUserId();
                if (player2UserId.equals(item.getGiveUser1()) || player2UserId.equals(item.getGiveUser2())
                        || player2UserId.equals(item.getGiveUser3())) {
                    vo1.setPlayer2FinalScore(vo1.getPlayer2FinalScore() - item.getGiveValue());
                }
                if (player2UserId.equals(item.getTakeUser1()) || player2UserId.equals(item.getTakeUser2())
                        || player2UserId.equals(item.getTakeUser3())) {
                    vo1.setPlayer2FinalScore(vo1.getPlayer2FinalScore() + item.getGiveValue());
                }

                if (ObjectUtil.isNotEmpty(vo1.getPlayer3())) {
                    String player3UserId = vo1.getPlayer3().getUserId();
                    if (player3UserId.equals(item.getGiveUser1()) || player3UserId.equals(item.getGiveUser2())
                            || player3UserId.equals(item.getGiveUser3())) {
                        vo1.setPlayer3FinalScore(vo1.getPlayer3FinalScore() - item.getGiveValue());
                    }
                    if (player3UserId.equals(item.getTakeUser1()) || player3UserId.equals(item.getTakeUser2())
                            || player3UserId.equals(item.getTakeUser3())) {
                        vo1.setPlayer3FinalScore(vo1.getPlayer3FinalScore() + item.getGiveValue());
                    }
                }

                if (ObjectUtil.isNotEmpty(vo1.getPlayer4())) {
                    String player4UserId = vo1.getPlayer4().getUserId();
                    if (player4UserId.equals(item.getGiveUser1()) || player4UserId.equals(item.getGiveUser2())
                            || player4UserId.equals(item.getGiveUser3())) {
                        vo1.setPlayer4FinalScore(vo1.getPlayer4FinalScore() - item.getGiveValue());
                    }
                    if (player4UserId.equals(item.getTakeUser1()) || player4UserId.equals(item.getTakeUser2())
                            || player4UserId.equals(item.getTakeUser3())) {
                        vo1.setPlayer4FinalScore(vo1.getPlayer4FinalScore() + item.getGiveValue());
                    }
                }
            });

		}

        // Stroke-give records are attached to the match with their resolved user. This is for
        // display only: the per-rule pass reads its own copies of these records.
        LambdaQueryWrapper<LehuoGamePkGiveStroke> wrapperGiveStroke = new LambdaQueryWrapper<LehuoGamePkGiveStroke>();
        wrapperGiveStroke.eq(LehuoGamePkGiveStroke::getPkId, vo1.getPkId());
        List<LehuoGamePkGiveStroke> listGiveStroke = lehuoGamePkGiveStrokeService.list(wrapperGiveStroke);
		if (ObjectUtil.isNotEmpty(listGiveStroke)) {
			for(LehuoGamePkGiveStroke lehuoGamePkGiveStroke: listGiveStroke) {
				LoginUser user = sysBaseAPI.getUserById(lehuoGamePkGiveStroke.getUserId());
				lehuoGamePkGiveStroke.setUser(user);
			}
		}
		pk.setGiveStrokes(listGiveStroke);

		return vo1;
	}
	
	@Override
    @Transactional
	public LehuoGamePkResultVo getPkResult(LehuoGamePk pk, LehuoPkRule pkRule) {
		LehuoPkTemp pkTemp = lehuoPkTempService.getById(pk.getTempId());

		// When the LAS flag is off an empty LAS object is kept instead of null, so the helper and
		// calWhoWin_groupAB_decideTheWinner always receive a non-null value.
		LehuoPkLas las = new LehuoPkLas();
		if (CommonConstant.YES.equals(pk.getLasFlag())) {
			las = lehuoPkLasService.getById(pk.getLasId());
		}

		List<LehuoGameHole> listGameHole = lehuoGameHoleService.getHolesOrderByScoreSeq(pk.getGameId());  // 所有洞
		List<LehuoGamePkKick> listGameHoleKick = lehuoGamePkKickService.getKicksOrderBySeq(pk.getId());

		List<LehuoGameUser> listGameUser = lehuoGameUserService.getUsersByGameId(pk.getGameId());
		List<LehuoGameScore> listUserScore = lehuoGameScoreService.getScoresOrderByScoreSeq(pk.getGameId());
		// The per-player 8421 settings are loaded only when the rule's 8421 flag is set. Otherwise
		// the list stays empty.
		List<LehuoGamePk8421> list84211234 = new ArrayList<>();
		if (LehuoConstant.PK_RULE5_FLAG_TRUE.equals(pkRule.getRule5Flag())) {
			list84211234 = lehuoGamePk8421Service.listByPkId(pk.getId());
		}
        Integer gamePlayerCount = listGameUser.size();

		// Each index is the player's sortNo minus 1, which is their position within a hole's block
		// of scores. -1 means the match slot has no user in this game, for example in a two-player
		// match.
		Integer player1Index = -1;   // 游戏玩家们对应的index
		Integer player2Index = -1;
		Integer player3Index = -1;
		Integer player4Index = -1;
		List<LehuoGamePkGiveStroke> listGiveStroke1234 = new ArrayList<>();

		LehuoGamePkGiveStroke player1GiveStroke = null;
		LehuoGamePkGiveStroke player2GiveStroke = null;
		LehuoGamePkGiveStroke player3GiveStroke = null;
		LehuoGamePkGiveStroke player4GiveStroke = null;
		// Becomes false at the first hole that has no usable score. From then on every later hole
		// is appended without being evaluated, so results never skip over a gap.
		Boolean calculateFlag = true;

		// 洞沉
		List<LehuoGamePkHoleResultVo> listCaldronHole = new ArrayList<>();// 洞沉集合

		// 杭州玩法洞沉
		List<LehuoGamePkHoleResultVo> listCockCaldronHole = new ArrayList<>();// 鸡沉洞沉集合
		List<LehuoGamePkHoleResultVo> listKenCaldronHole = new ArrayList<>(); // 肯沉洞沉集合

		// Maps match slots 1 to 4 onto game positions by comparing user ids. For example, a user
		// with sortNo 3 who is the match's user2 gives player2Index 2.
		if (ObjectUtil.isNotEmpty(listGameUser) && listGameUser.size() > 0) {
			for (LehuoGameUser item : listGameUser) {
				if (item.getUserId().equals(pk.getUser1Id()))
					player1Index = item.getSortNo() - 1;
				if (item.getUserId().equals(pk.getUser2Id()))
					player2Index = item.getSortNo() - 1;
				if (item.getUserId().equals(pk.getUser3Id()))
					player3Index = item.getSortNo() - 1;
				if (item.getUserId().equals(pk.getUser4Id()))
					player4Index = item.getSortNo() - 1;
			}
		}

		// 计算给杆
		if (pk.getStrokeFlag() == CommonConstant.YES) {
			player1GiveStroke = lehuoGamePkGiveStrokeService.getByPkIdAndUserId(pk.getId(), pk.getUser1Id());
			player2GiveStroke = lehuoGamePkGiveStrokeService.getByPkIdAndUserId(pk.getId(), pk.getUser2Id());
			if (StringUtils.isNotEmpty(pk.getUser3Id())) {
				player3GiveStroke = lehuoGamePkGiveStrokeService.getByPkIdAndUserId(pk.getId(), pk.getUser3Id());
			}
			if (StringUtils.isNotEmpty(pk.getUser4Id())) {
				player4GiveStroke = lehuoGamePkGiveStrokeService.getByPkIdAndUserId(pk.getId(), pk.getUser4Id());
			}
			if (ObjectUtil.isEmpty(player1GiveStroke)) {
				player1GiveStroke = new LehuoGamePkGiveStroke();
				player1GiveStroke.setStrokeThree(BigDecimal.ZERO);
				player1GiveStroke.setStrokeFour(BigDecimal.ZERO);
				player1GiveStroke.setStrokeFive(BigDecimal.ZERO);
			}
			if (ObjectUtil.isEmpty(player2GiveStroke)) {
				player2GiveStroke = new LehuoGamePkGiveStroke();
				player2GiveStroke.setStrokeThree(BigDecimal.ZERO);
				player2GiveStroke.setStrokeFour(BigDecimal.ZERO);
				player2GiveStroke.setStrokeFive(BigDecimal.ZERO);
			}
			if (ObjectUtil.isEmpty(player3GiveStroke)) {
				player3GiveStroke = new LehuoGamePkGiveStroke();
				player3GiveStroke.setStrokeThree(BigDecimal.ZERO);
				player3GiveStroke.setStrokeFour(BigDecimal.ZERO);
				player3GiveStroke.setStrokeFive(BigDecimal.ZERO);
			}
			if (ObjectUtil.isEmpty(player4GiveStroke)) {
				player4GiveStroke = new LehuoGamePkGiveStroke();
				player4GiveStroke.setStrokeThree(BigDecimal.ZERO);
				player4GiveStroke.setStrokeFour(BigDecimal.ZERO);
				player4GiveStroke.setStrokeFive(BigDecimal.ZERO);
			}

			listGiveStroke1234.add(player1GiveStroke);
			listGiveStroke1234.add(player2GiveStroke);
			listGiveStroke1234.add(player3GiveStroke);
			listGiveStroke1234.add(player4GiveStroke);
		}

		List<LehuoGamePkHoleResultVo> listPkHoleResult = new ArrayList<>();
		
		// Holes are taken in score-sequence order, so position i normally carries score sequence
		// i+1. getPrevHole relies on this when it reads the entry at scoreSeq - 2 as the previous
		// hole.
		for (Integer i = 0; i < listGameHole.size(); i++) {

			LehuoGamePkHoleResultVo currentHoleResultVo = new LehuoGamePkHoleResultVo(); // 本洞结果

			LehuoGameHole hole = listGameHole.get(i); // 洞

			currentHoleResultVo.setGameHole(hole);
			Integer scoreSeq = hole.getScoreSeq();	// 成绩序号
			// A hole is evaluated only if its score sequence lies in 1..18, its score flag is YES
			// and every earlier hole was evaluated. For example, if holes 1–5 and 7 are scored but
			// hole 6 is not, hole 7 is not computed.
			if (calculateFlag && scoreSeq != null && scoreSeq > 0 && scoreSeq <= 18 && CommonConstant.YES.equals(hole.getScoreFlag())) {  // 本洞已经有成绩录入
				// Returns null when fewer results exist than the hole before this one, and in that
				// case the hole is left empty.
				LehuoGamePkHoleResultVo prevHole = getPrevHole(pk, scoreSeq, listGameUser, listPkHoleResult); // 得到前一洞成绩结果

				if (ObjectUtil.isNotEmpty(prevHole)) {  // 前一洞成绩结果不为空，才开始本洞计算
					// 本洞各玩家原始成绩
					List<LehuoGameScore> listUserScore1234 = new ArrayList<>();
					List<LehuoGameScore> listUserScoreForSortAsc = new ArrayList<>();
					LehuoGameScore player1Score = null;
					LehuoGameScore player2Score = null;
					LehuoGameScore player3Score = null;
					LehuoGameScore player4Score = null;

					/**
					 * 	 获取本洞各玩家原始成绩，并设置本杆成绩
					 */
					Integer player1ScoreIndex = (scoreSeq - 1) * gamePlayerCount + player1Index;   // 游戏玩家们在本洞成绩中的index
					Integer player2ScoreIndex = (scoreSeq - 1) * gamePlayerCount + player2Index;
					Integer player3ScoreIndex = (scoreSeq - 1) * gamePlayerCount + player3Index;
					Integer player4ScoreIndex = (scoreSeq - 1) * gamePlayerCount + player4Index;

					player1Score = listUserScore.get(player1ScoreIndex);
					player2Score = listUserScore.get(player2ScoreIndex);
					// The previous hole's rank is written onto the score entity so the ranking
					// helper can use it. The entity is shared with later code, and the ranking
					// loop below overwrites it with this hole's rank.
					player1Score.setPrevHoleRank(prevHole.getPlayer1Rank());
					player2Score.setPrevHoleRank(prevHole.getPlayer2Rank());
					listUserScore1234.add(player1Score);   // 玩家1成绩
					listUserScore1234.add(player2Score);
					listUserScoreForSortAsc.add(player1Score);   // 如果计算平洞，则需要按成绩进行排序
					listUserScoreForSortAsc.add(player2Score);

					/**
					 *  3人或4人成绩
					 */
					if (player3Index >= 0) {
						player3Score = listUserScore.get(player3ScoreIndex);
						player3Score.setPrevHoleRank(prevHole.getPlayer3Rank());
						listUserScore1234.add(player3Score);
						listUserScoreForSortAsc.add(player3Score);
					}
					// Players 3 and 4 are added only if they are in the game. listUserScore1234
					// therefore stays in slot order, and the group methods index it by slot number
					// minus 1.
					if (player4Index >= 0) {
						player4Score = listUserScore.get(player4ScoreIndex);
						player4Score.setPrevHoleRank(prevHole.getPlayer4Rank());
						listUserScore1234.add(player4Score);
						listUserScoreForSortAsc.add(player4Score);
					}

					 /**
					  *  -1、赛事使用给杆，本洞成绩 = 杆 + 成绩
					  */

					for (Integer k = 0; k < listUserScore1234.size(); k++) {

						// With strokes given, strokeScore is held in tenths so that half-stroke
						// gives stay exact. For example, on a par 4 with strokeFour 0.5 and a
						// score of 5, it is 5 + 50 = 55. Without strokes given, strokeScore equals
						// the raw score, and calWhoWin_2Player uses that equality to choose its
						// unit.
						LehuoGameScore lehuoGameScore = listUserScore1234.get(k);

						if (ObjectUtil.isNotEmpty(listGiveStroke1234) && listGiveStroke1234.size() >= 3) {
							Integer strokeScore = 0;
							if (lehuoGameScore.getPar() == 3) {
								strokeScore = Convert.toInt(listGiveStroke1234.get(k).getStrokeThree()
										.multiply(BigDecimal.TEN)).intValue() + lehuoGameScore.getScore() * 10;
							} else if (lehuoGameScore.getPar() == 4) {
								strokeScore = Convert.toInt(listGiveStroke1234.get(k).getStrokeFour()
										.multiply(BigDecimal.TEN)).intValue() + lehuoGameScore.getScore() * 10;
							} else if (lehuoGameScore.getPar() == 5) {
								strokeScore = Convert.toInt(listGiveStroke1234.get(k).getStrokeFive()
										.multiply(BigDecimal.TEN)).intValue() + lehuoGameScore.getScore() * 10;
							}
							lehuoGameScore.setStrokeScore(strokeScore);
						} else {
							lehuoGameScore.setStrokeScore(lehuoGameScore.getScore());
						}
					}
					
					/**
					 *  0、平洞按洞赢总杆数排名次
					 */
					lehuoCalculatePkHelperService.rankOfHole(listUserScoreForSortAsc);
					// Lists slot numbers in rank order. For example, [3,1,4,2] means slot 3 ranked
					// first and slot 2 last. The next hole uses this list for rank-based grouping
					// in calWhoWin_getGroupAB.
					List<Integer> listRankUserNo = new ArrayList<>();
					for(Integer rankIndex=0;rankIndex < listUserScoreForSortAsc.size();rankIndex++) {
						LehuoGameScore gameScore = listUserScoreForSortAsc.get(rankIndex);
						gameScore.setPrevHoleRank(rankIndex+1);
						if (gameScore.getUserId().equals(pk.getUser1Id())) {
							currentHoleResultVo.setPlayer1Rank(rankIndex+1);
							listRankUserNo.add(1);
						}
						if (gameScore.getUserId().equals(pk.getUser2Id())) {
							currentHoleResultVo.setPlayer2Rank(rankIndex+1);
							listRankUserNo.add(2);
						}
						if (gameScore.getUserId().equals(pk.getUser3Id())) {
							currentHoleResultVo.setPlayer3Rank(rankIndex+1);
							listRankUserNo.add(3);
						}
						if (gameScore.getUserId().equals(pk.getUser4Id())) {
							currentHoleResultVo.setPlayer4Rank(rankIndex+1);							
							listRankUserNo.add(4);
						}
					}
					currentHoleResultVo.setListRankUserNo(listRankUserNo);

					/**
					 * 1、得到每洞赢家，输家杆数 ，或平洞信息
					 */
					if (player1Score != null && player2Score != null) {
						LehuoGamePkWinnerVo whoWin = new LehuoGamePkWinnerVo();
						// A two-player match always compares player 1 against player 2 directly.
						// Larger matches pick a comparison method from the template's score type.
						// A score type not listed below leaves whoWin with only its defaults.
						if (pk.getPlayerCount().equals(2)) {
							/**
							 * A组vs B组单人比较
							 */
							calWhoWin_2Player(whoWin, pkRule, player1Score, player2Score);
						} else {
							if (LehuoConstant.PK_RULE_SCORE_TYPE_GRAB_HOLE.equals(pkTemp.getScoreType())) {
								/**
								 * 赢洞
								 */
								calWhoWin_grabHole(whoWin, pk, listUserScoreForSortAsc);
							} else if (LehuoConstant.PK_RULE_SCORE_TYPE_1V23_HIGHEST.equals(pkTemp.getScoreType())
									|| LehuoConstant.PK_RULE_SCORE_TYPE_1V23_AVERAGE.equals(pkTemp.getScoreType())) {
								// A组vs B组比较 ， 最高分，平均分
								calWhoWin_getGroupAB(whoWin, pkTemp, prevHole);
								calWhoWin_groupAB_decideTheWinner(whoWin, pkTemp.getScoreType(), pkRule, las, listUserScore1234);
							} else if (LehuoConstant.PK_RULE_SCORE_TYPE_1V23_LAS.equals(pkTemp.getScoreType())
									|| LehuoConstant.PK_RULE_SCORE_TYPE_2V2_LAS.equals(pkTemp.getScoreType())) {
								// A组vs B组比较 ， LAS
								calWhoWin_getGroupAB(whoWin, pkTemp, prevHole);
								calWhoWin_groupAB_decideTheWinner(whoWin, pkTemp.getScoreType(), pkRule, las,
										listUserScore1234);
							} else if (LehuoConstant.PK_RULE_SCORE_TYPE_8421.equals(pkTemp.getScoreType())) {
								// 8421比较
								calWhoWin_getGroupAB(whoWin, pkTemp, prevHole);
								// The 8421 branch first resolves groups, then decides the hole by
								// summed 8421 points. It also records each slot's 8421 points for
								// the totals in buildGamePkResultVo. These four calls read slots 1
								// to 4 from both lists.
								calWhoWin_groupAB_decideTheWinner_8421(whoWin, listUserScore1234, list84211234);
								

								currentHoleResultVo.setPlayer18421Score(calPlayer8421Score(listUserScore1234.get(0), list84211234.get(0)));								
								currentHoleResultVo.setPlayer28421Score(calPlayer8421Score(listUserScore1234.get(1), list84211234.get(1)));
								currentHoleResultVo.setPlayer38421Score(calPlayer8421Score(listUserScore1234.get(2), list84211234.get(2)));
								currentHoleResultVo.setPlayer48421Score(calPlayer8421Score(listUserScore1234.get(3), list84211234.get(3)));								
							}
						}
						currentHoleResultVo.setEqualHoleFlag(whoWin.getEqualHoleFlag());
						/**
						 * 本洞玩家单独低于或高于标志
						 */
						
						if (whoWin.getAloneUserNo() != null && whoWin.getAloneUserNo() >= 1) {
							if (whoWin.getAloneUserNo().equals(1)) {
								currentHoleResultVo.setPlayer1AloneFlag(1);
							}
							if (whoWin.getAloneUserNo().equals(2)) {
								currentHoleResultVo.setPlayer2AloneFlag(1);
							}
							if (whoWin.getAloneUserNo().equals(3)) {
								currentHoleResultVo.setPlayer3AloneFlag(1);
							}
							if (whoWin.getAloneUserNo().equals(4)) {
								currentHoleResultVo.setPlayer4AloneFlag(1);
							}
						}

						/**
						 * 2、设置本洞各玩家总杆数，低高杆数
						 */

						buildResultVo_playerScore(currentHoleResultVo, hole, player1Score, player2Score, player3Score,
								player4Score);

						/**
						 * 3多人，2对2 ，的单独玩家标志
						 */
						
						if (pkTemp.getPlayerCount() > 2 && ObjectUtil.isNotEmpty(whoWin.getGroupAUserNo())) {
							
							for(Integer groupANo : whoWin.getGroupAUserNo()) {
								if (groupANo.equals(1)) {
									currentHoleResultVo.setPlayer1AloneFlag(1);
								}
								if (groupANo.equals(2)) {
									currentHoleResultVo.setPlayer2AloneFlag(1);
								}
								if (groupANo.equals(3)) {
									currentHoleResultVo.setPlayer3AloneFlag(1);
								}
								if (groupANo.equals(4)) {
									currentHoleResultVo.setPlayer4AloneFlag(1);
								}
							}
						}

						/**
						 * 4设置杭州等其它玩法
						 */

						if (LehuoConstant.PK_RULE0_FLAG_HANGZHOU.equals(pkRule.getRule0Flag())) {

							lehuoCalculatePkHelperService.buildPkHoleResult_Hangzhou(currentHoleResultVo, whoWin, prevHole, pkRule,
									hole, listGameHoleKick, las, listCockCaldronHole, listKenCaldronHole, pk, pkTemp);
						} else {
                            lehuoCalculatePkHelperService.buildPkHoleResult_Common(currentHoleResultVo, whoWin, prevHole, pkRule,
                                    hole, listGameHoleKick, las, listCaldronHole, pk, pkTemp);
						}

						/**
						 * 5洞沉 -- 除8421和比杆赛事以外，平洞均有洞沉
						 */

						if (!LehuoConstant.PK_RULE_SCORE_TYPE_8421.equals(pkTemp.getScoreType())
								&& !LehuoConstant.PK_RULE_SCORE_TYPE_STROKE.equals(pkTemp.getScoreType())) {
							if (pkRule.getRule0Flag() != null
									&& LehuoConstant.PK_RULE0_FLAG_HANGZHOU.equals(pkRule.getRule0Flag())) {
								currentHoleResultVo.setCaldronScore(whoWin.getCaldronScore());
								currentHoleResultVo.setCaldronFlag(whoWin.getCaldronFlag()); // 本洞沉标志
								currentHoleResultVo.setCockCaldronFlag(whoWin.getCockCaldronFlag()); // 鸡沉标志
								currentHoleResultVo.setHenCaldronFlag(whoWin.getHenCaldronFlag()); // 肯标志

								// The remaining counts written here are the sizes of the lists, so
								// they include the current hole whenever it was appended.
								if (whoWin.getCockCaldronFlag() != null && whoWin.getCockCaldronFlag().equals(CommonConstant.YES)) {  // 鸡沉
									listCockCaldronHole.add(currentHoleResultVo);
								}
								if (whoWin.getHenCaldronFlag() != null && whoWin.getHenCaldronFlag().equals(CommonConstant.YES)) {  // 肯沉
									listKenCaldronHole.add(currentHoleResultVo);
								}
								currentHoleResultVo.setLeftCockCaldron(listCockCaldronHole.size());
								currentHoleResultVo.setLeftHenCaldron(listKenCaldronHole.size());
							} else {
								// Under common rules a tied hole puts its caldron score into the
								// carried list. leftCaldron is the number of tied holes recorded
								// so far, and a won hole repeats the running count with a score of
								// 0.
								if (whoWin.getEqualHoleFlag()) { // 平洞
									currentHoleResultVo.setCaldronScore(whoWin.getCaldronScore());
									currentHoleResultVo.setCaldronFlag(CommonConstant.YES); // 洞沉
									listCaldronHole.add(currentHoleResultVo);
									currentHoleResultVo.setLeftCaldron(listCaldronHole.size()); // 本洞结束时洞沉数
								} else {
									currentHoleResultVo.setCaldronScore(0);
									currentHoleResultVo.setCaldronFlag(CommonConstant.NO);
									currentHoleResultVo.setLeftCaldron(listCaldronHole.size()); // 本洞结束时洞沉数
								}
							}
						}
					}
				}
			} else {
				calculateFlag = false;
			}

			// Every hole is appended, whether or not it was evaluated. Holes that were not
			// evaluated carry only the game hole, and buildGamePkResultVo stops at the first such
			// hole.
			listPkHoleResult.add(currentHoleResultVo);
		}

		LehuoGamePkResultVo result = new LehuoGamePkResultVo();
		pk.setRule(pkRule);//pk设置Rule
		result.setPk(pk);
		result.setPkTemp(pkTemp);
		result.setKicks(listGameHoleKick);
		result.setPkId(pk.getId());
		
		result.setPlayer8421s(list84211234);

		result.setPlayer1Seq(player1Index + 1);
		result.setPlayer2Seq(player2Index + 1); 
		if (player3Index >= 0) {
			result.setPlayer3Seq(player3Index + 1);
		}
		if (player4Index >= 0) {
			result.setPlayer4Seq(player4Index + 1);
		}
		// Assumes the game users are ordered by sortNo, so that a player's index is also their
		// position in listGameUser.
		result.setPlayer1(listGameUser.get(player1Index));
		result.setPlayer2(listGameUser.get(player2Index));
		if (player3Index >= 0) {
			result.setPlayer3(listGameUser.get(player3Index));
		}
		if (player4Index >= 0) {
			result.setPlayer4(listGameUser.get(player4Index));
		}

		result.setLas(las);
		
		// Assigns the hole list and derives match-level totals, tie descriptions and segment sums
		// from it.
		result = buildGamePkResultVo(result, listPkHoleResult);
		return result;
	}

	/**
	 * 获取前一洞的结果
	 * @param pk
	 * @param scoreSeq
	 * @param listGameUser
	 * @param listPkHoleResult
	 * @return
	 */
	private LehuoGamePkHoleResultVo getPrevHole(LehuoGamePk pk, Integer scoreSeq, List<LehuoGameUser> listGameUser, List<LehuoGamePkHoleResultVo> listPkHoleResult) {
		// Supplies the previous hole's result for a scored hole. Hole 1 gets a synthetic zero
		// result, and later holes take the stored entry, or null when it does not exist yet.
		LehuoGamePkHoleResultVo prevHole = new LehuoGamePkHoleResultVo();  // 前洞成绩结果
		
		if (scoreSeq == 1) {
			// 首洞没有前一洞，按玩家顺序构造初始结果
			LehuoGamePkHoleScoreVo holeScoreVo = new LehuoGamePkHoleScoreVo();
			holeScoreVo.setScore(0);
			holeScoreVo.setHandicap(0);
			holeScoreVo.setPar(0);
			prevHole.setPlayer1Score(holeScoreVo);
			// All four slots share one zero score object, which is fine because nothing writes to
			// it.
			prevHole.setPlayer2Score(holeScoreVo);
			prevHole.setPlayer3Score(holeScoreVo);
			prevHole.setPlayer4Score(holeScoreVo);
			prevHole.setPlayer1FinalScore(0);
			prevHole.setPlayer2FinalScore(0);
			prevHole.setPlayer3FinalScore(0);
			prevHole.setPlayer4FinalScore(0);

			List<Integer> listRankUserNo = new ArrayList<>();
			// Before the first hole, ranks follow the order of players in the game. For example,
			// if slot 2's user is first in the list, slot 2 starts at rank 1.
			for(Integer index =0;index < listGameUser.size();index++) {
				LehuoGameUser gameUser = listGameUser.get(index);
				if (gameUser.getUserId().equals(pk.getUser1Id())) {
					prevHole.setPlayer1Rank(index+1);
					listRankUserNo.add(1);
				}
				if (gameUser.getUserId().equals(pk.getUser2Id())) {
					prevHole.setPlayer2Rank(index+1);
					listRankUserNo.add(2);
				}
				if (gameUser.getUserId().equals(pk.getUser3Id())) {
					prevHole.setPlayer3Rank(index+1);
					listRankUserNo.add(3);
				}
				if (gameUser.getUserId().equals(pk.getUser4Id())) {
					prevHole.setPlayer4Rank(index+1);
					listRankUserNo.add(4);
				}
			}			
			prevHole.setListRankUserNo(listRankUserNo);
			prevHole.setEqualHoleFlag(false);
		} else {
			// 取前一洞的胜负结果
			Integer indexA = scoreSeq - 2;
			if (listPkHoleResult.size() > indexA) {
				prevHole = listPkHoleResult.get(indexA);
			} else {
				prevHole = null;
			}
		}
		return prevHole;
	}

	/**
	 * 本洞各玩家成绩
	 * @param currentHoleResultVo
	 * @param hole
	 * @param player1Score
	 * @param player2Score
	 * @param player3Score
	 * @param player4Score
	 */
	private void buildResultVo_playerScore(LehuoGamePkHoleResultVo currentHoleResultVo, LehuoGameHole hole,
			LehuoGameScore player1Score, LehuoGameScore player2Score, LehuoGameScore player3Score,
			LehuoGameScore player4Score) {
		// Records each player's raw score, the par, and the difference as the handicap. For
		// example, a 5 on a par 4 gives +1. Give strokes are left out here, so segment totals
		// reflect raw play. Players 3 and 4 get an entry only when they have a score.
		LehuoGamePkHoleScoreVo player1HoleScoreVo = new LehuoGamePkHoleScoreVo();
		player1HoleScoreVo.setPar(hole.getPar());
		player1HoleScoreVo.setScore(player1Score.getScore());
		player1HoleScoreVo.setHandicap(player1Score.getScore() - hole.getPar());
		currentHoleResultVo.setPlayer1Score(player1HoleScoreVo);

		LehuoGamePkHoleScoreVo player2HoleScoreVo = new LehuoGamePkHoleScoreVo();
		player2HoleScoreVo.setPar(hole.getPar());
		player2HoleScoreVo.setScore(player2Score.getScore());
		player2HoleScoreVo.setHandicap(player2Score.getScore() - hole.getPar());
		currentHoleResultVo.setPlayer2Score(player2HoleScoreVo);

		LehuoGamePkHoleScoreVo player3HoleScoreVo = new LehuoGamePkHoleScoreVo();
		if (ObjectUtil.isNotEmpty(player3Score)) {
			player3HoleScoreVo.setPar(hole.getPar());
			player3HoleScoreVo.setScore(player3Score.getScore());
			player3HoleScoreVo.setHandicap(player3Score.getScore() - hole.getPar());
			currentHoleResultVo.setPlayer3Score(player3HoleScoreVo);
		}

		LehuoGamePkHoleScoreVo player4HoleScoreVo = new LehuoGamePkHoleScoreVo();
		if (ObjectUtil.isNotEmpty(player4Score)) {
			player4HoleScoreVo.setPar(hole.getPar());
			player4HoleScoreVo.setScore(player4Score.getScore());
			player4HoleScoreVo.setHandicap(player4Score.getScore() - hole.getPar());
			currentHoleResultVo.setPlayer4Score(player4HoleScoreVo);
		}
	}

	/**
	 * A组vs B组单人比较
	 */
	public void calWhoWin_2Player(LehuoGamePkWinnerVo whoWin, LehuoPkRule pkRule, LehuoGameScore player1Score,
			LehuoGameScore player2Score) {
		// Player 1 is always group A and player 2 always group B. The hole is decided on
		// strokeScore, so strokes given count.
		Integer[] arrGroupANo;
		Integer[] arrGroupBNo;
		
		arrGroupANo = new Integer[1];
		arrGroupBNo = new Integer[1];
		arrGroupANo[0] = 1;
		arrGroupBNo[0] = 2;

		// The winner and the stroke-type win amount are decided on strokeScore, so give strokes
		// count. With give strokes the strokeScores are in tenths of a stroke.
		Integer aScore = player1Score.getStrokeScore();
		Integer bScore = player2Score.getStrokeScore();
		// The unit is 1 when neither strokeScore was scaled and 10 when strokes were given. For
		// example, 55 against a raw score of 5 gives a unit of 10. Pars are scaled by the same
		// unit, so the handicaps below share a scale with strokeScore.
		Integer strokeUnit = aScore.equals(player1Score.getScore()) && bScore.equals(player2Score.getScore()) ? 1 : 10;
		
		Integer winnerHandicap = 0;
        Integer loserHandicap = 0;
		
		if (aScore < bScore) {
			whoWin.setWinnerHighestScore(player1Score);
			whoWin.setLoserHighestScore(player2Score);
			List<LehuoGameScore> listWinnerScore = new ArrayList<>();
			listWinnerScore.add(player1Score);
			List<LehuoGameScore> listLoserScore = new ArrayList<>();
			listLoserScore.add(player2Score);
			whoWin.setListWinnerScore(listWinnerScore);
			whoWin.setListLoserScore(listLoserScore);
			
			whoWin.setEqualHoleFlag(false);
			// For example, a winner with strokeScore 45 on a par 4 (0.5 given) has handicap 45-40
			// = 5. A loser with 60 has 20, so the stroke win is (20-5+5)/10 = 2.
			winnerHandicap = aScore - player1Score.getPar() * strokeUnit;
      		loserHandicap = bScore - player2Score.getPar() * strokeUnit;
			whoWin.setWinnersNo(arrGroupANo);
			whoWin.setLosersNo(arrGroupBNo);
			whoWin.setGroupAWinFlag(1);
			whoWin.setGroupBWinFlag(-1);
		} else if (aScore > bScore) {
			whoWin.setWinnerHighestScore(player2Score);
			whoWin.setLoserHighestScore(player1Score);
			List<LehuoGameScore> listWinnerScore = new ArrayList<>();
			listWinnerScore.add(player2Score);
			List<LehuoGameScore> listLoserScore = new ArrayList<>();
			listLoserScore.add(player1Score);
			whoWin.setListWinnerScore(listWinnerScore);
			whoWin.setListLoserScore(listLoserScore);
			
			whoWin.setEqualHoleFlag(false);
			loserHandicap = aScore - player1Score.getPar() * strokeUnit;
			winnerHandicap = bScore - player2Score.getPar() * strokeUnit;
			whoWin.setWinnersNo(arrGroupBNo);
			whoWin.setLosersNo(arrGroupANo);
			whoWin.setGroupAWinFlag(-1);
			whoWin.setGroupBWinFlag(1);
		} else {
			whoWin.setEqualHoleFlag(true);
			whoWin.setGroupAWinFlag(0);
			whoWin.setGroupBWinFlag(0);
		}

		Integer winScore = 0;
        // A won hole scores 1 under hole scoring, or the rounded stroke margin under stroke
        // scoring. A tie under hole scoring sets base 1 with a caldron of 1, while a tie under
        // stroke scoring sets base 0 with a caldron of 1. winScore remains 0 on a tie.
        if (!whoWin.getEqualHoleFlag()) {
            whoWin.setCaldronFlag(0);
            if (LehuoConstant.PK_SCORE_TYPE_HOLE.equals(pkRule.getScoreType())) {
                winScore = 1;
                whoWin.setBaseScore(1);
                whoWin.setCaldronScore(0);
            } else {
                if (LehuoConstant.PK_SCORE_TYPE_STROKE.equals(pkRule.getScoreType())) {
                    // A winner with 4 on par 4 (0) against a loser with 6 (+2) gives winScore 2; a
                    // half stroke counts as one.
                    winScore = (loserHandicap - winnerHandicap + strokeUnit / 2) / strokeUnit;
                    whoWin.setBaseScore(winScore);
                    whoWin.setCaldronScore(0);
                }
            }
        } else {
            if (LehuoConstant.PK_SCORE_TYPE_HOLE.equals(pkRule.getScoreType())) {
                whoWin.setBaseScore(1);
                whoWin.setCaldronScore(1);
            } else {
                if (LehuoConstant.PK_SCORE_TYPE_STROKE.equals(pkRule.getScoreType())) {
                    whoWin.setBaseScore(0);
                    whoWin.setCaldronScore(1);
                }
            }
            whoWin.setCaldronFlag(1);
        }
        whoWin.setWinScore(winScore);    
	}

	/**
	 *            赢洞
	 */
	private LehuoGamePkWinnerVo calWhoWin_grabHole(LehuoGamePkWinnerVo whoWin, LehuoGamePk pk,
                                                   List<LehuoGameScore> listGameScoreForSort) {

        // The list arrives sorted from best to worst, and only the two best raw scores are
        // compared. If they are equal the hole is tied with a caldron of 1, whatever the others
        // scored.
        LehuoGameScore gameScore1 = listGameScoreForSort.get(0);
        LehuoGameScore gameScore2 = listGameScoreForSort.get(1);
        whoWin.setBaseScore(1);
        if (gameScore1.getScore().equals(gameScore2.getScore())) {
            whoWin.setEqualHoleFlag(true);
            whoWin.setCaldronFlag(1);
            whoWin.setCaldronScore(1);
        } else {
            whoWin.setEqualHoleFlag(false);
            whoWin.setCaldronFlag(0);
            whoWin.setCaldronScore(0);
            whoWin.setWinScore(1);

            /**
             * 赢洞者胜负信息
             */
            Integer[] winnersNo = new Integer[1];
            if (gameScore1.getUserId().equals(pk.getUser1Id())) {
                winnersNo[0] = 1;
            } else if (gameScore1.getUserId().equals(pk.getUser2Id())) {
                winnersNo[0] = 2;
            } else if (gameScore1.getUserId().equals(pk.getUser3Id())) {
                winnersNo[0] = 3;
            } else if (gameScore1.getUserId().equals(pk.getUser4Id())) {
                winnersNo[0] = 4;
            }
            whoWin.setWinnersNo(winnersNo);
            whoWin.setAloneUserNo(winnersNo[0]);
            whoWin.setAloneUserWinFlag(1);

            /**
             * A组信息： 单洞赢家在A组中
             */
            whoWin.setGroupAUserNo(winnersNo);
            whoWin.setGroupAWinFlag(1);


            /**
             * B组胜负
             */
            Integer[] losersNo = new Integer[listGameScoreForSort.size() - 1];
            List<LehuoGameScore> listLoserScore = new ArrayList<>();
            for (Integer i = 1; i < listGameScoreForSort.size(); i++) {
                listLoserScore.add(listGameScoreForSort.get(i));
                String userId = listGameScoreForSort.get(i).getUserId();
                if (userId.equals(pk.getUser1Id())) {
                    losersNo[i - 1] = 1;
                } else if (userId.equals(pk.getUser2Id())) {
                    losersNo[i - 1] = 2;
                } else if (userId.equals(pk.getUser3Id())) {
                    losersNo[i - 1] = 3;
                } else if (userId.equals(pk.getUser4Id())) {
                    losersNo[i - 1] = 4;
                }
            }

            whoWin.setLosersNo(losersNo);
            whoWin.setGroupBUserNo(losersNo);
            whoWin.setGroupBWinFlag(-1);

            /**
             * 赢家，输家信息
             */
            List<LehuoGameScore> listWinnerScore = new ArrayList<>();
            listWinnerScore.add(gameScore1);
            whoWin.setWinnerHighestScore(gameScore1);
            whoWin.setLoserHighestScore(gameScore2);
            whoWin.setListWinnerScore(listWinnerScore);
            whoWin.setListLoserScore(listLoserScore);
        }

        return whoWin;
    }

	/**
	 * A组与B组的玩家编号
	 * 
	 * @param whoWin
	 * @param pkTemp
	 * @param prevHole
	 */
	private void calWhoWin_getGroupAB(LehuoGamePkWinnerVo whoWin, LehuoPkTemp pkTemp, LehuoGamePkHoleResultVo prevHole) {
		// Groups are read as comma-separated lists of numbers from the template, such as "1" and
		// "2,3,4". With fixed grouping the numbers are slot numbers. With rank grouping each
		// number is a rank on the previous hole, mapped through its listRankUserNo. For example,
		// group A "1" with [3,1,4,2] picks slot 3.
		String groupAStr = pkTemp.getGroupA();
		String groupBStr = pkTemp.getGroupB();
		List<String> listGroupAUserNo = Arrays.asList(groupAStr.split(","));
		List<String> listGroupBUserNo = Arrays.asList(groupBStr.split(","));
		Integer[] groupAUserNo = new Integer[listGroupAUserNo.size()];
		Integer[] groupBUserNo = new Integer[listGroupBUserNo.size()];
		
		if (LehuoConstant.PK_GROUP_METHOD_FIXED.equals(pkTemp.getGroupMethod())) {
			/**
			 * A组胜负, 固定组队
			 */
			for (Integer i = 0; i < listGroupAUserNo.size(); i++) {
				groupAUserNo[i] = Convert.toInt(listGroupAUserNo.get(i));
			}
			
			/**
			 * B组胜负, 固定组队
			 */	
			for (Integer i = 0; i < listGroupBUserNo.size(); i++) {
				groupBUserNo[i] = Convert.toInt(listGroupBUserNo.get(i));
			}
		}
		
		if (LehuoConstant.PK_GROUP_METHOD_RANK.equals(pkTemp.getGroupMethod())) {
			/**
			 *  A组胜负,按排名
			 */
			for (Integer i = 0; i < listGroupAUserNo.size(); i++) {
				String userSeq = listGroupAUserNo.get(i);
				Integer userIndex = Convert.toInt(userSeq)-1;
				groupAUserNo[i] = prevHole.getListRankUserNo().get(userIndex);
			}
			
			/**
			 * B组胜负,按排名
			 */
			for (Integer i = 0; i < listGroupBUserNo.size(); i++) {
				String userSeq = listGroupBUserNo.get(i);
				Integer userIndex = Convert.toInt(userSeq)-1;
				groupBUserNo[i] = prevHole.getListRankUserNo().get(userIndex);
			}
		}
		whoWin.setGroupAUserNo(groupAUserNo);
		whoWin.setGroupBUserNo(groupBUserNo);
	}

	/**
	 * A组与B组比较 ， 最高分，平均分，LAS
	 * 
	 * @param whoWin
	 * @param pkType
	 * @param pkRule
	 */
	private void calWhoWin_groupAB_decideTheWinner(LehuoGamePkWinnerVo whoWin, Integer pkType, LehuoPkRule pkRule,
			LehuoPkLas las, List<LehuoGameScore> listPlayerScore1234) {
		// Collects each group's scores by slot number, which is an index into listPlayerScore1234
		// minus 1. It then compares the groups according to the score type: best score, averaged
		// sum, or the LAS items. Each LAS item moves baseAScore up by 1 when group A is better and
		// down by 1 when group B is better. The sign of the net total picks the winner.
		Integer[] arrNoGroupA = whoWin.getGroupAUserNo();
		Integer[] arrNoGroupB = whoWin.getGroupBUserNo();

		Integer baseScore = 0;
		Integer caldronScore = 0;
		Integer caldronFlag = 0;		
		Integer cockCaldronFlag = 0;
		Integer henCaldronFlag = 0;
		Integer groupAWinPoint = 0;  // A组赢的点数
		Integer groupBWinPoint = 0;  // B组赢的点数
		List<LehuoGameScore> groupAScores = new ArrayList<>();
		List<LehuoGameScore> groupBScores = new ArrayList<>();

		for (Integer j = 0; j < arrNoGroupA.length; j++) {
			groupAScores.add(listPlayerScore1234.get(arrNoGroupA[j] - 1));
		}
		for (Integer j = 0; j < arrNoGroupB.length; j++) {
			groupBScores.add(listPlayerScore1234.get(arrNoGroupB[j] - 1));
		}

		// Sorting puts the lowest strokeScore first. The "Highest" values therefore hold each
		// group's best score, and the "Lowest" values its worst.
		Collections.sort(groupAScores, (o1, o2) -> o1.getStrokeScore() - o2.getStrokeScore());
		Collections.sort(groupBScores, (o1, o2) -> o1.getStrokeScore() - o2.getStrokeScore());

		Integer groupAHighest = 0;
		Integer groupAHighestHandicap = 0;
		Integer groupALowest = 0;
		Integer groupASum = 0;  // A组和
        Integer groupAMulti = 1;  // A组积
		LehuoGameScore groupAHighestScore = groupAScores.get(0);
		whoWin.setGroupAHighestScore(groupAHighestScore);

		groupAHighest = groupAScores.get(0).getStrokeScore();
		groupAHighestHandicap = groupAScores.get(0).getHandicap();
		groupALowest = groupAScores.get(groupAScores.size() - 1).getStrokeScore();
		for (LehuoGameScore aScore : groupAScores) {
			groupASum += aScore.getStrokeScore();
            groupAMulti *= aScore.getStrokeScore();
        }

		// A lone player is compared against a larger group by repeating their score once per
		// opponent. For example, a lone 4 against a pair with 4 and 5 compares a sum of 8 with 9
		// and a product of 16 with 20.
		if (arrNoGroupA.length == 1 && arrNoGroupB.length == 2) {
			groupASum = groupASum + groupASum;
            groupAMulti = groupAMulti * groupAMulti;
        }

		if (arrNoGroupA.length == 1 && arrNoGroupB.length == 3) {
			groupASum = groupASum + groupASum + groupASum;
            groupAMulti = groupAMulti * groupAMulti * groupAMulti;
        }

		LehuoGameScore groupBHighestScore = groupBScores.get(0);
		whoWin.setGroupBHighestScore(groupBHighestScore);

		Integer groupBHighest = 0;
		Integer groupBHighestHandicap = 0;
		Integer groupBLowest = 0;
		Integer groupBSum = 0; // B组和
        Integer groupBMulti = 1; //B组积
		groupBHighest = groupBScores.get(0).getStrokeScore();
		groupBHighestHandicap = groupBScores.get(0).getHandicap();
		groupBLowest = groupBScores.get(groupBScores.size() - 1).getStrokeScore();
		for (LehuoGameScore bScore : groupBScores) {
			groupBSum += bScore.getStrokeScore();
            groupBMulti *= bScore.getStrokeScore();
        }

		if (arrNoGroupB.length == 1 && arrNoGroupA.length == 2) {
			groupBSum = groupBSum + groupBSum;
            groupBMulti = groupBMulti * groupBMulti;
        }

		if (arrNoGroupB.length == 1 && arrNoGroupA.length == 3) {
			groupBSum = groupBSum + groupBSum + groupBSum;
            groupBMulti = groupBMulti * groupBMulti * groupBMulti;
        }
		
		Integer baseAScore = 0;		

		/**
		 * 1多人，2对2 胜负 ：最高分计算
		 */
		if (pkType.equals(LehuoConstant.PK_RULE_SCORE_TYPE_1V23_HIGHEST)) {
			baseScore = 1;
			if (groupAHighest < groupBHighest) {
				if (pkRule.getRule0Lowest() != null) {
					if (groupAHighestHandicap >= pkRule.getRule0Lowest()) {
							caldronFlag = 1; caldronScore++;
					} else {
							baseAScore ++; groupAWinPoint ++;
					}
				} else {
					baseAScore ++; groupAWinPoint ++; 
				}
				
			} else if (groupAHighest > groupBHighest) {
				if (pkRule.getRule0Lowest() != null) {
					if (groupBHighestHandicap >= pkRule.getRule0Lowest()) {
							caldronFlag = 1; caldronScore++;
					} else {
						baseAScore--; groupBWinPoint ++; 
					}    
				} else {
					baseAScore--; groupBWinPoint ++; 
				}				

			} else {
				caldronFlag = 1;
				caldronScore = 1;
			}
		}

		/**
		 * 平均分计算
		 */
		if (pkType.equals(LehuoConstant.PK_RULE_SCORE_TYPE_1V23_AVERAGE)) {

			baseScore = 1;
			if (groupASum < groupBSum) {
				baseAScore++; 
				groupAWinPoint++;
			} else if (groupASum > groupBSum) {
				baseAScore--; 
				groupBWinPoint ++;
			} else {
				caldronFlag = 1;
				caldronScore = 1;
			}
		}  

		// The stake is the LAS point. Each enabled item, namely best score, worst score, product,
		// sum and double kill, adds ±1 to baseAScore or marks a tie. Ties on the best score also
		// set the Hangzhou winner-tie flag, and ties on the sum set the second tie flag.
		if (pkType.equals(LehuoConstant.PK_RULE_SCORE_TYPE_1V23_LAS)
				|| pkType.equals(LehuoConstant.PK_RULE_SCORE_TYPE_2V2_LAS)) {
			baseScore = las.getPoint();
			/**
			 * 最好分计算
			 */
			if (CommonConstant.YES.equals(las.getScoreBestFlag())) {
				if (groupAHighest < groupBHighest) { // A组赢
					
					if (pkRule.getRule0Lowest() != null) {
						if (groupAHighestHandicap >= pkRule.getRule0Lowest()) {
								caldronFlag = 1;
								cockCaldronFlag = 1;
								caldronScore++; // 1个洞沉												
						} else {
								baseAScore++; // 底分+1
								groupAWinPoint ++; 
								whoWin.setGroupAWinBestFlag(CommonConstant.YES);
								whoWin.setGroupBWinBestFlag(CommonConstant.NO);
						}
					} else {
						baseAScore ++;
						groupAWinPoint ++; 
						whoWin.setGroupAWinBestFlag(CommonConstant.YES);
						whoWin.setGroupBWinBestFlag(CommonConstant.NO);
					}
					

				} else if (groupAHighest > groupBHighest) { // B组赢
					
					if (pkRule.getRule0Lowest() != null) {
						if (groupBHighestHandicap >= pkRule.getRule0Lowest()) {
								caldronFlag = 1;
								cockCaldronFlag = 1;
								caldronScore ++; // 1个洞沉
						} else {
								baseAScore--; // 底分-1	
								groupBWinPoint ++; 		
								whoWin.setGroupAWinBestFlag(CommonConstant.NO);
								whoWin.setGroupBWinBestFlag(CommonConstant.YES);
						}
					} else { 
						baseAScore--; // 底分-1	
						groupBWinPoint ++; 		
						whoWin.setGroupAWinBestFlag(CommonConstant.NO);
						whoWin.setGroupBWinBestFlag(CommonConstant.YES);
					}
				} else { // 平洞
					caldronFlag = 1;
					cockCaldronFlag = 1;
					caldronScore ++; // 1个洞沉
				}
			}

			/**
			 * 最差分计算
			 */
			if (CommonConstant.YES.equals(las.getScoreWorstFlag())) {

				if (groupALowest < groupBLowest) {
					baseAScore ++;
					groupAWinPoint ++; 
					whoWin.setGroupAWinWorstFlag(CommonConstant.YES);
					whoWin.setGroupBWinWorstFlag(CommonConstant.NO);
				} else if (groupALowest > groupBLowest) {
					baseAScore --; 
					groupBWinPoint ++;
					whoWin.setGroupAWinWorstFlag(CommonConstant.NO);
					whoWin.setGroupBWinWorstFlag(CommonConstant.YES);
				} else {
					caldronFlag = 1;
					caldronScore ++; // 1个洞沉
				}
			}

			/**
			 * 积分计算
			 */
			if (CommonConstant.YES.equals(las.getScoreMultiFlag())) {

				if (groupAMulti < groupBMulti) {
					baseAScore ++; 
					groupAWinPoint ++; 
					whoWin.setGroupAWinMultiFlag(CommonConstant.YES);
					whoWin.setGroupBWinMultiFlag(CommonConstant.NO);
				} else if (groupAMulti > groupBMulti) {
					baseAScore --; 
					groupBWinPoint ++;
					whoWin.setGroupAWinMultiFlag(CommonConstant.NO);
					whoWin.setGroupBWinMultiFlag(CommonConstant.YES);
				} else {
					caldronFlag = 1; 
					caldronScore ++;
				}
			}

			/**
			 * 加法计算
			 */
			if (CommonConstant.YES.equals(las.getScorePlusFlag())) {

				if (groupASum < groupBSum) {
					baseAScore ++;
					groupAWinPoint ++;
					whoWin.setGroupAWinPlusFlag(CommonConstant.YES);
					whoWin.setGroupBWinPlusFlag(CommonConstant.NO);
				} else if (groupASum > groupBSum) {
					baseAScore --;
					groupBWinPoint ++;
					whoWin.setGroupAWinPlusFlag(CommonConstant.NO);
					whoWin.setGroupBWinPlusFlag(CommonConstant.YES);
				} else {
					caldronFlag = 1;
					henCaldronFlag = 1;
					caldronScore ++; // 1个洞沉
				}
			}

			/**
			 * 双杀计算
			 */
			if (CommonConstant.YES.equals(las.getDoubleKillFlag())) {
				// Group A wins this item when its worst score beats group B's best, and group B
				// wins the reverse. Any overlap is a tie. For example, A with 3 and 4 against B
				// with 5 and 6 gives A the point.
				if (groupALowest < groupBHighest) {
					baseAScore++;
					groupAWinPoint++;
				} else if (groupBLowest < groupAHighest) {
					baseAScore--; 
					groupBWinPoint++;
				} else {
					caldronFlag = 1;
					caldronScore++;
				}
			}
		} 
		whoWin.setBaseScore(baseScore);
		whoWin.setCaldronFlag(caldronFlag);
		// 鸡沉、肯沉标志
		
		whoWin.setCockCaldronFlag(cockCaldronFlag);
		whoWin.setHenCaldronFlag(henCaldronFlag);

		whoWin.setGroupAWinPoint(groupAWinPoint);
		whoWin.setGroupBWinPoint(groupBWinPoint);

		whoWin.setListGroupAScore(groupAScores);
		whoWin.setListGroupBScore(groupBScores);

		// -----------------------------------------------------------
		if (baseAScore > 0) {
			// A组赢
			whoWin.setGroupAWinFlag(1);
			whoWin.setGroupBWinFlag(-1);
			whoWin.setEqualHoleFlag(false);
			whoWin.setWinnersNo(arrNoGroupA);
			whoWin.setLosersNo(arrNoGroupB);
			whoWin.setWinnerHighestScore(groupAHighestScore);
			whoWin.setLoserHighestScore(groupBHighestScore);
			whoWin.setListWinnerScore(groupAScores);
			whoWin.setListLoserScore(groupBScores);
		} else if (baseAScore < 0) {
			// B组赢
			whoWin.setGroupAWinFlag(-1);
			whoWin.setGroupBWinFlag(1);
			whoWin.setEqualHoleFlag(false);
			whoWin.setWinnersNo(arrNoGroupB);
			whoWin.setLosersNo(arrNoGroupA);
			whoWin.setWinnerHighestScore(groupBHighestScore);
			whoWin.setLoserHighestScore(groupAHighestScore);
			whoWin.setListWinnerScore(groupBScores);
			whoWin.setListLoserScore(groupAScores);
		} else {
			// 平洞
			whoWin.setGroupAWinFlag(0);
			whoWin.setGroupBWinFlag(0);
			whoWin.setEqualHoleFlag(true);
		}

		// A LAS object that is not empty fixes the caldron score at its point. Without one, a lone
		// winner against n players carries n, a group winner carries 1, and a tie carries 1.
		if (ObjectUtil.isNotEmpty(las)) {
			whoWin.setCaldronScore(las.getPoint());
		} else {
			if (baseAScore > 0) {
				// A组赢
				if (arrNoGroupA.length == 1) {
					whoWin.setCaldronScore(arrNoGroupB.length);
				} else {
					whoWin.setCaldronScore(1);
				}
			} else if (baseAScore < 0) {
				// B组赢
				if (arrNoGroupA.length == 1) {
					whoWin.setCaldronScore(1);
				} else {
					whoWin.setCaldronScore(arrNoGroupB.length);
				}
			} else {
				// 平洞
				whoWin.setCaldronScore(1);
			}
		}


		/**
		 *  4人，1：2，3，4 种情况， 1 多人胜负标志
		 */
		if (arrNoGroupA.length == 1) {
			whoWin.setAloneUserNo(arrNoGroupA[0]);
			whoWin.setAloneUserWinFlag(whoWin.getGroupAWinFlag());
		} else if (arrNoGroupB.length == 1) {
			whoWin.setAloneUserNo(arrNoGroupB[0]);
			whoWin.setAloneUserWinFlag(whoWin.getGroupBWinFlag());
		}

		// winScore is the absolute net margin, so the winner's side is read only from the win
		// flags.
		if (baseAScore < 0) baseAScore = baseAScore * -1;
        whoWin.setWinScore(baseAScore);
	}
	
	/**
	 * A组与B组比较 ，8421
	 * 
	 * @param whoWin
	 * @param listPlayerScore1234  1234各玩家成绩
	 * @param list84211234         1234各玩家8421设置
	 */
	private void calWhoWin_groupAB_decideTheWinner_8421(LehuoGamePkWinnerVo whoWin, List<LehuoGameScore> listPlayerScore1234, List<LehuoGamePk8421> list84211234) {
		// Each side scores the sum of its players' 8421 points, using each slot's own setting
		// list. The difference decides the hole. For example, A's bird scores 8 and B's par plus
		// +1 scores 4+2 = 6, so A wins by 2. Sides are not scaled for size.
		Integer[] arrNoGroupA = whoWin.getGroupAUserNo();
		Integer[] arrNoGroupB = whoWin.getGroupBUserNo();
		List<LehuoGameScore> groupAScores = new ArrayList<>();
		List<LehuoGameScore> groupBScores = new ArrayList<>();

		Integer baseAScore = 0;
		Integer baseBScore = 0;
		for (Integer userNo : arrNoGroupA) {
			LehuoGameScore aScore = listPlayerScore1234.get(userNo - 1);
			LehuoGamePk8421 aPk8421 = list84211234.get(userNo - 1);
			baseAScore += calPlayer8421Score(aScore, aPk8421);
			groupAScores.add(aScore);
		}

		for (Integer userNo : arrNoGroupB) {
			LehuoGameScore bScore = listPlayerScore1234.get(userNo - 1);
			LehuoGamePk8421 bPk8421 = list84211234.get(userNo - 1);
			baseBScore += calPlayer8421Score(bScore, bPk8421);
			groupBScores.add(bScore);
		}

		Collections.sort(groupAScores, (o1, o2) -> o1.getStrokeScore() - o2.getStrokeScore());
		Collections.sort(groupBScores, (o1, o2) -> o1.getStrokeScore() - o2.getStrokeScore());
        LehuoGameScore groupAHighestScore = groupAScores.get(0);
        LehuoGameScore groupBHighestScore = groupBScores.get(0);

		baseAScore = baseAScore - baseBScore;
		// -----------------------------------------------------------
		if (baseAScore > 0) {
			// A组赢
			whoWin.setGroupAWinFlag(1);
			whoWin.setGroupBWinFlag(-1);
			whoWin.setEqualHoleFlag(false);
			whoWin.setCaldronFlag(0);
			whoWin.setCaldronScore(0);
			whoWin.setWinnersNo(arrNoGroupA);
			whoWin.setLosersNo(arrNoGroupB);
			whoWin.setWinnerHighestScore(groupAHighestScore);
            whoWin.setLoserHighestScore(groupBHighestScore);
            whoWin.setListWinnerScore(groupAScores);
            whoWin.setListLoserScore(groupBScores);
		} else if (baseAScore < 0) {
			// B组赢
			whoWin.setGroupAWinFlag(-1);
			whoWin.setGroupBWinFlag(1);
			whoWin.setEqualHoleFlag(false);
			whoWin.setCaldronFlag(0);
			whoWin.setCaldronScore(0);
			whoWin.setWinnersNo(arrNoGroupB);
			whoWin.setLosersNo(arrNoGroupA);
			whoWin.setWinnerHighestScore(groupBHighestScore);
            whoWin.setLoserHighestScore(groupAHighestScore);
            whoWin.setListWinnerScore(groupBScores);
            whoWin.setListLoserScore(groupAScores);
		} else {
			// 平洞
			whoWin.setGroupAWinFlag(0);
			whoWin.setGroupBWinFlag(0);
			whoWin.setEqualHoleFlag(true);

			whoWin.setCaldronFlag(1); // 平洞
			whoWin.setCaldronScore(0);
		}

		/**
		 *  4人，1：2，3，4 种情况， 1 多人胜负标志
		 */
		if (arrNoGroupA.length == 1) {
			whoWin.setAloneUserNo(arrNoGroupA[0]);
			whoWin.setAloneUserWinFlag(whoWin.getGroupAWinFlag());
		} else if (arrNoGroupB.length == 1) {
			whoWin.setAloneUserNo(arrNoGroupB[0]);
			whoWin.setAloneUserWinFlag(whoWin.getGroupBWinFlag());
		}
		if (baseAScore < 0) baseAScore = baseAScore * -1;
        whoWin.setWinScore(baseAScore);
        // 8421 holes carry no base stake and no caldron, and a tie only sets the caldron flag.
        whoWin.setBaseScore(0);
	}
	
	/*
	 * 获取默认的PK8421设置
	 * 
	 * Rule5Albatross = 64;                               // 超A
	   Rule5Hio = 32;                                     // Hio
	   Rule5Eagle = 16;                                   // 老鹰
	   Rule5Bird = 8;                                     // 小鸟
	   Rule5Par = 4;                                      // 平保
	   Rule5Plus1 = 2;                                    // 加1
	   Rule5Plus2 = 1;                                    // 加2
	 */
	@Override
	public LehuoGamePk8421 getDefaultGamePk8421() {
		// The default table gives 64, 32, 16, 8, 4, 2 and 1 points from albatross down to +2, and
		// 0 for +3 and beyond. The double-par option is off.
		LehuoGamePk8421 pk8421 = new LehuoGamePk8421();
		pk8421.setRule5Albatross(64); 	// 超A
		pk8421.setRule5Hio(32);			// Hio 
		pk8421.setRule5Eagle(16);       // 老鹰
		pk8421.setRule5Bird(8);		    // 小鸟
		pk8421.setRule5Par(4);			// 平保
		pk8421.setRule5Plus1(2);		// 加1
		pk8421.setRule5Plus2(1);		// 加2
		pk8421.setRule5Plus3(0);		// 加3
		
		pk8421.setRule5DoubleParFlag(LehuoConstant.PK_RULE5_DOUBLE_PAR_FLAG_FALSE); // 双盆	
		pk8421.setRule5Plus4(0);       // 加4
		
		pk8421.setRule5Plus5(0); 		// +5
		pk8421.setRule5Plus6(0); 		// +6
		pk8421.setRule5Plus7(0); 		// +7
		pk8421.setRule5Plus8(0); 		// +8
		pk8421.setRule5Plus9(0); 		// +9
		pk8421.setRule5Plus10(0);		// +10
		
		return pk8421;
	}
	
	/*
	 * 计算选手该洞8421得分（默认设置）
	 */
	@Override
	public Integer calPlayer8421Score(LehuoGameScore gameScore) {
		LehuoGamePk8421 pk8421 = getDefaultGamePk8421();
		return calPlayer8421Score(gameScore, pk8421); 
	}
	/*
	 * 计算选手该洞8421得分
	 */
	@Override
	public Integer calPlayer8421Score(LehuoGameScore gameScore, LehuoGamePk8421 pk8421) {
		// Maps the hole type to the configured points. From +3 onward, the double-par option
		// switches to values measured against twice the par. The double-par flag must therefore be
		// non-null once a score is worse than +2.
		String holeScoreType = calHoleScoreType(gameScore);
		if (holeScoreType.equals("albatross")) return pk8421.getRule5Albatross();
		if (holeScoreType.equals("hio")) return pk8421.getRule5Hio();
		if (holeScoreType.equals("eagle")) return pk8421.getRule5Eagle();
		if (holeScoreType.equals("bird")) return pk8421.getRule5Bird();
		if (holeScoreType.equals("par")) return pk8421.getRule5Par();
		if (holeScoreType.equals("+1")) return pk8421.getRule5Plus1();
		if (holeScoreType.equals("+2")) return pk8421.getRule5Plus2();
		
		// Scores are counted from double par. For example, +4 on a par 4 is 8 strokes, which is
		// exactly double par. On a par 5 that score is one below double par, and on a par 3 one
		// above. A +3 counts as double par only on a par 3. Everything past +9 uses the Plus5
		// value.
		if (pk8421.getRule5DoubleParFlag().equals(LehuoConstant.PK_RULE5_DOUBLE_PAR_FLAG_TRUE)) {
			// 双盆判断
			if (holeScoreType.equals("+3")) {
				if (gameScore.getPar().equals(3)) {
					return pk8421.getRule5DoublePar();
				}  else {
					return pk8421.getRule5Plus3();
				}
			} 
			
			if (holeScoreType.equals("+4")) {
				if (gameScore.getPar().equals(5)) {
					return pk8421.getRule5DoubleParMinus1();
				} else if (gameScore.getPar().equals(4)) {
					return pk8421.getRule5DoublePar();
				} else {
					return pk8421.getRule5DoubleParPlus1();
				}
				
			} 
			if (holeScoreType.equals("+5")) {
				if (gameScore.getPar().equals(5)) {
					return pk8421.getRule5DoublePar();
				} else if (gameScore.getPar().equals(4)) {
					return pk8421.getRule5DoubleParPlus1();
				} else {
					return pk8421.getRule5DoubleParPlus2();
				}
				
			} 
			if (holeScoreType.equals("+6")) {
				if (gameScore.getPar().equals(5)) {
					return pk8421.getRule5DoubleParPlus1();
				} else if (gameScore.getPar().equals(4)) {
					return pk8421.getRule5DoubleParPlus2();
				} else {
					return pk8421.getRule5DoubleParPlus3();
				}
				
			} 
			if (holeScoreType.equals("+7")) {
				if (gameScore.getPar().equals(5)) {
					return pk8421.getRule5DoubleParPlus2();
				} else if (gameScore.getPar().equals(4)) {
					return pk8421.getRule5DoubleParPlus3();
				} else {
					return pk8421.getRule5DoubleParPlus4();
				}
				
			} 
			if (holeScoreType.equals("+8")) {
				if (gameScore.getPar().equals(5)) {
					return pk8421.getRule5DoubleParPlus3();
				} else if (gameScore.getPar().equals(4)) {
					return pk8421.getRule5DoubleParPlus4();
				} else {
					return pk8421.getRule5DoubleParPlus5();
				}
				
			} 
			if (holeScoreType.equals("+9")) {
				if (gameScore.getPar().equals(5)) {
					return pk8421.getRule5DoubleParPlus4();
				} else {
					return pk8421.getRule5DoubleParPlus5();
				}
				
			} else {
				return pk8421.getRule5DoubleParPlus5();
			}
		}
		// Reached only when the double-par option is off. +3 to +10 use their own entries, and any
		// other type falls back to the +10 entry.
		if (holeScoreType.equals("+3")) return pk8421.getRule5Plus3();
		if (holeScoreType.equals("+4")) return pk8421.getRule5Plus4();
		
		if (holeScoreType.equals("+5")) return pk8421.getRule5Plus5();
		if (holeScoreType.equals("+6")) return pk8421.getRule5Plus6();
		if (holeScoreType.equals("+7")) return pk8421.getRule5Plus7();
		if (holeScoreType.equals("+8")) return pk8421.getRule5Plus8();
		if (holeScoreType.equals("+9")) return pk8421.getRule5Plus9();
		if (holeScoreType.equals("+10")) return pk8421.getRule5Plus10();
		
		return pk8421.getRule5Plus10();
	}
	
	@Override
	public String calHoleScoreType(LehuoGameScore gameScore) {
		// Classifies by strokes relative to par. For example, 1 on a par 3 (-2) is "hio", 2 on a
		// par 4 is "eagle", 0 over is "par", and 7 on a par 4 is "+3". A result of -3 or -4 counts
		// as albatross.
		Integer handicap = gameScore.getScore() - gameScore.getPar();

		if (handicap.equals(-4)) {
			return "albatross";
		}
		if (handicap.equals(-3)) {
			return "albatross";
		}
		if (handicap.equals(-2)) {
			if (gameScore.getPar().equals(3)) {
				return "hio";
			}  
			return "eagle";
		}
		if (handicap.equals(-1)){
			return "bird";
		}
		if (handicap.equals(0)){
			return "par";
		}
		
		return "+" + handicap;
	}

	/**
	 * 赛事类型方案，得奖洞个数
	 */
	@Override
	public Integer calRule1Score(LehuoPkRule pkRule, LehuoGamePkWinnerVo whoWin, LehuoPkLas las, Integer caldron) {
		// Returns the caldron points won on this hole: the base share from rule1Win plus a bonus
		// chosen by the best winning score's type. It returns 0 when the rule is disabled or
		// marked passed, or on a tie. Under Hangzhou rules with a LAS point, any caldron score on
		// the hole also returns 0.
		LehuoGameScore holeScore = whoWin.getWinnerHighestScore();
        if (pkRule.getRule1Flag() == null || pkRule.getRule1Flag() == LehuoConstant.PK_RULE1_FLAG_EQUAL_HOLE_PASSED) {
            return 0;
        }
        // 平洞计算
        if (LehuoConstant.PK_RULE0_FLAG_HANGZHOU.equals(pkRule.getRule0Flag())) {
            if (ObjectUtil.isNotEmpty(las) && las.getPoint() != null) {
                // 因为las本身也是1个盆(点)
                if (whoWin.getCaldronScore() != 0) return 0; // 本洞有洞沉
            } else {
                if (whoWin.getEqualHoleFlag()) return 0;
            }
        } else {

            if (whoWin.getEqualHoleFlag()) return 0;
        }

		String type = calHoleScoreType(holeScore);

		Integer winCaldron = 0;

		// For example, with rule1Win 102 and 3 carried caldrons, the base is 3. A winning bird
		// with a rule1Bird value of 201 adds min(1, 3) = 1, giving 4.
		winCaldron += calPkRule1WinCaldron(pkRule, pkRule.getRule1Win(), caldron);
		if ("albatross".equals(type)) {
			winCaldron += calPkRule1WinCaldron(pkRule, pkRule.getRule1Eagle(), caldron);
		} else if ("hio".equals(type)) {
			winCaldron += calPkRule1WinCaldron(pkRule, pkRule.getRule1Hio(), caldron);
		} else if ("eagle".equals(type)) {
			winCaldron += calPkRule1WinCaldron(pkRule, pkRule.getRule1Eagle(), caldron);
		} else if ("bird".equals(type)) {
			winCaldron += calPkRule1WinCaldron(pkRule, pkRule.getRule1Bird(), caldron);
		} else if ("par".equals(type)) {
			winCaldron += calPkRule1WinCaldron(pkRule, pkRule.getRule1Par(), caldron);
		}

		return winCaldron;
	}

	/*
	 * 1 赛事类型方案，得奖洞个数
	 */
	@Override
	public Integer calRule1Score(LehuoPkRule pkRule, LehuoGameScore holeScore, Integer caldron) {
        // Same share-plus-bonus calculation as above, but for a single given score, with no tie or
        // Hangzhou checks.
        if (pkRule.getRule1Flag() == null || pkRule.getRule1Flag() == LehuoConstant.PK_RULE1_FLAG_EQUAL_HOLE_PASSED) {
            return 0;
        }

		String type = calHoleScoreType(holeScore);

		Integer winCaldron = 0;

		winCaldron += calPkRule1WinCaldron(pkRule, pkRule.getRule1Win(), caldron);
		if ("albatross".equals(type)) {
			winCaldron += calPkRule1WinCaldron(pkRule, pkRule.getRule1Eagle(), caldron);
		} else if ("hio".equals(type)) {
			winCaldron += calPkRule1WinCaldron(pkRule, pkRule.getRule1Hio(), caldron);
		} else if ("eagle".equals(type)) {
			winCaldron += calPkRule1WinCaldron(pkRule, pkRule.getRule1Eagle(), caldron);
		} else if ("bird".equals(type)) {
			winCaldron += calPkRule1WinCaldron(pkRule, pkRule.getRule1Bird(), caldron);
		} else if ("par".equals(type)) {
			winCaldron += calPkRule1WinCaldron(pkRule, pkRule.getRule1Par(), caldron);
		}

		return winCaldron;
	}

	/**
	 * 赛事类型方案，乘除小鸟得分(双方参与)
	 */
	@Override
	public Integer calRule2Score(LehuoPkRule pkRule, LehuoGameScore winnerHoleScore, LehuoGameScore loserHoleScore,
			LehuoGamePkHoleResultVo prevHole) {

		// Starts from a multiplier of 1. When the both-birds option equals 10 and both sides made
		// bird or better, it stays 1. Otherwise the winner's bird, eagle, hio or albatross setting
		// is applied, but only under the matching rule2 flag. A missing loser score never counts
		// as a bird, because equals on a null type is false.
		Integer score = 1;
		String winnerType = calHoleScoreType(winnerHoleScore);
		String loserType = null;
        if (ObjectUtil.isNotEmpty(loserHoleScore)){
            loserType = calHoleScoreType(loserHoleScore);
        }

		// 胜负双方都是小鸟
		if (pkRule.getRule2BirdBoth() != null && pkRule.getRule2BirdBoth() == 10) {
			Boolean winnerBird = ("albatross".equals(winnerType)) || ("hio".equals(winnerType)) || ("eagle".equals(winnerType)) || ("bird".equals(winnerType));
			Boolean loserBird = ("albatross".equals(loserType)) || ("hio".equals(loserType)) || ("eagle".equals(loserType)) || ("bird".equals(loserType));
			if (winnerBird && loserBird) {
				return score;
			}
		}

		if (pkRule.getRule2Flag() == null
				|| pkRule.getRule2Flag() != LehuoConstant.PK_RULE1_FLAG_EQUAL_HOLE_NOT_PASSED) {
			return score;
		}

		// For example, a winning bird with rule2Bird 302 gives 1×2 = 2, and with 203 gives 1+3 =
		// 4. Par or worse leaves 1.
		if ("albatross".equals(winnerType)) {
			score = calPkRule2Albatross(pkRule, score);
		} else if ("hio".equals(winnerType)) {
			score = calPkRule2Hio(pkRule, score);
		} else if ("eagle".equals(winnerType)) {
			score = calPkRule2Engle(pkRule, score);
		} else if ("bird".equals(winnerType)) {
			score = calPkRule2Bird(pkRule, score);
		}

		return score;
	}

	/**
	 * 赛事类型方案，平洞双倍(双方参与)
	 */
	@Override
	public Integer calRule4Score(LehuoPkRule pkRule, LehuoGameScore winnerHoleScore, LehuoGamePkHoleResultVo prevHole) {

		// Doubles the stake to 2 when the previous hole was tied. The "not bird" variant doubles
		// only if the winner shot par or worse, so a birdie after a tie stays at 1.
		Integer score = 1;

		Integer winnerHandicap = winnerHoleScore.getScore() - winnerHoleScore.getPar();

		if (pkRule.getRule4Flag() != null
				&& pkRule.getRule4Flag() == LehuoConstant.PK_RULE4_FLAG_EQUAL_HOLE_DOUBLE_BUT_NOT_BIRD) {
			if (winnerHandicap >= 0 && ObjectUtil.isNotEmpty(prevHole) && prevHole.getEqualHoleFlag()) {
				score = score * 2;
			}
		} else if (pkRule.getRule4Flag() != null && pkRule.getRule4Flag() == LehuoConstant.PK_RULE4_FLAG_EQUAL_HOLE_DOUBLE
				&& ObjectUtil.isNotEmpty(prevHole) && prevHole.getEqualHoleFlag()) {
			score = score * 2;
		}

		return score;
	}

	/**
	 * 踢翻得分
	 * 
	 * @param listKick
	 * @param seq
	 *            踢翻成绩序号
	 * @return
	 */
	@Override
	public Integer calKickScore(List<LehuoGamePkKick> listKick, Integer seq) {
		// Returns the multiple of the kick setting at position seq - 1, or 1 when there are no
		// kick settings or the multiple is null. When settings exist, the list must reach that
		// position.
		Integer muliple = 1;
		// 没有踢翻设置
		if (ObjectUtil.isEmpty(listKick) || listKick.size() == 0) {
			return muliple;
		}
		// 得到踢翻成绩
		LehuoGamePkKick kick = listKick.get(seq - 1);

		// 踢翻倍数
		if (kick.getMultiple() != null && muliple >= 0) {
			muliple = kick.getMultiple();
		}
		return muliple;
	}

	/**
	 * 赢洞时盆(点)数
	 * 
	 * @param pkRule
	 * @return
	 */
	@Override
	public Integer calPkRule1WinCaldron(LehuoPkRule pkRule, Integer dictValue, Integer caldron) {

		// null and 101 give 0, and 102 gives all carried caldrons. A value above 200 gives that
		// value minus 200, capped by the caldrons. For example, 203 with 5 carried gives 3, and
		// with 2 carried gives 2. Anything else gives 0.
		if (dictValue == null || dictValue == 101) {
			return 0;
		} else if (dictValue == 102) {
			return caldron;
		} else if (dictValue > 200) {
			Integer value = dictValue - 200;
			if (caldron >= value) {
				return value;
			} else {
				return caldron;
			}
		}
		return 0;
	}

	/**
	 * 得到乘除得分
	 * 
	 */
	@Override
	public Integer calPkRule2Bird(LehuoPkRule pkRule, Integer score) {

		// Bird, eagle, hio and albatross differ only in which rule field is passed to the shared
		// calculation.
		Integer dictValue = pkRule.getRule2Bird();
		return calPkRule2BirdAndEngleAndAlbatross(pkRule, dictValue, score);
	}

	@Override
	public Integer calPkRule2Engle(LehuoPkRule pkRule, Integer score) {

		Integer dictValue = pkRule.getRule2Eagle();
		return calPkRule2BirdAndEngleAndAlbatross(pkRule, dictValue, score);
	}

	@Override
	public Integer calPkRule2Hio(LehuoPkRule pkRule, Integer score) {

		Integer dictValue = pkRule.getRule2Hio();
		return calPkRule2BirdAndEngleAndAlbatross(pkRule, dictValue, score);
	}

	@Override
	public Integer calPkRule2Albatross(LehuoPkRule pkRule, Integer score) {

		Integer dictValue = pkRule.getRule2Albatross();
		return calPkRule2BirdAndEngleAndAlbatross(pkRule, dictValue, score);
	}

	/**
	 * 小鸟，老鹰和信天翁得分
	 * 
	 */
	@Override
	public Integer calPkRule2BirdAndEngleAndAlbatross(LehuoPkRule pkRule, Integer dictValue, Integer score) {

		// Values between 200 and 300 add the excess over 200, and values above 300 multiply by the
		// excess over 300. For example, 203 on a score of 1 gives 4, and 302 gives 2. null, 100,
		// 200 and 300 leave the score unchanged.
		if (dictValue == null || dictValue == 100) {
			// 没有设置，或无玩法
			return score;
		} else if (dictValue > 200 && dictValue < 300) {
			score += (dictValue - 200); // +n 
		} else if (dictValue > 300) {
			score = score * (dictValue - 300); // *n 
		}

		return score;
	}

	/**
	 * 
	 * 设置整个球洞成绩结果
	 * 
	 * @param
	 * @return
	 */
	@Override
	public LehuoGamePkResultVo buildGamePkResultVo(LehuoGamePkResultVo result, List<LehuoGamePkHoleResultVo> holes) {
		// Walks the holes in order, totalling 8421 points and counting tie holes created and
		// eaten. It stops at the first hole not yet settled. It then builds the tie description
		// and per-player raw and over-par sums for each nine and the full round.
		result.setHoles(holes);

        Integer totalCaldron = 0;
        Integer totalCockCaldron = 0;
        Integer totalHenCaldron = 0;

		Integer leftCaldron = 0;
		Integer leftCockCaldron = 0;
		Integer leftHenCaldron = 0;

        Integer player18421Score = 0;
		Integer player28421Score = 0;
		Integer player38421Score = 0;
		Integer player48421Score = 0;
		
		Integer player1Out8421Score = 0;
		Integer player2Out8421Score = 0;
		Integer player3Out8421Score = 0;
		Integer player4Out8421Score = 0;
		
		Integer player1In8421Score = 0;
		Integer player2In8421Score = 0;
		Integer player3In8421Score = 0;
		Integer player4In8421Score = 0;
		
		Integer holeIndex = 0;
		for (LehuoGamePkHoleResultVo hole : holes) {
			holeIndex ++;
			
                // 8421 points are added only when all four slots have a value. The first nine list
                // positions count toward the front nine and the rest toward the back nine. This
                // happens before the settled check, so the hole that ends the walk still
                // contributes its 8421 points.
                if (hole.getPlayer18421Score() != null && hole.getPlayer28421Score() != null && hole.getPlayer38421Score() != null && hole.getPlayer48421Score() != null) {
				player18421Score += hole.getPlayer18421Score();
				player28421Score += hole.getPlayer28421Score();
				player38421Score += hole.getPlayer38421Score();
				player48421Score += hole.getPlayer48421Score();
				if (holeIndex <= 9) {
					player1Out8421Score += hole.getPlayer18421Score();
					player2Out8421Score += hole.getPlayer28421Score();
					player3Out8421Score += hole.getPlayer38421Score();
					player4Out8421Score += hole.getPlayer48421Score();
				} else {
					player1In8421Score += hole.getPlayer18421Score();
					player2In8421Score += hole.getPlayer28421Score();
					player3In8421Score += hole.getPlayer38421Score();
					player4In8421Score += hole.getPlayer48421Score();
				}
			}
			
			// A hole whose player 1 or player 2 win flag is still null ends the walk. These flags
			// are not set in this class, and holes that were never evaluated stay null here.
			if (hole.getPlayer1WinFlag() == null || hole.getPlayer2WinFlag() == null) {
				// 该洞未赢未输
				break;
			}
			// Overwritten on each settled hole, so the result keeps the final scores of the last
			// settled hole.
			result.setPlayer1FinalScore(hole.getPlayer1FinalScore());
            result.setPlayer2FinalScore(hole.getPlayer2FinalScore());
            result.setPlayer3FinalScore(hole.getPlayer3FinalScore());
            result.setPlayer4FinalScore(hole.getPlayer4FinalScore());

            // Each tie hole raises both its total and its remaining count, and each eat flag
            // lowers the remaining count. For example, 5 tie holes with 3 eaten leaves 2.
            if (CommonConstant.YES.equals(hole.getCockCaldronFlag())) { // 鸡洞
                totalCockCaldron++;
                leftCockCaldron++;
            }
            if (CommonConstant.YES.equals(hole.getHenCaldronFlag())) { // 肯洞
                totalHenCaldron++;
                leftHenCaldron++;
            }

            if (CommonConstant.YES.equals(hole.getCaldronFlag())) { // 平洞
                totalCaldron++;
                leftCaldron++;
            }

			if (CommonConstant.YES.equals(hole.getCockCaldronEatFlag())) {
                leftCockCaldron--;
            }

			if (CommonConstant.YES.equals(hole.getHenCaldronEatFlag())) {
                leftHenCaldron--;
            }
			if (CommonConstant.YES.equals(hole.getCaldronEatFlag())) {
                leftCaldron --;
            }
		}
		
		// 8421总分
		result.setPlayer18421Score(player18421Score);
		result.setPlayer28421Score(player28421Score);
		result.setPlayer38421Score(player38421Score);
		result.setPlayer48421Score(player48421Score);
		
		result.setPlayer1Out8421Score(player1Out8421Score);
		result.setPlayer2Out8421Score(player2Out8421Score);
		result.setPlayer3Out8421Score(player3Out8421Score);
		result.setPlayer4Out8421Score(player4Out8421Score);

		result.setPlayer1In8421Score(player1In8421Score);
		result.setPlayer2In8421Score(player2In8421Score);
		result.setPlayer3In8421Score(player3In8421Score);
		result.setPlayer4In8421Score(player4In8421Score);
		
		result.setTotalCaldron(totalCaldron);
        result.setLeftCaldron(leftCaldron);

        result.setTotalCockCaldron(totalCockCaldron);
        result.setLeftCockCaldron(leftCockCaldron);
        result.setTotalHenCaldron(totalHenCaldron);
        result.setLeftHenCaldron(leftHenCaldron);
    /**
     * 对平洞处理
     */
    LehuoGamePk pk = result.getPk();
    // A description is built only when the rule's rule1 flag is set to not passed. Hangzhou rules
    // report the two tie kinds separately, and other rules report a single count, such as 5 total,
    // 3 taken and 2 remaining.
    if (ObjectUtil.isNotEmpty(pk)) {
        LehuoPkRule pkRule = pk.getRule();
        if (ObjectUtil.isNotEmpty(pkRule)) {
            if (LehuoConstant.PK_RULE1_FLAG_EQUAL_HOLE_NOT_PASSED.equals(pkRule.getRule1Flag())) {
                if (LehuoConstant.PK_RULE0_FLAG_HANGZHOU.equals(pkRule.getRule0Flag())) {
                    String caldronDesc = "共" + totalCockCaldron + "公" + totalHenCaldron + "母，已吃" + (totalCockCaldron - leftCockCaldron) + "公" + (totalHenCaldron - leftHenCaldron) + "母，剩余" + leftCockCaldron + "公" + leftHenCaldron + "母";
                    result.setCaldronDesc(caldronDesc);
                } else {
                    String caldronDesc = "共" + totalCaldron + "平洞，已收" + (totalCaldron - leftCaldron) + "平洞，剩余" + leftCaldron + "平洞";
                    result.setCaldronDesc(caldronDesc);
                }
            }
        }
    }

		/*
		 * 设置各玩家分段数据
		 */
		result.setPlayer1OutHandicap(getPkOutHandicap(1, holes));
		result.setPlayer2OutHandicap(getPkOutHandicap(2, holes));
		result.setPlayer3OutHandicap(getPkOutHandicap(3, holes));
		result.setPlayer4OutHandicap(getPkOutHandicap(4, holes));

		result.setPlayer1InHandicap(getPkInHandicap(1, holes));
		result.setPlayer2InHandicap(getPkInHandicap(2, holes));
		result.setPlayer3InHandicap(getPkInHandicap(3, holes));
		result.setPlayer4InHandicap(getPkInHandicap(4, holes));

		result.setPlayer1TotHandicap(getPkTotHandicap(1, holes));
		result.setPlayer2TotHandicap(getPkTotHandicap(2, holes));
		result.setPlayer3TotHandicap(getPkTotHandicap(3, holes));
		result.setPlayer4TotHandicap(getPkTotHandicap(4, holes));
		
		result.setPlayer1OutScore(getPkOutScore(1, holes));
		result.setPlayer2OutScore(getPkOutScore(2, holes));
		result.setPlayer3OutScore(getPkOutScore(3, holes));
		result.setPlayer4OutScore(getPkOutScore(4, holes));

		result.setPlayer1InScore(getPkInScore(1, holes));
		result.setPlayer2InScore(getPkInScore(2, holes));
		result.setPlayer3InScore(getPkInScore(3, holes));
		result.setPlayer4InScore(getPkInScore(4, holes));

		result.setPlayer1TotScore(getPkTotScore(1, holes));
		result.setPlayer2TotScore(getPkTotScore(2, holes));
		result.setPlayer3TotScore(getPkTotScore(3, holes));
		result.setPlayer4TotScore(getPkTotScore(4, holes));
		

		return result;
	}

	/**
	 * 本玩家前9洞的差点数之和
     * @param userSeq
     * @param holes
	 * @return
	 */
	@Override
	public Integer getPkOutHandicap(Integer userSeq, List<LehuoGamePkHoleResultVo> holes) {
		return getPkHandicapTotal(userSeq, "OUT", holes);
	}

	@Override
	public Integer getPkInHandicap(Integer userSeq, List<LehuoGamePkHoleResultVo> holes) {
		return getPkHandicapTotal(userSeq, "IN", holes);
	}

	@Override
	public Integer getPkTotHandicap(Integer userSeq, List<LehuoGamePkHoleResultVo> holes) {
		return getPkHandicapTotal(userSeq, "TOT", holes);
	}
	@Override
	public Integer getPkOutScore(Integer userSeq, List<LehuoGamePkHoleResultVo> holes) {
		return getPkScoreTotal(userSeq, "OUT", holes);
	}

	@Override
	public Integer getPkInScore(Integer userSeq, List<LehuoGamePkHoleResultVo> holes) {
		return getPkScoreTotal(userSeq, "IN", holes);
	}

	@Override
	public Integer getPkTotScore(Integer userSeq, List<LehuoGamePkHoleResultVo> holes) {
		return getPkScoreTotal(userSeq, "TOT", holes);
	}

    @Override
    public Integer getPkHandicapTotal(Integer userSeq, String type, List<LehuoGamePkHoleResultVo> holes) {
        // Sums the player's over-par values across the chosen nine or the full round. OUT covers
        // positions 0–8, IN covers 9–17, and TOT covers 0–17. A list that is not exactly 18 holes
        // long yields 0.
        Integer total = 0;

        if (ObjectUtil.isEmpty(holes) || holes.size() != 18) return 0;

        Integer startIndex = 0;
        Integer endIndex = 0;
        if (type.equals("OUT")) {
            startIndex = 0;
            endIndex = 8;
        } else if (type.equals("IN")) {
            startIndex = 9;
            endIndex = 17;
        } else if (type.equals("TOT")) {
            startIndex = 0;
            endIndex = 17;
        }

        for (Integer i = startIndex; i <= endIndex; i++) {
            LehuoGamePkHoleResultVo item = holes.get(i);
            // The walk ends at the first hole in range whose score flag is not YES. A back-nine
            // total with hole 10 unscored is therefore 0.
            if (item.getGameHole().getScoreFlag() != CommonConstant.YES)  break;
            if (userSeq.equals(1)) {
                if(item.getPlayer1Score() != null && item.getPlayer1Score().getHandicap() != null) {
                    total = total + item.getPlayer1Score().getHandicap();
                }
            } else if (userSeq.equals(2)) {
                if(item.getPlayer2Score() != null && item.getPlayer2Score().getHandicap() != null) {
                    total = total + item.getPlayer2Score().getHandicap();
                }
            } else if (userSeq.equals(3)) {
                if(item.getPlayer3Score() != null && item.getPlayer3Score().getHandicap() != null) {
                    total = total + item.getPlayer3Score().getHandicap();
                }
            } else if (userSeq.equals(4)) {
                if(item.getPlayer4Score() != null && item.getPlayer4Score().getHandicap() != null) {
                    total = total + item.getPlayer4Score().getHandicap();
                }
            }
        }
        return total;
    }

    @Override
    public Integer getPkScoreTotal(Integer userSeq, String type, List<LehuoGamePkHoleResultVo> holes) {
        // Same range and stop rules as the handicap total, but summing raw scores. For example,
        // front-nine scores of 4 on each hole give 36.
        Integer total = 0;

        if (ObjectUtil.isEmpty(holes) || holes.size() != 18) {
            return 0;
        }

        Integer startIndex = 0;
        Integer endIndex = 0;
        if (type.equals("OUT")) {
            startIndex = 0;
            endIndex = 8;
        } else if (type.equals("IN")) {
            startIndex = 9;
            endIndex = 17;
        } else if (type.equals("TOT")) {
            startIndex = 0;
            endIndex = 17;
        }

        for (Integer i = startIndex; i <= endIndex; i++) {
            LehuoGamePkHoleResultVo item = holes.get(i);
            if (item.getGameHole().getScoreFlag() != CommonConstant.YES)  break;
            if (userSeq.equals(1)) {
                if(item.getPlayer1Score() != null && item.getPlayer1Score().getScore() != null) {
                    total = total + item.getPlayer1Score().getScore();
                }
            } else if (userSeq.equals(2)) {
                if(item.getPlayer2Score() != null && item.getPlayer2Score().getScore() != null) {
                    total = total + item.getPlayer2Score().getScore();
                }
            } else if (userSeq.equals(3)) {
                if(item.getPlayer3Score() != null && item.getPlayer3Score().getScore() != null) {
                    total = total + item.getPlayer3Score().getScore();
                }
            } else if (userSeq.equals(4)) {
                if(item.getPlayer4Score() != null && item.getPlayer4Score().getScore() != null) {
                    total = total + item.getPlayer4Score().getScore();
                }
            }
        }
        return total;
    }
}
