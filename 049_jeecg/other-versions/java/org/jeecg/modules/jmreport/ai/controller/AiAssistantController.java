/*
 * Exposes AI-assisted report design steps as POST endpoints under /jmreport/ai/assistant. Each
 * endpoint reads a JSON body as a map and checks its required strings. It then sends the
 * requirement text, some context and a task key to callAiService, and returns one named key of the
 * reply inside a Result. chooseTables and generateSql build their context from table metadata,
 * either from the named data source or from the default one when dbSource is empty. generateChart
 * also turns the AI's chart type into a chart object through addChart. A null reply or a missing
 * key always produces the same error result.
 */
package org.jeecg.modules.jmreport.ai.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.ai.service.IJimuAiAssistantService;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stateless controller: the only fields are injected services, so requests share no mutable state.
 */
@Slf4j
@RestController("jimuAiAssistantController")
@RequestMapping("/jmreport/ai/assistant")
public class AiAssistantController {

    /**
     * Single gateway to the AI; every endpoint calls it with a different task key and reads a
     * different key from its reply.
     */
    @Autowired
    IJimuAiAssistantService jimuAiAssistantService;

    /**
     * Used when a request names a data source: table list and per-table fields of that source.
     */
    @Autowired
    private IJmReportDbService jmReportDbService;

    /**
     * Used when dbSource is empty: table list and fields of the default data source.
     */
    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;

    /**
     * Only generateChart uses it, to create a chart object for the chart type the AI picked.
     */
    @Autowired
    private IJimuReportService jmReportDesignService;

    /**
     * 根据需求选择相关数据表
     * @param params 包含dbSource（数据源）和requirements（需求描述）
     * @return 推荐的表名列表
     */
    @PostMapping("/chooseTables")
    public Result<?> chooseTables(@RequestBody Map<String, Object> params) {
        // The casts assume string values; a non-string value throws ClassCastException, and this
        // method has no catch around it.
        String dbSource = (String) params.get("dbSource");
        String requirements = (String) params.get("requirements");
        List<Map<String, Object>> allTable = null;
        // An empty dbSource means the default data source; otherwise the named source is listed
        // with an empty name filter.
        if (OkConvertUtils.isEmpty(dbSource)) {
            allTable = jmReportDbSourceService.getAllTable();
        } else {
            allTable = jmReportDbService.queryTableName(dbSource, "");
        }

        // A null or empty table list ends the request before any AI call.
        if (OkConvertUtils.isEmpty(allTable)) {
            return Result.error("没有可用的表");
        }
        // One line per table as "- name|comment", preferring capitalised keys and falling back to
        // lowercase ones because the two services may use different key names; e.g. {name=orders,
        // comments=Orders} gives "- orders|Orders", and a missing comment gives "- orders|".
        String allTableInfo = allTable.stream().map(table -> "- " + (String) (table.containsKey("Name") ? table.get("Name") : table.getOrDefault("name", "")) + "|" + (String) (table.containsKey("Comment") ? table.get("Comment") : table.getOrDefault("comments", ""))).collect(Collectors.joining("\n"));
        //调用AI接口
        JSONObject jsonObject = jimuAiAssistantService.callAiService(requirements, allTableInfo, dbSource, "chooseTables");
        // Only the "tables" field of the reply is returned, as a string.
        if(null != jsonObject && jsonObject.containsKey("tables")) {
            return Result.OK(jsonObject.getString("tables"));
        }
        return Result.error("AI开小差了,请稍后再试!");
    }

