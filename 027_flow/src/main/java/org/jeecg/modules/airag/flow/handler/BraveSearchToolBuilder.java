/*
 * Builds a chat-model tool for Brave web search and runs the searches it requests. buildTools
 * pairs a JSON-schema tool description with an executor lambda, which reads the model's arguments
 * and passes them to search. search trims and bounds the arguments, then checks a static Guava
 * cache shared by every caller. On a miss it sends a GET to the configured endpoint through
 * RestUtil and reduces the response to an array of title/url/description objects, caching any
 * result that is not an error. Bad configuration, empty responses and request exceptions come back
 * as JSON strings with an error field instead of being thrown.
 */
package org.jeecg.modules.airag.flow.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;
import dev.langchain4j.service.tool.ToolExecutor;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.RestUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.AiRagConfigBean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
public class BraveSearchToolBuilder {

    private static final String TOOL_NAME = "brave_web_search";

    /**
     * 工具描述，用于指导大模型拼装 query 参数。
     * 强调 query 的时效性语义：只保留关键词 + 让大模型判断关键字添加时效性标识
     */
    private static String buildToolDesc() {
        // The date is read each time the description is built, so a tool spec keeps the date from
        // when buildTools ran, not the date of each later call.
        String today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
        return "Search the web via Brave Search and return a JSON array of results (title, url, description). "
                + "Current date is " + today + " — treat this as the authoritative 'now'; do NOT rely on your training cutoff for time-sensitive queries. " 
                + "You MUST call this tool (do NOT answer from training data alone) whenever the user asks about: version numbers or release dates (e.g. 'latest version of X', 'when was X released'), " 
                + "recent news or current events, stock prices or market data, weather, or any information that may have changed after your training cutoff. " 
                + "When in doubt about freshness, always search first. " 
                + "IMPORTANT — do NOT append a year (e.g. '2024', '2025') to the query unless the user explicitly mentioned that specific year. " 
                + "For 'latest/newest/recent/最新/最近/今年/本周' style asks, leave the year OUT of the query and use the freshness parameter instead. " 
                + "For Chinese-language queries, set country=CN; results may include well-known Chinese platforms such as Bilibili (哔哩哔哩), CSDN, OSChina (开源中国), 博客园, Baidu (百度), Zhihu (知乎), Toutiao (头条), etc.";
    }

    // ========== 搜索结果缓存（Guava Cache，TTL 由配置控制） ==========
    private static volatile Cache<String, String> SEARCH_CACHE;

    /**
     * The -1 sentinel never equals a positive TTL, so the first call with caching enabled always
     * builds the cache; afterwards the field records which TTL the current cache was built with.
     */
    private static volatile int CURRENT_CACHE_EXPIRE_MINUTES = -1;

    private static final Object CACHE_LOCK = new Object();

    /**
     * 获取（或重建）搜索缓存。缓存 TTL 由 config.cacheExpireMinutes 控制。
     * expireMinutes <= 0 时返回 null（表示不启用缓存）。
     */
    private static Cache<String, String> getSearchCache(int expireMinutes) {
        // Returning null turns caching off for this call only; any cache built earlier is kept,
        // not cleared.
        if (expireMinutes <= 0) {
            return null;
        }
        // Double-checked locking on volatile fields. A TTL different from the last one replaces
        // the whole cache, so callers alternating between two TTLs keep discarding each other's
        // entries.
        if (SEARCH_CACHE == null || CURRENT_CACHE_EXPIRE_MINUTES != expireMinutes) {
            synchronized (CACHE_LOCK) {
                if (SEARCH_CACHE == null || CURRENT_CACHE_EXPIRE_MINUTES != expireMinutes) {
                    // Holds at most 500 entries; each expires a fixed time after it was written.
                    SEARCH_CACHE = CacheBuilder.newBuilder()
                            .maximumSize(500)
                            .expireAfterWrite(expireMinutes, TimeUnit.MINUTES)
                            .build();
                    CURRENT_CACHE_EXPIRE_MINUTES = expireMinutes;
                    log.info("Brave Search 结果缓存已初始化，TTL={}min", expireMinutes);
                }
            }
        }
        return SEARCH_CACHE;
    }

