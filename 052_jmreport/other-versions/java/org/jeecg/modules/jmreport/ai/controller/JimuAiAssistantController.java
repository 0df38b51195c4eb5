/*
 * Exposes the report designer's AI assistant as POST endpoints under /jmreport/ai/assistant, each
 * taking a JSON map holding a free-text requirements field. Each handler gathers context for the
 * model: a table list, CREATE TABLE text built from column metadata, or a dataset structure passed
 * in by the caller. It then calls IJimuAiAssistantService.callAiService with a task name such as
 * chooseTables, genSql or genChart. One key is read from the returned JSON and wrapped in a
 * Result, and a missing key gives a generic error. The only shared setting is maxTokens from
 * JimuAiConfigBean, which only chooseTables reads, to split its table list into several AI calls.
 */
package org.jeecg.modules.jmreport.ai.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.ai.config.JimuAiConfigBean;
import org.jeecg.modules.jmreport.ai.service.IJimuAiAssistantService;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler returns Result.error instead of throwing. The handlers that wrap the AI call in
 * try/catch also turn its exceptions into an error message, after logging them.
 */
@RestController("jimuAiAssistantController")
@RequestMapping("/jmreport/ai/assistant")
public class JimuAiAssistantController {
    
    private static final Logger log = LoggerFactory.getLogger(JimuAiAssistantController.class);
    
    @Autowired
    IJimuAiAssistantService jimuAiAssistantService;
    
    @Autowired
    private IJmReportDbService jmReportDbService;
    
    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;
    
    @Autowired
    private IJimuReportService jmReportDesignService;
    
    /**
     * Only maxTokens is read here; null turns off the batching in chooseTables.
     */
    @Autowired
    private JimuAiConfigBean jimuAiConfigBean;
    
