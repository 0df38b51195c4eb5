/*
 * Serves the golf-game (球局) REST endpoints under /lehuo/game: home-page game lists, paged
 * searches, live scoring views, handicap summaries, game lifecycle actions and Excel
 * import/export. Most list endpoints follow one path: build a MyBatis-Plus QueryWrapper from the
 * request with QueryGenerator, narrow it with status lists and game ids read from the game-user
 * table, page through lehuoGameService, then call initGameListMoreGameInfo so each returned record
 * carries extra display data. Write endpoints first load the stored game, answer a missing one
 * with an error Result, check a few preconditions and then hand the work to a service method. The
 * logged-in user always comes from the Shiro subject's principal, so these calls need an
 * authenticated session.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoCourse;
import org.jeecg.modules.lehuo.entity.LehuoCourseFairway;
import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoGameHole;
import org.jeecg.modules.lehuo.entity.LehuoGamePkKick;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoTeam;
import org.jeecg.modules.lehuo.entity.LehuoTeamUser;
import org.jeecg.modules.lehuo.entity.LehuoUserConfig;
import org.jeecg.modules.lehuo.service.ILehuoCourseFairwayService;
import org.jeecg.modules.lehuo.service.ILehuoCourseService;
import org.jeecg.modules.lehuo.service.ILehuoGameHoleService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkKickService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkService;
import org.jeecg.modules.lehuo.service.ILehuoGameScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoGameUserService;
import org.jeecg.modules.lehuo.service.ILehuoGameViewerService;
import org.jeecg.modules.lehuo.service.ILehuoIndexService;
import org.jeecg.modules.lehuo.service.ILehuoMatchGroupService;
import org.jeecg.modules.lehuo.service.ILehuoMatchGroupUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoTeamService;
import org.jeecg.modules.lehuo.service.ILehuoTeamUserService;
import org.jeecg.modules.lehuo.service.ILehuoUserConfigService;
import org.jeecg.modules.lehuo.vo.LehuoGameLivePlayerVo;
import org.jeecg.modules.lehuo.vo.LehuoGamePage;
import org.jeecg.modules.lehuo.vo.LehuoUserHandicapVo;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Holds no per-request state of its own; every field is an injected collaborator, so requests
 * share only what the services and database hold.
 */
@Api(tags="球局")
@RestController
@RequestMapping("/lehuo/game")
public class LehuoGameController {
	/**
	 * Used only by importExcel to log a failed import together with its stack trace.
	 */
	private static final Logger log = LoggerFactory.getLogger(LehuoGameController.class);

	/**
	 * Central game service: paging, the enrichment calls initGameListMoreGameInfo and
	 * initMoreGameInfo, and every write operation this controller delegates.
	 */
	@Autowired
	private ILehuoGameService lehuoGameService;
	@Autowired
	private ILehuoGameScoreService lehuoGameScoreService;
	@Autowired
	private ILehuoGameUserService lehuoGameUserService;
	@Autowired
	private ILehuoGameHoleService lehuoGameHoleService;
	@Autowired
	private ILehuoCourseService lehuoCourseService;
	@Autowired
	private ILehuoCourseFairwayService lehuoCourseFairwayService;
	@Autowired
	private ILehuoUserConfigService lehuoUserConfigService;
	@Autowired
	private ILehuoTeamService lehuoTeamService;
	@Autowired
	private ILehuoTeamUserService lehuoTeamUserService;
	@Autowired
	private ILehuoMatchService lehuoMatchService;
	@Autowired
	private ILehuoMatchGroupUserService lehuoMatchGroupUserService;
	@Autowired
	private ILehuoMatchGroupService lehuoMatchGroupService;
	@Autowired
	private ILehuoGamePkService lehuoGamePkService;
	@Autowired
	private ILehuoGamePkKickService lehuoGamePkKickService;
	/**
	 * Supplies the four "going" lists and the recent-finished list used by the two home-page
	 * endpoints.
	 */
	@Autowired
	private ILehuoIndexService lehuoIndexService;
	/**
	 * Read only by listMyGamesForSelect, which asks it for a per-game viewer count.
	 */
	@Autowired
	private ILehuoGameViewerService lehuoGameViewerService;
	/**
	 * System-level API used here to find users by real name, list the users someone follows, load
	 * users by id, and push a WebSocket message for QR joins.
	 */
	@Autowired
	private ISysBaseAPI sysBaseAPI;

	/**
	 * Builds the home page's four game groups in one response, so each game is shown in only one
	 * group. The groups rank from highest to lowest as myGames, myScoreGames, myCreateGames,
	 * ongoingGames, and a game stays only in the highest group that contains it; the matching goes
	 * by id.
	 */
	@AutoLog(value = "球局-分页列表查询")
	@ApiOperation(value="球局-分页列表查询", notes="球局-分页列表查询")
	@GetMapping(value = "/mapIndexGoingGames")
	public Result<?> mapIndexGoingGames() {
		// Each of the four lists comes from lehuoIndexService and can be empty or null, which the
		// next block evens out.
		List<LehuoGame> listMyGames = lehuoIndexService.listMyGames();
		List<LehuoGame> listMyScoreGames = lehuoIndexService.listMyScoreGames();
		List<LehuoGame> listMyCreateGames = lehuoIndexService.listMyCreateGames();//我创建的球局
		List<LehuoGame> listOngoingGames = lehuoIndexService.listOngoingGames();//进行中的球局
		//数据去重
		if(ObjectUtil.isEmpty(listMyGames)){
			listMyGames = new ArrayList<>();
		}
		if(ObjectUtil.isEmpty(listMyScoreGames)){
			listMyScoreGames = new ArrayList<>();
		}
		if(ObjectUtil.isEmpty(listMyCreateGames)){
			listMyCreateGames = new ArrayList<>();
		}
		if(ObjectUtil.isEmpty(listOngoingGames)){
			listOngoingGames = new ArrayList<>();
		}
		// Removes from myScoreGames any game already present in myGames; Iterator.remove is needed
		// because the list is changed while it is being walked.
		Iterator<LehuoGame> itMyScoreGame = listMyScoreGames.iterator();
		while (itMyScoreGame.hasNext()) {
			LehuoGame myScoreGame = itMyScoreGame.next();
			Boolean exist = false;
			for (LehuoGame myGame : listMyGames) {
				if (myScoreGame.getId().equals(myGame.getId())) {
					exist = true;
					break;
				}
			}
			if (exist) {
				itMyScoreGame.remove();
			}
		}
		// A created game is dropped if it appears in myGames or in the already-trimmed
		// myScoreGames; the second check runs only when the first found nothing.
		Iterator<LehuoGame> itMyCreateGame = listMyCreateGames.iterator();
		while (itMyCreateGame.hasNext()) {
			LehuoGame myCreateGame = itMyCreateGame.next();
			Boolean exist = false;
			for (LehuoGame myGame : listMyGames) {
				if (myCreateGame.getId().equals(myGame.getId())) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				for (LehuoGame myScoreGame : listMyScoreGames) {
					if (myCreateGame.getId().equals(myScoreGame.getId())) {
						exist = true;
						break;
					}
				}
			}
			if (exist) {
				itMyCreateGame.remove();
			}
		}
		// Ongoing games are checked against the three higher groups in rank order. Example: a game
		// that is in both myCreateGames and ongoingGames ends up only in myCreateGames.
		Iterator<LehuoGame> itOngoingGame = listOngoingGames.iterator();
		while (itOngoingGame.hasNext()) {
			LehuoGame ongoingGame = itOngoingGame.next();
			Boolean exist = false;
			for (LehuoGame myGame : listMyGames) {
				if (ongoingGame.getId().equals(myGame.getId())) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				for (LehuoGame myScoreGame : listMyScoreGames) {
					if (ongoingGame.getId().equals(myScoreGame.getId())) {
						exist = true;
						break;
					}
				}
			}
			if (!exist) {
				for (LehuoGame myCreateGame : listMyCreateGames) {
					if (ongoingGame.getId().equals(myCreateGame.getId())) {
						exist = true;
						break;
					}
				}
			}
			if (exist) {
				itOngoingGame.remove();
			}
		}
		// Enrichment runs after deduplication, so no extra lookups are spent on games that were
		// removed.
		lehuoGameService.initGameListMoreGameInfo(listMyGames);
		lehuoGameService.initGameListMoreGameInfo(listMyScoreGames);
		lehuoGameService.initGameListMoreGameInfo(listMyCreateGames);
		lehuoGameService.initGameListMoreGameInfo(listOngoingGames);
		// The client reads the groups by these four key names.
		Map<String, Object> map = new HashMap<>();
		map.put("myGames", listMyGames);
		map.put("myScoreGames", listMyScoreGames);
		map.put("myCreateGames", listMyCreateGames);
		map.put("ongoingGames", listOngoingGames);
		return Result.OK(map);
	}

