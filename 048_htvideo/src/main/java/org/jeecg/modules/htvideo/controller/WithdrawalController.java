/*
 * Defines two POST endpoints under /ht/withdrawal. Each one merges the request JSON through the
 * inherited baseBodyParams and posts it to apiPath plus an ApiConfig path. The reply is then
 * turned into a Result by the parent class's unPacking or unPackingPage. Only the query endpoint
 * reads paging numbers, so the list in the reply can be returned as a page.
 */
package org.jeecg.modules.htvideo.controller;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.RestUtil;
import org.jeecg.modules.htvideo.entity.WithdrawalEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "提现业务")
@RestController
@RequestMapping("/ht/withdrawal")
public class WithdrawalController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(WithdrawalController.class);

    @PostMapping("/queryWithdraw")
    @ApiOperation(value = "查询提现记录", notes = "查询提现记录")
    public Result<?> queryWithdraw(@RequestBody JSONObject params) {
        // fastjson getIntValue yields 0 for a missing key, so a body without pageNo or pageSize
        // hands 0 to unPackingPage.
        int pageNo = params.getIntValue("pageNo");
        int pageSize = params.getIntValue("pageSize");
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryWithdraw, null, baseBodyParams(params));
        // "withdrawList" names the field of the remote reply whose rows are mapped to
        // WithdrawalEntity.
        return unPackingPage(resp, "withdrawList", WithdrawalEntity.class, pageNo, pageSize);
    }

    @PostMapping("/modifyWithdraw")
    @ApiOperation(value = "更新提现状态", notes = "更新提现状态")
    public Result<?> modifyWithdraw(@RequestBody JSONObject param) {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.modifyWithdraw, null, baseBodyParams(param));
        return unPacking(resp);
    }
}
