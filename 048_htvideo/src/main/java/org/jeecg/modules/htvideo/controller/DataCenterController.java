/*
 * Exposes admin endpoints under /ht/data that forward each request to an upstream API and reshape
 * the reply. Every handler builds its target as apiPath plus an ApiConfig constant, wraps its
 * input with the inherited baseBodyParams, posts it with RestUtil.post, and hands the JSON reply
 * to one of two inherited helpers. Single results and edits go to unPacking. Lists go to
 * unPackingPage, which also receives the reply's list field name, an entity class, and the page
 * number and size. Only the two feedback queries rewrite the body before sending, turning a
 * sendTime range into startDate and endDate.
 */
package org.jeecg.modules.htvideo.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.RestUtil;
import org.jeecg.modules.htvideo.dto.JinBiRecordDTO;
import org.jeecg.modules.htvideo.dto.QueryBaseDTO;
import org.jeecg.modules.htvideo.entity.AiEntity;
import org.jeecg.modules.htvideo.entity.BarrageEntity;
import org.jeecg.modules.htvideo.entity.CommentEntity;
import org.jeecg.modules.htvideo.entity.FeedbackEntity;
import org.jeecg.modules.htvideo.entity.JinBiRecordEntity;
import org.jeecg.modules.htvideo.entity.RechargeOrderEntity;
import org.jeecg.modules.htvideo.entity.UserEntity;
import org.jeecg.modules.htvideo.entity.VideoFeedbackEntity;
import org.jeecg.modules.htvideo.entity.YBConsumeEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags="数据中心")
@RestController
@RequestMapping("/ht/data")
public class DataCenterController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(DataCenterController.class);

    
    // ========== 查询所有金币类型 ==========
    @PostMapping(value = "/queryJinBiType")
    @ApiOperation(value = "查询所有金币类型", notes = "查询所有金币类型-下拉框展示")
    public Result<?> queryJinBiType() {
        // 组装请求体
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryJinBiType, null, baseBodyParams(null));
        // No caller input exists for this query, so baseBodyParams receives null and the reply
        // goes to unPacking without any paging values.
        return unPacking(resp);
    }
    
    // ========== 查询金币记录 ==========
    @PostMapping(value = "/jinBiRecord")
    @ApiOperation(value = "查询金币记录", notes = "查询金币记录")
    public Result<?> jinBiRecord(@RequestBody @Validated JinBiRecordDTO jinBiRecordDTO) {
        // 组装请求体
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.jinBiRecord, null, baseBodyParams(jinBiRecordDTO));
        // Page values come from the validated DTO, the same object handed to baseBodyParams, so
        // unPackingPage pages with exactly the numbers the caller supplied in that DTO.
        return unPackingPage(resp, "recordList", JinBiRecordEntity.class, jinBiRecordDTO.getPageNo(), jinBiRecordDTO.getPageSize());
    }

    // ========== 查询反馈记录 ==========
    @PostMapping(value = "/queryFeedback")
    @ApiOperation(value = "查询反馈记录", notes = "查询反馈记录")
    public Result<?> queryFeedback(@RequestBody JSONObject params) {
        // sendTime 拆分为上游参数 startDate、endDate
        JSONObject newParams = new JSONObject(params);
        // sendTime may arrive as a JSON array or as one comma-separated string; either form
        // becomes startDate and endDate in newParams, which is the body actually posted.
        Object sendTimeObj = params.get("sendTime");
        if (sendTimeObj != null) {
            if (sendTimeObj instanceof JSONArray) {
                JSONArray arr = (JSONArray) sendTimeObj;
                // A one-element array sets only startDate, and elements past the second are
                // ignored.
                if (arr.size() > 0) newParams.put("startDate", arr.getString(0));
                if (arr.size() > 1) newParams.put("endDate", arr.getString(1));
            } else if (sendTimeObj instanceof String) {
                String sendTime = (String) sendTimeObj;
                // A blank string adds neither date, but sendTime is still removed below.
                if (StringUtils.isNotBlank(sendTime)) {
                    // Example: "a,b" gives startDate "a" and endDate "b"; ",b" gives an empty
                    // startDate and endDate "b"; "a," splits to one piece because split drops the
                    // trailing empty string, so only startDate is set.
                    String[] timeArr = sendTime.split(",");
                    if (timeArr.length > 0) newParams.put("startDate", timeArr[0]);
                    if (timeArr.length > 1) newParams.put("endDate", timeArr[1]);
                }
            }
            // Removal happens for any non-null sendTime, including other types such as a number,
            // which add no dates at all.
            newParams.remove("sendTime");
        }

        // 解析分页参数
        int pageNo = params.getIntValue("pageNo");
        // getIntValue yields 0 when a key is missing, so an absent pageNo or pageSize reaches
        // unPackingPage as 0.
        int pageSize = params.getIntValue("pageSize");

        // The rewritten newParams, not the original params, is what goes to baseBodyParams.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryFeedback, null, baseBodyParams(newParams));
        // 解包数据列表
        return unPackingPage(resp, "feedbackList", FeedbackEntity.class, pageNo, pageSize);
    }

    // ========== 查询视频报错（VideoFeedback） ==========
    @PostMapping("/queryVideoFeedback")
    @ApiOperation(value = "查询视频报错", notes = "查询视频报错-用户反馈的一种类型")
    public Result<?> queryVideoFeedback(@RequestBody JSONObject params) {
        // sendTime 拆分为上游参数 startDate、endDate
        JSONObject newParams = new JSONObject(params);
        // Same sendTime handling as queryFeedback: an array or a comma string becomes startDate
        // and endDate, and sendTime is dropped from newParams.
        Object sendTimeObj = params.get("sendTime");
        if (sendTimeObj != null) {
            if (sendTimeObj instanceof JSONArray) {
                JSONArray arr = (JSONArray) sendTimeObj;
                if (arr.size() > 0) newParams.put("startDate", arr.getString(0));
                if (arr.size() > 1) newParams.put("endDate", arr.getString(1));
            } else if (sendTimeObj instanceof String) {
                String sendTime = (String) sendTimeObj;
                if (StringUtils.isNotBlank(sendTime)) {
                    String[] timeArr = sendTime.split(",");
                    if (timeArr.length > 0) newParams.put("startDate", timeArr[0]);
                    if (timeArr.length > 1) newParams.put("endDate", timeArr[1]);
                }
            }
            newParams.remove("sendTime");
        }

        // 解析分页参数
        int pageNo = params.getIntValue("pageNo");
        int pageSize = params.getIntValue("pageSize");

        // The reply's list sits under the same feedbackList key as in queryFeedback but is parsed
        // into VideoFeedbackEntity instead of FeedbackEntity.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryVideoFeedback, null, baseBodyParams(newParams));
        // 解包数据列表
        return unPackingPage(resp, "feedbackList", VideoFeedbackEntity.class, pageNo, pageSize);
    }

    // ========== 查询 AI 工具数据 ==========
    @PostMapping("/queryAiToolInfo")
    @ApiOperation(value = "AI数据查询", notes = "AI数据查询")
    public Result<?> queryAiToolInfo(
            @RequestBody JSONObject params
    ) {
        // 提取分页参数
        int pageNo = params.getIntValue("pageNo");
        // Unlike the feedback queries, params goes upstream unchanged, so pageNo, pageSize and any
        // filters travel in the same body that supplies the paging values read here.
        int pageSize = params.getIntValue("pageSize");
        // 组装请求体
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryAiToolInfo, null, baseBodyParams(params));
        // 解包数据列表，支持分页
        return unPackingPage(resp, "aiToolStatList", AiEntity.class, pageNo, pageSize);
    }

    // ========== 查询弹幕列表 ==========
    @PostMapping("/queryBarrage")
    @ApiOperation(value = "查询弹幕列表", notes = "查询弹幕列表")
    public Result<?> queryBarrage(
        @RequestBody JSONObject params
    ) {
        int pageNo = params.getIntValue("pageNo");
        int pageSize = params.getIntValue("pageSize");
        // The barrage, comment, recharge order and user lists all follow this pattern; only the
        // ApiConfig path, the list key and the entity class differ.
        JSONObject resp = RestUtil.post(apiPath +  ApiConfig.queryBarrage, null, baseBodyParams(params));
        // 用 BarrageEntity 解析为实体类，自动分页
        return unPackingPage(resp, "barrageList", BarrageEntity.class, pageNo, pageSize);
    }

    // ========== 编辑弹幕 ==========
    @PostMapping("/editBarrage")
    @ApiOperation(value = "编辑弹幕", notes = "编辑弹幕")
    public Result<?> editBarrage(@RequestBody JSONObject params) {
        // Edits, status changes and deletes return through unPacking, so no page values are read
        // and the body is forwarded as received.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.editBarrage, null, baseBodyParams(params));
        return unPacking(resp);
    }

    // ========== 编辑弹幕状态 ==========    
    @PostMapping("/editBarrageStatus")
    @ApiOperation(value = "编辑弹幕", notes = "编辑弹幕")
    public Result<?> editBarrageStatus(@RequestBody JSONObject params) {
        // Differs from editBarrage only in the ApiConfig path it posts to.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.editBarrageStatus, null,  baseBodyParams(params));
        return unPacking(resp);
    }

    // ========== 查询评论列表 ==========
    @PostMapping("/queryComment")
    @ApiOperation(value = "查询评论列表", notes = "查询评论列表")
    public Result<?> queryComment(@RequestBody JSONObject params) {
        int pageNo = params.getIntValue("pageNo");
        int pageSize = params.getIntValue("pageSize");
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryComment, null, baseBodyParams(params));
        return unPackingPage(resp, "commentList", CommentEntity.class, pageNo, pageSize);
    }

    // ========== 编辑评论 ==========
    @PostMapping("/editComment")
    @ApiOperation(value = "编辑评论", notes = "编辑评论")
    public Result<?> editComment(@RequestBody JSONObject params) {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.editComment, null, baseBodyParams(params));
        return unPacking(resp);
    }

    // ========== 编辑评论状态 ==========
    @PostMapping("/editCommentStatus")
    @ApiOperation(value = "编辑评论", notes = "编辑评论")
    public Result<?> editCommentStatus(@RequestBody JSONObject params) {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.editCommentStatus, null, baseBodyParams(params));
        return unPacking(resp);
    }

    // ========== 查询充值订单 ==========
    @PostMapping("/queryRechargeOrder")
    @ApiOperation(value = "查询充值订单", notes = "查询充值订单")
    public Result<?> queryRechargeOrder(@RequestBody JSONObject params) {
        int pageNo = params.getIntValue("pageNo");
        int pageSize = params.getIntValue("pageSize");
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryRechargeOrder, null, baseBodyParams(params));
        return unPackingPage(resp, "rechargeOrderList", RechargeOrderEntity.class, pageNo, pageSize);
    }

    // ========== 删除充值订单 ==========    
    @PostMapping("/deleteRechargeOrder")
    @ApiOperation(value = "删除充值订单", notes = "删除充值订单")
    public Result<?> deleteRechargeOrder(@RequestBody JSONObject params) {
        // The body is forwarded as received, so the fields inside params alone determine which
        // order the upstream call removes.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.deleteRechargeOrder, null, baseBodyParams(params));
        return unPacking(resp);
    }

    // ========== 查询元宝消耗 ==========
    @PostMapping("/queryYBConsume")
    @ApiOperation(value = "查询元宝消耗", notes = "查询元宝消耗记录")
    public Result<?> queryYBConsume(@RequestBody @Validated QueryBaseDTO queryBaseDTO) {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryYBConsume, null, baseBodyParams(queryBaseDTO));
        // As in jinBiRecord, paging comes from a validated DTO rather than from getIntValue on raw
        // JSON, so missing values are handled by that DTO's validation, not turned into 0 here.
        return unPackingPage(resp, "ybConsumeResponseList", YBConsumeEntity.class, queryBaseDTO.getPageNo(), queryBaseDTO.getPageSize());
    }

    // ========== 查询用户列表 ==========
    @PostMapping("/queryUser")
    @ApiOperation(value = "查询用户列表", notes = "查询用户列表")
    public Result<?> queryUser(
        @RequestBody JSONObject params
    ) {
        int pageNo = params.getIntValue("pageNo");
        int pageSize = params.getIntValue("pageSize");
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryUser, null, baseBodyParams(params));
        // 用 UserEntity 解析为实体类，自动分页
        return unPackingPage(resp, "userList", UserEntity.class, pageNo, pageSize);
    }

    // ========== 修改用户信息 ==========
    @PostMapping("/editUser")
    @ApiOperation(value = "修改用户信息", notes = "修改用户信息")
    public Result<?> editUser(@RequestBody JSONObject params) {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.editUser, null, baseBodyParams(params));
        return unPacking(resp);
    }

    // ========== 配置dy落地页 ==========
    @PostMapping("/editUrlCfg")
    @ApiOperation(value = "配置dy落地页", notes = "配置dy落地页")
    public Result<?> editUrlCfg(@RequestBody JSONObject params) {
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.editUrlCfg, null, baseBodyParams(params));
        return unPacking(resp);
    }

    // ========== 查询dy落地页配置 ==========
    @PostMapping("/queryUrlCfg")
    @ApiOperation(value = "查询dy落地页配置", notes = "查询dy落地页配置")
    public Result<?> queryUrlCfg() {
        // Like queryJinBiType, this accepts no request body, and baseBodyParams receives null.
        JSONObject resp = RestUtil.post(apiPath + ApiConfig.queryUrlCfg, null, baseBodyParams(null));
        return unPacking(resp);
    }
}