    /**
     * 根据需求由AI选择相关的表
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @PostMapping(value = "/chooseTables")
    public Result<?> chooseTables(@RequestBody Map<String, Object> params) {
        String dbSource = (String) params.get("dbSource");
        String requirements = (String) params.get("requirements");
        List tableList;
        // With no dbSource the tables come from getAllTable; otherwise queryTableName is called
        // with an empty second argument.
        if (OkConvertUtils.isEmpty(dbSource)) {
			tableList = jmReportDbSourceService.getAllTable();
		} else {
			tableList = jmReportDbService.queryTableName(dbSource, "");
		}
		if (OkConvertUtils.isEmpty(tableList)) {
			return Result.error("没有可用的表");
		}
        
		String tableListStr = (String)tableList.stream().map(table -> {
			// Two metadata shapes are accepted: maps with "Name"/"Comment" keys, or maps with
			// "name"/"comments" keys. The capitalised key wins when present, and a missing key
			// becomes an empty string, so each line reads like "- sys_user|user table".
			String tableName = (String) (((Map) table).containsKey("Name") ? ((Map) table).get("Name") : ((Map) table).getOrDefault("name", ""));
			String tableComment = (String) (((Map) table).containsKey("Comment") ? ((Map) table).get("Comment") : ((Map) table).getOrDefault("comments", ""));
			return "- " + tableName + "|" + tableComment;
		}).collect(Collectors.joining("\n"));
		
        // maxTokens限制拆分批次
        Integer maxTokens = jimuAiConfigBean.getMaxTokens();

        // 以字符数预留1000字作为提示词长度
        if (null != maxTokens && tableListStr.length() > maxTokens - 1000) {

            // The budget is measured in characters, not real tokens, with 1000 kept back for the
            // prompt. For example, maxTokens 3000 gives batches of at most 2000 characters, and
            // this branch runs only when the whole list is longer than that.
            int batchSize = maxTokens - 1000;
            String[] lines = tableListStr.split("\\n");
            StringBuilder batchBuilder = new StringBuilder();
            List allTables = new ArrayList();

            for (int i = 0; i < lines.length; i++) {

                String line = lines[i];

                // 如果当前行会导致超过最大批次大小，先处理当前批次
                if (batchBuilder.length() + line.length() + 1 > batchSize && batchBuilder.length() > 0) {

                    String batchStr = batchBuilder.toString();

                    // Every batch goes to the service with the same requirements, so each call
                    // picks tables only from its own slice of the list.
                    JSONObject sqlRes = jimuAiAssistantService.callAiService(requirements, batchStr, dbSource, "chooseTables");

                    // 处理当前批次
                    if (null != sqlRes && sqlRes.containsKey("tables")) {
                        List onceResTables = sqlRes.getJSONArray("tables").toJavaList(String.class);
                        if (OkConvertUtils.isNotEmpty(onceResTables)) {
                            // Picks are appended in batch order and no repeats are removed.
                            allTables.addAll(onceResTables);
                        }
                    }

                    // The builder is reused, and resetting it here is what starts the next batch
                    // with the current line.
                    batchBuilder.setLength(0); // 清空构建器
                }

                // 添加当前行到批次
                if (batchBuilder.length() > 0) {
                    batchBuilder.append("\n");
                }
                batchBuilder.append(line);
            }

            // 处理剩余的最后一批
            if (batchBuilder.length() > 0) {

                String batchStr = batchBuilder.toString();

                JSONObject sqlRes = jimuAiAssistantService.callAiService(requirements, batchStr, dbSource, "chooseTables");

                // 合并最终结果
                if (null != sqlRes && sqlRes.containsKey("tables")) {
                    List onceResTables = sqlRes.getJSONArray("tables").toJavaList(String.class);
                    if (OkConvertUtils.isNotEmpty(onceResTables)) {
                        allTables.addAll(onceResTables);
                    }
                }
            }

            // 组装结果
            if (OkConvertUtils.isNotEmpty(allTables)) {
                // This branch returns the merged list serialised as a JSON array string. The
                // single-call branch instead returns the service's "tables" value as text.
                return Result.OK(JSONObject.toJSONString(allTables));
            } else {
                return Result.error("AI开小差了,请稍后再试!");
            }

        } else {

            // 除非遇到token限制，否则直接进行查询
            JSONObject sqlRes = jimuAiAssistantService.callAiService(requirements, tableListStr, dbSource, "chooseTables");
            
            if (null != sqlRes && sqlRes.containsKey("tables")) {
                return Result.OK(sqlRes.getString("tables"));
            }
            
        }

        // Reached only by the single-call branch when the response is null or has no "tables" key.
        return Result.error("AI开小差了,请稍后再试!");
    }
    
    /**
     * 根据所选表的结构和需求由AI生成SQL
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @PostMapping(value = "/generateSql")
    public Result<?> generateSql(@RequestBody Map<String, Object> params) {
        String dbSource = (String) params.get("dbSource");
        List tables = (List) params.get("tables");
        String requirements = (String) params.get("requirements");
        
        // Only tables and requirements are checked; an empty dbSource selects the default source
        // below.
        if (tables == null || tables.isEmpty() || requirements == null || requirements.isEmpty()) {
            return Result.error("参数不完整，请提供数据源、表名和需求描述");
        }
        
        try {
            StringBuilder ddlBuilder = new StringBuilder();
            
            // 获取表名和注释的映射
            Map<String, String> tableComments = new HashMap<>();
            // The whole table list is fetched again for every requested table. Its rows are then
            // scanned for a case-insensitive name match to find a comment.
            for (String tableName : (List<String>)tables) {
                List tableInfo;
                if (OkConvertUtils.isNotEmpty(dbSource)) {
                    tableInfo = jmReportDbService.queryTableName(dbSource, "");
                } else {
                    tableInfo = jmReportDbSourceService.getAllTable();
                }
                
                // 查找表注释
                for (Map table : (List<Map>)tableInfo) {
                    if (table != null) {
                        // Only the lowercase "name" key is read. String.valueOf turns a missing
                        // name into "null", which matches no real table. A comment is kept only
                        // when the row has a capitalised "Comment" key.
                        String name = String.valueOf(table.get("name"));
                        if (tableName.toLowerCase().equals(name.toLowerCase())) {
                            if (table.containsKey("Comment")) {
                                tableComments.put(tableName, String.valueOf(table.get("Comment")));
                            }
                        }
                    }
                }
            }
            
            // 为每个表生成DDL
            for (String tableName : (List<String>)tables) {
                List tableColumns;
                if (OkConvertUtils.isNotEmpty(dbSource)) {
                    // Column metadata comes from the named data source, or from the default source
                    // when dbSource is empty. buildTableDdl then turns it into one CREATE TABLE
                    // statement per table.
                    tableColumns = this.jmReportDbService.loadDsTableFields(dbSource, tableName);
                } else {
                    tableColumns = this.jmReportDbSourceService.getTableFields(tableName);
                }
                
                // 获取表注释
                String tableComment = tableComments.getOrDefault(tableName, "");
                
                // 构建表的DDL
                String tableDdl = buildTableDdl(tableName, tableColumns, tableComment);
                // The blank line between statements keeps each table's definition separate in the
                // text sent as context.
                ddlBuilder.append(tableDdl).append("\n\n");
            }
            
            String ddl = ddlBuilder.toString();
            
            JSONObject sqlRes = jimuAiAssistantService.callAiService(requirements, ddl, dbSource, "genSql");
            
            if (null != sqlRes && sqlRes.containsKey("sql")) {
                String sql = sqlRes.getString("sql");
                // Every semicolon in the returned SQL is removed, not only a trailing one.
                if (sql.contains(";")) {
                    sql = sql.replace(";", "");
                }
                return Result.OK(sql);
            }
            
        } catch (Exception e) {
            log.error("生成SQL失败:", e);
            return Result.error("生成SQL失败: " + e.getMessage());
        }
        
        return Result.error("AI开小差了,请稍后再试!");
    }
    
    /**
     * 根据数据集结构和需求由AI生成报表设计
     */
    @PostMapping(value = "/generateDesign")
    public Result<?> generateDesign(@RequestBody Map<String, Object> params) {
        String datasetStructure = (String) params.get("datasetStructure");
        String requirements = (String) params.get("requirements");
        
        if (datasetStructure == null || datasetStructure.isEmpty() || requirements == null || requirements.isEmpty()) {
            return Result.error("参数不完整，请提供数据集结构和需求描述");
        }
        
        try {
            // The data source argument is empty, so the model works only from the caller's
            // datasetStructure text.
            JSONObject designRes = jimuAiAssistantService.callAiService(requirements, datasetStructure, "", "genJsonRows");

            if (null != designRes && designRes.containsKey("designJson")) {
                String designJson = designRes.getString("designJson");
                
                return Result.OK(designJson);
            }
            
        } catch (Exception e) {
            log.error("生成报表设计失败:", e);
            return Result.error("生成报表设计失败: " + e.getMessage());
        }
        
        return Result.error("AI开小差了,请稍后再试!");
    }


