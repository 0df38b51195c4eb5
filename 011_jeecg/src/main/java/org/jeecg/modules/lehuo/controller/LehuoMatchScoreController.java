/*
 * Serves /lehuo/match/score endpoints that manage a match together with its list of team scores,
 * plus a yearly analysis for one team. Unlike the sibling controllers it has no generic base
 * class. Writes and deletes go through ILehuoTeamMonthlyMatchScoreService methods that take the
 * match as the main record and the scores as its details. ILehuoMatchService is only read, to
 * check that an edited match exists. Request bodies carry the scores inside LehuoMatch, which are
 * read with getScores.
 */
package org.jeecg.modules.lehuo.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoMatchTypeService;
import org.jeecg.modules.lehuo.service.ILehuoTeamMonthlyMatchScoreService;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 月例赛
 */
@Api(tags="月例赛")
@RestController
@RequestMapping("/lehuo/match/score")
public class LehuoMatchScoreController {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchScoreController.class);

	@Autowired
	private ILehuoTeamMonthlyMatchScoreService lehuoTeamMonthlyMatchScoreService;
	@Autowired
	private ILehuoMatchTypeService lehuoMatchTypeService;
	@Autowired
	private ILehuoMatchService lehuoMatchService;


	/**
	 * 分页列表查询
	 *
	 * @param teamId
	 * @param year
	 * @param sortType
	 * @param req
	 * @return
	 */
	@AutoLog(value = "月例赛-分页列表查询")
	@ApiOperation(value="月例赛-分页列表查询", notes="月例赛-分页列表查询")
	@GetMapping(value = "/listByYear")
	public Result<?> queryPageListByYear(@RequestParam(name="teamId", required = true) String teamId,
								   @RequestParam(name="year", required = true) Integer year,
								   @RequestParam(name="sortType", required = false) Integer sortType,
								   HttpServletRequest req) {
		// sortType is optional and is passed on as null when absent. The service decides what the
		// returned map holds for the team and year.
		Map map = lehuoTeamMonthlyMatchScoreService.analysisByTeamAndYear(teamId, year, sortType);

		return Result.OK(map);
	}

	/**
	 * 添加
	 *
	 * @param lehuoMatch
	 * @return
	 */
	@AutoLog(value = "月例赛-添加")
	@ApiOperation(value="月例赛-添加", notes="月例赛-添加")
    @PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatch lehuoMatch) {
		// The body is shallow-copied into a fresh LehuoMatch with Spring BeanUtils, and that copy
		// becomes the main record. The scores list is still read from the original body.
		LehuoMatch match = new LehuoMatch();
		BeanUtils.copyProperties(lehuoMatch, match);
		lehuoTeamMonthlyMatchScoreService.saveMain(match, lehuoMatch.getScores());
		// Returns the saved match object itself rather than a message, so any values set on it
		// while saving reach the client.
		return Result.OK(match);
	}
	
	/**
	 * 编辑
	 *
	 * @param lehuoMatch
	 * @return
	 */
	@AutoLog(value = "月例赛-编辑")
	@ApiOperation(value="月例赛-编辑", notes="月例赛-编辑")
    @PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatch lehuoMatch) {
		LehuoMatch match = new LehuoMatch();
		BeanUtils.copyProperties(lehuoMatch, match);
		// The existence check uses the id from the body. An unknown id stops here with an error
		// before updateMain runs.
		LehuoMatch matchEntity = lehuoMatchService.getById(match.getId());
		if(matchEntity==null) {
			return Result.error("未找到对应数据");
		}
		// The same copied match and the body's scores are handed over together, mirroring add.
		lehuoTeamMonthlyMatchScoreService.updateMain(match, lehuoMatch.getScores());
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "月例赛-通过id删除")
	@ApiOperation(value="月例赛-通过id删除", notes="月例赛-通过id删除")
    @DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Success is reported without checking whether a match with this id existed.
		lehuoTeamMonthlyMatchScoreService.delMain(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "月例赛-批量删除")
	@ApiOperation(value="月例赛-批量删除", notes="月例赛-批量删除")
    @DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids are split on commas, so "a,b" becomes two ids, and they are handed to
		// delBatchMain in one call.
		this.lehuoTeamMonthlyMatchScoreService.delBatchMain(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "月例赛-通过id查询")
	@ApiOperation(value="月例赛-通过id查询", notes="月例赛-通过id查询")
	@GetMapping(value = "/getMatchWithScore")
	public Result<?> getMatchWithScore(@RequestParam(name="id",required=true) String id) {
		// The service returns the match with its scores attached. A null result for an unknown id
		// maps to an error result.
		LehuoMatch lehuoMatchScore = lehuoTeamMonthlyMatchScoreService.getMatchWithScore(id);
		if(lehuoMatchScore==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchScore);
	}

}
