/*
 * Wraps the Brave Web Search API as a LangChain4j tool. buildTools pairs a ToolSpecification,
 * which declares the query, count, country, search_lang and freshness arguments, with a
 * ToolExecutor that parses the model's JSON arguments and calls search. search validates and
 * clamps its inputs, checks a shared static Guava cache, and sends a GET request carrying the API
 * key header. simplifyResults then reduces the response to a JSON array of title/url/description
 * objects. Failures come back as a JSON string with an error field instead of a thrown exception.
 * One cache is shared by every config and is rebuilt whenever the requested TTL differs from the
 * TTL it was built with.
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

/**
 * Brave Search 联网搜索工具构建器
 * <p>
 * 将 Brave 的 Web Search API 封装成 LangChain4j 的 Tool，供 LLM 通过 Function calling 能力调用。
 * 注意：这里提供了内部的结果缓存，避免对 Brave API 的重复调用。
 * </p>
 */
@Slf4j
public class BraveSearchToolBuilder {

    /**
     * The model has to use exactly this name when it calls the tool, because it is the name
     * registered in the ToolSpecification below.
     */
    private static final String TOOL_NAME = "brave_web_search";
    /**
     * 注意提示词：
     * 1. 描述功能 + 执行时机 + 关键场景（版本、新闻、天气等）
     * 2. 强调必须先 search，而不是直接用训练数据回答
     * 3. 对中文查询给出国家参数建议
     */
    private static final String TOOL_DESC = "Search the web via Brave Search and return a JSON array of results (title, url, description). "
            + "You MUST call this tool (do NOT answer from training data alone) whenever the user asks about: "
            + "version numbers or release dates (e.g. 'latest version of X', 'when was X released'), "
            + "recent news or current events, stock prices or market data, weather, "
            + "or any information that may have changed after your training cutoff. "
            + "When in doubt about freshness, always search first. "
            + "For Chinese-language queries, set country=CN; results may include well-known Chinese platforms such as "
            + "Bilibili (哔哩哔哩), CSDN, OSChina (开源中国), 博客园, Baidu (百度), Zhihu (知乎), Toutiao (头条), etc.";

    /** 搜索结果缓存（key 为参数组合，value 为精简后的结果） */
    private static volatile Cache<String, String> searchCache;
    /** configured expire minutes for which searchCache was created */
    private static volatile int currentCacheExpireMinutes = -1;
    /** 缓存初始化锁：防止并发下重复创建 Cache 实例（极小概率但保证正确性） */
    private static final Object CACHE_LOCK = new Object();

    /**
     * Lazily builds the shared cache using double-checked locking. The volatile fields let the
     * unlocked first check see a fully built cache. A TTL of 0 or less returns null, which tells
     * the caller to skip caching. A TTL different from the last build replaces the cache and drops
     * its entries; for example, switching from 10 to 30 minutes starts from an empty cache.
     */
    private static Cache<String, String> getSearchCache(int expireMinutes) {
        if (expireMinutes <= 0) return null; // 禁用缓存
        if (searchCache == null || currentCacheExpireMinutes != expireMinutes) {
            synchronized (CACHE_LOCK) {
                // Checked again under the lock because another thread may already have built a
                // cache for this TTL while this one was waiting.
                if (searchCache == null || currentCacheExpireMinutes != expireMinutes) {
                    // Holds at most 500 entries, and each entry expires the given number of
                    // minutes after it was written, whatever reads happen in between.
                    searchCache = CacheBuilder.newBuilder()
                            .maximumSize(500)
                            .expireAfterWrite(expireMinutes, TimeUnit.MINUTES)
                            .build();
                    currentCacheExpireMinutes = expireMinutes;
                    log.info("Brave Search 结果缓存已初始化，TTL={}min", expireMinutes);
                }
            }
        }
        return searchCache;
    }

    /**
     * 构建缓存键：直接拼接完整参数组合
     */
    private static String buildCacheKey(String query, Integer count, String country, String searchLang, String freshness) {
        // Joins all five arguments with '|' and writes absent optional values as empty strings.
        // For example, query java, count 10, country CN and no language or freshness gives
        // java|10|CN||. search clamps count before the key is built, so requests for 25 and 20
        // results share one key.
        return String.join("|",
                query,
                String.valueOf(count),
                oConvertUtils.isNotEmpty(country) ? country : "",
                oConvertUtils.isNotEmpty(searchLang) ? searchLang : "",
                oConvertUtils.isNotEmpty(freshness) ? freshness : "");
    }

