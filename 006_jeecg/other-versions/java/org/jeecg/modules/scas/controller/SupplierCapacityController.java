/*
 * Serves the supplier-capacity report: a paged, filtered list and three Excel exports that each
 * use their own row class. The list handler turns the non-blank fields of SupplierCapacityDto into
 * equality and month-range conditions, takes the paging values from the same DTO, and passes the
 * wrapper and Page to ISupplierCapacityService.selectPage. Each export calls its own service
 * method, excel1, excel2 or excel3, and hands the rows with a fixed title to
 * JeecgController.export. The service is the only collaborator, and no request state is kept on
 * the controller.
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
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 供应链产能报表
 */
@Api(tags = "供应链产能报表")
@RestController
@RequestMapping("/scas/supplierCapacity")
public class SupplierCapacityController extends JeecgController<SupplierCapacity, ISupplierCapacityService> {
    private static final Logger log = LoggerFactory.getLogger(SupplierCapacityController.class);
    /**
     * This field name starts with a capital letter and is used under that spelling throughout the
     * class.
     */
    @Autowired
    private ISupplierCapacityService SupplierCapacityService;

    /**
     * 供应链产能报表查询 分页列表查询
     */
    @AutoLog(value = "供应链产能报表查询-通过条件查询改")
    @ApiOperation(value = "供应链产能报表查询-通过条件查询改", notes = "供应链产能报表查询-通过条件查询改")
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<IPage<SupplierCapacity>> list(SupplierCapacityDto supplierCapacityDto,
                                                HttpServletRequest req) {

        Result<IPage<SupplierCapacity>> result = new Result<>();
        // Each condition below is added only if its DTO field is non-blank, so an empty DTO runs
        // the query unfiltered, apart from paging.
        QueryWrapper<SupplierCapacityDto> queryWrapper = new QueryWrapper<>();


        // 获取并处理查询参数
        if (StringUtils.isNotBlank(supplierCapacityDto.getCsrccode())) {
            queryWrapper.eq("PO_Pomain.cPOID", supplierCapacityDto.getCsrccode());
        }
        if (StringUtils.isNotBlank(supplierCapacityDto.getVenCode())) {
            // The value of the venCode field is compared with the vendor-name column, so callers
            // must send a vendor name in this field.
            queryWrapper.eq("Vendor.cVenName", supplierCapacityDto.getVenCode());
        }
        if (StringUtils.isNotBlank(supplierCapacityDto.getPlanLotNumber())) {
            queryWrapper.eq("PO_Podetails.planLotNumber", supplierCapacityDto.getPlanLotNumber());
        }
        // The lower bound is the startDate field's toString() value compared against
        // month(dArriveDate). If startDate renders as "3", rows with an arrival month of 3 or
        // later match.
        if (supplierCapacityDto.getStartDate() != null && StringUtils.isNotBlank(supplierCapacityDto.getStartDate().toString())) {
            queryWrapper.ge("month(PO_Podetails.dArriveDate)", supplierCapacityDto.getStartDate().toString());
        }
        // This upper bound works like the start bound; with both bounds set, matching rows have an
        // arrival month within that inclusive range.
        if (supplierCapacityDto.getEndDate() != null && StringUtils.isNotBlank(supplierCapacityDto.getEndDate().toString())) {
            queryWrapper.le("month(PO_Podetails.dArriveDate)", supplierCapacityDto.getEndDate().toString());
        }

        // 分页设置
        Page<SupplierCapacity> page = new Page<>(supplierCapacityDto.getPageNo(), supplierCapacityDto.getPageSize());

        // 获取查询结果
        IPage<SupplierCapacity> pageList = SupplierCapacityService.selectPage(page, queryWrapper);

        result.setSuccess(true);
        result.setResult(pageList);
        result.setMessage("查询成功");
        // These two lines write the total and page size to standard output on every call, not
        // through the class logger.
        System.out.println("result.getResult().getTotal():" + result.getResult().getTotal());
        System.out.println("pageList.getSize():" + pageList.getSize());
        return result;
    }

    /**
     * @return: ModelAndView
     * @Description: 供应链产能报表-通过部门、供应商、月份excel导出
     */
    @AutoLog(value = "供应链产能报表-通过部门、供应商、月份excel导出")
    @ApiOperation(value = "供应链产能报表-通过部门、供应商、月份excel导出", notes = "供应链产能报表-通过部门、供应商、月份excel导出")
    @RequestMapping(value = "/excel1", method = RequestMethod.GET)
    public ModelAndView excel1() {
        // All three exports share this title and differ only in the row class and the service
        // method that supplies the rows. None of them takes filters.
        return JeecgController.export("供应商产能报表测试", SupplierCapacityVo1.class, SupplierCapacityService.excel1());
    }

    /**
     * @return: ModelAndView
     * @Description: 供应链产能报表-通过部门、月份excel导出
     */
    @AutoLog(value = "供应链产能报表-通过部门、月份excel导出")
    @ApiOperation(value = "供应链产能报表-通过部门、月份excel导出", notes = "供应链产能报表-通过部门、月份excel导出")
    @RequestMapping(value = "/excel2", method = RequestMethod.GET)
    public ModelAndView excel2() {
        return JeecgController.export("供应商产能报表测试", SupplierCapacityVo2.class, SupplierCapacityService.excel2());
    }

    /**
     * @return: ModelAndView
     * @Description: 供应链产能报表-通过供应商、月份excel导出
     */
    @AutoLog(value = "供应链产能报表-通过供应商、月份excel导出")
    @ApiOperation(value = "供应链产能报表-通过供应商、月份excel导出", notes = "供应链产能报表-通过供应商、月份excel导出")
    @RequestMapping(value = "/excel3", method = RequestMethod.GET)
    public ModelAndView excel3() {
        return JeecgController.export("供应商产能报表测试", SupplierCapacityVo3.class, SupplierCapacityService.excel3());
    }

}
