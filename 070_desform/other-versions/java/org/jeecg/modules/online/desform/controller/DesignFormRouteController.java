/*
 * CRUD and Excel endpoints under /desform/route for DesignFormRoute records. The class extends
 * JeecgController, and Excel export and import are delegated to that base class. The list handler
 * builds a query from the bound route fields together with the raw request parameters, then pages
 * it with MyBatis-Plus. Adding, deleting and reading by id use the standard service methods, while
 * editing goes through the service's own editById. Each writing handler returns a fixed success
 * message.
 */
package org.jeecg.modules.online.desform.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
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
 * <p>
 * 表单设计器-路由表单路由配置表 控制器
 * </p>
 */
@Api(tags = "表单设计器路由跳转配置表")
@RequestMapping("/desform/route")
@RestController("designFormRouteController")
public class DesignFormRouteController extends JeecgController<DesignFormRoute, IDesignFormRouteService> {

    private static final Logger logger = LoggerFactory.getLogger(DesignFormRouteController.class);

    @Autowired
    private IDesignFormRouteService designFormRouteService;

    @ApiOperation(value = "表单设计器路由跳转配置表-分页列表查询", notes = "表单设计器路由跳转配置表-分页列表查询")
    @AutoDict
    @GetMapping(value = "/list")
    public Result list(DesignFormRoute route,
                       @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                       @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                       HttpServletRequest request) {
        // QueryGenerator builds the filter from the route object bound from the request and from
        // the full parameter map.
        QueryWrapper<DesignFormRoute> queryWrapper = QueryGenerator.initQueryWrapper(route, request.getParameterMap());
        // pageNo defaults to 1 and pageSize to 10, so pageNo=2 with pageSize=10 selects rows 11 to
        // 20 of the filtered result.
        Page<DesignFormRoute> page = new Page<>(pageNo, pageSize);
        // The IPage returned here holds the records for the page together with the paging data and
        // is sent back as is.
        IPage<DesignFormRoute> pageList = designFormRouteService.page(page, queryWrapper);
        return Result.ok(pageList);
    }

    /**
     * 添加
     * @param route
     * @return
     */
    @AutoLog(value = "表单设计器路由跳转配置表-添加")
    @ApiOperation(value = "表单设计器路由跳转配置表-添加", notes = "表单设计器路由跳转配置表-添加")
    @PostMapping(value = "/add")
    public Result add(@RequestBody DesignFormRoute route) {
        // Only the service's save is called, and its result is not checked before the success
        // message is returned.
        designFormRouteService.save(route);
        return Result.ok("添加成功！");
    }

    /**
     * 编辑
     * @param route
     * @return
     */
    @AutoLog(value = "表单设计器路由跳转配置表-编辑")
    @ApiOperation(value = "表单设计器路由跳转配置表-编辑", notes = "表单设计器路由跳转配置表-编辑")
    @PutMapping(value = "/edit")
    public Result edit(@RequestBody DesignFormRoute route) {
        // Edits use editById rather than the generic update, so any extra handling lives in that
        // service method.
        designFormRouteService.editById(route);
        return Result.ok("编辑成功!");
    }

    /**
     * 通过id删除
     * @param id
     * @return
     */
    @AutoLog(value = "表单设计器路由跳转配置表-通过id删除")
    @ApiOperation(value = "表单设计器路由跳转配置表-通过id删除", notes = "表单设计器路由跳转配置表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result deleteById(@RequestParam(name = "id") String id) {
        // The result of removeById is ignored, so the success message is sent even when no row
        // matched.
        designFormRouteService.removeById(id);
        return Result.ok("删除成功!");
    }

    /**
     * 批量删除
     * @param ids
     * @return
     */
    @AutoLog(value = "表单设计器路由跳转配置表-批量删除")
    @ApiOperation(value = "表单设计器路由跳转配置表-批量删除", notes = "表单设计器路由跳转配置表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result deleteBatch(@RequestParam(name = "ids") String ids) {
        // The ids are split on commas without trimming. For example, "a,b" removes ids "a" and
        // "b", but "a, b" looks up " b" with a leading space.
        designFormRouteService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.ok("批量删除成功！");
    }

    /**
     * 通过id查询
     * @param id
     * @return
     */
    @AutoLog(value = "表单设计器路由跳转配置表-通过id查询")
    @ApiOperation(value = "表单设计器路由跳转配置表-通过id查询", notes = "表单设计器路由跳转配置表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result queryById(@RequestParam(name = "id") String id) {
        // When no row has the id, the data in the response is empty.
        DesignFormRoute route = designFormRouteService.getById(id);
        return Result.ok(route);
    }

    /**
     * 导出excel
     * @param request
     * @param route
     * @return
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportRoutes(HttpServletRequest request, DesignFormRoute route) {
        // The export uses the entity class for the columns and passes the fixed title string to
        // the base method.
        return super.exportXls(request, route, DesignFormRoute.class, "表单设计器路由跳转配置表");
    }

    /**
     * 导入excel
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result importRoutes(HttpServletRequest request, HttpServletResponse response) {
        // The import is left entirely to the base-class importExcel, which receives the entity
        // class.
        return super.importExcel(request, response, DesignFormRoute.class);
    }

}