    /**
     * 仅根据需求由AI生成静态报表设计
     */
    @PostMapping(value = "/generateDesign/static")
    public Result<?> generateStaticDesign(@RequestBody Map<String, Object> params) {
        String requirements = (String) params.get("requirements");

        if (requirements == null || requirements.isEmpty()) {
            return Result.error("参数不完整，请提供需求描述");
        }

        try {
            // The literal "[]" takes the dataset position, so designReport gets requirements but
            // no dataset fields.
            JSONObject designRes = jimuAiAssistantService.callAiService(requirements, "[]", "", "designReport");

            if (null != designRes && designRes.containsKey("designJson")) {
                String designJson = designRes.getString("designJson");

                return Result.OK(designJson);
            }

        } catch (Exception e) {
            log.error("生成报表设计失败:", e);
            return Result.error("生成报表设计失败: " + e.getMessage());
        }

        return Result.error("AI开小差了,请稍后再试!");
    }

    /**
     * 根据数据集结构和需求由AI生成图表
     */
    @PostMapping(value = "/generateChart")
    public Result<?> generateChart(@RequestBody Map<String, Object> params) {
        String datasetStructure = (String) params.get("datasetStructure");
        String requirements = (String) params.get("requirements");
        
        if (datasetStructure == null || datasetStructure.isEmpty() || requirements == null || requirements.isEmpty()) {
            return Result.error("参数不完整，请提供数据集结构和需求描述");
        }
        
        try {
            JSONObject designRes = jimuAiAssistantService.callAiService(requirements, datasetStructure, "", "genChart");
            
            if (null != designRes && designRes.containsKey("chart")) {
                JSONObject extData = designRes.getJSONObject("chart");
                
                // The chart type chosen by the model is passed to addChart to build a chart
                // object. The model's own chart settings are returned beside it as extData, so the
                // caller receives both.
                if (OkConvertUtils.isNotEmpty(extData) && extData.containsKey("chartType")) {
                    JSONObject chartObj = this.jmReportDesignService.addChart(extData.getString("chartType"));
                    
                    JSONObject respData = new JSONObject();
                    respData.put("extData", extData);
                    respData.put("chartObj", chartObj);
                    
                    return Result.OK(respData);
                }
            }
            
        } catch (Exception e) {
            log.error("生成报表设计失败:", e);
            return Result.error("生成报表设计失败: " + e.getMessage());
        }
        
        return Result.error("AI开小差了,请稍后再试!");
    }

