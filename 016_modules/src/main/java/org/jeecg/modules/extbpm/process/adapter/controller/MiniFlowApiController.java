/*
 * Four test endpoints on /act/api/hello, one per HTTP method, that return made-up JSON wrapped in
 * Result.OK so that API nodes of simple flows can be tried out. All four skip login through
 * @IgnoreAuth and read or write no stored data. Each reply is built only from the request's
 * inputs, random scores, generated UUIDs and the current time. The X-Access-Token header is only
 * logged, masked, and never checked.
 */
package org.jeecg.modules.extbpm.process.adapter.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.UUIDGenerator;
import org.jeecg.config.shiro.IgnoreAuth;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 简流 API 节点联调用的测试接口
 * <p>
 * 本控制器提供 GET / POST / PUT / DELETE 四组简单接口，均忽略登录认证，供简流 API 节点快速联调用。
 */
@Slf4j
@Tag(name = "简流API节点测试")
@RestController
@RequestMapping("/act/api")
public class MiniFlowApiController {

    /**
     * Returns a page of count fake records plus a score summary; with no parameters it yields
     * three records named "default_1" to "default_3".
     */
    @IgnoreAuth
    @Operation(summary = "简流API节点GET测试")
    @GetMapping("/hello")
    public Result<JSONObject> getHello(@RequestParam(name = "name", required = false, defaultValue = "default") String name,
                                       @RequestParam(name = "type", required = false, defaultValue = "test") String type,
                                       @RequestParam(name = "count", required = false, defaultValue = "3") Integer count,
                                       HttpServletRequest request) {
        // The access token is shown only as asterisks when present and as null when absent.
        log.info("【MiniFlow API GET】name={}, type={}, count={}, X-Access-Token={}",
                name, type, count, request.getHeader("X-Access-Token") != null ? "******" : null);

        // count is clamped to the range 1 to 20, e.g. 0 or a negative number becomes 1 and 50
        // becomes 20; this also keeps the average below from dividing by zero.
        if (count == null || count < 1) {
            count = 1;
        }
        if (count > 20) {
            count = 20;
        }

        JSONArray records = new JSONArray();
        int totalScore = 0;
        // Starting at the opposite extremes lets the first score set both max and min, which the
        // clamp to count of at least 1 ensures.
        int maxScore = Integer.MIN_VALUE;
        int minScore = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            // Math.random() lies in [0,1), so the added part truncates to 0 through 39 and every
            // score falls between 60 and 99.
            int score = 60 + (int) (Math.random() * 40);
            totalScore += score;
            maxScore = Math.max(maxScore, score);
            minScore = Math.min(minScore, score);

            JSONObject record = new JSONObject();
            record.put("id", UUIDGenerator.generate());
            record.put("name", name + "_" + (i + 1));
            record.put("type", type);
            record.put("score", score);
            record.put("createTime", DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            records.add(record);
        }

        JSONObject summary = new JSONObject();
        // Integer division truncates, e.g. scores 70 and 71 give 141 / 2 = 70.
        summary.put("avgScore", totalScore / count);
        summary.put("maxScore", maxScore);
        summary.put("minScore", minScore);

        JSONObject result = new JSONObject();
        result.put("records", records);
        result.put("total", count);
        result.put("current", 1);
        // Everything comes back as a single page, so total and pageSize both equal the clamped
        // count.
        result.put("pageSize", count);
        result.put("summary", summary);
        result.put("echoQueryName", name);

        // 简流 API 节点回填字段建议（JSONPATH）：
        //   $.records[0].id
        //   $.records[0].name
        //   $.summary.avgScore
        //   $.total
        return Result.OK(result);
    }

    @IgnoreAuth
    @Operation(summary = "简流API节点POST测试")
    @PostMapping("/hello")
    public Result<JSONObject> postHello(@RequestBody(required = false) JSONObject body,
                                        HttpServletRequest request) {
        log.info("【MiniFlow API POST】body={}, X-Access-Token={}",
                body, request.getHeader("X-Access-Token") != null ? "******" : null);

        // A missing body becomes an empty object, so the getString calls below return null instead
        // of failing.
        if (body == null) {
            body = new JSONObject();
        }

        JSONObject record = new JSONObject();
        record.put("id", UUIDGenerator.generate());
        record.put("name", body.getString("name"));
        record.put("createTime", DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));

        JSONObject result = new JSONObject();
        result.put("method", "POST");
        result.put("inserted", record);
        result.put("echoBody", body);
        // affectedRows is always 1, even though nothing is stored.
        result.put("affectedRows", 1);

        // 简流 API 节点回填字段建议：$.inserted.id
        return Result.OK(result);
    }

    @IgnoreAuth
    @Operation(summary = "简流API节点PUT测试")
    @PutMapping("/hello")
    public Result<JSONObject> putHello(@RequestBody(required = false) JSONObject body,
                                       HttpServletRequest request) {
        log.info("【MiniFlow API PUT】body={}, X-Access-Token={}",
                body, request.getHeader("X-Access-Token") != null ? "******" : null);

        if (body == null) {
            body = new JSONObject();
        }

        JSONObject result = new JSONObject();
        result.put("method", "PUT");
        // Echoes the body's id, or null when the body has none.
        result.put("updatedId", body.getString("id"));
        result.put("echoBody", body);
        result.put("affectedRows", 1);
        result.put("updateTime", DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));

        // 简流 API 节点回填字段建议：$.updatedId
        return Result.OK(result);
    }

    @IgnoreAuth
    @Operation(summary = "简流API节点DELETE测试")
    @DeleteMapping("/hello")
    public Result<JSONObject> deleteHello(@RequestParam(name = "id", required = false) String id,
                                          @RequestParam(name = "type", required = false, defaultValue = "test") String type,
                                          HttpServletRequest request) {
        log.info("【MiniFlow API DELETE】id={}, type={}, X-Access-Token={}",
                id, type, request.getHeader("X-Access-Token") != null ? "******" : null);

        JSONObject result = new JSONObject();
        result.put("method", "DELETE");
        result.put("deletedId", id);
        result.put("type", type);
        // Reports 1 only when an id parameter is given and 0 otherwise; nothing is actually
        // deleted.
        result.put("affectedRows", id != null ? 1 : 0);
        result.put("deleteTime", DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));

        // 简流 API 节点回填字段建议：$.deletedId
        return Result.OK(result);
    }

}
