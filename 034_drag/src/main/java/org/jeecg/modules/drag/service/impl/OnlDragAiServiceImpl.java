/*
 * Runs AI-assisted chart, SQL and big-screen page flows and streams their progress to the browser
 * as Server-Sent Events. Each streaming method creates an emitter and request id on the HTTP
 * thread, captures the token, base URL and user details, and starts a per-request heartbeat. It
 * then does the work on a shared bounded thread pool, sending "start", "thinking", "data",
 * "complete" or "error" events. Two AtomicBoolean flags, shared by the worker, the heartbeat and
 * the emitter callbacks, stop heartbeats and suppress further writes once a stream ends. Screen
 * generation and modification also record their progress in a static map keyed by request id, so a
 * client that lost the stream can poll getScreenTaskStatus; a daemon timer evicts finished
 * entries.
 */
package org.jeecg.modules.drag.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.ssl.SSLContexts;
import org.jeecg.modules.drag.ai.bigscreen.service.BigScreenAiIncompleteException;
import org.jeecg.modules.drag.ai.bigscreen.service.BigScreenNoChangeException;
import org.jeecg.modules.drag.ai.bigscreen.service.IOnlDragBigScreenAiService;
import org.jeecg.modules.drag.ai.bigscreen.skill.context.OnlDragBigScreenSkillContext;
import org.jeecg.modules.drag.ai.bigscreen.vo.ChatMsg;
import org.jeecg.modules.drag.config.dynamicdb.OnlDragDynamicDbUtil;
import org.jeecg.modules.drag.constant.ApiConstants;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragAiService;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.util.AiUtil;
import org.jeecg.modules.drag.util.DataSetUtil;
import org.jeecg.modules.drag.util.DragLocalCache;
import org.jeecg.modules.drag.util.IdGenerator;
import org.jeecg.modules.drag.util.SpringContextUtils;
import org.jeecg.modules.drag.util.TokenHelper;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.drag.util.sql.DbMetaSql;
import org.jeecg.modules.jmreport.ai.conf.JimuAiConfigBean;
import org.jeecg.modules.jmreport.ai.service.IJimuAiAssistantService;
import org.jeecg.modules.jmreport.ai.tablemeta.service.IC2bTableMetaService;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Slf4j
@Service("onlDragAiServiceImpl")
public class OnlDragAiServiceImpl implements IOnlDragAiService {

    /**
     * Resolves a DataSource by dbId and runs the table-listing query in generateSqlFromPrompt when
     * no guessed table name survives the existence check.
     */
    @Autowired
    private OnlDragDynamicDbUtil onlDragDynamicDbUtil;

    /**
     * Used only by translateDictMapping, which runs the dictionary lookup query through parseSql
     * against the caller's dbId.
     */
    @Autowired
    IOnlDragDatasetHeadService onlDragDatasetHeadService;

    /**
     * Loads and persists pages. Screen flows call getById after AI generation to confirm the page
     * was stored and to read its name for the result event.
     */
    @Lazy
    @Autowired
    IOnlDragPageService onlDragPageService;

    @Autowired
    JimuAiConfigBean jimuAiConfigBean;

    /**
     * Backs callAiAssistant. Its isConfigured check gates the chart and SQL flows, while the
     * big-screen flows check bigScreenAiService instead.
     */
    @Lazy
    @Autowired
    IJimuAiAssistantService jimuAiAssistantService;

    /** AI 大屏生成/修改/讨论服务 */
    @Autowired
    private IOnlDragBigScreenAiService bigScreenAiService;

    /**
     * The field has the same name as its interface type, so calls written as
     * IC2bTableMetaService.guessTableNames(...) go through this injected instance, not through a
     * static method.
     */
    @Autowired
    IC2bTableMetaService IC2bTableMetaService;

    /** 后台异步任务取不到当前 HTTP 请求时的兜底 token 客户端 */
    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;

    /** 单个用户每日 AI 调用上限 */
    private static final int MAX_AI_CALLS_PER_DAY = 50;
    /** AI 调用计数锁 */
    private static final Object callCountLock = new Object();

    @Autowired
    DragLocalCache localCache;


    /** 不可见字符，用于清洗 AI 返回内容 */
    private static final String INVISIBLE_CHARS = "[\\u3000\\u00A0\\u200B\\u200C\\u200D\\u200E\\u200F\\u202F\\u2060\\uFEFF]";

    /**
     * Given in seconds and used as both the initial delay and the period, so the first comment
     * frame goes out 10 s after a stream opens and then every 10 s.
     */
    private static final long HEARTBEAT_INTERVAL = 10;

    /**
     * 异步大屏任务的中间状态缓存。SSE 连接断开后前端可通过 getScreenTaskStatus 轮询此缓存获取进度/结果。
     * value: JSON { status:"running|completed|failed", message, pageId, name, _ts }
     */
    private static final ConcurrentHashMap<String, JSONObject> taskStates = new ConcurrentHashMap<>();

    /** 更新任务状态；非 running 状态记录结束时间戳，供过期清理 */
    private static void updateTaskState(String requestId, String status, String message, String pageId, String name) {
        // The entry is created on the first update for a request id and then changed in place, so
        // any reader holding the same JSONObject sees later writes.
        JSONObject state = taskStates.computeIfAbsent(requestId, k -> new JSONObject());
        state.put("status", status);
        state.put("message", message);
        // A null pageId or name leaves the earlier value untouched. Running updates, which pass
        // null, never clear a pageId that was already stored.
        if (pageId != null) {
            state.put("pageId", pageId);
        }
        if (name != null) {
            state.put("name", name);
        }
        // Only terminal statuses get a timestamp. A running entry has no _ts, so the cleaner never
        // evicts it, and any entry only ages out after it reaches completed or failed.
        if (!"running".equals(status)) {
            state.put("_ts", System.currentTimeMillis());
        }
    }

    /**
     * SSE 异步任务执行线程池，避免每次请求 new Thread。
     */
    private final java.util.concurrent.ExecutorService taskExecutor =
            new java.util.concurrent.ThreadPoolExecutor(
                    5, 10, 60L, java.util.concurrent.TimeUnit.SECONDS,
                    new java.util.concurrent.LinkedBlockingQueue<>(100));
    /** RestTemplate 线程安全，复用单例 */
    private static final RestTemplate restTemplate;

