/*
 * Exposes three Spring AI tool methods that a big-screen generation model can call. Each returns
 * plain text instead of throwing, so missing paths, unknown data sources and failures reach the
 * model as readable messages it can act on. Two tools read the skill knowledge base through the
 * reader. The third turns an optional data source name or ID into an ID and fetches table DDL
 * through the table metadata service. The list of data sources used for that lookup is filtered by
 * the configured SaaS mode, using the username or tenant ID held in the skill context.
 */
package org.jeecg.modules.drag.ai.bigscreen.skill.tools;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.ai.bigscreen.skill.context.OnlDragBigScreenSkillContext;
import org.jeecg.modules.drag.ai.bigscreen.skill.loader.BigScreenSkillReader;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.jmreport.ai.tablemeta.entity.PreparedDdl;
import org.jeecg.modules.jmreport.ai.tablemeta.service.IC2bTableMetaService;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 大屏生成 Agent 的 Tool 集合（skill 注入版）。
 *
 * <p>只保留「读 skill 知识库」+「按表查询真实列结构」两类能力，结果以文本返回给模型。</p>
 *
 * <p>可用工具：</p>
 * <ol>
 *     <li>{@link #listSkillReferences()}       列出 skill 知识库全部文档/脚本（含简介）；</li>
 *     <li>{@link #readSkillReference(String)}  读取知识库某个文档或脚本的全文；</li>
 *     <li>{@link #getTableColumns(String, String)} 查询某张表的真实列结构（名/类型/注释）。</li>
 * </ol>
 */
@Slf4j
@Component("onlDragBigScreenSkillTools")
public class OnlDragBigScreenSkillTools {

    @Autowired
    private BigScreenSkillReader skillReader;

    @Autowired
    private IC2bTableMetaService tableMetaService;

    @Autowired
    private IOnlDragDataSourceService dataSourceService;

    /**
     * Supplies the SaaS mode that decides which filter the data source query gets.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    // ================================ Skill 知识库 ================================

    @Tool(description = "列出大屏 skill 知识库（references）里所有可读文档/脚本及其简介（相对 references/ 的相对路径）。"
            + "需要了解整屏生成流程、spec 格式、组件类型与字段、配色等，先调本工具，再用 readSkillReference 读具体文档。"
            + "整屏生成的核心入口与 spec 格式见 spec-builder.md。")
    public String listSkillReferences() {
        List<Map<String, String>> refs = skillReader.listReferences();
        // A null or empty list still yields a readable placeholder, so the model never gets an
        // empty tool result.
        if (refs == null || refs.isEmpty()) {
            return "（暂无知识库文档）";
        }
        StringBuilder sb = new StringBuilder("大屏 skill 知识库（用 readSkillReference 读，path 填下面的相对路径）：\n");
        for (Map<String, String> r : refs) {
            // Entries may use either key shape: "path" falls back to "name" and "intro" falls back
            // to "description". For example, {name: a.md, description: x} prints "- a.md：x", and
            // an entry with neither path nor name prints "- " with an empty path.
            String path = r.getOrDefault("path", r.getOrDefault("name", ""));
            String intro = r.getOrDefault("intro", r.getOrDefault("description", ""));
            sb.append("- ").append(path);
            // If a key is present with a null value, getOrDefault returns null, hence the null
            // check; the colon and intro are appended only when the intro is non-empty.
            if (intro != null && !intro.isEmpty()) {
                sb.append("：").append(intro);
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    @Tool(description = "读取大屏 skill 知识库里指定相对路径文档的全文"
            + "（path 为 listSkillReferences 列出的相对路径，如 spec-builder.md、bi-component-types.md、scripts/defaults/JBarChart.json）。")
    public String readSkillReference(
            @ToolParam(description = "相对 references/ 的相对路径，如 spec-builder.md") String path) {
        // A null path short-circuits before trim. The existence check and the read both use the
        // trimmed path, while the message echoes the value as received.
        if (path == null || !skillReader.exists(path.trim())) {
            return "参考资源不存在或路径非法: " + path + "。请先 listSkillReferences 查看可用文档。";
        }
        String content = skillReader.readReference(path.trim());
        // A null read result is turned into a failure message rather than returned as null.
        return content != null ? content : "读取参考资源失败: " + path;
    }

    // ================================ 表结构 ================================

    @Tool(description = "查询数据库表的真实结构（列名/类型/注释/关联关系，以 CREATE TABLE DDL 文本返回）。"
            + "凡是要写 SQL 数据集的场景，只要不能 100% 确定表里的真实列名，就【必须】先调用本工具拿到真实列名，"
            + "严禁臆造列名。tableName 填表名（如 sys_user）；dataSource 填数据源名称或ID，用系统/当前默认数据源时 dataSource 留空。")
    public String getTableColumns(
            @ToolParam(description = "表名，如 sys_user") String tableName,
            @ToolParam(required = false, description = "数据源名称或ID；用默认/系统数据源时留空") String dataSource) {
        // A blank table name is rejected before any data source lookup or metadata query.
        if (tableName == null || tableName.trim().isEmpty()) {
            return "tableName 不能为空";
        }
        String tbl = tableName.trim();
        // 名称 → 数据源ID；空串表示默认数据源
        String dbSourceId = "";
        // Only a non-blank dataSource is resolved; otherwise the empty ID is passed on unchanged.
        if (dataSource != null && !dataSource.trim().isEmpty()) {
            dbSourceId = resolveDbSourceId(dataSource.trim());
            // Null means no match was found or the lookup threw, so the reply lists the names the
            // current user can choose from.
            if (dbSourceId == null) {
                return "未找到名为【" + dataSource.trim() + "】的数据源。可用数据源："
                        + availableDataSourceNames() + "（若想用系统/默认数据源，请把 dataSource 留空）。";
            }
        }
        try {
            // The single table is wrapped in a one-element list, as the service takes a list of
            // tables.
            PreparedDdl pd = tableMetaService.prepareDdlForSql(dbSourceId, Collections.singletonList(tbl), "");
            // A null result is treated like empty DDL and ends in the not-found message below.
            String ddl = pd == null ? "" : pd.combinedDdl.toString().trim();
            log.info("[BigScreenSkill] getTableColumns table={}, dataSource={}, dbSourceId={}, ddl长度={}",
                    tbl, dataSource, dbSourceId, ddl.length());
            if (ddl.isEmpty()) {
                return "未找到表【" + tbl + "】的结构：请确认表名、数据源是否正确（该表可能不在所选数据源中）。";
            }
            // 不截断：完整 DDL 原样返回给 Agent
            return ddl;
        } catch (Exception e) {
            // The exception is logged and returned as text, so the tool call itself completes
            // normally.
            log.warn("[BigScreenSkill] getTableColumns 失败 table={}, dataSource={}: {}", tbl, dataSource, e.getMessage());
            return "查询表结构失败：" + e.getMessage();
        }
    }

    // ---------- 数据源名称 → ID 解析 ----------

    /** 按当前 SaaS 模式查询数据源列表 */
    private List<OnlDragDataSource> querySourceListBySaas() {
        OnlDragDataSource query = new OnlDragDataSource();
        String saasMode = jmBaseConfig.getSaasMode();
        // In "created" mode only sources created by the context username are queried, and in
        // "tenant" mode only those of the context tenant. Any other mode, or a null context value,
        // leaves that filter unset.
        if ("created".equals(saasMode)) {
            String username = OnlDragBigScreenSkillContext.username();
            if (username != null) {
                query.setCreateBy(username);
            }
        } else if ("tenant".equals(saasMode)) {
            String tenantId = OnlDragBigScreenSkillContext.tenantId();
            if (tenantId != null) {
                query.setTenantId(tenantId);
            }
        }
        return dataSourceService.getAll(query);
    }

    /** 把用户口中的数据源名称/ID 解析成真实 ID；找不到返回 null */
    private String resolveDbSourceId(String nameOrId) {
        try {
            List<OnlDragDataSource> list = querySourceListBySaas();
            if (list != null) {
                for (OnlDragDataSource s : list) {
                    // Names match case-insensitively and IDs exactly, and the first match in list
                    // order wins; for example, "Sales" matches a source named "sales". Exceptions
                    // are logged and end in null, the same as no match.
                    if (nameOrId.equalsIgnoreCase(s.getName()) || nameOrId.equals(s.getId())) {
                        return s.getId();
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[BigScreenSkill] 解析数据源失败 nameOrId={}: {}", nameOrId, e.getMessage());
        }
        return null;
    }

    /** 当前用户可用数据源名称列表（供找不到时提示） */
    private String availableDataSourceNames() {
        try {
            List<OnlDragDataSource> list = querySourceListBySaas();
            if (list == null || list.isEmpty()) {
                return "（无）";
            }
            StringBuilder sb = new StringBuilder();
            // Names are joined with "、" in list order; a failed query returns "（无）", the same as
            // an empty list.
            for (OnlDragDataSource s : list) {
                if (sb.length() > 0) {
                    sb.append("、");
                }
                sb.append(s.getName());
            }
            return sb.toString();
        } catch (Exception e) {
            return "（无）";
        }
    }
}
