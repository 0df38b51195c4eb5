/*
 * Serves the dye-loss report over HTTP as read-only endpoints: one paged, filtered list, two
 * grouped views, and an Excel export. The list endpoint turns the optional fields of a DyeLossDto
 * into SQL conditions and hands them to IDyeLossService.selectPage with a Page. The grouped views
 * and the export pass straight through to service methods, and the results are wrapped in Result
 * or in the ModelAndView that the inherited export builds. No state is shared between requests
 * apart from the injected service.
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

/***
 * @description: 染损报表
 */
@Api(tags = "染损报表")
@RestController
@RequestMapping("/scas/dyeLoss")
public class DyeLossController extends JeecgController<DyeLoss, IDyeLossService> {

    private static final Logger log = LoggerFactory.getLogger(DyeLossController.class);

    /**
     * Service that runs every query and export behind this controller.
     */
    @Autowired
    private IDyeLossService dyeLossService;

    /***
     * @description 染损报表查询-通过条件查询
     * @param pageNo
     * @param pageSize
     * @param dyeLossDto
     * @param req
     * @return org.jeecg.common.api.vo.Result<com.baomidou.mybatisplus.core.metadata.IPage<org.jeecg.modules.scas.entity.DyeLoss>>
     */
    @AutoLog(value ="染损报表查询")
    @ApiOperation(value = "染损报表查询", notes = "染损报表查询")
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<IPage<DyeLoss>> list2(@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                        @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                        DyeLossDto dyeLossDto, HttpServletRequest req) {
        // Built by hand rather than with Result.ok so that the success flag, the page and the
        // message are each set explicitly below.
        Result<IPage<DyeLoss>> result = new Result<>();
        // Column names here are raw SQL fragments that carry the table aliases a, b, c and d; eq
        // binds each value as a parameter, and all conditions are joined with AND.
        QueryWrapper<DyeLossDto> queryWrapper = new QueryWrapper<>();
        // 默认 0105
        queryWrapper.eq("c.cVCCode", "0105");
        // 订单号
        if(oConvertUtils.isNotEmpty(dyeLossDto.getCode())) {
            // Each optional filter is added only when its DTO value passes
            // oConvertUtils.isNotEmpty, so a missing request parameter adds no condition.
            queryWrapper.eq("a.cCode", dyeLossDto.getCode());
        }
        // 供应商
        if(oConvertUtils.isNotEmpty(dyeLossDto.getVenName())) {
            queryWrapper.eq("c.cVenName", dyeLossDto.getVenName());
        }
        // 色号
        if(oConvertUtils.isNotEmpty(dyeLossDto.getColor())) {
            queryWrapper.eq("b.cfree1", dyeLossDto.getColor());
        }
        // 物料编号
        if(oConvertUtils.isNotEmpty(dyeLossDto.getCinvcode())) {
            queryWrapper.eq("d.cinvcode", dyeLossDto.getCinvcode());
        }


        //计划批号
        if(oConvertUtils.isNotEmpty(dyeLossDto.getPlanLotNumber())) {
            // Compares the part of cCode before its first '-' with the plan lot number. For
            // "AB12-3", CHARINDEX gives 5, so LEFT keeps 4 characters and yields "AB12". With no
            // dash, CHARINDEX gives 0, the -1 result becomes NULL through NULLIF, and ISNULL falls
            // back to the full length, so the whole code is compared.
            queryWrapper.eq("left(a.cCode,ISNULL(NULLIF(CHARINDEX('-',a.cCode)-1,-1),len(a.cCode)))", dyeLossDto.getPlanLotNumber());
        }

        // pageNo starts at 1, so the defaults 1 and 10 return rows 1–10, and pageNo=3 returns rows
        // 21–30.
        Page<DyeLoss> page = new Page<>(pageNo, pageSize);
        IPage<DyeLoss> pageList = dyeLossService.selectPage(page, queryWrapper);
        result.setSuccess(true);
        result.setResult(pageList);
        result.setMessage("查询成功");
        return result;
    }

    @AutoLog(value = "按供应商名称按物料分组展现每个物料的染损")
    @ApiOperation(value = "按供应商名称按物料分组展现每个物料的染损", notes = "按供应商名称按物料分组展现每个物料的染损")
    @RequestMapping(value = "/vendor", method = RequestMethod.GET)
    public Result<?> vendor(@RequestParam(name = "venName") String venName) {
        // venName is a required parameter, so Spring rejects a request without it before this
        // method runs.
        return Result.ok(dyeLossService.selectVendor(venName));
    }

    @AutoLog(value = "按供应商分组展现每个供应商的染损")
    @ApiOperation(value = "按供应商分组展现每个供应商的染损",notes = "按供应商分组展现每个供应商的染损")
    @RequestMapping(value = "/cInvName", method = RequestMethod.GET)
    public Result<?> cInvName() {
        // Takes no parameters, so it always returns the service's full grouping.
        return Result.ok(dyeLossService.selectCInvName());
    }




    /***
     * @description 染损报表导出
     * @return org.springframework.web.servlet.ModelAndView
     */
    @AutoLog(value = "染损报表导出")
    @ApiOperation(value = "染损报表导出", notes = "染损报表导出")
    @RequestMapping(value = "/excel", method = RequestMethod.GET)
    public ModelAndView excel() {

        // The export ignores every list filter and writes whatever dyeLossService.excel() returns,
        // with DyeLoss supplying the sheet columns.
        return super.export("染损报表导出测试",
                DyeLoss.class,
                dyeLossService.excel());
    }

}
