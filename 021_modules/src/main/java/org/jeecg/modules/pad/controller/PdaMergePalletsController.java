/*
 * Offers two PDA endpoints for merging pallets: one looks up the leftover materials on a pallet by
 * its code, and the other submits a merge request. Both pass their input to the merge service and
 * translate its WmsRes reply the same way. A null reply becomes a request-error result, and a
 * non-200 code becomes an error with the service's message. Otherwise the service's data is
 * wrapped in Result.OK.
 */
package org.jeecg.modules.pad.controller;

import cn.hutool.core.util.StrUtil;

import io.swagger.annotations.Api;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.MergeReq;
import org.jeecg.modules.pad.api.bean.res.SoListRestPick;
import org.jeecg.modules.pad.service.IPdaMergePallets;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 合托
 *
 * @Description: 合托
 */
@Api(tags = "合托")
@RestController
@RequestMapping("/pda/mergePallets")
@Slf4j
@RequiredArgsConstructor
public class PdaMergePalletsController {

    private final IPdaMergePallets pdaMergePallets;


    @GetMapping("/getMaterials")
    public Result<SoListRestPick> getMaterials(@RequestParam(name = "palletCode", defaultValue = "") String palletCode) {
        // A missing palletCode defaults to empty, so isBlank rejects it here along with
        // whitespace-only codes before any service call.
        if (StrUtil.isBlank(palletCode)) {
            return Result.error("参数异常");
        }
        WmsRes<SoListRestPick> result = this.pdaMergePallets.getExcessMaterials(palletCode);
        if (result == null){
            return Result.error("请求异常");
        }
        if (result.getCode() != 200L) {
            return Result.error(result.getMsg());
        }
        return Result.OK(result.getData());
    }

    @PostMapping("/merge")
    public Result<?> merge(@RequestBody MergeReq req) {
        if (req == null) {
            return Result.error("参数异常");
        }
        // Unlike the storage-out endpoint, no user is attached here; the request body reaches the
        // service exactly as received.
        WmsRes<?> result = this.pdaMergePallets.mergePallets(req);
        if (result == null){
            return Result.error("请求异常");
        }
        if (result.getCode() != 200L) {
            return Result.error(result.getMsg());
        }
        return Result.OK(result.getData());
    }


}
