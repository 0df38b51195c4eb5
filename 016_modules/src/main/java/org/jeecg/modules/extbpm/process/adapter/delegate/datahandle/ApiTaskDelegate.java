/*
 * Runs a configured HTTP call as a workflow service step. After `init` loads the node settings
 * into `childAttr`, `execute` fills in the URL, headers, parameters and body from `${...}` process
 * variables and `#{...}` system values. It then decides, by HTTP method, whether parameters go in
 * the query string or the body, and sends the request through `RestUtil` up to `maxAttempts`
 * times. A URL that does not start with "http" gets the system base URL in front, plus auth
 * headers from the current request or the system context. A 2xx response is mapped into process
 * variables by field path; after the last failed attempt the error is stored in `apiError` and
 * passed to `handleException`.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.jeecg.common.util.RestUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.listener.service.util.VariableParseUtil;
import org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base.BaseDataDelegate;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * API服务节点（ApiTaskDelegate）
 * <p>
 * 在流程推进到 API 服务任务节点时被调用，根据节点配置的接口地址、HTTP 方法、请求头、请求参数、
 * 请求体、返回值映射与重试策略，调用接口并将响应回写到流程变量。
 *
 * @see BaseDataDelegate 节点配置解析基类
 */
@Slf4j
@Scope("prototype")
@Component("apiTaskDelegate")
public class ApiTaskDelegate extends BaseDataDelegate implements JavaDelegate {

  /** 默认超时时间（毫秒） */
  private static final int DEFAULT_TIMEOUT_MS = 30000;

  /** 提取表达式中的变量名，${varName} 或 #{sysContextKey} */
  private static final Pattern VAR_PATTERN = Pattern.compile("([$#])\\{([^}]+)\\}");

