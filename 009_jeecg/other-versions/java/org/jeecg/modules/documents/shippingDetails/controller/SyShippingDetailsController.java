/*
 * Serves REST endpoints for shipping-detail documents, each a header with a list of item rows. Add
 * and edit check that the submitted header carries at least one item, then pass the whole object
 * to the service's own save methods. Reads fetch the header and then load its items by
 * shipping_details_id with del_flag 0. A state value of "1" marks a submitted document: submit
 * sets it and refuses a second submit, while delete and deleteBatch refuse to remove such a
 * document. Add, edit and submit turn any exception into a 500 result, while the other endpoints
 * throw JeecgBootException out of the method.
 */
package org.jeecg.modules.documents.shippingDetails.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetails;
import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetailsItem;
import org.jeecg.modules.documents.shippingDetails.entity.VO.OrderDataVo;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;
import org.jeecg.modules.documents.shippingDetails.service.ISyShippingDetailsItemService;
import org.jeecg.modules.documents.shippingDetails.service.ISyShippingDetailsService;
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
 * @Description: 发运明细主表
 */
@Api(tags = "发运明细主表")
@RestController
@RequestMapping("/shippingDetails/syShippingDetails")
public class SyShippingDetailsController extends JeecgController<SyShippingDetails, ISyShippingDetailsService> {
    private static final Logger log = LoggerFactory.getLogger(SyShippingDetailsController.class);

    /**
     * Header service: paged VO queries, the custom add, edit and delete, state updates and the
     * order lookup.
     */
    @Autowired
    private ISyShippingDetailsService syShippingDetailsService;
    /**
     * Item service, used only by queryById to load a header's rows.
     */
    @Autowired
    private ISyShippingDetailsItemService syShippingDetailsItemService;


    /**
     * 分页列表查询
     *
     * @param syShippingDetails
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "发运明细主表-分页列表查询")
    @ApiOperation(value = "发运明细主表-分页列表查询", notes = "发运明细主表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<IPage<SyShippingDetailsVo>> queryPageList(SyShippingDetailsVo syShippingDetails,
                                                            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                            HttpServletRequest req) {
        Result<IPage<SyShippingDetailsVo>> result = new Result<IPage<SyShippingDetailsVo>>();
        // QueryGenerator builds the conditions from the VO's filled fields together with every
        // request parameter, so the filters come straight from the query string.
        QueryWrapper<SyShippingDetailsVo> queryWrapper = QueryGenerator.initQueryWrapper(syShippingDetails, req.getParameterMap());

        // Page numbers start at 1, and the defaults give the first 10 rows.
        Page<SyShippingDetailsVo> page = new Page<SyShippingDetailsVo>(pageNo, pageSize);
        // Paging goes through the service's queryShippingDetails rather than the inherited page
        // method, so rows come back as SyShippingDetailsVo.
        IPage<SyShippingDetailsVo> pageList = syShippingDetailsService.queryShippingDetails(page, queryWrapper);
        result.setSuccess(true);

        result.setResult(pageList);
        result.setMessage("查询成功");
        return result;
    }

    /**
     * 添加
     *
     * @param syShippingDetails
     * @return
     */
    @AutoLog(value = "发运明细主表-添加")
    @ApiOperation(value = "发运明细主表-添加", notes = "发运明细主表-添加")
    @PostMapping(value = "/add")
    public Result<SyShippingDetails> add(@RequestBody SyShippingDetails syShippingDetails) {
        Result<SyShippingDetails> result = new Result<SyShippingDetails>();
        // Every failure in this block, including the validation exceptions below, ends up as a 500
        // result with the message prefixed by "保存失败:", not as a thrown exception.
        try {
            //检查保存信息是否为空
            if (oConvertUtils.isEmpty(syShippingDetails)) {
                throw new JeecgBootException("请填写信息再保存！");
            }
            List<SyShippingDetailsItem> syShippingDetailsItemList = syShippingDetails.getSyShippingDetailsItemList();
            //检查表体信息是否为空
            if (syShippingDetailsItemList == null || syShippingDetailsItemList.size() == 0) {
                throw new JeecgBootException("表体信息不能为空！");
            }

            // The service saves the header together with its item list and returns the entity that
            // goes back to the caller.
            SyShippingDetails syShippingDetailstEntity = syShippingDetailsService.syShippingDetailsAdd(syShippingDetails);

            result.setSuccess(true);
            result.setMessage("添加成功！");
            result.setResult(syShippingDetailstEntity);

        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("保存失败：" + ex.getMessage());
            result.error500("保存失败:" + ex.getMessage());
        }
        return result;
    }

