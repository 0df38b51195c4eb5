/*
 * Serves the AI assistant endpoints for report design: choosing tables for a requirement,
 * generating SQL, suggesting a chart, writing a prompt, checking intent, and streaming chart or
 * report creation over SSE. Each synchronous endpoint passes a private do* method to runGuarded,
 * which builds an AiCallContext from the caller's username, tenant and reportId and runs the
 * method inside it. Each do* method first returns a "not configured" error when the assistant
 * service reports no configuration, then checks its request fields. It then calls callAiService
 * with a business-type string and turns one key of the returned JSON into Result.OK, or into a
 * "busy" error when that key is absent. The two streaming endpoints skip runGuarded and hand the
 * request map directly to routeStream.
 */
package org.jeecg.modules.jmreport.ai.assistant;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.ai.guard.AiCallContext;
import org.jeecg.modules.jmreport.ai.conf.JimuAiConfigBean;
import org.jeecg.modules.jmreport.ai.service.IJimuAiAssistantService;
import org.jeecg.modules.jmreport.ai.tablemeta.entity.PreparedDdl;
import org.jeecg.modules.jmreport.ai.tablemeta.service.IC2bTableMetaService;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * JimuAi 助手相关
 */
@RestController("jimuAiAssistantController")
@RequestMapping("/jmreport/ai/assistant")
@Slf4j
public class JimuAiAssistantController {
    @Autowired
    IJimuAiAssistantService jimuAiAssistantService;

    @Autowired
    private IJmReportDbService jmReportDbService;

    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;

    @Autowired
    private IJimuReportService jmReportDesignService;

    /**
     * Supplies getMaxTokens, which decides whether the table list sent to the model in
     * chooseTables is split into batches.
     */
    @Autowired
    private JimuAiConfigBean jimuAiConfigBean;

    /**
     * Table-metadata service used for the local table-name guess, background metadata sync, DDL
     * preparation and the post-SQL commit step.
     */
    @Autowired
    private IC2bTableMetaService tableMetaService;

    /**
     * Source of the current username and tenant id that runGuarded places into the AI call
     * context.
     */
    @Autowired
    private JmReportTokenClient jmReportTokenClient;

    /**
     * Has the same declared type as jimuAiAssistantService, but only the two streaming endpoints
     * use it.
     */
    @Autowired
    private IJimuAiAssistantService aiStreamService;


    @PostMapping(value = "/chooseTables")
    public Result<?> chooseTables(@RequestBody Map<String, Object> params) {
        return runGuarded("chooseTables", params, () -> doChooseTables(params));
    }

