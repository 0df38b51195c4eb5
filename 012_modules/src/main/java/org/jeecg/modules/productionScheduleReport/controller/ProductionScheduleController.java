/*
 * Serves the production progress report over three GET endpoints and delegates all data access to
 * ProductionScheduleService. The list and detail endpoints build a MyBatis-Plus QueryWrapper from
 * raw column expressions that use the table aliases a, b, c, d, f and p, so the service's SQL must
 * join tables under exactly those aliases. The detail endpoint requires five identifiers, takes
 * the first matching row, then attaches purchasing and outsourcing lists looked up by plan code
 * alone. The picture endpoint returns the service's list directly rather than inside a Result.
 */
package org.jeecg.modules.productionScheduleReport.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.config.mqtoken.UserTokenContext;
import org.jeecg.modules.productionScheduleReport.entity.ProductionSchedule;
import org.jeecg.modules.productionScheduleReport.entity.ProductionScheduleCaiGou;
import org.jeecg.modules.productionScheduleReport.entity.ProductionScheduleWeiWai;
import org.jeecg.modules.productionScheduleReport.service.ProductionScheduleService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 生产进度报表
 */
@Api(tags = "生产进度报表")
@RestController
@RequestMapping("/productionScheduleReport/productionSchedule")
public class ProductionScheduleController {

    private static final Logger log = LoggerFactory.getLogger(ProductionScheduleController.class);
    /**
     * Single collaborator for every query in this controller; Spring injects it, so the controller
     * holds no state of its own.
     */
    @Autowired
    private ProductionScheduleService productionScheduleService;

    /**
     * 生产进度报表-分页列表查询
     *
     * @param productionSchedule
     * @param pageNo
     * @param pageSize
     * @return
     */
    @AutoLog(value = "生产进度报表-分页列表查询")
    @ApiOperation(value = "生产进度报表-分页列表查询", notes = "生产进度报表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<IPage<ProductionSchedule>> queryPageList(ProductionSchedule productionSchedule,
                                                           @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                           @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                           HttpServletRequest req) {
        Result<IPage<ProductionSchedule>> result = new Result<>();
        QueryWrapper<ProductionSchedule> queryWrapper = new QueryWrapper<>();
        // pageNo and pageSize fall back to 1 and 10 when absent, so a bare request returns the
        // first ten rows.
        Page<ProductionSchedule> page = new Page<ProductionSchedule>(pageNo, pageSize);
        // Always applied, even with no filters: it keeps only rows whose f.cInvCCode is exactly 6
        // characters long. The column argument is placed into the SQL text verbatim, while the
        // value 6 is bound as a parameter.
        queryWrapper.eq("len(f.cInvCCode)", 6);
        // Each filter below is added only when its field is non-blank, so null, empty or
        // whitespace-only values are ignored rather than matched. The filters are combined with
        // AND.
        if (productionSchedule != null) {
            if (StringUtils.isNotBlank(productionSchedule.getCSOCode())) {
                queryWrapper.eq("a.cSOCode", productionSchedule.getCSOCode());
            }
            if (StringUtils.isNotBlank(productionSchedule.getCDepName())) {
                queryWrapper.eq("c.cDepName", productionSchedule.getCDepName());
            }
            if (StringUtils.isNotBlank(productionSchedule.getCInvName())) {
                queryWrapper.eq("f.cInvName", productionSchedule.getCInvName());
            }
            if (StringUtils.isNotBlank(productionSchedule.getCDefine12())) {
                queryWrapper.eq("a.cDefine12", productionSchedule.getCDefine12());
            }
            if (StringUtils.isNotBlank(productionSchedule.getCPersonName())) {
                queryWrapper.eq("d.cPersonName", productionSchedule.getCPersonName());
            }
            if (StringUtils.isNotBlank(productionSchedule.getCSOCode())) {
                queryWrapper.eq("a.cSOCode", productionSchedule.getCSOCode());
            }
            if (StringUtils.isNotBlank(productionSchedule.getDDate())) {
                // CONVERT style 121 truncated to nvarchar(10) keeps only the year-month-day part
                // with dashes. The request value must therefore use that exact text form, and the
                // time of day plays no part in the match.
                queryWrapper.eq("CONVERT(nvarchar(10),a.dDate,121)", productionSchedule.getDDate());
            }
            if (StringUtils.isNotBlank(productionSchedule.getColor())) {
                queryWrapper.eq("b.cFree1", productionSchedule.getColor());
            }
            if (StringUtils.isNotBlank(productionSchedule.getDPreDateBT())) {
                queryWrapper.eq("CONVERT(nvarchar(10),a.dPreDateBT,121)", productionSchedule.getDPreDateBT());
            }
        }
        // The service fills the page with both the row slice and the total count, which is
        // returned to the caller unchanged.
        IPage<ProductionSchedule> pageList = productionScheduleService.selectByPage(page, queryWrapper);
        result.setSuccess(true);
        result.setResult(pageList);
        result.setMessage("查询成功");
        return result;
    }


