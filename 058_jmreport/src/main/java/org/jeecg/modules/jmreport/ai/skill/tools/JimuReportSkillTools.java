/*
 * Supplies the tool methods a report-designing model calls: it lists and reads markdown reference
 * documents bundled on the classpath, returns a fixed set of cell styles as JSON, searches
 * dictionaries from two sources, and fetches table DDL or table lists for a data source. The
 * reference documents are scanned once, lazily, into two sorted maps that index() fills and
 * readSkillReference reads. Dictionary and data source lookups are scoped by the configured SaaS
 * mode, using the user or tenant taken from SkillContext. Table lookups resolve a data source name
 * or ID, load the DDL, and fall back to the other SQL data sources used by the current report.
 * Most failures come back as message strings rather than exceptions.
 */
package org.jeecg.modules.jmreport.ai.skill.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.ai.skill.context.SkillContext;
import org.jeecg.modules.jmreport.ai.tablemeta.dao.C2bTableMetaDao;
import org.jeecg.modules.chat2bi.meta.entity.Chat2biTableMeta;
import org.jeecg.modules.jmreport.ai.tablemeta.entity.PreparedDdl;
import org.jeecg.modules.jmreport.ai.tablemeta.service.IC2bTableMetaService;
import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.JmSysDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

/**
 * 积木报表 AI 设计用的 Tool 集合：参考文档按需读取、标准单元格样式、数据字典查询、表结构/表清单查询。
 */
@Component("jimuReportSkillTools")
@Slf4j
public class JimuReportSkillTools {

    /**
     * Files are keyed by bare file name only, so a file in a subdirectory under this root is
     * listed under its name alone, with no path.
     */
    private static final String REF_DIR = "skills/jimureport/references/";
    private static final String REF_PATTERN = "classpath*:" + REF_DIR + "**/*.md";
    /** 仅允许目录内的 *.md 文件名，防目录穿越 */
    private static final Pattern SAFE_NAME = Pattern.compile("^[A-Za-z0-9_-]+\\.md$");

    /** fileName -> 第一行标题（作列表摘要）；首次扫描后缓存 */
    private volatile Map<String, String> referenceIndex;
    /** fileName -> Resource，供按需读取 */
    private volatile Map<String, Resource> referenceResources;

    @Autowired @Lazy private IC2bTableMetaService tableMetaService;
    @Autowired private C2bTableMetaDao c2bTableMetaDao;
    @Autowired private IJmReportDbSourceService jmReportDbSourceService;
    @Autowired @Lazy private IJmReportDbService jmReportDbService;
    @Autowired private IJimuReportDictService jmReportDictService;
    @Autowired private JmReportTokenClient jimuTokenClient;
    @Autowired private JmReportBaseConfig jmBaseConfig;

    /**
     * The entries come out in alphabetical order because the index is a TreeMap. The placeholder
     * text is returned both when no files matched and when the scan failed.
     */
    @Tool(description = "列出积木报表设计生成可参考的所有文档及其覆盖内容（含表格/分组/循环块/图表/数据填报/钻取/查询控件/样式/避坑等全部类型）。生成 designer JSON 前先调用本工具，据此决定该用 readSkillReference 读取哪几份，不要凭记忆硬写。")
    public String listSkillReferences() {
        Map<String, String> index = index();
        if (index.isEmpty()) {
            return "（暂无可用参考文档）";
        }
        StringBuilder sb = new StringBuilder("可读参考文档（用 readSkillReference(fileName) 按需读取）：\n");
        index.forEach((name, desc) -> sb.append("- ").append(name).append(" : ").append(desc).append('\n'));
        return sb.toString();
    }

