/*
 * Serves read endpoints under /lehuo/web for advertisements: a list filtered by type and a lookup
 * by id. Both go through the injected ad service and wrap the entities in a Result.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.lehuo.entity.LehuoAd;
import org.jeecg.modules.lehuo.service.ILehuoAdService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 网页接口
 */
@Api(tags = "广告")
@RestController
@RequestMapping("/lehuo/web")
public class LehuoWebController {
    private static final Logger log = LoggerFactory.getLogger(LehuoWebController.class);

    @Autowired
    private ILehuoAdService lehuoAdService;

    @AutoLog(value = "广告-分页列表查询")
    @ApiOperation(value = "广告-分页列表查询", notes = "广告-分页列表查询")
    @GetMapping(value = "/listAdByType")
    public Result<?> queryPageListByType(@RequestParam(name = "type", required = true) String type) {
        // Returns only enabled ads of the requested type, ordered by ascending sort value. Every
        // match comes back in one list without paging.
        LambdaQueryWrapper<LehuoAd> wrapper = new LambdaQueryWrapper<>();
        wrapper.orderByAsc(LehuoAd::getSort);
        wrapper.eq(LehuoAd::getEnableFlag, CommonConstant.YES);
        wrapper.eq(LehuoAd::getType, type);
        List<LehuoAd> list = lehuoAdService.list(wrapper);
        return Result.OK(list);
    }

    @AutoLog(value = "广告-通过id查询")
    @ApiOperation(value = "广告-通过id查询", notes = "广告-通过id查询")
    @GetMapping(value = "/getAd")
    public Result<?> queryAdById(@RequestParam(name = "id", required = true) String id) {
        // Looks up by id alone, so neither the enable flag nor the type is checked here.
        LehuoAd lehuoAd = lehuoAdService.getById(id);
        // An unknown id yields an error result rather than OK with null data.
        if (lehuoAd == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(lehuoAd);
    }

}
