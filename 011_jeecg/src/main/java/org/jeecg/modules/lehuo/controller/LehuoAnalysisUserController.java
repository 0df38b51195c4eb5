/*
 * Serves per-user golf statistics over HTTP, built from game participation rows, games, scores, PK
 * records, PK templates and courses. Most endpoints follow the same pipeline: load the user's
 * participation rows, narrow them to games by status and begin-time window, fetch scores,
 * participants and courses for those game ids, then aggregate in memory into a map wrapped in a
 * Result. The injected services are the only shared state between requests. generateUserScore only
 * accumulates opponent balances into a map that yearPk creates for each call and then reads.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.base.Joiner;

import io.swagger.annotations.Api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IntSummaryStatistics;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.LBSUtil;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoCourse;
import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoGamePk;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;
import org.jeecg.modules.lehuo.entity.LehuoPkTemp;
import org.jeecg.modules.lehuo.service.ILehuoCourseFairwayService;
import org.jeecg.modules.lehuo.service.ILehuoCourseService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkService;
import org.jeecg.modules.lehuo.service.ILehuoGameScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoGameUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoPkTempService;
import org.jeecg.modules.lehuo.service.ILehuoTeamUserService;
import org.jeecg.modules.lehuo.vo.LehuoUserHandicapVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 球场表
 */
@Api(tags = "球场表")
@RestController
@RequestMapping("/lehuo/analysis/user")
public class LehuoAnalysisUserController extends JeecgController<LehuoCourse, ILehuoCourseService> {

	private static final Logger log = LoggerFactory.getLogger(LehuoAnalysisUserController.class);

	@Autowired
	private ILehuoCourseService lehuoCourseService;
	@Autowired
	private ILehuoCourseFairwayService lehuoFairwayService;
	@Autowired
	private ILehuoGameService lehuoGameService;
	@Autowired
	private ILehuoMatchService lehuoMatchService;
	@Autowired
	private ILehuoTeamUserService lehuoTeamUserService;
	@Autowired
	private ISysBaseAPI sysBaseAPI;
	@Autowired
	private ILehuoGameUserService lehuoGameUserService;
	@Autowired
	private ILehuoGameScoreService lehuoGameScoreService;
	@Autowired
	private ILehuoGamePkService lehuoGamePkService;
	@Autowired
	private ILehuoPkTempService lehuoPkTempService;
	@Autowired
	private LBSUtil lbsUtil;

	private String unSetName = "未设定";
	
	/**
	 * 最近玩伴
	 *  
	 * @param userId
	 * @return
	 */
	@RequestMapping(value = "/recentGameUsers", method = RequestMethod.GET)
	public Result<?> recentGameUsers(String userId) {
		// 查找自己参加过的20个比赛记录
		LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<LehuoGameUser>();
		// The user's participation rows are limited to the 20 newest by create time. last()
		// appends its raw SQL to the end of the statement, so the limit follows the ORDER BY even
		// though it is added before orderByDesc.
		wrapperGameUser.eq(LehuoGameUser::getUserId, userId);
		wrapperGameUser.last("limit 20");
		wrapperGameUser.orderByDesc(LehuoGameUser::getCreateTime);
		List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapperGameUser);
		// 查找这些比赛，已结束或已开始的
		List<String> listGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
		// With no participation rows the method returns an OK result without data. This also keeps
		// the in() filter below from being built over an empty id list.
		if (ObjectUtil.isEmpty(listGameId) || listGameId.size() == 0) {
			return Result.OK();
		}
		LambdaQueryWrapper<LehuoGame> wrapperGame = new LambdaQueryWrapper<LehuoGame>();
		wrapperGame.in(LehuoGame::getId, listGameId);
		// Only games whose status is over or going qualify, and only the 5 with the latest begin
		// time are kept, so at most 5 games feed the partner list.
		wrapperGame.in(LehuoGame::getStatus, Arrays.asList(LehuoConstant.GAME_STATUS_OVER, LehuoConstant.GAME_STATUS_GOING));
		wrapperGame.last("limit 5");
		wrapperGame.orderByDesc(LehuoGame::getBeginTime);
		List<LehuoGame> listGame = lehuoGameService.list(wrapperGame);
		if (ObjectUtil.isEmpty(listGame) || listGame.size() == 0) {
			return Result.OK();
		}
		// 找这些比赛中的玩家
		List<String> listOverGameId = listGame.stream().map(LehuoGame::getId).collect(Collectors.toList());
		// All participants of those games are loaded newest first, which decides which row is seen
		// first for each partner in the loop below.
		LambdaQueryWrapper<LehuoGameUser> wrapperGameUser2 = new LambdaQueryWrapper<LehuoGameUser>();
		wrapperGameUser2.in(LehuoGameUser::getGameId, listOverGameId);
		// Excluding the requesting user here means every remaining row belongs to a partner.
		wrapperGameUser2.ne(LehuoGameUser::getUserId, userId);//除自己外的其他人
		wrapperGameUser2.orderByDesc(LehuoGameUser::getCreateTime);
		List<LehuoGameUser> listGameUser2 = lehuoGameUserService.list(wrapperGameUser2);
		// 最终需要返回的用户列表
		List<LoginUser> listLoginUser = new ArrayList<LoginUser>();
		// Parallel id list used only to de-duplicate partners, so someone who shared several of
		// the games appears once.
		List<String> listLoginUserId = new ArrayList<String>();
		// 遍历用户
		for (LehuoGameUser gameUser : listGameUser2) {
			// A null row is swapped for an empty object so the getter calls below cannot throw on
			// it.
			if (ObjectUtil.isEmpty(gameUser)) {
				gameUser = new LehuoGameUser();
			}
			// Because rows arrive newest first, the first row kept for each partner carries that
			// partner's most recent join time.
			if (!listLoginUserId.contains(gameUser.getUserId())) {
				LoginUser user = sysBaseAPI.getUserById(gameUser.getUserId());
				// When the user lookup finds nothing, an empty LoginUser still takes the slot, so
				// every distinct partner id yields one entry.
				if (ObjectUtil.isEmpty(user)) {
					user = new LoginUser();
				}
				listLoginUser.add(user);
				// The returned user's createTime is overwritten with the participation row's
				// create time, and the sort below orders by that value, not by account creation.
				user.setCreateTime(gameUser.getCreateTime());
				listLoginUserId.add(gameUser.getUserId());
			}
		}
		// 给用户排序，倒叙
		Collections.sort(listLoginUser, (a, b) -> {
			if (a.getCreateTime().before(b.getCreateTime())) {
				return 1;
			} else {
				return -1;
			}
		});