    /**
     * 编辑
     *
     * @param syShippingDetails
     * @return
     */
    @AutoLog(value = "发运明细主表-编辑")
    @ApiOperation(value = "发运明细主表-编辑", notes = "发运明细主表-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<SyShippingDetails> edit(@RequestBody SyShippingDetails syShippingDetails) {

        Result<SyShippingDetails> result = new Result<SyShippingDetails>();
        // Errors are caught the same way as in add, so a missing id or empty item list returns a
        // 500 result with the message.
        try {
            String id = syShippingDetails.getId();
            // Edit requires the id of an existing header, and no state check is made before the
            // service call.
            if (oConvertUtils.isEmpty(id)) {
                throw new JeecgBootException("对象ID不能为空");
            }

            List<SyShippingDetailsItem> syShippingDetailsItemList = syShippingDetails.getSyShippingDetailsItemList();
            //检查表体信息是否为空
            if (syShippingDetailsItemList == null || syShippingDetailsItemList.size() == 0) {
                throw new JeecgBootException("表体数据不能为空！");
            }

            // The returned entity, not the request body, is sent back to the caller.
            SyShippingDetails shippingDetails = syShippingDetailsService.syShippingDetailsEdit(syShippingDetails);
            result.setMessage("修改成功");
            result.setSuccess(true);
            result.setResult(shippingDetails);

        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("保存失败：" + ex.getMessage());
            result.error500("保存失败:" + ex.getMessage());
        }
        return result;
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "发运明细主表-通过id删除")
    @ApiOperation(value = "发运明细主表-通过id删除", notes = "发运明细主表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Applies the same submitted-state check as deleteBatch and removes the header with its items.
        SyShippingDetails shippingDetails = syShippingDetailsService.getById(id);
        // A missing record is not rejected here; it skips the state check and still reaches
        // syShippingDetailsDelete.
        if (shippingDetails != null && "1".equals(shippingDetails.getState())) {
            // Thrown outside any try block, so the exception leaves the method instead of becoming
            // a Result.
            throw new JeecgBootException("该单据已提交，不允许删除！");
        }
        syShippingDetailsService.syShippingDetailsDelete(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "发运明细主表-批量删除")
    @ApiOperation(value = "发运明细主表-批量删除", notes = "发运明细主表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<Integer> deleteBatch(@RequestParam(name = "id", required = true) String id) {
        // Despite the name, this takes a single id and deletes one document.
        Result<Integer> result = new Result<Integer>();

        if (oConvertUtils.isEmpty(id)) {
            throw new JeecgBootException("ID不能为空！");
        }

        SyShippingDetails shippingDetails = syShippingDetailsService.getById(id);
        // Unlike delete, a missing record is rejected before the state check is made.
        if (oConvertUtils.isEmpty(shippingDetails)) {
            throw new JeecgBootException("未找到该数据！");
        }

        if (shippingDetails.getState().equals("1")) {
            throw new JeecgBootException("该单据已提交，不允许删除！");
        }

        // The service returns a row count, which is used as the result value.
        int size = syShippingDetailsService.syShippingDetailsDelete(id);

        // When the count is 0, the result goes back with no success flag, message or value set.
        if (size > 0) {
            result.setSuccess(true);
            result.setMessage("删除成功");
            result.setResult(size);
        }


        return result;
    }


    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "发运明细主表-通过id查询")
    @ApiOperation(value = "发运明细主表-通过id查询", notes = "发运明细主表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<SyShippingDetails> queryById(@RequestParam(name = "id", required = true) String id) {
        Result<SyShippingDetails> result = new Result<SyShippingDetails>();
        if (oConvertUtils.isEmpty(id)) {
            throw new JeecgBootException("未拿到ID");
        }

        // The header must exist, or the request fails with an exception rather than an empty
        // result.
        SyShippingDetails syShippingDetails = syShippingDetailsService.getById(id);
        if (syShippingDetails == null) {
            throw new JeecgBootException("未找到该数据！");
        }

        QueryWrapper<SyShippingDetailsItem> syShippingDetailsItemQueryWrapper = new QueryWrapper<SyShippingDetailsItem>();
        // Only items linked to this header and still marked del_flag 0 are loaded.
        syShippingDetailsItemQueryWrapper.eq("shipping_details_id", syShippingDetails.getId()).eq("del_flag", 0);
        List<SyShippingDetailsItem> syShippingDetailsItemList = syShippingDetailsItemService.list(syShippingDetailsItemQueryWrapper);
        // An empty item list is not assigned, so the header's list field keeps whatever value
        // getById left it with.
        if (syShippingDetailsItemList.size() != 0) {
            syShippingDetails.setSyShippingDetailsItemList(syShippingDetailsItemList);
        }

        result.setSuccess(true);
        result.setResult(syShippingDetails);
        result.setMessage("查询成功！");
        return result;
    }