  @Override
  public void execute(DelegateExecution delegateExecution) {
    log.info("---------进入 API 节点 ApiTaskDelegate-----------");
    boolean init = init(delegateExecution);
    // `init` can succeed while `childAttr` is still null; in either case the node ends quietly
    // without calling the API and without raising an error.
    if (!init || childAttr == null) {
      log.warn("API 节点初始化失败，节点配置缺失，processInstanceId={}",
          delegateExecution.getProcessInstanceId());
      return;
    }

    String apiUrl = childAttr.getApiUrl();
    if (oConvertUtils.isEmpty(apiUrl)) {
      log.warn("API 节点 apiUrl 为空，跳过执行");
      return;
    }

    // The method name is upper-cased so that a lower-case setting such as "post" still matches;
    // when no method is set it defaults to GET.
    String httpMethodStr = oConvertUtils.isEmpty(childAttr.getHttpMethod()) ? "GET"
        : childAttr.getHttpMethod().toUpperCase();
    Integer timeoutCfg = childAttr.getTimeout();
    // A missing, zero or negative timeout falls back to 30000 ms.
    int timeout = (timeoutCfg == null || timeoutCfg <= 0) ? DEFAULT_TIMEOUT_MS : timeoutCfg;
    Integer retryCfg = childAttr.getRetryCount();
    // `retryCount` is the total number of attempts, not extra retries: null, negative or 0 gives 1
    // attempt, and 3 gives 3 attempts.
    int maxAttempts = Math.max(1, retryCfg == null || retryCfg < 0 ? 1 : retryCfg);

    try {
      // 1. 解析请求参数、请求头（名/值）
      JSONObject inputParams = resolveKeyValueArray(
          childAttr.getInputParams(), "name", "value", delegateExecution);
      JSONObject headersJson = resolveKeyValueArray(
          childAttr.getHeaders(), "name", "value", delegateExecution);
      String resolvedUrl = parseStringExpression(apiUrl, delegateExecution);
      String resolvedRequestBody = parseStringExpression(childAttr.getRequestBody(), delegateExecution);

      // 相对 URL 拼接系统基地址，视为内部接口调用
      if (oConvertUtils.isNotEmpty(resolvedUrl) && !resolvedUrl.startsWith("http")) {
        resolvedUrl = RestUtil.getBaseUrl() + (resolvedUrl.startsWith("/") ? resolvedUrl : "/" + resolvedUrl);
        // 未配置的认证请求头复用当前请求的认证信息
        injectInternalAuthHeaders(headersJson);
      }
      HttpHeaders httpHeaders = toHttpHeaders(headersJson);
      HttpMethod httpMethod = HttpMethod.valueOf(httpMethodStr);

      // 2. 组装请求参数/请求体（POST/PUT/PATCH 带请求体，其余方法参数走查询串）
      Object body = null;
      JSONObject urlVars = null; // 查询参数，可为空
      boolean hasBody = (HttpMethod.POST.equals(httpMethod) || HttpMethod.PUT.equals(httpMethod)
          || HttpMethod.PATCH.equals(httpMethod));
      if (hasBody) {
        // With a raw body configured, POST/PUT/PATCH sends that string and moves the key/value
        // parameters to the query string (body "{..}" plus a=1 gives ?a=1). Without one, the
        // parameters become the JSON body.
        if (oConvertUtils.isNotEmpty(resolvedRequestBody)) {
          // 配置了请求体时直接按字符串发送
          body = resolvedRequestBody;
          // 此时请求参数改走查询串
          if (!inputParams.isEmpty()) {
            urlVars = inputParams;
          }
        } else if (!inputParams.isEmpty()) {
          body = inputParams;
        }
        // JSON is set as the content type only when no Content-Type header was configured.
        if (!httpHeaders.containsKey(HttpHeaders.CONTENT_TYPE)) {
          httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        }
      } else {
        if (!inputParams.isEmpty()) {
          urlVars = inputParams;
        }
      }
      // 请求头可能含认证 token，只记录名称
      log.info("API 节点请求参数 —— method={}, url={}, headers={}, query={}, body={}",
          httpMethodStr, resolvedUrl, headersJson.keySet(), urlVars, body);

      // 3. 带重试地发起调用
      String responseBody = "";
      int responseCode = 0;
      boolean apiSuccess = false;
      Exception lastException = null;

      // Both a non-2xx status and a thrown exception use up an attempt, and attempts follow each
      // other with no delay; a 2xx clears `lastException` and leaves the loop.
      for (int attempt = 1; attempt <= maxAttempts; attempt++) {
        try {
          log.info("API 节点第 {}/{} 次发起调用，method={}，url={}",
              attempt, maxAttempts, httpMethod, resolvedUrl);
          ResponseEntity<String> response = RestUtil.request(
              resolvedUrl, httpMethod, httpHeaders, urlVars, body, String.class, timeout);
          responseCode = response.getStatusCode().value();
          responseBody = response.getBody() != null ? response.getBody() : "";
          log.info("API 节点响应 status={}，body={}", responseCode, responseBody);
          // For example a 404 is recorded as "HTTP 404 - <body>" and the next attempt is made.
          if (responseCode < 200 || responseCode >= 300) {
            lastException = new RuntimeException("HTTP " + responseCode + " - " + responseBody);
            continue;
          }
          apiSuccess = true;
          lastException = null;
          break;
        } catch (Exception ex) {
          lastException = ex;
          log.warn("API 节点第 {} 次调用异常：{}", attempt, ex.getMessage());
        }
      }

      if (!apiSuccess) {
        if (lastException != null) {
          // The last error message is saved as the process variable `apiError` before the
          // exception is rethrown to the outer catch below.
          delegateExecution.setVariable("apiError", lastException.getMessage());
          throw lastException;
        }
        throw new RuntimeException("API 节点调用失败，url=" + resolvedUrl);
      }

      // 4. 返回值映射：从响应中按字段路径提取值，写入流程变量
      applyReturnResults(childAttr.getReturnResults(), responseBody, responseCode, delegateExecution);

    } catch (Exception exception) {
      // Every failure lands here: setup errors, expression errors and the rethrown call error.
      log.error("API 节点执行异常，节点 ID=" + activityId, exception);
      super.handleException(exception);
    }
  }

  /* ==================== 数据解析辅助 ==================== */

  /**
   * 解析 [{name, value}] 数组为 JSONObject（保留插入顺序）。
   * value 内允许流程表达式 ${var} 或系统参数 #{key}。
   */
  private JSONObject resolveKeyValueArray(JSONArray array, String keyField, String valField,
                                          DelegateExecution delegateExecution) {
    // The `true` argument makes the map keep insertion order, so parameters and headers stay in
    // configuration order.
    JSONObject result = new JSONObject(true);
    if (array == null || array.isEmpty()) {
      return result;
    }
    for (int i = 0; i < array.size(); i++) {
      JSONObject row = array.getJSONObject(i);
      if (row == null) {
        continue;
      }
      String key = row.getString(keyField);
      // Rows without a name are skipped; a later row with the same name overwrites the earlier
      // value.
      if (oConvertUtils.isEmpty(key)) {
        continue;
      }
      String rawValue = row.getString(valField);
      String value = parseStringExpression(rawValue, delegateExecution);
      result.put(key, value == null ? "" : value);
    }
    return result;
  }

