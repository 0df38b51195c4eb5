/*
 * Computes golf match standings: squad-against-squad totals, per-group breakdowns, a per-hole
 * four-player 8421 scorecard, and individual rankings by strokes, 8421 points or a Peoria-style
 * net score. Methods that take a match id load the match and pick a scoring mode from its type.
 * They then work per game, reading score rows and group members from the injected services and
 * folding them into LehuoSquadScoreVo or LehuoMatchUserRankVo objects. Squad membership comes from
 * squadSeq: 1 is squad one and, in most methods, any other value is squad two. Several methods
 * write running totals onto the loaded group-member, score and rank objects as they go, so the
 * returned objects carry those derived values.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ObjectUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoGameHole;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroup;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroupUser;
import org.jeecg.modules.lehuo.entity.LehuoMatchPeoriaHole;
import org.jeecg.modules.lehuo.entity.LehuoMatchUser;
import org.jeecg.modules.lehuo.service.ILehuoCalculatePkPointService;
import org.jeecg.modules.lehuo.service.ILehuoGameHoleService;
import org.jeecg.modules.lehuo.service.ILehuoGamePk8421Service;
import org.jeecg.modules.lehuo.service.ILehuoGameScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoMatchAnalysisService;
import org.jeecg.modules.lehuo.service.ILehuoMatchGroupService;
import org.jeecg.modules.lehuo.service.ILehuoMatchGroupUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoMatchUserService;
import org.jeecg.modules.lehuo.vo.Lehuo8421ResultVo;
import org.jeecg.modules.lehuo.vo.LehuoGamePkHoleResultVo;
import org.jeecg.modules.lehuo.vo.LehuoGamePkHoleScoreVo;
import org.jeecg.modules.lehuo.vo.LehuoMatchUserRankVo;
import org.jeecg.modules.lehuo.vo.LehuoSquadScoreVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no data of its own beyond the injected services, so each call reloads its rows and nothing
 * carries over between calls.
 */
@Service
public class LehuoMatchAnalysisServiceImpl implements ILehuoMatchAnalysisService {
	@Autowired
	ILehuoGameService lehuoGameService;

	@Autowired
	ILehuoGameScoreService lehuoGameScoreService;

	@Autowired
	ILehuoMatchUserService lehuoMatchUserService;

	@Autowired
	ILehuoMatchService lehuoMatchService;

	/**
	 * The only source of per-score 8421 points here; every 8421 figure in this class is a sum of
	 * what calPlayer8421Score returns for single score rows.
	 */
	@Autowired
	ILehuoCalculatePkPointService lehuoCalculatePkPointService;

	@Autowired
	ILehuoMatchGroupUserService lehuoMatchGroupUserService;

	@Autowired
	ILehuoGamePk8421Service lehuoGamePk8421Service;

	@Autowired
	ILehuoMatchGroupService lehuoMatchGroupService;

	/**
	 * Supplies a game's holes in score order, which sets the row order of per-hole results and the
	 * out/in split in squad8421Result.
	 */
	@Autowired
	ILehuoGameHoleService lehuoGameHoleService;

	@Override
	public LehuoSquadScoreVo squadScore(String matchId) {
		// The match type decides the scoring mode; a missing match or a type outside the three
		// groups below falls through to null, so callers must handle a null result.
		LehuoMatch lehuoMatch = lehuoMatchService.getMatch(matchId);
		if (ObjectUtil.isNotEmpty(lehuoMatch)) {
			if (LehuoConstant.MATCH_TYPE_103.equals(lehuoMatch.getType())
					|| LehuoConstant.MATCH_TYPE_203.equals(lehuoMatch.getType())) {
				// 8421
				return squad8421Score(matchId);
			} else if (LehuoConstant.MATCH_TYPE_101.equals(lehuoMatch.getType())
					|| LehuoConstant.MATCH_TYPE_201.equals(lehuoMatch.getType())
					|| LehuoConstant.MATCH_TYPE_301.equals(lehuoMatch.getType())) {
				// 杆数
				return squadStrokeScore(matchId);
			} else if (LehuoConstant.MATCH_TYPE_202.equals(lehuoMatch.getType())) {
				// 杆洞
				return squadHoleScore(matchId);
			}
		}
		return null;
	}

	/**
	 * 小队对抗8421得分数据
	 * 
	 * @param matchId
	 * @return
	 */
	@Override
	public LehuoSquadScoreVo squad8421Score(String matchId) {
		// 所有球洞的成绩
		List<LehuoGameScore> listGameScore = lehuoGameScoreService.listByMatchId_gameAll(matchId);
		// Score rows are matched to match players by userId; a row whose user is not among the
		// match players adds nothing to either squad.
		List<LehuoMatchUser> listMatchUser = lehuoMatchUserService.listByMatchId(matchId);
		Integer squad1Score = 0;
		Integer squad2Score = 0;
		// With no score rows both totals stay 0, which produces a tie with both flags 0.
		if (ObjectUtil.isNotEmpty(listGameScore) && listGameScore.size() > 0) {
			for (LehuoGameScore gameScore : listGameScore) {
				for (LehuoMatchUser matchUser : listMatchUser) {
					if (gameScore.getUserId().equals(matchUser.getUserId())) {
						// 计算8421
						Integer hole8421score = lehuoCalculatePkPointService.calPlayer8421Score(gameScore);
						// Any squad number other than 1 counts for squad two; a matched player
						// needs a non-null squad number because equals is called on it.
						if (matchUser.getSquadSeq().equals(1)) {
							squad1Score += hole8421score;
						} else {
							squad2Score += hole8421score;
						}
						// Stops at the first matching player so each score row is counted once.
						break;
					}
				}
			}
		}
		// Squad numbers in the result are fixed at 1 and 2 regardless of the data.
		LehuoSquadScoreVo squadScoreVo = new LehuoSquadScoreVo();
		squadScoreVo.setSquad1Seq(1);
		squadScoreVo.setSquad2Seq(2);
		squadScoreVo.setSquad1Score(new BigDecimal(squad1Score));
		squadScoreVo.setSquad2Score(new BigDecimal(squad2Score));
		// Higher 8421 totals win, so the margin is squad one minus squad two; e.g. totals 20 and
		// 14 give squad1WinScore 6, squad2WinScore -6 and flags 1 and -1.
		Integer squad1WinScore = squad1Score - squad2Score;
		squadScoreVo.setSquad1WinScore(new BigDecimal(squad1WinScore));
		squadScoreVo.setSquad2WinScore(new BigDecimal(squad1WinScore * -1));
		if (squad1WinScore > 0) {
			squadScoreVo.setSquad1WinFlag(1);
			squadScoreVo.setSquad2WinFlag(-1);
		} else if (squad1WinScore < 0) {
			squadScoreVo.setSquad1WinFlag(-1);
			squadScoreVo.setSquad2WinFlag(1);
		} else {
			squadScoreVo.setSquad1WinFlag(0);
			squadScoreVo.setSquad2WinFlag(0);
		}
		return squadScoreVo;
	}