    private static String buildCacheKey(String query, Integer count, String country, String searchLang, String freshness) {
        // The key joins normalized values with '|', with empty strings for missing options; e.g.
        // query "java", count 10, country "CN", no language, freshness "pw" gives
        // "java|10|CN||pw".
        return String.join("|",
                query,
                String.valueOf(count),
                oConvertUtils.isNotEmpty(country) ? country : "",
                oConvertUtils.isNotEmpty(searchLang) ? searchLang : "",
                oConvertUtils.isNotEmpty(freshness) ? freshness : "");
    }

    /**
     * 构建 Brave Search 工具：Map<ToolSpecification, ToolExecutor>。
     * @param config BraveSearchConfig（含 key/count/country）。为 null 或 key 为空时返回空 Map。
     */
    public static Map<ToolSpecification, ToolExecutor> buildTools(AiRagConfigBean.BraveSearchConfig config) {
        Map<ToolSpecification, ToolExecutor> tools = new HashMap<>();
        // An empty map means the caller registers no search tool at all.
        if (config == null || oConvertUtils.isEmpty(config.getApiKey())) {
            return tools;
        }

        ToolSpecification toolSpec = ToolSpecification.builder()
                .name(TOOL_NAME)
                .description(buildToolDesc())
                .parameters(JsonObjectSchema.builder()
                        .addStringProperty("query", "Search query keywords. Required. Use the user's original wording. Do NOT append a year (e.g. '2024', '2025') unless the user explicitly asked about that specific year — for 'latest/newest/recent/最新' asks, leave the year out and use the freshness parameter instead.")
                        .addNumberProperty("count", "Number of results to return, default 10, max 20.")
                        .addStringProperty("country", "Two-letter country code, e.g. CN for Chinese queries, US for English queries. Optional.")
                        .addStringProperty("search_lang", "Language code for search results, e.g. 'zh-hans' for Simplified Chinese, 'en' for English. Highly recommended for Chinese queries.")
                        .addStringProperty("freshness",
                                "Filter results by published time. Use 'pd' for past day, 'pw' for past week, 'pm' for past month, 'py' for past year. Use this when the user asks about latest versions, recent news, or current events.")
                        .required("query")
                        .build())
                .build();

        // memoryId is ignored and the config is captured by the lambda. If the argument string
        // parses to null, every value is null and search answers with the "query is required"
        // error.
        ToolExecutor toolExecutor = (toolExecutionRequest, memoryId) -> {
            JSONObject args = JSONObject.parseObject(toolExecutionRequest.arguments());
            String query = args == null ? null : args.getString("query");
            Integer count = args == null ? null : args.getInteger("count");
            String country = args == null ? null : args.getString("country");
            String searchLang = args == null ? null : args.getString("search_lang");
            String freshness = args == null ? null : args.getString("freshness");
            return search(config, query, count, country, searchLang, freshness);
        };
        tools.put(toolSpec, toolExecutor);
        return tools;
    }

    /**
     * 执行 Brave Search 并返回格式化后的结果（JSON 字符串）。
     */
    public static String search(AiRagConfigBean.BraveSearchConfig config, String query, Integer count, String country) {
        // Overload without language and freshness filters; it shares the cache with full calls
        // whose filters are empty.
        return search(config, query, count, country, null, null);
    }