    /**
     * 根据需求和所选数据表生成SQL
     * @param params 包含dbSource（数据源）、tables（表名列表）和requirements（需求描述）
     * @return 生成的SQL
     */
    @PostMapping("/generateSql")
    public Result<?> generateSql(@RequestBody Map<String, Object> params) {
        String dbSource = (String) params.get("dbSource");
        @SuppressWarnings("unchecked")
        List<String> chosenTableNames = (List<String>) params.get("tables");
        String requirements = (String) params.get("requirements");
        // dbSource is not checked here; empty falls back to the default data source below.
        if (chosenTableNames == null || chosenTableNames.isEmpty() || requirements == null || requirements.isEmpty()) {
            return Result.error("参数不完整，请提供数据源、表名和需求描述");
        }
        try {
            // 获取所有表的注释信息
            StringBuilder tableStructuresBuilder = new StringBuilder();
            // Keyed by the table name exactly as the caller sent it, so the lookup later in the
            // method matches regardless of the case stored in the database.
            Map<String, String> tableCommentMap = new HashMap<>();
            List<Map<String, Object>> allTable = null;
            // For each chosen name the full table list is fetched again and scanned; a null entry
            // in tables throws at toLowerCase and is reported by the catch below.
            for (String table : chosenTableNames) {
                if (OkConvertUtils.isNotEmpty(dbSource)) {
                    allTable = jmReportDbService.queryTableName(dbSource, "");
                } else {
                    allTable = jmReportDbSourceService.getAllTable();
                }
                for (Map<String, Object> map : allTable) {
                    // Matches case-insensitively on the lowercase "name" key only; a row without
                    // that key becomes "null" through String.valueOf and does not match normal
                    // names.
                    if(null!= map && String.valueOf(map.get("name")).toLowerCase().equals(table.toLowerCase())) {
                        if (map.containsKey("Comment")) {
                            // Only a capitalised "Comment" key is recorded; rows that carry the
                            // comment under another key leave the table without one.
                            tableCommentMap.put(table, String.valueOf(map.get("Comment")));
                        }
                    }
                }
            }
            // 获取每个表的结构并格式化为CREATE TABLE语句
            for (String table : chosenTableNames) {
                // Field metadata comes from the same source choice as the table list: named source
                // or default.
                List<Map<String, Object>> tableFields = null;
                if (OkConvertUtils.isNotEmpty(dbSource)) {
                    tableFields = jmReportDbService.loadDsTableFields(dbSource, table);
                } else {
                    tableFields = jmReportDbSourceService.getTableFields(table);
                }
                // 添加表注释
                String tableComment = tableCommentMap.getOrDefault(table, "");
                String createTableStatement = buildCreateTableSql(table, tableFields, tableComment);
                // Statements are separated by a blank line and passed as one string of context
                // under the "genSql" task.
                tableStructuresBuilder.append(createTableStatement).append("\n\n");
            }
            String tableStructures = tableStructuresBuilder.toString();
            //调用AI接口
            JSONObject jsonObject = jimuAiAssistantService.callAiService(requirements, tableStructures, dbSource, "genSql");
            if(null != jsonObject && jsonObject.containsKey("sql")) {
                String sql = jsonObject.getString("sql");
                // Every semicolon is removed, including any inside string literals; e.g. "SELECT *
                // FROM t;" becomes "SELECT * FROM t".
                if(sql.contains(";")) {
                    sql = sql.replace(";", "");
                }
                return Result.OK(sql);
            }
            return Result.error("AI开小差了,请稍后再试!");
        } catch (Exception e) {
            log.error("生成SQL失败:", e);
            return Result.error("生成SQL失败: " + e.getMessage());
        }
    }

    /**
     * 根据数据集和需求设计报表json
     * @param params 包含datasetStructure（数据集结构）和requirements（需求描述）
     * @return 报表json
     */
    @PostMapping("/generateDesign")
    public Result<?> generateDesign(@RequestBody Map<String, Object> params) {
        String datasetStructure = (String) params.get("datasetStructure");
        String requirements = (String) params.get("requirements");
        if (datasetStructure == null || datasetStructure.isEmpty() || requirements == null || requirements.isEmpty()) {
            return Result.error("参数不完整，请提供数据集结构和需求描述");
        }
        try {
            //调用AI接口
            JSONObject jsonObject = jimuAiAssistantService.callAiService(requirements, datasetStructure, "", "genJsonRows");
            if(null != jsonObject && jsonObject.containsKey("designJson")) {
                return Result.OK(jsonObject.getString("designJson"));
            }
            return Result.error("AI开小差了,请稍后再试!");
        } catch (Exception e) {
            log.error("生成报表设计失败:", e);
            return Result.error("生成报表设计失败: " + e.getMessage());
        }
    }