    /**
     * 导出excel
     *
     * @param request
     * @param syShippingDetails
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SyShippingDetails syShippingDetails) {
        // Export is handled by the base controller, with the header entity class and the sheet
        // title.
        return super.exportXls(request, syShippingDetails, SyShippingDetails.class, "发运明细主表");
    }
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Import is handled by the base controller, which maps the rows onto SyShippingDetails
        // only and ignores items.
        return super.importExcel(request, response, SyShippingDetails.class);
    }

    /**
     * @Note 发运明细提交
     * @return
     * @Parmas 发运明细提交
     */
    @AutoLog(value = "发运明细提交")
    @ApiOperation(value = "发运明细提交", notes = "发运明细提交")
    @PostMapping(value = "/syShippingDetailsSubmit")
    public Result<SyShippingDetails> syShippingDetailsSubmit(@RequestParam(name = "id", required = true) String id) {
        Result<SyShippingDetails> result = new Result<SyShippingDetails>();

        // Checks and the update share one try block, so every failure comes back as a 500 result
        // prefixed by "提交失败:".
        try {
            if (oConvertUtils.isEmpty(id)) {
                throw new JeecgBootException("未拿到ID");
            }

            SyShippingDetails shippingDetails = syShippingDetailsService.getById(id);
            if (oConvertUtils.isEmpty(shippingDetails)) {
                throw new JeecgBootException("未找到该数据！");
            }

            // A document can only move to state "1" once; a second submit fails here.
            if (shippingDetails.getState().equals("1")) {
                throw new JeecgBootException("该单据已提交，不允许再次提交！");
            }

            // The state is set on the loaded entity and then written with updateById, so the
            // returned entity already shows state "1".
            shippingDetails.setState("1");
            syShippingDetailsService.updateById(shippingDetails);

            result.setMessage("提交成功！");
            result.setSuccess(true);
            result.setResult(shippingDetails);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("提交失败：" + ex.getMessage());
            result.error500("提交失败:" + ex.getMessage());
        }
        return result;
    }

    /**
     * @Note 发运明细查询订单
     * @return
     * @Parmas 发运明细查询订单
     */
    @AutoLog(value = "发运明细查询订单")
    @ApiOperation(value = "发运明细查询订单", notes = "发运明细查询订单")
    @GetMapping(value = "/queryOrderData")
    public Result<IPage<OrderDataVo>> queryOrderData(String orderNumber,
                                                     String pkOrg,
                                                     @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                     @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                     HttpServletRequest request,
                                                     HttpServletResponse response) {
        Result<IPage<OrderDataVo>> result = new Result<IPage<OrderDataVo>>();
        // Column names carry the alias "a.", so the service's order query must name its main table
        // a.
        QueryWrapper<OrderDataVo> queryWrapper = new QueryWrapper<OrderDataVo>();
        Page<OrderDataVo> page = new Page<OrderDataVo>(pageNo, pageSize);
        // Each filter is added only when it is given. For example, an empty orderNumber with pkOrg
        // "X" yields a.pk_org = X and a.del_flag = 0.
        if (oConvertUtils.isNotEmpty(orderNumber)) {
            queryWrapper.eq("a.order_number", orderNumber);
        }
        if (oConvertUtils.isNotEmpty(pkOrg)) {
            queryWrapper.eq("a.pk_org", pkOrg);
        }
        // Rows with a non-zero del_flag are always left out, whatever the filters.
        queryWrapper.eq("a.del_flag", 0);
        // Newest order numbers come first, sorted as the column type compares them.
        queryWrapper.orderByDesc("a.order_number");
        IPage<OrderDataVo> pageList = syShippingDetailsService.queryOrderData(page, queryWrapper);
        System.out.println("");
        result.setSuccess(true);

        result.setResult(pageList);
        result.setMessage("查询成功！");
        return result;
    }


}