    /**
     * Returns an empty map when the config or its API key is missing, so no tool is offered that
     * could only ever return the API-key error. Otherwise the map holds this one spec/executor
     * pair, and the executor captures config and reads it again on every call.
     */
    public static Map<ToolSpecification, ToolExecutor> buildTools(AiRagConfigBean.BraveSearchConfig config) {
        Map<ToolSpecification, ToolExecutor> tools = new HashMap<>();
        if (config == null || oConvertUtils.isEmpty(config.getApiKey())) {
            return tools;
        }

        // ToolSpecification 描述了LLM是如何理解这个“工具”的
        ToolSpecification toolSpec = ToolSpecification.builder()
                .name(TOOL_NAME)
                .description(TOOL_DESC)
                .parameters(JsonObjectSchema.builder()
                        .addStringProperty("query", "Search query keywords. Required.")
                        .addNumberProperty("count", "Number of results to return, default 10, max 20.")
                        .addStringProperty("country", "Two-letter country code, e.g. CN for Chinese queries, US for English queries. Optional.")
                        .addStringProperty("search_lang", "Language code for search results, e.g. 'zh-hans' for Simplified Chinese, 'en' for English. Highly recommended for Chinese queries.")
                        .addStringProperty("freshness", "Filter results by published time. Use 'pd' for past day, 'pw' for past week, 'pm' for past month, 'py' for past year. Use this when the user asks about latest versions, recent news, or current events.")
                        .required("query")
                        .build())
                .build();

        // ToolExecutor 定义“如果LLM要使用这个工具，应该执行什么动作”
        ToolExecutor toolExecutor = (toolExecutionRequest, memoryId) -> {
            // arguments 是由LLM构建的一个json串，里面有我们在上面约定的parameters
            JSONObject args = JSONObject.parseObject(toolExecutionRequest.arguments());
            // When parsing yields null, every argument stays null and search answers with the
            // query-required error.
            String query = args == null ? null : args.getString("query");
            // A missing or non-positive count is replaced by the configured default inside search.
            Integer count = args == null ? null : args.getInteger("count");
            String country = args == null ? null : args.getString("country");
            String searchLang = args == null ? null : args.getString("search_lang");
            String freshness = args == null ? null : args.getString("freshness");

            // 执行真正的 HTTP 搜索调用
            return search(config, query, count, country, searchLang, freshness);
        };

        tools.put(toolSpec, toolExecutor);
        return tools;
    }

    /**
     * 直接调用 Brave Search，返回精简后的 JSON 字符串
     */
    public static String search(AiRagConfigBean.BraveSearchConfig config, String query, Integer count, String country) {
        // This overload passes null language and freshness, so those parameters are left out of
        // the URL and appear as empty fields in the cache key.
        return search(config, query, count, country, null, null);
    }

