/*
 * Serves the dye-loss report over GET endpoints: a paged list, two grouped summaries and an Excel
 * export. The list handler builds a QueryWrapper from two fixed conditions plus any non-blank
 * filters in DyeLossDto, wraps it with a Page and passes both to IDyeLossService.selectPage. The
 * other handlers hand their work straight to the service and wrap the result. Apart from the
 * injected service and the logger, the controller holds no state between requests.
 */
package org.jeecg.modules.scas.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.scas.dto.DyeLossDto;
import org.jeecg.modules.scas.entity.DyeLoss;
import org.jeecg.modules.scas.service.IDyeLossService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 染损报表
 */
@Api(tags = "染损报表")
@RestController
@RequestMapping("/scas/dyeLoss")
public class DyeLossController extends JeecgController<DyeLoss, IDyeLossService> {
    private static final Logger log = LoggerFactory.getLogger(DyeLossController.class);
    /**
     * Injected by Spring. The Page, QueryWrapper and column keys are passed to this service as
     * they are built here.
     */
    @Autowired
    private IDyeLossService dyeLossService;

    /**
     * 染损报表查询   分页列表查询
     */
    @AutoLog(value = "染损报表查询")
    @ApiOperation(value = "染损报表查询", notes = "染损报表查询")
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<IPage<DyeLoss>> list2(
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
            DyeLossDto dyeLossDto,
            HttpServletRequest req) {
        // Caps the page size at 10, so pageSize=50 fetches 10 rows. pageNo is passed on without a
        // bound.
        if (pageSize > 10) {

            pageSize = 10;
        }
        Result<IPage<DyeLoss>> result = new Result<>();
        // Keys are raw, table-prefixed column names, so they are sent to the service's query
        // without any mapping to entity fields.
        QueryWrapper<DyeLossDto> queryWrapper = new QueryWrapper<>();

        // This fixed vendor-code condition is added to every request, before any user filter, so
        // no DTO value can widen it.
        queryWrapper.eq("c.cVCCode", "0105");
        // This fixed business-type condition applies to every request, alongside the vendor-code
        // condition.
        queryWrapper.eq("g.cRdBusType", "委外发料");
        // A filter is added only when the value is non-null and not whitespace-only. For example,
        // code "  " adds no condition, while "A01" adds an equality on a.cCode.
        if (dyeLossDto.getCode() != null && !dyeLossDto.getCode().trim().equals("") && StringUtils.isNotBlank(dyeLossDto.getCode())) {
            queryWrapper.eq("a.cCode", dyeLossDto.getCode());
        }
        if (dyeLossDto.getVenName() != null && !dyeLossDto.getVenName().trim().equals("") && StringUtils.isNotBlank(dyeLossDto.getVenName())) {
            queryWrapper.eq("c.cVenName", dyeLossDto.getVenName());
        }
        // The order type arrives as a String and is compared as given, with no numeric parsing.
        if (dyeLossDto.getOrderType() != null && !dyeLossDto.getOrderType().trim().equals("") && StringUtils.isNotBlank(dyeLossDto.getOrderType())) {
            queryWrapper.eq("a.iOrderType", dyeLossDto.getOrderType());
        }
        if (dyeLossDto.getPlanLotNumber() != null && !dyeLossDto.getPlanLotNumber().trim().equals("") && StringUtils.isNotBlank(dyeLossDto.getPlanLotNumber())) {
            queryWrapper.eq("b.cPlanLotNumber", dyeLossDto.getPlanLotNumber());
        }
        if (dyeLossDto.getCsocode() != null && !dyeLossDto.getCsocode().trim().equals("") && StringUtils.isNotBlank(dyeLossDto.getCsocode())) {
            queryWrapper.eq("e.csocode", dyeLossDto.getCsocode());
        }

        //分页设置
        Page<DyeLoss> page = new Page<>(pageNo, pageSize);

        //获取查询结果
        IPage<DyeLoss> pageList = dyeLossService.selectPage(page, queryWrapper);
        // Success is set whenever the service returns; an exception from selectPage leaves this
        // method before any Result is built.
        result.setSuccess(true);
        result.setResult(pageList);
        result.setMessage("查询成功");

        return result;
    }

    /**
     * @Description: 按供应商名称按物料分组展现每个物料的染损
     * @return: Result<?>
     */
    @AutoLog(value = "按供应商名称按物料分组展现每个物料的染损")
    @ApiOperation(value = "按供应商名称按物料分组展现每个物料的染损", notes = "按供应商名称按物料分组展现每个物料的染损")
    @RequestMapping(value = "/vendor", method = RequestMethod.GET)
    public Result<?> vendor(@RequestParam(name = "venName") String venName) {
        // venName is required, so a request without it is rejected by Spring before this line
        // runs. The value goes to the service unchanged.
        return Result.ok(dyeLossService.selectVendor(venName));
    }

    /**
     * @Description: 按供应商分组展现每个供应商的染损
     * @return: Result<?>
     */
    @AutoLog(value = "按供应商分组展现每个供应商的染损")
    @ApiOperation(value = "按供应商分组展现每个供应商的染损", notes = "按供应商分组展现每个供应商的染损")
    @RequestMapping(value = "/cInvName", method = RequestMethod.GET)
    public Result<?> cInvName() {
        // Takes no parameters; the whole grouping is done in selectCInvName and returned inside
        // Result.ok.
        return Result.ok(dyeLossService.selectCInvName());
    }

    /**
     * @return: ModelAndView
     * @Description: 染损报表导出
     */
    @AutoLog(value = "染损报表导出")
    @ApiOperation(value = "染损报表导出", notes = "染损报表导出")
    @RequestMapping(value = "/excel", method = RequestMethod.GET)
    public ModelAndView excel() {
        // Exports every row that dyeLossService.excel() returns, with no filter or paging, using
        // the DyeLoss class for the sheet layout.
        return JeecgController.export("染损报表导出测试", DyeLoss.class, dyeLossService.excel());
    }
}