	/**
	 * Returns the recently finished games for the home page, with an empty list in place of a null
	 * result, enriched the same way as the other lists.
	 */
	@AutoLog(value = "球局-分页列表查询")
	@ApiOperation(value="球局-分页列表查询", notes="球局-分页列表查询")
	@GetMapping(value = "/mapIndexOverGames")
	public Result<?> mapIndexOverGames() {
		List<LehuoGame> listRecentOverGames = lehuoIndexService.listRecentOverGames();//最近已结束的球局
		if(ObjectUtil.isEmpty(listRecentOverGames)){
			listRecentOverGames = new ArrayList<>();
		}
		lehuoGameService.initGameListMoreGameInfo(listRecentOverGames);
		return Result.OK(listRecentOverGames);
	}

	/**
	 * 分页列表查询
	 * @param lehuoGame
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球局-推荐的球局")
	@ApiOperation(value="球局-推荐的球局", notes="球局-推荐的球局")
	@GetMapping(value = "/listRec")
	public Result<?> queryPageListRec(LehuoGame lehuoGame,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="15") Integer pageSize,
								   HttpServletRequest req) {
		// Recommends games the user has no part in: results are sorted by status ascending and
		// then newest first, restricted to going or finished games, and exclude games the user
		// joined in the last 60 days, games the user created and games the user keeps score for.
		QueryWrapper<LehuoGame> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGame, req.getParameterMap());
		queryWrapper.orderByAsc("status");
		queryWrapper.orderByDesc("create_time");
		// Whatever loginUserId the request sends, the value ends up as the logged-in user's id: an
		// empty or different value is replaced, and an equal value is the same id.
		String loginUserId = req.getParameter("loginUserId");
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
		if(StringUtils.isEmpty(loginUserId)||!loginUserId.equals(loginUser.getId())){
			loginUserId = loginUser.getId();
		}
		// Game memberships the user created in the last 60 days; their game ids become a NOT IN
		// filter, so games joined longer ago can still be recommended.
		LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<>();
		wrapperGameUser.eq(LehuoGameUser::getUserId,loginUserId);
		wrapperGameUser.ge(LehuoGameUser::getCreateTime,DateUtil.offsetDay(DateUtil.date(),-60));
		List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapperGameUser);
		// The NOT IN clause is added only when ids exist, because an empty list would give an
		// invalid IN () condition.
		if (ObjectUtil.isNotEmpty(listGameUser)&&listGameUser.size()>0) {
			List<String> exceptListGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
			queryWrapper.notIn("id",exceptListGameId);
		}

		// Keeps out games whose user_id or writer_id is the current user.
		queryWrapper.ne("user_id",loginUserId);
		queryWrapper.ne("writer_id",loginUserId);

		Page<LehuoGame> page = new Page<LehuoGame>(pageNo, pageSize);
		// The service adds its own conditions for this user to the same wrapper before the status
		// filter and the paging run.
		lehuoGameService.buildAuthQueryWrapper(queryWrapper,loginUserId);
		// Only going and finished games are recommended; games still waiting to start are left
		// out.
		List<Integer> listStatus = new ArrayList<>();
		listStatus.add(LehuoConstant.GAME_STATUS_GOING);
		listStatus.add(LehuoConstant.GAME_STATUS_OVER);
		queryWrapper.in("status",listStatus);

		IPage<LehuoGame> pageList = lehuoGameService.page(page, queryWrapper);
		List<LehuoGame> list = pageList.getRecords();
		lehuoGameService.initGameListMoreGameInfo(list);
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询
	 * @param lehuoGame
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球局-直播的球局")
	@ApiOperation(value="球局-直播的球局", notes="球局-直播的球局")
	@GetMapping(value = "/listLive")
	public Result<?> queryPageListLive(LehuoGame lehuoGame,
								   @RequestParam(name="courseIds", required=false) List<String> courseIds,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Lists public, going games for live viewing, filtered as chosen by course ids, by a
		// player real-name search or by the people a user follows, and attaches live scoring data
		// for every player of each game on the page.
		QueryWrapper<LehuoGame> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGame, req.getParameterMap());
		List<String> listUserId = new ArrayList<>();
		if(ObjectUtil.isNotEmpty(courseIds)&&courseIds.size()>0){
			queryWrapper.in("course_id",courseIds);
		}
		// A nickname is matched against real names; when no user matches, an empty page comes back
		// at once instead of an unfiltered list.
		String nickname = req.getParameter("nickname");
		if(StringUtils.isNotEmpty(nickname)){
			List<LoginUser> listUser = sysBaseAPI.queryUsersByRealName(nickname);
			listUserId = listUser.stream().map(LoginUser::getId).collect(Collectors.toList());
			if(ObjectUtil.isEmpty(listUserId)||listUserId.size()==0){
				return Result.OK(new Page<>());
			}
		}
		// With followUserFlag=1 the player filter becomes the users followed by userId, which
		// replaces any ids found by nickname. A missing userId or no followed users gives an empty
		// page.
		String followUserFlag = req.getParameter("followUserFlag");
		String userId = req.getParameter("userId");
		if("1".equals(followUserFlag)){
			if(StringUtils.isEmpty(userId)){
				return Result.OK(new Page<>());
			}
			List<LoginUser> listFollowUser = sysBaseAPI.queryListFollowUser(userId);
			if(ObjectUtil.isEmpty(listFollowUser)||listFollowUser.size()==0){
				return Result.OK(new Page<>());
			}
			listUserId = listFollowUser.stream().map(LoginUser::getId).collect(Collectors.toList());
			if(ObjectUtil.isEmpty(listUserId)||listUserId.size()==0){
				return Result.OK(new Page<>());
			}
		}
		// The user ids are turned into the ids of the games those users are active members of; if
		// they play in no game, the result is an empty page.
		if(ObjectUtil.isNotEmpty(listUserId)&&listUserId.size()>0){
			LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<>();
			wrapperGameUser.in(LehuoGameUser::getUserId, listUserId);
			wrapperGameUser.eq(LehuoGameUser::getDelFlag, CommonConstant.NO);
			List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapperGameUser);
			List<String> listGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
			if(ObjectUtil.isEmpty(listGameId)||listGameId.size()==0){
				return Result.OK(new Page<>());
			}
			queryWrapper.in("id",listGameId);
		}
		// These conditions always apply: the game must be public and currently going.
		queryWrapper.eq("live_type",LehuoConstant.AUTH_TYPE_PUBLIC);
		queryWrapper.eq("status",LehuoConstant.GAME_STATUS_GOING);

		Page<LehuoGame> page = new Page<LehuoGame>(pageNo, pageSize);
		IPage<LehuoGame> pageList = lehuoGameService.page(page, queryWrapper);
		List<LehuoGame> listGame = pageList.getRecords();
		lehuoGameService.initGameListMoreGameInfo(listGame);
		// Each game on the page gets its live player cards through several extra queries, so the
		// database load grows with the page size.
		for(LehuoGame game:listGame){
			LambdaQueryWrapper<LehuoGameHole> wrapperHole = new LambdaQueryWrapper<>();
			wrapperHole.eq(LehuoGameHole::getGameId,game.getId());
			wrapperHole.eq(LehuoGameHole::getScoreFlag,CommonConstant.YES);
			wrapperHole.eq(LehuoGameHole::getDelFlag,CommonConstant.NO);
			// countOver is the number of holes already scored in this game and is shown the same
			// on every player's card.
			Integer countOver = Convert.toInt(lehuoGameHoleService.count(wrapperHole));
			List<LehuoGameUser> listUser = lehuoGameUserService.getUsersByGameId(game.getId());
			// Fetches the newest 2×N score rows (N players), ordered by score_seq descending and
			// then user_seq ascending. With 4 players the limit is "0,8": rows 0–3 are the latest
			// scored hole in player order and rows 4–7 the hole before it.
			Integer scoreCount = listUser.size()*2;
			String limit = " limit 0,"+scoreCount;
			LambdaQueryWrapper<LehuoGameScore> wrapperScore = new LambdaQueryWrapper<>();
			wrapperScore.eq(LehuoGameScore::getGameId,game.getId());
			wrapperScore.eq(LehuoGameScore::getDelFlag,CommonConstant.NO);
			wrapperScore.orderByDesc(LehuoGameScore::getScoreSeq);
			wrapperScore.orderByAsc(LehuoGameScore::getUserSeq);
			wrapperScore.last(limit);
			List<LehuoGameScore> listPrevAndCurrentHoleScore = lehuoGameScoreService.list(wrapperScore);
			// Totals per user in one grouped query: sum of par and sum of score for every
			// non-deleted score row of this game.
			QueryWrapper<LehuoGameScore> wrapper = new QueryWrapper<>();
			wrapper.select("game_id,user_id,sum(par) as total_par,sum(score) as total_score")
					.eq("game_id",game.getId()).eq("del_flag",CommonConstant.NO).groupBy("game_id,user_id");
			List<Map<String,Object>> listUserTotalScore = lehuoGameScoreService.listMaps(wrapper);
			// The current hole is the scored hole with the highest score_seq, counting only
			// score_seq up to 18; the result can be null if nothing is scored yet.
			LambdaQueryWrapper<LehuoGameHole> wrapperHole2 = new LambdaQueryWrapper<>();
			wrapperHole2.eq(LehuoGameHole::getGameId,game.getId());
			wrapperHole2.eq(LehuoGameHole::getScoreFlag,CommonConstant.YES);
			wrapperHole2.eq(LehuoGameHole::getDelFlag,CommonConstant.NO);
			wrapperHole2.orderByDesc(LehuoGameHole::getScoreSeq);
			wrapperHole2.le(LehuoGameHole::getScoreSeq,18);
			wrapperHole2.last("limit 1");
			LehuoGameHole currentHole = lehuoGameHoleService.getOne(wrapperHole2);
			List<LehuoGameLivePlayerVo> listLivePlayer = new ArrayList<>();
			String usedTime = "";
			// Elapsed time since the game's begin time as "hh:m" text. Example: 135 minutes gives
			// hour 2 and minute 15, so "02:15"; under an hour, 45 minutes gives "00:45".
			long minute = DateUtil.between(DateUtil.date(),game.getBeginTime(),DateUnit.MINUTE);
			if(minute>=60){
				long hour = minute / 60;
				long minuteOfHour = minute % 60;
				if(hour<10){
					usedTime = "0" + hour + ":" + minuteOfHour;
				}else{
					usedTime = hour + ":" + minuteOfHour;
				}
			}else{
				usedTime = "00:" + minute;
			}
			// Index i is used both for the player list and for the score rows, so this relies on
			// getUsersByGameId returning players in the same order as user_seq.
			for(Integer i=0;i<listUser.size();i++){
				LehuoGameUser lehuoGameUser = listUser.get(i);
				LehuoGameLivePlayerVo vo = new LehuoGameLivePlayerVo();
				vo.setCountOver(countOver);
				vo.setPlayer(lehuoGameUser);
				vo.setCurrentHole(currentHole);
				vo.setUsedTime(usedTime);
				// Finds this player's totals; totalHandicap is score minus par, so par 36 and
				// score 40 give +4. Players with no score rows keep these fields unset.
				for(Map<String,Object> stringObjectMap:listUserTotalScore){
					String user_id = stringObjectMap.get("user_id").toString();
					if(lehuoGameUser.getUserId().equals(user_id)){
						Integer total_par = Convert.toInt(stringObjectMap.get("total_par"));
						Integer total_score = Convert.toInt(stringObjectMap.get("total_score"));
						vo.setTotalPar(total_par);
						vo.setTotalScore(total_score);
						vo.setTotalHandicap(total_score-total_par);
						break;
					}
				}
				// Row i of the fetched rows is the player's handicap on the latest scored hole.
				if(ObjectUtil.isNotEmpty(listPrevAndCurrentHoleScore)){
					vo.setCurrentHandicap(listPrevAndCurrentHoleScore.get(i).getHandicap());
				}
				Integer userCount = listUser.size();
				// The previous-hole handicap is read from row i+N, and only when more than N rows
				// were fetched, meaning at least a second hole has scores.
				if(ObjectUtil.isNotEmpty(listPrevAndCurrentHoleScore)&&listPrevAndCurrentHoleScore.size()>userCount){
					vo.setPrevHandicap(listPrevAndCurrentHoleScore.get(i+userCount).getHandicap());
				}
				listLivePlayer.add(vo);
			}
			game.setLivePlayers(listLivePlayer);
		}
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询
	 * @param lehuoGame
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球局-分页列表查询")
	@ApiOperation(value="球局-分页列表查询", notes="球局-分页列表查询")
	@GetMapping(value = "/indexMyGames")
	public Result<?> indexMyGames(LehuoGame lehuoGame,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="20") Integer pageSize,
								   HttpServletRequest req) {
		// The user_id taken from the request is cleared because ownership is added below as an OR
		// group; an equality filter from QueryGenerator would otherwise narrow it again.
		lehuoGame.setUserId(null);
		IPage<LehuoGame> pageList = null;
		QueryWrapper<LehuoGame> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGame, req.getParameterMap());
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
		// Every game the user is a member of, with no time limit, used to widen the ownership
		// condition.
		LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<>();
		wrapperGameUser.eq(LehuoGameUser::getUserId,loginUser.getId());
		List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapperGameUser);
		// A game qualifies if the user created it, keeps score for it, or is a member; the
		// in("id") part is left out when there are no memberships, because an empty IN list would
		// be invalid.
		if(ObjectUtil.isNotEmpty(listGameUser)&&listGameUser.size()>0){
			List<String> listGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
			queryWrapper.and(wrapper -> wrapper.eq("user_id",loginUser.getId()).or().eq("writer_id",loginUser.getId()).or().in("id",listGameId));
		}else{
			queryWrapper.and(wrapper -> wrapper.eq("user_id",loginUser.getId()).or().eq("writer_id",loginUser.getId()));
		}
		// The first pass shows only going and waiting-to-start games, earliest begin time first.
		List<Integer> listStatus = new ArrayList<>();
		listStatus.add(LehuoConstant.GAME_STATUS_GOING);
		listStatus.add(LehuoConstant.GAME_STATUS_WAITSTART);
		queryWrapper.in("status",listStatus);
		queryWrapper.orderByAsc("begin_time");

		Page<LehuoGame> page = new Page<LehuoGame>(pageNo, pageSize);
		pageList = lehuoGameService.page(page, queryWrapper);
		List<LehuoGame> records = pageList.getRecords();
		lehuoGameService.initGameListMoreGameInfo(records);

		// Today's match-group games for the user are appended after the paged records, so the
		// returned page can hold more records than pageSize and its total count does not include
		// them.
		List<LehuoGame> listRecords = new ArrayList<>();
		listRecords.addAll(records);
		List<LehuoGame> listTodayGroupGame = lehuoMatchGroupService.listTodayGroupGameOfUser(loginUser.getId());
		listRecords.addAll(listTodayGroupGame);
		pageList.setRecords(listRecords);

		// Runs only when both the paged query and today's group games are empty: it falls back to
		// the single latest game that began within the last day, finished games included.
		if(ObjectUtil.isEmpty(pageList)||ObjectUtil.isEmpty(pageList.getRecords())||pageList.getRecords().size() == 0){
			queryWrapper = QueryGenerator.initQueryWrapper(lehuoGame, req.getParameterMap());
			listStatus = new ArrayList<>();
			listStatus.add(LehuoConstant.GAME_STATUS_GOING);
			listStatus.add(LehuoConstant.GAME_STATUS_WAITSTART);
			listStatus.add(LehuoConstant.GAME_STATUS_OVER);
			queryWrapper.in("status",listStatus);
			if(ObjectUtil.isNotEmpty(listGameUser)&&listGameUser.size()>0){
				List<String> listGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
				queryWrapper.and(wrapper -> wrapper.eq("user_id",loginUser.getId()).or().eq("writer_id",loginUser.getId()).or().in("id",listGameId));
			}else{
				// Without memberships the fallback matches only games the user created; writer_id
				// is not checked in this branch.
				queryWrapper.eq("user_id",loginUser.getId());
			}
			// Begin time must be no earlier than exactly 24 hours before now.
			Date beginTime = DateUtil.offsetDay(DateUtil.date(), -1);
			queryWrapper.ge("begin_time",beginTime);
			// Page size 1 with the caller's page number, so the fallback returns at most one game.
			Page<LehuoGame> page2 = new Page<LehuoGame>(pageNo, 1L);
			pageList = lehuoGameService.page(page2, queryWrapper);
			List<LehuoGame> list = pageList.getRecords();
			lehuoGameService.initGameListMoreGameInfo(list);
		}
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询
	 * @param lehuoGame
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球局-球队的球局")
	@ApiOperation(value="球局-球队的球局", notes="球局-球队的球局")
	@GetMapping(value = "/listTeamGames")
	public Result<?> queryPageListTeamGames(LehuoGame lehuoGame,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Lists games of one team; the team id is taken out of the entity, so QueryGenerator does
		// not add an equality filter on it, and is matched on team_ids instead. A missing team id
		// gives an empty page.
		String teamId = lehuoGame.getTeamId();
		if(StringUtils.isEmpty(teamId)){
			return Result.OK(new Page<>());
		}
		lehuoGame.setTeamId(null);
		QueryWrapper<LehuoGame> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGame, req.getParameterMap());
		// LIKE gives a substring match inside the team_ids text column, so a game counts for every
		// team whose id appears in it.
		queryWrapper.like("team_ids",teamId);
		// With recentMonthFlag=1 only games that began in the last 30 days are kept; both branches
		// allow the same three statuses.
		String recentMonthFlag = req.getParameter("recentMonthFlag");
		if(StringUtils.isNotEmpty(recentMonthFlag)&&recentMonthFlag.equals("1")){
			Date beginTime = DateUtil.offsetDay(DateUtil.date(), -30);
			queryWrapper.ge("begin_time",beginTime);
			List<Integer> listStatus = new ArrayList<>();
			listStatus.add(LehuoConstant.GAME_STATUS_WAITSTART);
			listStatus.add(LehuoConstant.GAME_STATUS_GOING);
			listStatus.add(LehuoConstant.GAME_STATUS_OVER);
			queryWrapper.in("status",listStatus);
		}else{
			List<Integer> listStatus = new ArrayList<>();
			listStatus.add(LehuoConstant.GAME_STATUS_WAITSTART);
			listStatus.add(LehuoConstant.GAME_STATUS_GOING);
			listStatus.add(LehuoConstant.GAME_STATUS_OVER);
			queryWrapper.in("status",listStatus);
		}
		queryWrapper.orderByDesc("begin_time");
		Page<LehuoGame> page = new Page<LehuoGame>(pageNo, pageSize);
		IPage<LehuoGame> pageList = lehuoGameService.page(page, queryWrapper);
		List<LehuoGame> list = pageList.getRecords();
		lehuoGameService.initGameListMoreGameInfo(list);
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询
	 * @param lehuoGame
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球局-分页列表查询")
	@ApiOperation(value="球局-分页列表查询", notes="球局-分页列表查询")
	@GetMapping(value = "/listMyGamesForSelect")
	public Result<?> queryListMyGamesForSelect(LehuoGame lehuoGame,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="20") Integer pageSize,
								   HttpServletRequest req) {
		// Lists going or finished games the user is a member of, newest first, and fills in
		// players, courses and viewer counts directly instead of through initGameListMoreGameInfo.
		lehuoGame.setUserId(null);
		IPage<LehuoGame> pageList = null;
		QueryWrapper<LehuoGame> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGame, req.getParameterMap());
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
		LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<>();
		wrapperGameUser.eq(LehuoGameUser::getUserId,loginUser.getId());
		List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapperGameUser);
		// Users with no memberships get an empty page without any game query.
		if(ObjectUtil.isNotEmpty(listGameUser)&&listGameUser.size()>0){
			List<String> listGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
			queryWrapper.in("id",listGameId);
			queryWrapper.in("status",Arrays.asList(LehuoConstant.GAME_STATUS_GOING,LehuoConstant.GAME_STATUS_OVER));
			queryWrapper.orderByDesc("create_time");
			Page<LehuoGame> page = new Page<LehuoGame>(pageNo, pageSize);
			pageList = lehuoGameService.page(page, queryWrapper);
			List<LehuoGame> listGame = pageList.getRecords();
			// Players of every game on the page are loaded in one query and their user accounts in
			// one batch call, to avoid a lookup per game.
			if(ObjectUtil.isNotEmpty(listGame)&&listGame.size()>0){
				List<String> listGameId1 = listGame.stream().map(LehuoGame::getId).collect(Collectors.toList());
				LambdaQueryWrapper<LehuoGameUser> wrapperGameUser2 = new LambdaQueryWrapper<>();
				wrapperGameUser2.in(LehuoGameUser::getGameId,listGameId1);
				List<LehuoGameUser> listGameUser2 = lehuoGameUserService.list(wrapperGameUser2);
				List<String> listUserId = listGameUser2.stream().map(LehuoGameUser::getUserId).collect(Collectors.toList());
				List<LoginUser> listUser = sysBaseAPI.queryAllUserByIds(listUserId.toArray(new String[listUserId.size()]));
				// Indexes user accounts by id so each game-user row can get its account; a row
				// whose account was not returned gets null.
				Map<String,LoginUser> mapUser = listUser.stream().collect(Collectors.toMap(LoginUser::getId, user -> user));
				for(LehuoGameUser gameUser : listGameUser2){
					gameUser.setUser(mapUser.get(gameUser.getUserId()));
				}
				// Groups the players by game id; a game with no player rows gets null from this
				// map.
				Map<String,List<LehuoGameUser>> mapGameUser = listGameUser2.stream().collect(Collectors.groupingBy(LehuoGameUser::getGameId));
				List<String> listCourseId = listGame.stream().map(LehuoGame::getCourseId).collect(Collectors.toList());
				LambdaQueryWrapper<LehuoCourse> wrapperCourse = new LambdaQueryWrapper<>();
				wrapperCourse.in(LehuoCourse::getId,listCourseId);
				List<LehuoCourse> listCourse = lehuoCourseService.list(wrapperCourse);
				Map<String,LehuoCourse> mapCourse = listCourse.stream().collect(Collectors.toMap(LehuoCourse::getId, course -> course));
				// Course comes from a map built by one IN query; the viewer count still costs one
				// service call per game.
				for(LehuoGame game : listGame){
					game.setUsers(mapGameUser.get(game.getId()));
					game.setCourse(mapCourse.get(game.getCourseId()));
					Integer viewerCount = lehuoGameViewerService.getViewerCount(game.getId());
					game.setViewerCount(viewerCount);
				}
			}

			return Result.OK(pageList);
		}
		// Reached only when the user has no game memberships.
		return Result.OK(new Page<>());
	}

	/**
	 * 分页列表查询
	 * @param lehuoGame
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球局-分页列表查询")
	@ApiOperation(value="球局-分页列表查询", notes="球局-分页列表查询")
	@GetMapping(value = "/listMyGames")
	public Result<?> queryListMyGames(LehuoGame lehuoGame,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="20") Integer pageSize,
								   HttpServletRequest req) {
		// Two modes chosen by indexFlag: "1" gives the home-page view (owned, scored or joined
		// games that are going or waiting, with a one-game fallback), any other value lists joined
		// games with an optional status filter.
		lehuoGame.setUserId(null);
		String indexFlag = req.getParameter("indexFlag");
		IPage<LehuoGame> pageList = null;
		// Same conditions as indexMyGames, but ordered by create_time descending and without
		// appending today's match-group games.
		if("1".equals(indexFlag)){
			QueryWrapper<LehuoGame> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGame, req.getParameterMap());
			LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
			LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<>();
			wrapperGameUser.eq(LehuoGameUser::getUserId,loginUser.getId());
			List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapperGameUser);
			if(ObjectUtil.isNotEmpty(listGameUser)&&listGameUser.size()>0){
				List<String> listGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
				queryWrapper.and(wrapper -> wrapper.eq("user_id",loginUser.getId()).or().eq("writer_id",loginUser.getId()).or().in("id",listGameId));
			}else{
				queryWrapper.and(wrapper -> wrapper.eq("user_id",loginUser.getId()).or().eq("writer_id",loginUser.getId()));
			}
			List<Integer> listStatus = new ArrayList<>();
			listStatus.add(LehuoConstant.GAME_STATUS_GOING);
			listStatus.add(LehuoConstant.GAME_STATUS_WAITSTART);
			queryWrapper.in("status",listStatus);
			queryWrapper.orderByDesc("create_time");

			Page<LehuoGame> page = new Page<LehuoGame>(pageNo, pageSize);
			pageList = lehuoGameService.page(page, queryWrapper);

			// When the first pass is empty, the single most recent game begun in the last day is
			// returned instead, finished games included.
			if(ObjectUtil.isEmpty(pageList)||ObjectUtil.isEmpty(pageList.getRecords())||pageList.getRecords().size() == 0){
				queryWrapper = QueryGenerator.initQueryWrapper(lehuoGame, req.getParameterMap());
				listStatus = new ArrayList<>();
				listStatus.add(LehuoConstant.GAME_STATUS_GOING);
				listStatus.add(LehuoConstant.GAME_STATUS_WAITSTART);
				listStatus.add(LehuoConstant.GAME_STATUS_OVER);
				queryWrapper.in("status",listStatus);
				if(ObjectUtil.isNotEmpty(listGameUser)&&listGameUser.size()>0){
					List<String> listGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
					queryWrapper.and(wrapper -> wrapper.eq("user_id",loginUser.getId()).or().eq("writer_id",loginUser.getId()).or().in("id",listGameId));
				}else{
					queryWrapper.eq("user_id",loginUser.getId());
				}
				Date beginTime = DateUtil.offsetDay(DateUtil.date(), -1);
				queryWrapper.ge("begin_time",beginTime);
				Page<LehuoGame> page2 = new Page<LehuoGame>(pageNo, 1L);
				pageList = lehuoGameService.page(page2, queryWrapper);
			}
			List<LehuoGame> list = pageList.getRecords();
			lehuoGameService.initGameListMoreGameInfo(list);
		}else{
			// Non-index mode lists only games the user is a member of; games the user created or
			// keeps score for but never joined are not included here.
			QueryWrapper<LehuoGame> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGame, req.getParameterMap());
			LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
			LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<>();
			wrapperGameUser.eq(LehuoGameUser::getUserId,loginUser.getId());
			List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapperGameUser);
			if(ObjectUtil.isNotEmpty(listGameUser)&&listGameUser.size()>0){
				List<String> listGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
				queryWrapper.in("id",listGameId);
				// statusList is a comma-separated list of status values, passed on as strings. ","
				// splits into an empty array, which returns an empty page; when the parameter is
				// absent, status is not filtered.
				String statusList = req.getParameter("statusList");
				if(StringUtils.isNotEmpty(statusList)){
					List<String> listStatus = Arrays.asList(statusList.split(","));
					if(ObjectUtil.isNotEmpty(listStatus)&&listStatus.size()>0){
						queryWrapper.in("status",listStatus);
					}else{
						return Result.OK(new Page<>());
					}
				}
				queryWrapper.orderByDesc("create_time");
				Page<LehuoGame> page = new Page<LehuoGame>(pageNo, pageSize);
				pageList = lehuoGameService.page(page, queryWrapper);
				List<LehuoGame> list = pageList.getRecords();
				lehuoGameService.initGameListMoreGameInfo(list);
			}else{
				// Users who are members of no game get an empty page.
				return Result.OK(new Page<>());
			}
		}
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询
	 * @param lehuoGame
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球局-分页列表查询")
	@ApiOperation(value="球局-分页列表查询", notes="球局-分页列表查询")
	@GetMapping(value = "/listUserGames")
	public Result<?> queryListUserGames(LehuoGame lehuoGame,
								   @RequestParam(name="userId", required=true) String userId,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Lists another user's public games that are going or finished, newest begin time first;
		// the user is chosen by the required userId parameter, not by the session.
		lehuoGame.setUserId(null);
		IPage<LehuoGame> pageList = null;
		QueryWrapper<LehuoGame> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGame, req.getParameterMap());
		LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<>();
		wrapperGameUser.eq(LehuoGameUser::getUserId,userId);
		List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapperGameUser);
		if(ObjectUtil.isNotEmpty(listGameUser)&&listGameUser.size()>0){
			List<String> listGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
			queryWrapper.in("id",listGameId);
			List<Integer> listStatus = new ArrayList<>();
			listStatus.add(LehuoConstant.GAME_STATUS_GOING);
			listStatus.add(LehuoConstant.GAME_STATUS_OVER);
			queryWrapper.in("status",listStatus);
			// in() with one value works like an equality test on live_type.
			queryWrapper.in("live_type",LehuoConstant.AUTH_TYPE_PUBLIC);
			queryWrapper.orderByDesc("begin_time");
			Page<LehuoGame> page = new Page<LehuoGame>(pageNo, pageSize);
			pageList = lehuoGameService.page(page, queryWrapper);
			List<LehuoGame> list = pageList.getRecords();
			lehuoGameService.initGameListMoreGameInfo(list);
			return Result.OK(pageList);
		}else{
			return Result.OK(new Page<>());
		}
	}

	/**
	 * 分页列表查询
	 * @param lehuoGame
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球局-我所在球队的球局")
	@ApiOperation(value="球局-我所在球队的球局", notes="球局-我所在球队的球局")
	@GetMapping(value = "/listMyTeamGames")
	public Result<?> queryPageListMyTeamGames(LehuoGame lehuoGame,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="5") Integer pageSize,
								   HttpServletRequest req) {
		// Lists recent games of the teams the user belongs to that the user has not joined;
		// indexFlag=1 always gives an empty page.
		QueryWrapper<LehuoGame> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGame, req.getParameterMap());
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
		String indexFlag = req.getParameter("indexFlag");
		if("1".equals(indexFlag)){
			return Result.OK(new Page<>());
		}else{
			queryWrapper.orderByAsc("status");
			queryWrapper.orderByDesc("create_time");
			// The user's teams; a user in no team gets an empty page without any game query.
			List<LehuoTeam> listTeam = lehuoTeamService.listByUser(loginUser.getId());
			if(ObjectUtil.isEmpty(listTeam)||listTeam.size()==0){
				return Result.OK(new Page<>());
			}
			List<String> listTeamId = listTeam.stream().map(LehuoTeam::getId).collect(Collectors.toList());
			queryWrapper.in("team_id",listTeamId);
			// A 180-day window applied both to the user's memberships (games to exclude) and to
			// the games' create_time.
			Date beginTime = DateUtil.offsetDay(DateUtil.date(), -180);
			String loginUserId = loginUser.getId();
			LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<>();
			wrapperGameUser.eq(LehuoGameUser::getUserId,loginUserId);
			wrapperGameUser.ge(LehuoGameUser::getCreateTime,beginTime);
			List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapperGameUser);
			if (ObjectUtil.isNotEmpty(listGameUser)&&listGameUser.size()>0) {
				List<String> exceptListGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
				queryWrapper.notIn("id",exceptListGameId);
			}
			// Also leaves out games the user keeps score for; games the user created are not
			// excluded by this condition.
			queryWrapper.ne("writer_id",loginUserId);
			queryWrapper.ge("create_time",beginTime);
			Page<LehuoGame> page = new Page<LehuoGame>(pageNo, pageSize);
			List<Integer> listStatus = new ArrayList<>();
			listStatus.add(LehuoConstant.GAME_STATUS_WAITSTART);
			listStatus.add(LehuoConstant.GAME_STATUS_GOING);
			listStatus.add(LehuoConstant.GAME_STATUS_OVER);
			queryWrapper.in("status",listStatus);
			IPage<LehuoGame> pageList = lehuoGameService.page(page, queryWrapper);
			List<LehuoGame> list = pageList.getRecords();
			lehuoGameService.initGameListMoreGameInfo(list);
			return Result.OK(pageList);
		}
	}

	/**
	 * 分页列表查询
	 * @param lehuoGame
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球局-我关注的人的球局")
	@ApiOperation(value="球局-我关注的人的球局", notes="球局-我关注的人的球局")
	@GetMapping(value = "/listMyFriendGames")
	public Result<?> queryPageListMyFriendGames(LehuoGame lehuoGame,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="5") Integer pageSize,
								   HttpServletRequest req) {
		// Lists public, going or finished games from the last 180 days in which people the user
		// follows take part; indexFlag=1 always gives an empty page.
		QueryWrapper<LehuoGame> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGame, req.getParameterMap());
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
		String indexFlag = req.getParameter("indexFlag");
		if("1".equals(indexFlag)){
			return Result.OK(new Page<>());
		}else{
			queryWrapper.orderByAsc("status");
			queryWrapper.orderByDesc("create_time");
			Date beginTime = DateUtil.offsetDay(DateUtil.date(), -180);
			// Accounts the user follows; none gives an empty page.
			List<LoginUser> listFollowUser = sysBaseAPI.queryListFollowUser(loginUser.getId());
			if(ObjectUtil.isEmpty(listFollowUser)||listFollowUser.size()==0){
				return Result.OK(new Page<>());
			}
			List<String> listUserId = listFollowUser.stream().map(LoginUser::getId).collect(Collectors.toList());
			LambdaQueryWrapper<LehuoGameUser> wrapperGameUser = new LambdaQueryWrapper<>();
			wrapperGameUser.in(LehuoGameUser::getUserId,listUserId);
			// Removes the current user from the membership search in case the follow list contains
			// them.
			wrapperGameUser.ne(LehuoGameUser::getUserId,loginUser.getId());
			wrapperGameUser.ge(LehuoGameUser::getCreateTime,beginTime);
			List<LehuoGameUser> listGameUser = lehuoGameUserService.list(wrapperGameUser);
			if(ObjectUtil.isNotEmpty(listGameUser)&&listGameUser.size()>0){
				List<String> listGameId = listGameUser.stream().map(LehuoGameUser::getGameId).collect(Collectors.toList());
				queryWrapper.in("id",listGameId);
				queryWrapper.ge("create_time",beginTime);
				Page<LehuoGame> page = new Page<LehuoGame>(pageNo, pageSize);
				List<Integer> listStatus = new ArrayList<>();
				listStatus.add(LehuoConstant.GAME_STATUS_GOING);
				listStatus.add(LehuoConstant.GAME_STATUS_OVER);
				queryWrapper.in("status",listStatus);
				// Only public games are shown, even for followed users.
				queryWrapper.eq("live_type",LehuoConstant.AUTH_TYPE_PUBLIC);
				IPage<LehuoGame> pageList = lehuoGameService.page(page, queryWrapper);
				List<LehuoGame> list = pageList.getRecords();
				lehuoGameService.initGameListMoreGameInfo(list);
				return Result.OK(pageList);
			}else{
				return Result.OK(new Page<>());
			}
		}
	}

	/**
	 * 分页列表查询
	 * @param lehuoGame
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球局-分页列表查询")
	@ApiOperation(value="球局-分页列表查询", notes="球局-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoGame lehuoGame,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Generic paged list: only the conditions QueryGenerator builds from the request and
		// entity, then enrichment.
		QueryWrapper<LehuoGame> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGame, req.getParameterMap());
		Page<LehuoGame> page = new Page<LehuoGame>(pageNo, pageSize);
		IPage<LehuoGame> pageList = lehuoGameService.page(page, queryWrapper);
		List<LehuoGame> list = pageList.getRecords();
		lehuoGameService.initGameListMoreGameInfo(list);
		return Result.OK(pageList);
	}

	/**
	 * 用户差点
	 * @param userId
	 * @param type
	 * @return
	 */
	@AutoLog(value = "球局-用户差点")
	@ApiOperation(value="球局-用户差点", notes="球局-用户差点")
	@GetMapping(value = "/getUserHandicap")
	public Result<?> getUserHandicap(@RequestParam(name="userId",required=true) String userId,
									 String type) {
		// A handicap summary is asked for from the service once per tee colour, in this fixed
		// order, and the results that come back are collected.
		List<String> listTee = new ArrayList<>();
		listTee.add("BLUE");
		listTee.add("RED");
		listTee.add("GOLD");
		listTee.add("BLACK");
		listTee.add("WHITE");
		String beginTime = "";
		String endTime = "";
		Integer limit = null;
		// type picks the date window: "all" leaves both bounds empty and sets no limit; month1,
		// month6 and month12 use that many months back.
		if("all".equals(type)){
			//所有差点
		}else{
			//根据时间范围
			if("month1".equals(type)){
				// endTime is tomorrow's date, so games played today are included.
				endTime = DateUtil.offsetDay(DateUtil.date(), 1).toString("yyyy-MM-dd");
				beginTime = DateUtil.offsetMonth(DateUtil.date(), -1).toString("yyyy-MM-dd");
			}else if("month6".equals(type)){
				endTime = DateUtil.offsetDay(DateUtil.date(), 1).toString("yyyy-MM-dd");
				beginTime = DateUtil.offsetMonth(DateUtil.date(), -6).toString("yyyy-MM-dd");
			}else if("month12".equals(type)){
				endTime = DateUtil.offsetDay(DateUtil.date(), 1).toString("yyyy-MM-dd");
				beginTime = DateUtil.offsetMonth(DateUtil.date(), -12).toString("yyyy-MM-dd");
			}else{
				// Any other type, or none, uses six months back and also passes a limit of 10 to
				// the service.
				endTime = DateUtil.offsetDay(DateUtil.date(), 1).toString("yyyy-MM-dd");
				beginTime = DateUtil.offsetMonth(DateUtil.date(), -6).toString("yyyy-MM-dd");
				limit = 10;
			}
		}
		// Tees for which the service returns nothing are skipped, so the list holds from zero to
		// five summaries.
		List<LehuoUserHandicapVo> listResult = new ArrayList<>();
		for(String tee:listTee){
			LehuoUserHandicapVo handicapVo = lehuoGameService.getHandicapByUserAndTee(userId,tee,beginTime,endTime,limit);
			if(ObjectUtil.isNotEmpty(handicapVo)){
				listResult.add(handicapVo);
			}
		}
		// With no data on any tee, one zeroed summary is returned on the user's default tee from
		// their config, or "BLUE" when there is no config, so the client always gets at least one
		// entry.
		if(listResult.size()==0){
			LehuoUserConfig config = lehuoUserConfigService.queryByUserId(userId);
			LehuoUserHandicapVo handicapVo = new LehuoUserHandicapVo();
			handicapVo.setUserId(userId);
			if(ObjectUtil.isNotEmpty(config)){
				handicapVo.setTee(config.getDefaultTee());
			}else{
				handicapVo.setTee("BLUE");
			}
			handicapVo.setHandicap(BigDecimal.ZERO);
			handicapVo.setGameCount(0);
			handicapVo.setStrokeCount(BigDecimal.ZERO);
			handicapVo.setEagleCount(BigDecimal.ZERO);
			handicapVo.setBirdCount(BigDecimal.ZERO);
			handicapVo.setParCount(BigDecimal.ZERO);
			handicapVo.setPlus3Count(BigDecimal.ZERO);
			handicapVo.setPlus2Count(BigDecimal.ZERO);
			handicapVo.setPlus1Count(BigDecimal.ZERO);
			listResult.add(handicapVo);
		}
		return Result.OK(listResult);
	}