  /**
   * 表达式替换：
   * - `${varName}`：取流程变量
   * - `#{sysKey}`：取系统参数
   */
  private String parseStringExpression(String input, DelegateExecution delegateExecution) {
    // Empty input comes back unchanged, so a null request body stays null and is treated as "not
    // configured".
    if (oConvertUtils.isEmpty(input)) {
      return input;
    }
    Matcher matcher = VAR_PATTERN.matcher(input);
    StringBuilder sb = new StringBuilder();
    while (matcher.find()) {
      String prefix = matcher.group(1);
      // Names are trimmed and a missing value becomes "", so "/user/${ id }" with id=5 gives
      // "/user/5", and with id unset gives "/user/".
      String name = matcher.group(2).trim();
      Object value;
      if ("$".equals(prefix)) {
        value = delegateExecution.getVariable(name);
      } else {
        value = VariableParseUtil.getSystemContextValue(name);
      }
      // `quoteReplacement` makes any `$` or `\` in a variable value literal text instead of a
      // group reference.
      matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
    }
    matcher.appendTail(sb);
    return sb.toString();
  }

  /**
   * 调用平台内部接口时，把当前请求的 token、租户、应用信息透传为请求头；
   * 取不到当前请求 token 时回退到系统上下文中的 token。已配置的同名请求头不会被覆盖。
   */
  private void injectInternalAuthHeaders(JSONObject headers) {
    HttpServletRequest currentRequest = null;
    try {
      // Outside a web request thread this lookup may fail; the exception is ignored and the system
      // context is used instead.
      currentRequest = SpringContextUtils.getHttpServletRequest();
    } catch (Exception ignore) {
      // 取不到当前请求时，改用系统上下文中的 token
    }
    String token = null;
    if (currentRequest != null) {
      token = TokenUtils.getTokenByRequest(currentRequest);
      putHeaderIfAbsent(headers, "X-Tenant-Id", TokenUtils.getTenantIdByRequest(currentRequest));
      putHeaderIfAbsent(headers, "X-Low-App-ID", TokenUtils.getLowAppIdByRequest(currentRequest));
    }
    // The system token is used when the request gave no token or there was no current request at
    // all.
    if (oConvertUtils.isEmpty(token)) {
      Object systemToken = VariableParseUtil.getSystemContextValue("x-access-token");
      token = systemToken != null ? systemToken.toString() : null;
      log.info("API 节点未取到当前请求 token，已回退到临时系统 token");
    }
    putHeaderIfAbsent(headers, "X-Access-Token", token);
    // 时间戳取自系统上下文，取不到时不添加
    Object ts = VariableParseUtil.getSystemContextValue("x-timestamp");
    putHeaderIfAbsent(headers, "X-TIMESTAMP", ts == null ? null : ts.toString());
  }

  /**
   * Empty values are never added, and an existing header name is matched case-insensitively, so a
   * configured "x-access-token" blocks "X-Access-Token".
   */
  private void putHeaderIfAbsent(JSONObject headers, String key, String value) {
    if (oConvertUtils.isEmpty(value)) {
      return;
    }
    for (String existing : headers.keySet()) {
      if (existing != null && existing.equalsIgnoreCase(key)) {
        return;
      }
    }
    headers.put(key, value);
  }

  private HttpHeaders toHttpHeaders(JSONObject headersJson) {
    HttpHeaders headers = new HttpHeaders();
    if (headersJson == null || headersJson.isEmpty()) {
      return headers;
    }
    for (String name : headersJson.keySet()) {
      String value = headersJson.getString(name);
      // Empty names are skipped; a null value is sent as an empty header value.
      if (oConvertUtils.isEmpty(name)) {
        continue;
      }
      headers.add(name, value == null ? "" : value);
    }
    return headers;
  }

