/*
 * Serves a REST API under /lehuo/game/pk for PK records within a game, each with give-score,
 * give-stroke and 8421 child rows that the PK service saves, updates and deletes together with the
 * main record. The list endpoints page through PK rows with a query built from the request
 * parameters, then fill in each record before returning the same page object: rules, kicks and
 * 8421 rows in one case; names, colours, template, 8421 scores and capped final scores in the
 * other. Final scores come from the point calculation service and are adjusted here when a cap is
 * set. The remaining endpoints do Excel export and import, setting the cap, and looking up child
 * rows with user details.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoGamePk;
import org.jeecg.modules.lehuo.entity.LehuoGamePk8421;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveScore;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveStroke;
import org.jeecg.modules.lehuo.entity.LehuoGamePkKick;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;
import org.jeecg.modules.lehuo.entity.LehuoMatchSquadUser;
import org.jeecg.modules.lehuo.entity.LehuoPkRule;
import org.jeecg.modules.lehuo.entity.LehuoPkTemp;
import org.jeecg.modules.lehuo.service.ILehuoCalculatePkPointService;
import org.jeecg.modules.lehuo.service.ILehuoGamePk8421Service;
import org.jeecg.modules.lehuo.service.ILehuoGamePkGiveScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkGiveStrokeService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkKickService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkService;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoGameUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadUserService;
import org.jeecg.modules.lehuo.service.ILehuoPkRuleService;
import org.jeecg.modules.lehuo.service.ILehuoPkTempService;
import org.jeecg.modules.lehuo.vo.LehuoGamePkPage;
import org.jeecg.modules.lehuo.vo.LehuoGamePkResultVo;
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
 * @Description: lehuo_game_pk
 */
@Api(tags = "lehuo_game_pk")
@RestController
@RequestMapping("/lehuo/game/pk")
public class LehuoGamePkController {
	/**
	 * Used only by the Excel import to log a failed parse or save before the error result is
	 * returned.
	 */
	private static final Logger log = LoggerFactory.getLogger(LehuoGamePkController.class);

	/**
	 * Does persistence for PK records and their child rows, including the combined save, update
	 * and delete methods.
	 */
	@Autowired
	private ILehuoGamePkService lehuoGamePkService;

	/**
	 * Computes a PK's result: each player's seat number, 8421 score and final score, which the
	 * score list and getResult read.
	 */
	@Autowired
	private ILehuoCalculatePkPointService calPkPointService;

	@Autowired
	private ILehuoGamePkGiveScoreService lehuoGamePkGiveScoreService;

	@Autowired
	private ILehuoGamePkGiveStrokeService lehuoGamePkGiveStrokeService;

	@Autowired
	private ILehuoPkRuleService lehuoPkRuleService;

	@Autowired
	private ILehuoGameUserService lehuoGameUserService;

	@Autowired
	private ILehuoGamePkKickService lehuoGamePkKickService;

	@Autowired
	private ILehuoGamePk8421Service lehuoGamePk8421Service;

	/**
	 * Loads the PK template, whose group method and group A/B seat lists decide the fallback
	 * red/blue colours.
	 */
	@Autowired
	private ILehuoPkTempService lehuoPkTempService;

	/**
	 * Gives squad membership and colour per user for the match that the game belongs to.
	 */
	@Autowired
	private ILehuoMatchSquadUserService lehuoMatchSquadUserService;

	@Autowired
	private ILehuoGameService lehuoGameService;

	/**
	 * Resolves user ids to login users, for nicknames in the give-score lookup and whole user
	 * objects in the give-stroke lookup.
	 */
	@Autowired
	private ISysBaseAPI sysBaseAPI;

