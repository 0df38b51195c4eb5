/*
 * Forwards domain-monitoring requests to an external HTTP service at monitorPath. Each endpoint
 * takes the client's JSON body and merges in fixed account fields through baseBodyParams. It then
 * calls one remote path through RestUtil and converts the reply with unPacking. Only the list call
 * uses GET; the others POST.
 */
package org.jeecg.modules.htvideo.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.RestUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "监控业务")
@RestController
@RequestMapping("/ht/monitor")
public class HtMonitorController {
    private static final Logger log = LoggerFactory.getLogger(HtMonitorController.class);

    /** the monitor's address (setting ht.monitorPath) */
    @Value("${ht.monitorPath}")
    private String monitorPath;

    /**
     * Maps the remote reply onto Result: a null reply is reported as a timeout, code 200 becomes
     * OK with the data, and any other code becomes an error carrying the remote msg.
     */
    protected Result<?> unPacking(JSONObject resp) {
        if (resp == null) {
            return Result.error("请求服务超时，请重试。");
        }

        int code = resp.getInteger("code");
        String msg = resp.getString("msg");
        Object data = resp.get("data");

        if (code == 200) {
            // The branches cast data to JSONObject, JSONArray or plain Object so that Result.OK
            // receives the matching type; the payload is the same in each case.
            if (data instanceof JSONObject) {
                return Result.OK((JSONObject) data);
            } else if (data instanceof JSONArray) {
                return Result.OK((JSONArray) data);
            } else {
                return Result.OK(data);
            }
        } else {
            return Result.error(msg);
        }
    }

    /**
     * Copies the caller's fields into a new object, so the request body itself is not modified.
     */
    private JSONObject baseBodyParams(JSONObject specificParams) {
        JSONObject params = new JSONObject();
        if (specificParams != null) {
            params.putAll(specificParams);
        }
        // These are put after putAll, so a body that sends accountName or pass has those values
        // replaced.
        params.put("accountName", "YOUR_ACCOUNT_NAME");
        params.put("pass", "YOUR_PASSWORD");
        return params;
    }

    @PostMapping("/getDomains")
    @ApiOperation(value = "根据API账号和可选的分组参数获取域名列表", notes = "根据API账号和可选的分组参数获取域名列表")
    public Result<?> getDomains(@RequestBody JSONObject body) {
        JSONObject fullParams = baseBodyParams(body);

        // Sends the merged fields with a GET request; the endpoint is POST only on this side.
        JSONObject resp = RestUtil.get(monitorPath + "/api/detect/domains", fullParams);
        return unPacking(resp);
    }

    @PostMapping("/groupCreate")
    @ApiOperation(value = "创建域名分组", notes = "创建新的域名分组")
    public Result<?> groupCreate(@RequestBody JSONObject body) {
        JSONObject fullParams = baseBodyParams(body);

        // Each write endpoint differs only in the remote path it posts to.
        JSONObject resp = RestUtil.post(monitorPath + "/api/detect/groupCreate", fullParams);
        return unPacking(resp);
    }

    @PostMapping("/domainSave")
    @ApiOperation(value = "新增或更新域名", notes = "新增或更新域名信息")
    public Result<?> domainSave(@RequestBody JSONObject body) {
        JSONObject fullParams = baseBodyParams(body);

        // The local name domainSave posts to the remote domainCreate path.
        JSONObject resp = RestUtil.post(monitorPath + "/api/detect/domainCreate", fullParams);
        return unPacking(resp);
    }

    @PostMapping("/domainDel")
    @ApiOperation(value = "删除域名", notes = "删除指定域名")
    public Result<?> domainDel(@RequestBody JSONObject body) {
        JSONObject fullParams = baseBodyParams(body);

        JSONObject resp = RestUtil.post(monitorPath + "/api/detect/domainDel", fullParams);
        return unPacking(resp);
    }
}