	/**
	 * 小队对抗杆数成绩
	 * 
	 * @param matchId
	 * @return
	 */
	@Override
	public LehuoSquadScoreVo squadStrokeScore(String matchId) {
		LehuoMatch lehuoMatch = lehuoMatchService.getMatch(matchId);
		// 所有球洞的成绩
		List<LehuoGameScore> listGameScore = lehuoGameScoreService.listByMatchId_gameAll(matchId);
		List<LehuoMatchUser> listMatchUser = lehuoMatchUserService.listByMatchId(matchId);
		Integer squad1Score = 0;
		Integer squad2Score = 0;
		Integer squad1Handicap = 0;
		Integer squad2Handicap = 0;
		if (ObjectUtil.isNotEmpty(listGameScore) && listGameScore.size() > 0) {
			for (LehuoGameScore gameScore : listGameScore) {
				for (LehuoMatchUser matchUser : listMatchUser) {
					if (gameScore.getUserId().equals(matchUser.getUserId())) {
						// 杆成绩
						Integer holesStroke = gameScore.getScore();
						// Handicap is summed per squad and reported, but the winner is decided on
						// raw strokes alone.
						Integer holeHandicap = gameScore.getHandicap();
						if (matchUser.getSquadSeq().equals(1)) {
							squad1Score += holesStroke;
							squad1Handicap += holeHandicap;
						} else {
							squad2Score += holesStroke;
							squad2Handicap += holeHandicap;
						}
						break;
					}
				}
			}
		}
		LehuoSquadScoreVo squadScoreVo = new LehuoSquadScoreVo();
		squadScoreVo.setSquad1Seq(1);
		squadScoreVo.setSquad2Seq(2);
		squadScoreVo.setSquad1Score(new BigDecimal(squad1Score));
		squadScoreVo.setSquad2Score(new BigDecimal(squad2Score));
		squadScoreVo.setSquad1Handicap(squad1Handicap);
		squadScoreVo.setSquad2Handicap(squad2Handicap);
		// Fewer strokes win, so the margin is reversed to squad two minus squad one: 150 against
		// 156 gives squad one +6 with flag 1 and squad two -6 with flag -1.
		Integer squad1WinScore = squad2Score - squad1Score;
		squadScoreVo.setSquad1WinScore(new BigDecimal(squad1WinScore));
		squadScoreVo.setSquad2WinScore(new BigDecimal(squad1WinScore * -1));
		if (squad1WinScore > 0) {
			squadScoreVo.setSquad1WinFlag(1);
			squadScoreVo.setSquad2WinFlag(-1);
		} else if (squad1WinScore < 0) {
			squadScoreVo.setSquad1WinFlag(-1);
			squadScoreVo.setSquad2WinFlag(1);
		} else {
			squadScoreVo.setSquad1WinFlag(0);
			squadScoreVo.setSquad2WinFlag(0);
		}
		return squadScoreVo;
	}

	/**
	 * 小队杆洞赛成绩
	 * 
	 * @param matchId
	 * @return
	 */
	@Override
	public LehuoSquadScoreVo squadHoleScore(String matchId) {
		// Match totals are the sum over games of gameSquadHoleScore, which itself sums per-hole
		// points, so each hole of each game contributes 1, 0.5 or 0 to a squad.
		List<LehuoGame> listGame = lehuoGameService.listByMatchId_gameAll(matchId);
		BigDecimal squad1Score = BigDecimal.ZERO;
		BigDecimal squad2Score = BigDecimal.ZERO;
		if (ObjectUtil.isNotEmpty(listGame) && listGame.size() > 0) {
			for (LehuoGame lehuoGame : listGame) {
				LehuoSquadScoreVo squadScoreVo = gameSquadHoleScore(lehuoGame);
				if (ObjectUtil.isNotEmpty(squadScoreVo)) {
					// A missing squad score on a game result counts as zero instead of breaking
					// the sum.
					BigDecimal gameSquad1Score = ObjectUtil.isNotEmpty(squadScoreVo.getSquad1Score())
							? squadScoreVo.getSquad1Score()
							: BigDecimal.ZERO;
					BigDecimal gameSquad2Score = ObjectUtil.isNotEmpty(squadScoreVo.getSquad2Score())
							? squadScoreVo.getSquad2Score()
							: BigDecimal.ZERO;
					squad1Score = squad1Score.add(gameSquad1Score);
					squad2Score = squad2Score.add(gameSquad2Score);
				}
			}
		}
		LehuoSquadScoreVo squadScoreVo = new LehuoSquadScoreVo();
		squadScoreVo.setSquad1Seq(1);
		squadScoreVo.setSquad2Seq(2);
		squadScoreVo.setSquad1Score(squad1Score);
		squadScoreVo.setSquad2Score(squad2Score);
		// More hole points win, so the margin is squad one minus squad two; BigDecimal.compareTo
		// returns exactly -1, 0 or 1, which the equality checks below depend on.
		BigDecimal squad1WinScore = squad1Score.subtract(squad2Score);
		squadScoreVo.setSquad1WinScore(squad1WinScore);
		squadScoreVo.setSquad2WinScore(squad1WinScore.multiply(new BigDecimal(-1)));
		if (squad1WinScore.compareTo(BigDecimal.ZERO) == 1) {
			squadScoreVo.setSquad1WinFlag(1);
			squadScoreVo.setSquad2WinFlag(-1);
		} else if (squad1WinScore.compareTo(BigDecimal.ZERO) == -1) {
			squadScoreVo.setSquad1WinFlag(-1);
			squadScoreVo.setSquad2WinFlag(1);
		} else {
			squadScoreVo.setSquad1WinFlag(0);
			squadScoreVo.setSquad2WinFlag(0);
		}
		return squadScoreVo;
	}

	@Override
	public List<LehuoSquadScoreVo> listSquadScore(String matchId) {
		LehuoMatch lehuoMatch = lehuoMatchService.getMatch(matchId);
		// Starts empty so a missing match or an unhandled type returns an empty list rather than
		// null.
		List<LehuoSquadScoreVo> listVo = new ArrayList<>();
		if (ObjectUtil.isNotEmpty(lehuoMatch)) {
			if (LehuoConstant.MATCH_TYPE_103.equals(lehuoMatch.getType())
					|| LehuoConstant.MATCH_TYPE_203.equals(lehuoMatch.getType())) {
				// 8421
				listVo = listSquad8421Score(matchId);
			} else if (LehuoConstant.MATCH_TYPE_101.equals(lehuoMatch.getType())
					|| LehuoConstant.MATCH_TYPE_201.equals(lehuoMatch.getType())
					|| LehuoConstant.MATCH_TYPE_301.equals(lehuoMatch.getType())) {
				// 杆数
				listVo = listSquadStrokeScore(matchId);
			} else if (LehuoConstant.MATCH_TYPE_202.equals(lehuoMatch.getType())) {
				// 杆洞
				listVo = listSquadHoleScore(matchId);
			}
		}
		// Orders rows by their group's sequence; rows with no group or no sequence get 9999 and
		// sink to the end, and rows with equal keys keep their order because Collections.sort is
		// stable.
		Collections.sort(listVo, (a, b) -> {
			Integer groupASeq = ObjectUtil.isEmpty(a.getGroup()) ? 9999
					: (a.getGroup().getSeq() == null ? 9999 : a.getGroup().getSeq());
			Integer groupBSeq = ObjectUtil.isEmpty(b.getGroup()) ? 9999
					: (b.getGroup().getSeq() == null ? 9999 : b.getGroup().getSeq());
			return groupASeq - groupBSeq;
		});
		return listVo;
	}