    private Result<?> doChooseTables(Map<String, Object> params) {
        if(!jimuAiAssistantService.isConfigured()){
            return Result.error(JimuI18nUtils.get(
                    "jm.api.ai.notConfigured",
                    "AI 功能暂未配置，请联系管理员在 application.yml 中配置 jeecg.jmreport.ai（base-url / api-key / model）"));
        }
        String dbSource = (String)params.get("dbSource");
        String requirements = (String)params.get("requirements");

        // ===== 兼容模式: 先 guessTableNames，本地命中则跳过 LLM =====
        try {
            // Tries a local guess of table names from the requirement text first; a non-empty
            // match answers the request without calling the model.
            List<String> guessed = tableMetaService.guessTableNames(requirements);
            if (!guessed.isEmpty()) {
                // Keeps only the guessed names that exist in the chosen data source; any such
                // names are returned as a JSON array string.
                List<String> hit = tableMetaService.filterExistingByName(dbSource, guessed);
                if (!hit.isEmpty()) {
                    log.info("chooseTables 兼容模式命中: guess={}, hit={}", guessed, hit);
                    // 返回表名数组的 JSON 字符串
                    return Result.OK(JSONObject.toJSONString(hit));
                }
                // hit 空 → 异步预热（syncFromSource）但不阻塞响应；继续走原 LLM 逻辑
                final String dbSourceFinal = dbSource;
                // On a miss, metadata for the data source is synced on a separate thread. The
                // response does not wait for it, so this request still goes on to the model.
                new Thread(() -> {
                    try {
                        tableMetaService.syncFromSource(null, dbSourceFinal);
                    } catch (Exception e1) {
                        log.warn("syncFromSource 预热失败（不影响 chooseTables 返回）: {}", e1.getMessage());
                    }
                }).start();
                log.info("chooseTables 兼容模式 miss，回落到原逻辑: guess={}", guessed);
            }
        } catch (Exception e) {
            // 兜底：任何异常都不影响主流程，回落到原逻辑
            log.warn("chooseTables 兼容模式异常，回落到原逻辑: {}", e.getMessage());
        }
        // ===== 兼容模式结束 =====

        List<Map<String, Object>> tableList;
        //无数据源时获取全部表，有数据源时获取选择数据源的所有表
        if(OkConvertUtils.isEmpty(dbSource)) {
            // With no data source every table is listed; otherwise only that source's tables are
            // listed, with an empty name filter.
            tableList = jmReportDbSourceService.getAllTable();
        }else {
            tableList = jmReportDbService.queryTableName(dbSource,"");
        }
        if(OkConvertUtils.isEmpty(tableList)){
            return Result.error(JimuI18nUtils.get("jm.api.ai.noTable","没有可用的表"));
        }
        String tableListStr = tableList.stream()
                .map(table -> {
                    // The table maps come in two key styles, "Name"/"Comment" or
                    // "name"/"comments"; the capitalised key wins when present, and a missing
                    // lower-case key yields "".
                    String tableName = table.containsKey("Name") ? (String) table.get("Name") : (String) table.getOrDefault("name", "");
                    String tableComment = table.containsKey("Comment") ? (String) table.get("Comment") : (String) table.getOrDefault("comments", "");
                    // Each table becomes one line such as "- orders|Order header", and the lines
                    // are joined with newlines.
                    return "- " + tableName+ "|" + tableComment;
                })
                .collect(Collectors.joining("\n"));

        //再考虑分批，AI单次不能太多
        Integer maxTokens = jimuAiConfigBean.getMaxTokens();
        // The limit compares the character length of the list with maxTokens minus 1000. For
        // example, maxTokens 4000 gives a 3000-character budget, so a 7000-character list is
        // split, while a 2500-character list goes in one call.
        if(maxTokens!=null && tableListStr.length()>(maxTokens-1000)){//预留1000字符
            int batchSize = maxTokens-1000;
            String[] lines = tableListStr.split("\\n");
            StringBuilder batch = new StringBuilder();
            List<String> allTables = new ArrayList<>();
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                // A batch is sent before the current line is added whenever that line plus its
                // newline would pass the budget. With a 3000 budget, a 2990-character batch and a
                // 20-character line, the batch is flushed first. A single line longer than the
                // budget still forms its own batch, because the batch is empty when that line
                // arrives.
                if (batch.length() + line.length() + 1 > batchSize && batch.length() > 0) {
                    String batchStr = batch.toString();
                    JSONObject sqlRes = jimuAiAssistantService.callAiService(requirements, batchStr, dbSource, "chooseTables");
                    if (sqlRes != null && sqlRes.containsKey("tables")) {
                        // Table names from each batch reply are appended in batch order; a batch
                        // whose reply lacks "tables" adds nothing.
                        List<String> onceResTables = sqlRes.getJSONArray("tables").toJavaList(String.class);
                        if (OkConvertUtils.isNotEmpty(onceResTables)) {
                            allTables.addAll(onceResTables);
                        }
                    }
                    // Clearing the buffer after each call keeps every line in exactly one batch.
                    batch.setLength(0);
                }
                // A newline goes only between lines, so no batch starts or ends with a blank line.
                if (batch.length() > 0) batch.append("\n");
                batch.append(line);
            }

            // Sends the final partial batch, which the loop never flushes.
            if (batch.length() > 0) {
                String batchStr = batch.toString();
                JSONObject sqlRes = jimuAiAssistantService.callAiService(requirements, batchStr, dbSource, "chooseTables");
                if (sqlRes != null && sqlRes.containsKey("tables")) {
                    List<String> onceResTables = sqlRes.getJSONArray("tables").toJavaList(String.class);
                    if (OkConvertUtils.isNotEmpty(onceResTables)) {
                        allTables.addAll(onceResTables);
                    }
                }
            }

            // Success needs at least one name from any batch; only when every batch returns
            // nothing does the busy error appear.
            if (OkConvertUtils.isNotEmpty(allTables)) {
                return Result.OK(JSONObject.toJSONString(allTables));
            } else {
                return Result.error(JimuI18nUtils.get("jm.api.ai.busy","AI开小差了,请稍后再试!"));
            }
        }