    /**
     * Checks run in a fixed order: API key, query presence, query length, count, and only then the
     * cache. Invalid input therefore never reaches the cache or the network.
     */
    public static String search(AiRagConfigBean.BraveSearchConfig config, String query, Integer count, String country, String searchLang, String freshness) {
        if (config == null || oConvertUtils.isEmpty(config.getApiKey())) {
            return "{\"error\":\"brave search api-key is empty\"}";
        }
        if (oConvertUtils.isEmpty(query)) {
            return "{\"error\":\"query is required\"}";
        }
        // 限制查询长度为 400 字符，超出部分截断
        if (query.length() > 400) {
            log.warn("Brave Search query too long ({} chars), truncated to 400", query.length());
            // Truncation happens before the cache key is built, so any two queries that share
            // their first 400 characters hit the same entry.
            query = query.substring(0, 400);
        }
        if (count == null || count <= 0) {
            // A null, zero or negative count falls back to the configured count, or to 10 when
            // none is set. For example, count -1 with a config count of 8 yields 8, while a config
            // count of 30 is still cut to 20 below.
            count = config.getCount() == null ? 10 : config.getCount();
        }
        // count 最大为 20
        if (count > 20) count = 20;

        // ---- 缓存命中检查 ----
        int cacheMinutes = config.getCacheExpireMinutes() == null ? 0 : config.getCacheExpireMinutes();
        // A null or non-positive cacheExpireMinutes makes this return null, so both the lookup and
        // the later storing are skipped.
        Cache<String, String> cache = getSearchCache(cacheMinutes);
        String cacheKey = null;
        if (cache != null) {
            cacheKey = buildCacheKey(query, count, country, searchLang, freshness);
            String cached = cache.getIfPresent(cacheKey);
            if (cached != null) {
                log.debug("Brave Search 命中缓存: key={}", cacheKey);
                return cached;
            }
        }

        try {
            // The query is added as the {q} template variable and not as a literal value, so the
            // expand step below encodes it as a variable value.
            UriComponentsBuilder ub = UriComponentsBuilder.fromHttpUrl(config.getEndpoint())
                    .queryParam("q", "{q}")
                    .queryParam("count", count);
            if (oConvertUtils.isNotEmpty(country)) {
                ub.queryParam("country", country);
            }
            if (oConvertUtils.isNotEmpty(searchLang)) {
                ub.queryParam("search_lang", searchLang);
            }
            if (oConvertUtils.isNotEmpty(freshness)) {
                ub.queryParam("freshness", freshness);
            }
            // The query is expanded as a URI variable and fully percent-encoded as UTF-8 (non-ASCII
            // text such as Chinese, and reserved characters such as '+').
            String url = ub.encode().buildAndExpand(query).toUriString();

            HttpHeaders headers = new HttpHeaders();
            // The API key is sent in this header and never appears in the URL.
            headers.set("X-Subscription-Token", config.getApiKey());
            headers.set("Accept", "application/json");
            headers.set("Accept-Encoding", "gzip");

            // The config timeout is in seconds, defaulting to 15, and is converted to milliseconds
            // here; for example, a timeout of 20 gives 20000 ms.
            int timeoutMs = (config.getTimeout() == null ? 15 : config.getTimeout()) * 1000;
            ResponseEntity<String> resp = RestUtil.request(url, HttpMethod.GET, headers, null, null, String.class, timeoutMs);
            String body = resp == null ? null : resp.getBody();
            // An empty body is reported as an error and is not cached, because this return comes
            // before the put.
            if (oConvertUtils.isEmpty(body)) {
                return "{\"error\":\"empty response from brave search\"}";
            }
            String result = simplifyResults(body);
            // 缓存结果（仅成功时缓存，避免将错误结果写入缓存）
            if (cache != null && cacheKey != null && !result.startsWith("{\"error\"")) {
                // The startsWith check only excludes results beginning with {"error"; an empty []
                // result is cached like any other.
                cache.put(cacheKey, result);
            }
            return result;
        } catch (Exception e) {
            // Any exception in the block is turned into a JSON error string, so the model always
            // receives text back. These errors never reach the cache.
            log.warn("Brave Search 调用失败: {}", e.getMessage(), e);
            JSONObject err = new JSONObject();
            err.put("error", "brave search failed: " + e.getMessage());
            return err.toJSONString();
        }
    }
    /**
     * 精简 Brave 返回结果，仅保留 title/url/description 三个字段。
     *
     * 响应结构：{"web": {"results": [{"title":..., "url":..., "description":...}, ...]}}
     */
    private static String simplifyResults(String rawBody) {
        try {
            JSONObject root = JSON.parseObject(rawBody);
            JSONObject web = root == null ? null : root.getJSONObject("web");
            JSONArray results = web == null ? null : web.getJSONArray("results");
            // A missing web node, a missing results node or an empty array all yield [].
            if (results == null || results.isEmpty()) {
                return "[]";
            }
            List<Map<String, String>> simplified = new ArrayList<>(results.size());
            for (int i = 0; i < results.size(); i++) {
                JSONObject r = results.getJSONObject(i);
                // Null entries are skipped, so the output can contain fewer items than Brave
                // returned.
                if (r == null) continue;
                // Only three fields are kept. A missing field is stored as null, and fastjson's
                // default serialization omits null map values, so that item ends up with fewer
                // keys.
                Map<String, String> item = new HashMap<>(3);
                item.put("title", r.getString("title"));
                item.put("url", r.getString("url"));
                item.put("description", r.getString("description"));
                simplified.add(item);
            }
            return JSON.toJSONString(simplified);
        } catch (Exception e) {
            // 解析失败时返回原始内容
            log.warn("Brave Search 响应解析失败，返回原始内容: {}", e.getMessage());
            // When parsing fails, the full raw body is returned, and search may cache it and pass
            // it to the model unchanged.
            return rawBody;
        }
    }
}
