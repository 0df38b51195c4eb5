/*
 * Exposes REST endpoints under /busContractManagementDetail for contract detail rows: paged
 * filtered listing, create, update, single and batch delete, lookup by id, spreadsheet export and
 * import, and three read-only lookups by project or contract management id. Every endpoint hands
 * its work to the injected IBusContractManagementDetailService. Export and import delegate to the
 * inherited JeecgController helpers with this entity class. Add and edit both derive two 0/1 flags
 * from the payment arrival and billing times before persisting, so callers never supply those
 * flags themselves. The two option endpoints reshape service rows into title/value maps.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.projectstart.entity.BusContractManagementDetail;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.service.IBusContractManagementDetailService;
import org.jeecg.modules.system.util.ExceptionUtil;
import org.jeecg.modules.system.util.StringUtils;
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
 * @Description: bus_contract_management_detail
 */
@Api(tags = "bus_contract_management_detail")
@RestController
@RequestMapping("/busContractManagementDetail")
public class BusContractManagementDetailController
        extends JeecgController<BusContractManagementDetail, IBusContractManagementDetailService> {
    /**
     * Only queryGridById and the two option endpoints use this, to record caught exceptions; the
     * other handlers have no try block, so their exceptions propagate out of the handler.
     */
    private static final Logger log = LoggerFactory.getLogger(BusContractManagementDetailController.class);
    /**
     * Injected service that every handler here calls directly, both for generic persistence and
     * for the custom project and contract queries.
     */
    @Autowired
    private IBusContractManagementDetailService busContractManagementDetailService;

    /**
     * 分页列表查询
     *
     * @param busContractManagementDetail
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "bus_contract_management_detail-分页列表查询")
    @ApiOperation(value = "bus_contract_management_detail-分页列表查询", notes = "bus_contract_management_detail-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(BusContractManagementDetail busContractManagementDetail,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // QueryGenerator builds the conditions from the fields bound onto the entity from the
        // query string, together with the raw request parameter map.
        QueryWrapper<BusContractManagementDetail> queryWrapper = QueryGenerator
                .initQueryWrapper(busContractManagementDetail, req.getParameterMap());
        // pageNo and pageSize default to 1 and 10, so a request without them asks the service for
        // the first ten matching rows.
        Page<BusContractManagementDetail> page = new Page<BusContractManagementDetail>(pageNo, pageSize);
        IPage<BusContractManagementDetail> pageList = busContractManagementDetailService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param busContractManagementDetail
     * @return
     */
    @AutoLog(value = "bus_contract_management_detail-添加")
    @ApiOperation(value = "bus_contract_management_detail-添加", notes = "bus_contract_management_detail-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody BusContractManagementDetail busContractManagementDetail) {

        // isPayment becomes 1 whenever StringUtils.strTrim of the payment arrival time is not the
        // empty string, and 0 otherwise, so any isPayment value sent by the client is overwritten.
        if (!"".equals(StringUtils.strTrim(busContractManagementDetail.getPaymentArrivalTime()))) {
            busContractManagementDetail.setIsPayment(1);
        } else {
            busContractManagementDetail.setIsPayment(0);
        }
        // invoiceNot follows the billing time in the same way: a non-empty result gives 1 and an
        // empty one gives 0.
        if (!"".equals(StringUtils.strTrim(busContractManagementDetail.getBillingTime()))) {
            busContractManagementDetail.setInvoiceNot(1);
        } else {
            busContractManagementDetail.setInvoiceNot(0);
        }
        // Both flags must be set before save so the stored row carries them; the reply is a fixed
        // message and does not include the new row or its id.
        busContractManagementDetailService.save(busContractManagementDetail);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param busContractManagementDetail
     * @return
     */
    @AutoLog(value = "bus_contract_management_detail-编辑")
    @ApiOperation(value = "bus_contract_management_detail-编辑", notes = "bus_contract_management_detail-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody BusContractManagementDetail busContractManagementDetail) {
        // Edit repeats the derivation from add, so clearing or filling either time in an update
        // also changes its flag.
        if (!"".equals(StringUtils.strTrim(busContractManagementDetail.getPaymentArrivalTime()))) {
            busContractManagementDetail.setIsPayment(1);
        } else {
            busContractManagementDetail.setIsPayment(0);
        }
        if (!"".equals(StringUtils.strTrim(busContractManagementDetail.getBillingTime()))) {
            busContractManagementDetail.setInvoiceNot(1);
        } else {
            busContractManagementDetail.setInvoiceNot(0);
        }
        // The boolean returned by updateById is not checked, so an id that matches no row still
        // gets the success message.
        busContractManagementDetailService.updateById(busContractManagementDetail);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "bus_contract_management_detail-通过id删除")
    @ApiOperation(value = "bus_contract_management_detail-通过id删除", notes = "bus_contract_management_detail-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // As with edit, the result of removeById is ignored, and the success message is returned
        // once the call completes.
        busContractManagementDetailService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "bus_contract_management_detail-批量删除")
    @ApiOperation(value = "bus_contract_management_detail-批量删除", notes = "bus_contract_management_detail-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // The ids string is split on commas, so "a,b,c" removes three rows in one call;
        // String.split drops trailing empty pieces, so "a,b," yields only "a" and "b".
        this.busContractManagementDetailService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "bus_contract_management_detail-通过id查询")
    @ApiOperation(value = "bus_contract_management_detail-通过id查询", notes = "bus_contract_management_detail-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        BusContractManagementDetail busContractManagementDetail = busContractManagementDetailService.getById(id);
        // A missing row is reported through Result.error with a message, instead of an OK result
        // with a null payload.
        if (busContractManagementDetail == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(busContractManagementDetail);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param busContractManagementDetail
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusContractManagementDetail busContractManagementDetail) {
        // Export is delegated to the base controller with this entity class and the given title;
        // the entity bound from the query string is passed along with the request.
        return super.exportXls(request, busContractManagementDetail, BusContractManagementDetail.class, "bus_contract_management_detail");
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
        // Import is delegated to the base controller, which is told to read rows into this entity
        // class.
        return super.importExcel(request, response, BusContractManagementDetail.class);
    }


    /**
     * 通过项目ID查询明细列表
     *
     * @param id 项目ID
     * @return
     */
    @RequestMapping(value = "/queryGridById", method = RequestMethod.GET)
    public Result<List<BusContractManagementDetail>> queryGridById(String id) {
        // id has no @RequestParam, so Spring binds it by name as an optional parameter; it is null
        // when absent and is passed to the service unchanged.
        Result<List<BusContractManagementDetail>> result = new Result<List<BusContractManagementDetail>>();
        try {
            List<BusContractManagementDetail> list =
                    busContractManagementDetailService.queryGridByProjectId(id);
            result.setResult(list);
        } catch (Exception e) {
            // On failure the exception is only logged; the Result goes back without a list and
            // with whatever success flag and code its constructor gave it.
            log.error(ExceptionUtil.getExceptionMessage(e));
        }
        return result;
    }

    /**
     * 通过合同管理ID查询项目信息列表（标题为编号）
     *
     * @return
     */
    @RequestMapping(value = "/queryByProjectByHtId", method = RequestMethod.GET)
    public Result queryByProjectByHtId(
            @RequestParam(name = "contractManagementId", required = true) String contractManagementId) {
        // The Result is built by hand rather than with Result.OK, so the not-found branch can set
        // an error message and still return the options list.
        Result<List<Map<String, String>>> result = new Result<List<Map<String, String>>>();
        try {
            List<Map<String, String>> options = new ArrayList<>();
            // Both option endpoints run this same service query; they differ only in which field
            // becomes the title.
            List<BusProductService> list =
                    busContractManagementDetailService.queryByProjectByHtId(contractManagementId);
            // A null or empty list sets the not-found message; options stays empty and is still set
            // as the result.
            if (list != null && list.size() > 0) {
                Map<String, String> option = null;
                for (int k = 0; k < list.size(); k++) {
                    // Each row gets its own map so that entries in options do not share state.
                    option = new HashMap<>();
                    // For example, a row with item number "P-01" and id "42" becomes {title:
                    // "P-01", value: "42"}.
                    option.put("title", list.get(k).getItemNo());
                    option.put("value", list.get(k).getId());
                    options.add(option);
                }
            } else {
                result.error500("未找到产品和服务要求评审表信息");
            }
            result.setResult(options);
            // setSuccess(true) runs after either branch, so the not-found case comes back with
            // success true alongside the message and code that error500 set.
            result.setSuccess(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Only an exception reaches this path: the stack trace is logged, then the reply is
            // marked through error500 with the generic failure message.
            result.error500("操作失败");
        }
        return result;
    }
    /**
     * 通过合同管理ID查询项目信息列表（标题为名称）
     *
     * @return
     */
    @RequestMapping(value = "/queryByProjectCodeByHtId", method = RequestMethod.GET)
    public Result queryByProjectCodeByHtId(
            @RequestParam(name = "contractManagementId", required = true) String contractManagementId) {
        // Same flow as queryByProjectByHtId, including the not-found message and the success flag
        // set to true afterwards; only the source of the title differs.
        Result<List<Map<String, String>>> result = new Result<List<Map<String, String>>>();
        try {
            List<Map<String, String>> options = new ArrayList<>();
            List<BusProductService> list =
                    busContractManagementDetailService.queryByProjectByHtId(contractManagementId);
            if (list != null && list.size() > 0) {
                Map<String, String> option = null;
                for (int k = 0; k < list.size(); k++) {
                    option = new HashMap<>();
                    // Here the title is the row's name instead of its item number, e.g. name
                    // "Survey" and id "42" give {title: "Survey", value: "42"}.
                    option.put("title", list.get(k).getName());
                    option.put("value", list.get(k).getId());
                    options.add(option);
                }
            } else {
                result.error500("未找到产品和服务要求评审表信息");
            }
            result.setResult(options);
            result.setSuccess(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }
}
