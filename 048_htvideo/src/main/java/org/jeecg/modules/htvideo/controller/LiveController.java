/*
 * Forwards live-stream requests to the remote API: each endpoint posts to apiPath plus an
 * ApiConfig path with a body built by baseBodyParams, and unPacking turns the remote JSON reply
 * into the Result returned to the caller.
 */
package org.jeecg.modules.htvideo.controller;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.RestUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description: 直播相关接口
 */
@Api(tags = "\u76f4\u64ad\u4e1a\u52a1")
@RestController
@RequestMapping("/ht/live")
public class LiveController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(LiveController.class);

    /**
     * 查询直播列表
     * @return
     */
    @PostMapping("/list")
    @ApiOperation(value = "\u67e5\u8be2\u63d0\u73b0\u76f4\u64ad", notes = "\u67e5\u8be2\u63d0\u73b0\u76f4\u64ad")
    public Result<?> queryLiveList() {
        // No client input is forwarded; baseBodyParams gets null.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryLiveList, null, baseBodyParams(null));
        return unPacking(resp);
    }

    /**
     * 更改推荐状态
     * @param param
     * @return
     */
    @PostMapping("/recommend")
    @ApiOperation(value = "\u66f4\u6539\u63a8\u8350\u72b6\u6001", notes = "\u66f4\u6539\u63a8\u8350\u72b6\u6001")
    public Result<?> liveRecommend(@RequestBody JSONObject param) {
        // The client's JSON is passed to baseBodyParams as received, with no checking here.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.liveRecommend, null, baseBodyParams(param));
        return unPacking(resp);

    }
}
