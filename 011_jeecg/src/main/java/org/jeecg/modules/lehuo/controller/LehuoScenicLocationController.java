/*
 * Exposes HTTP endpoints under /lehuo/scenicLocation for route location records, passing each
 * request to the injected ILehuoScenicLocationService. Listing builds a query from request
 * parameters and pages it. Single lookup and batch deletion use the service's inherited
 * MyBatis-Plus methods, while add, edit and single delete go through the service's own add, edit
 * and del methods. Excel export and import are delegated to the JeecgController base class, which
 * is typed with the same entity and service. Handlers reply with a Result, except export, which
 * returns a ModelAndView.
 */
package org.jeecg.modules.lehuo.controller;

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
import org.jeecg.modules.lehuo.entity.LehuoScenicLocation;
import org.jeecg.modules.lehuo.service.ILehuoScenicLocationService;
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
 * @Description: 线路地点表
 */
@Api(tags = "线路地点表")
@RestController
@RequestMapping("/lehuo/scenicLocation")
public class LehuoScenicLocationController extends JeecgController<LehuoScenicLocation, ILehuoScenicLocationService> {
    private static final Logger log = LoggerFactory.getLogger(LehuoScenicLocationController.class);
    @Autowired
    private ILehuoScenicLocationService lehuoScenicLocationService;

    /**
     * 分页列表查询
     *
     * @param lehuoScenicLocation
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "线路地点表-分页列表查询")
    @ApiOperation(value = "线路地点表-分页列表查询", notes = "线路地点表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(LehuoScenicLocation lehuoScenicLocation,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // Conditions come from both the bound entity's fields and the request's parameter map, so
        // one endpoint serves filtered and unfiltered listings.
        QueryWrapper<LehuoScenicLocation> queryWrapper = QueryGenerator.initQueryWrapper(lehuoScenicLocation, req.getParameterMap());
        // pageNo is 1-based, so pageNo=2 with pageSize=10 asks for rows 11 to 20. Unlike the guide
        // listing, count-query optimisation is left at its default here.
        Page<LehuoScenicLocation> page = new Page<LehuoScenicLocation>(pageNo, pageSize);
        IPage<LehuoScenicLocation> pageList = lehuoScenicLocationService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param lehuoScenicLocation
     * @return
     */
    @AutoLog(value = "线路地点表-添加")
    @ApiOperation(value = "线路地点表-添加", notes = "线路地点表-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody LehuoScenicLocation lehuoScenicLocation) {
        // Insertion uses the service's add rather than the inherited save.
        lehuoScenicLocationService.add(lehuoScenicLocation);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param lehuoScenicLocation
     * @return
     */
    @AutoLog(value = "线路地点表-编辑")
    @ApiOperation(value = "线路地点表-编辑", notes = "线路地点表-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody LehuoScenicLocation lehuoScenicLocation) {
        // Edits go through the service's edit rather than updateById, unlike the guide controller,
        // so whatever happens on update is decided by that method.
        lehuoScenicLocationService.edit(lehuoScenicLocation);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "线路地点表-通过id删除")
    @ApiOperation(value = "线路地点表-通过id删除", notes = "线路地点表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Single deletion goes through the service's del method rather than the inherited
        // removeById.
        lehuoScenicLocationService.del(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "线路地点表-批量删除")
    @ApiOperation(value = "线路地点表-批量删除", notes = "线路地点表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Batch deletion calls the inherited removeByIds directly and so does not pass through
        // del. Splitting works as in the guide controller: "x,y" gives two ids, and a trailing
        // comma adds none.
        this.lehuoScenicLocationService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "线路地点表-通过id查询")
    @ApiOperation(value = "线路地点表-通过id查询", notes = "线路地点表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        LehuoScenicLocation lehuoScenicLocation = lehuoScenicLocationService.getById(id);
        // A null from getById means no row has this id, and it becomes an error Result.
        if (lehuoScenicLocation == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(lehuoScenicLocation);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param lehuoScenicLocation
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoScenicLocation lehuoScenicLocation) {
        // Hands the bound entity, the class and the sheet title to the base class, which builds
        // the download view.
        return super.exportXls(request, lehuoScenicLocation, LehuoScenicLocation.class, "线路地点表");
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
        // The base class parses the uploaded file into LehuoScenicLocation rows and builds the
        // reply.
        return super.importExcel(request, response, LehuoScenicLocation.class);
    }

}