	/**
	 * 二维码加入
	 * @param gameUserId
	 * @return
	 */
	@AutoLog(value = "球局-二维码加入")
	@ApiOperation(value="球局-二维码加入", notes="球局-二维码加入")
	@GetMapping(value = "/joinGameByQr")
	public Result<?> joinGameByQr(@RequestParam(name="gameUserId",required=true) String gameUserId) {
		// An empty id still returns a success Result, with failure text as its payload; otherwise
		// the logged-in user's id is pushed over WebSocket to the target given by gameUserId and
		// nothing is written here.
		if (StringUtils.isEmpty(gameUserId)){
			return Result.OK("加入失败");
		}
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
		sysBaseAPI.sendWebSocketMsg(gameUserId,loginUser.getId());
		return Result.OK("加入成功");
	}

	/**
	 * 获取当天球局信息
	 * @param userIds
	 * @return
	 */
	@AutoLog(value = "球局-今天的球局")
	@ApiOperation(value="球局-今天的球局", notes="球局-今天的球局")
	@GetMapping(value = "/listTodayGame")
	public Result<?> listTodayGame(@RequestParam String userIds){
		// userIds is comma-separated; the service returns today's games for those users.
		List<String> listUserIds = Arrays.asList(userIds.split(","));
		List<LehuoGame> listTodayGame = lehuoGameService.listTodayGame(listUserIds);
		return Result.OK(listTodayGame);
	}

