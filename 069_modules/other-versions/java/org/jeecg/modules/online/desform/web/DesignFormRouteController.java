/*
 * Serves paging, CRUD and Excel import/export for DesignFormRoute records over HTTP under
 * /desform/route. Each CRUD handler binds the request input, passes it to the injected
 * IDesignFormRouteService and wraps the outcome in Result.ok. The two Excel handlers instead
 * delegate wholly to JeecgController, which is parameterised with the same entity and service
 * types. No handler keeps state between calls; the only member is the service.
 */
package org.jeecg.modules.online.desform.web;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoDict;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.online.desform.entity.DesignFormRoute;
import org.jeecg.modules.online.desform.service.IDesignFormRouteService;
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
* @Description: 表单设计器路由跳转配置表
*/
@Slf4j
@Tag(name="表单设计器路由跳转配置表")
@RequestMapping("/desform/route")
@RestController("designFormRouteController")
public class DesignFormRouteController extends JeecgController<DesignFormRoute, IDesignFormRouteService> {

	/**
	 * Field-injected service that every CRUD handler in this class calls; the Excel handlers do
	 * not touch it directly.
	 */
	@Autowired
	private IDesignFormRouteService designFormRouteService;
	
	/**
     * 分页列表查询
     */
	@AutoDict
	@Operation(summary="表单设计器路由跳转配置表-分页列表查询")
	@GetMapping(value = "/list")
	public Result pageDesignFormRoutes(DesignFormRoute designFormRoute,
                           @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                           @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                           HttpServletRequest request) {
		// The filter is built from the bound entity together with every raw request parameter, so
		// query-string keys beyond the entity's fields, including pageNo and pageSize, also reach
		// the generator.
		QueryWrapper<DesignFormRoute> queryWrapper = QueryGenerator.initQueryWrapper(designFormRoute, request.getParameterMap());
		// MyBatis-Plus pages are 1-based: with the defaults pageNo=1 and pageSize=10 this asks for
		// rows 1 to 10, and pageNo=3 asks for rows 21 to 30.
		Page<DesignFormRoute> page = new Page<DesignFormRoute>(pageNo, pageSize);
		// The returned IPage holds the records plus the total and page counts, and the client
		// receives it whole inside the Result.
		IPage<DesignFormRoute> pageList = designFormRouteService.page(page, queryWrapper);
		return Result.ok(pageList);
	}
	
	/**
     * 添加
     */
	@AutoLog(value = "表单设计器路由跳转配置表-添加")
	@Operation(summary="表单设计器路由跳转配置表-添加")
	@PostMapping(value = "/add")
	public Result addDesignFormRoute(@RequestBody DesignFormRoute designFormRoute) {
	    // The whole request body is persisted as a new row; the response carries only a message,
	    // not the saved entity or its id.
	    designFormRouteService.save(designFormRoute);
		return Result.ok("添加成功！");
	}
	
	/**
     * 编辑
     */
	@AutoLog(value = "表单设计器路由跳转配置表-编辑")
	@Operation(summary="表单设计器路由跳转配置表-编辑")
	@PutMapping(value = "/edit")
	public Result editDesignFormRoute(@RequestBody DesignFormRoute designFormRoute) {
        // The full entity from the body goes to editById; the reply carries a message only, not
        // the updated record.
        designFormRouteService.editById(designFormRoute);
		return Result.ok("编辑成功!");
	}
	
	/**
     * 通过id删除
     */
	@AutoLog(value = "表单设计器路由跳转配置表-通过id删除")
	@Operation(summary="表单设计器路由跳转配置表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result deleteDesignFormRoute(@RequestParam(name="id",required=true) String id) {
		// id is required, so Spring rejects a request without it before this line runs.
		designFormRouteService.removeById(id);
		return Result.ok("删除成功!");
	}
	
	/**
     * 批量删除
     */
	@AutoLog(value = "表单设计器路由跳转配置表-批量删除")
	@Operation(summary="表单设计器路由跳转配置表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result deleteDesignFormRoutes(@RequestParam(name="ids",required=true) String ids) {
    	// ids is a comma-separated list, so "a,b,c" becomes three ids removed in one call;
    	// String.split drops trailing empty pieces, so "a,b," yields two ids.
    	this.designFormRouteService.removeByIds(Arrays.asList(ids.split(",")));
    	return Result.ok("批量删除成功！");
	}
	
	/**
     * 通过id查询
     */
	@AutoLog(value = "表单设计器路由跳转配置表-通过id查询")
	@Operation(summary="表单设计器路由跳转配置表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result queryDesignFormRouteById(@RequestParam(name="id",required=true) String id) {
		// If no row has this id, getById returns null and that null is what gets passed to
		// Result.ok.
		DesignFormRoute designFormRoute = designFormRouteService.getById(id);
		return Result.ok(designFormRoute);
	}

    /**
    * 导出excel
    */
    @RequiresPermissions("desform:route:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportDesignFormRoutes(HttpServletRequest request, DesignFormRoute designFormRoute) {
        // Unlike the CRUD handlers, export is guarded by a Shiro permission and mapped for any
        // HTTP method; the work is left to JeecgController, which receives the bound entity as the
        // filter, the entity class and a title string.
        return super.exportXls(request, designFormRoute, DesignFormRoute.class, "表单设计器路由跳转配置表");
    }

    /**
      * 通过excel导入数据
    */
    @RequiresPermissions("desform:route:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result importDesignFormRoutes(HttpServletRequest request, HttpServletResponse response) {
        // Import accepts POST only and is guarded by its own permission string; the superclass
        // does all the work, given the raw request, the response and the entity class.
        return super.importExcel(request, response, DesignFormRoute.class);
    }

}
