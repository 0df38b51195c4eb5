/*
 * Provides REST endpoints to add and list operation-log records of type SysCommonFlow. The add
 * endpoint passes the request body to the service's insertFlow and wraps its return value in
 * Result.ok. The list endpoint builds one MyBatis-Plus LambdaQueryWrapper and adds each optional
 * filter only when its parameter is non-empty. It then sorts newest first and pages through the
 * service. Filters combine with AND, so every supplied condition must hold.
 */
package org.jeecg.modules.system.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Date;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.system.entity.SysCommonFlow;
import org.jeecg.modules.system.service.ISysCommonFlowService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags="操作日志流水")
@RestController
@RequestMapping("/sys/common/flow")
public class SysCommonFlowController {
    private static final Logger log = LoggerFactory.getLogger(SysCommonFlowController.class);

    @Resource
    private ISysCommonFlowService sysCommonFlowService;

    /**
     *    添加一条操作记录
     *
     */
    @ApiOperation(value = "新增操作流水", notes = "新增操作流水")
    @RequestMapping(value = "/add", method = RequestMethod.POST)
    public Result addFlow(@RequestBody SysCommonFlow fow) {
        return Result.ok(sysCommonFlowService.insertFlow(fow));
    }



    /**
     * 分页列表查询
     *
     */
    @ApiOperation(value = "查询操作流水", notes = "查询操作流水")
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<IPage<SysCommonFlow>> queryPageList(@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                      @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                      @ApiParam(name = "keyWord", value = "操作内容", required = false)@RequestParam(name = "keyWord", required = false) String keyWord,
                                                      @ApiParam(name = "operator", value = "操作人", required = false)@RequestParam(name = "operator", required = false) String operator,
                                                      @ApiParam(name = "unitModule", value = "模块", required = false)@RequestParam(name = "unitModule", required = false) String unitModule,
                                                      @ApiParam(name = "startTime", value = "开始时间 yyyy-MM-dd", required = false)@RequestParam(name = "startTime", required = false) String startTime,
                                                      @ApiParam(name = "endTime", value = "结束时间 yyyy-MM-dd", required = false)@RequestParam(name = "endTime", required = false) String endTime,
                                                      HttpServletRequest req) {
        Result<IPage<SysCommonFlow>> result = new Result<>();
        LambdaQueryWrapper<SysCommonFlow> queryWrapper = new LambdaQueryWrapper<>();
        // Page numbers start at 1; without parameters the first 10 records are returned.
        Page<SysCommonFlow> page = new Page<>(pageNo, pageSize);

        // The keyword is matched as a substring of the log content.
        if (oConvertUtils.isNotEmpty(keyWord)) {
            queryWrapper.like(SysCommonFlow::getLogContent, keyWord);
        }
        // The name-or-id match is wrapped in and(...) so its OR stays grouped. For example,
        // operator "zh" with unitModule "log" gives (name like %zh% or id like %zh%) and (module
        // like %log%).
        if (StrUtil.isNotEmpty(operator)) {
            queryWrapper.and(qw -> {
                qw.like(SysCommonFlow::getCreateUserName, operator)
                        .or().like(SysCommonFlow::getCreateUserId, operator);
            });
        }
        if (StrUtil.isNotEmpty(unitModule)) {
            queryWrapper.and(qw -> {
                qw.like(SysCommonFlow::getUnitModule, unitModule);
            });
        }
        // ge makes the start day inclusive from the parsed date onward.
        if (StrUtil.isNotEmpty(startTime)) {
            Date date = DateUtils.str2Date(startTime, DateUtils.date_sdf.get());
            queryWrapper.and(qw -> {
                qw.ge(SysCommonFlow::getCreateTime, date);
            });
        }
        if (StrUtil.isNotEmpty(endTime)) {
            // lt compares against the start of the day after the end day, so every record on the
            // end day stays inside the range.
            Date date = DateUtils.str2Date(endTime, DateUtils.date_sdf.get());
            // The null check means addDays is only called on a parsed date.
            Date nextDay = date == null ? null : DateUtils.addDays(date, 1);
            queryWrapper.and(qw -> {
                qw.lt(SysCommonFlow::getCreateTime, nextDay);
            });
        }
        // Ordering is added after all filters so newest records come first on every page.
        queryWrapper.orderByDesc(SysCommonFlow::getCreateTime);

        // The service's page call fills the Page with the current slice and the total count for
        // these conditions.
        IPage<SysCommonFlow> pageList = sysCommonFlowService.page(page, queryWrapper);
        // The success flag is set explicitly because the result is built with new rather than
        // Result.ok.
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }


}
