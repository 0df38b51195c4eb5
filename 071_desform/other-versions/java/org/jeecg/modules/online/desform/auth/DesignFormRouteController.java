/*
 * Exposes REST endpoints under /desform/route to page through, add, edit, delete, look up, export
 * and import DesignFormRoute records. Each handler passes its input straight to the injected
 * IDesignFormRouteService, or to the exportXls/importExcel helpers inherited from JeecgController,
 * and wraps the outcome in a Result. The controller keeps no state of its own beyond the injected
 * service, so the handlers need no particular call order.
 */
package org.jeecg.modules.online.desform.auth;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoDict;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.online.desform.entity.DesignFormRoute;
import org.jeecg.modules.online.desform.service.IDesignFormRouteService;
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
 * @Description: 表单设计器路由跳转配置表
 */
@Api(tags = "表单设计器路由跳转配置表")
@RestController("designFormRouteController")
@RequestMapping("/desform/route")
public class DesignFormRouteController extends JeecgController<DesignFormRoute, IDesignFormRouteService> {

	private static final Logger logger = LoggerFactory.getLogger(DesignFormRouteController.class);
	/**
	 * Every CRUD handler here calls this injected service directly; only export and import go
	 * through the inherited super methods.
	 */
	@Autowired
    private IDesignFormRouteService designFormRouteService;

    /**
     * 分页列表查询
     *
     * @param designFormRoute
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "表单设计器路由跳转配置表-分页列表查询", notes = "表单设计器路由跳转配置表-分页列表查询")
    @AutoDict
    @GetMapping(value = "/list")
    public Result queryPage(DesignFormRoute designFormRoute,
                            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                            HttpServletRequest req) {
        // Conditions come from two sources: the fields Spring bound onto designFormRoute, and the
        // full request parameter map. The same query string therefore drives both binding and
        // filtering.
        QueryWrapper<DesignFormRoute> queryWrapper = QueryGenerator.initQueryWrapper(designFormRoute, req.getParameterMap());
        // MyBatis-Plus pages start at 1, so with pageNo=2 and pageSize=10 this asks for rows 11 to
        // 20 of the filtered result.
        Page<DesignFormRoute> page = new Page<>(pageNo, pageSize);
        return Result.ok(designFormRouteService.page(page, queryWrapper));
    }

    /**
     * 添加
     *
     * @param designFormRoute
     * @return
     */
    @AutoLog(value = "表单设计器路由跳转配置表-添加")
    @ApiOperation(value = "表单设计器路由跳转配置表-添加", notes = "表单设计器路由跳转配置表-添加")
    @PostMapping(value = "/add")
    public Result add(@RequestBody DesignFormRoute designFormRoute) {
        // The boolean returned by save is not inspected, so the reply text is the same either way.
        // Exceptions propagate out of the handler.
        designFormRouteService.save(designFormRoute);
        return Result.ok("添加成功！");
    }

    /**
     * 编辑
     *
     * @param designFormRoute
     * @return
     */
    @AutoLog(value = "表单设计器路由跳转配置表-编辑")
    @ApiOperation(value = "表单设计器路由跳转配置表-编辑", notes = "表单设计器路由跳转配置表-编辑")
    @PutMapping(value = "/edit")
    public Result edit(@RequestBody DesignFormRoute designFormRoute) {
        // Updates go through the service's own editById rather than the generic updateById, so any
        // extra update logic lives in the service.
        designFormRouteService.editById(designFormRoute);
        return Result.ok("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "表单设计器路由跳转配置表-通过id删除")
    @ApiOperation(value = "表单设计器路由跳转配置表-通过id删除", notes = "表单设计器路由跳转配置表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result delete(@RequestParam(name = "id") String id) {
        // The outcome of removeById is not checked, so an id that matches no row still gets the
        // success message.
        designFormRouteService.removeById(id);
        return Result.ok("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "表单设计器路由跳转配置表-批量删除")
    @ApiOperation(value = "表单设计器路由跳转配置表-批量删除", notes = "表单设计器路由跳转配置表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result deleteBatch(@RequestParam(name = "ids") String ids) {
        // The ids are split on commas, so "a,b,c" becomes [a, b, c]. String.split drops trailing
        // empty parts, so "a,b," gives [a, b]. An inner gap such as "a,,b" still passes an empty
        // string along.
        designFormRouteService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.ok("批量删除成功！");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "表单设计器路由跳转配置表-通过id查询")
    @ApiOperation(value = "表单设计器路由跳转配置表-通过id查询", notes = "表单设计器路由跳转配置表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result queryById(@RequestParam(name = "id") String id) {
        // An unknown id makes getById return null. That null is handed to Result.ok unchanged
        // rather than turned into an error.
        DesignFormRoute designFormRoute = designFormRouteService.getById(id);
        return Result.ok(designFormRoute);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param designFormRoute
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportRoutesXls(HttpServletRequest request, DesignFormRoute designFormRoute) {
        // The entity class drives the column layout, and the title string names the exported sheet
        // and file.
        return super.exportXls(request, designFormRoute, DesignFormRoute.class, "表单设计器路由跳转配置表");
    }

    /**
     * 通过excel导入数据
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result importRoutesExcel(HttpServletRequest request, HttpServletResponse response) {
        // Parsing and saving of the uploaded workbook are left entirely to the inherited
        // importExcel.
        return super.importExcel(request, response, DesignFormRoute.class);
    }
}