  /**
   * 按 returnResults 中的 field 配置（路径写法 `data.id`、`list[0].name`）
   * 从响应中提取值，写入到流程变量 variable。
   */
  private void applyReturnResults(JSONArray returnResults, String responseBody, int responseCode,
                                  DelegateExecution delegateExecution) {
    if (returnResults == null || returnResults.isEmpty()) {
      return;
    }
    Object responseRoot = null;
    // `jsonParsed` stays false both for an empty body and for a body that is not valid JSON; both
    // cases take the fallback mapping below.
    boolean jsonParsed = false;
    try {
      if (oConvertUtils.isNotEmpty(responseBody)) {
        responseRoot = JSON.parse(responseBody);
        jsonParsed = true;
      }
    } catch (Exception e) {
      // 非 JSON 响应直接当成字符串；字段名按约定从 response/status 兜底映射。
      log.warn("API 节点响应不是合法 JSON，将按约定字段名兜底映射，responseBody 长度={}",
          responseBody == null ? 0 : responseBody.length());
    }
    for (int i = 0; i < returnResults.size(); i++) {
      JSONObject item = returnResults.getJSONObject(i);
      if (item == null) {
        continue;
      }
      String field = item.getString("field");
      String variable = item.getString("variable");
      if (oConvertUtils.isEmpty(variable)) {
        continue;
      }
      Object value = null;
      if (jsonParsed) {
        // An empty field maps the whole parsed response; otherwise the value is found by the
        // dotted path.
        value = oConvertUtils.isEmpty(field) ? responseRoot : extractByPath(responseRoot, field);
      } else {
        // Without JSON, only the alias names map to something (the raw body, or the numeric
        // status); any other field produces null.
        if (oConvertUtils.isEmpty(field)
            || "response".equals(field)
            || "body".equals(field)
            || "responseBody".equals(field)) {
          value = responseBody;
        } else if ("status".equals(field) || "code".equals(field) || "responseCode".equals(field)) {
          value = responseCode;
        }
      }
      // The value is written even when null, which overwrites any existing variable of that name.
      delegateExecution.setVariable(variable, value);
      log.info("API 节点写入流程变量 {} = {}", variable, value);
    }
  }

  /**
   * 简化版路径取值：支持 `a.b[0].c`、`a.b`、`data[0]` 等写法。
   */
  @SuppressWarnings({"rawtypes"})
  private Object extractByPath(Object root, String path) {
    if (root == null || oConvertUtils.isEmpty(path)) {
      return null;
    }
    Object current = root;
    // "list[0].name" splits into "list[0]" and "name"; the first segment reads field "list" and
    // then index 0 in the bracket loop.
    String[] segments = path.split("\\.");
    for (String seg : segments) {
      if (current == null) {
        return null;
      }
      if (oConvertUtils.isEmpty(seg)) {
        continue;
      }
      // 可能带数组下标 field[idx]
      int lb = seg.indexOf('[');
      String segField = lb >= 0 ? seg.substring(0, lb) : seg;
      if (oConvertUtils.isNotEmpty(segField)) {
        if (current instanceof JSONObject) {
          current = ((JSONObject) current).get(segField);
        } else if (current instanceof Map) {
          current = ((Map) current).get(segField);
        } else if (current instanceof JSONArray || current instanceof java.util.List) {
          // 当前是数组，当前段当 index 继续下钻（如 list.0.name）
          Integer idx = tryParseInt(segField);
          current = idx == null ? null : listGet(current, idx);
        } else {
          // Asking for a field on a scalar value ends the lookup with null.
          return null;
        }
      }
      // 处理 segment 内的连串 [idx][j]
      int rb = lb;
      // Handles chained indexes within one segment, e.g. "m[1][2]" reads m, then item 1, then item
      // 2 of that.
      while (rb >= 0 && current != null) {
        int rc = seg.indexOf(']', rb);
        // An unclosed bracket stops index parsing and keeps the value reached so far.
        if (rc < 0) {
          break;
        }
        String idxStr = seg.substring(rb + 1, rc).trim();
        Integer idx = tryParseInt(idxStr);
        // A non-numeric index such as "[x]" makes the result null.
        current = idx == null ? null : listGet(current, idx);
        rb = seg.indexOf('[', rc);
      }
    }
    return current;
  }

  /**
   * An out-of-range index, or a target that is not a list, gives null instead of an exception.
   */
  private Object listGet(Object listOrArray, int index) {
    if (listOrArray instanceof JSONArray) {
      JSONArray arr = (JSONArray) listOrArray;
      return (index < 0 || index >= arr.size()) ? null : arr.get(index);
    }
    if (listOrArray instanceof java.util.List) {
      java.util.List list = (java.util.List) listOrArray;
      return (index < 0 || index >= list.size()) ? null : list.get(index);
    }
    return null;
  }

  private Integer tryParseInt(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
