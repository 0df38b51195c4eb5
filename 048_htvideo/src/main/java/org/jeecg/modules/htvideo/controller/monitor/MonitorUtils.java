/*
 * Calls a remote domain-monitoring API. Each public method merges the caller's JSON with the
 * account name and password from MonitorConfig. It then sends the result to the address from
 * ht.monitorPath plus an endpoint path, and converts the JSON reply into a Result. getDomains uses
 * GET and the other three use POST. The injected address is the only shared state.
 */
package org.jeecg.modules.htvideo.controller.monitor;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.RestUtil;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MonitorUtils {

    /** the monitor's address (setting ht.monitorPath) */
    @Value("${ht.monitorPath}")
    private String domain;

    /**
     * A null reply is reported as a timeout. Code 200 copies code, msg and data into a successful
     * Result, and any other code becomes Result.error carrying the reply's msg.
     */
    private Result<?> unPacking(JSONObject resp) {
        // 请求超时
        if (resp == null) {
            return Result.error("请求服务超时，请重试。");
        }
        int code = resp.getInteger("code");
        String msg = resp.getString("msg");
        Object data = resp.get("data");
        // success
        if (code == 200) {
            Result result = new Result();
            result.setCode(code);
            result.setMessage(msg);
            result.setResult(data);
            return result;
        } else {
            return Result.error(msg);
        }
    }
    
    /**
     * Builds a new object, so the caller's JSON is left unchanged. The credentials are put after
     * the copy, so a caller-supplied accountName or pass is overwritten:
     * {"name":"a.com","pass":"x"} is sent as
     * {"name":"a.com","accountName":accountName,"pass":pass}.
     */
    private JSONObject baseBodyParams(JSONObject specificParams) {
        JSONObject params = new JSONObject();
        // A null body is allowed and yields only the two credentials, which is why groupCreate,
        // domainSave and domainDel also tolerate null.
        if (specificParams != null) params.putAll(specificParams);
        params.put("accountName", MonitorConfig.accountName);
        params.put("pass", MonitorConfig.pass);
        return params;
    }
    
    /**
     * The no-argument form sends just the credentials.
     */
    public Result<?> getDomains() { return getDomains(new JSONObject()); }
    public Result<?> getDomains(JSONObject body) {
        if (body == null) body = new JSONObject();
        JSONObject fullParams = baseBodyParams(body);
        JSONObject resp = RestUtil.get(domain + MonitorConfig.GET_DOMAINS, fullParams);
        return unPacking(resp);
    }

    public Result<?> groupCreate(JSONObject body) {
        JSONObject fullParams = baseBodyParams(body);
        JSONObject resp = RestUtil.post(domain + MonitorConfig.GROUP_CREATE, fullParams);
        return unPacking(resp);
    }
    
    public Result<?> domainSave(JSONObject body) {
        JSONObject fullParams = baseBodyParams(body);
        JSONObject resp = RestUtil.post(domain + MonitorConfig.DOMAIN_SAVE, fullParams);
        return unPacking(resp);
    }
    
    public Result<?> domainDel(JSONObject body) {
        JSONObject fullParams = baseBodyParams(body);
        JSONObject resp = RestUtil.post(domain + MonitorConfig.DOMAIN_DEL, fullParams);
        return unPacking(resp);
    }

}
