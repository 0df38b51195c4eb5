/*
 * Exposes REST endpoints under /lehuo/match for listing, creating, updating and deleting match
 * records, and for match workflow steps handled by ILehuoMatchService. The listing endpoints build
 * a MyBatis-Plus query, either seeded by QueryGenerator from the request parameters or built by
 * hand. They add status, visibility or time conditions, run the query through the match service,
 * and then enrich each returned record using the other injected services. The write endpoints
 * check required fields or load the stored entity first, then hand the work to a service method
 * and turn its "success" string or error message into a Result. Excel import and export are passed
 * to the JeecgController base class.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchType;
import org.jeecg.modules.lehuo.entity.LehuoMatchUser;
import org.jeecg.modules.lehuo.entity.LehuoTeam;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoMatchTypeService;
import org.jeecg.modules.lehuo.service.ILehuoMatchUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchViewerService;
import org.jeecg.modules.lehuo.service.ILehuoTeamService;
import org.jeecg.modules.lehuo.vo.LehuoMatchVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for match records; the base class is typed with LehuoMatch and ILehuoMatchService,
 * and its exportXls and importExcel are reused at the end.
 */
@Api(tags="lehuo_match")
@RestController
@RequestMapping("/lehuo/match")
public class LehuoMatchController extends JeecgController<LehuoMatch, ILehuoMatchService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchController.class);
	/**
	 * Main service for match queries and workflow; every endpoint except the Excel pair goes
	 * through it.
	 */
	@Autowired
	private ILehuoMatchService lehuoMatchService;

	/**
	 * Resolves a match type by its code; most list and lookup endpoints attach the result to each
	 * record with setMatchType.
	 */
	@Autowired
	private ILehuoMatchTypeService lehuoMatchTypeService;

	/**
	 * Queried only in queryPageListLiveNew, to count participant rows per match.
	 */
	@Autowired
	private ILehuoMatchUserService lehuoMatchUserService;

	/**
	 * Used only in queryPageListLiveNew, to fill each record's viewer count.
	 */
	@Autowired
	private ILehuoMatchViewerService lehuoMatchViewerService;

	/**
	 * Supplies the current user's teams, which decide the visibility filter in
	 * queryPageListLiveNew.
	 */
	@Autowired
	private ILehuoTeamService lehuoTeamService;

	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatch
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_match-分页列表查询")
	@ApiOperation(value="lehuo_match-分页列表查询", notes="lehuo_match-分页列表查询")
	@GetMapping(value = "/listLiveNew")
	public Result<?> queryPageListLiveNew(LehuoMatch lehuoMatch,
						   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
						   @RequestParam(name="pageSize", defaultValue="20") Integer pageSize,
						   HttpServletRequest req) {
		// Starts from the conditions QueryGenerator derives from the bound LehuoMatch fields and
		// the raw parameter map; the visibility and status conditions below are added on top of
		// them.
		QueryWrapper<LehuoMatch> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatch, req.getParameterMap());

		// Requires an authenticated Shiro subject, because the principal is cast to LoginUser and
		// its id is used directly to look up teams.
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		List<LehuoTeam> listTeam = this.lehuoTeamService.listByUser(loginUser.getId());
		if(ObjectUtil.isNotEmpty(listTeam) && listTeam.size() > 0){
			List<String> listTeamId = listTeam.stream().map(LehuoTeam::getId).collect(Collectors.toList());
			// Builds one bracketed AND (team_id IN teams OR live_type = PUBLIC). For a user in
			// teams A and B, this returns the matches of A or B plus any public match, while the
			// generated conditions still apply.
			queryWrapper.and(wrapper -> {
				wrapper.or().in("team_id", listTeamId);
				wrapper.or().eq("live_type", LehuoConstant.MATCH_LIVE_TYPE_PUBLIC);
			});
		}else{
			// A user with no team sees only matches whose live_type is MATCH_LIVE_TYPE_PUBLIC.
			queryWrapper.eq("live_type", LehuoConstant.MATCH_LIVE_TYPE_PUBLIC);
		}

		// The status whitelist joins a group constant, MATCH_GROUP_STATUS_NOTSTART, with three
		// match status constants. Matches in any other status are excluded from this live list.
		List<Integer> listStatus = new ArrayList<Integer>();
		listStatus.add(LehuoConstant.MATCH_STATUS_GOING);
		listStatus.add(LehuoConstant.MATCH_STATUS_OVER);
		listStatus.add(LehuoConstant.MATCH_STATUS_SCORED);
		listStatus.add(LehuoConstant.MATCH_GROUP_STATUS_NOTSTART);
		queryWrapper.in("status", listStatus);

		// 获取分页对象
		Page<LehuoMatch> page = new Page<LehuoMatch>(pageNo, pageSize);

		// 分页查询
		IPage<LehuoMatch> pageList = this.lehuoMatchService.page(page, queryWrapper);

		// 获取分页结果中的records列表
		List<LehuoMatch> records = pageList.getRecords();

		// Enriches each record in place, which costs one type lookup, one count and one viewer
		// query per record. A full page of 20 therefore makes 60 extra service calls.
		if(ObjectUtil.isNotEmpty(records) && records.size() > 0){
			for(LehuoMatch record : records){
				LehuoMatchType matchType = lehuoMatchTypeService.getByCode(record.getType());
				record.setMatchType(matchType);

				// 按赛事状态设置状态名称
				if(LehuoConstant.MATCH_STATUS_OVER.equals(record.getStatus())){
					record.setStatusName("已结束");
				}else if(LehuoConstant.MATCH_STATUS_SCORED.equals(record.getStatus())){
					record.setStatusName("已出成绩");
				}else if(LehuoConstant.MATCH_STATUS_GOING.equals(record.getStatus())){
					record.setStatusName("进行中");
				}else if(LehuoConstant.MATCH_STATUS_REQUEST.equals(record.getStatus())){
					record.setStatusName("未开始");
				}else if(LehuoConstant.MATCH_STATUS_CANCELED.equals(record.getStatus())){
					record.setStatusName("已取消");
				}
				// Counts LehuoMatchUser rows whose matchId equals this record's id, and stores the
				// count as userCount.
				LambdaQueryWrapper<LehuoMatchUser> wrapperUser = new LambdaQueryWrapper<LehuoMatchUser>();
				wrapperUser.eq(LehuoMatchUser::getMatchId, record.getId());
				Integer userCount = Convert.toInt(lehuoMatchUserService.count(wrapperUser));
				record.setUserCount(userCount);

				// Viewer count comes from the viewer service per match id and is stored on the
				// record before the page is returned.
				Integer viewerCount = lehuoMatchViewerService.getViewerCount(record.getId());
				record.setViewerCount(viewerCount);
			}
		}

		// The page is returned with the same record objects that were changed above, so the labels
		// and counts appear in the response.
		return Result.OK(pageList);
	}

	@AutoLog(value = "lehuo_match-分页列表查询")
	@ApiOperation(value="lehuo_match-分页列表查询", notes="lehuo_match-分页列表查询")
	@GetMapping(value = "/listLive")
	public Result<?> queryPageListLive(LehuoMatch lehuoMatch,
									 @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
									 @RequestParam(name="pageSize", defaultValue="20") Integer pageSize,
									 HttpServletRequest req) {
		// Same query base as the newer live list, but with no team or live_type visibility filter
		// and a shorter status list that leaves out MATCH_STATUS_SCORED.
		QueryWrapper<LehuoMatch> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatch, req.getParameterMap());

		List<Integer> listStatus = new ArrayList<Integer>();
		listStatus.add(LehuoConstant.MATCH_STATUS_GOING);
		listStatus.add(LehuoConstant.MATCH_STATUS_OVER);
		listStatus.add(LehuoConstant.MATCH_GROUP_STATUS_NOTSTART);
		queryWrapper.in("status", listStatus);

		// 获取分页对象
		Page<LehuoMatch> page = new Page<LehuoMatch>(pageNo, pageSize);

		// 分页查询
		IPage<LehuoMatch> pageList = this.lehuoMatchService.page(page, queryWrapper);

		// 获取分页结果中的records列表
		List<LehuoMatch> records = pageList.getRecords();

		// Enrichment is left to getMatch(record). Assigning its return value to the loop variable
		// does not replace the list element, so only changes made to the record object itself
		// reach the response.
		if(ObjectUtil.isNotEmpty(records) && records.size() > 0){
			for(LehuoMatch record : records){
				record = lehuoMatchService.getMatch(record);
			}
		}

		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatch
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_match-分页列表查询")
	@ApiOperation(value="lehuo_match-分页列表查询", notes="lehuo_match-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatch lehuoMatch,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// General list: only the QueryGenerator conditions apply, with no extra status filter, and
		// the default page size is 10.
		QueryWrapper<LehuoMatch> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatch, req.getParameterMap());

		// 获取分页对象
		Page<LehuoMatch> page = new Page<LehuoMatch>(pageNo, pageSize);

		// 分页查询
		IPage<LehuoMatch> pageList = this.lehuoMatchService.page(page, queryWrapper);

		// 获取分页结果中的records列表
		List<LehuoMatch> records = pageList.getRecords();

		// Each record is passed to getMatch(record); as in the live list, only changes made to the
		// record object are seen in the returned page.
		if(ObjectUtil.isNotEmpty(records) && records.size() > 0){
			for(LehuoMatch record : records){
				record = lehuoMatchService.getMatch(record);
			}
		}

		return Result.OK(pageList);
	}

	@AutoLog(value = "lehuo_match-分页列表查询")
	@ApiOperation(value="lehuo_match-分页列表查询", notes="lehuo_match-分页列表查询")
	@GetMapping(value = "/listByTeam")
	public Result<?> listByTeam(LehuoMatch lehuoMatch,
								@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {

		// 战队ID
		String teamId = req.getParameter("teamId");
		// Without a teamId parameter, an empty Page is returned before any query runs.
		if(StringUtils.isEmpty(teamId)){
			return Result.OK(new Page());
		}

		// The main query gets no explicit teamId condition here; any team filter comes from what
		// QueryGenerator builds from the request parameters.
		QueryWrapper<LehuoMatch> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatch, req.getParameterMap());

		// 最近一个月
		String recentMonthFlag = req.getParameter("recentMonthFlag");
		// With recentMonthFlag=1, the cutoff is now minus 30 days. A match that ended 10 days ago
		// passes and one that ended 40 days ago does not, while a match with no end_time always
		// passes this bracketed OR.
		if(StringUtils.isNotEmpty(recentMonthFlag) && recentMonthFlag.equals("1")){
			Date endTime = DateUtil.offsetDay(DateUtil.date(), - 30);
			queryWrapper.and(wrapper -> {
				wrapper.ge("end_time", endTime);
				wrapper.or().isNull("end_time");
			});

			// The recent-month status set is ANDed with the fixed set added later, so only
			// NOTSTART, GOING and OVER can remain.
			List<Integer> listStatus = new ArrayList<Integer>();
			listStatus.add(LehuoConstant.MATCH_GROUP_STATUS_NOTSTART);
			listStatus.add(LehuoConstant.MATCH_STATUS_GOING);
			listStatus.add(LehuoConstant.MATCH_STATUS_OVER);
			queryWrapper.in("status", listStatus);
		}

		String teamHoleFlag = req.getParameter("teamHoleFlag");
		// With teamHoleFlag=1, the query first checks whether the team has any NOTSTART or GOING
		// match, and the result decides which branch narrows the main query.
		if(StringUtils.isNotEmpty(teamHoleFlag) && teamHoleFlag.equals("1")){
			// 是否有未结束的赛事，如果有，提取全部未结束的赛事
			LambdaQueryWrapper<LehuoMatch> wrapperNotOver = new LambdaQueryWrapper<LehuoMatch>();
			wrapperNotOver.eq(LehuoMatch::getTeamId, teamId);
			List<Integer> listStatus = new ArrayList<Integer>();
			listStatus.add(LehuoConstant.MATCH_GROUP_STATUS_NOTSTART);
			listStatus.add(LehuoConstant.MATCH_STATUS_GOING);
			wrapperNotOver.in(LehuoMatch::getStatus, listStatus);
			// Counts the team's unfinished matches with a separate wrapper, so none of the main
			// query's conditions affect this check.
			Integer countNotOver = Convert.toInt(lehuoMatchService.count(wrapperNotOver));
			if(countNotOver > 0){
				// Unfinished matches exist, so the query is limited to NOTSTART and GOING.
				// Combined with the later status list, the result is exactly those two states.
				queryWrapper.in("status", listStatus);

			}else{
				// 没有未结束赛事，那么提取最近一天内结束的一个赛事
				pageSize = 1;
				// No unfinished match: the same list gains OVER, and the query adds end_time at
				// least one day before now. With pageSize forced to 1 and ordering by begin_time
				// descending, page 1 holds the latest-started match that meets these conditions.
				listStatus.add(LehuoConstant.MATCH_STATUS_OVER);
				queryWrapper.in("status", listStatus);

				Date endTime = DateUtil.offsetDay(DateUtil.date(), - 1);
				queryWrapper.ge("end_time", endTime);
			}
		}

		// This list is always added, and MyBatis-Plus joins it by AND to any earlier status IN.
		// Without either flag, it is the only status filter, covering NOTSTART, GOING, OVER and
		// SCORED.
		List<Integer> listStatus = new ArrayList<Integer>();
		listStatus.add(LehuoConstant.MATCH_GROUP_STATUS_NOTSTART);
		listStatus.add(LehuoConstant.MATCH_STATUS_GOING);
		listStatus.add(LehuoConstant.MATCH_STATUS_OVER);
		listStatus.add(LehuoConstant.MATCH_STATUS_SCORED);
		queryWrapper.in("status", listStatus);

		// Newest begin_time first; the teamHoleFlag branch relies on this order to pick a single
		// match.
		queryWrapper.orderByDesc("begin_time");

		// 获取分页对象
		Page<LehuoMatch> page = new Page<LehuoMatch>(pageNo, pageSize);

		// 分页查询
		IPage<LehuoMatch> pageList = this.lehuoMatchService.page(page, queryWrapper);

		// 获取分页结果中的records列表
		List<LehuoMatch> records = pageList.getRecords();

		if(ObjectUtil.isNotEmpty(records) && records.size() > 0){
			for(LehuoMatch record : records){
				// Records are enriched with getMatchForList, which is used only here; assigning to
				// the loop variable leaves the list element unchanged.
				record = lehuoMatchService.getMatchForList(record);
			}
		}

		return Result.OK(pageList);
	}

	@AutoLog(value = "月例赛-分页列表查询")
	@ApiOperation(value="月例赛-分页列表查询", notes="月例赛-分页列表查询")
	@GetMapping(value = "/listPlanForTeam")
	public Result<?> listPlanForTeam(String teamId,
									 Integer year,
								 @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								 @RequestParam(name="pageSize", defaultValue="200") Integer pageSize,
								 HttpServletRequest req) {
		// The query is built by hand for the given teamId and year, so no other request parameter
		// can add conditions.
		LambdaQueryWrapper<LehuoMatch> queryWrapper = new LambdaQueryWrapper();
		queryWrapper.eq(LehuoMatch::getTeamId, teamId);
		queryWrapper.eq(LehuoMatch::getYear,year);
		List<Integer> listStatus = new ArrayList<Integer>();
		// Keeps only matches in the PLAN or REQUEST states.
		listStatus.add(LehuoConstant.MATCH_STATUS_PLAN);
		listStatus.add(LehuoConstant.MATCH_STATUS_REQUEST);
		queryWrapper.in(LehuoMatch::getStatus, listStatus);

		queryWrapper.orderByDesc(LehuoMatch::getBeginTime);

		// The whole result is loaded with list() rather than page(), so every matching row is
		// returned in one response.
		List<LehuoMatch> records = lehuoMatchService.list(queryWrapper);

		// A new Page is created only as a container so that the response has the same records
		// shape as the paged endpoints.
		IPage<LehuoMatch> pageList = new Page<LehuoMatch>();
		if(ObjectUtil.isNotEmpty(records)){
			records.forEach(item -> {
				LehuoMatchType matchType = lehuoMatchTypeService.getByCode(item.getType());
				item.setMatchType(matchType);
			});
		}
		pageList.setRecords(records);
		return Result.OK(pageList);
	}

	@AutoLog(value = "月例赛-分页列表查询")
	@ApiOperation(value="月例赛-分页列表查询", notes="月例赛-分页列表查询")
	@GetMapping(value = "/listGoingForTeam")
	public Result<?> listGoingForTeam(String teamId,
									 Integer year,
									 @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
									 @RequestParam(name="pageSize", defaultValue="200") Integer pageSize,
									 HttpServletRequest req) {
		// Same team and year filter as listPlanForTeam, limited to the single GOING status.
		LambdaQueryWrapper<LehuoMatch> queryWrapper = new LambdaQueryWrapper();
		queryWrapper.eq(LehuoMatch::getTeamId, teamId);
		queryWrapper.eq(LehuoMatch::getYear,year);
		List<Integer> listStatus = new ArrayList<Integer>();
		listStatus.add(LehuoConstant.MATCH_STATUS_GOING);
		queryWrapper.in(LehuoMatch::getStatus, listStatus);

		queryWrapper.orderByDesc(LehuoMatch::getBeginTime);

		List<LehuoMatch> records = lehuoMatchService.list(queryWrapper);

		IPage<LehuoMatch> pageList = new Page<LehuoMatch>();
		if(ObjectUtil.isNotEmpty(records)){
			records.forEach(item -> {
				LehuoMatchType matchType = lehuoMatchTypeService.getByCode(item.getType());
				item.setMatchType(matchType);
			});
		}
		pageList.setRecords(records);
		return Result.OK(pageList);
	}

	@AutoLog(value = "月例赛-分页列表查询")
	@ApiOperation(value="月例赛-分页列表查询", notes="月例赛-分页列表查询")
	@GetMapping(value = "/listOverForTeam")
	public Result<?> queryPageListOver(String teamId,
									 Integer year,
								 @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								 @RequestParam(name="pageSize", defaultValue="200") Integer pageSize,
								 HttpServletRequest req) {
		// Team and year filter for finished matches, covering both OVER and SCORED.
		LambdaQueryWrapper<LehuoMatch> queryWrapper = new LambdaQueryWrapper();
		queryWrapper.eq(LehuoMatch::getTeamId, teamId);
		queryWrapper.eq(LehuoMatch::getYear,year);
		List<Integer> listStatus = Arrays.asList(LehuoConstant.MATCH_STATUS_OVER, LehuoConstant.MATCH_STATUS_SCORED);
		queryWrapper.in(LehuoMatch::getStatus, listStatus);

		queryWrapper.orderByDesc(LehuoMatch::getBeginTime);

		List<LehuoMatch> records = lehuoMatchService.list(queryWrapper);

		IPage<LehuoMatch> pageList = new Page<LehuoMatch>();
		if(ObjectUtil.isNotEmpty(records)){
			records.forEach(item -> {
				LehuoMatchType matchType = lehuoMatchTypeService.getByCode(item.getType());
				item.setMatchType(matchType);
			});
		}
		pageList.setRecords(records);
		return Result.OK(pageList);
	}

	@AutoLog(value = "月例赛-分页列表查询")
	@ApiOperation(value="月例赛-分页列表查询", notes="月例赛-分页列表查询")
	@GetMapping(value = "/listNotOverForTeam")
	public Result<?> listNotOverForTeam(String teamId,
									 Integer year,
									 @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
									 @RequestParam(name="pageSize", defaultValue="200") Integer pageSize,
									 HttpServletRequest req) {
		// Covers OVER, SCORED and GOING for the team and year. Apart from the ordering, it is the
		// union of the going and over endpoints.
		LambdaQueryWrapper<LehuoMatch> queryWrapper = new LambdaQueryWrapper();
		queryWrapper.eq(LehuoMatch::getTeamId, teamId);
		queryWrapper.eq(LehuoMatch::getYear,year);
		List<Integer> listStatus = Arrays.asList(
				LehuoConstant.MATCH_STATUS_OVER,
				LehuoConstant.MATCH_STATUS_SCORED,
				LehuoConstant.MATCH_STATUS_GOING
		);
		queryWrapper.in(LehuoMatch::getStatus, listStatus);

		queryWrapper.orderByDesc(LehuoMatch::getBeginTime);

		List<LehuoMatch> records = lehuoMatchService.list(queryWrapper);

		IPage<LehuoMatch> pageList = new Page<LehuoMatch>();
		if(ObjectUtil.isNotEmpty(records)){
			records.forEach(item -> {
				LehuoMatchType matchType = lehuoMatchTypeService.getByCode(item.getType());
				item.setMatchType(matchType);
			});
		}
		pageList.setRecords(records);
		return Result.OK(pageList);
	}

	@AutoLog(value = "赛事-已结束，但是没有生成成绩的赛事")
	@ApiOperation(value="赛事-已结束，但是没有生成成绩的赛事", notes="赛事-已结束，但是没有生成成绩的赛事")
	@GetMapping(value = "/listOverButNotScored")
	public Result<?> listOverButNotScored(	 String teamId,
												@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
												@RequestParam(name="pageSize", defaultValue="200") Integer pageSize,
												HttpServletRequest req) {

		// Filters by team and the exact OVER status with no year condition, leaving out matches
		// whose scores are already at SCORED.
		LambdaQueryWrapper<LehuoMatch> queryWrapper = new LambdaQueryWrapper();
		queryWrapper.eq(LehuoMatch::getTeamId, teamId);
		queryWrapper.eq(LehuoMatch::getStatus,	LehuoConstant.MATCH_STATUS_OVER);

		// No ordering is set here, unlike the year-based team lists.
		List<LehuoMatch> records = lehuoMatchService.list(queryWrapper);

		IPage<LehuoMatch> pageList = new Page<LehuoMatch>();
		if(ObjectUtil.isNotEmpty(records)){
			records.forEach(item -> {
				LehuoMatchType matchType = lehuoMatchTypeService.getByCode(item.getType());
				item.setMatchType(matchType);
			});
		}
		pageList.setRecords(records);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param lehuoMatch
	 * @return
	 */
	@AutoLog(value = "lehuo_match-添加")
	@ApiOperation(value="lehuo_match-添加", notes="lehuo_match-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatch lehuoMatch) {
		// Rejects an empty body, then a blank name, before anything is saved.
		if(ObjectUtil.isEmpty(lehuoMatch)){
			return Result.error("参数错误");
		}
		if(StringUtils.isEmpty(lehuoMatch.getName())){
			return Result.error("请输入赛事名称");
		}

		// Ownership is derived from teamId: a non-empty teamId makes the match MATCH_WHOIS_TEAM,
		// otherwise it is MATCH_WHOIS_PUBLIC, replacing any whois value sent by the client.
		if(StringUtils.isNotEmpty(lehuoMatch.getTeamId())){
			lehuoMatch.setWhois(LehuoConstant.MATCH_WHOIS_TEAM);
		}else{
			lehuoMatch.setWhois(LehuoConstant.MATCH_WHOIS_PUBLIC);
		}
		// The response carries whatever addMatch returns in place of the request object.
		lehuoMatch = lehuoMatchService.addMatch(lehuoMatch);
		return Result.OK(lehuoMatch);
	}

	/**
	 * 添加分组和分组人员
	 *
	 * @param lehuoMatch
	 * @return
	 */
	@AutoLog(value = "lehuo_match-添加分组和分组人员")
	@ApiOperation(value="lehuo_match-添加分组和分组人员", notes="lehuo_match-添加分组和分组人员")
	@PostMapping(value = "/saveGroup")
	public Result<?> saveGroup(@RequestBody LehuoMatch lehuoMatch) {
		// A match id and at least one group are required. getGroups() is rejected when it is empty
		// or equal to the Integer 0.
		if(ObjectUtil.isEmpty(lehuoMatch)){
			return Result.error("参数错误");
		}
		if(StringUtils.isEmpty(lehuoMatch.getId())){
			return Result.error("参数错误");
		}
		if(ObjectUtil.isEmpty(lehuoMatch.getGroups()) || lehuoMatch.getGroups().equals(0)){
			return Result.error("请至少添加一个分组");
		}
		// Groups and their members are saved in one service call; the controller reports success
		// without checking a return value.
		lehuoMatchService.saveGroupAndGroupUser(lehuoMatch);
		return Result.OK("保存成功");
	}

	/**
	 * 添加分队和分队人员
	 *
	 * @param lehuoMatch
	 * @return
	 */
	@AutoLog(value = "lehuo_match-添加分队和分队人员")
	@ApiOperation(value="lehuo_match-添加分队和分队人员", notes="lehuo_match-添加分队和分队人员")
	@PostMapping(value = "/saveSquad")
	public Result<?> saveSquad(@RequestBody LehuoMatch lehuoMatch) {
		// Same checks as saveGroup, applied to squads: an id is needed, and getSquads() must be
		// neither empty nor equal to the Integer 0.
		if(ObjectUtil.isEmpty(lehuoMatch)){
			return Result.error("参数错误");
		}
		if(StringUtils.isEmpty(lehuoMatch.getId())){
			return Result.error("参数错误");
		}
		if(ObjectUtil.isEmpty(lehuoMatch.getSquads()) || lehuoMatch.getSquads().equals(0)){
			return Result.error("请至少添加一个分队");
		}
		lehuoMatchService.saveSquadAndSquadUser(lehuoMatch);
		return Result.OK("保存成功");
	}

	/**
	 * 赛事-计划转赛事
	 *
	 * @param match
	 * @return
	 */
	@AutoLog(value = "赛事-计划转赛事")
	@ApiOperation(value="赛事-计划转赛事", notes="赛事-计划转赛事")
	@PostMapping(value = "/planToMatch")
	public Result<?> planToMatch(@RequestBody LehuoMatch match) {
		//根据ID获取信息
		LehuoMatch matchEntity = lehuoMatchService.getById(match.getId());
		// The stored entity is loaded by id, and its state, not the request body, is checked and
		// passed on.
		if(matchEntity == null){
			return Result.error("未找到对应数据");
		}
		// Only a match whose stored status equals MATCH_STATUS_PLAN can be converted; any other
		// status returns an error without a change.
		if(!LehuoConstant.MATCH_STATUS_PLAN.equals(matchEntity.getStatus())){
			return Result.error("非计划不能转为赛事!");
		}
		lehuoMatchService.planToMatch(matchEntity);
		return Result.OK("操作成功!");
	}

	/**
	 * 球局-更新赛事状态
	 *
	 * @param match
	 * @return
	 */
	@AutoLog(value = "球局-更新赛事状态")
	@ApiOperation(value="球局-更新赛事状态", notes="球局-更新赛事状态")
	@PostMapping(value = "/setStatus")
	public Result<?> setStatus(@RequestBody LehuoMatch match) {
		//根据ID获取信息
		LehuoMatch matchEntity = lehuoMatchService.getById(match.getId());
		// The id must resolve to a stored match before the new status is checked.
		if(matchEntity == null){
			return Result.error("未找到对应数据");
		}
		if(match.getStatus() == null){
			return Result.error("赛事状态不能为空");
		}
		// The service reports the outcome as a string: "success" becomes OK, and any other text is
		// returned to the client as the error message.
		String result = lehuoMatchService.setStatus(matchEntity.getId(), match.getStatus());
		if(result.equals("success")){
			return Result.OK("操作成功!");
		}else{
			return Result.error(result);
		}
	}

	/**
	 * 球局-更新赛事赛制
	 *
	 * @param match
	 * @return
	 */
	@AutoLog(value = "球局-更新赛事赛制")
	@ApiOperation(value="球局-更新赛事赛制", notes="球局-更新赛事赛制")
	@PostMapping(value = "/setRule")
	public Result<?> setRule(@RequestBody LehuoMatch match) {
		//根据ID获取信息
		LehuoMatch matchEntity = lehuoMatchService.getById(match.getId());
		if(matchEntity == null){
			return Result.error("未找到对应数据");
		}
		// The rule comes from the request body and the id from the stored entity; outcomes follow
		// the same "success" string convention as setStatus.
		if(match.getRule() == null){
			return Result.error("赛制不能为空");
		}
		String result = lehuoMatchService.setRule(matchEntity.getId(), match.getRule());
		if(result.equals("success")){
			return Result.OK("操作成功!");
		}else{
			return Result.error(result);
		}
	}

	/**
	 * 赛事-认领成绩
	 *
	 * @param match
	 * @return
	 */
	@AutoLog(value = "赛事-认领成绩")
	@ApiOperation(value="赛事-认领成绩", notes="赛事-认领成绩")
	@PostMapping(value = "/claimScore")
	public Result<?> claimScore(@RequestBody LehuoMatch match) {
		String matchId = match.getId();
		String tempUserId = match.getUserId();
		// Both the match id and the userId are required before any lookup runs.
		if(StringUtils.isEmpty(matchId) || StringUtils.isEmpty(tempUserId)){
			return Result.error("参数错误！");
		}
		//根据ID获取信息
		LehuoMatch matchEntity = lehuoMatchService.getById(matchId);
		if(matchEntity == null){
			return Result.error("未找到对应赛事");
		}
		// Existence is checked here, but whether the user may claim the score is left to
		// claimScore, whose non-"success" message is returned as the error.
		String result = lehuoMatchService.claimScore(matchId, tempUserId);
		if(result.equals("success")){
			return Result.OK("操作成功!");
		}else{
			return Result.error(result);
		}
	}

	/**
	 * 编辑
	 *
	 * @param lehuoMatch
	 * @return
	 */
	@AutoLog(value = "lehuo_match-编辑")
	@ApiOperation(value="lehuo_match-编辑", notes="lehuo_match-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatch lehuoMatch) {
		// The body is passed straight to updateById, with no existence or field checks in this
		// method.
		lehuoMatchService.updateById(lehuoMatch);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match-通过id删除")
	@ApiOperation(value="lehuo_match-通过id删除", notes="lehuo_match-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Removes by id with no existence check; the success message is returned either way.
		lehuoMatchService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lehuo_match-批量删除")
	@ApiOperation(value="lehuo_match-批量删除", notes="lehuo_match-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids are split on commas: "a,b," yields [a, b] because trailing empty parts are dropped,
		// while "a,,b" keeps an empty id in the middle.
		this.lehuoMatchService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match-通过id查询")
	@ApiOperation(value="lehuo_match-通过id查询", notes="lehuo_match-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// Loads the match through the id overload of getMatch and maps a null result to a
		// not-found error.
		LehuoMatch lehuoMatch = lehuoMatchService.getMatch(id);
		if(lehuoMatch==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatch);
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match-通过id查询")
	@ApiOperation(value="lehuo_match-通过id查询", notes="lehuo_match-通过id查询")
	@GetMapping(value = "/getSimpleMatch")
	public Result<?> getSimpleMatch(@RequestParam(name="id",required=true) String id) {
		// Lighter lookup: the plain row from getById with only its match type attached.
		LehuoMatch lehuoMatch = lehuoMatchService.getById(id);
		if(lehuoMatch==null) {
			return Result.error("未找到对应数据");
		}
		LehuoMatchType matchType = lehuoMatchTypeService.getByCode(lehuoMatch.getType());
		lehuoMatch.setMatchType(matchType);
		return Result.OK(lehuoMatch);
	}

	/**
	 * 查询赛事全部信息
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match-查询赛事全部信息")
	@ApiOperation(value="lehuo_match-查询赛事全部信息", notes="lehuo_match-查询赛事全部信息")
	@GetMapping(value = "/allInfo")
	public Result<?> allInfo(@RequestParam(name="id",required=true) String id) {
		// Delegates to the service, which builds the LehuoMatchVo for this id; the value is
		// wrapped in OK as returned.
		LehuoMatchVo matchVo = lehuoMatchService.getMatchAllInfo(id);
		return Result.OK(matchVo);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoMatch
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoMatch lehuoMatch) {
        // Export is handled by the base class for the LehuoMatch type, with "lehuo_match" as the
        // title argument.
        return super.exportXls(request, lehuoMatch, LehuoMatch.class, "lehuo_match");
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
        // Import is handled by the base class, which reads the uploaded sheet into LehuoMatch
        // entities.
        return super.importExcel(request, response, LehuoMatch.class);
    }

}
