/*
 * Serves a paginated production progress report and a picture lookup over HTTP, and both endpoints
 * delegate to ProductionScheduleService. The list endpoint turns each non-blank field of the bound
 * ProductionSchedule into an exact-match condition on a raw SQL column expression. It then passes
 * the wrapper and a Page to the service, which runs the query and fills the page. The picture
 * endpoint passes the request's pictureId straight through and returns the service's list without
 * a Result wrapper.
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
@Api(tags="生产进度报表")
@RestController
@RequestMapping("/productionScheduleReport/productionSchedule")
public class ProductionScheduleController {
    private static final Logger log = LoggerFactory.getLogger(ProductionScheduleController.class);

     @Autowired
     private ProductionScheduleService productionScheduleService;

    /**
     * 分页列表查询
     */
    @AutoLog(value = "生产进度报表-分页列表查询")
    @ApiOperation(value="生产进度报表-分页列表查询", notes="生产进度报表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<IPage<ProductionSchedule>> queryPageList(ProductionSchedule productionSchedule,
                                   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                   HttpServletRequest req) {
        Result<IPage<ProductionSchedule>> result = new Result<>();
        // Column names here are raw SQL expressions using the table aliases a, b, c, d and f, so
        // they only resolve if the SQL that selectByPage combines with this wrapper defines those
        // aliases.
        QueryWrapper<ProductionSchedule> queryWrapper = new QueryWrapper<ProductionSchedule>();
        // Page numbers start at 1; with the defaults, the first ten rows are returned.
        Page<ProductionSchedule> page=new Page<ProductionSchedule>(pageNo, pageSize);
//       todo 查询字段待定  queryWrapper 中应该为数据库中字段名，应有别名
        queryWrapper.eq("len(f.cInvCCode)", 6);
        // Each filter below is skipped when its field is null, empty or whitespace; the filters
        // that apply are ANDed together as exact equality, not partial matches.
        if (productionSchedule!=null){
            if(StringUtils.isNotBlank(productionSchedule.getCSOCode())) {
                queryWrapper.eq("a.cSOCode", productionSchedule.getCSOCode());
            }
            if(StringUtils.isNotBlank(productionSchedule.getCDepName())) {
                queryWrapper.eq("c.cDepName", productionSchedule.getCDepName());
            }
            if(StringUtils.isNotBlank(productionSchedule.getCInvName())) {
                queryWrapper.eq("f.cInvName", productionSchedule.getCInvName());
            }
            if(StringUtils.isNotBlank(productionSchedule.getCDefine12())) {
                queryWrapper.eq("a.cDefine12", productionSchedule.getCDefine12());
            }
            if(StringUtils.isNotBlank(productionSchedule.getCPersonName())) {
                queryWrapper.eq("d.cPersonName", productionSchedule.getCPersonName());
            }
            if(StringUtils.isNotBlank(productionSchedule.getCSOCode())) {
                queryWrapper.eq("a.cSOCode", productionSchedule.getCSOCode());
            }
            if(StringUtils.isNotBlank(productionSchedule.getDDate())) {
                // Style 121 formats the date as year-month-day followed by the time, and
                // truncating to ten characters keeps only the date part, so the request value must
                // use that dash-separated form to match.
                queryWrapper.eq("CONVERT(nvarchar(10),a.dDate,121)", productionSchedule.getDDate());
            }
            if(StringUtils.isNotBlank(productionSchedule.getColor())) {
                // The request's color field filters on b.cFree1.
                queryWrapper.eq("b.cFree1", productionSchedule.getColor());
            }
            if(StringUtils.isNotBlank(productionSchedule.getDPreDateBT())) {
                queryWrapper.eq("CONVERT(nvarchar(10),a.dPreDateBT,121)", productionSchedule.getDPreDateBT());
            }
        }
        // The service fills the page with records and a total; the result is always marked
        // successful here because nothing is caught, so failures surface as exceptions instead.
        IPage<ProductionSchedule> pageList = productionScheduleService.selectByPage(page, queryWrapper);
        result.setSuccess(true);
        result.setResult(pageList);
        result.setMessage("查询成功");
        return result;
    }

    /**
     * 生产进度报表-查看图片
     */
    @AutoLog(value = "生产进度报表-查看图片")
    @ApiOperation(value = "生产进度报表-查看图片", notes = "生产进度报表-查看图片,根据图片id查询图片流")
    @GetMapping(value = "/selectPicture")
    public  List<ProductionSchedule> selectPicture(String pictureId) {
        // pictureId is null when the request omits it, and it is passed on unchanged.
        List<ProductionSchedule> list=productionScheduleService.selectPicture(pictureId);
        return list;
    }

    public static void main(String[] args) {
        System.out.println(UserTokenContext.getToken());
    }
}
