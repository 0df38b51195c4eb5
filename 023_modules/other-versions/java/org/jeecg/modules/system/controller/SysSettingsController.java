/*
 * Serves two system-settings endpoints backed by SettingsService. The save endpoint needs the
 * Shiro permission system:settings:save. It stamps the entity with the current time and with the
 * user name read from the request's JWT before handing it to the service. The query endpoint loads
 * the stored settings and adds the caller's IP address to the returned value object. Both
 * endpoints catch any exception, log it, and return an error500 Result instead of letting it
 * propagate.
 */
package org.jeecg.modules.system.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.IpUtils;
import org.jeecg.config.shiro.ShiroIgnore;
import org.jeecg.modules.base.entity.Settings;
import org.jeecg.modules.base.service.impl.SettingsService;
import org.jeecg.modules.base.vo.SettingsVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sys/settings")
@Api(tags = "系统后台设置")
public class SysSettingsController {

    private static final Logger log = LoggerFactory.getLogger(SysSettingsController.class);

    @Autowired
    private SettingsService settingsService;


    /**
     * 保存设置
     *
     * @param settings
     * @param request
     * @return
     */
    @PostMapping("/saveSettings")
    @ApiOperation("保存设置")
    @RequiresPermissions("system:settings:save")
    public Result<Settings> saveSettings(@RequestBody Settings settings, HttpServletRequest request) {
        Result<Settings> result = new Result<>();
        try {
            // The user name comes from the request's token, so the body cannot choose who is
            // recorded as the updater.
            String updateBy = JwtUtil.getUserNameByToken(request);
            // Update time and updater are set here after deserialization, so any values the client
            // sent in these fields are overwritten.
            settings.setUpdateTime(new Date());
            settings.setUpdateBy(updateBy);
            // Persisting is left entirely to the service; the controller only fills in the audit
            // fields.
            settingsService.saveSettings(settings);
            result.success("保存成功！");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }


    /**
     * 获取设置
     *
     * @param request
     * @return
     */
    @GetMapping("/querySettings")
    @ShiroIgnore
    @ApiOperation("获取设置")
    public Result<SettingsVo> querySettings(HttpServletRequest request) {
        Result<SettingsVo> result = new Result<>();
        try {
            SettingsVo sysSettingsVo = settingsService.querySettings();
            //客户端ip地址
            String ipAddr = IpUtils.getIpAddr(request);
            sysSettingsVo.setClientIp(ipAddr);
            result.setResult(sysSettingsVo);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("查询失败");
        }
        return result;
    }


}
