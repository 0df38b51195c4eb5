/*
 * Serves a GET endpoint that tells an app client whether it should upgrade. It looks up the newest
 * upgrade record for the given platform and app type and compares its version with the caller's.
 * When they differ it returns "Y" with the record's details. Otherwise it returns "N" and leaves
 * the other fields unset.
 */
package org.jeecg.modules.app.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.app.entity.TabAppUpgrade;
import org.jeecg.modules.app.mapper.TabAppUpgradeMapper;
import org.jeecg.modules.app.vo.AppUpgradeInfoVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 *      app端管理
 * </p>
 *
 */

@RestController
@RequestMapping("/sys/app")
@Api(tags = "app端管理")
public class AppController {

    private static final Logger log = LoggerFactory.getLogger(AppController.class);

    @Autowired
    private TabAppUpgradeMapper tabAppUpgradeMapper;

    /**
     * 获取app更新信息，version参数为当前版本
     * @param platform
     * @param appType
     * @param version
     * @return
     */
    @ApiOperation("app更新信息")
    @GetMapping(value = "/upgrade")
    public Result<AppUpgradeInfoVo> appUpgrade(@RequestParam("platform") String platform,
                                               @RequestParam("appType") String appType,
                                               @RequestParam("version") String version) {
        AppUpgradeInfoVo result = new AppUpgradeInfoVo();

        // Sorting by create_time descending with "limit 1" appended as raw SQL picks the most
        // recently created row, so selectOne sees at most one result.
        QueryWrapper<TabAppUpgrade> query = new QueryWrapper<TabAppUpgrade>()
                .eq("platform", platform)
                .eq("app_type", appType)
                .orderByDesc("create_time")
                .last("limit 1");
        TabAppUpgrade upgrade = tabAppUpgradeMapper.selectOne(query);

        // Defaults to "N", which covers both a missing record and a matching version.
        result.setUpgrade("N");
        // This is plain string inequality, not an ordering, so any difference yields "Y",
        // including a client version newer than the record's. version is a required parameter, so
        // it is non-null here.
        if(upgrade!=null && !version.equals(upgrade.getAppVersion())){
            result.setUpgrade("Y");
            result.setPlatform(upgrade.getPlatform());
            result.setProduct(upgrade.getProduct());
            result.setAppType(upgrade.getAppType());
            result.setAppName(upgrade.getAppName());
            result.setAppVersion(upgrade.getAppVersion());
            result.setApkUrl(upgrade.getApkUrl());
            // The force flag is copied from the record as is; the controller does not interpret
            // it.
            result.setForceUpgrade(upgrade.getForceUpgrade());
        }

        return Result.OK(result);
    }
}