        // In the single-call path, the reply's "tables" value is returned through getString, while
        // the batched path serialises the merged list itself.
        JSONObject sqlRes = jimuAiAssistantService.callAiService(requirements, tableListStr, dbSource, "chooseTables");
        if (null != sqlRes && sqlRes.containsKey("tables")) {
            return Result.OK(sqlRes.getString("tables"));
        }
        return Result.error(JimuI18nUtils.get("jm.api.ai.busy","AI开小差了,请稍后再试!"));
    }
    
    @PostMapping(value = "/generateSql")
    public Result<?> generateSql(@RequestBody Map<String, Object> params) {
        return runGuarded("genSql", params, () -> doGenerateSql(params));
    }

    private Result<?> doGenerateSql(Map<String, Object> params) {
        if(!jimuAiAssistantService.isConfigured()){
            return Result.error(JimuI18nUtils.get(
                    "jm.api.ai.notConfigured",
                    "AI 功能暂未配置，请联系管理员在 application.yml 中配置 jeecg.jmreport.ai（base-url / api-key / model）"));
        }
        String dbSource = (String)params.get("dbSource");
        // Only tables and requirements are checked below; a missing dbSource still reaches
        // prepareDdlForSql.
        List<String> tables = (List<String>)params.get("tables");
        String requirements = (String)params.get("requirements");

        if (tables == null || tables.isEmpty() || requirements == null || requirements.isEmpty()) {
            return Result.error(JimuI18nUtils.get("jm.api.ai.paramIncompleteSql","参数不完整，请提供数据源、表名和需求描述"));
        }

        try {
            // Builds the combined DDL text for the requested tables. The same PreparedDdl object
            // is later passed to commitAfterSqlGen.
            PreparedDdl prepared = tableMetaService.prepareDdlForSql(dbSource, tables, requirements);
            if (prepared.combinedDdl.isEmpty()) {
                return Result.error(JimuI18nUtils.get("jm.api.ai.noTableStruct","没有可用的表结构信息"));
            }
            JSONObject sqlRes = jimuAiAssistantService.callAiService(requirements, prepared.combinedDdl.toString(), dbSource, "genSql");
            if (sqlRes != null && sqlRes.containsKey("sql")) {
                String sql = sqlRes.getString("sql");
                // Removes every semicolon anywhere in the reply, so "select * from t;" becomes
                // "select * from t".
                if(sql.contains(";")) {
                    sql = sql.replace(";", "");
                }
                try {
                    // Commits metadata for the generated SQL. A failure here is only logged, so
                    // the SQL is still returned.
                    tableMetaService.commitAfterSqlGen(dbSource, sql, prepared);
                } catch (Exception persistErr) {
                    log.warn("commitAfterSqlGen 异常: {}", persistErr.getMessage());
                }
                return Result.OK(sql);
            }
            return Result.error(JimuI18nUtils.get("jm.api.ai.busy","AI开小差了,请稍后再试!"));
        } catch (Exception e) {
            log.error("生成SQL失败:",e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.ai.genSqlFail","生成SQL失败: {0}",e.getMessage()));
        }
    }

    /**
     * SSE 流式图表生成
     */
    @PostMapping(value = "/generateChart/stream")
    public SseEmitter generateChartStream(@RequestBody Map<String, Object> params) {
        // Streaming calls skip runGuarded, so no AiCallContext is built here; routeStream receives
        // "genChart" and the raw request map.
        return aiStreamService.routeStream("genChart", params);
    }

    /**
     * SSE 流式报表创建
     * discuss 模式走 discussReport；其余按 reportId 是否已存库走 editReport 或 createReport
     */
    @PostMapping(value = "/createReport/stream")
    public SseEmitter createReportStream(@RequestBody Map<String, Object> params) {
        String mode = (String) params.get("mode");
        String reportId = (String) params.get("reportId");
        // discuss 模式不需要判定 edit/create
        if (!"discuss".equals(mode)) {
            // 根据 reportId 对应的报表是否已存库判定编辑还是创建
            boolean reportExists = false;
            // The report counts as stored only when a non-empty reportId finds a record. A failed
            // lookup is logged and treated as not stored.
            if (!org.jeecg.modules.jmreport.common.util.OkConvertUtils.isEmpty(reportId)) {
                try {
                    reportExists = jmReportDesignService.getById(reportId) != null;
                } catch (Exception e) {
                    log.warn("[AI] 校验报表是否已存库失败 reportId={}: {}", reportId, e.getMessage());
                }
            }
            // Any mode other than "discuss" is replaced, so a client-sent "edit" for an unsaved
            // report becomes "create".
            mode = reportExists ? "edit" : "create";
        }
        String bizType;
        if ("discuss".equals(mode)) {
            bizType = "discussReport";
        } else if ("edit".equals(mode)) {
            bizType = "editReport";
        } else {
            bizType = "createReport";
        }
        // The resolved mode only chooses the business type; params is passed on unchanged, with
        // the client's original mode value.
        return aiStreamService.routeStream(bizType, params);
    }
    
    @PostMapping(value = "/generateChart")
    public Result<?> generateChart(@RequestBody Map<String, Object> params) {
        return runGuarded("genChart", params, () -> doGenerateChart(params));
    }

    private Result<?> doGenerateChart(Map<String, Object> params) {
        if(!jimuAiAssistantService.isConfigured()){
            return Result.error(JimuI18nUtils.get(
                    "jm.api.ai.notConfigured",
                    "AI 功能暂未配置，请联系管理员在 application.yml 中配置 jeecg.jmreport.ai（base-url / api-key / model）"));
        }
        String datasetStructure = (String)params.get("datasetStructure");
        String requirements = (String)params.get("requirements");

        if (datasetStructure == null || datasetStructure.isEmpty() || requirements == null || requirements.isEmpty()) {
            return Result.error(JimuI18nUtils.get("jm.api.ai.paramIncompleteDesign","参数不完整，请提供数据集结构和需求描述"));
        }

        // This runs after the emptiness check, so an empty array string passes validation and is
        // then sent to the model as "".
        if ("[]".equals(datasetStructure)) {
            datasetStructure = "";
        }

        try {
            // Chart suggestions use no data source, so an empty string is passed.
            JSONObject designRes = jimuAiAssistantService.callAiService(requirements, datasetStructure, "", "genChart");
            if (null != designRes && designRes.containsKey("chart")) {
                JSONObject extData = designRes.getJSONObject("chart");
                // A chart is built only when the reply contains a chartType. addChart turns that
                // type into the chart object that is returned with the model's raw chart data.
                if(OkConvertUtils.isNotEmpty(extData) && extData.containsKey("chartType")) {
                    JSONObject chartObj = jmReportDesignService.addChart(extData.getString("chartType"));
                    JSONObject respData = new JSONObject();
                    respData.put("extData", extData);
                    respData.put("chartObj", chartObj);
                    return Result.OK(respData);
                }
            }
            return Result.error(JimuI18nUtils.get("jm.api.ai.busy","AI开小差了,请稍后再试!"));
        } catch (Exception e) {
            log.error("生成报表设计失败:",e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.ai.genDesignFail","生成报表设计失败: {0}",e.getMessage()));
        }
    }

    @PostMapping(value = "/generatePrompt")
    public Result<?> generatePrompt(@RequestBody Map<String, Object> params) {
        return runGuarded("genPrompt", params, () -> doGeneratePrompt(params));
    }

    private Result<?> doGeneratePrompt(Map<String, Object> params) {
        if(!jimuAiAssistantService.isConfigured()){
            return Result.error(JimuI18nUtils.get(
                    "jm.api.ai.notConfigured",
                    "AI 功能暂未配置，请联系管理员在 application.yml 中配置 jeecg.jmreport.ai（base-url / api-key / model）"));
        }
        String requirements = (String)params.get("requirements");
        String datasetStructure = (String)params.get("datasetStructure");

        // Unlike the other endpoints, either field on its own is enough here; only when both are
        // empty is the request rejected.
        if (OkConvertUtils.isEmpty(requirements) && OkConvertUtils.isEmpty(datasetStructure)) {
            return Result.error(JimuI18nUtils.get("jm.api.ai.paramIncompleteReq","参数不完整，请提供需求描述"));
        }

        try {
            JSONObject designRes = jimuAiAssistantService.callAiService(requirements, datasetStructure, "", "genPrompt");
            if (null != designRes && designRes.containsKey("prompt")) {
                return Result.OK(designRes.getString("prompt"));
            }
            return Result.error(JimuI18nUtils.get("jm.api.ai.busy","AI开小差了,请稍后再试!"));
        } catch (Exception e) {
            log.error("生成报表设计失败:",e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.ai.genDesignFail","生成报表设计失败: {0}",e.getMessage()));
        }
    }

    @PostMapping(value = "/intentCheck")
    public Result<?> intentCheck(@RequestBody Map<String, Object> params) {
        return runGuarded("intentCheck", params, () -> doIntentCheck(params));
    }

    private Result<?> doIntentCheck(Map<String, Object> params) {
        if(!jimuAiAssistantService.isConfigured()){
            return Result.error(JimuI18nUtils.get(
                    "jm.api.ai.notConfigured",
                    "AI 功能暂未配置，请联系管理员在 application.yml 中配置 jeecg.jmreport.ai（base-url / api-key / model）"));
        }
        String datasetStructure = (String)params.get("datasetStructure");
        String requirements = (String)params.get("requirements");

        if (datasetStructure == null || datasetStructure.isEmpty() || requirements == null || requirements.isEmpty()) {
            return Result.error(JimuI18nUtils.get("jm.api.ai.paramIncompleteDesign","参数不完整，请提供数据集结构和需求描述"));
        }

        try {
            // Intent checking requires both a dataset structure and requirements, and returns the
            // reply's "intent" value as a string.
            JSONObject designRes = jimuAiAssistantService.callAiService(requirements, datasetStructure, "", "intentCheck");
            if (null != designRes && designRes.containsKey("intent")) {
                return Result.OK(designRes.getString("intent"));
            }
            return Result.error(JimuI18nUtils.get("jm.api.ai.busy","AI开小差了,请稍后再试!"));
        } catch (Exception e) {
            log.error("生成报表设计失败:",e);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.ai.genDesignFail","生成报表设计失败: {0}",e.getMessage()));
        }
    }

    /**
     * AI 对外入口统一经此方法：先按当前用户、租户和 reportId 创建 AiCallContext，再在其中执行业务。
     */
    private Result<?> runGuarded(String bizSubType, Map<String, Object> params, Supplier<Result<?>> task) {
        // Both values stay null when no token is available, and the context is still created.
        String username = null;
        String tenantId = null;
        try {
            // If getUsername succeeds but getTenantId throws, the username is kept and only the
            // tenant stays null.
            username = jmReportTokenClient.getUsername();
            tenantId = jmReportTokenClient.getTenantId();
        } catch (Exception ignore) {
            // 取不到 token 时忽略，用户名和租户保持为空
        }
        // A null request map gives a null reportId, and getString converts a non-string reportId
        // value.
        String reportId = params == null ? null : OkConvertUtils.getString(params.get("reportId"));
        // Builds the context from the business subtype, reportId, user and tenant, and returns
        // whatever Result the task produces inside it.
        return AiCallContext.runWith(AiCallContext.createFromReport(bizSubType, reportId, username, tenantId), task);
    }
}