	/**
	 *   添加
	 *
	 * @param lehuoGamePage
	 * @return
	 */
	@AutoLog(value = "球局-添加")
	@ApiOperation(value="球局-添加", notes="球局-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoGamePage lehuoGamePage) {
		// Copies the request's plain fields onto a new entity and lets saveMain store the game
		// together with its score, user and hole lists, then returns the saved game.
		LehuoGame lehuoGame = new LehuoGame();
		BeanUtils.copyProperties(lehuoGamePage, lehuoGame);
		LehuoGame game = lehuoGameService.saveMain(lehuoGame, lehuoGamePage.getScores(), lehuoGamePage.getUsers(), lehuoGamePage.getHoles());
		return Result.OK(game);
	}

	/**
	 * 复制一场球局
	 * @param game
	 * @return
	 */
	@AutoLog(value = "球局-复制一场球局")
	@ApiOperation(value="球局-复制一场球局", notes="球局-复制一场球局")
	@PostMapping(value = "/clone")
	public Result<?> clone(@RequestBody LehuoGame game) {
		// Cloning requires the source game to exist; the service builds and returns the new copy.
		LehuoGame lehuoGameEntity = lehuoGameService.getById(game.getId());
		if(lehuoGameEntity==null) {
			return Result.error("未找到对应数据");
		}
		LehuoGame gameNew = lehuoGameService.clone(game.getId());
		return Result.OK(gameNew);
	}

