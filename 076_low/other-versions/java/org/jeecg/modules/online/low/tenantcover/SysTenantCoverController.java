/*
 * Exposes REST endpoints under /online/sysTenantCover for creating, listing, editing, deleting and
 * reading cover records, and hands all storage to the injected service. Listing and single delete
 * read the logged-in LoginUser from the Shiro subject and compare its username with the record's
 * createBy. Edit and batch delete are instead gated by @RequiresPermissions codes. Results are
 * wrapped in Result.OK or Result.error with a message.
 */
package org.jeecg.modules.online.low.tenantcover;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.online.low.entity.SysTenantCover;
import org.jeecg.modules.online.low.service.ISysTenantCoverService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: lowApp封面图
 */
@Api(tags="lowApp封面图")
@RestController("sysTenantCoverController")
@RequestMapping("/online/sysTenantCover")
public class SysTenantCoverController extends JeecgController<SysTenantCover, ISysTenantCoverService> {
	private static final Logger logger = LoggerFactory.getLogger(SysTenantCoverController.class);
	/**
	 * Every endpoint below delegates storage to this service instead of touching a mapper
	 * directly.
	 */
	@Autowired
	private ISysTenantCoverService sysTenantCoverService;

	@AutoLog(value = "lowApp封面图-添加")
	@ApiOperation(value="lowApp封面图-添加", notes="lowApp封面图-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody SysTenantCover sysTenantCover) {
		// The request body is saved as given; no field is filled or checked here.
		sysTenantCoverService.save(sysTenantCover);
		return Result.OK("添加成功！");
	}

	@GetMapping(value = "/getList")
	public Result<?> getList(SysTenantCover sysTenantCover) {
		// The current principal comes from the Shiro subject and is cast to LoginUser; its
		// username scopes the query below.
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		// Both conditions are ANDed, so only rows created by this user within the tenantId bound
		// from the query parameters are returned.
		LambdaQueryWrapper<SysTenantCover> wrapper = new LambdaQueryWrapper<SysTenantCover>()
				.eq(SysTenantCover::getCreateBy,sysUser.getUsername())
				.eq(SysTenantCover::getTenantId,sysTenantCover.getTenantId());
		return Result.OK(sysTenantCoverService.list(wrapper));
	}

	@AutoLog(value = "lowApp封面图-通过id删除")
	@ApiOperation(value="lowApp封面图-通过id删除", notes="lowApp封面图-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> deleteById(@RequestParam(name="id",required=true) String id) {
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		SysTenantCover sysTenantCover = sysTenantCoverService.getById(id);
		// Deletion needs the record to exist, a logged-in user, and that user's username to equal
		// createBy. The null checks come first so the equals call is reached only with both
		// objects present. All three failures return the same not-found message.
		if(sysTenantCover==null || sysUser==null || !sysUser.getUsername().equals(sysTenantCover.getCreateBy())) {
			return Result.error("未找到对应数据");
		}
		sysTenantCoverService.removeById(id);
		return Result.OK("删除成功!");
	}

	@AutoLog(value = "lowApp封面图-编辑")
	@ApiOperation(value="lowApp封面图-编辑", notes="lowApp封面图-编辑")
	@RequiresPermissions("low:sys_tenant_cover:edit")
	@RequestMapping(value = {"/edit"}, method = {RequestMethod.PUT, RequestMethod.POST})
	public Result<String> edit(@RequestBody SysTenantCover sysTenantCover) {
		// Rows are matched by the id inside the body; only non-permission checks happen in the
		// annotation above.
		sysTenantCoverService.updateById(sysTenantCover);
		return Result.OK("编辑成功!");
	}

	@AutoLog(value = "lowApp封面图-批量删除")
	@ApiOperation(value="lowApp封面图-批量删除", notes="lowApp封面图-批量删除")
	@RequiresPermissions("low:sys_tenant_cover:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids parameter is comma separated: "a,b," splits to ["a","b"] because String.split
		// drops trailing empty strings.
		this.sysTenantCoverService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	@ApiOperation(value="lowApp封面图-通过id查询", notes="lowApp封面图-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<SysTenantCover> queryById(@RequestParam(name="id",required=true) String id) {
		SysTenantCover sysTenantCover = sysTenantCoverService.getById(id);
		// A missing id gives an error result rather than an OK result with null data.
		if(sysTenantCover==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(sysTenantCover);
	}
}
