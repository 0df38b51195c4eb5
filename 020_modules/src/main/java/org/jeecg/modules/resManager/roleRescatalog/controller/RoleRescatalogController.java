/*
 * Serves HTTP endpoints for RoleRescatalog rows, each linking a role id to a resource catalog id.
 * The list, add, edit, delete, lookup, export and import handlers delegate to
 * IRoleRescatalogService or to the JeecgController base class. Two further endpoints work per
 * role. queryRoleRescatalog reads the catalog ids currently linked to a role. saveRoleRescatalog
 * hands a role id plus the new and previous catalog id strings to the service's saveRolePermission
 * in a single call and logs how long it took.
 */
package org.jeecg.modules.resManager.roleRescatalog.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.resManager.roleRescatalog.entity.RoleRescatalog;
import org.jeecg.modules.resManager.roleRescatalog.service.IRoleRescatalogService;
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
 * @Description: 角色资源表
 */
@Api(tags="角色资源表")
@RestController
@RequestMapping("/resManager.roleRescatalog/roleRescatalog")
public class RoleRescatalogController extends JeecgController<RoleRescatalog, IRoleRescatalogService> {
	private static final Logger log = LoggerFactory.getLogger(RoleRescatalogController.class);

	/**
	 * Injected service behind every handler here except export and import.
	 */
	@Autowired
	private IRoleRescatalogService roleRescatalogService;

	/**
	 * 分页列表查询
	 *
	 * @param roleRescatalog
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="角色资源表-分页列表查询", notes="角色资源表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<RoleRescatalog>> queryPageList(RoleRescatalog roleRescatalog,
																	 @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
																	 @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
																	 HttpServletRequest req) {
		// Filters come from the entity bound from request parameters plus the raw parameter map.
		QueryWrapper<RoleRescatalog> queryWrapper = QueryGenerator.initQueryWrapper(roleRescatalog, req.getParameterMap());
		// The page number is one-based and defaults to 1, with 10 rows per page, so pageNo 2
		// returns rows 11 to 20.
		Page<RoleRescatalog> page = new Page<RoleRescatalog>(pageNo, pageSize);
		IPage<RoleRescatalog> pageList = roleRescatalogService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param roleRescatalog
	 * @return
	 */
	@AutoLog(value = "角色资源表-添加")
	@ApiOperation(value="角色资源表-添加", notes="角色资源表-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody RoleRescatalog roleRescatalog) {
		// Saves the body as a single link row, with no check here for an existing pair with the
		// same role and catalog.
		roleRescatalogService.save(roleRescatalog);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param roleRescatalog
	 * @return
	 */
	@AutoLog(value = "角色资源表-编辑")
	@ApiOperation(value="角色资源表-编辑", notes="角色资源表-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody RoleRescatalog roleRescatalog) {
		// Edit accepts PUT or POST, and updateById finds the row by the id in the body without its
		// result being checked.
		roleRescatalogService.updateById(roleRescatalog);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "角色资源表-通过id删除")
	@ApiOperation(value="角色资源表-通过id删除", notes="角色资源表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// Bound to HTTP DELETE, unlike the POST delete in the Layerfields controller. A missing id
		// still yields the success message.
		roleRescatalogService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "角色资源表-批量删除")
	@ApiOperation(value="角色资源表-批量删除", notes="角色资源表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Comma-separated ids such as "3,4" are removed in one batch call.
		this.roleRescatalogService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="角色资源表-通过id查询", notes="角色资源表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<RoleRescatalog> queryById(@RequestParam(name="id",required=true) String id) {
		RoleRescatalog roleRescatalog = roleRescatalogService.getById(id);
		// A null from getById becomes an error Result with a not-found message.
		if(roleRescatalog==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(roleRescatalog);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param roleRescatalog
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, RoleRescatalog roleRescatalog) {
        // Excel export of rows matching the bound entity, built by the base class.
        return super.exportXls(request, roleRescatalog, RoleRescatalog.class, "角色资源表");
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
        // The base class parses the uploaded file into RoleRescatalog rows.
        return super.importExcel(request, response, RoleRescatalog.class);
    }

	/**
	 * 根据角色 获取资源目录id
	 * @param roleId
	 * @return
	 */
	@RequestMapping(value = "/queryRoleRescatalog", method = RequestMethod.GET)
	public Result<List<String>> queryRoleRescatalog(@RequestParam(name="roleId",required=true) String roleId) {
		// The Result is filled step by step, so success is set to true only after the ids have
		// been collected.
		Result<List<String>> result = new Result<>();
		try {
			// The lambda wrapper selects every link row whose roleId equals the parameter, so an
			// unknown role gives an empty list.
			List<RoleRescatalog> list = this.roleRescatalogService.list(new QueryWrapper<RoleRescatalog>().lambda().eq(RoleRescatalog::getRoleId, roleId));
			// Each catalog id is converted with String.valueOf, so the client receives a list of
			// strings: ids 5 and 8 give ["5","8"].
			result.setResult(list.stream().map(item -> String.valueOf(item.getRescatalogId())).collect(Collectors.toList()));
			result.setSuccess(true);
		} catch (Exception e) {
			// Errors are only logged, and the Result is then returned without result data and
			// without success set to true.
			log.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 保存角色授权
	 * @return
	 */
	@RequestMapping(value = "/saveRoleRescatalog", method = RequestMethod.POST)
	public Result<String> saveRoleRescatalog(@RequestBody JSONObject json) {
		// Start time for the duration that is logged only after a successful save.
		long start = System.currentTimeMillis();
		Result<String> result = new Result<>();
		try {
			String roleId = json.getString("roleId");
			String resCatalogIds = json.getString("resCatalogIds");
			String lastRescatalogIds = json.getString("lastRescatalogIds");
			// The three strings are passed on unparsed, leaving their format and the use of the
			// previous id list to saveRolePermission.
			this.roleRescatalogService.saveRolePermission(roleId, resCatalogIds, lastRescatalogIds);
			result.success("保存成功！");
			log.info("======角色授权成功=====耗时:"+(System.currentTimeMillis()-start)+"毫秒");
		} catch (Exception e) {
			// Any exception from the service becomes a 500 error Result with a failure message,
			// and the cause is logged.
			result.error500("授权失败！");
			log.error(e.getMessage(), e);
		}
		return result;
	}

}