	/**
	 * 随机/编辑排序，并开球
	 */
	@AutoLog(value = "球局-排序并开球")
	@ApiOperation(value="球局-排序并开球", notes="球局-排序并开球")
	@PutMapping(value = "/sortAndStartGame")
	public Result<?> sortAndStartGame(@RequestBody LehuoGamePage lehuoGamePage) {
		// Sorts the players, either randomly or as edited, and starts the game on the chosen
		// fairways, after checking that the game exists and that its match, if any, is already
		// going.
		LehuoGame lehuoGame = new LehuoGame();
		BeanUtils.copyProperties(lehuoGamePage, lehuoGame);
		LehuoGame lehuoGameEntity = lehuoGameService.getById(lehuoGame.getId());
		if(lehuoGameEntity==null) {
			return Result.error("未找到对应数据");
		}
		// Exactly two fairways must be given; an 18-hole round here is made from two fairways.
		if(ObjectUtil.isEmpty(lehuoGamePage.getFairways())||lehuoGamePage.getFairways().size()!=2) {
			return Result.error("请选择两条球道");
		}
		// A linked match that exists but is not in the going status blocks tee-off; a match id
		// that finds no match does not block it.
		if(StringUtils.isNotEmpty(lehuoGameEntity.getMatchId())){
			LehuoMatch match = lehuoMatchService.getById(lehuoGameEntity.getMatchId());
			if(ObjectUtil.isNotEmpty(match)&&!LehuoConstant.MATCH_STATUS_GOING.equals(match.getStatus())){
				return Result.error("赛事开始后方可开球！");
			}
		}
		lehuoGameService.sortAndStartGame(lehuoGameEntity, lehuoGamePage.getFairways(), lehuoGamePage.getUsers());
		return Result.OK("编辑成功!");
	}