    static {
        // 过期清理器：每 5 分钟清理一次已结束超过 10 分钟的条目
        java.util.concurrent.ScheduledExecutorService cleaner =
                java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                    // A daemon thread, so this scheduler, created once when the class loads, does
                    // not keep the JVM alive at shutdown.
                    Thread t = new Thread(r, "screen-task-cache-cleaner");
                    t.setDaemon(true);
                    return t;
                });
        // The first sweep runs 5 minutes after class load and then every 5 minutes. An entry that
        // finished at minute 1 is 9 minutes old at the minute-10 sweep and is kept; at minute 15
        // it is 14 minutes old and is removed. A finished entry therefore lives between 10 and
        // about 15 minutes.
        cleaner.scheduleAtFixedRate(() -> {
            long now = System.currentTimeMillis();
            // Entries still running, which carry no _ts, always return false here and survive
            // every sweep.
            taskStates.entrySet().removeIf(e -> {
                Long ts = e.getValue().getLong("_ts");
                return ts != null && now - ts > 10 * 60 * 1000L;
            });
        }, 5, 5, java.util.concurrent.TimeUnit.MINUTES);

        // 连接请求超时 60 秒
        int connectTimeout = 60000;

        //创建HttpComponentsClientHttpRequestFactory
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        // Every https call made through restTemplate uses the pooled client from getHttpsClient.
        // The factory's connection-request timeout of 60000 ms limits how long a call waits to
        // lease a pooled connection; it does not limit the time spent reading the response.
        HttpClient httpClient = getHttpsClient();
        requestFactory.setHttpClient(httpClient);
        requestFactory.setConnectionRequestTimeout(connectTimeout);
        //创建RestTemplate
        restTemplate = new RestTemplate(requestFactory);
        // The form converter is appended at the end of the converter list, so Map bodies such as
        // the one in postToAi can be written when they are sent as form content.
        FormHttpMessageConverter fastConverter = new FormHttpMessageConverter();
        restTemplate.getMessageConverters().add(fastConverter);
        // In RestTemplate's default list, index 1 holds the String converter, whose default
        // charset is ISO-8859-1. Replacing it makes String request and response bodies use UTF-8,
        // so replies containing Chinese text are decoded correctly.
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
    }

    /**
     * 创建 https 客户端
     */
    public static CloseableHttpClient getHttpsClient() {
        // Passing a null KeyStore and a null trust strategy makes the builder fall back to the
        // JVM's default trust managers, as the existing comment describes, with no extra
        // acceptance rule added.
        SSLContext sslContext = null;
        try {
            // 使用系统默认信任库校验证书
            sslContext = SSLContexts.custom()
                    .loadTrustMaterial((KeyStore) null, null).build();
        } catch (KeyManagementException | KeyStoreException | NoSuchAlgorithmException e) {
            e.getStackTrace();
        }


        // The socket factory is registered on the pooling connection manager, so each https
        // connection leased from the pool is opened with this SSL context.
        SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext);
        CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                        .setSSLSocketFactory(sslConnectionSocketFactory)
                        .build())
                .build();
        return httpClient;
    }

    /**
     * Chooses a path by type when dbId is set. "sql" asks the AI to build SQL and a dictionary
     * mapping. "QUERY_SQL" treats content as already holding SQL. Any other type only emits a
     * thinking event. Without dbId, the chart is generated from the raw content alone. type is
     * only dereferenced when dbId is non-empty, and the chart prompt runs in every case.
     */
    @Override
    public SseEmitter generateChartSse(String content, String dbId, String fileId, String type, HttpServletRequest request) {
        // 创建SseEmitter，设置超时时间为30分钟
        SseEmitter emitter = new SseEmitter(60 * 1000 * 30L);
        // 生成唯一请求ID
        String requestId = IdGenerator.generateId();
        log.info("开始AI流程调用，请求ID: {}, content: {}, fileId: {},type: {}", requestId, content, fileId, type);
        // 从请求上下文中提取token
        String token = getAccessToken(request);
        // 从请求对象中提取 baseUrl
        String baseUrl = AiUtil.getBaseUrl(request);
        // 捕获ServletRequestAttributes以便在异步线程中使用
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // 用于标记是否继续运行的标志
        AtomicBoolean isRunning = new AtomicBoolean(true);
        // isRunning only controls the heartbeat and progress sends. isCompleted records that a
        // terminal event was sent or the emitter closed, and sendError skips its work once it is
        // true.
        AtomicBoolean isCompleted = new AtomicBoolean(false);
        // Must run on the HTTP thread before the emitter is returned, because it reads the current
        // response from RequestContextHolder and can only set headers while the response is
        // uncommitted.
        disableResponseBuffering();
        // 启动心跳线程
        ScheduledExecutorService heartbeatExecutor = startHeartbeat(emitter, requestId, isRunning, isCompleted);
        // 复用已有线程池执行异步任务
        taskExecutor.execute(() -> {
            // 在异步线程中恢复请求属性
            runWithRequestAttributes(requestAttributes, () -> {
                try {
                    // 发送start事件
                    sendSseEvent(emitter, requestId, "start", "需求分析处理中...");
                    // 使用原始content作为AI调用参数
                    String aiContent = content;
                    // sql and dictMapping stay "" when no SQL path runs, and both values end up in
                    // the complete event.
                    String sql = "";
                    String dictMapping = "";
                    final Map<String, Object> parsedData = new HashMap<>();
                    // An empty dbId skips SQL generation and dictionary translation entirely, so
                    // the AI only sees the user's text.
                    if (ValueUtil.isNotEmpty(dbId)) {
                        if (type.equalsIgnoreCase("sql")) {
                            // 使用抽取的方法生成SQL
                            sql = generateSqlFromPrompt(content, dbId, emitter, requestId, token, baseUrl);
                            // 生成字典翻译映射（非核心流程，失败不影响图表生成）
                            try {
                                // The mapping is built from the generated SQL. Any exception is
                                // only logged, leaving dictMapping as "" so chart generation still
                                // continues.
                                dictMapping = translateDictMapping(sql, dbId, token, baseUrl);
                            } catch (Exception dictEx) {
                                log.warn("字典翻译失败，不影响图表生成，sql: {}, error: {}", sql, dictEx.getMessage());
                            }
                            Map<String, Object> params = new HashMap<>();
                            // An empty SQL, for example when no table could be matched, produces a
                            // thinking event with success false followed by an error event.
                            // sendError marks isCompleted and completes the emitter.
                            if (ValueUtil.isNotEmpty(sql)) {
                                // 发送SQL生成结果事件
                                params.put("sql", sql);
                                params.put("thinking", "根据需求获取到SQL语句：");
                                params.put("success", true);
                                sendSseEvent(emitter, requestId, "thinking", params);
                            } else {
                                String errorMsg = "根据需求生成SQL语句失败，可能是数据库不存在或者没有权限访问。";
                                params.put("thinking", errorMsg);
                                params.put("success", false);
                                sendSseEvent(emitter, requestId, "thinking", params);
                                // 发送异常错误事件
                                SQLException e = new SQLException(errorMsg);
                                sendError(emitter, requestId, e, isCompleted);

                            }
                        } else if (type.equalsIgnoreCase("QUERY_SQL")) {
                            // 生成字典翻译映射（非核心流程，失败不影响图表生成）
                            try {
                                // In this mode the whole content string, including any descriptive
                                // text, goes to dictionary translation, and only afterwards is the
                                // SQL extracted from it.
                                dictMapping = translateDictMapping(content, dbId, token, baseUrl);
                            } catch (Exception dictEx) {
                                log.warn("字典翻译失败，不影响图表生成，error: {}", dictEx.getMessage());
                            }
                            // 从 content 中提取 SQL 语句传给 AI 生成图表配置
                            sql = extractSelectStatement(content);
                            // The extracted statement is appended to the original text as a
                            // labelled line. For example, "统计销量 SELECT a FROM t" becomes that same
                            // text followed by a newline, the label, and "SELECT a FROM t".
                            if (ValueUtil.isNotEmpty(sql)) {
                                aiContent = content + "\n[SQL查询语句]：" + sql;
                            }
                        } else {
                            // Reached with dbId set but a type that is neither "sql" nor
                            // "QUERY_SQL"; no SQL is generated and sql stays "".
                            sendSseEvent(emitter, requestId, "thinking", "解析完成SQL完成");
                        }
                    }
                    sendSseEvent(emitter, requestId, "thinking", "正在分析生成图表");
                    // 调用AI生成图表
                    Object aiResponse = null;
                    try {
                        // Any failure here, including the not-configured exception thrown by
                        // callAiAssistant, is only logged. aiResponse stays null, and
                        // sendResultAndComplete turns null into an "error" event.
                        aiResponse = callAiAssistant(aiContent, "generateChart", token, baseUrl);
                        log.info("生成图表组件 Ai返回结果：{}", aiResponse.toString());
                    } catch (Exception e) {
                        log.error("生成图表组件 Ai返回报错结果：{}", e.getMessage());
                    }
                    // 发送结果并完成
                    sendResultAndComplete(emitter, requestId, aiResponse, sql, dictMapping, isCompleted);

                } catch (Exception e) {
                    // sendError does nothing if a terminal event was already sent, so an exception
                    // raised after completion only reaches the log.
                    log.error("AI流程处理异常，请求ID: " + requestId, e);
                    sendError(emitter, requestId, e, isCompleted);
                } finally {
                    // 停止运行标志
                    isRunning.set(false);
                    // 关闭心跳线程池
                    heartbeatExecutor.shutdown();
                }
            });
        });
        // 设置SseEmitter回调，使用抽取的方法
        registerEmitterCallbacks(emitter, requestId, isRunning, isCompleted, heartbeatExecutor);
        // 返回SseEmitter对象
        return emitter;
    }

    /**
     * Appends the component type to the user's request and runs the updateOption prompt once.
     * There is no SQL step, so the complete event carries null sql and null dictMapping.
     */
    @Override
    public SseEmitter updateChartOptSse(String content, String component, HttpServletRequest request) {
        // 创建SseEmitter，设置超时时间为30分钟
        SseEmitter emitter = new SseEmitter(60 * 1000 * 30L);
        // 生成唯一请求ID
        String requestId = IdGenerator.generateId();
        log.info("开始更新图表AI流程调用，请求ID: {}, content: {}, component: {}", requestId, content, component);
        // 从请求上下文中提取token
        String token = getAccessToken(request);
        // 从请求对象中提取 baseUrl
        String baseUrl = AiUtil.getBaseUrl(request);

        // 捕获ServletRequestAttributes以便在异步线程中使用
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

        // 用于标记是否继续运行的标志
        AtomicBoolean isRunning = new AtomicBoolean(true);
        AtomicBoolean isCompleted = new AtomicBoolean(false);
        // Reassigning content makes it no longer effectively final, which is why a copy is taken
        // below for use inside the lambda.
        content = content + " 请根据组件类型" + component + "进行优化";
        disableResponseBuffering();

        // 启动心跳线程
        ScheduledExecutorService heartbeatExecutor = startHeartbeat(emitter, requestId, isRunning, isCompleted);
        // Lambdas can only capture effectively final locals, so the worker uses this copy of the
        // rewritten content.
        String finalContent = content;
        // 复用已有线程池执行异步任务
        taskExecutor.execute(() -> {
            // 在异步线程中恢复请求属性
            runWithRequestAttributes(requestAttributes, () -> {
                try {
                    // 发送start事件
                    sendSseEvent(emitter, requestId, "start", "需求分析处理中...");
                    Object aiResponse = null;
                    try {
                         // Runs with the updateOption prompt file. A failure is only logged,
                         // leaving aiResponse null.
                         aiResponse = callAiAssistant(finalContent, "updateOption", token, baseUrl);
                        log.info("更新图表配置 Ai返回结果：{}", aiResponse);
                    } catch (Exception e) {
                        log.error("更新图表配置 Ai返回报错结果：{}", e.getMessage());
                    }
                    // Echoes the AI reply inside the thinking text before the data event that
                    // carries the same object.
                    sendSseEvent(emitter, requestId, "thinking", "解析完成，要修改的配置"+aiResponse.toString());
                    // 发送结果并完成
                    sendResultAndComplete(emitter,requestId, aiResponse,null,null,isCompleted);

                } catch (Exception e) {
                    log.error("AI流程处理异常，请求ID: " + requestId, e);
                    sendError(emitter, requestId, e, isCompleted);
                } finally {
                    // 停止运行标志
                    isRunning.set(false);
                    // 关闭心跳线程池
                    heartbeatExecutor.shutdown();
                }
            });
        });
        // 设置SseEmitter回调，使用抽取的方法
        registerEmitterCallbacks(emitter, requestId, isRunning, isCompleted, heartbeatExecutor);
        // 返回SseEmitter对象
        return emitter;
    }

    /**
     * Streams only SQL generation. The complete event reports success true even when
     * generateSqlFromPrompt returns "" because no table matched.
     */
    @Override
    public SseEmitter generateSqlSse(String content, String dbId, HttpServletRequest request) {
        // 创建SseEmitter，设置超时时间为30分钟
        SseEmitter emitter = new SseEmitter(60 * 1000 * 30L);
        // 生成唯一请求ID
        String requestId = IdGenerator.generateId();
        log.info("开始更新图表AI流程调用，请求ID: {}, content: {}, dbId: {}", requestId, content, dbId);
        // 从请求上下文中提取token
        String token = getAccessToken(request);
        // 从请求对象中提取 baseUrl
        String baseUrl = AiUtil.getBaseUrl(request);
        // 捕获ServletRequestAttributes以便在异步线程中使用
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

        // 用于标记是否继续运行的标志
        AtomicBoolean isRunning = new AtomicBoolean(true);
        AtomicBoolean isCompleted = new AtomicBoolean(false);
        disableResponseBuffering();

        // 启动心跳线程
        ScheduledExecutorService heartbeatExecutor = startHeartbeat(emitter, requestId, isRunning, isCompleted);
        // 复用已有线程池执行异步任务
        taskExecutor.execute(() -> {
            // 在异步线程中恢复请求属性
            runWithRequestAttributes(requestAttributes, () -> {
                try {
                    // 发送start事件
                    sendSseEvent(emitter, requestId, "start", "需求分析处理中...");
                    // 使用公共方法生成SQL
                    String sql = generateSqlFromPrompt(content, dbId, emitter, requestId, token, baseUrl);
                    // The thinking event repeats the SQL as plain text; the structured copy is
                    // sent in the complete event below.
                    sendSseEvent(emitter, requestId, "thinking", "解析完成，生成SQL:"+sql);
                    // 发送完成事件
                    Map<String, Object> completeData = new HashMap<>();
                    completeData.put("sql", sql);
                    completeData.put("message", "AI流程处理完成");
                    completeData.put("success", true);
                    sendSseEvent(emitter, requestId, "complete", completeData);
                    // 标记完成并关闭连接
                    isCompleted.set(true);
                    emitter.complete();

                } catch (Exception e) {
                    log.error("AI流程处理异常，请求ID: " + requestId, e);
                    sendError(emitter, requestId, e, isCompleted);
                } finally {
                    // 停止运行标志
                    isRunning.set(false);
                    // 关闭心跳线程池
                    heartbeatExecutor.shutdown();
                }
            });
        });
        // 设置SseEmitter回调，使用抽取的方法
        registerEmitterCallbacks(emitter, requestId, isRunning, isCompleted, heartbeatExecutor);
        // 返回SseEmitter对象
        return emitter;
    }

    // ==================== AI 生成大屏（SSE） ====================

    @Override
    public OnlDragPage generateScreen(String prompt, HttpServletRequest request) {
        // A synchronous variant of generateScreenSse. It differs in one main way: any AI failure,
        // or a page id that cannot be loaded, falls back to a built-in template instead of
        // reporting an error.
        if (ValueUtil.isEmpty(prompt)) {
            throw new OnlDragException("请输入大屏需求描述");
        }
        // 优先走 AI 大模型生成
        if (bigScreenAiService.isConfigured()) {
            try {
                String token = getAccessToken(request);
                String baseUrl = request.getScheme() + "://" + request.getServerName()
                        + ":" + request.getServerPort() + request.getContextPath();
                // A null progress callback is passed because no stream exists to report to in this
                // blocking call.
                String pageId = bigScreenAiService.generateBigScreen(prompt, token, baseUrl, null);
                if (ValueUtil.isNotEmpty(pageId)) {
                    // The page is re-read to confirm it was stored. A null result falls through to
                    // the template path like an exception would.
                    OnlDragPage created = onlDragPageService.getById(pageId);
                    if (created != null) {
                        return created; // 已由 AI 生成并落库，直接返回
                    }
                }
            } catch (Exception e) {
                log.warn("AI生成大屏失败，回退到模板兜底, prompt={}, err={}", prompt, e.getMessage());
            }
        } else {
            log.info("未配置AI模型，AI生成大屏使用内置模板兜底");
        }
        // 兜底：未配置 AI 模型或 AI 生成失败时，使用内置模板作为成品兜底
        OnlDragPage page = buildTemplatePage(prompt);
        savePageForRequest(page, request);
        return page;
    }

    @Override
    public SseEmitter generateScreenSse(String prompt, HttpServletRequest request) {
        // Ten-minute emitter timeout, shorter than the chart flows' thirty minutes. The worker
        // never restores request attributes, so everything it needs from the request is captured
        // before execute.
        SseEmitter emitter = new SseEmitter(10 * 60 * 1000L);
        String requestId = IdGenerator.generateId();
        // 在 HTTP 线程提前解析，避免异步线程取不到请求信息
        String lowAppId = TokenHelper.resolveOrgCode(request);
        String tenantId = TokenHelper.resolveUser(request);
        // 提前捕获登录用户名，供异步线程使用
        String username = onlDragTokenClient != null ? onlDragTokenClient.getUsername(request) : null;
        // 提前捕获 token 与 baseUrl，供异步线程执行 AI 大屏生成
        String token = getAccessToken(request);
        String baseUrl = request.getScheme() + "://" + request.getServerName()
                + ":" + request.getServerPort() + request.getContextPath();

        AtomicBoolean isRunning = new AtomicBoolean(true);
        AtomicBoolean isCompleted = new AtomicBoolean(false);
        disableResponseBuffering();
        ScheduledExecutorService heartbeatExecutor = startHeartbeat(emitter, requestId, isRunning, isCompleted);

        taskExecutor.execute(() -> {
            try {
                // Validation runs inside the worker so the error reaches the client through the
                // stream and is also recorded for polling.
                if (ValueUtil.isEmpty(prompt)) {
                    sendError(emitter, requestId, new OnlDragException("请输入大屏需求描述"), isCompleted);
                    updateTaskState(requestId, "failed", "请输入大屏需求描述", null, null);
                    return;
                }
                // 异步线程设置登录人信息
                OnlDragBigScreenSkillContext.setUserInfo(username, tenantId);
                sendSseEvent(emitter, requestId, "thinking", "正在分析需求…");
                // The first updateTaskState call creates the entry, so a poll made before this
                // point returns null.
                updateTaskState(requestId, "running", "正在分析需求…", null, null);

                // ===== AI 大屏生成 =====
                String pageId = null;
                String pageName = null;
                boolean aiConfigured = bigScreenAiService.isConfigured();
                if (aiConfigured) {
                    sendSseEvent(emitter, requestId, "thinking", "正在调用AI大模型设计大屏…");
                    updateTaskState(requestId, "running", "正在调用AI大模型设计大屏…", null, null);
                    try {
                        // Each progress message is written to the task state first, so polling
                        // sees it even after the client disconnects. The SSE send is attempted
                        // only while the stream is open, and its failure is swallowed so the AI
                        // call keeps running.
                        pageId = bigScreenAiService.generateBigScreen(prompt, token, baseUrl, msg -> {
                            // 每个进度都先写入 taskState，确保前端轮询能拿到最新进度
                            updateTaskState(requestId, "running", msg, null, null);
                            if (isRunning.get() && !isCompleted.get()) {
                                try {
                                    sendSseEvent(emitter, requestId, "thinking", msg);
                                } catch (Exception ignore) {
                                    log.debug("AI生成大屏：SSE发送失败(客户端可能已断开)，AI任务继续执行，请求ID: {}", requestId);
                                }
                            }
                        });
                        if (ValueUtil.isNotEmpty(pageId)) {
                            OnlDragPage created = onlDragPageService.getById(pageId);
                            // The page is re-read only to obtain its stored name for the result; a
                            // missing row leaves pageName null.
                            pageName = created != null ? created.getName() : null;
                        }
                    } catch (Exception e) {
                        // 已配置 AI 时生成失败必须明确报错，不回退内置模板；错误转为业务友好文案
                        String friendly;
                        // Checked in order: the two business exceptions pass their message through
                        // as is. Otherwise, a message containing "Conversion from JSON" maps to
                        // the truncation hint, and one containing 401 or unauthorized maps to the
                        // key hint. Anything else gets the generic retry text.
                        if (e instanceof BigScreenAiIncompleteException) {
                            friendly = e.getMessage(); // 已是业务错误文案
                        } else if (e instanceof BigScreenNoChangeException) {
                            friendly = e.getMessage();
                        } else if (e.getMessage() != null && e.getMessage().contains("Conversion from JSON")) {
                            // AI 输出内容被截断
                            friendly = "AI 输出内容超出长度限制被截断，导致生成失败。请在配置文件中增大 jeecg.jmreport.ai.max-tokens（建议 16384 或更大），然后重试。";
                        } else if (e.getMessage() != null && (e.getMessage().contains("401") || e.getMessage().toLowerCase().contains("unauthorized"))) {
                            // AI 密钥无效/过期
                            friendly = "AI 密钥无效或已过期（HTTP 401），请检查 application.yml 中的 jeecg.jmreport.ai.api-key 配置。";
                        } else {
                            friendly = "AI 生成大屏未完成，请稍后重试，或换一种更具体的需求描述。";
                        }
                        // 先将最终状态写入 taskState（保证轮询可见），再尝试 SSE 推送
                        updateTaskState(requestId, "failed", friendly, null, null);
                        // 仅在连接仍有效时才发错误事件
                        if (!isCompleted.get() && !isClientDisconnect(e)) {
                            log.warn("AI生成大屏失败(已配置AI，不回退模板), prompt={}, err={}", prompt, e.getMessage());
                            sendError(emitter, requestId, new OnlDragException(friendly), isCompleted);
                        } else {
                            log.info("AI生成大屏：客户端已断开或连接已结束，跳过错误推送，请求ID: {}", requestId);
                        }
                        return;
                    }
                    // AI 返回空且无异常：同样不回退模板
                    if (ValueUtil.isEmpty(pageId)) {
                        String msg = "AI 生成大屏未完成，请稍后重试，或换一种更具体的需求描述。";
                        updateTaskState(requestId, "failed", msg, null, null);
                        sendError(emitter, requestId, new OnlDragException(msg), isCompleted);
                        return;
                    }
                }

                // ===== 兜底：AI 未配置时使用内置模板 =====
                boolean usedTemplate = false;
                // pageId can only be empty here when AI is not configured, since every
                // configured-path failure returns above.
                if (ValueUtil.isEmpty(pageId)) {
                    sendSseEvent(emitter, requestId, "thinking", "AI未配置，使用内置模板生成…");
                    OnlDragPage page = buildTemplatePage(prompt);
                    // Uses the org code and user captured on the HTTP thread, because the request
                    // is not readable from this worker.
                    savePage(page, lowAppId, tenantId);
                    pageId = page.getId();
                    pageName = page.getName();
                    usedTemplate = true;
                }

                // The template path still reports success true, but its message tells the user
                // that AI settings are missing; usedTemplate lets the client tell the two cases
                // apart.
                String completeMsg = usedTemplate
                        ? "AI助手未配置，请在 application.yml 中设置 jeecg.jmreport.ai.base-url、api-key 和 model"
                        : "大屏生成成功";
                // The completed state with the page id is recorded before the complete event, so a
                // client that loses the stream can still find the new page by polling.
                updateTaskState(requestId, "completed", completeMsg, pageId, pageName);
                Map<String, Object> result = new HashMap<>();
                result.put("success", true);
                result.put("pageId", pageId);
                result.put("name", pageName);
                result.put("message", completeMsg);
                result.put("usedTemplate", usedTemplate);
                sendSseEvent(emitter, requestId, "complete", result);
                // The flag is set before complete() so the heartbeat and sendError stop writing
                // before the emitter closes.
                isCompleted.set(true);
                emitter.complete();
            } catch (Exception e) {
                // Exceptions reaching here include RuntimeExceptions from sendSseEvent.
                // isClientDisconnect walks their cause chain, so a wrapped broken-pipe IOException
                // is logged at info with no error push.
                if (!isCompleted.get() && !isClientDisconnect(e)) {
                    log.error("AI生成大屏SSE异常，请求ID: " + requestId, e);
                    updateTaskState(requestId, "failed", e.getMessage(), null, null);
                    sendError(emitter, requestId, e, isCompleted);
                } else {
                    log.info("AI生成大屏：客户端已断开或连接已结束，跳过错误推送，请求ID: {}", requestId);
                }
            } finally {
                isRunning.set(false);
                heartbeatExecutor.shutdown();
            }
        });

        registerEmitterCallbacks(emitter, requestId, isRunning, isCompleted, heartbeatExecutor);
        return emitter;
    }

    /**
     * Runs validation, the AI modification and the result event on the worker. The early checks
     * send errors without writing task state, so the state entry only exists once the AI step has
     * started.
     */
    @Override
    public SseEmitter modifyScreenSse(String pageId, String prompt, List<ChatMsg> history, HttpServletRequest request) {
        SseEmitter emitter = new SseEmitter(10 * 60 * 1000L);
        String requestId = IdGenerator.generateId();
        // 对话式按需求修改大屏：异步执行并通过 SSE 推送进度；
        // history 为前端传入的历史聊天消息，作为 AI 上下文，返回修改后的 pageId
        String token = getAccessToken(request);
        String baseUrl = request.getScheme() + "://" + request.getServerName()
                + ":" + request.getServerPort() + request.getContextPath();
        String modifyUsername = onlDragTokenClient != null ? onlDragTokenClient.getUsername(request) : null;
        String modifyTenantId = TokenHelper.resolveUser(request);

        AtomicBoolean isRunning = new AtomicBoolean(true);
        AtomicBoolean isCompleted = new AtomicBoolean(false);
        disableResponseBuffering();
        ScheduledExecutorService heartbeatExecutor = startHeartbeat(emitter, requestId, isRunning, isCompleted);

        taskExecutor.execute(() -> {
            try {
                if (ValueUtil.isEmpty(pageId)) {
                    sendError(emitter, requestId, new OnlDragException("缺少大屏ID"), isCompleted);
                    return;
                }
                if (ValueUtil.isEmpty(prompt)) {
                    sendError(emitter, requestId, new OnlDragException("请输入修改需求"), isCompleted);
                    return;
                }
                // 修改大屏需要 AI 大模型，未配置时直接报错
                if (!bigScreenAiService.isConfigured()) {
                    sendError(emitter, requestId, new OnlDragException("AI助手未配置，请在 application.yml 中设置 jeecg.jmreport.ai.base-url、api-key 和 model"), isCompleted);
                    return;
                }
                // The user details captured on the HTTP thread are applied before the page lookup
                // and the AI call.
                OnlDragBigScreenSkillContext.setUserInfo(modifyUsername, modifyTenantId);
                // The page must exist before the AI runs; a missing id ends the stream with an
                // error that names the id.
                OnlDragPage current = onlDragPageService.getById(pageId);
                if (current == null) {
                    sendError(emitter, requestId, new OnlDragException("大屏不存在: " + pageId), isCompleted);
                    return;
                }
                sendSseEvent(emitter, requestId, "thinking", "AI 正在按需求修改大屏…");
                updateTaskState(requestId, "running", "AI 正在按需求修改大屏…", null, null);

                // 调用 AI 修改大屏，进度实时回推
                String resultPageId = bigScreenAiService.modifyBigScreen(prompt, pageId, token, baseUrl, history, msg -> {
                    // 先写 taskState（保证轮询可见），再尝试 SSE 推送
                    updateTaskState(requestId, "running", msg, null, null);
                    if (isRunning.get() && !isCompleted.get()) {
                        try {
                            sendSseEvent(emitter, requestId, "thinking", msg);
                        } catch (Exception ignore) {
                            log.debug("AI修改大屏：SSE发送失败(客户端可能已断开)，AI任务继续执行，请求ID: {}", requestId);
                        }
                    }
                });
                // Falls back to the original id when the AI returns none, so the result always
                // points at a page.
                String finalPageId = ValueUtil.isNotEmpty(resultPageId) ? resultPageId : pageId;
                OnlDragPage updated = onlDragPageService.getById(finalPageId);
                // 附带数据操作说明
                String dataOpMessage = OnlDragBigScreenSkillContext.dataOpMessage();
                String cacheMsg = ValueUtil.isNotEmpty(dataOpMessage) ? dataOpMessage : "大屏已更新";
                updateTaskState(requestId, "completed", cacheMsg, finalPageId, updated != null ? updated.getName() : null);
                // complete 事件推送给当前 SSE 客户端
                Map<String, Object> result = new HashMap<>();
                result.put("success", true);
                result.put("pageId", finalPageId);
                result.put("name", updated != null ? updated.getName() : null);
                if (ValueUtil.isNotEmpty(dataOpMessage)) {
                    result.put("message", dataOpMessage);
                }
                sendSseEvent(emitter, requestId, "complete", result);
                isCompleted.set(true);
                emitter.complete();
            } catch (Exception e) {
                // The state is rewritten only if it is still running. A null entry (a failure
                // before the AI step) or an already terminal state is left alone. A no-change
                // outcome is recorded as completed with the original page id.
                JSONObject runningState = taskStates.get(requestId);
                if (runningState != null && "running".equals(runningState.getString("status"))) {
                    if (e instanceof BigScreenNoChangeException) {
                        updateTaskState(requestId, "completed", e.getMessage(), pageId, null);
                    } else {
                        updateTaskState(requestId, "failed", e.getMessage(), null, null);
                    }
                }
                if (!isCompleted.get() && !isClientDisconnect(e)) {
                    // AI 判定无需改动大屏：作为业务提示推给前端，不视为错误
                    if (e instanceof BigScreenNoChangeException) {
                        log.info("AI修改大屏：未识别到明确修改需求，未改动大屏，请求ID: {}, 提示: {}", requestId, e.getMessage());
                        try {
                            Map<String, Object> noChange = new HashMap<>();
                            noChange.put("success", true);
                            noChange.put("noChange", true);
                            noChange.put("message", e.getMessage());
                            sendSseEvent(emitter, requestId, "complete", noChange);
                            isCompleted.set(true);
                            emitter.complete();
                        } catch (Exception ignore) {
                            log.warn("AI修改大屏：推送未改动提示失败（可能客户端已断开），请求ID: {}", requestId);
                        }
                        return;
                    }
                    // An incomplete result goes through sendError like other failures but is
                    // logged at warn with no stack trace.
                    if (e instanceof BigScreenAiIncompleteException) {
                        log.warn("AI修改大屏未完成，请求ID: {}, 原因: {}", requestId, e.getMessage());
                        sendError(emitter, requestId, e, isCompleted);
                        return;
                    }
                    log.error("AI修改大屏SSE异常，请求ID: " + requestId, e);
                    sendError(emitter, requestId, e, isCompleted);
                } else {
                    log.warn("AI修改大屏：客户端已断开或连接已结束，跳过错误推送，请求ID: {}", requestId);
                }
            } finally {
                isRunning.set(false);
                heartbeatExecutor.shutdown();
            }
        });

        registerEmitterCallbacks(emitter, requestId, isRunning, isCompleted, heartbeatExecutor);
        return emitter;
    }

    /**
     * Returns the AI's discussion reply and changes nothing. It never writes task state, so
     * getScreenTaskStatus returns null for its request ids.
     */
    @Override
    public SseEmitter discussScreenSse(String pageId, String prompt, List<ChatMsg> history, HttpServletRequest request) {
        // 讨论模式：与 modifyScreenSse 同结构（异步 + SSE + 心跳），返回 AI 的讨论回复 reply 供前端展示
        SseEmitter emitter = new SseEmitter(10 * 60 * 1000L);
        String requestId = IdGenerator.generateId();
        String token = getAccessToken(request);
        String baseUrl = request.getScheme() + "://" + request.getServerName()
                + ":" + request.getServerPort() + request.getContextPath();
        String discussUsername = onlDragTokenClient != null ? onlDragTokenClient.getUsername(request) : null;
        String discussTenantId = TokenHelper.resolveUser(request);

        AtomicBoolean isRunning = new AtomicBoolean(true);
        AtomicBoolean isCompleted = new AtomicBoolean(false);
        disableResponseBuffering();
        ScheduledExecutorService heartbeatExecutor = startHeartbeat(emitter, requestId, isRunning, isCompleted);

        taskExecutor.execute(() -> {
            try {
                if (ValueUtil.isEmpty(prompt)) {
                    sendError(emitter, requestId, new OnlDragException("请输入要讨论的内容"), isCompleted);
                    return;
                }
                if (!bigScreenAiService.isConfigured()) {
                    sendError(emitter, requestId, new OnlDragException("AI助手未配置，请在 application.yml 中设置 jeecg.jmreport.ai.base-url、api-key 和 model"), isCompleted);
                    return;
                }
                OnlDragBigScreenSkillContext.setUserInfo(discussUsername, discussTenantId);
                sendSseEvent(emitter, requestId, "thinking", "AI 正在思考修改方案…");
                // The progress callback calls sendSseEvent directly, with neither the open-stream
                // check nor the task-state write used by the modify flow.
                String reply = bigScreenAiService.discussScreen(history, prompt, pageId, token, baseUrl,
                        msg -> sendSseEvent(emitter, requestId, "thinking", msg));
                Map<String, Object> result = new HashMap<>();
                result.put("success", true);
                result.put("discuss", true);
                // The reply is placed under both reply and message so clients reading either key
                // get the text.
                result.put("reply", reply);
                result.put("message", reply);
                sendSseEvent(emitter, requestId, "complete", result);
                isCompleted.set(true);
                emitter.complete();
            } catch (Exception e) {
                if (!isCompleted.get() && !isClientDisconnect(e)) {
                    log.error("AI讨论大屏SSE异常，请求ID: " + requestId, e);
                    sendError(emitter, requestId, e, isCompleted);
                } else {
                    log.warn("AI讨论大屏：客户端已断开或连接已结束，跳过错误推送，请求ID: {}", requestId);
                }
            } finally {
                isRunning.set(false);
                heartbeatExecutor.shutdown();
            }
        });

        registerEmitterCallbacks(emitter, requestId, isRunning, isCompleted, heartbeatExecutor);
        return emitter;
    }

    @Override
    public String polishScreenPrompt(String prompt) {
        // Blocking call. It throws OnlDragException for an empty prompt, missing AI settings or an
        // empty reply, and otherwise returns the cleaned reply text.
        if (ValueUtil.isEmpty(prompt)) {
            throw new OnlDragException("请输入大屏需求描述");
        }
        // 一键润色：用润色提示词让 AI 扩写需求描述，未配置 AI 模型时不可用
        if (!bigScreenAiService.isConfigured()) {
            throw new OnlDragException("AI助手未配置，请在 application.yml 中设置 jeecg.jmreport.ai.base-url、api-key 和 model");
        }
        // The system prompt comes from static/prompts/polishBigScreenPrompt.txt, and
        // loadPromptFile returns null if that file is missing.
        String system = loadPromptFile("polishBigScreenPrompt");
        String result = bigScreenAiService.chatOnce(system, prompt);
        if (ValueUtil.isEmpty(result)) {
            throw new OnlDragException("AI润色返回为空");
        }
        // 去除代码块标记、不可见字符及首尾引号
        result = result.replace("```json", "").replace("```", "");
        result = stripInvisibleChars(result).trim();
        // One pair of surrounding quotes is removed only when both ends carry one; for example,
        // "\"销售大屏\"" becomes 销售大屏, while a reply of a single quote character is kept.
        if (result.length() >= 2 && result.startsWith("\"") && result.endsWith("\"")) {
            result = result.substring(1, result.length() - 1).trim();
        }
        return result;
    }

    @Override
    public JSONObject getScreenTaskStatus(String requestId) {
        // Returns null for an empty id, an unknown id, or an entry already evicted, so callers
        // must handle null as "no information".
        if (ValueUtil.isEmpty(requestId)) {
            return null;
        }
        JSONObject state = taskStates.get(requestId);
        if (state == null) {
            return null;
        }
        // A new object holding the four public fields is returned, so the internal _ts timestamp
        // is not exposed and the caller cannot modify the cached entry.
        JSONObject result = new JSONObject();
        result.put("status", state.getString("status"));
        result.put("message", state.getString("message"));
        result.put("pageId", state.getString("pageId"));
        result.put("name", state.getString("name"));
        return result;
    }

    /** 从内置模板（classpath/skills/jimubi-bigscreen/references/templates/bigScreen/*.json）按 prompt 哈希选取一个生成大屏 */
    private OnlDragPage buildTemplatePage(String prompt) {
        try {
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            // classpath* collects matching files from every classpath root, including those inside
            // jars.
            Resource[] resources = resolver.getResources(
                    "classpath*:skills/jimubi-bigscreen/references/templates/bigScreen/*.json");
            if (resources != null && resources.length > 0) {
                // 按 prompt 哈希稳定选取模板，同一提示词结果固定
                int idx = Math.abs(prompt == null ? 0 : prompt.hashCode()) % resources.length;
                String content;
                try (java.io.InputStream is = resources[idx].getInputStream()) {
                    content = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
                JSONObject obj = JSONObject.parseObject(content);
                OnlDragPage page = buildPageFromTemplate(obj, prompt);
                // 名称始终以用户需求命名，不沿用模板文件内置的 name，便于在大屏列表中区分
                page.setName(deriveScreenName(prompt));
                return page;
            }
        } catch (Exception e) {
            // Any read or parse failure is only logged, and the method falls through to the empty
            // page below.
            log.error("读取大屏模板兜底失败", e);
        }
        // 无模板可用时给一个最小可保存的空大屏
        OnlDragPage page = new OnlDragPage();
        page.setName(deriveScreenName(prompt));
        page.setStyle("bigScreen");
        page.setDesignType(100);
        page.setTheme("dark");
        page.setDesJson("{\"width\":1920,\"height\":1080,\"waterMark\":{\"show\":false},\"sysDefColor\":[]}");
        page.setTemplate("[]");
        return page;
    }

    /**
     * desJson and template may be stored in a template file either as strings or as JSON values;
     * non-strings are serialized, a missing template becomes "[]", and a missing theme becomes
     * dark.
     */
    private OnlDragPage buildPageFromTemplate(JSONObject obj, String fallbackName) {
        OnlDragPage page = new OnlDragPage();
        String name = obj.getString("name");
        page.setName(ValueUtil.isNotEmpty(name) ? name : deriveScreenName(fallbackName));
        Object des = obj.get("desJson");
        page.setDesJson(des == null ? null : (des instanceof String ? (String) des : JSONObject.toJSONString(des)));
        Object tpl = obj.get("template");
        page.setTemplate(tpl == null ? "[]" : (tpl instanceof String ? (String) tpl : JSONArray.toJSONString(tpl)));
        page.setTheme(ValueUtil.isNotEmpty(obj.getString("theme")) ? obj.getString("theme") : "dark");
        page.setBackgroundImage(obj.getString("backgroundImage"));
        page.setBackgroundColor(obj.getString("backgroundColor"));
        page.setCoverUrl(obj.getString("coverUrl"));
        page.setStyle("bigScreen");
        page.setDesignType(100);
        return page;
    }

    /**
     * Keeps the first 20 UTF-16 chars of the trimmed prompt, so a 25-char prompt is cut to 20. A
     * null or blank prompt yields "AI生成大屏".
     */
    private String deriveScreenName(String prompt) {
        String base = prompt == null ? "" : prompt.trim();
        if (base.length() > 20) {
            base = base.substring(0, 20);
        }
        return ValueUtil.isEmpty(base) ? "AI生成大屏" : base;
    }

    /**
     * Reads the org code and user from the request at call time, so it is only used on the HTTP
     * thread by generateScreen.
     */
    private void savePageForRequest(OnlDragPage page, HttpServletRequest request) {
        savePage(page, TokenHelper.resolveOrgCode(request), TokenHelper.resolveUser(request));
    }

    /** 保存模板大屏：走 addOnlPage 逻辑初始化 + setTemplate 保存完整组件配置 */
    private void savePage(OnlDragPage page, String lowAppId, String tenantId) {
        // The org code and tenant are applied only when present. The tenant string goes through
        // AiUtil.parseTenantId with 0 passed as its second argument.
        if (ValueUtil.isNotEmpty(lowAppId)) {
            page.setLowAppId(lowAppId);
        }
        if (ValueUtil.isNotEmpty(tenantId)) {
            page.setTenantId(AiUtil.parseTenantId(tenantId, 0));
        }
        // Clearing the id makes addOnlPage store a new row. The lookup below then depends on
        // addOnlPage setting the generated id back on this object.
        page.setId(null);
        page.setDelFlag(ApiConstants.disabledFlag);
        page.setUpdateCount(1);
        // 先记下完整 template，addOnlPage 保存后再回写
        String fullTemplate = page.getTemplate();
        onlDragPageService.addOnlPage(page);
        // The template captured before addOnlPage is written onto the freshly loaded row and saved
        // again, so the stored template is the full one from the template file. This step is
        // skipped for an empty or "[]" template.
        if (ValueUtil.isNotEmpty(fullTemplate) && !"[]".equals(fullTemplate)) {
            OnlDragPage fresh = onlDragPageService.getById(page.getId());
            if (fresh != null) {
                fresh.setTemplate(fullTemplate);
                onlDragPageService.editOnlPageById(fresh);
            }
        }
    }

    /**
     * 从请求中获取访问令牌
     * @param request HttpServletRequest
     * @return 令牌字符串
     */
    private String getAccessToken(HttpServletRequest request) {
        // Returns null for a null request, and also when neither the header nor the parameter is
        // present.
        if (request == null) {
            return null;
        }

        // 优先从请求头中获取（X-Access-Token）
        String token = request.getHeader("X-Access-Token");
        if (ValueUtil.isEmpty(token)) {
            // 其次从参数中获取（token）
            token = request.getParameter("token");
        }

        return token;
    }

    /**
     * 在异步线程中执行任务并恢复请求属性
     * @param requestAttributes 请求属性
     * @param task 要执行的任务
     */
    private void runWithRequestAttributes(ServletRequestAttributes requestAttributes, Runnable task) {
        // 在异步线程中设置请求属性（支持token解析）
        if (requestAttributes != null) {
            // The captured attributes are bound to the pool thread so code that reads
            // RequestContextHolder can resolve the token while the task runs.
            RequestContextHolder.setRequestAttributes(requestAttributes);
        }

        try {
            task.run();
        } finally {
            // 清理请求属性
            if (requestAttributes != null) {
                // Reset in finally because pool threads are reused; without it, the next task on
                // this thread would see another request's attributes.
                RequestContextHolder.resetRequestAttributes();
            }
        }
    }

    /**
     * Throws OnlDragException when the assistant is not configured. The system prompt is loaded
     * from static/prompts, the reply is normalized, and the result is a JSONObject, a JSONArray,
     * or the raw string when the reply is neither.
     */
    public Object callAiAssistant(String content, String promptFileName, String token, String baseUrl) {
        // 检查AI助手配置
        if (!jimuAiAssistantService.isConfigured()) {
            throw new OnlDragException("AI助手未配置，请在 application.yml 中设置 jeecg.jmreport.ai.base-url、api-key 和 model");
        }
        // 读取提示词文件
        String prompt = loadPromptFile(promptFileName);
        // 调用AI助手
        String result = jimuAiAssistantService.callAi(prompt, content);
        // Curly quotes become escaped straight quotes, and full-width colons become ASCII colons,
        // even inside text values; for example, the value 说“好” inside a JSON string becomes 说\"好\"
        // and still parses.
        result = stripInvisibleChars(result);
        result = result.replace("“", "\\\"")
                .replace("”", "\\\"")
                .replace("：", ":");
        // 解析AI返回结果
        if (AiUtil.isJsonObject(result)) {
            return JSONObject.parseObject(result);
        } else if (AiUtil.isJsonArray(result)) {
            return JSONArray.parseArray(result);
        }
        return result;
    }

    private boolean allowAiCall(String username) {
        String today = LocalDate.now().toString();
        if ("admin".equals(username) || "13800000000".equals(username)) {
            return true;
        }
        String key = "QQY_AI_CALL_TIMES_" + username + "_" + today;
        synchronized (callCountLock) {
            Integer times = (Integer) localCache.get(key);
            if (times == null) {
                times = 0;
                localCache.put(key, times);
            }
            localCache.increment(key, 1);
            return times < MAX_AI_CALLS_PER_DAY;
        }
    }

    /**
     * 去除常见的不可见字符（全角空格等）
     *
     * @param input 输入字符串
     * @return 去除不可见字符后的字符串
     */
    public static String stripInvisibleChars(String input) {
        // Returns null for null input; otherwise every character in the class is removed wherever
        // it appears.
        if (input == null) {
            return null;
        }
        return input.replaceAll(INVISIBLE_CHARS, "");
    }

    /**
     * 发送 POST 请求
     *
     * @param url  请求URL
     * @param token 访问令牌
     * @param body 请求体
     * @return 响应字符串，失败时返回 null
     */
    public String postToAi(String url, String token, Map body) {
        // Headers come from DataSetUtil.createHeaders. Only when that returns null are new headers
        // built, with the token taken from the argument or, if that is empty, from the token
        // client, and sent under both header names.
        HttpHeaders httpHeaders = DataSetUtil.createHeaders();
        if (httpHeaders == null) {
            httpHeaders = new HttpHeaders();
            // 兜底补 token：未传入 token 时从 token 客户端获取
            if (onlDragTokenClient == null) {
                // The client is looked up from the Spring context when the field is null, and the
                // result is stored back into the field for later calls.
                onlDragTokenClient = SpringContextUtils.getBean(JmReportTokenClient.class);
            }
            if (ValueUtil.isEmpty(token) && onlDragTokenClient != null) {
                token = onlDragTokenClient.getToken();
            }
            httpHeaders.add("X-Access-Token", token);
            httpHeaders.add("token", token);
        }
        // Applied to both header sources, after the token headers are added.
        DataSetUtil.prepareHeaders(httpHeaders);

        // 发送请求
        ResponseEntity<String> response = null;
        AiUtil.logRequestUrl(url);
        try {
            HttpEntity<Map> requestEntity = new HttpEntity<>(body, httpHeaders);
            response = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
        } catch (Exception e) {
            // 响应超时
            if (e.getCause() instanceof java.net.SocketTimeoutException) {
                throw new RuntimeException("调用AI服务失败:响应超时");
            }
            // 其它错误类型
            if (e instanceof HttpClientErrorException) {
                HttpClientErrorException clientError = (HttpClientErrorException) e;
                HttpStatusCode statusCode = clientError.getStatusCode();
                log.error("HTTP请求错误，状态码: {}, URL: {}, 错误信息: {}", statusCode, url, e.getMessage());
            }
            log.error("POST请求 URL=" + url + " , api调用专用 error: " + e.getMessage());
            return null;
        }
        return response.getBody().toString();
    }

    // ========== SSE 辅助方法 ==========

    /** 流式响应头：关闭网关/反向代理的响应缓冲（X-Accel-Buffering），并禁用缓存 */
    private void disableResponseBuffering() {
        // The current response is taken from the request context, so the method does nothing when
        // no context is bound or headers were already committed.
        try {
            ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            HttpServletResponse resp = attrs != null ? attrs.getResponse() : null;
            if (resp != null && !resp.isCommitted()) {
                // Reverse proxies that honor X-Accel-Buffering stop buffering the response, so
                // each event reaches the client as it is sent instead of in batches.
                resp.setHeader("X-Accel-Buffering", "no");
                resp.setHeader("Cache-Control", "no-cache");
            }
        } catch (Exception ignore) {
            // 非流式调用或容器不支持时忽略
        }
    }

    /** 启动 SSE 心跳线程（每 10 秒发送一次注释帧保持连接存活），发送失败即停止发送 */
    private ScheduledExecutorService startHeartbeat(SseEmitter emitter, String requestId, AtomicBoolean isRunning, AtomicBoolean isCompleted) {
        // One scheduler thread per request, named with the request id and marked daemon. The
        // finally blocks and emitter callbacks shut it down, and that cancels the periodic task
        // because scheduled executors drop periodic tasks on shutdown by default.
        ScheduledExecutorService heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "SSE-Heartbeat-" + requestId);
            t.setDaemon(true);
            return t;
        });
        // The flags are checked again inside the emitter lock, so a heartbeat cannot slip in
        // between a terminal event and complete(). The lock is the one sendSseEvent uses, which
        // keeps frames from interleaving.
        heartbeatExecutor.scheduleAtFixedRate(() -> {
            if (isRunning.get() && !isCompleted.get()) {
                try {
                    synchronized (emitter) {
                        if (isRunning.get() && !isCompleted.get()) {
                            // SSE comment lines are ignored by event-stream clients, so this keeps
                            // the connection active without triggering any client handler.
                            emitter.send(SseEmitter.event().comment("hb"));
                        }
                    }
                } catch (Exception e) {
                    if (isClientDisconnect(e)) {
                        log.debug("SSE心跳：客户端已断开，停止心跳，请求ID: {}", requestId);
                    } else {
                        log.warn("发送SSE心跳失败，请求ID: {}", requestId, e);
                    }
                    // 仅停止运行标志，不主动关闭 emitter
                    isRunning.set(false);
                }
            }
        }, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL, TimeUnit.SECONDS);
        return heartbeatExecutor;
    }

    /** 发送 SSE 事件 */
    private void sendSseEvent(SseEmitter emitter, String requestId, String eventName, Object data) {
        // Strings are sent as is, and other values are serialized with fastjson. Every event
        // carries the request id as its id so the client can correlate frames.
        try {
            String dataStr;
            if (data instanceof String) {
                dataStr = (String) data;
            } else {
                dataStr = JSONObject.toJSONString(data);
            }
            // 加锁发送，避免与心跳等线程并发写入
            synchronized (emitter) {
                emitter.send(SseEmitter.event()
                        .id(requestId)
                        .name(eventName)
                        .data(dataStr));
            }
            log.debug("发送SSE事件，请求ID: {}, 事件: {}, 数据长度: {}", requestId, eventName, dataStr.length());
        } catch (Exception e) {
            // 客户端已断开连接属于预期情况，用 debug 避免日志刷屏；非客户端断开才按 error 记录
            if (isClientDisconnect(e)) {
                log.debug("SSE客户端已断开，跳过发送，请求ID: {}, 事件: {}", requestId, eventName);
            } else {
                log.error("发送SSE事件失败，请求ID: {}, 事件: {}", requestId, eventName, e);
            }
            // Every failure is rethrown, so a caller's catch always runs. The original exception
            // stays the cause, which lets isClientDisconnect see, for example, an IOException
            // saying "Broken pipe" under the RuntimeException.
            throw new RuntimeException("发送SSE事件失败", e);
        }
    }

    /**
     * 判断是否为客户端已断开连接引发的异常。
     *
     * <p>逐层遍历异常链，结合异常类与消息判断：
     * <ul>
     *   <li>异常类：ClientAbortException / AsyncRequestNotUsableException</li>
     *   <li>IOException + 关键字：Broken pipe / Connection reset / 中止 / aborted /
     *       established connection / failed to flush</li>
     *   <li>IllegalStateException："already completed" —— 向已 complete 的 emitter 写入时触发</li>
     * </ul>
     */
    private static boolean isClientDisconnect(Throwable t) {
        // Walks the cause chain from the outermost exception. Container exception classes are
        // matched by name text, so no import of them is needed; for example, RuntimeException then
        // IOException("Connection reset") returns true at the second step.
        for (Throwable e = t; e != null; e = e.getCause()) {
            String cn = e.getClass().getName();
            if (cn.contains("ClientAbortException") || cn.contains("AsyncRequestNotUsableException")) {
                return true;
            }
            final String m = e.getMessage();
            if (m != null) {
                if (e instanceof java.io.IOException
                        && (m.contains("Broken pipe") || m.contains("Connection reset")
                        || m.contains("中止") || m.contains("aborted")
                        || m.contains("established connection") || m.contains("failed to flush"))) {
                    return true;
                }
                if (e instanceof IllegalStateException && m.contains("already completed")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 发送最终结果并完成连接 */
    private void sendResultAndComplete(SseEmitter emitter, String requestId, Object aiResponse, String sql, String dictMapping,AtomicBoolean isCompleted) {
        // A null reply becomes an "error" event sent directly rather than through sendError, so
        // its message is always the fixed empty-response text.
        try {
            // 发送AI响应数据事件
            if (aiResponse != null) {
                if(ValueUtil.isNotEmpty(sql)){
                    // The extra thinking event appears only when SQL exists, which in practice
                    // means the generateChartSse SQL paths.
                    sendSseEvent(emitter, requestId, "thinking", "正在生成对应图表配置");
                }
                sendSseEvent(emitter, requestId, "data", aiResponse);
                log.info("AI流程处理完成，请求ID: {}", requestId);
                // 发送完成事件
                Map<String, Object> completeData = new HashMap<>();
                completeData.put("sql", sql);
                completeData.put("dictMapping", dictMapping);
                completeData.put("message", "AI流程处理完成");
                completeData.put("success", true);
                sendSseEvent(emitter, requestId, "complete", completeData);
                // 标记完成并关闭连接
                isCompleted.set(true);
                emitter.complete();
            } else {
                // AI调用失败
                Map<String, Object> errorData = new HashMap<>();
                errorData.put("message", "AI流程返回空响应");
                errorData.put("success", false);
                sendSseEvent(emitter, requestId, "error", errorData);
                isCompleted.set(true);
                emitter.complete();
            }
        } catch (Exception e) {
            // 处理过程出错
            log.error("处理AI响应异常，请求ID: " + requestId, e);
            sendError(emitter, requestId, e, isCompleted);
        }
    }

    /** 发送错误事件 */
    private void sendError(SseEmitter emitter, String requestId, Exception e, AtomicBoolean isCompleted) {
        // 如果已经完成，跳过发送
        if (isCompleted.get()) {
            log.debug("SSE已完成，跳过错误推送，请求ID: {}", requestId);
            return;
        }

        try {
            Map<String, Object> errorData = new HashMap<>();
            String errMsg;
            // OnlDragException messages are passed through. Other messages are mapped by their
            // leading status code; for example, a message starting with "429" becomes the
            // rate-limit text and "500 ..." becomes the generic prefix plus the raw message.
            if (e instanceof OnlDragException) {
                // 本地业务异常：直接透传业务文案
                errMsg = e.getMessage() != null ? e.getMessage() : "AI流程处理异常";
            } else {
                // 其它异常：按状态码前缀转为业务友好文案
                String rawMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                if (rawMsg != null && rawMsg.startsWith("401")) {
                    errMsg = "AI助手配置有误，API密钥无效或已过期，请检查 application.yml 中的 jeecg.jmreport.ai.api-key";
                } else if (rawMsg != null && rawMsg.startsWith("404")) {
                    errMsg = "AI服务地址无效，请检查 application.yml 中的 jeecg.jmreport.ai.base-url";
                } else if (rawMsg != null && rawMsg.startsWith("429")) {
                    errMsg = "AI接口调用频率超限，请稍后重试";
                } else {
                    errMsg = "AI流程处理异常: " + rawMsg;
                }
            }
            errorData.put("message", errMsg);
            errorData.put("success", false);
            // The simple class name lets the client tell failure types apart without parsing the
            // message.
            errorData.put("error", e.getClass().getSimpleName());
            sendSseEvent(emitter, requestId, "error", errorData);
            isCompleted.set(true);
            emitter.complete();
        } catch (Exception ex) {
            log.error("发送错误消息失败，请求ID: " + requestId, ex);
            try {
                isCompleted.set(true);
                // When even the error event cannot be sent, the emitter is closed with the send
                // failure, and the flag is set first so other paths stop writing.
                emitter.completeWithError(ex);
            } catch (Exception ignored) {
                log.warn("SSE关闭时的异常，请求ID: {},errorMessage:{}", requestId, ignored.getMessage());
            }
        }
    }

    /** 注册 SseEmitter 回调（onTimeout/onCompletion/onError） */
    private void registerEmitterCallbacks(SseEmitter emitter, String requestId, AtomicBoolean isRunning, AtomicBoolean isCompleted, ScheduledExecutorService heartbeatExecutor) {
        // Each callback clears isRunning, sets isCompleted and shuts the heartbeat down. On
        // timeout a final "timeout" event is still attempted, because sendSseEvent does not check
        // the flags.
        emitter.onTimeout(() -> {
            log.warn("SSE连接超时，请求ID: {}", requestId);
            isRunning.set(false);
            isCompleted.set(true);
            heartbeatExecutor.shutdown();
            try {
                Map<String, Object> timeoutData = new HashMap<>();
                timeoutData.put("message", "连接超时");
                timeoutData.put("success", false);
                sendSseEvent(emitter, requestId, "timeout", timeoutData);
            } catch (Exception e) {
                log.error("发送超时消息失败", e);
            }
            try {
                // 尝试完成而不是带错误完成
                emitter.complete();
            } catch (Exception ignored) {
                log.warn("SSE关闭时的异常，请求ID: {},errorMessage:{}", requestId, ignored.getMessage());
            }
        });
        // Also fires after normal completion, when the worker's finally block has already shut the
        // heartbeat down; calling shutdown again has no effect.
        emitter.onCompletion(() -> {
            log.info("SSE连接完成，请求ID: {}", requestId);
            isRunning.set(false);
            isCompleted.set(true);
            heartbeatExecutor.shutdown();
        });
        // Disconnects are logged at warn without a stack trace; any other error is logged with its
        // trace.
        emitter.onError((throwable) -> {
            if (isClientDisconnect(throwable)) {
                log.warn("SSE客户端断开连接，请求ID: {}", requestId);
            } else {
                log.error("SSE连接错误，请求ID: " + requestId, throwable);
            }
            isRunning.set(false);
            isCompleted.set(true);
            heartbeatExecutor.shutdown();
        });
    }

    /**
     * Works in two AI stages using the generateSql prompt file. The first picks table names from a
     * name-to-comment JSON, and the second writes SQL from those tables' field metadata. Returns
     * "" when no table name comes back.
     */
    private String generateSqlFromPrompt(String prompt, String dbId, SseEmitter emitter,String requestId, String token, String baseUrl){
        String sql ="";
        String tableName = "";
        String dbSourceType = "db_source";
        List<String> tableNameList = null;
        JSONObject tableRelation = new JSONObject();
        // 先尝试从需求描述中猜到表名
        List<String> guessTableName = IC2bTableMetaService.guessTableNames(prompt);
        // Guessed names are kept only if filterExistingByName confirms them in this data source.
        // Surviving names enter the map with empty comments, and the full table scan is skipped.
        if (guessTableName != null && guessTableName.size() > 0 ) {
            String tableNames = String.join(",", guessTableName);
            sendSseEvent(emitter, requestId, "thinking", "根据需求猜测到相关表名："+tableNames);
            log.info("根据需求猜测到相关表名：{}", tableNames);
            // 校验猜测出来的表是否存在
            tableNameList = IC2bTableMetaService.filterExistingByName(dbId, guessTableName);
        }
        // 猜不到的话，从数据库中获取所有表名
        if(CollectionUtils.isNotEmpty(tableNameList)){
            for (String name : tableNameList) {
                tableRelation.put(name, "");
            }
        }else{
            // 1、获取数据库表名
            DataSource dbSource = onlDragDynamicDbUtil.getDataSource(dbId);

            // 1、获取表和注释
            try (Connection connection = dbSource.getConnection()) {
                DatabaseMetaData md = connection.getMetaData();
                String url =  md.getURL();
                MiniDaoUtil.getDbType(url);
                String allTableSql = DbMetaSql.getAllTablesSql(url);
                List<Map<String, Object>> tableList = onlDragDynamicDbUtil.queryForList(dbId, allTableSql, null);
                for (Map<String, Object> map : tableList) {
                    // Expects the metadata query to return columns Name and Comment; a missing
                    // comment becomes "".
                    tableRelation.put(map.get("Name").toString(), map.getOrDefault("Comment","")) ;
                }
                // 2、采集同步表结构信息
                IC2bTableMetaService.syncFromSource(dbSourceType, dbId);
            }catch (SQLException e) {
                log.error(e.getMessage(), e);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        // The map is embedded through its JSON string form, so table names appear as keys and
        // comments as values in the prompt.
        String userMsgContent ="现有[表结构数据JSON]："+tableRelation+"json中的key是表名称，value是表描述；\n请在[表结构数据JSON]中。按照需求描述:【"+prompt+"】，将符合描述要求的表名称(key值)返回；\n## 限制：\n-只返回符合要求的表名称(key值)，返回的表名称(key值)必须存在于上述提供的[表结构数据JSON]中，不能是虚构的表名称。也不返回包含select查询表名称的语句。只能返回具体的key\n-对于关联查询的数据，返回多个表名，逗号分割。\n-在表结构数据JSON中没有适配的表名称，就直接返回null。";

        Object aiResponse = null;
        try {
            aiResponse = callAiAssistant(userMsgContent, "generateSql", token, baseUrl);
            tableName = ValueUtil.asText(aiResponse);
            // The AI text is split on bare commas; for example, "order,order_item" gives two
            // names, and an empty reply leaves the list null so SQL generation is skipped.
            tableNameList = ValueUtil.isNotEmpty(tableName) ? Arrays.asList(tableName.split(",")):null;
            log.info("生成统计tableName Ai返回结果：{}", tableName);
        } catch (Exception e) {
            log.error("生成统计tableName Ai返回报错结果：{}", e.getMessage());
        }
        sendSseEvent(emitter, requestId, "thinking", "已获取到查询的表名："+tableName);
        // 3、获取表结构
        if(CollectionUtils.isNotEmpty(tableNameList)){
            // 4、获取表字段信息列表
            List<Map<String, Object>> tableFieldList = IC2bTableMetaService.listByUniqueKeys(dbSourceType,dbId,tableNameList);
            sendSseEvent(emitter, requestId, "thinking", "开始解析SQL");
            // 5、根据需求和表结构，生成sql
            String sqlMsgContent ="现有表名："+tableNameList+"\n表结构："+tableFieldList+"\n请根据需求描述，生成对应数据库类型的一条统计SQL;\n只返回统计的SQL语句，不要有任何其他的描述\n需求描述："+prompt+"\n#限制\n生成的SQL，使用的字段必须是上述提供的表结构中的字段，不能是虚构的字段。";
            Object sqlAiResponse = null;
            try {
                sqlAiResponse = callAiAssistant(sqlMsgContent, "generateSql", token, baseUrl);
                log.info("生成统计SQL Ai返回结果：{}", sqlAiResponse);
            } catch (Exception e) {
                log.error("生成统计SQL Ai返回报错结果：{}", e.getMessage());
            }
            // Whatever the second AI call returned is converted to text and returned; a failed
            // call leaves the response null and its text form is returned.
            sql = ValueUtil.asText(sqlAiResponse);
            return sql;
        }
        return sql;
    }

    /**
     * 根据SQL语句，利用AI生成字典翻译映射关系
     * @param sql SQL语句
     * @param dbId 数据源ID
     * @param token 访问令牌
     * @param baseUrl 服务基础地址
     * @return AI 返回的字典映射关系字符串
     */
    private String translateDictMapping(String sql, String dbId, String token, String baseUrl) {
        // Looks up dictionary rows through the dataset service on the same dbId. The AI is called
        // only when that lookup returns data; otherwise "" is returned.
        String dictMapping = "";
        String querySql = "select dict_name,dict_code,description from jimu_dict";
        Map<String , Object> dictMap = onlDragDatasetHeadService.parseSql(querySql, dbId, null);
        if(ValueUtil.isNotEmpty(dictMap)){
            String sqlMsgContent ="现有字典数据："+new JSONObject(dictMap)+"\n请根据用户执行SQL，返回符合字典的字典值;\n结合SQL查询的字段含义，从字典数据数据中找出符合含义的一条字典数据，可以根据dict_name或description或者dict_code来猜测是否有符合要求的字典值;\n只返回{ sql中查询的字段 : 对应字典值dict_code }，不要有任何其他的描述\n用户执行SQL："+sql+"\n#示例\n例如执行sql:SELECT 性别 FROM demo，字典数据中正好包含 dict_code:\"sex\" 的字典项，那就只返回{field:\"性别\",dictCode:\"sex\"}\n#限制\n生成的字典值，使用的字段必须是上述提供的字典数据的字段，不能是虚构的字段。\n返回的内容是一个json对象，key是sql中查询的字段，value是对应字典值dict_code；\n没有匹配的字典项，就返回null";
            Object dictAiResponse = null;
            try {
                dictAiResponse = callAiAssistant(sqlMsgContent, "generateSql", token, baseUrl);
                log.info("生成字典值 Ai返回结果：{}", dictAiResponse);
            } catch (Exception e) {
                log.error("生成字典值 Ai返回报错结果：{}", e.getMessage());
            }
            log.info("生成字典值 Ai返回结果：{}", dictAiResponse);
            // The AI reply, expected as a JSON object mapping a queried field to a dict_code, is
            // returned as text, and a failed call leaves the response null.
            dictMapping = ValueUtil.asText(dictAiResponse);
        }
        return dictMapping;
    }

    /**
     * 读取prompt文件内容
     *
     * @param fileName 文件名
     * @return 文件内容
     */
    public String loadPromptFile(String fileName) {
        // 如果文件名不包含扩展名，默认添加.txt
        if (!fileName.contains(".")) {
            // A bare name gets .txt, so "generateChart" loads static/prompts/generateChart.txt. A
            // name that already has a dot is used as given.
            fileName = fileName + ".txt";
        }

        String path = "static/prompts/" + fileName;

        try {
            ClassPathResource resource = new ClassPathResource(path);
            try (InputStream is = resource.getInputStream()) {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // A missing or unreadable file returns null, and callers pass that null on as the
            // system prompt.
            log.error("读取prompt文件失败, fileName: {}", fileName, e);
            return null;
        }
    }

    /**
     * 从 content 中提取 SELECT / WITH 开始的 SQL 语句（去掉前面的中文描述部分）
     */
    private String extractSelectStatement(String content) {
        // Returns "" for empty content or when neither keyword is found. The search is
        // case-insensitive and matches the first occurrence anywhere in the text.
        if (ValueUtil.isEmpty(content)) return "";
        String upper = content.toUpperCase();
        // 找 SELECT 或 WITH 的起始位置
        int selectIdx = upper.indexOf("SELECT");
        int withIdx = upper.indexOf("WITH");
        int startIdx = -1;
        if (selectIdx >= 0 && withIdx >= 0) {
            // The earlier keyword wins, so a statement starting with WITH keeps its common table
            // expressions ahead of the SELECT.
            startIdx = Math.min(selectIdx, withIdx);
        } else if (selectIdx >= 0) {
            startIdx = selectIdx;
        } else if (withIdx >= 0) {
            startIdx = withIdx;
        }
        if (startIdx < 0) return "";
        String extracted = content.substring(startIdx);
        // 去除 SQL 末尾的中文说明（分号或中文分号后跟中文）
        extracted = extracted.replaceAll("(?s)[;；]\\s*[\\u4e00-\\u9fa5].*$", "").trim();
        return extracted;
    }

}