    /**
     * 生产进度报表-查看详情
     *
     * @param soCode
     * @return
     */
    @AutoLog(value = "生产进度报表-查看详情")
    @ApiOperation(value = "生产进度报表-查看详情", notes = "生产进度报表-查看详情")
    @GetMapping(value = "/getView")
    public Result<ProductionSchedule> getView(String soCode, String marCode, String itemNumber, String color, String planCode) {
        Result<ProductionSchedule> result = new Result<>();
        // Starting as failed means every early return below reports failure, and it is switched to
        // success only after all lookups finish.
        result.setSuccess(false);
        // The five checks run in order and stop at the first null, empty or whitespace-only
        // argument, so only one missing parameter is reported per call.
        if (!StringUtils.isNotBlank(soCode)) {
            result.setMessage("销售订单号不能为空");
            return result;
        }
        if (!StringUtils.isNotBlank(marCode)) {
            result.setMessage("存货编码不能为空");
            return result;
        }
        if (!StringUtils.isNotBlank(itemNumber)) {
            result.setMessage("款号不能为空");
            return result;
        }
        if (!StringUtils.isNotBlank(color)) {
            result.setMessage("颜色不能为空");
            return result;
        }
        if (!StringUtils.isNotBlank(planCode)) {
            result.setMessage("计划号不能为空");
            return result;
        }
        QueryWrapper<ProductionSchedule> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("len(f.cInvCCode)", 6);
        queryWrapper.eq("a.cSOCode", soCode);
        queryWrapper.eq("b.cInvCode", marCode);
        queryWrapper.eq("b.cDefine22", itemNumber);
        queryWrapper.eq("b.cFree1", color);
        queryWrapper.eq("p.PlanCode", planCode);

        // Defaults to an empty entity, so when no row matches, the call still succeeds and returns
        // an entity carrying only the two attached lists.
        ProductionSchedule entity = new ProductionSchedule();
        List<ProductionSchedule> list = productionScheduleService.selectByView(queryWrapper);
        // Only the first matching row is used; any further rows are discarded.
        if (list.size() > 0) {
            entity = list.get(0);
        }
        //采购
        List<ProductionScheduleCaiGou> selectCaiGou = productionScheduleService.selectCaiGou(planCode);
        // These lists are filtered by planCode alone, so they do not depend on the order, item,
        // style number or colour filters above.
        entity.setProductionScheduleCaiGou(selectCaiGou);
        //委外
        List<ProductionScheduleWeiWai> selectWeiWai = productionScheduleService.selectWeiWai(planCode);
        entity.setProductionScheduleWeiWai(selectWeiWai);
        result.setResult(entity);
        result.setSuccess(true);
        return result;
    }

    /**
     * 生产进度报表-查看图片
     *
     * @param pictureId
     * @return
     */
    @AutoLog(value = "生产进度报表-查看图片")
    @ApiOperation(value = "生产进度报表-查看图片", notes = "生产进度报表-查看图片,根据图片id查询图片流")
    @GetMapping(value = "/selectPicture")
    public List<ProductionSchedule> selectPicture(String pictureId) {
        // pictureId is passed through without validation, and the list is returned bare, so this
        // endpoint carries no success flag or message.
        return productionScheduleService.selectPicture(pictureId);
    }


    /**
     * Standalone entry point, unrelated to the web endpoints; it only prints whatever
     * UserTokenContext.getToken() returns.
     */
    public static void main(String[] args) {
        System.out.println(UserTokenContext.getToken());
    }

}
