/*
 * Exposes REST endpoints under /online/lowAppGroup for app group records: paged listing, create,
 * edit, single and batch delete, lookup by id, Excel export and import, plus group relations,
 * ordering and per-tenant home data. Each handler hands its input straight to the injected service
 * and wraps the outcome in a Result; no state is kept between calls. Excel export and import go
 * through methods inherited from JeecgController, which is typed on the same entity and service.
 */
package org.jeecg.modules.online.low.appgroup;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.entity.LowAppGroup;
import org.jeecg.modules.online.low.entity.LowAppGroupRelation;
import org.jeecg.modules.online.low.service.ILowAppGroupService;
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
import org.springframework.web.servlet.ModelAndView;

/**
 * The explicit bean name "lowAppGroupController" fixes the Spring bean id, so another controller
 * with the same simple class name elsewhere does not clash with it.
 */
@Api(tags = "low_app_group")
@RestController("lowAppGroupController")
@RequestMapping("/online/lowAppGroup")
public class AppGroupController extends JeecgController<LowAppGroup, ILowAppGroupService> {

	private static final Logger logger = LoggerFactory.getLogger(AppGroupController.class);

	/**
	 * Used by every handler below; the base class gets the same service type through its generic
	 * parameter.
	 */
	@Autowired
	private ILowAppGroupService lowAppGroupService;

	/**
	 * low_app_group-分页列表查询
	 *
	 * @param lowAppGroup app分组实体类
	 * @param pageNo      页码
	 * @param pageSize    分页大小
	 * @param req         请求
	 * @return
	 */
	@ApiOperation(value = "low_app_group-分页列表查询", notes = "low_app_group-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<LowAppGroup>> list(LowAppGroup lowAppGroup,
										   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
										   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
										   HttpServletRequest req) {
		// Conditions come from the bound entity fields together with the raw request parameter
		// map, so any extra query parameters the generator recognises also narrow the result.
		QueryWrapper<LowAppGroup> queryWrapper = QueryGenerator.initQueryWrapper(lowAppGroup, req.getParameterMap());
		// pageNo is 1-based and defaults to 1, pageSize to 10; for example pageNo=2 with
		// pageSize=10 asks for rows 11 to 20 of the filtered set.
		Page<LowAppGroup> page = new Page<LowAppGroup>(pageNo, pageSize);
		IPage<LowAppGroup> pageList = lowAppGroupService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * low_app_group-添加
	 *
	 * @param lowAppGroup
	 * @return
	 */
	@AutoLog(value = "low_app_group-添加")
	@ApiOperation(value = "low_app_group-添加", notes = "low_app_group-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody LowAppGroup lowAppGroup) {
		// The entity is saved exactly as posted, so the id and all other fields come from the
		// request body or from the persistence layer.
		lowAppGroupService.save(lowAppGroup);
		return Result.OK("添加成功！");
	}

	/**
	 * low_app_group-编辑
	 *
	 * @param lowAppGroup
	 * @return
	 */
	@AutoLog(value = "low_app_group-编辑")
	@ApiOperation(value = "low_app_group-编辑", notes = "low_app_group-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
	public Result<String> edit(@RequestBody LowAppGroup lowAppGroup) {
		// Rows are matched by the id inside the posted entity.
		lowAppGroupService.updateById(lowAppGroup);
		return Result.OK("编辑成功!");
	}

	/**
	 * low_app_group-通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "low_app_group-通过id删除")
	@ApiOperation(value = "low_app_group-通过id删除", notes = "low_app_group-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
		lowAppGroupService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * low_app_group-批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "low_app_group-批量删除")
	@ApiOperation(value = "low_app_group-批量删除", notes = "low_app_group-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// Ids are split on commas, so "a,b" removes a and b; String.split drops trailing empty
		// pieces, so "a,b," gives the same two ids, while ",a" keeps an empty first id.
		this.lowAppGroupService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * low_app_group-通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value = "low_app_group-通过id查询", notes = "low_app_group-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<LowAppGroup> queryById(@RequestParam(name = "id", required = true) String id) {
		LowAppGroup lowAppGroup = lowAppGroupService.getById(id);
		// A missing row gives an error Result, not a success with a null body.
		if (lowAppGroup == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lowAppGroup);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param lowAppGroup
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportAppGroups(HttpServletRequest request, LowAppGroup lowAppGroup) {
		// Passes the filter entity, the entity class and the name "low_app_group" to the inherited
		// export, which builds the spreadsheet view.
		return super.exportXls(request, lowAppGroup, LowAppGroup.class, "low_app_group");
	}

	/**
	 * 通过excel导入数据
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/importExcel", method = RequestMethod.POST)
	public Result<?> importAppGroups(HttpServletRequest request, HttpServletResponse response) {
		// The inherited import reads the upload from the request and maps its rows onto
		// LowAppGroup.
		return super.importExcel(request, response, LowAppGroup.class);
	}

	/**
	 * 添加应用组关联关系
	 *
	 * @param relation
	 * @return
	 */
	@PostMapping(value = "/addAppGroupRelation")
	public Result<String> addAppGroupRelation(@RequestBody LowAppGroupRelation relation) {
		lowAppGroupService.addRelation(relation);
		// Success carries an empty message; all the relation work happens in the service.
		return Result.OK("");
	}

	/**
	 * 移除应用组关联关系
	 *
	 * @param relation
	 * @return
	 */
	@PostMapping(value = "/removeAppGroupRelation")
	public Result<String> removeAppGroupRelation(@RequestBody LowAppGroupRelation relation) {
		lowAppGroupService.removeRelation(relation);
		return Result.OK("");
	}

	/**
	 * 重置app分组信息
	 *
	 * @param data
	 * @return
	 */
	@PostMapping(value = "/resetAppGroup")
	public Result<String> resetAppGroup(@RequestBody JSONObject data) {
		// The raw JSON body goes to the service unchecked, so its expected keys are set by the
		// service.
		lowAppGroupService.resetAppGroup(data);
		return Result.OK("");
	}

	/**
	 * 返回首页展示的数据
	 * @param request
	 */
	@GetMapping(value = "/back2IndexData")
	public Result<?> back2IndexData(HttpServletRequest request) {
		// 从请求头获取租户ID
		String tenantId = request.getHeader("X-Tenant-Id");
		// An absent or empty X-Tenant-Id header is rejected here, before parsing.
		if(oConvertUtils.isEmpty(tenantId)){
			return Result.error("租户信息没有获取到!");
		}
		// A non-numeric header such as "abc" makes parseInt throw NumberFormatException, which
		// leaves this method; "12" gives 12.
		Integer realTenantId = Integer.parseInt(tenantId);
		return Result.OK(lowAppGroupService.queryBack2IndexData(realTenantId));
	}

	/**
	 * 重置应用组顺序
	 */
	@PostMapping(value = "/resetGroupOrderNum")
	public Result<?> resetGroupOrderNum(@RequestBody JSONObject data) {
		lowAppGroupService.resetGroupOrderNum(data);
		return Result.ok();
	}

	/**
	 * 重置应用组app顺序
	 */
	@PostMapping(value = "/resetGroupAppOrderNum")
	public Result<?> resetGroupAppOrderNum(@RequestBody JSONObject data, HttpServletRequest request) {
		// Here the tenant id is resolved from the request by TokenUtils and passed on as a string,
		// unlike back2IndexData, which reads the header itself and parses it into an Integer.
		String tenantId = TokenUtils.getTenantIdByRequest(request);
		lowAppGroupService.resetGroupAppOrderNum(data, tenantId);
		return Result.ok();
	}
}