    @Tool(description = "读取某份积木报表参考文档的完整内容。fileName 必须是 listSkillReferences 返回的合法文件名（如 cell-config.md、styling.md、loopblock-grouping.md）。只读与当前需求相关的文档，不要全部读取。")
    public String readSkillReference(@ToolParam(description = "参考文档文件名，如 styling.md") String fileName) {
        // The regex check runs first, so a name containing slashes or dots is rejected before any
        // lookup. The membership check also forces index() to run, which is what makes
        // referenceResources non-null on the next line.
        if (fileName == null || !SAFE_NAME.matcher(fileName).matches() || !index().containsKey(fileName)) {
            return "无效的文件名：" + fileName + "。请先调用 listSkillReferences 获取合法文件名列表。";
        }
        // index() assigns referenceResources before the volatile referenceIndex. Any thread that
        // sees a built index therefore also sees this map.
        Resource resource = referenceResources.get(fileName);
        if (resource == null || !resource.exists()) {
            log.warn("[Skill] 参考文档缺失: {}", fileName);
            return "参考文档不存在：" + fileName;
        }
        try (InputStream in = resource.getInputStream()) {
            // The file is read fresh as UTF-8 on every call, and only the title summaries are
            // cached.
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("[Skill] 读取参考文档失败: {}", fileName, e);
            return "读取参考文档失败：" + fileName;
        }
    }

    /** 扫描目录构建索引（fileName -> 摘要 / fileName -> Resource） */
    private Map<String, String> index() {
        // This is double-checked locking. The volatile field is read once into a local, so the
        // common path after the first scan takes no lock.
        Map<String, String> cached = referenceIndex;
        if (cached != null) {
            return cached;
        }
        // Locking on this means two threads calling at the same moment scan only once; the second
        // one returns the result the first one built.
        synchronized (this) {
            if (referenceIndex != null) {
                return referenceIndex;
            }
            Map<String, String> idx = new TreeMap<>();
            Map<String, Resource> res = new TreeMap<>();
            // If getResources throws, the maps built so far, possibly empty, are still stored
            // below. The scan is then not retried for the life of this bean.
            try {
                Resource[] resources = new PathMatchingResourcePatternResolver().getResources(REF_PATTERN);
                for (Resource r : resources) {
                    String name = r.getFilename();
                    if (name == null || !SAFE_NAME.matcher(name).matches()) {
                        continue;
                    }
                    // When the same file name turns up in two locations, the later put overwrites
                    // the earlier one, so only one copy is ever reachable.
                    idx.put(name, firstHeading(r, name));
                    res.put(name, r);
                }
            } catch (IOException e) {
                log.error("[Skill] 扫描参考文档目录失败", e);
            }
            // The order matters: the resource map must be published before the index, because
            // readers treat a non-null index as proof that both maps are ready.
            referenceResources = res;
            referenceIndex = idx;
            log.info("[Skill] 已加载 {} 份参考文档", idx.size());
            return idx;
        }
    }

    /** 取文档首个 # 标题当摘要，没有则用文件名 */
    private static String firstHeading(Resource r, String fileName) {
        // The whole file is read just to find a title. Any read failure is swallowed and falls
        // through to the file-name fallback.
        try (InputStream in = r.getInputStream()) {
            String content = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
            for (String line : content.split("\n", 60)) {
                String t = line.trim();
                if (t.startsWith("#")) {
                    // All leading # characters and the spaces after them are stripped, so "##
                    // Styling guide" becomes "Styling guide".
                    return t.replaceAll("^#+\\s*", "").trim();
                }
            }
        } catch (Exception ignored) {
        }
        // Names have already passed SAFE_NAME, which allows no dot before the extension, so this
        // only removes the trailing one. For example, "styling.md" becomes "styling".
        return fileName.replace(".md", "");
    }