    /**
     * 根据需求设计静态报表json
     * @param params 包含requirements（需求描述）
     * @return 报表json
     */
    @PostMapping("/generateDesign/static")
    public Result<?> generateStaticDesign(@RequestBody Map<String, Object> params) {
        String requirements = (String) params.get("requirements");
        if (requirements == null || requirements.isEmpty()) {
            return Result.error("参数不完整，请提供需求描述");
        }
        try {
            //调用AI接口
            JSONObject jsonObject = jimuAiAssistantService.callAiService(requirements, "[]", "", "designReport");
            if(null != jsonObject && jsonObject.containsKey("designJson")) {
                return Result.OK(jsonObject.getString("designJson"));
            }
            return Result.error("AI开小差了,请稍后再试!");
        } catch (Exception e) {
            log.error("生成报表设计失败:", e);
            return Result.error("生成报表设计失败: " + e.getMessage());
        }
    }

    /**
     * 根据数据集和需求配置图表
     * @param params 包含datasetStructure（数据集结构）和requirements（需求描述）
     * @return 图表ext配置
     */
    @PostMapping("/generateChart")
    public Result<?> generateChart(@RequestBody Map<String, Object> params) {
        String datasetStructure = (String) params.get("datasetStructure");
        String requirements = (String) params.get("requirements");
        if (datasetStructure == null || datasetStructure.isEmpty() || requirements == null || requirements.isEmpty()) {
            return Result.error("参数不完整，请提供数据集结构和需求描述");
        }
        try {
            //调用AI接口
            JSONObject jsonObject = jimuAiAssistantService.callAiService(requirements, datasetStructure, "", "genChart");
            if(null != jsonObject && jsonObject.containsKey("chart")) {
                JSONObject extData = jsonObject.getJSONObject("chart");
                // The chart config must be non-empty and carry chartType; otherwise control falls
                // through to the generic error.
                if(OkConvertUtils.isNotEmpty(extData) && extData.containsKey("chartType")) {
                    // The reply pairs the AI's config as extData with the object addChart built
                    // for the same type as chartObj.
                    JSONObject chartData = jmReportDesignService.addChart(extData.getString("chartType"));
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("extData", extData);
                    resultJson.put("chartObj", chartData);
                    return Result.OK(resultJson);
                }
            }
            return Result.error("AI开小差了,请稍后再试!");
        } catch (Exception e) {
            log.error("生成报表设计失败:", e);
            return Result.error("生成报表设计失败: " + e.getMessage());
        }
    }

    /**
     * 需求提示词
     * @param params 包含requirements（需求描述）
     * @return 提示词
     */
    @PostMapping("/generatePrompt")
    public Result<?> generatePrompt(@RequestBody Map<String, Object> params) {
        String requirements = (String) params.get("requirements");
        String datasetStructure = (String) params.get("datasetStructure");
        // Only one of the two inputs is needed, so either may reach callAiService as null.
        if (OkConvertUtils.isEmpty(requirements) && OkConvertUtils.isEmpty(datasetStructure)) {
            return Result.error("参数不完整，请提供需求描述");
        }
        try {
            //调用AI接口
            JSONObject jsonObject = jimuAiAssistantService.callAiService(requirements, datasetStructure, "", "genPrompt");
            if(null != jsonObject && jsonObject.containsKey("prompt")) {
                return Result.OK(jsonObject.getString("prompt"));
            }
            return Result.error("AI开小差了,请稍后再试!");
        } catch (Exception e) {
            log.error("生成报表设计失败:", e);
            return Result.error("生成报表设计失败: " + e.getMessage());
        }
    }

