/*
 * Serves the supply-chain capacity report: a paged list filtered by request parameters, plus three
 * Excel exports with different groupings. The list endpoint turns the optional SupplierCapacityDto
 * fields into conditions on columns with the alias p, including an inclusive arrival-date range.
 * It then passes them with a Page to ISupplierCapacityService.selectPage and wraps the page in a
 * Result. Each export takes no parameters and pairs one service method with its own VO class,
 * which sets the sheet's columns, through the inherited export. Calls are independent, and nothing
 * is kept between requests.
 */
package org.jeecg.modules.scas.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.scas.dto.SupplierCapacityDto;
import org.jeecg.modules.scas.entity.SupplierCapacity;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo1;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo2;
import org.jeecg.modules.scas.entity.vo.SupplierCapacityVo3;
import org.jeecg.modules.scas.service.ISupplierCapacityService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/***
 * @description: 供应链产能报表
 */
@Api(tags = "供应链产能报表")
@RestController
@RequestMapping("/scas/supplierCapacity")
public class SupplierCapacityController extends JeecgController<SupplierCapacity, ISupplierCapacityService> {

    private static final Logger log = LoggerFactory.getLogger(SupplierCapacityController.class);

    /**
     * Injected service behind the list and all three exports; the field name is used as it stands
     * in every method.
     */
    @Autowired
    private ISupplierCapacityService SupplierCapacityService;

    /***
     * @description 供应链产能报表查询-通过条件查询
     * @param pageNo
     * @param pageSize
     * @param supplierCapacityDto
     * @param req
     * @return Result<IPage<SupplierCapacity>>
     */
    @AutoLog(value = "供应链产能报表查询-通过条件查询")
    @ApiOperation(value = "供应链产能报表查询-通过条件查询", notes = "供应链产能报表查询-通过条件查询")
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<IPage<SupplierCapacity>> list(@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                               @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                               SupplierCapacityDto supplierCapacityDto,
                                               HttpServletRequest req) {
        Result<IPage<SupplierCapacity>> result = new Result<>();
        // Every condition is optional and uses the alias p, so an empty DTO adds no WHERE
        // condition here and the service's unfiltered result is paged.
        QueryWrapper<SupplierCapacityDto> queryWrapper = new QueryWrapper<>();
        if (oConvertUtils.isNotEmpty(supplierCapacityDto.getCsrccode())) {
            // Value is bound as a parameter by eq, not concatenated into the SQL text.
            queryWrapper.eq("p.csrccode", supplierCapacityDto.getCsrccode());
        }
        // 供应商
        if (oConvertUtils.isNotEmpty(supplierCapacityDto.getVenName())) {
            queryWrapper.eq("p.cVenCode", supplierCapacityDto.getVenName());
        }
        //计划批号
        if (oConvertUtils.isNotEmpty(supplierCapacityDto.getPlanLotNumber())) {
            queryWrapper.eq("p.cPlanLotNumber", supplierCapacityDto.getPlanLotNumber());
        }
        // 开始时间
        if (oConvertUtils.isNotEmpty(supplierCapacityDto.getStartDate())) {
            // ge and le make both date bounds inclusive, and each one may be given alone. With
            // only startDate, the range is open-ended upward. With startDate later than endDate,
            // no row can match and the page is empty.
            queryWrapper.ge("p.dArriveDate", supplierCapacityDto.getStartDate());
        }
        // 结束时间
        if (oConvertUtils.isNotEmpty(supplierCapacityDto.getEndDate())) {
            queryWrapper.le("p.dArriveDate", supplierCapacityDto.getEndDate());
        }
        // 订单类型
        if (oConvertUtils.isNotEmpty(supplierCapacityDto.getOrderType())) {
            // Matches the order type exactly against iOrderType.
            queryWrapper.eq("p.iOrderType", supplierCapacityDto.getOrderType());
        }
        // Same paging as the other report: pageNo counts from 1 and defaults to 1 with 10 rows per
        // page, so pageNo=2 returns rows 11–20.
        Page<SupplierCapacity> page = new Page<>(pageNo, pageSize);
        IPage<SupplierCapacity> pageList = SupplierCapacityService.selectPage(page, queryWrapper);
        // Success is set unconditionally, so an empty page still comes back as a successful query.
        result.setSuccess(true);
        result.setResult(pageList);
        result.setMessage("查询成功");
        return result;
    }

    /***
     * @description 供应链产能报表-通过部门、供应商、月份excel导出
     * @return org.springframework.web.servlet.ModelAndView
     */
    @AutoLog(value = "供应链产能报表-通过部门、供应商、月份excel导出")
    @ApiOperation(value = "供应链产能报表-通过部门、供应商、月份excel导出", notes = "供应链产能报表-通过部门、供应商、月份excel导出")
    @RequestMapping(value = "/excel1", method = RequestMethod.GET)
    public ModelAndView excel1() {
        // The sheet layout comes from SupplierCapacityVo1 and the rows from excel1(), and no
        // request filter narrows what is exported.
        return super.export("合并导出",
                SupplierCapacityVo1.class,
                SupplierCapacityService.excel1());
    }

    /***
     * @description 供应链产能报表-通过部门、月份excel导出
     * @return org.springframework.web.servlet.ModelAndView
     */
    @AutoLog(value = "供应链产能报表-通过部门、月份excel导出")
    @ApiOperation(value = "供应链产能报表-通过部门、月份excel导出", notes = "供应链产能报表-通过部门、月份excel导出")
    @RequestMapping(value = "/excel2", method = RequestMethod.GET)
    public ModelAndView excel2() {
        // Same pattern as excel1, with SupplierCapacityVo2 columns and rows from excel2().
        return super.export("月份部门合计导出",
                SupplierCapacityVo2.class,
                SupplierCapacityService.excel2());
    }


    /***
     * @description 供应链产能报表-通过供应商、月份excel导出
     * @return org.springframework.web.servlet.ModelAndView
     */
    @AutoLog(value = "供应链产能报表-通过供应商、月份excel导出")
    @ApiOperation(value = "供应链产能报表-通过供应商、月份excel导出", notes = "供应链产能报表-通过供应商、月份excel导出")
    @RequestMapping(value = "/excel3", method = RequestMethod.GET)
    public ModelAndView excel3() {
        // Same pattern again, with SupplierCapacityVo3 columns and rows from excel3().
        return super.export("月份供应商合计导出",
                SupplierCapacityVo3.class,
                SupplierCapacityService.excel3());
    }

}