	/**
	 * 赛事开球
	 */
	@AutoLog(value = "球局-赛事开球")
	@ApiOperation(value="球局-赛事开球", notes="球局-赛事开球")
	@PutMapping(value = "/startMatchGame")
	public Result<?> startMatchGame(@RequestBody LehuoGamePage lehuoGamePage) {
		// Starts a match game straight from the request; unlike sortAndStartGame no stored game is
		// looked up first, and the service returns the game it built.
		if(ObjectUtil.isEmpty(lehuoGamePage.getFairways())||lehuoGamePage.getFairways().size()!=2) {
			return Result.error("请选择两条球道");
		}
		if(StringUtils.isNotEmpty(lehuoGamePage.getMatchId())){
			LehuoMatch match = lehuoMatchService.getById(lehuoGamePage.getMatchId());
			if(ObjectUtil.isNotEmpty(match)&&!LehuoConstant.MATCH_STATUS_GOING.equals(match.getStatus())){
				return Result.error("赛事开始后方可开球！");
			}
		}
		LehuoGame game = lehuoGameService.startMatchGame(lehuoGamePage);
		return Result.OK(game);
	}

	/**
	 * 报名加入球局
	 *
	 * @param game
	 * @return
	 */
	@AutoLog(value = "球局-报名加入球局")
	@ApiOperation(value="球局-报名加入球局", notes="球局-报名加入球局")
	@PostMapping(value = "/requestJoinGame")
	public Result<?> requestJoinGame(@RequestBody LehuoGame game) {
		// Signing up is allowed only when the game exists, is still waiting to start, its sign-up
		// deadline has not passed, the user belongs to the game's team and has not signed up
		// already.
		LehuoGame lehuoGameEntity = lehuoGameService.getById(game.getId());
		if(lehuoGameEntity==null) {
			return Result.error("未找到对应数据");
		}
		// Any status other than waiting-to-start is refused.
		if(!LehuoConstant.GAME_STATUS_WAITSTART.equals(lehuoGameEntity.getStatus())){
			return Result.error("球局已开始，不能再报名");
		}
		// A deadline earlier than the current time means sign-up has closed.
		if(lehuoGameEntity.getRequestEndTime().compareTo(new Date())<0){
			return Result.error("已超过报名截止时间，不能再报名");
		}
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
		// Team membership is checked against the game's own team id, not against team ids sent by
		// the client.
		LambdaQueryWrapper<LehuoTeamUser> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoTeamUser::getTeamId,lehuoGameEntity.getTeamId());
		wrapper.eq(LehuoTeamUser::getUserId,loginUser.getId());
		Long count = lehuoTeamUserService.count(wrapper);
		if(count==0){
			return Result.error("您不是球队成员，请先加入球队");
		}
		// Any existing game-user row for this user and game counts as already signed up.
		LambdaQueryWrapper<LehuoGameUser> wrapper2 = new LambdaQueryWrapper<>();
		wrapper2.eq(LehuoGameUser::getGameId,lehuoGameEntity.getId());
		wrapper2.eq(LehuoGameUser::getUserId,loginUser.getId());
		Long countUser = lehuoGameUserService.count(wrapper2);
		if(countUser>0){
			return Result.error("您已报名，无需重复报名");
		}
		lehuoGameService.requestJoinGame(game.getId());
		return Result.OK("加入成功!");
	}

	/**
	 * 球童加入记分
	 * @param game
	 * @return
	 */
	@AutoLog(value = "球局-球童加入记分")
	@ApiOperation(value="球局-球童加入记分", notes="球局-球童加入记分")
	@PostMapping(value = "/caddieJoin")
	public Result<?> caddieJoin(@RequestBody LehuoGame game) {
		// Lets a caddie join the stored game as score keeper; the only check here is that the game
		// exists.
		LehuoGame lehuoGameEntity = lehuoGameService.getById(game.getId());
		if(lehuoGameEntity==null) {
			return Result.error("未找到对应数据");
		}
		lehuoGameService.caddieJoin(lehuoGameEntity);
		return Result.OK("加入成功!");
	}

	/**
	 * 调整洞序
	 *
	 * @param listGameHole
	 * @return
	 */
	@AutoLog(value = "球局-调整洞序")
	@ApiOperation(value="球局-调整洞序", notes="球局-调整洞序")
	@PostMapping(value = "/sortGameHole")
	public Result<?> sortGameHole(@RequestBody List<LehuoGameHole> listGameHole) {
		// Requires exactly 18 holes, so a partial reorder is refused before the service is called.
		if(ObjectUtil.isEmpty(listGameHole)||listGameHole.size()!=18) {
			return Result.error("参数错误");
		}
		lehuoGameService.sortGameHole(listGameHole);
		return Result.OK("操作成功!");
	}

	/**
	 * 编辑
	 *
	 * @param lehuoGamePage
	 * @return
	 */
	@AutoLog(value = "球局-修改球手、球手信息、或排序")
	@ApiOperation(value="球局-修改球手、球手信息、或排序", notes="球局-修改球手、球手信息、或排序")
	@PutMapping(value = "/editPlayers")
	public Result<?> editPlayers(@RequestBody LehuoGamePage lehuoGamePage) {
		// Replaces or reorders the game's players through the service, using the stored entity and
		// the user list from the request.
		LehuoGame lehuoGame = new LehuoGame();
		BeanUtils.copyProperties(lehuoGamePage, lehuoGame);
		LehuoGame lehuoGameEntity = lehuoGameService.getById(lehuoGame.getId());
		if(lehuoGameEntity==null) {
			return Result.error("未找到对应数据");
		}
		lehuoGameService.editPlayers(lehuoGameEntity, lehuoGamePage.getUsers());
		return Result.OK("编辑成功!");
	}

	/**
	 * 保存或更新得分
	 *
	 * @param lehuoGamePage
	 * @return
	 */
	@AutoLog(value = "球局-保存或更新得分")
	@ApiOperation(value="球局-保存或更新得分", notes="球局-保存或更新得分")
	@PostMapping(value = "/saveScore")
	public Result<?> saveScore(@RequestBody LehuoGamePage lehuoGamePage) {
		// Saves the submitted scores against the stored game; an empty score list is refused.
		LehuoGame lehuoGame = new LehuoGame();
		BeanUtils.copyProperties(lehuoGamePage, lehuoGame);
		LehuoGame lehuoGameEntity = lehuoGameService.getById(lehuoGame.getId());
		if(lehuoGameEntity==null) {
			return Result.error("未找到对应数据");
		}
		if(ObjectUtil.isEmpty(lehuoGamePage.getScores())||lehuoGamePage.getScores().size()==0) {
			return Result.error("请填写得分");
		}
		lehuoGameService.saveScore(lehuoGameEntity, lehuoGamePage.getScores());
		return Result.OK("保存成功!");
	}

	/**
	 * 清除某洞得分
	 *
	 * @param gameHole
	 * @return
	 */
	@AutoLog(value = "球局-清除某洞得分")
	@ApiOperation(value="球局-清除某洞得分", notes="球局-清除某洞得分")
	@PostMapping(value = "/clearScore")
	public Result<?> clearScore(@RequestBody LehuoGameHole gameHole) {
		// Existence is checked through the hole's gameId, and the hole object from the request is
		// passed on as it is.
		LehuoGame lehuoGameEntity = lehuoGameService.getById(gameHole.getGameId());
		if(lehuoGameEntity==null) {
			return Result.error("未找到对应数据");
		}
		lehuoGameService.clearScore(gameHole);
		return Result.OK("清除成功!");
	}

	/**
	 * 更新球场和球道
	 * @param lehuoGamePage
	 * @return
	 */
	@AutoLog(value = "球局-更新球场和球道")
	@ApiOperation(value="球局-更新球场和球道", notes="球局-更新球场和球道")
	@PostMapping(value = "/editCourse")
	public Result<?> editCourse(@RequestBody LehuoGamePage lehuoGamePage) {
		// Changes the game's course and its two fairways.
		LehuoGame lehuoGame = new LehuoGame();
		BeanUtils.copyProperties(lehuoGamePage, lehuoGame);
		LehuoGame lehuoGameEntity = lehuoGameService.getById(lehuoGame.getId());
		if(lehuoGameEntity==null) {
			return Result.error("未找到对应数据");
		}
		if(ObjectUtil.isEmpty(lehuoGamePage.getFairways())||lehuoGamePage.getFairways().size()!=2) {
			return Result.error("请选择两条球道");
		}
		// The new course id is set on the stored entity, not on the copy from the request, before
		// the service saves it with the fairways.
		lehuoGameEntity.setCourseId(lehuoGamePage.getCourseId());
		lehuoGameService.editCourse(lehuoGameEntity, lehuoGamePage.getFairways());
		return Result.OK("保存成功!");
	}

	/**
	 * 更新球局状态
	 *
	 * @param lehuoGame
	 * @return
	 */
	@AutoLog(value = "球局-更新球局状态")
	@ApiOperation(value="球局-更新球局状态", notes="球局-更新球局状态")
	@PostMapping(value = "/setStatus")
	public Result<?> setStatus(@RequestBody LehuoGame lehuoGame) {
		// Sets a game's status; a null status is refused, and any other value goes to the service
		// without further checks here.
		LehuoGame lehuoGameEntity = lehuoGameService.getById(lehuoGame.getId());
		if(lehuoGameEntity==null) {
			return Result.error("未找到对应数据");
		}
		if(lehuoGame.getStatus()==null){
			return Result.error("球局状态不能为空");
		}
		lehuoGameService.setStatus(lehuoGameEntity.getId(),lehuoGame.getStatus());
		return Result.OK("保存成功!");
	}

	/**
	 * 编辑
	 *
	 * @param lehuoGamePage
	 * @return
	 */
	@AutoLog(value = "球局-编辑")
	@ApiOperation(value="球局-编辑", notes="球局-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoGamePage lehuoGamePage) {
		// Full edit of the game and its child lists.
		LehuoGame lehuoGame = new LehuoGame();
		BeanUtils.copyProperties(lehuoGamePage, lehuoGame);
		LehuoGame lehuoGameEntity = lehuoGameService.getById(lehuoGame.getId());
		if(lehuoGameEntity==null) {
			return Result.error("未找到对应数据");
		}
		// The request's copy, not the stored entity, is passed on, so the stored row only serves
		// the existence check.
		lehuoGameService.updateMain(lehuoGame, lehuoGamePage.getScores(),lehuoGamePage.getUsers(),lehuoGamePage.getHoles());
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "球局-通过id删除")
	@ApiOperation(value="球局-通过id删除", notes="球局-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Deletes the game and, through delMain, its related data; the id is not checked here.
		lehuoGameService.delMain(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "球局-批量删除")
	@ApiOperation(value="球局-批量删除", notes="球局-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is comma-separated and passed to the service as a list.
		this.lehuoGameService.delBatchMain(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "球局-通过id查询")
	@ApiOperation(value="球局-通过id查询", notes="球局-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// Returns one game after initMoreGameInfo has added its detail data.
		LehuoGame lehuoGame = lehuoGameService.getById(id);
		if(lehuoGame==null) {
			return Result.error("未找到对应数据");
		}
		lehuoGameService.initMoreGameInfo(lehuoGame);
		return Result.OK(lehuoGame);
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "球局-获取球场和球道信息")
	@ApiOperation(value="球局-获取球场和球道信息", notes="球局-获取球场和球道信息")
	@GetMapping(value = "/getGameAndFairways")
	public Result<?> getGameAndFairways(@RequestParam(name="id",required=true) String id) {
		// Returns the game with its course and that course's fairways attached, so the client can
		// choose fairways.
		LehuoGame lehuoGame = lehuoGameService.getById(id);
		if(lehuoGame==null) {
			return Result.error("未找到对应数据");
		}
		LehuoCourse course = lehuoCourseService.getById(lehuoGame.getCourseId());
		lehuoGame.setCourse(course);
		// Only non-deleted fairways, in their seq order.
		LambdaQueryWrapper<LehuoCourseFairway> wrapperFairway = new LambdaQueryWrapper<>();
		wrapperFairway.eq(LehuoCourseFairway::getCourseId,lehuoGame.getCourseId());
		wrapperFairway.eq(LehuoCourseFairway::getDelFlag,CommonConstant.NO);
		wrapperFairway.orderByAsc(LehuoCourseFairway::getSeq);
		List<LehuoCourseFairway> listFairway = lehuoCourseFairwayService.list(wrapperFairway);
		lehuoGame.setFairways(listFairway);
		return Result.OK(lehuoGame);
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_game_score通过主表ID查询")
	@ApiOperation(value = "lehuo_game_score主表ID查询", notes = "lehuo_game_score-通主表ID查询")
	@GetMapping(value = "/queryGameUserHoleScoreByMainId")
	public Result<?> queryGameUserHoleScoreByMainId(@RequestParam(name = "id", required = true) String id) {
		// The service assembles the game with its users, holes and scores into one page object.
		LehuoGamePage game = lehuoGameService.queryGameUserHoleScoreByMainId(id);
		return Result.OK(game);
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_game_score通过主表ID查询")
	@ApiOperation(value = "lehuo_game_score主表ID查询", notes = "lehuo_game_score-通主表ID查询")
	@GetMapping(value = "/queryLehuoGameScoreByMainId")
	public Result<?> queryLehuoGameScoreListByMainId(@RequestParam(name = "id", required = true) String id) {
		// Raw score rows of one game.
		List<LehuoGameScore> lehuoGameScoreList = lehuoGameScoreService.selectByMainId(id);
		return Result.OK(lehuoGameScoreList);
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_game_user通过主表ID查询")
	@ApiOperation(value = "lehuo_game_user主表ID查询", notes = "lehuo_game_user-通主表ID查询")
	@GetMapping(value = "/queryLehuoGameUserByMainId")
	public Result<?> queryLehuoGameUserListByMainId(@RequestParam(name = "id", required = true) String id) {
		// Players of one game, as getUsersByGameId returns them.
		List<LehuoGameUser> lehuoGameUserList = lehuoGameUserService.getUsersByGameId(id);
		return Result.OK(lehuoGameUserList);
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_game_hole通过主表ID查询")
	@ApiOperation(value = "lehuo_game_hole主表ID查询", notes = "lehuo_game_hole-通主表ID查询")
	@GetMapping(value = "/queryLehuoGameHoleByMainId")
	public Result<?> queryLehuoGameHoleListByMainId(@RequestParam(name = "id", required = true) String id,@RequestParam(name = "pkIds", required = false) String pkIds) {
		// Holes ordered by score sequence, with multipliers copied from PK kicks when pkIds is
		// given.
		List<LehuoGameHole> lehuoGameHoleList = lehuoGameHoleService.getHolesOrderByScoreSeq(id);
		List<LehuoGamePkKick> listPkKick = lehuoGamePkKickService.getKicksOrderBySeq(pkIds);
		// Each hole takes the multiple of the first kick with the same seq; holes with no matching
		// kick keep their own value.
		if(ObjectUtil.isNotEmpty(lehuoGameHoleList)&&lehuoGameHoleList.size()>0&&ObjectUtil.isNotEmpty(listPkKick)&&listPkKick.size()>0){
			for(LehuoGameHole lehuoGameHole:lehuoGameHoleList){
				for(LehuoGamePkKick lehuoGamePkKick:listPkKick){
					if(lehuoGameHole.getSeq().equals(lehuoGamePkKick.getSeq())){
						lehuoGameHole.setMultiple(lehuoGamePkKick.getMultiple());
						break;
					}
				}
			}
		}
		return Result.OK(lehuoGameHoleList);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param lehuoGame
	 */
	@RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoGame lehuoGame) {
      // Step.1 组装查询条件
      QueryWrapper<LehuoGame> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGame, request.getParameterMap());
      //Step.2 AutoPoi 导出Excel
	  LoginUser sysUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
      // Loads every game that matches the request conditions with no paging before any selection
      // filter is applied.
      List<LehuoGame> queryList = lehuoGameService.list(queryWrapper);
      // 过滤选中数据
      String selections = request.getParameter("selections");
      List<LehuoGame> lehuoGameList = new ArrayList<LehuoGame>();
      // selections holds comma-separated game ids; when given, only those games from the query
      // result are exported.
      if(oConvertUtils.isEmpty(selections)) {
          lehuoGameList = queryList;
      }else {
          List<String> selectionList = Arrays.asList(selections.split(","));
          lehuoGameList = queryList.stream().filter(item -> selectionList.contains(item.getId())).collect(Collectors.toList());
      }
      // 导出EXCEL对象处理
      List<LehuoGamePage> pageList = new ArrayList<LehuoGamePage>();
      // Each exported game gets its scores, users and holes through three lookups per game.
      for (LehuoGame main : lehuoGameList) {
          LehuoGamePage vo = new LehuoGamePage();
          BeanUtils.copyProperties(main, vo);

          List<LehuoGameScore> lehuoGameScoreList = lehuoGameScoreService.selectByMainId(main.getId());
          vo.setScores(lehuoGameScoreList);
          List<LehuoGameUser> lehuoGameUserList = lehuoGameUserService.getUsersByGameId(main.getId());
          vo.setUsers(lehuoGameUserList);
          List<LehuoGameHole> lehuoGameHoleList = lehuoGameHoleService.selectByMainId(main.getId());
          vo.setHoles(lehuoGameHoleList);
          pageList.add(vo);
      }

      // 导出文件名称
      ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
      // JeecgEntityExcelView reads these model keys to render the file; params set the title, a
      // second line with the exporter's real name, and the sheet name.
      mv.addObject("fileName", "球局列表");
      mv.addObject("entity", LehuoGamePage.class);
      mv.addObject("params", new ExportParams("球局数据", "导出人:"+sysUser.getRealname(), "球局"));
      mv.addObject("data", pageList);
      return mv;
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // The request must be multipart; each uploaded file is read as LehuoGamePage rows.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
        // The return statements inside the loop mean only the first file in the map is processed.
        for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
            MultipartFile file = entity.getValue();// 获取上传文件对象
            ImportParams params = new ImportParams();
            // The sheet is expected to have two title rows above a single header row.
            params.setTitleRows(2);
            params.setHeadRows(1);
            params.setNeedSave(true);
            try {
                List<LehuoGamePage> list = ExcelImportUtil.importExcel(file.getInputStream(), LehuoGamePage.class, params);
                for (LehuoGamePage page : list) {
                    LehuoGame po = new LehuoGame();
                    BeanUtils.copyProperties(page, po);
                    lehuoGameService.saveMain(po, page.getScores(),page.getUsers(),page.getHoles());
                }
                // Reports the number of imported rows; each row was stored with saveMain together
                // with its child lists.
                return Result.OK("文件导入成功！数据行数:" + list.size());
            } catch (Exception e) {
                log.error(e.getMessage(),e);
                return Result.error("文件导入失败:"+e.getMessage());
            } finally {
                try {
                    // Closes the upload stream whether the import succeeded or failed; an error
                    // while closing is only printed.
                    file.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when the request carried no files; the failure text is sent inside a
        // success Result.
        return Result.OK("文件导入失败！");
    }

}
