/*
 * Provides CRUD endpoints for the large-screen icon library under /drag/jimuReportIconLib over
 * IJimuReportIconLibService. The list is scoped by SaaS mode, by creator in "created" mode and by
 * tenant ID in "tenant" mode. Add stamps each new icon with the caller's tenant and username.
 * Edit, delete and batch delete require the "drag:iconlib:config" permission and any one of the
 * admin, lowdeveloper or dbadeveloper roles. Lookup by ID reports an error result for a missing
 * record.
 */
package org.jeecg.modules.drag.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.JimuReportIconLib;
import org.jeecg.modules.drag.service.IJimuReportIconLibService;
import org.jeecg.modules.drag.util.AiUtil;
import org.jeecg.modules.drag.util.TokenHelper;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 大屏图标库
 */
@RestController("jimuReportIconLibController")
@RequestMapping("/drag/jimuReportIconLib")
@Slf4j
public class JimuReportIconLibController {
	@Autowired
	private IJimuReportIconLibService jimuReportIconLibService;
	@Lazy
	@Autowired
	private JmReportTokenClient onlDragTokenClient;
	@Autowired
	private JmReportBaseConfig jmBaseConfig;



	@GetMapping(value = "/list")
	public Result<DragPage<JimuReportIconLib>> list(JimuReportIconLib jimuReportIconLib,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
									HttpServletRequest req) {
		 Result<DragPage<JimuReportIconLib>>  result = new Result<>();
		// The username is fetched before the mode check, so the token client is called even when
		// only tenant scoping applies.
		String username = onlDragTokenClient.getUsername(req);
		if ("created".equals(jmBaseConfig.getSaasMode())) {
			jimuReportIconLib.setCreateBy(username);
		} else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
			// The value TokenHelper.resolveUser returns is used as the tenant ID and converted
			// with the one-argument ValueUtil.getInt.
			int tenantId  = ValueUtil.getInt(TokenHelper.resolveUser(req));
			jimuReportIconLib.setTenantId(tenantId);
		}
		DragPage<JimuReportIconLib> pageList = jimuReportIconLibService.pageList(jimuReportIconLib, pageNo, pageSize);
		result.setResult(pageList);
		return result;
	}
	
	/**
	 *   添加
	 *
	 * @param jimuReportIconLib
	 * @return
	 */
    @PostMapping("/add")
    @RequiresPermissions("drag:iconlib:config")
	@RequiresRoles(value = {"admin","lowdeveloper","dbadeveloper"}, logical = Logical.OR)
    public Result<String> add(@RequestBody JimuReportIconLib jimuReportIconLib, HttpServletRequest request) {
    	// Add needs no SaaS mode here: tenant and creator are stamped whenever the request yields
    	// them.
    	String username = onlDragTokenClient.getUsername(request);
		String tenantId = TokenHelper.resolveUser(request);
		//大屏图标库多租户
		if (ValueUtil.isNotEmpty((Object) tenantId)) {
			jimuReportIconLib.setTenantId(AiUtil.getInteger(tenantId, Integer.valueOf(0)));
		}
		//大屏图标库多租户上传人ID
		if (ValueUtil.isNotEmpty((Object) username)) {
			jimuReportIconLib.setCreateBy(username);
		}
        jimuReportIconLibService.save(jimuReportIconLib);
        return Result.OK("添加成功！");
    }
	
	/**
	 *  编辑 
	 *
	 * @param jimuReportIconLib
	 * @return
	 */
	@RequiresPermissions("drag:iconlib:config")
	@RequiresRoles(value = {"admin","lowdeveloper","dbadeveloper"}, logical = Logical.OR)
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
    public Result<String> edit(@RequestBody JimuReportIconLib jimuReportIconLib) {
        // The body is written by ID as sent, with no tenant or creator stamping. The endpoint
        // accepts both PUT and POST.
        jimuReportIconLibService.updateById(jimuReportIconLib);
        return Result.OK("编辑成功!");
    }
	
	/**
	 * 删除 
	 *
	 * @param id
	 * @return
	 */
    @RequiresPermissions("drag:iconlib:config")
	@RequiresRoles(value = {"admin","lowdeveloper","dbadeveloper"}, logical = Logical.OR)
    @DeleteMapping("/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        jimuReportIconLibService.removeById(id);
        return Result.OK("删除成功!");
    }
	
	/**
	 *  批量删除 
	 *
	 * @param ids
	 * @return
	 */
    @RequiresPermissions("drag:iconlib:config")
	@RequiresRoles(value = {"admin","lowdeveloper","dbadeveloper"}, logical = Logical.OR)
    @DeleteMapping("/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // ids is split on commas with no trimming. For example, "1,2" removes IDs "1" and "2", and
        // trailing commas add no empty IDs.
        jimuReportIconLibService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }
	
    /**
	 *  通过id查询
	 *
	 * @param id
	 * @return
	 */
	@GetMapping("/queryById")
    public Result<JimuReportIconLib> queryById(@RequestParam(name = "id", required = true) String id) {
        JimuReportIconLib jimuReportIconLib = jimuReportIconLibService.getById(id);
        // A missing record yields an error result rather than an OK result with a null body.
        if (jimuReportIconLib == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(jimuReportIconLib);
    }

}