	/**
	 * 分页列表查询
	 *
	 * @param lehuoGamePk
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_game_pk-分页列表查询")
	@ApiOperation(value = "lehuo_game_pk-分页列表查询", notes = "lehuo_game_pk-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoGamePk lehuoGamePk,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
		// QueryGenerator builds the conditions from the bound entity together with the raw request
		// parameters, so filter fields and extra query options both affect the page.
		QueryWrapper<LehuoGamePk> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGamePk, req.getParameterMap());
		Page<LehuoGamePk> page = new Page<LehuoGamePk>(pageNo, pageSize);
		IPage<LehuoGamePk> pageList = lehuoGamePkService.page(page, queryWrapper);
		List<LehuoGamePk> list = pageList.getRecords();
		// The records are mutated in place, so the returned page carries the rule, kick and 8421
		// data without being rebuilt.
		list.forEach(item -> {
			LehuoPkRule rule = lehuoPkRuleService.getById(item.getRuleId());
			item.setRule(rule);
			// The second rule is optional; it is looked up only when the record has a rule2 id.
			if (StringUtils.isNotEmpty(item.getRule2Id())) {
				LehuoPkRule rule2 = lehuoPkRuleService.getById(item.getRule2Id());
				item.setRule2(rule2);
			}
			List<LehuoGamePkKick> kicks = lehuoGamePkKickService.getKicksOrderBySeq(item.getId());
			item.setKicks(kicks);
			// 8421 player rows are loaded only when the main rule's rule5 flag equals the true
			// constant; otherwise player8421s stays unset.
			if (LehuoConstant.PK_RULE5_FLAG_TRUE.equals(rule.getRule5Flag())) {
				List<LehuoGamePk8421> player8421s = lehuoGamePk8421Service.listByPkId(item.getId());
				item.setPlayer8421s(player8421s);
			}
		});
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询
	 *
	 * @param lehuoGamePk
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_game_pk-分页列表查询")
	@ApiOperation(value = "lehuo_game_pk-分页列表查询", notes = "lehuo_game_pk-分页列表查询")
	@GetMapping(value = "/listWithPlayerScore")
	public Result<?> queryPageListWithPlayerScore(LehuoGamePk lehuoGamePk,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
		QueryWrapper<LehuoGamePk> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGamePk, req.getParameterMap());
		Page<LehuoGamePk> page = new Page<LehuoGamePk>(pageNo, pageSize);
		IPage<LehuoGamePk> pageList = lehuoGamePkService.page(page, queryWrapper);
		List<LehuoGamePk> listGamePk = pageList.getRecords();

		// Display names are taken from the users of the game named in the query filter, not from
		// each record's own gameId.
		List<LehuoGameUser> listGameUser = lehuoGameUserService.getUsersByGameId(lehuoGamePk.getGameId());

		LehuoGame game = new LehuoGame();
		List<LehuoMatchSquadUser> listMatchSquadUser = new ArrayList<>();
		// For each of the four seats with an id, every game user is scanned and the nickname of a
		// user with that id is copied; if several match, the last one wins, and an unmatched seat
		// keeps no name.
		if (ObjectUtil.isNotEmpty(listGamePk) && listGamePk.size() > 0) {
			for (LehuoGamePk gamePk : listGamePk) {
				if(StringUtils.isNotEmpty(gamePk.getUser1Id())){
					for(LehuoGameUser gameUser : listGameUser){
						if(gameUser.getUserId().equals(gamePk.getUser1Id())){
							gamePk.setUser1Name(gameUser.getUser().getNickname());
						}
					}
				}
				if(StringUtils.isNotEmpty(gamePk.getUser2Id())){
					for(LehuoGameUser gameUser : listGameUser){
						if(gameUser.getUserId().equals(gamePk.getUser2Id())){
							gamePk.setUser2Name(gameUser.getUser().getNickname());
						}
					}
				}
				if(StringUtils.isNotEmpty(gamePk.getUser3Id())){
					for(LehuoGameUser gameUser : listGameUser){
						if(gameUser.getUserId().equals(gamePk.getUser3Id())){
							gamePk.setUser3Name(gameUser.getUser().getNickname());
						}
					}
				}
				if(StringUtils.isNotEmpty(gamePk.getUser4Id())){
					for(LehuoGameUser gameUser : listGameUser){
						if(gameUser.getUserId().equals(gamePk.getUser4Id())){
							gamePk.setUser4Name(gameUser.getUser().getNickname());
						}
					}
				}
			}

			// 获取比赛小组信息
			String gameId = listGamePk.get(0).getGameId();
			// Squad colours are looked up only through the first record's game, so every record on
			// the page is coloured from that one match's squads.
			game = lehuoGameService.getById(gameId);
			// A game without a match id leaves the squad list empty, which later switches
			// colouring to the template's fixed groups.
			if(StringUtils.isNotEmpty(game.getMatchId())){
				listMatchSquadUser = lehuoMatchSquadUserService.listByMatchId(game.getMatchId());
			}

		}

		if (ObjectUtil.isNotEmpty(listGamePk)) {
			for (LehuoGamePk pk : listGamePk) {
				LehuoPkTemp pkTemp = lehuoPkTempService.getById(pk.getTempId());
				pk.setPkTemp(pkTemp);

				// 遍历比赛小组，查到每个球员对应的颜色
				if (ObjectUtil.isNotEmpty(listMatchSquadUser) && listMatchSquadUser.size() > 0) {
					for (LehuoMatchSquadUser lehuoMatchSquadUser : listMatchSquadUser) {
						if (lehuoMatchSquadUser.getUserId().equals(pk.getUser1Id())) {
							pk.setUser1Color(lehuoMatchSquadUser.getColor());
						} else if (lehuoMatchSquadUser.getUserId().equals(pk.getUser2Id())) {
							pk.setUser2Color(lehuoMatchSquadUser.getColor());
						} else if (lehuoMatchSquadUser.getUserId().equals(pk.getUser3Id())) {
							pk.setUser3Color(lehuoMatchSquadUser.getColor());
						} else if (lehuoMatchSquadUser.getUserId().equals(pk.getUser4Id())) {
							pk.setUser4Color(lehuoMatchSquadUser.getColor());
						}
					}
				}

				// Fixed red/blue colours from the template's seat lists apply only under the fixed
				// group method and only when no squad list was found, so squad colours always take
				// precedence.
				if (LehuoConstant.PK_GROUP_METHOD_FIXED.equals(pkTemp.getGroupMethod())) {
					String groupA = pkTemp.getGroupA();
					String groupB = pkTemp.getGroupB();
					// groupA and groupB are comma-separated seat numbers 1 to 4; for example
					// groupA "1,3" and groupB "2,4" make seats 1 and 3 red and seats 2 and 4 blue.
					String[] listTeamA = groupA.split(",");
					String[] listTeamB = groupB.split(",");

					if (ObjectUtil.isEmpty(listMatchSquadUser) || listMatchSquadUser.size() == 0) {
						// 如果没有分组，再按照位置指定红蓝队
						for (String s : listTeamA) {
							if (s.equals("1")) {
								pk.setUser1Color("red");
							} else if (s.equals("2")) {
								pk.setUser2Color("red");
							} else if (s.equals("3")) {
								pk.setUser3Color("red");
							} else if (s.equals("4")) {
								pk.setUser4Color("red");
							}
						}
						// Team B is applied after team A, so a seat listed in both groups ends up
						// blue.
						for (String s : listTeamB) {
							if (s.equals("1")) {
								pk.setUser1Color("blue");
							} else if (s.equals("2")) {
								pk.setUser2Color("blue");
							} else if (s.equals("3")) {
								pk.setUser3Color("blue");
							} else if (s.equals("4")) {
								pk.setUser4Color("blue");
							}
						}
					}
				}

				// The score array has one slot per game user, indexed by seat number minus one,
				// and starts at zero so that seats without a result read as 0.
				BigDecimal[] playerScores = new BigDecimal[listGameUser.size()];
				for (Integer i = 0; i < playerScores.length; i ++) {
					playerScores[i] = BigDecimal.ZERO;
				}

				// The result is computed again for every record on the page; players 1 and 2 are
				// always placed, while players 3 and 4 are placed only when their seat number is
				// not null.
				LehuoGamePkResultVo result = calPkPointService.getPkResult(pk.getId());
				// 8421 scores always use four slots indexed by seat minus one, and a null score is
				// stored as 0.
				Integer[] player8421Scores = new Integer[4];
				player8421Scores[result.getPlayer1Seq() - 1] = (result.getPlayer18421Score() == null) ? 0 : result.getPlayer18421Score();
				player8421Scores[result.getPlayer2Seq() - 1] = (result.getPlayer28421Score() == null) ? 0 : result.getPlayer28421Score();
				if (null != result.getPlayer3Seq() && result.getPlayer3Seq() >= 0) {
					player8421Scores[result.getPlayer3Seq() - 1] = (result.getPlayer38421Score() == null) ? 0 : result.getPlayer38421Score();
				}
				if (null != result.getPlayer4Seq() && result.getPlayer4Seq() >= 0) {
					player8421Scores[result.getPlayer4Seq() - 1] = (result.getPlayer48421Score() == null) ? 0 : result.getPlayer48421Score();
				}
				pk.setPlayer8421Scores(player8421Scores);

				// Final scores are copied only when player 1 has one; otherwise every slot stays
				// zero and the cap step is skipped.
				if (result.getPlayer1FinalScore() != null) {
					playerScores[result.getPlayer1Seq() - 1] = new BigDecimal(result.getPlayer1FinalScore());
					playerScores[result.getPlayer2Seq() - 1] = new BigDecimal(result.getPlayer2FinalScore());
					if (null != result.getPlayer3Seq() && result.getPlayer3Seq() >= 0) {
						playerScores[result.getPlayer3Seq() - 1] = new BigDecimal(result.getPlayer3FinalScore());
					}
					if (null != result.getPlayer4Seq() && result.getPlayer4Seq() >= 0) {
						playerScores[result.getPlayer4Seq() - 1] = new BigDecimal(result.getPlayer4FinalScore());
					}

					// The cap runs only for a positive capped value: winners' scores are summed,
					// any loss larger than the cap is cut to minus the cap, and the losses after
					// cutting are summed.
					Integer allLoserScore = 0, allWinnerScore = 0;
					Boolean hasPlayerThanCapped = false;
					if (pk.getCapped() != null && pk.getCapped() > 0) {
						for (Integer i = 0; i < playerScores.length; i++) {
							Integer playerScore = Convert.toInt(playerScores[i]);
							if (playerScore > 0) {
								allWinnerScore += playerScore;
							} else if (playerScore < 0) {
								// Example with cap 20 and scores 30, 10, -50, 10: the -50 becomes
								// -20, so allWinnerScore is 50 and allLoserScore is -20.
								if (playerScore * -1 > pk.getCapped()) {
									hasPlayerThanCapped = true;
									playerScores[i] = new BigDecimal(pk.getCapped() * -1);
								}
								allLoserScore += Convert.toInt(playerScores[i]);
							}
						}
					}

					// When any loss was cut, each winner gets a share of the capped total: its
					// score over allWinnerScore, rounded half-up to two decimals, times the total
					// capped loss. In the example the winners get 0.60*20 = 12.00, 0.20*20 = 4.00
					// and 4.00, which matches the 20 that the losers pay.
					if (hasPlayerThanCapped) {
						for (Integer i = 0; i < playerScores.length; i++) {
							Integer playerScore = Convert.toInt(playerScores[i]);
							if (playerScore > 0) {
								// Because the share is rounded to two decimals before multiplying,
								// winners' amounts can differ slightly from the exact proportion
								// when a share does not divide evenly.
								BigDecimal percent = Convert.toBigDecimal(playerScore).divide(Convert.toBigDecimal(allWinnerScore),2,BigDecimal.ROUND_HALF_UP);
								playerScores[i] = percent.multiply(Convert.toBigDecimal(allLoserScore * -1));
							}
						}
					}
				}

				// The final array holds final scores, capped if a cut was made, in seat order for
				// the client.
				pk.setPlayerScores(playerScores);

			}


		}

		return Result.OK(pageList);
	}

	/**
	 * 查询PK结果
	 *
	 * @param pkId
	 * @return
	 */
	@AutoLog(value = "lehuo_game_pk-查询PK结果")
	@ApiOperation(value = "lehuo_game_pk-查询PK结果", notes = "lehuo_game_pk-查询PK结果")
	@GetMapping(value = "/getResult")
	public Result<?> getResult(String pkId) {
		// Returns the calculation service's result object unchanged for the given PK id.
		LehuoGamePkResultVo result = calPkPointService.getPkResult(pkId);
		return Result.OK(result);
	}

