/*
 * Exposes HTTP endpoints under /wms/xhOutOrderPallet for pallet outbound records, with the same
 * shape as the first-pick controller. Paged listing, add, edit, single and batch delete, and
 * lookup by id go through the injected IXhOutOrderPalletService. Spreadsheet export and import are
 * handed to JeecgController with XhOutOrderPallet as the entity class. No state is kept between
 * calls beyond the service reference. Changing operations need Shiro permissions named
 * wms:xh_out_order_pallet:<action>, and AutoLog records add, edit and both deletes under their
 * text.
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
import org.jeecg.modules.wms.entity.XhOutOrderPallet;
import org.jeecg.modules.wms.service.IXhOutOrderPalletService;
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
 * @Description: 托盘出库信息
 */
@Api(tags = "托盘出库信息")
@RestController
@RequestMapping("/wms/xhOutOrderPallet")
public class XhOutOrderPalletController extends JeecgController<XhOutOrderPallet, IXhOutOrderPalletService> {
    private static final Logger log = LoggerFactory.getLogger(XhOutOrderPalletController.class);
    /**
     * This is the single service through which every handler below reads and writes pallet
     * outbound rows.
     */
    @Autowired
    private IXhOutOrderPalletService xhOutOrderPalletService;


    /**
     * 分页列表查询
     *
     * @param xhOutOrderPallet
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "托盘出库信息-分页列表查询", notes = "托盘出库信息-分页列表查询")
    @GetMapping(value = "/list")
    public Result<IPage<XhOutOrderPallet>> queryPageList(XhOutOrderPallet xhOutOrderPallet,
                                                         @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                         @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                         HttpServletRequest req) {
        // The filter combines the pallet fields bound from query parameters with the full
        // parameter map of the request.
        QueryWrapper<XhOutOrderPallet> queryWrapper = QueryGenerator.initQueryWrapper(xhOutOrderPallet, req.getParameterMap());
        // With no paging parameters the request gets page 1 of 10 rows; pageNo=2 with pageSize=20
        // covers rows 21 to 40.
        Page<XhOutOrderPallet> page = new Page<XhOutOrderPallet>(pageNo, pageSize);
        // The page object goes in with the wrapper, and the returned IPage holds both that page's
        // rows and the totals.
        IPage<XhOutOrderPallet> pageList = xhOutOrderPalletService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param xhOutOrderPallet
     * @return
     */
    @AutoLog(value = "托盘出库信息-添加")
    @ApiOperation(value = "托盘出库信息-添加", notes = "托盘出库信息-添加")
    @RequiresPermissions("wms:xh_out_order_pallet:add")
    @PostMapping(value = "/add")
    public Result<String> add(@RequestBody XhOutOrderPallet xhOutOrderPallet) {
        // The handler saves the body as a new row and answers success without reading the result
        // of save.
        xhOutOrderPalletService.save(xhOutOrderPallet);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param xhOutOrderPallet
     * @return
     */
    @AutoLog(value = "托盘出库信息-编辑")
    @ApiOperation(value = "托盘出库信息-编辑", notes = "托盘出库信息-编辑")
    @RequiresPermissions("wms:xh_out_order_pallet:edit")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<String> edit(@RequestBody XhOutOrderPallet xhOutOrderPallet) {
        // The target row is chosen by the id in the request body, and the endpoint accepts PUT as
        // well as POST.
        xhOutOrderPalletService.updateById(xhOutOrderPallet);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "托盘出库信息-通过id删除")
    @ApiOperation(value = "托盘出库信息-通过id删除", notes = "托盘出库信息-通过id删除")
    @RequiresPermissions("wms:xh_out_order_pallet:delete")
    @DeleteMapping(value = "/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        // The same success text is returned even when no pallet row had this id.
        xhOutOrderPalletService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "托盘出库信息-批量删除")
    @ApiOperation(value = "托盘出库信息-批量删除", notes = "托盘出库信息-批量删除")
    @RequiresPermissions("wms:xh_out_order_pallet:deleteBatch")
    @DeleteMapping(value = "/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Splitting on commas turns "1,2,3" into three ids for one removeByIds call, while "1,2,"
        // yields only two because trailing empty strings are discarded.
        this.xhOutOrderPalletService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @ApiOperation(value = "托盘出库信息-通过id查询", notes = "托盘出库信息-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<XhOutOrderPallet> queryById(@RequestParam(name = "id", required = true) String id) {
        XhOutOrderPallet xhOutOrderPallet = xhOutOrderPalletService.getById(id);
        // A missing row comes back from getById as null, and it is reported as an error Result
        // rather than as an empty success.
        if (xhOutOrderPallet == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(xhOutOrderPallet);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param xhOutOrderPallet
     */
    @RequiresPermissions("wms:xh_out_order_pallet:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, XhOutOrderPallet xhOutOrderPallet) {
        // The export is delegated to the base class, which takes its filter from the bound entity
        // and request and uses the final string as the export title.
        return super.exportXls(request, xhOutOrderPallet, XhOutOrderPallet.class, "托盘出库信息");
    }

    /**
     * 通过excel导入数据
     *
     * @param request
     * @param response
     * @return
     */
    @RequiresPermissions("wms:xh_out_order_pallet:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // The base class handles the uploaded file; passing XhOutOrderPallet.class tells it which
        // entity the spreadsheet rows become.
        return super.importExcel(request, response, XhOutOrderPallet.class);
    }

}