	@Override
	public List<LehuoSquadScoreVo> listSquad8421Score(String matchId) {
		// 所有比赛分组
		List<LehuoGame> listGame = lehuoGameService.listByMatchId_gameAll(matchId);
		List<LehuoSquadScoreVo> listSquad8421Score = new ArrayList<>();
		// One entry per game, in the order the game service lists them; each entry is computed
		// independently by gameSquad8421Score.
		for (LehuoGame lehuoGame : listGame) {
			// 大组8421
			LehuoSquadScoreVo squadScoreVo = gameSquad8421Score(lehuoGame);
			listSquad8421Score.add(squadScoreVo);
		}
		return listSquad8421Score;
	}

	@Override
	public List<LehuoSquadScoreVo> listSquadStrokeScore(String matchId) {
		// 所有比赛分组
		List<LehuoGame> listGame = lehuoGameService.listByMatchId_gameAll(matchId);
		List<LehuoSquadScoreVo> listSquad8421Score = new ArrayList<>();
		// Same per-game shape as the 8421 list, built from stroke totals by gameSquadStrokeScore.
		for (LehuoGame lehuoGame : listGame) {
			// 大组杆数
			LehuoSquadScoreVo squadScoreVo = gameSquadStrokeScore(lehuoGame);
			listSquad8421Score.add(squadScoreVo);
		}
		return listSquad8421Score;
	}

	@Override
	public List<LehuoMatchUserRankVo> listPeoria(String matchId) {

		// 取比赛的皮奥利亚洞
		List<LehuoMatchPeoriaHole> listPeoriaHole = lehuoMatchService.listPeoriaHole(matchId);

		// 比赛的分
		List<LehuoGameScore> listGameScore = lehuoGameScoreService.listByMatchId_gameAll(matchId);
		// Without score rows or without chosen Peoria holes there is nothing to rank, so an empty
		// list comes back instead of zero-filled rows.
		if (ObjectUtil.isEmpty(listGameScore) || listGameScore.size() == 0 || ObjectUtil.isEmpty(listPeoriaHole)) {
			return new ArrayList<LehuoMatchUserRankVo>();
		}
		// 皮奥利的洞号
		List<Integer> listPeoriaHoleSeq = listPeoriaHole.stream().map(LehuoMatchPeoriaHole::getHoleSeq)
				.collect(Collectors.toList());
		// peoria计算方式：每洞杆数上限为par+2
		// par3=5,par4=7,par5=9

		listGameScore.forEach(item -> {
			// Caps each hole at par plus two by overwriting the score on the loaded row itself, so
			// every later total here uses the capped value; e.g. an 8 on a par 4 becomes 7, while
			// holes with a par other than 3, 4 or 5 are left as they are.
			if (item.getPar() == 3) {
				if (item.getScore() > 5) {
					item.setScore(5);
				}
			} else if (item.getPar() == 4) {
				if (item.getScore() > 7) {
					item.setScore(7);
				}
			} else if (item.getPar() == 5) {
				if (item.getScore() > 9) {
					item.setScore(9);
				}
			}

		});
		// 球员
		List<LehuoMatchUser> listPlayer = lehuoMatchUserService.listByMatchId(matchId);
		// One zeroed row per match player, so players with no scores still appear; each player's
		// user must be present because nickname and avatar are read from it without a check.
		List<LehuoMatchUserRankVo> listResult = new ArrayList<>();
		for (LehuoMatchUser lehuoMatchUser : listPlayer) {
			LehuoMatchUserRankVo matchUserRankVo = new LehuoMatchUserRankVo();
			matchUserRankVo.setMatchUser(lehuoMatchUser);
			matchUserRankVo.setRemarkName(lehuoMatchUser.getUser().getNickname());
			matchUserRankVo.setUserId(lehuoMatchUser.getUserId());
			matchUserRankVo.setAvatar(lehuoMatchUser.getUser().getAvatar());
			matchUserRankVo.setColor(lehuoMatchUser.getColor());
			matchUserRankVo.setTotalStroke(0);
			matchUserRankVo.setTotalParStroke(0);
			matchUserRankVo.setPeoriaTotalStroke(0);
			matchUserRankVo.setPeoriaHandicap(0.0);
			matchUserRankVo.setPeoriaTotalParStroke(0);
			listResult.add(matchUserRankVo);
		}
		// 遍历比赛的成绩
		for (LehuoGameScore lehuoGameScore : listGameScore) {
			// 根据userId 查询peoria计分结果，已存在累加分
			for (LehuoMatchUserRankVo matchUserRankVo : listResult) {
				// Each score row is added to the rank row with the same userId; rows for users who
				// are not match players are dropped.
				if (lehuoGameScore.getUserId().equals(matchUserRankVo.getUserId())) {
					// Only the first game a player's scores come from is recorded.
					if (StringUtils.isEmpty(matchUserRankVo.getGameId())) {
						matchUserRankVo.setGameId(lehuoGameScore.getGameId());
					}
					// overHoleCount
					// +1
					Integer overHoleCount1 = matchUserRankVo.getOverHoleCount() == null ? 0
							: matchUserRankVo.getOverHoleCount();
					// Every score row counts as one completed hole.
					Integer overHoleCount2 = 1;
					matchUserRankVo.setOverHoleCount(overHoleCount1 + overHoleCount2);

					// totalStroke
					// +score
					Integer stroke = matchUserRankVo.getTotalStroke();
					matchUserRankVo.setTotalStroke(stroke + lehuoGameScore.getScore());

					// totalParStroke
					// +par
					Integer parStroke = matchUserRankVo.getTotalParStroke();
					matchUserRankVo.setTotalParStroke(parStroke + lehuoGameScore.getPar());

					// peoria洞
					if (listPeoriaHoleSeq.contains(lehuoGameScore.getHoleSeq())) {
						// Only holes whose number is in the Peoria list feed the Peoria totals,
						// while the overall stroke and par totals take every hole.
						Integer stroke2 = matchUserRankVo.getPeoriaTotalStroke();
						matchUserRankVo.setPeoriaTotalStroke(stroke2 + lehuoGameScore.getScore());
						Integer stroke3 = matchUserRankVo.getPeoriaTotalParStroke();
						matchUserRankVo.setPeoriaTotalParStroke(stroke3 + lehuoGameScore.getPar());
					}
					break;
				}

			}
		}
		// 皮奥利亚杆
		for (LehuoMatchUserRankVo matchUserRankVo : listResult) {
			Integer peoriaStroke = matchUserRankVo.getPeoriaTotalStroke();
			Integer totalParStroke = matchUserRankVo.getTotalParStroke();

			// Handicap is (Peoria strokes × 1.5 − par of all played holes) × 0.8; e.g. 60 Peoria
			// strokes over a total par of 72 gives (90 − 72) × 0.8 = 14.4. A player with no scores
			// gets 0.
			Double peoriaHandicap = (peoriaStroke * 1.5 - totalParStroke) * 0.8;

			matchUserRankVo.setPeoriaHandicap(peoriaHandicap);
		}
		// 皮奥利亚净杆 = 总杆 - 皮奥利亚差点
		for (LehuoMatchUserRankVo matchUserRankVo : listResult) {
			Integer totalStroke = matchUserRankVo.getTotalStroke();
			Double peoriaHandicap = matchUserRankVo.getPeoriaHandicap();
			// Net strokes are total capped strokes less the handicap: with 88 strokes and the 14.4
			// above this is 73.6.
			Double peoriaNetStroke = totalStroke - peoriaHandicap;

			matchUserRankVo.setPeoriaNetStroke(peoriaNetStroke);
		}
		// 排序 升序 皮奥利亚总净杆小的排前，相同时按差点
		Collections.sort(listResult, (a, b) -> {
			// Ascending by net strokes, with ties broken by lower handicap; both values are scaled
			// by 100000 and converted to int before subtracting, so small fractional differences
			// still separate players.
			if (!a.getPeoriaNetStroke().equals(b.getPeoriaNetStroke())) {
				return Convert.toInt(a.getPeoriaNetStroke() * 100000) - Convert.toInt(b.getPeoriaNetStroke() * 100000);
			} else {
				return Convert.toInt(a.getPeoriaHandicap() * 100000) - Convert.toInt(b.getPeoriaHandicap() * 100000);
			}
		});

		List<LehuoMatchUserRankVo> notFinish = new ArrayList<>();
		Integer resultLength = listResult.size();
		for (Integer i = 0; i < resultLength; i++) {
			LehuoMatchUserRankVo item = listResult.get(i);
			// A net of exactly 0.0, which is what a player with no scores ends up with, moves the
			// player behind everyone else while keeping their sorted order among themselves.
			if (item.getPeoriaNetStroke().equals(0.0)) {
				// 净杆为0的球员移到列表末尾
				notFinish.add(item);
				listResult.remove(item);

				// Removing shifts the next element into slot i, so both the bound and the index
				// step back one to visit that element.
				resultLength--;
				i--;
			}
		}
		listResult.addAll(notFinish);
		// 变更列表数据成待展示的格式
		for (Integer rank = 0; rank < listResult.size(); rank++) {
			// Ranks are 1-based positions taken after the move, so unfinished players take the
			// last ranks.
			LehuoMatchUserRankVo item = listResult.get(rank);
			// 名次
			item.setRank(rank + 1);
			// 分数数值保留两位小数
			String netStrokeText = String.format("%.2f", item.getPeoriaNetStroke());
			item.setPeoriaNetStroke(Double.parseDouble(netStrokeText));

			String handicapText = String.format("%.2f", item.getPeoriaHandicap());
			item.setPeoriaHandicap(Double.parseDouble(handicapText));
		}
		return listResult;

	}