	/**
	 * 添加
	 *
	 * @param lehuoGamePkPage
	 * @return
	 */
	@AutoLog(value = "lehuo_game_pk-添加")
	@ApiOperation(value = "lehuo_game_pk-添加", notes = "lehuo_game_pk-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoGamePkPage lehuoGamePkPage) {
		LehuoGamePk lehuoGamePk = new LehuoGamePk();
		// Copies the request's matching properties onto a fresh entity; the child lists and rule
		// type stay on the page object and are passed separately.
		BeanUtils.copyProperties(lehuoGamePkPage, lehuoGamePk);
		// The first two players are required; seats 3 and 4 may be empty.
		if (StringUtils.isEmpty(lehuoGamePk.getUser1Id()) || StringUtils.isEmpty(lehuoGamePk.getUser2Id())) {
			return Result.error("请选择PK球员！");
		}
		// The rule type and the give-score, give-stroke and 8421 lists go with the main record, so
		// the service can save the record and its children in a single call.
		lehuoGamePkService.saveGamePk(lehuoGamePkPage.getRuleType(), lehuoGamePk, lehuoGamePkPage.getGiveScores(), lehuoGamePkPage.getGiveStrokes(), lehuoGamePkPage.getUser8421s());
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param lehuoGamePkPage
	 * @return
	 */
	@AutoLog(value = "lehuo_game_pk-编辑")
	@ApiOperation(value = "lehuo_game_pk-编辑", notes = "lehuo_game_pk-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoGamePkPage lehuoGamePkPage) {
		LehuoGamePk lehuoGamePk = new LehuoGamePk();
		BeanUtils.copyProperties(lehuoGamePkPage, lehuoGamePk);
		// The existence check uses only the id; the update itself writes the request's copy, not
		// the loaded entity.
		LehuoGamePk lehuoGamePkEntity = lehuoGamePkService.getById(lehuoGamePk.getId());
		if (lehuoGamePkEntity == null) {
			return Result.error("未找到对应数据");
		}
		lehuoGamePkService.updateMain(lehuoGamePk, lehuoGamePkPage.getGiveScores(), lehuoGamePkPage.getGiveStrokes(), lehuoGamePkPage.getUser8421s());
		return Result.OK("编辑成功!");
	}

	/**
	 * 添加踢一脚
	 *
	 * @param pk
	 * @return
	 */
	@AutoLog(value = "lehuo_game_pk_kick-添加踢一脚")
	@ApiOperation(value = "lehuo_game_pk_kick-添加踢一脚", notes = "lehuo_game_pk_kick-添加踢一脚")
	@PostMapping(value = "/addKick")
	public Result<?> addKick(@RequestBody LehuoGamePkPage pk) {
		// The whole request object, with its kick data, goes to the service without checks here.
		lehuoGamePkService.addKick(pk);
		return Result.OK("添加成功！");
	}

	/**
	 * 设置封顶
	 *
	 * @param pk
	 * @return
	 */
	@AutoLog(value = "lehuo_game_pk-设置封顶")
	@ApiOperation(value = "lehuo_game_pk-设置封顶", notes = "lehuo_game_pk-设置封顶")
	@PostMapping(value = "/setCapped")
	public Result<?> setCapped(@RequestBody LehuoGamePk pk) {
		// Only the capped field is copied onto the stored record, so any other fields in the
		// request body are ignored. A null or non-positive cap turns capping off in
		// listWithPlayerScore.
		LehuoGamePk lehuoGamePkEntity = lehuoGamePkService.getById(pk.getId());
		if (lehuoGamePkEntity == null) {
			return Result.error("未找到对应数据");
		}
		lehuoGamePkEntity.setCapped(pk.getCapped());
		lehuoGamePkService.updateById(lehuoGamePkEntity);
		return Result.OK("操作成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_game_pk-通过id删除")
	@ApiOperation(value = "lehuo_game_pk-通过id删除", notes = "lehuo_game_pk-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
		// delMain receives the id so the service can remove the record together with its child
		// rows.
		lehuoGamePkService.delMain(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lehuo_game_pk-批量删除")
	@ApiOperation(value = "lehuo_game_pk-批量删除", notes = "lehuo_game_pk-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// Ids come as one comma-separated string and are split into a list for the batch delete.
		this.lehuoGamePkService.delBatchMain(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_game_pk-通过id查询")
	@ApiOperation(value = "lehuo_game_pk-通过id查询", notes = "lehuo_game_pk-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
		LehuoGamePk lehuoGamePk = lehuoGamePkService.getById(id);
		if (lehuoGamePk == null) {
			return Result.error("未找到对应数据");
		}
		// Only the main rule is attached here; rule2, kicks and 8421 rows are not loaded by this
		// lookup.
		LehuoPkRule rule = lehuoPkRuleService.getById(lehuoGamePk.getRuleId());
		lehuoGamePk.setRule(rule);
		return Result.OK(lehuoGamePk);
	}

	/**
	 * 通过主表ID查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_game_pk_give_score通过主表ID查询")
	@ApiOperation(value = "lehuo_game_pk_give_score主表ID查询", notes = "lehuo_game_pk_give_score-通主表ID查询")
	@GetMapping(value = "/queryLehuoGamePkGiveScoreByMainId")
	public Result<?> queryLehuoGamePkGiveScoreListByMainId(@RequestParam(name = "id", required = true) String id) {
		List<LehuoGamePkGiveScore> lehuoGamePkGiveScoreList = lehuoGamePkGiveScoreService.selectByMainId(id);
		// Each of the up to three giving and three taking user ids that is non-empty is resolved
		// separately, and its nickname is copied into the matching name field.
		if (ObjectUtil.isNotEmpty(lehuoGamePkGiveScoreList) && lehuoGamePkGiveScoreList.size() > 0) {
			lehuoGamePkGiveScoreList.forEach(item -> {
				if (StringUtils.isNotEmpty(item.getGiveUser1())) {
					LoginUser user = sysBaseAPI.getUserById(item.getGiveUser1());
					item.setGiveUser1Name(user.getNickname());
				}
				if (StringUtils.isNotEmpty(item.getGiveUser2())) {
					LoginUser user = sysBaseAPI.getUserById(item.getGiveUser2());
					item.setGiveUser2Name(user.getNickname());
				}
				if (StringUtils.isNotEmpty(item.getGiveUser3())) {
					LoginUser user = sysBaseAPI.getUserById(item.getGiveUser3());
					item.setGiveUser3Name(user.getNickname());
				}
				if (StringUtils.isNotEmpty(item.getTakeUser1())) {
					LoginUser user = sysBaseAPI.getUserById(item.getTakeUser1());
					item.setTakeUser1Name(user.getNickname());
				}
				if (StringUtils.isNotEmpty(item.getTakeUser2())) {
					LoginUser user = sysBaseAPI.getUserById(item.getTakeUser2());
					item.setTakeUser2Name(user.getNickname());
				}
				if (StringUtils.isNotEmpty(item.getTakeUser3())) {
					LoginUser user = sysBaseAPI.getUserById(item.getTakeUser3());
					item.setTakeUser3Name(user.getNickname());
				}
			});
		}
		return Result.OK(lehuoGamePkGiveScoreList);
	}

	/**
	 * 通过主表ID查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_game_pk_give_stroke通过主表ID查询")
	@ApiOperation(value = "lehuo_game_pk_give_stroke主表ID查询", notes = "lehuo_game_pk_give_stroke-通主表ID查询")
	@GetMapping(value = "/queryLehuoGamePkGiveStrokeByMainId")
	public Result<?> queryLehuoGamePkGiveStrokeListByMainId(@RequestParam(name = "id", required = true) String id) {
		List<LehuoGamePkGiveStroke> lehuoGamePkGiveStrokeList = lehuoGamePkGiveStrokeService.selectByMainId(id);
		if (ObjectUtil.isNotEmpty(lehuoGamePkGiveStrokeList) && lehuoGamePkGiveStrokeList.size() > 0) {
			// Each give-stroke row gets the whole login user object for its userId, not just a
			// nickname.
			lehuoGamePkGiveStrokeList.forEach(item -> {
				LoginUser user = sysBaseAPI.getUserById(item.getUserId());
				item.setUser(user);
			});
		}
		return Result.OK(lehuoGamePkGiveStrokeList);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param lehuoGamePk
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, LehuoGamePk lehuoGamePk) {
		// Step.1 组装查询条件
		QueryWrapper<LehuoGamePk> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGamePk, request.getParameterMap());
		// The logged-in user's real name goes into the export header as the exporter.
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

		//Step.2 AutoPoi 导出Excel
		//导出到excel的数据
		List<LehuoGamePk> queryList = lehuoGamePkService.list(queryWrapper);
		//过滤选中数据
		String selections = request.getParameter("selections");
		List<LehuoGamePk> lehuoGamePkList = new ArrayList<>();
		// Without a selections parameter every row matching the query is exported; with it, only
		// rows whose id appears in the comma-separated list are kept.
		if (oConvertUtils.isEmpty(selections)) {
			lehuoGamePkList = queryList;
		} else {
			List<String> selectionList = Arrays.asList(selections.split(","));
			//过滤选中数据
			lehuoGamePkList = queryList.stream().filter(item -> selectionList.contains(item.getId())).collect(Collectors.toList());
		}
		// Step.3 组装pageList
		List<LehuoGamePkPage> pageList = new ArrayList<LehuoGamePkPage>();
		// Each exported record is turned into a page object carrying its give-score and
		// give-stroke lists so that the Excel view can write the children too.
		for (LehuoGamePk main : lehuoGamePkList) {
			LehuoGamePkPage vo = new LehuoGamePkPage();
			BeanUtils.copyProperties(main, vo);
			List<LehuoGamePkGiveScore> lehuoGamePkGiveScoreList = lehuoGamePkGiveScoreService.selectByMainId(main.getId());
			vo.setGiveScores(lehuoGamePkGiveScoreList);
			List<LehuoGamePkGiveStroke> lehuoGamePkGiveStrokeList = lehuoGamePkGiveStrokeService.selectByMainId(main.getId());
			vo.setGiveStrokes(lehuoGamePkGiveStrokeList);
			pageList.add(vo);
		}

		// Step.4 AutoPoi 导出Excel
		ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
		mv.addObject("fileName", "lehuo_game_pk列表");
		mv.addObject("entity", LehuoGamePkPage.class);
		mv.addObject("params", new ExportParams("lehuo_game_pk数据", "导出人:" + sysUser.getRealname(), "lehuo_game_pk"));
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
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
		// Every path in the loop body returns, so only the first uploaded file in the map is
		// processed.
		for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
			// 获取上传文件对象
			MultipartFile file = entity.getValue();
			ImportParams params = new ImportParams();
			// The sheet is read with two title rows followed by one header row before the data
			// starts.
			params.setTitleRows(2);
			params.setHeadRows(1);
			params.setNeedSave(true);
			try {
				List<LehuoGamePkPage> list = ExcelImportUtil.importExcel(file.getInputStream(), LehuoGamePkPage.class, params);
				for (LehuoGamePkPage page : list) {
					LehuoGamePk po = new LehuoGamePk();
					BeanUtils.copyProperties(page, po);
					// Each imported row is saved with its child lists through saveMain, the same
					// combined save used for a record and its children.
					lehuoGamePkService.saveMain(po, page.getGiveScores(), page.getGiveStrokes(), page.getUser8421s());
				}
				// The returned count is the number of rows parsed; any exception during parsing or
				// saving ends the import with an error result that includes the message.
				return Result.OK("文件导入成功！数据行数:" + list.size());
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return Result.error("文件导入失败:" + e.getMessage());
			} finally {
				try {
					file.getInputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only when the request contains no uploaded files.
		return Result.OK("文件导入失败！");
	}

}