    /**
     * 由AI生成提示词
     */
    @PostMapping(value = "/generatePrompt")
    public Result<?> generatePrompt(@RequestBody Map<String, Object> params) {
        String requirements = (String) params.get("requirements");
        String datasetStructure = (String) params.get("datasetStructure");

        // Rejected only when both inputs are empty, so either one alone is enough and the other
        // may reach the service as null.
        if (OkConvertUtils.isEmpty(requirements) && OkConvertUtils.isEmpty(datasetStructure)) {
            return Result.error("参数不完整，请提供需求描述");
        }

        try {
            JSONObject designRes = jimuAiAssistantService.callAiService(requirements, datasetStructure, "", "genPrompt");
            
            if (null != designRes && designRes.containsKey("prompt")) {
                return Result.OK(designRes.getString("prompt"));
            }

        } catch (Exception e) {
            log.error("生成报表设计失败:", e);
            return Result.error("生成报表设计失败: " + e.getMessage());
        }

        return Result.error("AI开小差了,请稍后再试!");
    }

    /**
     * 由AI判断需求的意图
     */
    @PostMapping(value = "/intentCheck")
    public Result<?> checkIntent(@RequestBody Map<String, Object> params) {
        String datasetStructure = (String) params.get("datasetStructure");
        String requirements = (String) params.get("requirements");
        
        // Both the dataset structure and the requirements must be non-empty. Only the "intent"
        // string is passed back.
        if (datasetStructure == null || datasetStructure.isEmpty() || requirements == null || requirements.isEmpty()) {
            return Result.error("参数不完整，请提供数据集结构和需求描述");
        }
        
        try {
            JSONObject designRes = jimuAiAssistantService.callAiService(requirements, datasetStructure, "", "intentCheck");

            if (null != designRes && designRes.containsKey("intent")) {
                return Result.OK(designRes.getString("intent"));
            }
            
        } catch (Exception e) {
            log.error("生成报表设计失败:", e);
            return Result.error("生成报表设计失败: " + e.getMessage());
        }
        
        return Result.error("AI开小差了,请稍后再试!");
    }

    // ------------------------------------ TOOLS -----------------------------------------

    /**
     * 构建表的DDL（数据定义语言）
     *
     * @param tableName 表名
     * @param columns 表的字段信息列表
     * @param tableComment 表注释
     * @return 表的DDL字符串
     */
    private String buildTableDdl(String tableName, List<Map<String, Object>> columns, String tableComment) {
        // For the row {DATA_TYPE: varchar, CHARACTER_MAXIMUM_LENGTH: 64, NULLABLE: NO,
        // COLUMN_COMMENT: user name} of column user_name, the line is "  user_name varchar(64) NOT
        // NULL COMMENT 'user name'". An empty column list gives "CREATE TABLE t (\n);".
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(tableName);

        // 添加表注释
        if (tableComment != null && !tableComment.isEmpty() && !"null".equals(tableComment)) {
            sb.append(" COMMENT '").append(tableComment).append("'");
        }

        sb.append(" (\n");

        for (int i = 0; i < columns.size(); i++) {
            Map<String, Object> column = columns.get(i);
            // Information-schema style upper-case keys win. Otherwise "name", "type" and "Comment"
            // are used, and the type falls back to VARCHAR.
            String name = String.valueOf(column.getOrDefault("COLUMN_NAME", column.get("name")));
            String dataType = String.valueOf(column.getOrDefault("DATA_TYPE", column.getOrDefault("type", "VARCHAR")));
            String length = column.containsKey("CHARACTER_MAXIMUM_LENGTH") ? String.valueOf(column.get("CHARACTER_MAXIMUM_LENGTH")) : "";
            String comment = String.valueOf(column.getOrDefault("COLUMN_COMMENT", column.getOrDefault("Comment", "")));
            String nullable = String.valueOf(column.getOrDefault("NULLABLE", "YES"));

            // 构建字段定义
            String type = dataType;
            // A length is attached only to varchar and char; other types such as int or decimal
            // are written without size.
            if (length != null && !length.isEmpty() && !"null".equals(length) &&
                    ("varchar".equalsIgnoreCase(dataType) || "char".equalsIgnoreCase(dataType))) {
                type = dataType + "(" + length + ")";
            }

            sb.append("  ").append(name).append(" ").append(type);

            // 添加NOT NULL约束
            if ("NO".equalsIgnoreCase(nullable)) {
                sb.append(" NOT NULL");
            }

            // 添加字段注释
            if (comment != null && !comment.isEmpty() && !"null".equalsIgnoreCase(comment)) {
                sb.append(" COMMENT '").append(comment).append("'");
            }

            // A comma goes after every column but the last, so the closing parenthesis follows the
            // final column directly.
            if (i < columns.size() - 1) {
                sb.append(",");
            }
            sb.append("\n");
        }

        sb.append(");");
        return sb.toString();
    }

}