	/**
	 * 小组杆洞赛成绩列表
	 * 
	 * @param matchId
	 * @return
	 */
	public List<LehuoSquadScoreVo> listSquadHoleScore(String matchId) {
		// 所有比赛分组
		List<LehuoGame> listGame = lehuoGameService.listByMatchId_gameAll(matchId);
		List<LehuoSquadScoreVo> listSquadHoleScore = new ArrayList<>();
		// One hole-play result per game, each summing that game's per-hole points from
		// gameSquadHoleScore.
		for (LehuoGame lehuoGame : listGame) {
			// 杆洞赛
			LehuoSquadScoreVo squadScoreVo = gameSquadHoleScore(lehuoGame);
			listSquadHoleScore.add(squadScoreVo);
		}
		return listSquadHoleScore;
	}

	@Override
	public Lehuo8421ResultVo squad8421ResultByGroupId(String groupId) {
		// Resolves the group to its game and reuses the game-based scorecard; the group must
		// exist.
		LehuoMatchGroup group = lehuoMatchGroupService.getById(groupId);
		return squad8421Result(group.getGameId());
	}

	@Override
	public Lehuo8421ResultVo squad8421Result(String gameId) {
		LehuoGame lehuoGame = lehuoGameService.getById(gameId);
		// Holes come in score order, which sets both the row order of the scorecard and which
		// holes count as out or in below.
		List<LehuoGameHole> listGameHole = lehuoGameHoleService.getHolesOrderByScoreSeq(lehuoGame.getId());
		List<LehuoMatchGroupUser> listGroupUser = lehuoMatchGroupUserService.listByGroupId(lehuoGame.getGroupId());
		// 排序，队伍号低的在前
		for (LehuoMatchGroupUser lehuoMatchGroupUser : listGroupUser) {
			// A missing squad number becomes 0 so the comparator can subtract, and such players
			// sort ahead of squad 1.
			if (lehuoMatchGroupUser.getSquadSeq() == null) {
				lehuoMatchGroupUser.setSquadSeq(0);
			}
		}
		// After sorting ascending by squad, the first two players fill slots 1 and 2 (squad one)
		// and the next two fill slots 3 and 4 (squad two); the group needs at least four members.
		Collections.sort(listGroupUser, (a, b) -> {
			return a.getSquadSeq() - b.getSquadSeq();
		});
		LehuoMatchGroupUser squad1User1 = listGroupUser.get(0);
		LehuoMatchGroupUser squad1User2 = listGroupUser.get(1);
		LehuoMatchGroupUser squad2User1 = listGroupUser.get(2);
		LehuoMatchGroupUser squad2User2 = listGroupUser.get(3);
		List<LehuoGamePkHoleResultVo> listHoleResult = new ArrayList<>();
		for (LehuoGameHole gameHole : listGameHole) {
			// Scores are fetched hole by hole; rows from users outside the four slots are ignored,
			// and a slot with no row keeps a null 8421 score for that hole.
			List<LehuoGameScore> listGameHoleScore = lehuoGameScoreService.listByGameIdAndHoleId(lehuoGame.getId(),
					gameHole.getHoleId());
			LehuoGamePkHoleResultVo currentHoleResultVo = new LehuoGamePkHoleResultVo();
			currentHoleResultVo.setGameHole(gameHole);
			for (LehuoGameScore gameScore : listGameHoleScore) {
				LehuoGamePkHoleScoreVo scoreVo = new LehuoGamePkHoleScoreVo();
				scoreVo.setScore(gameScore.getScore());
				scoreVo.setHandicap(gameScore.getHandicap());
				Integer hole8421Score = lehuoCalculatePkPointService.calPlayer8421Score(gameScore);
				if (gameScore.getUserId().equals(squad1User1.getUserId())) {
					currentHoleResultVo.setPlayer18421Score(hole8421Score);
					currentHoleResultVo.setPlayer1Score(scoreVo);
				} else if (gameScore.getUserId().equals(squad1User2.getUserId())) {
					currentHoleResultVo.setPlayer28421Score(hole8421Score);
					currentHoleResultVo.setPlayer2Score(scoreVo);
				} else if (gameScore.getUserId().equals(squad2User1.getUserId())) {
					currentHoleResultVo.setPlayer38421Score(hole8421Score);
					currentHoleResultVo.setPlayer3Score(scoreVo);
				} else if (gameScore.getUserId().equals(squad2User2.getUserId())) {
					currentHoleResultVo.setPlayer48421Score(hole8421Score);
					currentHoleResultVo.setPlayer4Score(scoreVo);
				}
			}
			listHoleResult.add(currentHoleResultVo);
		}
		// 计算总分
		for (LehuoGamePkHoleResultVo hole : listHoleResult) {
			// Per-hole flags compare team sums with missing scores as 0, so a hole is flagged even
			// when not every player has scored; e.g. 8+2 against 4+1 gives 1 to players 1 and 2
			// and -1 to players 3 and 4.
			Integer squad1Score = ((hole.getPlayer18421Score() == null) ? 0 : hole.getPlayer18421Score())
					+ ((hole.getPlayer28421Score() == null) ? 0 : hole.getPlayer28421Score());
			Integer squad2Score = ((hole.getPlayer38421Score() == null) ? 0 : hole.getPlayer38421Score())
					+ ((hole.getPlayer48421Score() == null) ? 0 : hole.getPlayer48421Score());
			if (squad1Score > squad2Score) {
				hole.setPlayer1WinFlag(1);
				hole.setPlayer2WinFlag(1);
				hole.setPlayer3WinFlag(-1);
				hole.setPlayer4WinFlag(-1);
			} else if (squad1Score < squad2Score) {
				hole.setPlayer1WinFlag(-1);
				hole.setPlayer2WinFlag(-1);
				hole.setPlayer3WinFlag(1);
				hole.setPlayer4WinFlag(1);
			} else {
				hole.setPlayer1WinFlag(0);
				hole.setPlayer2WinFlag(0);
				hole.setPlayer3WinFlag(0);
				hole.setPlayer4WinFlag(0);
			}
		}
		Lehuo8421ResultVo result = new Lehuo8421ResultVo();
		result.setHoles(listHoleResult);
		// The returned group users are the sorted list, so their order matches the player slots 1
		// to 4.
		result.setGroupUsers(listGroupUser);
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
		// holeIndex counts every hole in list order, including incomplete ones, so the first nine
		// listed holes go to out and the rest to in.
		Integer holeIndex = 0;
		for (LehuoGamePkHoleResultVo hole : listHoleResult) {
			holeIndex++;
			// Totals take a hole only when all four players have a score, unlike the per-hole
			// flags above.
			if (hole.getPlayer18421Score() != null && hole.getPlayer28421Score() != null
					&& hole.getPlayer38421Score() != null && hole.getPlayer48421Score() != null) {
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
		}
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
		return result;
	}

	/**
	 * 组团8421
	 * 
	 * @param lehuoGame
	 */
	@Override
	public LehuoSquadScoreVo gameSquad8421Score(LehuoGame lehuoGame) {
		// 取所有比赛成绩
		List<LehuoGameScore> listGameScore = lehuoGameScoreService.selectByMainId(lehuoGame.getId());
		// Scores are read by the game id and members by the game's group id, so the game and its
		// group must both resolve.
		List<LehuoMatchGroupUser> listGroupUser = lehuoMatchGroupUserService.listByGroupId(lehuoGame.getGroupId());
		LehuoMatchGroup group = lehuoMatchGroupService.getById(lehuoGame.getGroupId());
		Integer squad1Score = 0;
		Integer squad2Score = 0;
		if (ObjectUtil.isNotEmpty(listGameScore) && listGameScore.size() > 0) {
			for (LehuoGameScore gameScore : listGameScore) {
				for (LehuoMatchGroupUser groupUser : listGroupUser) {
					if (gameScore.getUserId().equals(groupUser.getUserId())) {
						// 计算8421
						Integer hole8421score = lehuoCalculatePkPointService.calPlayer8421Score(gameScore);
						// Adds to whatever total8421 the loaded member already carries, with null
						// as 0, and mirrors it into totalScore, so the returned members show their
						// game totals.
						Integer groupUserTotal8421Score = (groupUser.getTotal8421Score() == null) ? 0
								: groupUser.getTotal8421Score();
						groupUser.setTotal8421Score(groupUserTotal8421Score + hole8421score);
						groupUser.setTotalScore(groupUser.getTotal8421Score());
						// Any squad number other than 1 counts for squad two; members need a
						// non-null squad number.
						if (groupUser.getSquadSeq().equals(1)) {
							squad1Score += hole8421score;
						} else {
							squad2Score += hole8421score;
						}
						break;
					}
				}
			}
		}
		LehuoSquadScoreVo squadScoreVo = new LehuoSquadScoreVo();
		squadScoreVo.setGroup(group);
		squadScoreVo.setGroupUsers(listGroupUser);
		List<LehuoMatchGroupUser> squad1Users = new ArrayList<>();
		List<LehuoMatchGroupUser> squad2Users = new ArrayList<>();
		// Each member goes into exactly one squad list, including members with no score rows.
		listGroupUser.forEach(item -> {
			if (item.getSquadSeq().equals(1)) {
				squad1Users.add(item);
			} else {
				squad2Users.add(item);
			}
		});
		squadScoreVo.setSquad1Users(squad1Users);
		squadScoreVo.setSquad2Users(squad2Users);
		squadScoreVo.setSquad1Seq(1);
		squadScoreVo.setSquad2Seq(2);
		squadScoreVo.setSquad1Score(new BigDecimal(squad1Score));
		squadScoreVo.setSquad2Score(new BigDecimal(squad2Score));
		// Higher 8421 totals win, so the margin is squad one minus squad two, as in
		// squad8421Score.
		Integer squad1WinScore = squad1Score - squad2Score;
		squadScoreVo.setSquad1WinScore(new BigDecimal(squad1WinScore));
		squadScoreVo.setSquad2WinScore(new BigDecimal(squad1WinScore * -1));
		if (squad1WinScore > 0) {
			squadScoreVo.setSquad1WinFlag(1);
			squadScoreVo.setSquad2WinFlag(-1);
		} else if (squad1WinScore < 0) {
			squadScoreVo.setSquad1WinFlag(-1);
			squadScoreVo.setSquad2WinFlag(1);
		} else {
			squadScoreVo.setSquad1WinFlag(0);
			squadScoreVo.setSquad2WinFlag(0);
		}
		return squadScoreVo;
	}

	/**
	 * 组团杆数
	 * 
	 * @param lehuoGame
	 */
	@Override
	public LehuoSquadScoreVo gameSquadStrokeScore(LehuoGame lehuoGame) {
		// 取所有比赛成绩
		List<LehuoGameScore> listGameScore = lehuoGameScoreService.selectByMainId(lehuoGame.getId());
		List<LehuoMatchGroupUser> listGroupUser = lehuoMatchGroupUserService.listByGroupId(lehuoGame.getGroupId());
		LehuoMatchGroup group = lehuoMatchGroupService.getById(lehuoGame.getGroupId());
		Integer squad1Score = 0;
		Integer squad2Score = 0;
		if (ObjectUtil.isNotEmpty(listGameScore) && listGameScore.size() > 0) {
			for (LehuoGameScore gameScore : listGameScore) {
				for (LehuoMatchGroupUser groupUser : listGroupUser) {
					if (gameScore.getUserId().equals(groupUser.getUserId())) {
						// 杆成绩
						Integer holeStrokeScore = gameScore.getScore();
						// Accumulates on the member's existing totalStroke, with null as 0, and
						// copies it to totalScore, like the 8421 variant.
						Integer groupUserTotalStroke = (groupUser.getTotalStroke() == null) ? 0
								: groupUser.getTotalStroke();
						groupUser.setTotalStroke(groupUserTotalStroke + holeStrokeScore);
						groupUser.setTotalScore(groupUser.getTotalStroke());
						if (groupUser.getSquadSeq().equals(1)) {
							squad1Score += holeStrokeScore;
						} else {
							squad2Score += holeStrokeScore;
						}
						break;
					}
				}
			}
		}
		LehuoSquadScoreVo squadScoreVo = new LehuoSquadScoreVo();
		squadScoreVo.setGroup(group);
		squadScoreVo.setGroupUsers(listGroupUser);
		List<LehuoMatchGroupUser> squad1Users = new ArrayList<>();
		List<LehuoMatchGroupUser> squad2Users = new ArrayList<>();
		listGroupUser.forEach(item -> {
			if (item.getSquadSeq().equals(1)) {
				squad1Users.add(item);
			} else {
				squad2Users.add(item);
			}
		});
		squadScoreVo.setSquad1Users(squad1Users);
		squadScoreVo.setSquad2Users(squad2Users);
		squadScoreVo.setSquad1Seq(1);
		squadScoreVo.setSquad2Seq(2);
		squadScoreVo.setSquad1Score(new BigDecimal(squad1Score));
		squadScoreVo.setSquad2Score(new BigDecimal(squad2Score));
		// Fewer strokes win, so the margin is squad two minus squad one, matching
		// squadStrokeScore.
		Integer squad1WinScore = squad2Score - squad1Score;
		squadScoreVo.setSquad1WinScore(new BigDecimal(squad1WinScore));
		squadScoreVo.setSquad2WinScore(new BigDecimal(squad1WinScore * -1));
		if (squad1WinScore > 0) {
			squadScoreVo.setSquad1WinFlag(1);
			squadScoreVo.setSquad2WinFlag(-1);
		} else if (squad1WinScore < 0) {
			squadScoreVo.setSquad1WinFlag(-1);
			squadScoreVo.setSquad2WinFlag(1);
		} else {
			squadScoreVo.setSquad1WinFlag(0);
			squadScoreVo.setSquad2WinFlag(0);
		}
		return squadScoreVo;
	}

	/**
	 * 组团杆洞赛
	 * 
	 * @param lehuoGame
	 * @return
	 */
	@Override
	public LehuoSquadScoreVo gameSquadHoleScore(LehuoGame lehuoGame) {
		List<LehuoMatchGroupUser> listGroupUser = lehuoMatchGroupUserService.listByGroupId(lehuoGame.getGroupId());
		LehuoMatchGroup group = lehuoMatchGroupService.getById(lehuoGame.getGroupId());
		BigDecimal squad1Score = BigDecimal.ZERO;
		BigDecimal squad2Score = BigDecimal.ZERO;
		// Per-hole points from listSquadHoleScore_hole are summed; e.g. 10 holes won, 6 lost and 2
		// halved give 11 against 7 and a margin of 4.
		List<LehuoSquadScoreVo> listSquadScoreVo = listSquadHoleScore_hole(lehuoGame);
		if (ObjectUtil.isNotEmpty(listSquadScoreVo) && listSquadScoreVo.size() > 0) {
			for (LehuoSquadScoreVo holeSquadScoreVo : listSquadScoreVo) {
				BigDecimal holeSquad1Score = ObjectUtil.isNotEmpty(holeSquadScoreVo.getSquad1Score())
						? holeSquadScoreVo.getSquad1Score()
						: BigDecimal.ZERO;
				BigDecimal holeSquad2Score = ObjectUtil.isNotEmpty(holeSquadScoreVo.getSquad2Score())
						? holeSquadScoreVo.getSquad2Score()
						: BigDecimal.ZERO;
				squad1Score = squad1Score.add(holeSquad1Score);
				squad2Score = squad2Score.add(holeSquad2Score);
			}
		}
		LehuoSquadScoreVo squadScoreVo = new LehuoSquadScoreVo();
		squadScoreVo.setGroup(group);
		squadScoreVo.setGroupUsers(listGroupUser);
		List<LehuoMatchGroupUser> squad1Users = new ArrayList<>();
		List<LehuoMatchGroupUser> squad2Users = new ArrayList<>();
		// Squads are split by squadSeq, with any value other than 1 in squad two, while the
		// per-hole points only consider squads 1 and 2.
		listGroupUser.forEach(item -> {
			if (item.getSquadSeq().equals(1)) {
				squad1Users.add(item);
			} else {
				squad2Users.add(item);
			}
		});
		squadScoreVo.setSquad1Users(squad1Users);
		squadScoreVo.setSquad2Users(squad2Users);
		squadScoreVo.setSquad1Seq(1);
		squadScoreVo.setSquad2Seq(2);
		squadScoreVo.setSquad1Score(squad1Score);
		squadScoreVo.setSquad2Score(squad2Score);
		BigDecimal squad1WinScore = squad1Score.subtract(squad2Score);
		squadScoreVo.setSquad1WinScore(squad1WinScore);
		squadScoreVo.setSquad2WinScore(squad1WinScore.multiply(new BigDecimal(-1)));
		if (squad1WinScore.compareTo(BigDecimal.ZERO) == 1) {
			squadScoreVo.setSquad1WinFlag(1);
			squadScoreVo.setSquad2WinFlag(-1);
		} else if (squad1WinScore.compareTo(BigDecimal.ZERO) == -1) {
			squadScoreVo.setSquad1WinFlag(-1);
			squadScoreVo.setSquad2WinFlag(1);
		} else {
			squadScoreVo.setSquad1WinFlag(0);
			squadScoreVo.setSquad2WinFlag(0);
		}
		return squadScoreVo;
	}

	/**
	 * 小组杆洞赛成绩列表 逐洞
	 * 
	 * @param lehuoGame
	 * @return
	 */
	@Override
	public List<LehuoSquadScoreVo> listSquadHoleScore_hole(LehuoGame lehuoGame) {
		String gameId = lehuoGame.getId();
		String groupId = lehuoGame.getGroupId();
		LehuoMatchGroup group = lehuoMatchGroupService.getById(groupId);
		List<LehuoSquadScoreVo> lehuoSquadScoreVos = new ArrayList<>();
		// Holes come in score order; a hole with no score rows produces no entry, so the result
		// can be shorter than the hole list.
		List<LehuoGameHole> listGameHole = lehuoGameHoleService.getHolesOrderByScoreSeq(gameId);
		List<LehuoMatchGroupUser> listMatchGroupUser = lehuoMatchGroupUserService.listByGroupId(groupId);
		for (LehuoGameHole gameHole : listGameHole) {
			List<LehuoGameScore> listHoleScore = lehuoGameScoreService.listByGameIdAndHoleId(gameId,
					gameHole.getHoleId());
			if (ObjectUtil.isNotEmpty(listHoleScore) && listHoleScore.size() > 0) {
				LehuoSquadScoreVo squadScoreVo = new LehuoSquadScoreVo();
				squadScoreVo.setGroup(group);
				squadScoreVo.setSquad1Seq(1);
				squadScoreVo.setSquad2Seq(2);
				squadScoreVo.setGroupUsers(listMatchGroupUser);
				BigDecimal squad1Score = BigDecimal.ZERO;
				BigDecimal squad2Score = BigDecimal.ZERO;
				BigDecimal squad1WinScore = BigDecimal.ZERO;
				BigDecimal squad2WinScore = BigDecimal.ZERO;
				Integer squad1WinFlag = 0;
				Integer squad2WinFlag = 0;
				// 排序
				Collections.sort(listHoleScore, (a, b) -> {
					return a.getScore() - b.getScore();
				});
				// A squad with no score on this hole keeps this value, so it loses to any real
				// score, and if neither squad scored the hole is halved.
				Integer squad1Best = Integer.MAX_VALUE;
				Integer squad2Best = Integer.MAX_VALUE;
				for (LehuoGameScore gameScore : listHoleScore) {
					for (LehuoMatchGroupUser lehuoMatchGroupUser : listMatchGroupUser) {
						if (gameScore.getUserId().equals(lehuoMatchGroupUser.getUserId())) {
							// Only squads 1 and 2 take part here; members with any other squad
							// number are ignored.
							if (lehuoMatchGroupUser.getSquadSeq().equals(1)) {
								// Integer.MAX_VALUE stands for "not yet set", so only the first,
								// lowest score of each squad is kept.
								if (squad1Best == Integer.MAX_VALUE) {
									squad1Best = gameScore.getScore();
								}
							} else if (lehuoMatchGroupUser.getSquadSeq().equals(2)) {
								if (squad2Best == Integer.MAX_VALUE) {
									squad2Best = gameScore.getScore();
								}
							}
						}

					}
				}
				// Best balls are compared by value: equal halves the hole at 0.5 each, otherwise
				// the lower best ball takes 1 and the other 0; e.g. 4 against 5 gives squad one 1
				// with flag 1 and squad two 0 with flag -1.
				if (squad1Best.equals(squad2Best)) {
					// new BigDecimal(0.5) is exact because 0.5 has an exact binary form.
					squad1Score = new BigDecimal(0.5);
					squad2Score = new BigDecimal(0.5);
					// On a halved hole both win scores are 0.5 rather than a signed margin.
					squad1WinScore = new BigDecimal(0.5);
					squad2WinScore = new BigDecimal(0.5);
					squad1WinFlag = 0;
					squad2WinFlag = 0;
				} else if (squad1Best > squad2Best) {
					squad1Score = BigDecimal.ZERO;
					squad2Score = BigDecimal.ONE;
					squad1WinScore = BigDecimal.ZERO;
					squad2WinScore = BigDecimal.ONE;
					squad1WinFlag = -1;
					squad2WinFlag = 1;
				} else if (squad1Best < squad2Best) {
					squad1Score = BigDecimal.ONE;
					squad2Score = BigDecimal.ZERO;
					squad1WinScore = BigDecimal.ONE;
					squad2WinScore = BigDecimal.ZERO;
					squad1WinFlag = 1;
					squad2WinFlag = -1;
				}
				squadScoreVo.setSquad1Score(squad1Score);
				squadScoreVo.setSquad2Score(squad2Score);
				squadScoreVo.setSquad1WinScore(squad1WinScore);
				squadScoreVo.setSquad2WinScore(squad2WinScore);
				squadScoreVo.setSquad1WinFlag(squad1WinFlag);
				squadScoreVo.setSquad2WinFlag(squad2WinFlag);
				lehuoSquadScoreVos.add(squadScoreVo);
			}
		}

		return lehuoSquadScoreVos;
	}

	@Override
	public List<LehuoMatchUserRankVo> listRankStroke(String matchId) {
		// 所有比分分组
		List<LehuoGame> listGame = lehuoGameService.listByMatchId_gameAll(matchId);
		// Null when the match has no players; it is returned unchanged in that case if the match
		// also has no games.
		List<LehuoMatchUserRankVo> listUserVo = listMatchUserRankVoByMatchId(matchId);
		Integer gameCount = 0;
		if (ObjectUtil.isNotEmpty(listGame)) {
			// The average below divides by the number of games in the match, not by holes played.
			gameCount = listGame.size();
			List<LehuoGameScore> listGameScore = lehuoGameScoreService.listByMatchId_gameAll(matchId);
			List<LehuoMatchUserRankVo> listUser_GameOver = new ArrayList<>();
			List<LehuoMatchUserRankVo> listUser_GameNotOver = new ArrayList<>();
			if (ObjectUtil.isNotEmpty(listGameScore)) {
				for (LehuoGameScore gameScore : listGameScore) {
					for (LehuoMatchUserRankVo userRankVo : listUserVo) {
						if (gameScore.getUserId().equals(userRankVo.getUserId())) {
							if (StringUtils.isEmpty(userRankVo.getGameId())) {
								userRankVo.setGameId(gameScore.getGameId());
							}
							// Null strokes and handicaps count as 0 when summing, and the ranking
							// value totalScore is the running handicap total.
							Integer stroke1 = userRankVo.getTotalStroke() == null ? 0 : userRankVo.getTotalStroke();
							Integer stroke2 = gameScore.getScore() == null ? 0 : gameScore.getScore();
							userRankVo.setTotalStroke(stroke1 + stroke2);
							Integer handicap1 = userRankVo.getTotalHandicap() == null ? 0
									: userRankVo.getTotalHandicap();
							Integer handicap2 = gameScore.getHandicap() == null ? 0 : gameScore.getHandicap();
							userRankVo.setTotalHandicap(handicap1 + handicap2);

							Integer overHoleCount1 = userRankVo.getOverHoleCount() == null ? 0
									: userRankVo.getOverHoleCount();
							Integer overHoleCount2 = 1;
							userRankVo.setOverHoleCount(overHoleCount1 + overHoleCount2);
							userRankVo.setTotalScore(userRankVo.getTotalHandicap());
						}
					}
				}
				for (LehuoMatchUserRankVo userRankVo : listUserVo) {
					// A player with no strokes counts as not finished; every other player gets an
					// average, e.g. 180 strokes over 2 games gives 90.00, rounded half-up to two
					// places.
					if (userRankVo.getTotalStroke() == null || userRankVo.getTotalStroke() == 0) {
						userRankVo.setGameOverFlag(CommonConstant.NO);
						listUser_GameNotOver.add(userRankVo);
					} else {
						userRankVo.setGameOverFlag(CommonConstant.YES);
						// 平均杆
						Integer totalStroke = userRankVo.getTotalStroke();
						BigDecimal totalStrokeDecimal = new BigDecimal(totalStroke);
						BigDecimal gameCountDecimal = new BigDecimal(gameCount);
						userRankVo.setAvgStroke(totalStrokeDecimal.divide(gameCountDecimal, 2, BigDecimal.ROUND_HALF_UP));
						listUser_GameOver.add(userRankVo);
					}
				}
			}
			// Finished players are ordered by ascending total handicap, and unfinished players
			// follow in their listing order.
			Collections.sort(listUser_GameOver, (a1, b1) -> a1.getTotalHandicap() - b1.getTotalHandicap());
			listUser_GameOver.addAll(listUser_GameNotOver);
			return listUser_GameOver;
		}
		// With no games at all, every player is marked unfinished and returned in listing order.
		if (ObjectUtil.isNotEmpty(listUserVo) && listUserVo.size() > 0) {
			listUserVo.forEach(item -> {
				item.setGameOverFlag(CommonConstant.NO);
			});
		}
		return listUserVo;
	}

	/**
	 * 按积分从大到小排序
	 */
	@Override
	public List<LehuoMatchUserRankVo> listRank8421(String matchId) {
		// 所有比分分组
		List<LehuoGame> listGame = lehuoGameService.listByMatchId_gameAll(matchId);
		List<LehuoMatchUserRankVo> listUserVo = listMatchUserRankVoByMatchId(matchId);
		Integer gameCount = 0;
		if (ObjectUtil.isNotEmpty(listGame)) {
			gameCount = listGame.size();
			List<LehuoGameScore> listGameScore = lehuoGameScoreService.listByMatchId_gameAll(matchId);
			List<LehuoMatchUserRankVo> listUser_GameOver = new ArrayList<>();
			List<LehuoMatchUserRankVo> listUser_GameNotOver = new ArrayList<>();
			if (ObjectUtil.isNotEmpty(listGameScore)) {
				for (LehuoGameScore gameScore : listGameScore) {
					for (LehuoMatchUserRankVo userRankVo : listUserVo) {
						if (gameScore.getUserId().equals(userRankVo.getUserId())) {
							// gameId is overwritten on every matching row, so it ends as the game
							// of the last score row processed.
							String gameId = gameScore.getGameId();
							userRankVo.setGameId(gameId);
							Integer curScore8421 = lehuoCalculatePkPointService.calPlayer8421Score(gameScore);
							Integer curStroke = gameScore.getScore();
							Integer curParStroke = gameScore.getPar();
							// Strokes over par for the hole, e.g. 5 on a par 4 adds 1; these sums
							// are reported but do not affect the order.
							Integer curPlusStroke = curStroke - curParStroke;
							Integer curOverHoleCount = 1;
							Integer cumulativeScore8421 = userRankVo.getTotal8421() == null ? 0
									: userRankVo.getTotal8421();
							Integer cumulativeStroke = userRankVo.getTotalStroke() == null ? 0
									: userRankVo.getTotalStroke();
							Integer cumulativeParStroke = userRankVo.getTotalParStroke() == null ? 0
									: userRankVo.getTotalParStroke();
							Integer cumulativePlusStroke = userRankVo.getTotalPlusStroke() == null ? 0
									: userRankVo.getTotalPlusStroke();
							Integer cumulativeOverHoleCount = userRankVo.getOverHoleCount() == null ? 0
									: userRankVo.getOverHoleCount();
							cumulativeScore8421 += curScore8421;
							cumulativeStroke += curStroke;
							cumulativeParStroke += curParStroke;
							cumulativePlusStroke += curPlusStroke;
							cumulativeOverHoleCount += curOverHoleCount;
							userRankVo.setTotal8421(cumulativeScore8421);
							userRankVo.setTotalScore(userRankVo.getTotal8421());
							userRankVo.setTotalStroke(cumulativeStroke);
							userRankVo.setTotalParStroke(cumulativeParStroke);
							userRankVo.setTotalPlusStroke(cumulativePlusStroke);
							userRankVo.setOverHoleCount(cumulativeOverHoleCount);
						}
					}
				}
			}
			for (LehuoMatchUserRankVo userRankVo : listUserVo) {
				// Only a positive 8421 total counts as finished; zero or no total leaves the
				// player unfinished.
				if (userRankVo.getTotal8421() == null || userRankVo.getTotal8421() <= 0) {
					userRankVo.setGameOverFlag(CommonConstant.NO);
					listUser_GameNotOver.add(userRankVo);
				} else {
					userRankVo.setGameOverFlag(CommonConstant.YES);
					listUser_GameOver.add(userRankVo);
				}
			}
			// Descending by 8421 total, so the most points rank first; unfinished players follow
			// in listing order.
			Collections.sort(listUser_GameOver, (a, b) -> b.getTotal8421() - a.getTotal8421());
			listUser_GameOver.addAll(listUser_GameNotOver);
			return listUser_GameOver;
		}
		// With no games, every player is marked unfinished and the list is returned unsorted.
		if (ObjectUtil.isNotEmpty(listUserVo) && listUserVo.size() > 0) {
			listUserVo.forEach(item -> {
				item.setGameOverFlag(CommonConstant.NO);
			});
		}
		return listUserVo;
	}

	/**
	 * 比赛球员排名列表
	 * 
	 * @param matchId
	 * @return
	 */
	@Override
	public List<LehuoMatchUserRankVo> listMatchUserRankVoByMatchId(String matchId) {
		List<LehuoMatchUser> list = lehuoMatchUserService.listByMatchId(matchId);
		// Returns null instead of an empty list when the match has no players.
		if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
			List<LehuoMatchUserRankVo> listUserVo = new ArrayList<>();
			for (LehuoMatchUser matchUser : list) {
				LehuoMatchUserRankVo userRankVo = new LehuoMatchUserRankVo();
				userRankVo.setMatchUser(matchUser);
				// A missing user or empty nickname falls back to a fixed default display name, and
				// a missing user gives an empty avatar, so rows are built even for players without
				// a loaded user.
				String remarkName = ObjectUtil.isEmpty(matchUser.getUser()) ? ""
						: matchUser.getUser().getNickname();
				userRankVo.setRemarkName(StringUtils.isNotEmpty(remarkName) ? remarkName : "微信用户");
				userRankVo.setUserId(matchUser.getUserId());
				userRankVo.setAvatar(ObjectUtil.isEmpty(matchUser.getUser()) ? "" : matchUser.getUser().getAvatar());
				userRankVo.setColor(matchUser.getColor());
				userRankVo.setSquadSeq(matchUser.getSquadSeq());
				listUserVo.add(userRankVo);

			}
			return listUserVo;
		}
		return null;

	}

}