    public static String search(AiRagConfigBean.BraveSearchConfig config, String query, Integer count, String country, String searchLang, String freshness) {
        if (config == null || oConvertUtils.isEmpty(config.getApiKey())) {
            return "{\"error\":\"brave search api-key is empty\"}";
        }
        if (oConvertUtils.isEmpty(query)) {
            return "{\"error\":\"query is required\"}";
        }
        // query 超过 400 字符时截断
        if (query.length() > 400) {
            log.warn("Brave Search query too long ({} chars), truncated to 400", query.length());
            query = query.substring(0, 400);
        }
        // 参数归一
        if (count == null || count <= 0) {
            count = config.getCount() == null ? 10 : config.getCount();
        }
        // count 上限为 20
        if (count > 20) {
            count = 20;
        }

        // 缓存命中检查（cacheExpireMinutes <= 0 则禁用缓存）
        int cacheMinutes = config.getCacheExpireMinutes() == null ? 0 : config.getCacheExpireMinutes();
        Cache<String, String> cache = getSearchCache(cacheMinutes);
        String cacheKey = null;
        if (cache != null) {
            // The key is built after truncation and clamping, so requests that normalize to the
            // same values share one entry.
            cacheKey = buildCacheKey(query, count, country, searchLang, freshness);
            String cached = cache.getIfPresent(cacheKey);
            if (cached != null) {
                log.debug("Brave Search 命中缓存: key={}", cacheKey);
                return cached;
            }
        }

        try {
            // The query goes in as the URI variable {q}, so encode() does not treat its characters
            // as template syntax and buildAndExpand encodes the value strictly.
            UriComponentsBuilder ub = UriComponentsBuilder.fromUriString(config.getEndpoint())
                    .queryParam("q", "{q}")
                    .queryParam("count", count);
            if (oConvertUtils.isNotEmpty(country)) {
                ub.queryParam("country", country);
            }
            if (oConvertUtils.isNotEmpty(searchLang)) {
                ub.queryParam("search_lang", searchLang);
            }
            // freshness 用于按发布时间过滤：pd/pw/pm/py（天/周/月/年）
            if (oConvertUtils.isNotEmpty(freshness)) {
                ub.queryParam("freshness", freshness);
            }
            // The query is expanded as a URI variable and fully percent-encoded as UTF-8 (non-ASCII
            // text such as Chinese, and reserved characters such as '+').
            String url = ub.encode().buildAndExpand(query).toUriString();

            HttpHeaders headers = new HttpHeaders();
            // Brave authenticates with the subscription token header; the API key is already known
            // to be non-empty here.
            headers.set("X-Subscription-Token", config.getApiKey());
            headers.set("Accept", "application/json");
            headers.set("Accept-Encoding", "gzip");

            // timeout 配置单位为秒
            int timeoutMs = (config.getTimeout() == null ? 15 : config.getTimeout()) * 1000;
            ResponseEntity<String> resp = RestUtil.request(url, HttpMethod.GET, headers, null, null, String.class, timeoutMs);
            String body = resp == null ? null : resp.getBody();
            // A null response or empty body returns an error without touching the cache.
            if (oConvertUtils.isEmpty(body)) {
                return "{\"error\":\"empty response from brave search\"}";
            }
            // 简化返回结果，错误结果不缓存
            String result = simplifyResults(body);
            // Only strings starting with the error prefix are left out of the cache, so "[]"
            // results and raw bodies returned when parsing fails are cached like normal results.
            if (cache != null && cacheKey != null && !result.startsWith("{\"error\"")) {
                cache.put(cacheKey, result);
            }
            return result;
        } catch (Exception e) {
            // Building the error through JSONObject escapes quotes in the exception message, so
            // the returned string stays valid JSON.
            log.warn("Brave Search 调用失败: {}", e.getMessage(), e);
            JSONObject err = new JSONObject();
            err.put("error", "brave search failed: " + e.getMessage());
            return err.toJSONString();
        }
    }

    /**
     * 解析 Brave 返回的完整 JSON，提取 web.results 精简为 [{title,url,description}] 数组。
     */
    private static String simplifyResults(String rawBody) {
        try {
            JSONObject root = JSON.parseObject(rawBody);
            JSONObject web = root == null ? null : root.getJSONObject("web");
            JSONArray results = web == null ? null : web.getJSONArray("results");
            // A response without web.results, or with an empty array, yields "[]" rather than an
            // error.
            if (results == null || results.isEmpty()) {
                return "[]";
            }
            List<Map<String, String>> simplified = new ArrayList<>(results.size());
            for (int i = 0; i < results.size(); i++) {
                JSONObject hit = results.getJSONObject(i);
                if (hit == null) {
                    continue;
                }
                // Only these three fields are kept; a field missing from a hit is stored as null.
                Map<String, String> item = new HashMap<>(3);
                item.put("title", hit.getString("title"));
                item.put("url", hit.getString("url"));
                item.put("description", hit.getString("description"));
                simplified.add(item);
            }
            return JSON.toJSONString(simplified);
        } catch (Exception e) {
            // 解析失败时返回原文
            log.warn("Brave Search 响应解析失败，返回原始内容: {}", e.getMessage());
            // On parse failure the unmodified body is returned, so callers can receive text that
            // is not in the simplified shape.
            return rawBody;
        }
    }
}
