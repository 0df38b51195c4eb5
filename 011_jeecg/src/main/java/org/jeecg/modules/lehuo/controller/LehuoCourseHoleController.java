/*
 * Serves two endpoints under /lehuo/hole that read or update a single hole row by id through the
 * hole service. The holes themselves are created together with their fairway by the fairway
 * controller's saveMain and updateMain calls.
 */
package org.jeecg.modules.lehuo.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.modules.lehuo.entity.LehuoCourseHole;
import org.jeecg.modules.lehuo.service.ILehuoCourseHoleService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 球道
 */
@Api(tags="球道")
@RestController
@RequestMapping("/lehuo/hole")
public class LehuoCourseHoleController {
	private static final Logger log = LoggerFactory.getLogger(LehuoCourseHoleController.class);
	
	@Autowired
	private ILehuoCourseHoleService lehuoCourseHoleService;
	

	/**
	 * 编辑球洞信息
	 *
	 * @param hole
	 * @return
	 */
	@AutoLog(value = "球道-编辑")
	@ApiOperation(value="球道-编辑", notes="球道-编辑")
	@PutMapping(value = "/edit")
	public Result<?> editHole(@RequestBody LehuoCourseHole hole) {
		// The row is chosen by the id in the body. The boolean result of updateById is ignored, so
		// OK is returned even when no row matched.
		lehuoCourseHoleService.updateById(hole);
		return Result.OK("编辑成功!");
	}
	

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "球道-获取球洞信息")
	@ApiOperation(value="球道-获取球洞信息", notes="球道-获取球洞信息")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// Unlike the fairway lookup, there is no null check: an unknown id returns OK with null
		// data.
		LehuoCourseHole hole = lehuoCourseHoleService.getById(id);

		return Result.OK(hole);
	}

}
