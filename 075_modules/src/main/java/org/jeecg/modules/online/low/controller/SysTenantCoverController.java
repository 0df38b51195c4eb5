/*
 * Exposes REST endpoints under /online/sysTenantCover to add, list, edit, delete and fetch cover
 * image records, and every one passes persistence to the injected cover service. The list endpoint
 * and the single delete read the logged-in user from the Shiro subject. The list returns only rows
 * that this user created within one tenant, and the delete acts only on rows this user created.
 * Edit and batch delete are guarded by Shiro permission annotations, which are checked before the
 * method body runs.
 */
package org.jeecg.modules.online.low.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.online.low.entity.SysTenantCover;
import org.jeecg.modules.online.low.service.ISysTenantCoverService;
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
@Tag(name="lowApp封面图")
@RestController("sysTenantCoverController")
@RequestMapping("/online/sysTenantCover")
@Slf4j
public class SysTenantCoverController extends JeecgController<SysTenantCover, ISysTenantCoverService> {
	/**
	 * Service behind every database call in this class.
	 */
	@Autowired
	private ISysTenantCoverService sysTenantCoverService;

	/**
	 * 添加
	 *
	 * @param sysTenantCover
	 * @return
	 */
	@AutoLog(value = "lowApp封面图-添加")
	@Operation(summary = "lowApp封面图-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody SysTenantCover sysTenantCover) {
		// Saves the body as sent, and the reply is the same success message whatever save returns.
		sysTenantCoverService.save(sysTenantCover);
		return Result.OK("添加成功！");
	}

	/**
	 * 查询当前用户在指定租户下创建的封面图列表
	 *
	 * @param sysTenantCover
	 * @return
	 */
	@GetMapping(value = "/getList")
	public Result<?> listForCurrentUser(SysTenantCover sysTenantCover) {
		// The principal is dereferenced on the following lines, so this endpoint needs an
		// authenticated session.
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		LambdaQueryWrapper<SysTenantCover> queryWrapper = new LambdaQueryWrapper();
		// The two conditions are joined with AND. For example, user alice asking for tenantId 3
		// gets only rows with creator alice and tenant 3.
		queryWrapper.eq(SysTenantCover::getCreateBy,sysUser.getUsername())
				.eq(SysTenantCover::getTenantId,sysTenantCover.getTenantId());
		// Fetches all matching rows in one list, with no paging.
		List<SysTenantCover> pageList = sysTenantCoverService.list(queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * @功能：lowApp封面图-通过id删除
	 * @param id
	 *
	 * @return
	 */
	@AutoLog(value = "lowApp封面图-通过id删除")
	@Operation(summary="lowApp封面图-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		// The row is loaded first so that its stored creator can be compared with the current
		// login before anything is removed.
		SysTenantCover cover = sysTenantCoverService.getById(id);
		// A missing row, a missing login and another user's row all get the same not-found reply,
		// so the caller cannot tell which case applied.
		if (cover == null || sysUser == null || !sysUser.getUsername().equals(cover.getCreateBy())) {
			return Result.error("未找到对应数据");
		}
		sysTenantCoverService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 编辑
	 *
	 * @param sysTenantCover
	 * @return
	 */
	@AutoLog(value = "lowApp封面图-编辑")
	@Operation(summary="lowApp封面图-编辑")
    @RequiresPermissions("low:sys_tenant_cover:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody SysTenantCover sysTenantCover) {
		// Updates the row whose id is carried in the body, and reports success whether or not a
		// row matched.
		sysTenantCoverService.updateById(sysTenantCover);
		return Result.OK("编辑成功!");
	}
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lowApp封面图-批量删除")
	@Operation(summary="lowApp封面图-批量删除")
    @RequiresPermissions("low:sys_tenant_cover:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name = "ids",required = true) String ids) {
		// The ids arrive as one comma-separated string. For example, "a,b,c" becomes the list [a,
		// b, c], and all three are removed in a single service call.
		this.sysTenantCoverService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@Operation(summary = "lowApp封面图-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<SysTenantCover> queryById(@RequestParam(name = "id", required = true) String id) {
		// Returns the entity as stored, or an error result when no row has this id.
		SysTenantCover cover = sysTenantCoverService.getById(id);
		if (cover == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(cover);
	}

}
