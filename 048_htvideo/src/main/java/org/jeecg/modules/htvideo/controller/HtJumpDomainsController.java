/*
 * REST endpoints under /ht/jumpdomains for paging, listing, adding, editing, deleting and looking
 * up HtJumpDomains rows. Each handler passes its input to IHtJumpDomainsService and wraps the
 * result in Result.OK, with no shared state between calls.
 */
package org.jeecg.modules.htvideo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.htvideo.entity.HtJumpDomains;
import org.jeecg.modules.htvideo.service.IHtJumpDomainsService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 跳转域名配置 前端控制器
 * </p>
 *
 */
@Api(tags="跳转域名管理")
@RestController
@RequestMapping("/ht/jumpdomains")
public class HtJumpDomainsController  {
	
	/**
	 * Sole collaborator; all reads and writes go through this service.
	 */
	@Autowired
	private IHtJumpDomainsService htJumpDomainsService;

	/**
	 * 分页列表查询
	 *
	 * @param params
	 * @return
	 */
	@ApiOperation("分页列表查询")
	@PostMapping("/list")
	public Result<IPage<HtJumpDomains>> list(@RequestBody Map<String, Object> params) {
		// 解析分页参数
		Page<HtJumpDomains> page = new Page<>(Integer.parseInt(params.getOrDefault("pageNo", 1).toString()), 
		 									  Integer.parseInt(params.getOrDefault("pageSize", 10).toString()));
		// Starts with no conditions, so omitting channelId pages over all rows.
		QueryWrapper<HtJumpDomains> queryWrapper = new QueryWrapper<>();
		
		// 添加查询条件
		if(params.get("channelId") != null) {
			// channelId is an exact equality match, unlike the LIKE filters used elsewhere.
			queryWrapper.eq("channel_id", params.get("channelId"));
		}
		
		// No ordering is applied, so page contents follow the database's default order.
		IPage<HtJumpDomains> pageList = htJumpDomainsService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 获取全部跳转域名
	 *
	 * @return
	 */
	@ApiOperation("获取全部跳转域名")
	@PostMapping("/listAll")
	public Result<List<HtJumpDomains>> getAll() {
		// Returns every row without paging.
		List<HtJumpDomains> list = htJumpDomainsService.list();
		return Result.OK(list);
	}

	/**
	 *   添加
	 *
	 * @param record
	 * @return
	 */
	@ApiOperation("添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody HtJumpDomains record) {
		// The success message does not depend on save's result.
		htJumpDomainsService.save(record);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param record
	 * @return
	 */
	@ApiOperation("编辑")
	@PostMapping(value = "/edit")
	public Result<String> edit(@RequestBody HtJumpDomains record) {
		// Updates the row whose id is in the body; the result of updateById is not checked.
		htJumpDomainsService.updateById(record);
		return Result.OK("编辑成功！");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param params
	 * @return
	 */
	@ApiOperation("通过id删除")
	@PostMapping(value = "/delete")
	public Result<String> delete(@RequestBody Map<String, Object> params) {
		// id is cast to Integer, so it must be sent as a JSON number.
		Integer id = (Integer)params.get("id");
		htJumpDomainsService.removeById(id);
		return Result.OK("删除成功！");
	}
	
	/**
	 *  批量删除
	 *
	 * @param params
	 * @return
	 */
	@ApiOperation("批量删除")
	@PostMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestBody Map<String, Object> params) {
		// Splits a comma-separated string, e.g. "4,8" becomes ["4","8"] for removeByIds.
		String ids = params.get("ids").toString();
		htJumpDomainsService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}

	/**
	 * 通过id查询
	 *
	 * @param params
	 * @return
	 */
	@ApiOperation("通过id查询")
	@PostMapping(value = "/queryById")
	public Result<HtJumpDomains> queryById(@RequestBody Map<String, Object> params) {
		// A missing row produces Result.OK with null data rather than an error.
		Integer id = (Integer)params.get("id");
		HtJumpDomains record = htJumpDomainsService.getById(id);
		return Result.OK(record);
	}
}
