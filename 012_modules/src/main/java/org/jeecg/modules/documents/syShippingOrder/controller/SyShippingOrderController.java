/*
 * Serves REST endpoints for shipping order headers (托书) that carry a list of item rows. Paging,
 * add, edit, delete and submit each delegate to custom methods on ISyShippingOrderService after
 * checks done here. Add rejects an order with no items or with a number already used by a live
 * order, and edit refuses an order whose stored state is "1". Both delete endpoints go through the
 * same service delete call. queryTailoring chooses one of two packing-list queries from a flag,
 * and Excel export and import are handed to the JeecgController base class.
 */
package org.jeecg.modules.documents.syShippingOrder.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.documents.syShippingOrder.entity.SyShippingOrder;
import org.jeecg.modules.documents.syShippingOrder.entity.SyShippingOrderItem;
import org.jeecg.modules.documents.syShippingOrder.entity.VO.SyPackingList;
import org.jeecg.modules.documents.syShippingOrder.service.ISyShippingOrderService;
import org.jeecg.modules.splt.mapper.SyPackingListTailoringItemMapper;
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
 * @Description: 托书主表
 */
@Api(tags = "托书主表实体类")
@RestController
@RequestMapping("/syShippingOrder/syShippingOrder")
public class SyShippingOrderController extends JeecgController<SyShippingOrder, ISyShippingOrderService> {
    /**
     * Used only in the submit endpoint's catch block, next to the stack trace print.
     */
    private static final Logger log = LoggerFactory.getLogger(SyShippingOrderController.class);
    @Autowired
    private ISyShippingOrderService syShippingOrderService;

    @Autowired
    private SyPackingListTailoringItemMapper syPackingListTailoringItemMapper;

