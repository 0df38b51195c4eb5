/*
 * Exposes a POST endpoint that lets a logged-in PDA user start an empty-pallet outbound task. It
 * stamps the request with the Shiro session's username, passes it to the storage-out service, and
 * turns the service's WmsRes reply into a Result. On success it returns a fixed message rather
 * than the service's data.
 */
package org.jeecg.modules.pad.controller;

import io.swagger.annotations.Api;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.CreateEmptyOutTaskReq;
import org.jeecg.modules.pad.service.IPdaEmptyPalletsStorageOut;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "空托出库")
@RestController
@RequestMapping("/pda/emptyPalletsStorageOut")
@Slf4j
@AllArgsConstructor
public class PdaEmptyPalletsStorageOutController {

    private final IPdaEmptyPalletsStorageOut pdaEmptyPalletsStorageOut;

    @PostMapping("/storageOut")
    public Result<String> storageOut(@RequestBody CreateEmptyOutTaskReq req) {
        if (req == null) {
            return Result.error("参数异常");
        }
        // 获取用户信息
        Subject subject = SecurityUtils.getSubject();
        // The principal is cast to LoginUser; when no one is logged in it is null, which leads to
        // the error reply below.
        LoginUser sysUser = (LoginUser) subject.getPrincipal();
        if (sysUser == null) {
            return Result.error("用户未登录");
        }
        // Overwrites any user value in the body, so the service gets the session's username rather
        // than a client-supplied one.
        req.setUser(sysUser.getUsername());
        WmsRes<?> result = this.pdaEmptyPalletsStorageOut.emptyStorageOut(req);
        if (result == null) {
            return Result.error("请求异常");
        }
        // Any code other than 200 is returned as an error carrying the service's own message.
        if (result.getCode() != 200L) {
            return Result.error(result.getMsg());
        }
        return Result.OK("操作成功");
    }

}