		return Result.OK(listLoginUser);
	}

	/**
	 * 球员杆数差计算
	 *  
	 * @param userId 用户id
	 * @param type   计算的时间段：1个月:month1,6个月：month6,12个月:month12,全部：all
	 * @return
	 */
	@RequestMapping(value = "/handicap", method = RequestMethod.GET)
	public Result<?> handicap(String userId, String type) {
		// 找到比赛的起始时间和结束时间
		String beginTime = "";
		String endTime = "";
		Integer limit = null;
		// Types other than month1, month6 and month12, including all and null, leave both bounds
		// as empty strings and the limit null, and pass them to the service as they are.
		if ("all".equals(type)) {
			// 查询全部的话使用默认的时间和limit
		} else {
			if ("month1".equals(type)) {
				// The upper bound is tomorrow's date and the lower bound is the same day one month
				// back, both formatted as yyyy-MM-dd with no time part. The month6 and month12
				// branches differ only in the month offset.
				endTime = DateUtil.offsetDay(DateUtil.date(), 1).toString("yyyy-MM-dd");
				beginTime = DateUtil.offsetMonth(DateUtil.date(), -1).toString("yyyy-MM-dd");
			} else if ("month6".equals(type)) {
				endTime = DateUtil.offsetDay(DateUtil.date(), 1).toString("yyyy-MM-dd");
				beginTime = DateUtil.offsetMonth(DateUtil.date(), -6).toString("yyyy-MM-dd");
			} else if ("month12".equals(type)) {
				endTime = DateUtil.offsetDay(DateUtil.date(), 1).toString("yyyy-MM-dd");
				beginTime = DateUtil.offsetMonth(DateUtil.date(), -12).toString("yyyy-MM-dd");
			}
		}
		// The tee argument is passed as null here. A missing result is replaced by an empty view
		// object, so the response always carries a handicap key.
		LehuoUserHandicapVo handicapVo = lehuoGameService.getHandicapByUserAndTee(userId, null, beginTime, endTime,
				limit);
		if (ObjectUtil.isEmpty(handicapVo)) {
			handicapVo = new LehuoUserHandicapVo();
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("handicap", handicapVo);
		return Result.OK(result);
	}

	/**
	 * 阶段总结
	 * @param userId 用户ID
	 * @param beginTime 开始时间
	 * @param endTime 结束时间
	 * @param rule 比赛规则
	 * @param tee 开球处。不传忽略
	 * @return
	 */
	@RequestMapping(value = "/stageSumUp", method = RequestMethod.GET)
	public Result<?> stageSumUp(String userId,
								@DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") DateTime beginTime,
								@DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") DateTime endTime,
								Integer rule,
								String tee) {
		// 校验
		if (StringUtils.isEmpty(userId)) {
			return Result.error("用户ID不能为空");
		}
		// The user is loaded up front both to reject unknown ids and to return the profile in the
		// result map.
		LoginUser user = sysBaseAPI.getUserById(userId);
		if (ObjectUtil.isEmpty(user)) {
			return Result.error("用户已失效");
		}
		// 找自己参与的比赛记录
		LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<LehuoGameUser>();
		wrapperGameUser.eq(LehuoGameUser::getUserId, userId);
		// beginTime is required here because it is dereferenced. It is formatted, reparsed and
		// moved back three months. Participation is filtered by create time while games are
		// filtered by begin time below, so a game joined up to three months before the window that
		// begins inside it is still found.
		Date lookbackBeginDate = DateUtil.date(DateUtil.parse(beginTime.toString("yyyy-MM-dd HH:mm:ss"))).offset(DateField.MONTH, -3);
		wrapperGameUser.ge(LehuoGameUser::getCreateTime, lookbackBeginDate);//往前推三个月的参与记录都要找出来
		// rule and tee are optional and narrow only the participation rows, so they decide which
		// games are considered at all.
		if (rule != null) {
			wrapperGameUser.eq(LehuoGameUser::getRule, rule);
		}
		if (StringUtils.isNotEmpty(tee)) {
			wrapperGameUser.eq(LehuoGameUser::getTee, tee);
		}
		List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapperGameUser);
		// No matching participation ends the request with an OK result that has no data.
		if (ObjectUtil.isEmpty(listGameUser) || listGameUser.size() <= 0) {
			return Result.OK();
		}
		List<String> listGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
		// 找这些比赛中的已结束的比赛且在筛选时间范围内的
		LambdaQueryWrapper<LehuoGame> wrapperGame = new LambdaQueryWrapper<LehuoGame>();
		wrapperGame.in(LehuoGame::getId, listGameId);
		// Only games that are over and whose begin time lies between beginTime and endTime
		// inclusive count. Their number becomes the divisor for every average below.
		wrapperGame.eq(LehuoGame::getStatus, LehuoConstant.GAME_STATUS_OVER);
		wrapperGame.ge(LehuoGame::getBeginTime, beginTime);
		wrapperGame.le(LehuoGame::getBeginTime, endTime);
		List<LehuoGame> listGame = lehuoGameService.list(wrapperGame);
		Integer countGame = listGame.size();
		// Returning here before any BigDecimal division keeps countGame from being zero, since
		// dividing by zero would throw ArithmeticException.
		if (ObjectUtil.isEmpty(listGame)) {
			return Result.OK();
		}
		List<String> listOverGameId = listGame.stream().map(LehuoGame::getId).collect(Collectors.toList());
		LambdaQueryWrapper<LehuoGameScore> wrapperGameScore = new LambdaQueryWrapper<LehuoGameScore>();
		wrapperGameScore.in(LehuoGameScore::getGameId, listOverGameId);
		// Only the requesting user's score rows are loaded. Each row carries its own par and
		// score, and rows are later summed per game into a round total.
		wrapperGameScore.eq(LehuoGameScore::getUserId, userId);
		List<LehuoGameScore> listGameScore = lehuoGameScoreService.list(wrapperGameScore);

		// 参与的球友数量：已结束且在范围内的比赛的所有用户
		LambdaQueryWrapper<LehuoGameUser> wrapperGameUser2 = new LambdaQueryWrapper<LehuoGameUser>();
		wrapperGameUser2.in(LehuoGameUser::getGameId, listOverGameId);
		List<LehuoGameUser> listGameUser2 = lehuoGameUserService.list(wrapperGameUser2);
		// Grouping every participant of the selected games by user id gives one key per distinct
		// player. Subtracting one removes the requesting user, who is always present because the
		// games came from their own rows. Example: games with players me, A, B and me, A, C give
		// keys me, A, B, C, so countFriend is 3.
		Map<String, List<LehuoGameUser>> mapGameUser = listGameUser2.stream()
				.collect(Collectors.groupingBy(LehuoGameUser::getUserId));
		Integer countFriend = mapGameUser.size() - 1;

		// Birdie（小鸟球），Eagle（老鹰球），Par球，双Bogey球的数量 和 平均数
		Integer countBird = 0;
		Integer countEagle = 0;
		Integer countPar = 0;
		Integer countDoublePar = 0;
		// 遍历成绩 计算
		for (LehuoGameScore lehuoGameScore : listGameScore) {
			Integer par = lehuoGameScore.getPar();//标准杆
			Integer stroke = lehuoGameScore.getScore();//实际杆
			// The difference is classified as follows: 0 is par, -1 is birdie, -2 or lower is
			// eagle, and +2 or higher falls in the double-bogey bucket. Exactly +1 lands in no
			// counter. Example: par 4 with score 6 gives +2, so countDoublePar grows by one.
			Integer handicap = stroke - par;//差
			if (handicap == 0) {
				countPar++;
			} else if (handicap == -1) {//比par小一杆
				countBird++;
			} else if (handicap <= -2) {//比par小两杆或更多
				countEagle++;
			} else if (handicap >= 2) {
				countDoublePar++;
			}
		}
		// Per-game averages keep one decimal place, rounding half up. Example: 7 birdies over 3
		// games gives 7/3 = 2.33, reported as 2.3.
		BigDecimal avgBird = new BigDecimal(countBird).divide(new BigDecimal(countGame), 1, BigDecimal.ROUND_HALF_UP);
		BigDecimal avgEagle = new BigDecimal(countEagle).divide(new BigDecimal(countGame), 1, BigDecimal.ROUND_HALF_UP);
		BigDecimal avgPar = new BigDecimal(countPar).divide(new BigDecimal(countGame), 1, BigDecimal.ROUND_HALF_UP);
		BigDecimal avgDoublePar = new BigDecimal(countDoublePar).divide(new BigDecimal(countGame), 1, BigDecimal.ROUND_HALF_UP);

		// 杆数分布60.70.80.90.100以上各有多少次 小于70杆 大于等于100 大于等于70小于80 大于等于80小于90 大于等于90小于100
		// 平均总杆数、
		// 最佳总杆数及该比赛、
		// 最差总杆数及该比赛
		Map<String, List<LehuoGameScore>> mapGameScore = listGameScore.stream()
				.collect(Collectors.groupingBy(LehuoGameScore::getGameId));

		Integer totalStroke = 0;
		Integer stroke60 = 0;
		Integer stroke70 = 0;
		Integer stroke80 = 0;
		Integer stroke90 = 0;
		Integer stroke100 = 0;
		Integer bestScore = null;
		List<String> listBestScoreGameId = null;
		Integer worstScore = null;
		List<String> listWorstScoreGameId = null;
		// Each key is one game in which the user has score rows. A finished game without score
		// rows never enters this loop but still counts in countGame.
		for (String key : mapGameScore.keySet()) {
			List<LehuoGameScore> listScore = mapGameScore.get(key);
			IntSummaryStatistics summaryStatistics = listScore.stream().mapToInt(LehuoGameScore::getScore).summaryStatistics();
			// The summed long is converted to Integer for the bucket and best/worst comparisons
			// that follow.
			Integer thisGameTotalStroke = Convert.toInt(summaryStatistics.getSum()); //本场比赛总杆

			// Buckets are half-open ranges: below 70 (so any lower total too), 70–79, 80–89,
			// 90–99, and 100 or more. Example: a total of 84 increments stroke80.
			if (thisGameTotalStroke < 70) {
				stroke60++;
			} else if (thisGameTotalStroke >= 70 && thisGameTotalStroke < 80) {
				stroke70++;
			} else if (thisGameTotalStroke >= 80 && thisGameTotalStroke < 90) {
				stroke80++;
			} else if (thisGameTotalStroke >= 90 && thisGameTotalStroke < 100) {
				stroke90++;
			} else if (thisGameTotalStroke >= 100) {
				stroke100++;
			}

			// Best means the lowest total. A strictly lower total starts a new id list, and an
			// equal total appends to it. Example: totals 88, 85, 85 give bestScore 85 with two
			// game ids.
			if (bestScore == null || bestScore > thisGameTotalStroke) {
				bestScore = thisGameTotalStroke;
				listBestScoreGameId = new ArrayList<String>();
				listBestScoreGameId.add(key);
			} else if (bestScore.equals(thisGameTotalStroke)) {
				listBestScoreGameId.add(key);
			}

			// Worst mirrors best with the highest total, so when there is only one game both lists
			// hold the same id.
			if (worstScore == null || worstScore < thisGameTotalStroke) {
				worstScore = thisGameTotalStroke;
				listWorstScoreGameId = new ArrayList<String>();
				listWorstScoreGameId.add(key);
			} else if (worstScore.equals(thisGameTotalStroke)) {
				listWorstScoreGameId.add(key);
			}

			totalStroke += thisGameTotalStroke;
		}

		// Average round total uses countGame as divisor, so finished games with no score rows add
		// zero to the sum but still count. Example: totals 85, 88 and 92 over 3 games give 265/3 =
		// 88.3.
		BigDecimal avgStroke = new BigDecimal(totalStroke).divide(new BigDecimal(countGame), 1, BigDecimal.ROUND_HALF_UP);
		List<LehuoGame> bestScoreGames = new ArrayList<LehuoGame>();
		List<LehuoGame> worstScoreGames = new ArrayList<LehuoGame>();

		// Game ids are resolved back to the loaded game objects in the order of listGame. Several
		// games can land in each list when totals tie.
		for (LehuoGame lehuoGame : listGame) {
			if (ObjectUtil.isNotEmpty(listBestScoreGameId) && listBestScoreGameId.contains(lehuoGame.getId())) {
				bestScoreGames.add(lehuoGame);
			}
			if (ObjectUtil.isNotEmpty(listWorstScoreGameId) && listWorstScoreGameId.contains(lehuoGame.getId())) {
				worstScoreGames.add(lehuoGame);
			}
		}
		Integer countCourse = 0;// 参与的球场数量
		// Courses are loaded only when at least one game had score rows, which is when both lists
		// are non-empty. Otherwise countCourse stays 0. The in() query returns each course once,
		// so a course played twice counts once.
		if (bestScoreGames.size() > 0 && worstScoreGames.size() > 0) {
			List<String> listCourseId = listGame.stream().map(LehuoGame::getCourseId).collect(Collectors.toList());
			LambdaQueryWrapper<LehuoCourse> wrapperCourse = new LambdaQueryWrapper<LehuoCourse>();
			wrapperCourse.in(LehuoCourse::getId, listCourseId);
			List<LehuoCourse> listCourse = lehuoCourseService.list(wrapperCourse);
			countCourse = listCourse.size();
			// Courses are keyed by id so each selected game can be linked to its course object. A
			// game whose course was not found gets null.
			Map<String, LehuoCourse> mapCourse = listCourse.stream()
					.collect(Collectors.toMap(LehuoCourse::getId, a -> a));
			if (bestScoreGames.size() > 0) {
				for (LehuoGame bestScoreGame : bestScoreGames) {
					// setCourse fills the game entity only for the response; nothing is saved.
					bestScoreGame.setCourse(mapCourse.get(bestScoreGame.getCourseId()));
				}
			}
			if (worstScoreGames.size() > 0) {
				for (LehuoGame worstScoreGame : worstScoreGames) {
					worstScoreGame.setCourse(mapCourse.get(worstScoreGame.getCourseId()));
				}
			}
		}

		// 结果
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("user", user);//用户信息
		map.put("countGame", countGame);//比赛数
		map.put("avgStroke", avgStroke);//平均杆
		map.put("countCourse", countCourse);//打过的球场数
		map.put("countFriend", countFriend);//打球朋友数
		// 杆数分布
		map.put("stroke60", stroke60);// 小于70杆 次数
		map.put("stroke70", stroke70);// 大于等于70 小于80 
		map.put("stroke80", stroke80);
		map.put("stroke90", stroke90);
		map.put("stroke100", stroke100);// 大于等于100
		map.put("bestScore", bestScore);// 最佳
		map.put("bestScoreGames", bestScoreGames);
		map.put("worstScore", worstScore);// 最差
		map.put("worstScoreGames", worstScoreGames);
		// Birdie（小鸟球），Eagle（老鹰球），Par球，双Bogey球的数量
		map.put("countBird", countBird);// 小鸟球
		map.put("countEagle", countEagle);// 老鹰球
		map.put("countPar", countPar);// par球
		map.put("countDoublePar", countDoublePar);// 双Bogey
		// 每场比赛的平均数
		map.put("avgBird", avgBird);// 小鸟球
		map.put("avgEagle", avgEagle);// 老鹰球
		map.put("avgPar", avgPar);// par球
		map.put("avgDoublePar", avgDoublePar);// 双Bogey

		return Result.OK(map);
	}

	/**
	 * 球印
	 *  
	 * @param userId
	 * @return
	 */
	@RequestMapping(value = "/foot", method = RequestMethod.GET)
	public Result<?> foot(String userId) {
		// 校验
		if (StringUtils.isEmpty(userId)) {
			return Result.error("用户ID不能为空");
		}
		LoginUser user = sysBaseAPI.getUserById(userId);
		if (ObjectUtil.isEmpty(user)) {
			return Result.error("用户已失效");
		}
		// 结果
		Map<String, Object> result = new HashMap<String, Object>();
		// 打球天数（根据用户信息中的创建时间计算）
		Long days = DateUtil.between(DateUtil.date(), user.getCreateTime(), DateUnit.DAY);
		result.put("days", days);
		// 参与的比赛
		LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<LehuoGameUser>();
		wrapperGameUser.eq(LehuoGameUser::getUserId, userId);
		// All of the user's participation rows are taken, with no time window.
		List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapperGameUser);
		// 参与的比赛见过的球场数量、城市数量、国家数量
		if (ObjectUtil.isNotEmpty(listGameUser) && listGameUser.size() > 0) {
			List<String> listGameId = listGameUser.stream().map(LehuoGameUser::getGameId)
					.collect(Collectors.toList());
			LambdaQueryWrapper<LehuoGame> wrapperGame = new LambdaQueryWrapper<LehuoGame>();
			wrapperGame.in(LehuoGame::getId, listGameId);
			wrapperGame.eq(LehuoGame::getStatus, LehuoConstant.GAME_STATUS_OVER);
			List<LehuoGame> listGame = lehuoGameService.list(wrapperGame);

			// 见证的比赛数
			result.put("countGame", listGame.size());
			if (listGame.isEmpty()) {
				return Result.OK(result);
			}

			List<String> listCourseId = listGame.stream().map(LehuoGame::getCourseId).collect(Collectors.toList());
			LambdaQueryWrapper<LehuoCourse> wrapperCourse = new LambdaQueryWrapper<LehuoCourse>();
			wrapperCourse.in(LehuoCourse::getId, listCourseId);
			List<LehuoCourse> listCourse = lehuoCourseService.list(wrapperCourse);
			// 遍历球场 为空则给默认的数据
			for (LehuoCourse course : listCourse) {
				if (StringUtils.isEmpty(course.getCityId())) {
					course.setCityId("1");
				}
				if (StringUtils.isEmpty(course.getCountryId())) {
					course.setCountryId("1");
				}
			}
			Map<String, List<LehuoCourse>> mapCourseCity = listCourse.stream()
					.collect(Collectors.groupingBy(LehuoCourse::getCityId));
			Map<String, List<LehuoCourse>> mapCourseNation = listCourse.stream()
					.collect(Collectors.groupingBy(LehuoCourse::getCountryId));

			// 见证的球场数
			result.put("countCourse", listCourse.size());
			// 见证的城市数
			result.put("countCity", mapCourseCity.size());
			// 见证的国家数
			result.put("countNation", mapCourseNation.size());

			// 参与的球友数量：已结束的比赛的所有用户
			List<String> listOverGameId = listGame.stream().map(LehuoGame::getId).collect(Collectors.toList());
			LambdaQueryWrapper<LehuoGameScore> wrapperGameScore = new LambdaQueryWrapper<LehuoGameScore>();
			wrapperGameScore.in(LehuoGameScore::getGameId, listOverGameId);
			wrapperGameScore.eq(LehuoGameScore::getUserId, userId);
			List<LehuoGameScore> listGameScore = lehuoGameScoreService.list(wrapperGameScore);

			LambdaQueryWrapper<LehuoGameUser> wrapperGameUser2 = new LambdaQueryWrapper<LehuoGameUser>();
			wrapperGameUser2.in(LehuoGameUser::getGameId, listOverGameId);
			List<LehuoGameUser> listGameUser2 = lehuoGameUserService.list(wrapperGameUser2);
			Map<String, List<LehuoGameUser>> mapGameUser = listGameUser2.stream()
					.collect(Collectors.groupingBy(LehuoGameUser::getUserId));
			// Same distinct-participant count as in stageSumUp, here over every finished game the
			// user joined.
			Integer countFriend = mapGameUser.size() - 1;

			// 一起打球的球友数量和最佳球友
			Integer countBestFriendGame = 0;
			String bestFriendUserId = "";
			// The best friend is the partner with the most participation rows across these games.
			// A strictly greater count is needed to replace the current choice, so ties keep the
			// partner met first in HashMap iteration order. countBestFriendGame stays 0 when there
			// are no partners.
			for (String key : mapGameUser.keySet()) {
				if (!key.equals(user.getId())) {
					List<LehuoGameUser> list = mapGameUser.get(key);
					if (list.size() > countBestFriendGame) {
						bestFriendUserId = key;
						countBestFriendGame = list.size();
					}
				}
			}
			// This is one extra user lookup for the chosen partner, made even when no partner was
			// found.
			LoginUser bestFriend = sysBaseAPI.getUserById(bestFriendUserId);
			// 查询球友信息
			result.put("bestFriend", bestFriend);
			result.put("countBestFriendGame", countBestFriendGame);// 约球场数

			// Birdie（小鸟球），Eagle（老鹰球），Par球，双Bogey球的数量
			Integer countBird = 0;
			Integer countEagle = 0;
			Integer countPar = 0;
			Integer countDoublePar = 0;
			// 遍历成绩 计算
			for (LehuoGameScore lehuoGameScore : listGameScore) {
				Integer par = lehuoGameScore.getPar();//标准杆
				Integer stroke = lehuoGameScore.getScore();//实际杆
				Integer handicap = stroke - par;//差
				if (handicap == 0) {
					countPar++;
				} else if (handicap == -1) {//比par小一杆
					countBird++;
				} else if (handicap <= -2) {//比par小两杆或更多
					countEagle++;
				} else if (handicap >= 2) {
					countDoublePar++;
				}
			}

			// 平均总杆数、
			// 最佳总杆数及该比赛、 
			// 最差总杆数及该比赛

			Map<String, List<LehuoGameScore>> mapGameScore = listGameScore.stream()
					.collect(Collectors.groupingBy(LehuoGameScore::getGameId));

			Integer totalStroke = 0;
			Integer stroke60 = 0;
			Integer stroke70 = 0;
			Integer stroke80 = 0;
			Integer stroke90 = 0;
			Integer stroke100 = 0;
			Integer bestScore = null;
			List<String> listBestScoreGameId = null;
			Integer worstScore = null;
			List<String> listWorstScoreGameId = null;
			// Same per-game totals, buckets and best/worst tracking as in stageSumUp, applied to
			// every finished game the user joined.
			for (String key : mapGameScore.keySet()) {
				List<LehuoGameScore> listScore = mapGameScore.get(key);
				IntSummaryStatistics summaryStatistics = listScore.stream().mapToInt(LehuoGameScore::getScore)
						.summaryStatistics();
				Integer thisGameTotalStroke = Convert.toInt(summaryStatistics.getSum()); //本场比赛总杆

				if (thisGameTotalStroke < 70) {
					stroke60++;
				} else if (thisGameTotalStroke >= 70 && thisGameTotalStroke < 80) {
					stroke70++;
				} else if (thisGameTotalStroke >= 80 && thisGameTotalStroke < 90) {
					stroke80++;
				} else if (thisGameTotalStroke >= 90 && thisGameTotalStroke < 100) {
					stroke90++;
				} else if (thisGameTotalStroke >= 100) {
					stroke100++;
				}

				if (bestScore == null || bestScore > thisGameTotalStroke) {// 第一次取最佳杆，直接放进去
					bestScore = thisGameTotalStroke;
					listBestScoreGameId = new ArrayList<String>();
					listBestScoreGameId.add(key);
				} else if (bestScore.equals(thisGameTotalStroke)) {
					listBestScoreGameId.add(key);
				}

				if (worstScore == null || worstScore < thisGameTotalStroke) {// 第一次取最差杆，直接放进去
					worstScore = thisGameTotalStroke;
					listWorstScoreGameId = new ArrayList<String>();
					listWorstScoreGameId.add(key);
				} else if (worstScore.equals(thisGameTotalStroke)) {
					listWorstScoreGameId.add(key);
				}

				totalStroke += thisGameTotalStroke;
			}

			// The earlier early return ensures listGame is non-empty, so this division cannot be
			// by zero. Games without the user's scores add nothing to the numerator.
			BigDecimal avgStroke = new BigDecimal(totalStroke).divide(new BigDecimal(listGame.size()), 1,
					BigDecimal.ROUND_HALF_UP);//平均杆

			List<LehuoGame> bestScoreGames = new ArrayList<LehuoGame>();
			List<LehuoGame> worstScoreGames = new ArrayList<LehuoGame>();
			for (LehuoGame lehuoGame : listGame) {
				if (ObjectUtil.isNotEmpty(listBestScoreGameId) && listBestScoreGameId.contains(lehuoGame.getId())) {
					bestScoreGames.add(lehuoGame);
				}
				if (ObjectUtil.isNotEmpty(listWorstScoreGameId) && listWorstScoreGameId.contains(lehuoGame.getId())) {
					worstScoreGames.add(lehuoGame);
				}
			}
			Integer countCourse = 0;// 参与的球场数量
			// This reuses the course list fetched above instead of querying again, so attached
			// courses carry any defaulted city and country ids. The local countCourse here is not
			// put in the result.
			if (bestScoreGames.size() > 0 && worstScoreGames.size() > 0) {
				countCourse = listCourse.size();
				Map<String, LehuoCourse> mapCourse = listCourse.stream()
						.collect(Collectors.toMap(LehuoCourse::getId, a -> a));
				if (bestScoreGames.size() > 0) {
					for (LehuoGame bestScoreGame : bestScoreGames) {
						bestScoreGame.setCourse(mapCourse.get(bestScoreGame.getCourseId()));
					}
				}
				if (worstScoreGames.size() > 0) {
					for (LehuoGame worstScoreGame : worstScoreGames) {
						worstScoreGame.setCourse(mapCourse.get(worstScoreGame.getCourseId()));
					}
				}
			}

			// These keys are only present when the user has participation rows. Averages per game
			// for birdie, eagle, par and double bogey are not computed by this endpoint.
			result.put("user", user);//用户信息
			result.put("avgStroke", avgStroke);
			result.put("countFriend", countFriend);//见证的球友数量

			// 杆数分布
			result.put("stroke60", stroke60);// 小于70杆 次数
			result.put("stroke70", stroke70);// 大于等于70 小于80 
			result.put("stroke80", stroke80);
			result.put("stroke90", stroke90);
			result.put("stroke100", stroke100);// 大于等于100
			result.put("bestScore", bestScore);// 最佳
			result.put("bestScoreGames", bestScoreGames);
			result.put("worstScore", worstScore);// 最差
			result.put("worstScoreGames", worstScoreGames);
			// Birdie（小鸟球），Eagle（老鹰球），Par球，双Bogey球的数量
			result.put("countBird", countBird);// 小鸟球
			result.put("countEagle", countEagle);// 老鹰球
			result.put("countPar", countPar);// par球
			result.put("countDoublePar", countDoublePar);// 双Bogey
		}
		return Result.OK(result);
	}
	
	/**
	 * 年度回顾 
	 * 1.约球场数、城市数、国家数
	 * 2.球友数、异性球友数
	 * 3.约了多少次球、 
	 * 4.约了几次Birdie（小鸟球）、Eagle（老鹰球）、Par球、双Bogey球、平均杆
	 * 5.杆数分布60.70.80.90.100以上各有多少次 
	 * 6.最佳成绩 & 最差成绩及该比赛
	 *  
	 * @param userId
	 * @param year 年
	 * @return
	 */
	@RequestMapping(value = "/yearReview", method = RequestMethod.GET)
	public Result<?> yearReview(String userId, Integer year) {
		// 校验
		if (StringUtils.isEmpty(userId)) {
			return Result.error("用户ID不能为空");
		}
		if (year == null) {
			return Result.error("请选择年份");
		}
		LoginUser user = sysBaseAPI.getUserById(userId);
		if (ObjectUtil.isEmpty(user)) {
			return Result.error("用户已失效");
		}
		// 找到比赛的起始时间和结束时间
		Date beginTime = DateUtil.parse(year + "-01-01 00:00:00");
		Date endTime = DateUtil.parse(year + "-12-31 23:59:59");

		// 找到这段时间参与的所有的比赛
		// 这里时间不是按照约定时间来的，所以要将时间往前挪一些，多筛选一些“未结束”的比赛
		LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<LehuoGameUser>();
		wrapperGameUser.eq(LehuoGameUser::getUserId, userId);
		// Participation is looked back three months before January 1 so games joined late in the
		// previous year but begun in this year are included.
		Date lookbackBeginDate = DateUtil.date(DateUtil.parse(year + "-01-01 00:00:00")).offset(DateField.MONTH, -3);
		wrapperGameUser.ge(LehuoGameUser::getCreateTime, lookbackBeginDate);//往前推三个月的参与记录都要找出来
		List<LehuoGameUser> listGameUserWithNotOverGame = lehuoGameUserService.list(wrapperGameUser);
		// No participation rows ends the request with an OK result that has no data.
		if (ObjectUtil.isEmpty(listGameUserWithNotOverGame) || listGameUserWithNotOverGame.size() <= 0) {
			return Result.OK();
		}
		List<String> listGameId = listGameUserWithNotOverGame.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
		// 找这些比赛中的已结束的比赛且在筛选时间范围内的
		LambdaQueryWrapper<LehuoGame> wrapperGame = new LambdaQueryWrapper<LehuoGame>();
		wrapperGame.in(LehuoGame::getId, listGameId);
		// Same filter as stageSumUp: finished games whose begin time falls in the year, inclusive
		// at both ends.
		wrapperGame.eq(LehuoGame::getStatus, LehuoConstant.GAME_STATUS_OVER);
		wrapperGame.ge(LehuoGame::getBeginTime, beginTime);
		wrapperGame.le(LehuoGame::getBeginTime, endTime);
		List<LehuoGame> listGame = lehuoGameService.list(wrapperGame);
		Integer countGame = listGame.size();
		// Returning before the averages keeps countGame from being zero as a divisor.
		if (ObjectUtil.isEmpty(listGame)) {
			return Result.OK();
		}
		List<String> listOverGameId = listGame.stream().map(LehuoGame::getId).collect(Collectors.toList());
		LambdaQueryWrapper<LehuoGameScore> wrapperGameScore = new LambdaQueryWrapper<LehuoGameScore>();
		wrapperGameScore.in(LehuoGameScore::getGameId, listOverGameId);
		wrapperGameScore.eq(LehuoGameScore::getUserId, userId);
		List<LehuoGameScore> listGameScore = lehuoGameScoreService.list(wrapperGameScore);

		// 参与的球友数量：已结束且在范围内的比赛的所有用户
		LambdaQueryWrapper<LehuoGameUser> wrapperGameUser2 = new LambdaQueryWrapper<LehuoGameUser>();
		wrapperGameUser2.in(LehuoGameUser::getGameId, listOverGameId);
		List<LehuoGameUser> listOverGameUser = lehuoGameUserService.list(wrapperGameUser2);
		// Participants grouped by user id. The size of each group is the number of that player's
		// participation rows in the selected games.
		Map<String, List<LehuoGameUser>> mapGameUserGroupByUser = listOverGameUser.stream().collect(Collectors.groupingBy(LehuoGameUser::getUserId));
		Integer countFriend = mapGameUserGroupByUser.size() - 1;//返回参与的球友数
		List<JSONObject> listFriends = new ArrayList<>();
		// One user lookup runs per partner. Each entry records the partner id, the profile and how
		// many selected games the partner shared.
		for (String key : mapGameUserGroupByUser.keySet()) {
			if (!key.equals(user.getId())) {//去除自己的ID
				List<LehuoGameUser> listGameUser = mapGameUserGroupByUser.get(key);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("countGame", listGameUser.size());
				jsonObject.put("userId", key);
				LoginUser loginUser = sysBaseAPI.getUserById(key);
				jsonObject.put("user", loginUser);
				listFriends.add(jsonObject);
			}
		}
		//排序赛事数从多到少
		Collections.sort(listFriends, (a, b) -> {
			return b.getIntValue("countGame") - a.getIntValue("countGame");
		});

		// 与不同性别的球友约球的次数
		Integer countDifferentSex = 0;
		// Opposite-sex counting runs only when the user's sex is set to a positive value.
		if (user.getSex() != null && user.getSex() > 0) {
			// The id list has one entry per participation row, including the user's own. What gets
			// counted depends on the rows queryUsersByIds returns for that comma-joined list.
			List<String> listUserId = listOverGameUser.stream().map(LehuoGameUser::getUserId).collect(Collectors.toList());
			List<JSONObject> listUser = sysBaseAPI.queryUsersByIds(Joiner.on(",").join(listUserId));
			for (JSONObject jsonObject : listUser) {
				Integer sex = jsonObject.getIntValue("sex");
				// A returned user counts when their positive sex value differs from the
				// requester's. Missing values read as 0 through getIntValue and are skipped.
				if (user.getSex() != sex && sex != null && sex > 0) {
					countDifferentSex++;
				}
			}
		}

		// Birdie（小鸟球），Eagle（老鹰球），Par球，双Bogey球的数量 和 平均数
		Integer countBird = 0;
		Integer countEagle = 0;
		Integer countPar = 0;
		Integer countDoublePar = 0;
		// 遍历成绩 计算
		for (LehuoGameScore lehuoGameScore : listGameScore) {
			Integer par = lehuoGameScore.getPar();//标准杆
			Integer stroke = lehuoGameScore.getScore();//实际杆
			Integer handicap = stroke - par;//差
			if (handicap == 0) {
				countPar++;
			} else if (handicap == -1) {//比par小一杆
				countBird++;
			} else if (handicap <= -2) {//比par小两杆或更多
				countEagle++;
			} else if (handicap >= 2) {
				countDoublePar++;
			}
		}
		// Each average is divided by the number of finished games in the year and rounded half up
		// to one decimal.
		BigDecimal avgBird = new BigDecimal(countBird).divide(new BigDecimal(countGame), 1, BigDecimal.ROUND_HALF_UP);
		BigDecimal avgEagle = new BigDecimal(countEagle).divide(new BigDecimal(countGame), 1, BigDecimal.ROUND_HALF_UP);
		BigDecimal avgPar = new BigDecimal(countPar).divide(new BigDecimal(countGame), 1, BigDecimal.ROUND_HALF_UP);
		BigDecimal avgDoublePar = new BigDecimal(countDoublePar).divide(new BigDecimal(countGame), 1, BigDecimal.ROUND_HALF_UP);
		//杆数分布60.70.80.90.100以上各有多少次 小于70杆 大于等于100 大于等于70小于80 大于等于80小于90 大于等于90小于100
		//平均总杆数、最佳总杆数及该比赛、最差总杆数及该比赛
		Map<String, List<LehuoGameScore>> mapGameScore = listGameScore.stream().collect(Collectors.groupingBy(LehuoGameScore::getGameId));
		Integer totalStroke = 0;
		Integer stroke60 = 0;
		Integer stroke70 = 0;
		Integer stroke80 = 0;
		Integer stroke90 = 0;
		Integer stroke100 = 0;
		Integer bestScore = null;
		List<String> listBestScoreGameId = null;
		Integer worstScore = null;
		List<String> listWorstScoreGameId = null;
		// Same per-game total, bucket and best/worst logic as in stageSumUp.
		for (String key : mapGameScore.keySet()) {
			List<LehuoGameScore> listScore = mapGameScore.get(key);
			IntSummaryStatistics summaryStatistics = listScore.stream().mapToInt(LehuoGameScore::getScore).summaryStatistics();
			Integer thisGameTotalStroke = Convert.toInt(summaryStatistics.getSum()); //本场比赛总杆

			if (thisGameTotalStroke < 70) {
				stroke60++;
			} else if (thisGameTotalStroke >= 70 && thisGameTotalStroke < 80) {
				stroke70++;
			} else if (thisGameTotalStroke >= 80 && thisGameTotalStroke < 90) {
				stroke80++;
			} else if (thisGameTotalStroke >= 90 && thisGameTotalStroke < 100) {
				stroke90++;
			} else if (thisGameTotalStroke >= 100) {
				stroke100++;
			}

			if (bestScore == null || bestScore > thisGameTotalStroke) {
				bestScore = thisGameTotalStroke;
				listBestScoreGameId = new ArrayList<String>();
				listBestScoreGameId.add(key);
			} else if (bestScore.equals(thisGameTotalStroke)) {
				listBestScoreGameId.add(key);
			}

			if (worstScore == null || worstScore < thisGameTotalStroke) {
				worstScore = thisGameTotalStroke;
				listWorstScoreGameId = new ArrayList<String>();
				listWorstScoreGameId.add(key);
			} else if (worstScore.equals(thisGameTotalStroke)) {
				listWorstScoreGameId.add(key);
			}

			totalStroke += thisGameTotalStroke;
		}
		// Like stageSumUp, the divisor includes finished games that have no score rows for the
		// user.
		BigDecimal avgStroke = new BigDecimal(totalStroke).divide(new BigDecimal(countGame), 1, BigDecimal.ROUND_HALF_UP);
		List<LehuoGame> bestScoreGames = new ArrayList<LehuoGame>();
		List<LehuoGame> worstScoreGames = new ArrayList<LehuoGame>();

		for (LehuoGame lehuoGame : listGame) {
			if (ObjectUtil.isNotEmpty(listBestScoreGameId) && listBestScoreGameId.contains(lehuoGame.getId())) {
				bestScoreGames.add(lehuoGame);
			}
			if (ObjectUtil.isNotEmpty(listWorstScoreGameId) && listWorstScoreGameId.contains(lehuoGame.getId())) {
				worstScoreGames.add(lehuoGame);
			}
		}

		// 参与的球场数量 & 城市 & 国家
		Integer countCourse = 0;
		Integer countCity = 0;
		Integer countNation = 0;
		// Courses, cities and countries are computed only when some game had scores. Otherwise all
		// three counts stay 0.
		if (bestScoreGames.size() > 0 && worstScoreGames.size() > 0) {
			List<String> listCourseId = listGame.stream().map(LehuoGame::getCourseId).collect(Collectors.toList());
			LambdaQueryWrapper<LehuoCourse> wrapperCourse = new LambdaQueryWrapper<LehuoCourse>();
			wrapperCourse.in(LehuoCourse::getId, listCourseId);
			List<LehuoCourse> listCourse = lehuoCourseService.list(wrapperCourse);
			countCourse = listCourse.size();
			Map<String, LehuoCourse> mapCourse = listCourse.stream().collect(Collectors.toMap(LehuoCourse::getId, a -> a));
			if (bestScoreGames.size() > 0) {
				for (LehuoGame bestScoreGame : bestScoreGames) {
					bestScoreGame.setCourse(mapCourse.get(bestScoreGame.getCourseId()));
					// Only the best-score games receive their participant list, one service call
					// per game. The worst-score games get only their course.
					bestScoreGame.setUsers(lehuoGameUserService.getUsersByGameId(bestScoreGame.getId()));
				}
			}
			if (worstScoreGames.size() > 0) {
				for (LehuoGame worstScoreGame : worstScoreGames) {
					worstScoreGame.setCourse(mapCourse.get(worstScoreGame.getCourseId()));
				}
			}
			// 城市 & 国家
			for (LehuoCourse course : listCourse) {
				if (StringUtils.isEmpty(course.getCityId())) {
					course.setCityId("1");
				}
				if (StringUtils.isEmpty(course.getCountryId())) {
					course.setCountryId("1");
				}
			}
			Map<String, List<LehuoCourse>> mapCourseCity = listCourse.stream().
				collect(Collectors.groupingBy(LehuoCourse::getCityId));
			Map<String, List<LehuoCourse>> mapCourseNation = listCourse.stream().
				collect(Collectors.groupingBy(LehuoCourse::getCountryId));
			// City and country counts are the number of distinct ids, with every blank id merged
			// into the shared default.
			countCity = mapCourseCity.size();
			countNation = mapCourseNation.size();
		}

		// 结果
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("user", user);//用户信息
		map.put("countGame", countGame);//比赛数
		map.put("avgStroke", avgStroke);//平均杆
		map.put("countCourse", countCourse);//打过的球场数
		map.put("countFriend", countFriend);//打球朋友数
		map.put("countDifferentSex", countDifferentSex);// 异性球友数

		// 杆数分布
		map.put("stroke60", stroke60);// 小于70杆 次数
		map.put("stroke70", stroke70);// 大于等于70 小于80 
		map.put("stroke80", stroke80);
		map.put("stroke90", stroke90);
		map.put("stroke100", stroke100);// 大于等于100
		map.put("bestScore", bestScore);// 最佳
		map.put("bestScoreGames", bestScoreGames);
		map.put("worstScore", worstScore);// 最差
		map.put("worstScoreGames", worstScoreGames);
		// Birdie（小鸟球），Eagle（老鹰球），Par球，双Bogey球的数量
		map.put("countBird", countBird);// 小鸟球
		map.put("countEagle", countEagle);// 老鹰球
		map.put("countPar", countPar);// par球
		map.put("countDoublePar", countDoublePar);// 双Bogey
		// 每场比赛的平均数
		map.put("avgBird", avgBird);// 小鸟球
		map.put("avgEagle", avgEagle);// 老鹰球
		map.put("avgPar", avgPar);// par球
		map.put("avgDoublePar", avgDoublePar);// 双Bogey
		// 城市数 国家数
		map.put("countCity", countCity);
		map.put("countNation", countNation);
		// 球友信息
		map.put("listFriends", listFriends);

		return Result.OK(map);
	}

	/**
	 * 年度pk
	 * 1.pk次数
	 * 2.pk球友数
	 * 3.最常约的打法 
	 * 4.赢我最多和输给我最多的球友
	 *  
	 * @param userId
	 * @param year 年
	 * @return
	 */
	@RequestMapping(value = "/yearPk", method = RequestMethod.GET)
	public Result<?> yearPk(String userId, Integer year) {
		// 校验
		if (StringUtils.isEmpty(userId)) {
			return Result.error("用户ID不能为空");
		}
		if (year == null) {
			return Result.error("请选择年份");
		}
		LoginUser user = sysBaseAPI.getUserById(userId);
		if (ObjectUtil.isEmpty(user)) {
			return Result.error("用户已失效");
		}
		// 找到比赛的起始时间和结束时间
		Date beginTime = DateUtil.parse(year + "-01-01 00:00:00");
		Date endTime = DateUtil.parse(year + "-12-31 23:59:59");

		// 找到这段时间参与的所有的比赛
		// 这里时间不是按照约定时间来的，所以要将时间往前挪一些，多筛选一些“未结束”的比赛
		LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<LehuoGameUser>();
		// 直接筛选参与者是自己的约球
		wrapperGameUser.eq(LehuoGameUser::getUserId, userId);
		// Same three-month lookback on participation create time as in yearReview.
		Date lookbackBeginDate = DateUtil.date(DateUtil.parse(year + "-01-01 00:00:00")).offset(DateField.MONTH, -3);
		wrapperGameUser.ge(LehuoGameUser::getCreateTime, lookbackBeginDate);//往前推三个月的参与记录都要找出来
		List<LehuoGameUser> listGameUserWithNotOverGame = lehuoGameUserService.list(wrapperGameUser);

		// 返回结果
		Integer countPlayer = 0; // 共约了多少球友
		Integer countPk = 0; // 共约了几次球
		LehuoPkTemp favoritePkTemp = new LehuoPkTemp(); // 最常约的打法
		// Keyed by opponent user id. Each value holds a running score balance "total" and a
		// "countPk" tally that generateUserScore fills.
		Map<String, JSONObject> mapUserScore = new HashMap<String, JSONObject>(); // 存储其余用户的pk比分

		// 存储pk用户的头像和姓名
		Map<String, JSONObject> mapUser = new HashMap<String, JSONObject>();

		if (ObjectUtil.isNotEmpty(listGameUserWithNotOverGame) && listGameUserWithNotOverGame.size() > 0) {
			List<String> listNotOverGameId = listGameUserWithNotOverGame.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
			// 找这些比赛中的已结束的比赛且在筛选时间范围内的
			LambdaQueryWrapper<LehuoGame> wrapperGame = new LambdaQueryWrapper<LehuoGame>();
			// Finished games beginning within the year are selected the same way as in yearReview.
			wrapperGame.in(LehuoGame::getId, listNotOverGameId);
			wrapperGame.eq(LehuoGame::getStatus, LehuoConstant.GAME_STATUS_OVER);
			wrapperGame.ge(LehuoGame::getBeginTime, beginTime);
			wrapperGame.le(LehuoGame::getBeginTime, endTime);
			List<LehuoGame> listGame = lehuoGameService.list(wrapperGame);
			if (ObjectUtil.isNotEmpty(listGame) && listGame.size() > 0) {
				// 找这些比赛中所有的pk，筛选自己参与的
				List<String> listOverGameId = listGame.stream().map(LehuoGame::getId).collect(Collectors.toList());
				LambdaQueryWrapper<LehuoGamePk> wrapperPk = new LambdaQueryWrapper<LehuoGamePk>();
				wrapperPk.in(LehuoGamePk::getGameId, listOverGameId);
				// and() wraps the four seat checks in parentheses, so the ORs cannot escape the
				// game-id and delete-flag conditions.
				wrapperPk.and(wrapper -> {
					wrapper.eq(LehuoGamePk::getUser1Id, userId).or().eq(LehuoGamePk::getUser2Id, userId)
							.or().eq(LehuoGamePk::getUser3Id, userId).or().eq(LehuoGamePk::getUser4Id, userId);
				});
				wrapperPk.eq(LehuoGamePk::getDelFlag, CommonConstant.NO);//未删除的
				List<LehuoGamePk> listPk = lehuoGamePkService.list(wrapperPk);
				if (ObjectUtil.isNotEmpty(listPk) && listPk.size() > 0) {
					//计算参与pk的次数
					countPk = listPk.size();
					//计算参与pk的用户数量
					List<String> listUser1Id = listPk.stream().map(LehuoGamePk::getUser1Id).collect(Collectors.toList());
					List<String> listUser2Id = listPk.stream().map(LehuoGamePk::getUser2Id).collect(Collectors.toList());
					List<String> listUser3Id = listPk.stream().map(LehuoGamePk::getUser3Id).collect(Collectors.toList());
					List<String> listUser4Id = listPk.stream().map(LehuoGamePk::getUser4Id).collect(Collectors.toList());
					List<String> listUserId = new ArrayList<>();
					listUserId.addAll(listUser1Id);
					listUserId.addAll(listUser2Id);
					listUserId.addAll(listUser3Id);
					listUserId.addAll(listUser4Id);
					// Nulls from empty seats are dropped after de-duplication. Subtracting one
					// removes the user, who is in every row by the query. Example: PKs with seats
					// me, A and me, B, A give distinct ids me, A, B, so countPlayer is 2.
					List<String> listWithoutDuplicates = listUserId.stream().distinct().filter(Objects :: nonNull).collect(Collectors.toList());// 去重
					countPlayer = listWithoutDuplicates.size() - 1;
					// 尝试存储用户的头像和姓名
					String userIds = Joiner.on(",").join(listWithoutDuplicates);
					// Profiles are fetched in one call and keyed by their "id" field, so each
					// opponent's balance can carry the profile later.
					List<JSONObject> listUser = sysBaseAPI.queryUsersByIds(userIds);
					for (JSONObject jsonObject : listUser) {
						mapUser.put(jsonObject.getString("id"), jsonObject);
					}
					//按照打法来分组，找到最常约的打法
					Map<String, List<LehuoGamePk>> mapTemps = listPk.stream().collect(Collectors.groupingBy(LehuoGamePk::getTempId));
					//排序Map，value最大的排在get(0)
					List<Map.Entry<String, List<LehuoGamePk>>> list = new ArrayList<Map.Entry<String, List<LehuoGamePk>>>(mapTemps.entrySet());
					// Sorting by group size, largest first, puts the most used template at index
					// 0. The sort is stable, so ties keep HashMap iteration order.
					Collections.sort(list, new Comparator<Map.Entry<String, List<LehuoGamePk>>>() {
						@Override
						public int compare(Map.Entry<String, List<LehuoGamePk>> me1,
								Map.Entry<String, List<LehuoGamePk>> me2) {
							return me2.getValue().size() - me1.getValue().size();
						}
					});
					// Only the first entry is looked up, so exactly one getById call is made.
					Boolean first = true;
					for (Map.Entry<String, List<LehuoGamePk>> e : list) {
						if (first) {
							favoritePkTemp = lehuoPkTempService.getById(e.getKey()); //最常约的打法
							first = false;
						}
					}
					//模板名称
					List<String> listTempId = listPk.stream().map(LehuoGamePk::getTempId).collect(Collectors.toList());
					LambdaQueryWrapper<LehuoPkTemp> wrapperTemp = new LambdaQueryWrapper<LehuoPkTemp>();
					wrapperTemp.in(LehuoPkTemp::getId, listTempId);
					List<LehuoPkTemp> listTemp = lehuoPkTempService.list(wrapperTemp);
					Map<String, LehuoPkTemp> mapTemp = listTemp.stream()
							.collect(Collectors.toMap(LehuoPkTemp::getId, a -> a));

					// 返回的是每一个参与的比赛的对手比分和
					for (LehuoGamePk pk : listPk) {
						// 自己的成绩
						Integer meScore = 0; 
						if (userId.equals(pk.getUser1Id())) {
							meScore = pk.getUser1Score() == null ? 0 : pk.getUser1Score();
						} else if (userId.equals(pk.getUser2Id())) {
							meScore = pk.getUser2Score() == null ? 0 : pk.getUser2Score();
						} else if (userId.equals(pk.getUser3Id())) {
							meScore = pk.getUser3Score() == null ? 0 : pk.getUser3Score();
						} else if (userId.equals(pk.getUser4Id())) {
							meScore = pk.getUser4Score() == null ? 0 : pk.getUser4Score();
						}
						//累加其他人的成绩
						LehuoPkTemp pkTemp = mapTemp.get(pk.getTempId());
						// A PK whose template is not found adds nothing to any balance, though it
						// is still included in countPk.
						if (ObjectUtil.isNotEmpty(pkTemp)) {
							//解析pk成绩
							if (pkTemp.getVsType().equals("1v1") || pkTemp.getVsType().equals("1v1v1") || pkTemp.getVsType().equals("1v1v1v1")) { //1v1、1v1v1、1v1v1v1
								if (!userId.equals(pk.getUser1Id()) && StringUtils.isNotEmpty(pk.getUser1Id())) {
									generateUserScore(mapUserScore, pk, 1, meScore);
								}
								if (!userId.equals(pk.getUser2Id()) && StringUtils.isNotEmpty(pk.getUser2Id())) {
									generateUserScore(mapUserScore, pk, 2, meScore);
								}
								if (!userId.equals(pk.getUser3Id()) && StringUtils.isNotEmpty(pk.getUser3Id())) {
									generateUserScore(mapUserScore, pk, 3, meScore);
								}
								if (!userId.equals(pk.getUser4Id()) && StringUtils.isNotEmpty(pk.getUser4Id())) {
									generateUserScore(mapUserScore, pk, 4, meScore);
								}
							} else if (pkTemp.getVsType().equals("1v2")) {//1v2
								if (userId.equals(pk.getUser1Id())) {
									generateUserScore(mapUserScore, pk, 2, meScore);
									generateUserScore(mapUserScore, pk, 3, meScore);
								} else {
									generateUserScore(mapUserScore, pk, 1, meScore);
								}
							} else if (pkTemp.getVsType().equals("1v3")) {//1v3
								if (userId.equals(pk.getUser1Id())) {
									generateUserScore(mapUserScore, pk, 2, meScore);
									generateUserScore(mapUserScore, pk, 3, meScore);
									generateUserScore(mapUserScore, pk, 4, meScore);
								} else {
									generateUserScore(mapUserScore, pk, 1, meScore);
								}
							} else if (pkTemp.getVsType().equals("2v2")) {
								if (userId.equals(pk.getUser1Id()) || userId.equals(pk.getUser2Id())) {
									generateUserScore(mapUserScore, pk, 3, meScore);
									generateUserScore(mapUserScore, pk, 4, meScore);
								} else {
									generateUserScore(mapUserScore, pk, 1, meScore);
									generateUserScore(mapUserScore, pk, 2, meScore);
								}
							}
						}
					}
				}
			}
		}

		// 解析pk对抗比分，获得赢你最多的玩家和输给你最多的玩家
		List<JSONObject> winMePlayers = new ArrayList<JSONObject>();
		List<JSONObject> loseMePlayers = new ArrayList<JSONObject>();
		// Each opponent's balance is split into two lists for the response.
		if (ObjectUtil.isNotEmpty(mapUserScore)) {
			List<JSONObject> listUserScore = new ArrayList<JSONObject>();// 所有用户的pk比分
			Set set = mapUserScore.keySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				Object next = iterator.next();
				JSONObject json = mapUserScore.get(next);
				// The profile comes from the earlier bulk lookup and is null when that lookup
				// returned no row for this id.
				json.put("user", mapUser.get(next));
				listUserScore.add(json);
				// A balance of zero or more goes to loseMePlayers, so even balances count there.
				// The next branch is reached only for negative balances, whose sign is flipped.
				// Example: total -5 is stored as 5 in winMePlayers.
				if (json.getInteger("total") >= 0) {// 非负数表示我比他强，他输给我
					loseMePlayers.add(json);
				} else if (json.getInteger("total") <= 0) {// 负数表示他比我强，他赢我多
					json.put("total", json.getInteger("total") * -1);//负数改为正数
					winMePlayers.add(json);
				}
			}
			// 按照正负数倒序排列
			Collections.sort(winMePlayers, (a, b) -> b.getInteger("total") - a.getInteger("total"));
			Collections.sort(loseMePlayers, (a, b) -> b.getInteger("total") - a.getInteger("total"));
			if (winMePlayers.size() > 10) {
				winMePlayers.subList(10, winMePlayers.size()).clear();
			}
			if (loseMePlayers.size() > 10) {
				loseMePlayers.subList(10, loseMePlayers.size()).clear();
			}

		}

		// 结果
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("user", user);//用户信息
		map.put("countPk", countPk);//pk次数
		map.put("countPlayer", countPlayer);//打球朋友数
		map.put("winMePlayers", winMePlayers);
		map.put("loseMePlayers", loseMePlayers);
		map.put("favoritePkTemp", favoritePkTemp);
		// The default empty template passes this check, giving a null name. The key is skipped
		// only when getById returned null.
		if (ObjectUtil.isNotEmpty(favoritePkTemp)) {
			map.put("favoritePkTempName", favoritePkTemp.getName());
		}

		return Result.OK(map);
	}

	/**
	 * 解析用户成绩
	 * @param mapUserScore 全局MAP
	 * @param pk 比赛数据
	 * @param userSeq 用户序号(1-4)
	 * @param meScore 当前用户的成绩
	 */
	private void generateUserScore(Map<String, JSONObject> mapUserScore, LehuoGamePk pk, Integer userSeq, Integer meScore) {
		// The initial object is discarded: every seat branch replaces it with the existing entry
		// for that seat's user, which may be null.
		JSONObject json = new JSONObject();// 单个用户的pk结果存储体
		Integer userScore = 0;// 单次用户成绩
		String userId = "";// 临时存储用户的id
		// userSeq, from 1 to 4, selects the opponent's id, score and existing tally from the
		// matching seat.
		if (userSeq == 1) {
			json = mapUserScore.get(pk.getUser1Id());
			userScore = pk.getUser1Score();
			userId = pk.getUser1Id();
		} else if (userSeq == 2) {
			json = mapUserScore.get(pk.getUser2Id());
			userScore = pk.getUser2Score();
			userId = pk.getUser2Id();
		} else if (userSeq == 3) {
			json = mapUserScore.get(pk.getUser3Id());
			userScore = pk.getUser3Score();
			userId = pk.getUser3Id();
		} else if (userSeq == 4) {
			json = mapUserScore.get(pk.getUser4Id());
			userScore = pk.getUser4Score();
			userId = pk.getUser4Id();
		}
		// A missing opponent score counts as 0, matching how the caller treats the user's own
		// missing score.
		if (userScore == null) {
			userScore = 0;
		}
		// 创建用于叠加的变量，默认0
		Integer total = 0;
		Integer userCountPk = 0;
		// 如果有，重新赋值
		if (ObjectUtil.isNotEmpty(json)) {
			total = json.getInteger("total");
			userCountPk = json.getInteger("countPk");
		}
		// 没有就创建新的
		if (ObjectUtil.isEmpty(json)) {
			json = new JSONObject();
		}
		// 累加记录的次数和比分
		userCountPk++;
		json.put("countPk", userCountPk);
		// Each call adds one PK and moves the balance by the user's score minus the opponent's.
		// Example: scores 3 vs 1 give total 2 and countPk 1; a later 0 vs 4 gives total -2 and
		// countPk 2.
		total = total + meScore - userScore;
		json.put("total", total);
		// 重新放入pk结果
		mapUserScore.put(userId, json);
	}
}