    /**
     * The array is rebuilt on every call. The tool description's index meanings depend on the
     * order of the add calls below, so reordering them changes what each index means.
     */
    @Tool(description = "返回积木报表内置的 5 套标准单元格样式（JSON 数组），包含正确的 border 数组格式。生成任何带边框的表格前必须调用本工具，并在 cell.style 中按索引引用；禁止手写 border（手写非数组格式会导致整表渲染空白）。索引含义：0=标题(深蓝底白字加粗) 1=表头(蓝底白字) 2=数据(居中) 3=数字(右对齐) 4=左边距留白(无边框)。")
    public String buildCellStyles() {
        JSONArray styles = new JSONArray();
        // 0 标题：深蓝底白字加粗居中，带边框
        styles.add(style(true, "center", "middle", "#1F3864", "#ffffff", true, 14));
        // 1 表头：蓝底白字居中，带边框
        styles.add(style(true, "center", "middle", "#2F5496", "#ffffff", null, null));
        // 2 数据：居中，带边框
        styles.add(style(true, "center", "middle", null, null, null, null));
        // 3 数字：右对齐，带边框
        styles.add(style(true, "right", "middle", null, null, null, null));
        // 4 左边距留白：无边框
        styles.add(style(false, "center", "middle", null, null, null, null));
        // This feature makes fastjson write every object in full instead of emitting $ref
        // placeholders for repeated references.
        return JSON.toJSONString(styles, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * Results from both passes and both sources are merged by dictCode, in LinkedHashMaps, so the
     * output order follows the order in which records were first found.
     */
    @Tool(description = "按关键词（字典名称或编码）搜索已有的数据字典（含字典编码和字典项列表），积木字典和集成方的系统字典都会列出。当用户提到【使用XX字典/字典编码用XX/绑定XX字典/系统字典】时，【必须】先调本工具查出真实 dictCode，严禁凭猜测填写字典编码——猜错了下拉查询选项为空。两类字典里同名字典的编码常不一样：用户说【系统字典】就只用【系统字典】段里的编码（填报控件同时写 dictType:\"sys\"）；用户直接给了编码（如 xueli）就用这个编码，不要换成名称相同的另一个。keyword 填用户提到的字典名称或编码（如【性别】【xueli】）；不填则列出全部字典。")
    public String queryDictionaries(@ToolParam(required = false, description = "字典名称或编码关键词，如 性别、xueli；不填列出全部") String keyword) {
        // A null keyword is treated as blank. A blank keyword selects a single pass with no name
        // or code filter.
        String kw = keyword == null ? "" : keyword.trim();
        // 有关键词时按名称、编码各查一次；无关键词时查一次全部
        String[] queryBy = kw.isEmpty() ? new String[]{""} : new String[]{"name", "code"};
        boolean truncated = false;

        // ① 积木字典
        Map<String, JimuReportDict> jimuDicts = new LinkedHashMap<>();
        // With a keyword there are two passes, one filtering by name and one by code. Each pass
        // fetches only page 1, capped at 50 rows.
        for (String by : queryBy) {
            JimuReportDict filter = new JimuReportDict();
            if ("name".equals(by)) {
                filter.setDictName(kw);
            } else if ("code".equals(by)) {
                filter.setDictCode(kw);
            }
            // 按 SaaS 模式隔离：created 按创建人、tenant 按租户
            String saasMode = jmBaseConfig.getSaasMode();
            // Only the "created" and "tenant" modes add an owner filter. Any other mode value
            // queries without one.
            if ("created".equals(saasMode)) {
                filter.setCreateBy(SkillContext.getUsername());
            } else if ("tenant".equals(saasMode)) {
                filter.setTenantId(SkillContext.getTenantId());
            }
            filter.setDelFlag(DelFlagConstant.NOT_DELETED);
            JmPage<JimuReportDict> page = jmReportDictService.queryPageList(filter, 1, 50);
            // The flag turns on when any pass reports more than 50 matches. One truncated pass is
            // enough to add the hint to the header.
            truncated |= page.getTotal() > 50;
            if (page.getRecords() != null) {
                for (JimuReportDict d : page.getRecords()) {
                    // putIfAbsent keeps the first record seen for each code. A dictionary matched
                    // by both name and code is therefore listed once, in the position of the name
                    // pass.
                    jimuDicts.putIfAbsent(d.getDictCode(), d);
                }
            }
        }

        // ② 系统字典（集成方提供，经 JmReportTokenClient 查询）
        Map<String, JmSysDictModel> sysDicts = new LinkedHashMap<>();
        for (String by : queryBy) {
            try {
                // The keyword goes to the name argument or the code argument depending on the
                // pass, and null goes to the other. In the single unfiltered pass, both are null.
                JmPage<JmSysDictModel> page = jimuTokenClient.getSysDictList(SkillContext.getToken(),
                        "name".equals(by) ? kw : null, "code".equals(by) ? kw : null, 1, 50);
                // The break skips any remaining pass, so a null page on the name pass also
                // suppresses the code pass. Any Jimu dictionaries already gathered are still
                // shown.
                if (page == null || page.getRecords() == null) {
                    break;  // 获取失败，跳过系统字典这一段（积木字典照样展示）
                }
                truncated |= page.getTotal() > 50;
                for (JmSysDictModel d : page.getRecords()) {
                    sysDicts.putIfAbsent(d.getDictCode(), d);
                }
            } catch (Exception e) {
                log.warn("[Skill] queryDictionaries 查系统字典失败: {}", e.getMessage());
                break;
            }
        }

        // The not-found message differs for a blank keyword and a given one. On this early return,
        // SkillContext is left untouched.
        if (jimuDicts.isEmpty() && sysDicts.isEmpty()) {
            return kw.isEmpty() ? "系统中暂无数据字典。"
                    : "未找到名称或编码包含【" + kw + "】的字典（积木字典和系统字典都查过）。";
        }

        StringBuilder sb = new StringBuilder("已有数据字典（积木字典 " + jimuDicts.size() + " 个、系统字典 " + sysDicts.size() + " 个");
        if (truncated) {
            sb.append("，结果较多只展示前 50 条，可换更具体的关键词");
        }
        sb.append("）：\n");
        // label collects entries such as "性别(sex)" joined with 、, and system entries are tagged
        // ·系统字典. It is stored in SkillContext at the end.
        StringBuilder label = new StringBuilder();
        if (!jimuDicts.isEmpty()) {
            sb.append("【积木字典】\n");
            for (JimuReportDict d : jimuDicts.values()) {
                sb.append("- ").append(d.getDictName()).append("（dictCode: ").append(d.getDictCode()).append("）");
                try {
                    // If fetching the items fails, only the items are dropped. The dictionary line
                    // itself is still written.
                    appendDictItems(sb, jmReportDictService.queryDictItemsByCode(d.getDictCode()));
                } catch (Exception ignored) {
                }
                sb.append('\n');
                if (label.length() > 0) {
                    label.append("、");
                }
                label.append(d.getDictName()).append("(").append(d.getDictCode()).append(")");
            }
        }
        if (!sysDicts.isEmpty()) {
            sb.append("【系统字典】（填报控件用时写 dictType:\"sys\"）\n");
            for (JmSysDictModel d : sysDicts.values()) {
                sb.append("- ").append(d.getDictName()).append("（dictCode: ").append(d.getDictCode()).append("，dictType: sys）");
                try {
                    appendDictItems(sb, jimuTokenClient.getDictItems(d.getDictCode()));
                } catch (Exception ignored) {
                }
                sb.append('\n');
                if (label.length() > 0) {
                    label.append("、");
                }
                label.append(d.getDictName()).append("(").append(d.getDictCode()).append("·系统字典)");
            }
        }
        // 记录本次查到的字典
        SkillContext.setQueriedDicts(label.toString());
        return sb.toString();
    }

    /**
     * At most 8 items are printed, each as text=value. For example, 10 items print the first 8
     * followed by ", ...(共10项)", and an empty or null list adds nothing, not even the arrow.
     */
    private static void appendDictItems(StringBuilder sb, List<JmDictModel> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        sb.append(" → ");
        int limit = Math.min(items.size(), 8);
        for (int i = 0; i < limit; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(items.get(i).getText()).append("=").append(items.get(i).getValue());
        }
        if (items.size() > 8) {
            sb.append(", ...(共").append(items.size()).append("项)");
        }
    }

    /**
     * An empty DDL string counts as "not found", and the report's other SQL data sources are tried
     * next. Exceptions become a failure message instead of being thrown.
     */
    @Tool(description = "查询某张数据库表的真实结构（列名/类型/注释，以 CREATE TABLE DDL 文本返回）。【仅限 SQL 数据集（dbType=0）】凡是要写 SQL 数据集（含 dbDynSql）的场景——无论新建报表还是给已有报表加 Sheet——只要不能 100% 确定表里的真实列名，就【必须】先调用本工具拿到真实列名，严禁臆造列名、严禁照抄文档示例里的列名（示例里的列名几乎都和用户的真实表对不上）。⛔【API/JSON/JavaBean 数据集绝不要调本工具】用户给了 API 地址（apiUrl/接口/mock）→ 字段由脚本自动 parse_api 获取，不需要也不应该查表结构；把 URL 路径段（如 four_level_sales_xxx）当表名查是错误的，会查不到。tableName 填表名（如 demo_work_order）；dataSource 填数据源名称或ID（如 '本地数据库'）；用系统/当前默认数据源时 dataSource 留空。")
    public String getTableColumns(@ToolParam(description = "表名，如 demo_work_order") String tableName,
                                  @ToolParam(required = false, description = "数据源名称或ID；用默认/系统数据源时留空") String dataSource) {
        if (tableName == null || tableName.trim().isEmpty()) {
            return "tableName 不能为空";
        }
        String tbl = tableName.trim();
        // When no dataSource is given, this empty ID is passed unchanged to loadDdl. It is also
        // passed as skipId, which cannot match any report data source ID because those are
        // filtered to non-empty values.
        String dbSourceId = "";
        if (dataSource != null && !dataSource.trim().isEmpty()) {
            dbSourceId = resolveDbSourceId(dataSource.trim());
            // A name that does not resolve still gets one chance: the table is searched in every
            // data source the current report uses, with none skipped. Only if that also fails does
            // the caller get the list of available names.
            if (dbSourceId == null) {
                // 数据源名未命中时，先到当前报表用到的数据源里找这张表
                String hit = findInReportDataSources(tbl, null);
                if (hit != null) {
                    return hit;
                }
                return "未找到名为【" + dataSource.trim() + "】的数据源。可用数据源：" + availableDataSourceNames()
                        + "（若想用系统/默认数据源，请把 dataSource 留空）。";
            }
        }
        try {
            String ddl = loadDdl(dbSourceId, tbl);
            // loadDdl never returns null, because it maps a null result to "". That makes the
            // length() and isEmpty() calls here safe.
            log.info("[Skill] getTableColumns table={}, dataSource={}, dbSourceId={}, ddl长度={}", tbl, dataSource, dbSourceId, ddl.length());
            if (!ddl.isEmpty()) {
                return ddl;
            }
            // 所选数据源里没这张表，去当前报表用到的其它数据源再试一次
            String fallback = findInReportDataSources(tbl, dbSourceId);
            if (fallback != null) {
                return fallback;
            }
            return "未找到表【" + tbl + "】的结构：请确认表名、数据源是否正确（该表可能不在所选数据源中）。";
        } catch (Exception e) {
            log.warn("[Skill] getTableColumns 失败 table={}, dataSource={}: {}", tbl, dataSource, e.getMessage());
            return "查询表结构失败：" + e.getMessage();
        }
    }

    /**
     * An empty table list returns guidance text rather than an error. The cache holds only enabled
     * tables that have been synced.
     */
    @Tool(description = "列出某个数据源下所有已启用的数据库表名及注释（来自 AI 数据建模缓存）。用途：写 SQL 字典 dictCode 需要查参考表做字段翻译时（如部门ID→部门名），先调本工具拿到该数据源下的真实表清单，从中选出正确的参考表，再用 getTableColumns 查其列结构，最后用真实表名+真实列名写 dictCode。严禁编造不存在的表名。dataSource 传数据源名称或ID；用默认/系统数据源时留空。若返回为空，说明该数据源尚未同步到 AI 数据建模，dictCode 应使用同表 DISTINCT 保底。注意：清单只含已同步到 AI 数据建模的表，不是该数据源的全部表——用户点名的表（表字典、SQL 数据集）不在清单里时，直接用 getTableColumns(表名, 数据源) 查，确实不存在再告诉用户，严禁换成清单里的其它表。")
    public String listDataSourceTables(@ToolParam(required = false, description = "数据源名称或ID；用默认/系统数据源时留空") String dataSource) {
        // With no dataSource, the pair "system_source"/"default" is used. A named source switches
        // to "db_source" with its resolved ID.
        String dbSourceType = "system_source";
        String dbSourceId = "default";
        if (dataSource != null && !dataSource.trim().isEmpty()) {
            dbSourceId = resolveDbSourceId(dataSource.trim());
            if (dbSourceId == null) {
                return "未找到名为【" + dataSource.trim() + "】的数据源。可用数据源：" + availableDataSourceNames();
            }
            dbSourceType = "db_source";
        }
        try {
            List<Chat2biTableMeta> tables = c2bTableMetaDao.listEnabled(dbSourceType, dbSourceId);
            if (tables == null || tables.isEmpty()) {
                return "该数据源尚未同步到 AI 数据建模（表清单为空）。dictCode 请用同表 DISTINCT 保底，如：SELECT DISTINCT col AS value, col AS text FROM 主表";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("该数据源下已启用的表（共 ").append(tables.size()).append(" 张）：\n");
            for (Chat2biTableMeta t : tables) {
                sb.append("- ").append(t.getTableName());
                // The table comment is preferred. The source comment is used only when the table
                // comment is null or empty.
                String comment = (t.getTableComment() != null && !t.getTableComment().isEmpty())
                        ? t.getTableComment() : t.getSourceComment();
                if (comment != null && !comment.isEmpty()) {
                    sb.append(" (").append(comment).append(")");
                }
                String rels = t.getRelationsJson();
                // Relations are shown only when the JSON is non-empty and not just an empty array,
                // so "[]" and " [] " are both omitted.
                if (rels != null && !rels.isEmpty() && !"[]".equals(rels.trim())) {
                    sb.append(" [关联: ").append(rels).append("]");
                }
                sb.append("\n");
            }
            sb.append("\n需要查看某张表的列结构时，用 getTableColumns(tableName, dataSource) 查询。");
            sb.append("\n注意：这里只列出已同步到 AI 数据建模的表，不是该数据源的全部表。用户点名的表不在清单里时，直接用 getTableColumns(表名, 数据源) 查（会去源库读取）；确实不存在再告诉用户，严禁换成清单里的其它表。");
            log.info("[Skill] listDataSourceTables dataSource={}, dbSourceId={}, count={}", dataSource, dbSourceId, tables.size());
            return sb.toString();
        } catch (Exception e) {
            log.warn("[Skill] listDataSourceTables 失败 dataSource={}: {}", dataSource, e.getMessage());
            return "查询表清单失败：" + e.getMessage() + "。dictCode 请用同表 DISTINCT 保底。";
        }
    }

    /** 按 SaaS 模式查当前用户可见的数据源列表（创建人/租户隔离） */
    private List<JmReportDataSource> querySourceListBySaas() {
        // Whichever filter does not apply stays null, so the service receives at most one of
        // creator or tenant.
        String createBy = null;
        String tenantId = null;
        String saasMode = jmBaseConfig.getSaasMode();
        // 仅 created/tenant 模式按创建人/租户过滤，其它模式不过滤
        if ("created".equals(saasMode)) {
            createBy = SkillContext.getUsername();
        } else if ("tenant".equals(saasMode)) {
            tenantId = SkillContext.getTenantId();
        }
        log.info("[AI-Saas] querySourceListBySaas saasMode={}, createBy={}, tenantId={}", saasMode, createBy, tenantId);
        return jmReportDbSourceService.querySourceList(createBy, tenantId);
    }

    /** 数据源名称或ID → ID（按 SaaS 模式取可见范围，找不到返回 null） */
    private String resolveDbSourceId(String nameOrId) {
        // Names are compared case-insensitively and IDs exactly, and the first match in list order
        // wins. For example, "MYSQL" matches a source named "mysql". A lookup failure also returns
        // null, so callers report it as "not found".
        try {
            List<JmReportDataSource> list = querySourceListBySaas();
            if (list != null) {
                for (JmReportDataSource s : list) {
                    if (nameOrId.equalsIgnoreCase(s.getName()) || nameOrId.equals(s.getId())) {
                        return s.getId();
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[Skill] 解析数据源失败 nameOrId={}: {}", nameOrId, e.getMessage());
        }
        return null;
    }

    /** 取某数据源下单表的真实 DDL 文本（查不到返回空串） */
    private String loadDdl(String dbSourceId, String tbl) {
        // The table is passed as a one-element list, and the DDL of all returned tables is joined
        // in combinedDdl, which is trimmed.
        PreparedDdl pd = tableMetaService.prepareDdlForSql(dbSourceId, Collections.singletonList(tbl), "");
        return pd == null ? "" : pd.combinedDdl.toString().trim();
    }

    /**
     * 在当前报表 SQL 数据集用到的数据源里查找表（跳过 skipId）。
     * 命中返回带数据源提示的 DDL 文本；都没命中返回 null
     */
    private String findInReportDataSources(String tbl, String skipId) {
        // Without a report ID in SkillContext there is nothing to search, and null tells the
        // caller to use its own not-found message.
        String reportId = SkillContext.getReportId();
        if (OkConvertUtils.isEmpty(reportId)) {
            return null;
        }
        List<String> ids;
        try {
            // Only datasets with dbType "0" that name a data source count. distinct() keeps the
            // first occurrence of each ID, in dataset order.
            ids = jmReportDbService.getListReportDb(reportId).stream()
                    .filter(db -> "0".equals(db.getDbType()) && OkConvertUtils.isNotEmpty(db.getDbSource()))
                    .map(JmReportDb::getDbSource).distinct().collect(Collectors.toList());
        } catch (Exception e) {
            log.warn("[Skill] 查当前报表数据源失败 reportId={}: {}", reportId, e.getMessage());
            return null;
        }
        for (String sid : ids) {
            if (sid.equals(skipId)) {
                continue;  // 已查过
            }
            try {
                // The first data source that returns non-empty DDL wins. Failures are logged per
                // source, and the search moves on to the next ID.
                String ddl = loadDdl(sid, tbl);
                if (!ddl.isEmpty()) {
                    String name = dataSourceName(sid);
                    log.info("[Skill] getTableColumns 在当前报表的数据源找到表 table={}, dataSource={}({})", tbl, name, sid);
                    // The prefix is an SQL comment line that names the data source and gives the
                    // exact ID to put in dbSource. It is followed by the DDL itself.
                    return "-- 表【" + tbl + "】在当前报表使用的数据源【" + name + "】中，建 SQL 数据集时 dbSource 填 \"" + sid + "\"\n" + ddl;
                }
            } catch (Exception e) {
                log.warn("[Skill] 在数据源 {} 查表 {} 失败: {}", sid, tbl, e.getMessage());
            }
        }
        return null;
    }

    /** 数据源 ID → 名称（找不到返回 ID） */
    private String dataSourceName(String sid) {
        // Only sources visible under the current SaaS scope are searched. An unknown or hidden ID,
        // or a lookup failure, returns the ID itself.
        try {
            List<JmReportDataSource> list = querySourceListBySaas();
            if (list != null) {
                for (JmReportDataSource s : list) {
                    if (sid.equals(s.getId())) {
                        return s.getName();
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[Skill] 查数据源名称失败 id={}: {}", sid, e.getMessage());
        }
        return sid;
    }

    /** 可用数据源名称列表（顿号分隔），用于找不到数据源时的提示 */
    private String availableDataSourceNames() {
        // Names are joined with 、. An empty list and a lookup failure both give "（无）", so the two
        // cases look the same in the message.
        try {
            List<JmReportDataSource> list = querySourceListBySaas();
            if (list == null || list.isEmpty()) {
                return "（无）";
            }
            StringBuilder sb = new StringBuilder();
            for (JmReportDataSource s : list) {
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

    /** 构造一套单元格样式对象；withBorder=false 时不输出 border（用于左边距留白列等无边框样式） */
    private static JSONObject style(boolean withBorder, String align, String valign, String bgcolor, String color,
                                     Boolean bold, Integer fontSize) {
        // new JSONObject(true) uses an ordered map, so keys are written in insertion order:
        // border, align, valign, then the colours and font when present.
        JSONObject s = new JSONObject(true);
        if (withBorder) {
            // border 必须是 { 方向: [粗细, 颜色] } 的数组格式，故用 JSONArray 而非字符串
            JSONObject border = new JSONObject(true);
            // Each side gets its own new ["thin", "#d8d8d8"] array, so no JSON node is shared
            // between sides or between styles.
            for (String side : new String[]{"top", "bottom", "left", "right"}) {
                JSONArray edge = new JSONArray();
                edge.add("thin");     // 粗细：thin
                edge.add("#d8d8d8");  // 颜色
                border.put(side, edge);
            }
            s.put("border", border);
        }
        s.put("align", align);
        s.put("valign", valign);
        if (bgcolor != null) {
            s.put("bgcolor", bgcolor);
        }
        if (color != null) {
            s.put("color", color);
        }
        // A font object is added only when bold or size is given. Style 0 gets
        // {"bold":true,"size":14}, while styles 1 to 4 get no font key.
        if (bold != null || fontSize != null) {
            JSONObject font = new JSONObject(true);
            if (bold != null) {
                font.put("bold", bold);
            }
            if (fontSize != null) {
                font.put("size", fontSize);
            }
            s.put("font", font);
        }
        return s;
    }

}