    /**
     * 需求意图分析
     * @param params 包含datasetStructure（数据集结构）和requirements（需求描述）
     * @return 意图结果
     */
    @PostMapping("/intentCheck")
    public Result<?> checkIntent(@RequestBody Map<String, Object> params) {
        String datasetStructure = (String) params.get("datasetStructure");
        String requirements = (String) params.get("requirements");
        if (datasetStructure == null || datasetStructure.isEmpty() || requirements == null || requirements.isEmpty()) {
            return Result.error("参数不完整，请提供数据集结构和需求描述");
        }
        try {
            //调用AI接口
            JSONObject jsonObject = jimuAiAssistantService.callAiService(requirements, datasetStructure, "", "intentCheck");
            // Only the "intent" field of the reply is returned, as a string.
            if(null != jsonObject && jsonObject.containsKey("intent")) {
               return Result.OK(jsonObject.getString("intent"));
            }
            return Result.error("AI开小差了,请稍后再试!");
        } catch (Exception e) {
            log.error("生成报表设计失败:", e);
            return Result.error("生成报表设计失败: " + e.getMessage());
        }
    }

    /**
     * 构建建表SQL
     * @param tableName 表名
     * @param fields 字段列表
     * @param tableComment 表注释
     * @return CREATE TABLE语句
     */
    private String buildCreateTableSql(String tableName, List<Map<String, Object>> fields, String tableComment) {
        // Renders a table as CREATE TABLE text used only as AI context here, never executed; a
        // null fields list throws in the loop and is caught by generateSql.
        StringBuilder createTableSql = new StringBuilder();
        createTableSql.append("CREATE TABLE ").append(tableName);

        // 添加表注释
        if (tableComment != null && !tableComment.isEmpty() && !"null".equals(tableComment)) {
            createTableSql.append(" COMMENT '").append(tableComment).append("'");
        }

        createTableSql.append(" (\n");

        // 遍历字段信息
        for (int i = 0; i < fields.size(); i++) {
            Map<String, Object> field = fields.get(i);
            // Uppercase metadata keys are tried first, then lowercase; getOrDefault falls back
            // only when the key is absent, so a present key holding null gives "null".
            String columnName = String.valueOf(field.getOrDefault("COLUMN_NAME", field.get("name")));
            // Type defaults to "VARCHAR" when neither DATA_TYPE nor type exists.
            String dataType = String.valueOf(field.getOrDefault("DATA_TYPE", field.getOrDefault("type", "VARCHAR")));
            // Length is taken only when the CHARACTER_MAXIMUM_LENGTH key exists; otherwise it
            // stays empty and no size is added.
            String length = field.containsKey("CHARACTER_MAXIMUM_LENGTH") ? String.valueOf(field.get("CHARACTER_MAXIMUM_LENGTH")) : "";
            String comment = String.valueOf(field.getOrDefault("COLUMN_COMMENT", field.getOrDefault("Comment", "")));
            // Defaults to "YES", so NOT NULL appears only when the metadata says "NO".
            String nullable = String.valueOf(field.getOrDefault("NULLABLE", "YES"));

            // 构建字段定义
            String columnDefinition = dataType;

            // 处理带长度的数据类型（如VARCHAR）
            if (length != null && !length.isEmpty() && !"null".equals(length)) {
                // Only varchar and char get a size; e.g. varchar with length 64 becomes
                // "varchar(64)", while int with a length stays "int".
                if ("varchar".equalsIgnoreCase(dataType) || "char".equalsIgnoreCase(dataType)) {
                    columnDefinition = dataType + "(" + length + ")";
                }
            }

            // 构建完整的字段定义
            createTableSql.append("  ").append(columnName).append(" ").append(columnDefinition);

            // 处理非空约束
            if ("NO".equalsIgnoreCase(nullable)) {
                createTableSql.append(" NOT NULL");
            }

            // 添加字段注释
            if (comment != null && !comment.isEmpty() && !"null".equalsIgnoreCase(comment)) {
                createTableSql.append(" COMMENT '").append(comment).append("'");
            }

            // 添加逗号（除了最后一个字段）
            if (i < fields.size() - 1) {
                createTableSql.append(",");
            }

            createTableSql.append("\n");
        }

        // The statement ends with ");" even when there are no fields, giving "CREATE TABLE t
        // (\n);".
        createTableSql.append(");");
        return createTableSql.toString();
    }
}
