/*
 * Provides the /wms/wmsCheckBillFlow REST endpoints for WmsCheckBillFlow rows, and each request
 * becomes a single call on IWmsCheckBillFlowService whose outcome is wrapped in a Result. The
 * paged list builds its query from request parameters bound onto an entity plus the raw parameter
 * map. Insert, update, delete by id and delete by a comma-separated id list answer with fixed
 * strings, while a lookup by id reports a missing row as an error. Excel export and import run in
 * the inherited JeecgController code. Shiro checks the wms:wms_check_bill_flow permissions on
 * write, export and import.
 */
package org.jeecg.modules.wms.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.wms.entity.WmsCheckBillFlow;
import org.jeecg.modules.wms.service.IWmsCheckBillFlowService;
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
 * @Description: 盘点单流水
 */
@Api(tags = "盘点单流水")
@RestController
@RequestMapping("/wms/wmsCheckBillFlow")
public class WmsCheckBillFlowController extends JeecgController<WmsCheckBillFlow, IWmsCheckBillFlowService> {
    private static final Logger log = LoggerFactory.getLogger(WmsCheckBillFlowController.class);

    /**
     * The injected service is the only data path for the list, CRUD and lookup endpoints. Export
     * and import use the superclass instead.
     */
    @Autowired
    private IWmsCheckBillFlowService wmsCheckBillFlowService;

    /**
     * 分页列表查询
     *
     * @param wmsCheckBillFlow 盘点单流水
     * @param pageNo           页码
     * @param pageSize         每页条数
     * @param req              请求对象
     * @return 分页列表数据
     */
    @GetMapping("/list")
    @ApiOperation(value = "盘点单流水-分页列表查询", notes = "盘点单流水-分页列表查询")
    public Result<IPage<WmsCheckBillFlow>> queryPageList(WmsCheckBillFlow wmsCheckBillFlow,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // The bound entity and req.getParameterMap() together produce the WHERE conditions. The
        // map still contains the paging parameters, which are read separately below.
        QueryWrapper<WmsCheckBillFlow> queryWrapper = QueryGenerator.initQueryWrapper(wmsCheckBillFlow, req.getParameterMap());
        // Example: with no pageNo or pageSize sent, the defaults make this page 1 of size 10,
        // meaning the first ten filtered rows.
        Page<WmsCheckBillFlow> page = new Page<>(pageNo, pageSize);
        IPage<WmsCheckBillFlow> pageList = wmsCheckBillFlowService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param wmsCheckBillFlow 盘点单流水
     * @return 添加结果
     */
    @AutoLog(value = "盘点单流水-添加")
    @ApiOperation(value = "盘点单流水-添加", notes = "盘点单流水-添加")
    @RequiresPermissions("wms:wms_check_bill_flow:add")
    @PostMapping("/add")
    public Result<String> add(@RequestBody WmsCheckBillFlow wmsCheckBillFlow) {
        // The reply does not depend on save's boolean result. Only an exception from save keeps
        // this success text from being sent.
        wmsCheckBillFlowService.save(wmsCheckBillFlow);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param wmsCheckBillFlow 盘点单流水
     * @return 编辑结果
     */
    @AutoLog(value = "盘点单流水-编辑")
    @ApiOperation(value = "盘点单流水-编辑", notes = "盘点单流水-编辑")
    @RequiresPermissions("wms:wms_check_bill_flow:edit")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<String> edit(@RequestBody WmsCheckBillFlow wmsCheckBillFlow) {
        // The entity's primary key from the JSON body selects the row to update. A key that
        // matches nothing still produces the success message.
        wmsCheckBillFlowService.updateById(wmsCheckBillFlow);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id ID
     * @return 删除结果
     */
    @AutoLog(value = "盘点单流水-通过id删除")
    @ApiOperation(value = "盘点单流水-通过id删除", notes = "盘点单流水-通过id删除")
    @RequiresPermissions("wms:wms_check_bill_flow:delete")
    @DeleteMapping("/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        // A non-existent id leads to the same success message, because removeById's result is
        // ignored.
        wmsCheckBillFlowService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids 主键集合
     * @return 删除结果
     */
    @AutoLog(value = "盘点单流水-批量删除")
    @ApiOperation(value = "盘点单流水-批量删除", notes = "盘点单流水-批量删除")
    @RequiresPermissions("wms:wms_check_bill_flow:deleteBatch")
    @DeleteMapping("/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Each comma-separated piece is passed as an id exactly as written. For example "x,,y"
        // yields [x, "", y], and spaces after commas stay part of the id.
        wmsCheckBillFlowService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id ID
     * @return 查询结果
     */
    @ApiOperation(value = "盘点单流水-通过id查询", notes = "盘点单流水-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<WmsCheckBillFlow> queryById(@RequestParam(name = "id", required = true) String id) {
        // A null from getById means no row matched, and it is reported through Result.error rather
        // than returned as data.
        WmsCheckBillFlow wmsCheckBillFlow = wmsCheckBillFlowService.getById(id);
        if (wmsCheckBillFlow == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(wmsCheckBillFlow);
    }

    /**
     * 导出excel
     *
     * @param request          请求对象
     * @param wmsCheckBillFlow 盘点单流水
     * @return 导出结果
     */
    @RequiresPermissions("wms:wms_check_bill_flow:exportXls")
    @RequestMapping("/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, WmsCheckBillFlow wmsCheckBillFlow) {
        // The bound entity acts as the export filter, and the last argument is the title passed to
        // the inherited exportXls.
        return super.exportXls(request, wmsCheckBillFlow, WmsCheckBillFlow.class, "盘点单流水");
    }

    /**
     * 导入
     *
     * @param request  请求对象
     * @param response 响应对象
     * @return 导入结果
     */
    @RequiresPermissions("wms:wms_check_bill_flow:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // The inherited importExcel does the work with WmsCheckBillFlow as the entity type, and
        // its Result is passed back as is.
        return super.importExcel(request, response, WmsCheckBillFlow.class);
    }
}