    /**
     * 分页列表查询
     *
     * @param syShippingOrder
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "托书主表实体类-分页列表查询")
    @ApiOperation(value = "托书主表实体类-分页列表查询", notes = "托书主表实体类-分页列表查询")
    @GetMapping(value = "/list")
    public Result<IPage<SyShippingOrder>> queryPageList(SyShippingOrder syShippingOrder,
                                                               @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                               @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                               HttpServletRequest req) {
        Result<IPage<SyShippingOrder>> result = new Result<IPage<SyShippingOrder>>();
        // Builds the WHERE conditions from the fields bound onto the entity and the raw request
        // parameter map, so list filters come straight from the query string.
        QueryWrapper<SyShippingOrder> queryWrapper = QueryGenerator.initQueryWrapper(syShippingOrder, req.getParameterMap());
        Page<SyShippingOrder> page = new Page<SyShippingOrder>(pageNo, pageSize);
        // Calls the service's own paging method instead of the generic page(), so which rows and
        // columns come back is decided in the service.
        IPage<SyShippingOrder> pageList = syShippingOrderService.syShippingOrderPageList(page, queryWrapper);
        result.setSuccess(true);
        result.setMessage("查询成功！");
        result.setResult(pageList);
        return result;
    }

    /**
     * 添加
     *
     * @param syShippingOrder
     * @return
     */
    @AutoLog(value = "托书主表实体类-添加")
    @ApiOperation(value = "托书主表实体类-添加", notes = "托书主表实体类-添加")
    @PostMapping(value = "/add")
    public Result<SyShippingOrder> add(@RequestBody SyShippingOrder syShippingOrder) {
        Result<SyShippingOrder> result = new Result<SyShippingOrder>();
        // Stops before any database access when the bound body is empty.
        if (oConvertUtils.isEmpty(syShippingOrder)) {
            result.setSuccess(false);
            result.setMessage("未找到对象");
            return result;
        }
        List<SyShippingOrderItem> itemList = syShippingOrder.getSyShippingOrderItemList();
        // A header with zero item rows is rejected, so a stored order is always created with at
        // least one item through this endpoint.
        if (itemList.size() == 0) {
            result.setSuccess(false);
            result.setMessage("表体数据不能为空！");
            return result;
        }
        String documentNo = syShippingOrder.getShippingOrderNumber();
        //校验托书号是否存在
        QueryWrapper<SyShippingOrder> queryWrapper = new QueryWrapper<>();
        // Only live rows (del_flag 0) count, so the number of a soft-deleted order can be reused:
        // if order "A1" exists only with del_flag 1, adding "A1" again passes.
        queryWrapper.eq("shipping_order_number", documentNo).eq("del_flag", 0);
        List<SyShippingOrder> list = syShippingOrderService.list(queryWrapper);
        // Any single live match is enough to refuse the add.
        if (list.size() > 0) {
            result.setSuccess(false);
            result.setMessage("托书号已存在，请重新维护！");
            return result;
        } else {
            // Reached only when no live order has this number; the service call does the actual
            // insert.
            syShippingOrderService.syShippingOrderAdd(syShippingOrder);
        }
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param syShippingOrder
     * @return
     */
    @AutoLog(value = "托书主表实体类-编辑")
    @ApiOperation(value = "托书主表实体类-编辑", notes = "托书主表实体类-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<SyShippingOrder> edit(@RequestBody SyShippingOrder syShippingOrder) {
        Result<SyShippingOrder> result = new Result<SyShippingOrder>();
        if (oConvertUtils.isEmpty(syShippingOrder)) {
            result.setSuccess(false);
            result.setMessage("未找到对象");
            return result;
        }
        List<SyShippingOrderItem> itemList = syShippingOrder.getSyShippingOrderItemList();
        if (itemList.size() == 0) {
            result.setSuccess(false);
            result.setMessage("表体数据不能为空！");
            return result;
        }
        //判断单据状态
        SyShippingOrder pojo = syShippingOrderService.getById(syShippingOrder.getId());
        // The state check below uses the stored row, not the request body, so a client cannot
        // bypass it by sending a different state value.
        if (pojo == null) {
            result.setSuccess(false);
            result.setMessage("未找到对象");
            return result;
        }
        // Only the exact string "1" blocks editing, matching the submitted message; any other
        // stored state, including null, lets the edit through.
        if ("1".equals(pojo.getTheDocumentsState())) {
            result.setSuccess(false);
            result.setMessage("单据已提交，不允许修改！");
            return result;
        }
        // The request body, not the stored row, is passed on, so the body's field values are what
        // the service writes.
        syShippingOrderService.syShippingOrderEdit(syShippingOrder);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "托书主表实体类-通过id删除")
    @ApiOperation(value = "托书主表实体类-通过id删除", notes = "托书主表实体类-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<Integer> delete(@RequestParam(name = "id", required = true) String id) {
        syShippingOrderService.syShippingOrderItemDelete(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "托书主表实体类-批量删除")
    @ApiOperation(value = "托书主表实体类-批量删除", notes = "托书主表实体类-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // "a,b" becomes ["a","b"], and trailing commas are dropped by split. Each stored order goes
        // through the service call that the single delete uses.
        for (SyShippingOrder entity : syShippingOrderService.listByIds(Arrays.asList(ids.split(",")))) {
            // Passes the id read back from the database, so every call gets the id of a stored
            // order.
            this.syShippingOrderService.syShippingOrderItemDelete(entity.getId());
        }
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "托书主表实体类-通过id查询")
    @ApiOperation(value = "托书主表实体类-通过id查询", notes = "托书主表实体类-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // An unknown id still returns an OK result, with a null payload.
        SyShippingOrder syShippingOrder = syShippingOrderService.getById(id);
        return Result.OK(syShippingOrder);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param syShippingOrder
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SyShippingOrder syShippingOrder) {
        // The bound entity serves as the export filter, and the string is the title passed to the
        // base export.
        return super.exportXls(request, syShippingOrder, SyShippingOrder.class, "托书主表实体类");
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
        // The base class parses the uploaded workbook and saves the rows as SyShippingOrder
        // entities.
        return super.importExcel(request, response, SyShippingOrder.class);
    }

    /**
     * 发运单查成衣
     *
     * @param syPackingList
     * @param pageNo
     * @param pageSize
     * @param request
     * @param response
     * @return
     */
    @AutoLog(value = "查询装箱单-成衣")
    @ApiOperation(value = "查询装箱单-成衣", notes = "查询装箱单-成衣")
    @GetMapping(value = "/queryTailoring")
    public Result<IPage<SyPackingList>> queryTailoring(SyPackingList syPackingList,String tailoringOrFabric,
                                                       @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                       @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                       HttpServletRequest request, HttpServletResponse response) {
        Result<IPage<SyPackingList>> result = new Result<IPage<SyPackingList>>();
        // Always replaced by one of the two branches below; it is only a starting value.
        IPage<SyPackingList> pageList = new Page();
        Page<SyPackingList> page = new Page<SyPackingList>(pageNo, pageSize);
        //查询方法查询多表关联
        QueryWrapper<SyPackingList> queryWrapper = QueryGenerator.initQueryWrapper(syPackingList, request.getParameterMap());
        // "0" selects the garment query; any other value falls through to the fabric and accessory
        // query.
        if (tailoringOrFabric.equals("0")) {
            //查询成衣
            queryWrapper.eq("a.del_flag", 0).eq("b.del_flag", 0).eq("a.the_documents_state", 1);
            // Grouping on a.document_No gives one row per document, even when the join matches
            // several b rows for it.
            queryWrapper.groupBy("a.document_No");
            pageList = syShippingOrderService.queryTailoring(page, queryWrapper);
        }else {
            //查询面辅料
            queryWrapper.eq("a.del_flag", 0).eq("b.del_flag", 0).eq("a.status", 1);
            queryWrapper.groupBy("a.document_No");
            // Uses the same page object and wrapper type as the garment branch, so paging behaves
            // the same in both cases.
            pageList = syShippingOrderService.queryFabric(page, queryWrapper);
        }
        result.setSuccess(true);
        result.setMessage("查询成功！");
        result.setResult(pageList);
        return result;
    }

    /**
     * 发运明细提交
     *
     * @param syShippingOrder
     * @return
     */
    @AutoLog(value = "发运明细提交,(提交：type=1,取消提交：type = 0)")
    @ApiOperation(value = "发运明细提交,(提交：type=1,取消提交：type = 0)", notes = "发运明细提交,(提交：type=1,取消提交：type = 0)")
    @PostMapping(value = "/syShippingDetailsSubmit")
    public Result<SyShippingOrder> syShippingDetailsSubmit(@RequestBody SyShippingOrder syShippingOrder) {
        Result<SyShippingOrder> result = new Result<SyShippingOrder>();
        try {
            // An id is required because both the lookup and the submit call below are keyed on it.
            if (org.jeecg.modules.system.util.oConvertUtils.isEmpty(syShippingOrder.getId())) {
                result.setMessage("未拿到ID");
                result.setSuccess(false);
                return result;
            }
            // Fetched only to confirm the order exists; the submit call itself takes the id and
            // type from the request.
            SyShippingOrder entity = syShippingOrderService.getById(syShippingOrder.getId());
            if (org.jeecg.modules.system.util.oConvertUtils.isEmpty(entity)) {
                result.setMessage("未找到该数据！");
                result.setSuccess(false);
                return result;
            }
            // Only a positive return value fills in the result. On zero or less, neither branch
            // runs and the Result is returned as constructed.
            int i = syShippingOrderService.syShippingOrderSubmit(syShippingOrder.getId(), syShippingOrder.getType());
            if (i > 0) {
                // Type "1" is reported as a submit, and any other type is reported as a cancel.
                if (syShippingOrder.getType().equals("1")) {
                    result.setSuccess(true);
                    result.setMessage("提交成功");
                    result.setResult(syShippingOrder);
                } else {
                    result.setSuccess(true);
                    result.setMessage("取消提交成功");
                    result.setResult(syShippingOrder);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error("提交失败：" + e.getMessage());
            // Any exception from the steps above becomes a 500 result carrying the exception
            // message, after it has been printed and logged.
            result.error500("提交失败:" + e.getMessage());
        }
        return result;
    }

}
