/*
 * Maps HTTP requests under /wms/wmsCheckBillDetail onto the injected IWmsCheckBillDetailService
 * and wraps each outcome in a Result. Listing binds request parameters onto an entity, builds a
 * MyBatis-Plus query from them and returns one page. Add, edit, delete and batch delete write
 * through the service and reply with fixed messages, and a lookup by id turns a missing row into
 * an error. Excel export and import are handed to the inherited JeecgController methods. Write,
 * export and import endpoints require Shiro permissions under the wms:wms_check_bill_detail
 * prefix.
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
import org.jeecg.modules.wms.entity.WmsCheckBillDetail;
import org.jeecg.modules.wms.service.IWmsCheckBillDetailService;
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
 * @Description: 盘点单详情表
 */
@Api(tags = "盘点单详情表")
@RestController
@RequestMapping("/wms/wmsCheckBillDetail")
public class WmsCheckBillDetailController extends JeecgController<WmsCheckBillDetail, IWmsCheckBillDetailService> {
    private static final Logger log = LoggerFactory.getLogger(WmsCheckBillDetailController.class);

    /**
     * Spring injects the service. Every CRUD endpoint here uses this field, while export and
     * import reach the data only through the superclass.
     */
    @Autowired
    private IWmsCheckBillDetailService wmsCheckBillDetailService;

    /**
     * 分页列表查询
     *
     * @param wmsCheckBillDetail 盘点单详情表
     * @param pageNo             页码
     * @param pageSize           每页条数
     * @param req                请求对象
     * @return 分页列表数据
     */
    @GetMapping("/list")
    @ApiOperation(value = "盘点单详情表-分页列表查询", notes = "盘点单详情表-分页列表查询")
    public Result<IPage<WmsCheckBillDetail>> queryPageList(WmsCheckBillDetail wmsCheckBillDetail,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // Spring has already bound the matching request parameters onto wmsCheckBillDetail, and
        // the filter is built from that entity plus the full raw parameter map, which also carries
        // pageNo and pageSize.
        QueryWrapper<WmsCheckBillDetail> queryWrapper = QueryGenerator.initQueryWrapper(wmsCheckBillDetail, req.getParameterMap());
        // Pages are 1-based: pageNo=3 with pageSize=10 asks for rows 21 to 30 of the filtered
        // result, and omitted parameters fall back to page 1 of 10 rows.
        Page<WmsCheckBillDetail> page = new Page<>(pageNo, pageSize);
        IPage<WmsCheckBillDetail> pageList = wmsCheckBillDetailService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param wmsCheckBillDetail 盘点单详情表
     * @return 添加结果
     */
    @AutoLog(value = "盘点单详情表-添加")
    @ApiOperation(value = "盘点单详情表-添加", notes = "盘点单详情表-添加")
    @RequiresPermissions("wms:wms_check_bill_detail:add")
    @PostMapping("/add")
    public Result<String> add(@RequestBody WmsCheckBillDetail wmsCheckBillDetail) {
        // The boolean that save returns is not inspected, so the reply is this success text unless
        // save throws.
        wmsCheckBillDetailService.save(wmsCheckBillDetail);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param wmsCheckBillDetail 盘点单详情表
     * @return 编辑结果
     */
    @AutoLog(value = "盘点单详情表-编辑")
    @ApiOperation(value = "盘点单详情表-编辑", notes = "盘点单详情表-编辑")
    @RequiresPermissions("wms:wms_check_bill_detail:edit")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<String> edit(@RequestBody WmsCheckBillDetail wmsCheckBillDetail) {
        // The row is matched by the primary key carried in the request body. If no row has that
        // key, nothing changes and the same success text is still returned.
        wmsCheckBillDetailService.updateById(wmsCheckBillDetail);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id ID
     * @return 删除结果
     */
    @AutoLog(value = "盘点单详情表-通过id删除")
    @ApiOperation(value = "盘点单详情表-通过id删除", notes = "盘点单详情表-通过id删除")
    @RequiresPermissions("wms:wms_check_bill_detail:delete")
    @DeleteMapping("/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        wmsCheckBillDetailService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids 主键集合
     * @return 删除结果
     */
    @AutoLog(value = "盘点单详情表-批量删除")
    @ApiOperation(value = "盘点单详情表-批量删除", notes = "盘点单详情表-批量删除")
    @RequiresPermissions("wms:wms_check_bill_detail:deleteBatch")
    @DeleteMapping("/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // The ids are split on commas without trimming: "a,b" gives [a, b] and "a, b" gives [a, "
        // b"]. A trailing comma, as in "a,b,", is dropped by String.split. All resulting ids go to
        // one removeByIds call.
        wmsCheckBillDetailService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id ID
     * @return 查询结果
     */
    @ApiOperation(value = "盘点单详情表-通过id查询", notes = "盘点单详情表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<WmsCheckBillDetail> queryById(@RequestParam(name = "id", required = true) String id) {
        // getById yields null when no row has this id, and that case becomes an error Result
        // instead of an OK Result with an empty body.
        WmsCheckBillDetail wmsCheckBillDetail = wmsCheckBillDetailService.getById(id);
        if (wmsCheckBillDetail == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(wmsCheckBillDetail);
    }

    /**
     * 导出excel
     *
     * @param request            请求对象
     * @param wmsCheckBillDetail 盘点单详情表
     * @return 导出结果
     */
    @RequiresPermissions("wms:wms_check_bill_detail:exportXls")
    @RequestMapping("/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, WmsCheckBillDetail wmsCheckBillDetail) {
        // Export is wholly delegated: the bound entity carries the filter values and the last
        // argument is the title given to the inherited exportXls.
        return super.exportXls(request, wmsCheckBillDetail, WmsCheckBillDetail.class, "盘点单详情表");
    }

    /**
     * 导入
     *
     * @param request  请求对象
     * @param response 响应对象
     * @return 导入结果
     */
    @RequiresPermissions("wms:wms_check_bill_detail:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Delegates to the inherited importExcel with WmsCheckBillDetail as the entity type and
        // returns its Result unchanged.
        return super.importExcel(request, response, WmsCheckBillDetail.class);
    }
}
