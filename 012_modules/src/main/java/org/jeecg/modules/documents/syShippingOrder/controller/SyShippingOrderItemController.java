/*
 * Exposes plain CRUD, paging and Excel import and export for shipping order item rows, using the
 * generic MyBatis-Plus service methods directly. Unlike the header endpoints, none of these check
 * an item's header order, its submitted state or whether the row exists before writing. Each
 * method builds the request into a service call and wraps the outcome in a Result.
 */
package org.jeecg.modules.documents.syShippingOrder.controller;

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
import org.jeecg.modules.documents.syShippingOrder.entity.SyShippingOrderItem;
import org.jeecg.modules.documents.syShippingOrder.service.ISyShippingOrderItemService;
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
 * @Description: 托书子表
 */
@Api(tags = "托书子表实体类")
@RestController
@RequestMapping("/syShippingOrderItem/syShippingOrderItem")
public class SyShippingOrderItemController extends JeecgController<SyShippingOrderItem, ISyShippingOrderItemService> {
    /**
     * Declared but not referenced by any method here.
     */
    private static final Logger log = LoggerFactory.getLogger(SyShippingOrderItemController.class);
    @Autowired
    private ISyShippingOrderItemService syShippingOrderItemService;

    /**
     * 分页列表查询
     *
     * @param syShippingOrderItem
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "托书子表实体类-分页列表查询")
    @ApiOperation(value = "托书子表实体类-分页列表查询", notes = "托书子表实体类-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(SyShippingOrderItem syShippingOrderItem,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // Filters come from the bound item fields plus the raw request parameters, as in the
        // header list.
        QueryWrapper<SyShippingOrderItem> queryWrapper = QueryGenerator.initQueryWrapper(syShippingOrderItem, req.getParameterMap());
        Page<SyShippingOrderItem> page = new Page<SyShippingOrderItem>(pageNo, pageSize);
        // Uses the generic page() from the MyBatis-Plus service, so columns and row filtering
        // follow the entity mapping.
        IPage<SyShippingOrderItem> pageList = syShippingOrderItemService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param syShippingOrderItem
     * @return
     */
    @AutoLog(value = "托书子表实体类-添加")
    @ApiOperation(value = "托书子表实体类-添加", notes = "托书子表实体类-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody SyShippingOrderItem syShippingOrderItem) {
        // Saves the item as sent, without checking the header or its state, so items can be added
        // to an order whose header is already submitted.
        syShippingOrderItemService.save(syShippingOrderItem);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param syShippingOrderItem
     * @return
     */
    @AutoLog(value = "托书子表实体类-编辑")
    @ApiOperation(value = "托书子表实体类-编辑", notes = "托书子表实体类-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<?> edit(@RequestBody SyShippingOrderItem syShippingOrderItem) {
        // Updates by the id in the body; no state check is made on the header order.
        syShippingOrderItemService.updateById(syShippingOrderItem);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "托书子表实体类-通过id删除")
    @ApiOperation(value = "托书子表实体类-通过id删除", notes = "托书子表实体类-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Removes the single row directly, without going through any header-level service logic.
        syShippingOrderItemService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "托书子表实体类-批量删除")
    @ApiOperation(value = "托书子表实体类-批量删除", notes = "托书子表实体类-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // "a,b" becomes ["a","b"], and all of them are removed in one service call; ids with no
        // stored row are simply not matched.
        this.syShippingOrderItemService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "托书子表实体类-通过id查询")
    @ApiOperation(value = "托书子表实体类-通过id查询", notes = "托书子表实体类-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // An unknown id gives an OK result with a null payload.
        SyShippingOrderItem syShippingOrderItem = syShippingOrderItemService.getById(id);
        return Result.OK(syShippingOrderItem);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param syShippingOrderItem
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SyShippingOrderItem syShippingOrderItem) {
        // The bound item fields serve as the export filter, and the string is the title passed to
        // the base export.
        return super.exportXls(request, syShippingOrderItem, SyShippingOrderItem.class, "托书子表实体类");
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
        // The base class parses the upload into SyShippingOrderItem rows and saves them, with no
        // header checks.
        return super.importExcel(request, response, SyShippingOrderItem.class);
    }

}
