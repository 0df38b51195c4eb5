/*
 * Resolves `@i18n(key[,fallback])` placeholders in report JSON, chart configs and single strings,
 * and manages translation rows grouped by key plus an optional report id, including Excel export
 * and import. Every render path first collects all keys, then calls loadTranslations once, which
 * builds a Translations holder; replaceI18n consults that holder for each placeholder. saveGroup
 * validates a group and upserts one row per language inside a transaction. importXls checks each
 * row, turns it into a group and hands it to saveGroup, so imports follow the same rules as manual
 * edits. exportXls reuses pageGroups with a page size of MAX_ROWS.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportI18nDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportI18n;
import org.jeecg.modules.jmreport.desreport.model.JimuReportI18nGroup;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportI18nService;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps no mutable state beyond the injected DAOs and clients; the static tables below are
 * read-only after class initialisation.
 */
@Slf4j
@Service("jimuReportI18nServiceImpl")
public class JimuReportI18nServiceImpl implements IJimuReportI18nService {

    /** 图表里要翻译的配置字段 */
    private static final String[] CONFIG_FIELDS = {"config", "extData"};

    /**
     * Used as a cheap contains check so the regex runs only on strings that can hold a
     * placeholder.
     */
    private static final String I18N_PREFIX = "@i18n(";
    /** 占位符：@i18n(key, 原文兜底)，@i18n(key) 没兜底就回落到原文 sourceText */
    private static final Pattern I18N_PATTERN = Pattern.compile("@i18n\\(([^,()]+)(?:,([^()]*))?\\)");

    /**
     * Reads and writes translation rows; each row is one language of one key within a report or
     * global scope.
     */
    @Autowired
    private JimuReportI18nDao jimuReportI18nDao;
    /**
     * Read only for the SaaS mode, which decides whether new rows get a tenant id.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    /**
     * Supplies the operator username for audit fields and the tenant id in tenant mode.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    /**
     * Used to check that an imported report id exists and to look up report names for the panel
     * and export.
     */
    @Autowired
    private JimuReportDao jimuReportDao;

    /** Excel 导出的行数上限，也是分类下拉的行范围 */
    private static final int MAX_ROWS = 5000;

    /** 表头：固定列 + 后面跟语言列 */
    private static final String[] HEADERS = {"key", "报表ID", "所属报表", "分类", "备注"};
    /**
     * Index 3 is the position of the category header in HEADERS; it also fixes the dropdown column
     * range and the header cell that gets the comment.
     */
    private static final int BIZ_TYPE_COL = 3;

    /** biz_type（存什么）→ Excel 里显示的中文（填什么）。除「业务数据」是 AI 翻译自动生成、不让用户导入外，其它都可填。 */
    private static final Map<String, String> BIZ_TYPE_LABELS = new LinkedHashMap<>();
    static {
        // Insertion order sets both the dropdown option order and which entry the reverse lookup
        // in importRow hits first.
        BIZ_TYPE_LABELS.put("label", "表头/标签");
        BIZ_TYPE_LABELS.put("dict", "字典");
        BIZ_TYPE_LABELS.put("data", "业务数据");
        BIZ_TYPE_LABELS.put("chart", "图表");
    }

    /**
     * Whole-string match: "report.title_1" passes, while "1abc", "a b" and the empty string fail.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9._-]*$");

    // ---------- 报表渲染期：占位符替换 ----------

    @Override
    public void translateReport(JSONObject jsonObj, JimuReport jimuReport) {
        // Null input is a no-op; jimuReport is dereferenced further down only when at least one
        // placeholder key was found.
        if (jsonObj == null) {
            return;
        }

        // 先收齐渲染用到的 key，再去查表（一次性查完，不逐格查）
        List<JSONObject> cells = new ArrayList<>();
        // A linked set removes duplicate keys across all cells and charts, so the later query gets
        // each key once.
        Set<String> keys = new LinkedHashSet<>();
        JSONObject rows = jsonObj.getJSONObject("rows");
        // rows maps row indexes to row objects; non-object values and rows without a cells object
        // are skipped.
        for (Object rowVal : (rows == null ? Collections.emptyList() : rows.values())) {
            JSONObject row = rowVal instanceof JSONObject ? (JSONObject) rowVal : null;
            JSONObject rowCells = row == null ? null : row.getJSONObject("cells");
            if (rowCells == null) {
                continue;
            }
            for (Object cellVal : rowCells.values()) {
                JSONObject cell = cellVal instanceof JSONObject ? (JSONObject) cellVal : null;
                if (cell == null) {
                    continue;
                }
                String text = cell.getString("text");
                // Only cells that hold the prefix are kept, so the replacement loop below touches
                // nothing else.
                if (text != null && text.contains(I18N_PREFIX)) {
                    cells.add(cell);
                    collectKeys(text, keys);
                }
            }
        }

        // 图表配置：含 @i18n( 才解析
        List<JSONObject> charts = new ArrayList<>();
        List<Object> chartObjs = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        Object chartListObj = jsonObj.get("chartList");
        // chartList may arrive as an array or as a JSON string; a string is parsed so edits land
        // in the parsed array, which is written back at the end.
        JSONArray chartList = chartListObj instanceof JSONArray ? (JSONArray) chartListObj
            : (chartListObj instanceof String ? JSON.parseArray((String) chartListObj) : null);
        if (chartList != null) {
            for (Object obj : chartList) {
                // Each chart can add up to two entries, one for config and one for extData;
                // charts, fields and chartObjs are parallel lists that share an index.
                for (String field : CONFIG_FIELDS) {
                    Object config = field;
                    // parseConfig returns null when the field is missing, has no prefix or fails
                    // to parse, so such fields are left exactly as they were.
                    Object chartObj = obj instanceof JSONObject ? parseConfig(((JSONObject) obj).get(config)) : null;
                    if (chartObj == null) {
                        continue;
                    }
                    charts.add((JSONObject) obj);
                    fields.add(field);
                    chartObjs.add(chartObj);
                    collectKeysFromNode(chartObj, keys);
                }
            }
        }

        // Returning here skips the database query when the report has no placeholders at all.
        if (keys.isEmpty()) {
            return;
        }
        // One query serves every cell and chart of the report.
        Translations translations = loadTranslations(keys, jimuReport.getId());
        // 表格单元格
        for (JSONObject cell : cells) {
            cell.put("text", replaceI18n(cell.getString("text"), translations));
        }
        // 图表配置：写回原字段，原来是字符串就写回字符串
        for (int i = 0; i < charts.size(); i++) {
            // parseConfig always builds a new object, even from an object input, so the translated
            // tree must be put back into the chart or the change is lost.
            applyToNode(chartObjs.get(i), translations);
            Object orig = charts.get(i).get(fields.get(i));
            // A field that was a string is written back as a serialized string, so consumers that
            // expect text still get text.
            charts.get(i).put(fields.get(i), orig instanceof String ? ((JSONObject) chartObjs.get(i)).toJSONString() : chartObjs.get(i));
        }
        // Without this, edits made to the parsed array would be discarded, because jsonObj still
        // holds the original string.
        if (chartListObj instanceof String) {
            jsonObj.put("chartList", chartList);
        }
    }

    @Override
    public Object translateChartConfig(Object config, JimuReport jimuReport) {
        // A null result means nothing to translate, and the caller's value comes back unchanged.
        JSONObject chartObj = parseConfig(config);
        if (chartObj == null || jimuReport == null) {
            return config;
        }
        Set<String> keys = new LinkedHashSet<>();
        collectKeysFromNode(chartObj, keys);
        applyToNode(chartObj, loadTranslations(keys, jimuReport.getId()));
        // The return type follows the input: a string config comes back as a string, anything else
        // as the parsed object.
        return config instanceof String ? chartObj.toJSONString() : chartObj;
    }

    /** 图表配置可能是 JSON 字符串，也可能已是对象；解析失败就不动（不阻断渲染） */
    private JSONObject parseConfig(Object config) {
        if (config == null) {
            return null;
        }
        // Non-string configs are serialized first, so the prefix check and the parse work the same
        // way and the caller's object is never mutated.
        String text = config instanceof String ? (String) config : JSON.toJSONString(config);
        if (!text.contains(I18N_PREFIX)) {
            return null;
        }
        try {
            // 保持字段原顺序
            return JSON.parseObject(text, Feature.OrderedField);
        } catch (Exception e) {
            log.warn("图表配置解析失败，不翻译：{}", e.getMessage());
            return null;
        }
    }

    /** 遍历配置树，只收齐占位符里的 key（读，不改） */
    private void collectKeysFromNode(Object node, Set<String> keys) {
        // Recursion depth follows the nesting of the config; only strings containing the prefix
        // reach the regex.
        if (node instanceof JSONObject) {
            for (Object v : ((JSONObject) node).values()) {
                collectKeysFromNode(v, keys);
            }
        } else if (node instanceof JSONArray) {
            for (Object v : (JSONArray) node) {
                collectKeysFromNode(v, keys);
            }
        } else if (node instanceof String && ((String) node).contains(I18N_PREFIX)) {
            collectKeys((String) node, keys);
        }
    }

    /** 遍历配置树，把占位符原地替换成译文；只动含 @i18n( 的字符串 */
    private void applyToNode(Object node, Translations translations) {
        if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            // Values are replaced through the entry's setValue, which changes no keys, so
            // iterating the entry set stays valid.
            for (Map.Entry<String, Object> en : json.entrySet()) {
                Object v = en.getValue();
                if (v instanceof String && ((String) v).contains(I18N_PREFIX)) {
                    en.setValue(replaceI18n((String) v, translations));
                } else {
                    applyToNode(v, translations);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            // Indexed access lets each array element be swapped in place with set.
            for (int i = 0; i < arr.size(); i++) {
                Object v = arr.get(i);
                if (v instanceof String && ((String) v).contains(I18N_PREFIX)) {
                    arr.set(i, replaceI18n((String) v, translations));
                } else {
                    applyToNode(v, translations);
                }
            }
        }
    }

    @Override
    public String translate(String originStr, String reportId) {
        // Strings without a placeholder return at once with no database access.
        if (originStr == null || !originStr.contains(I18N_PREFIX)) {
            return originStr;
        }
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(originStr, keys);
        return replaceI18n(originStr, loadTranslations(keys, reportId));
    }

    // ---------- 翻译面板：分组列表 / 保存 ----------

    @Override
    public JmPage<JimuReportI18nGroup> pageGroups(String keyword, String scope, String reportId, String bizType, Integer pageNo, Integer pageSize) {
        // Each row on this page becomes one group; paging values are copied into result by
        // PageConvertUtil.
        MiniDaoPage<JimuReportI18n> entityPage = jimuReportI18nDao.pageGroups(keyword, scope, reportId, bizType, null, pageNo, pageSize);
        JmPage<JimuReportI18nGroup> result = PageConvertUtil.toJmPage(entityPage);

        List<JimuReportI18nGroup> groups = new ArrayList<>();
        List<JimuReportI18n> page = entityPage.getResults();
        if (page != null && !page.isEmpty()) {
            // 批量查出本页所有组的译文（避免逐组查）
            Set<String> pageKeys = new LinkedHashSet<>();
            page.forEach(e -> pageKeys.add(e.getI18nKey()));
            // One batch query for all keys on the page. Its rows are then split per group by
            // matchesGroup, so a global group and a report group with the same key keep separate
            // texts.
            List<JimuReportI18n> allTexts = jimuReportI18nDao.queryByKeys(new ArrayList<>(pageKeys), null);

            // 报表名缓存：一张报表多条词只查一次
            Map<String, String> reportNameCache = new HashMap<>();

            for (JimuReportI18n one : page) {
                JimuReportI18nGroup g = new JimuReportI18nGroup();
                g.setI18nKey(one.getI18nKey());
                g.setReportId(trimToNull(one.getReportId()));
                g.setBizType(one.getBizType());
                g.setRemark(one.getRemark());
                g.setSourceText(one.getSourceText());
                if (g.getReportId() != null) {
                    // Caches by report id so each report name is looked up once per page; a
                    // missing report shows its id.
                    g.setReportName(reportNameCache.computeIfAbsent(g.getReportId(), this::getReportName));
                }
                // Every fetched row is checked against every group; if two rows share a language
                // code, the later one overwrites the earlier in texts.
                for (JimuReportI18n e : allTexts) {
                    if (matchesGroup(e, g.getI18nKey(), g.getReportId())) {
                        JimuReportI18nGroup.LangText lt = new JimuReportI18nGroup.LangText();
                        lt.setText(e.getTargetText());
                        lt.setTransType(e.getTransType());
                        g.getTexts().put(e.getLang(), lt);
                    }
                }
                groups.add(g);
            }
        }
        result.setRecords(groups);
        return result;
    }

    @Override
    public List<JimuReportI18n> listDataBySource(String sourceText) {
        // An empty source text returns an empty list without querying.
        if (OkConvertUtils.isEmpty(sourceText)) {
            return Collections.emptyList();
        }
        // 同一 sourceText 可能对应多个语言，取出所有命中行
        List<JimuReportI18n> list = jimuReportI18nDao.queryDataBySources(Collections.singletonList(sourceText), null);
        List<JimuReportI18n> result = new ArrayList<>();
        for (JimuReportI18n one : list) {
            if (sourceText.equals(one.getSourceText())) {
                result.add(one);
            }
        }
        return result;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void saveGroup(JimuReportI18nGroup group) {
        // 新增业务数据：原文查重，已有翻译就让调用方直接编辑原条目，而不是再来一次新增
        boolean dataNew = OkConvertUtils.isEmpty(group.getOldI18nKey()) && "data".equals(group.getBizType());
        if (dataNew) {
            // The source text is trimmed before the blank check and the lookup, so "  abc " and
            // "abc" count as the same source.
            String src = group.getSourceText() == null ? "" : group.getSourceText().trim();
            if (src.isEmpty()) {
                throw new JimuReportException(JimuI18nUtils.get("jm.api.i18nSourceRequired", "请填写原文"));
            }
            if (!listDataBySource(src).isEmpty()) {
                throw new JimuReportException(JimuI18nUtils.get("jm.api.i18nDataExists", "这段原文已经有翻译了，请直接编辑"));
            }
            group.setSourceText(src);
            // The key is always generated for business data, and the report id is cleared so the
            // entry is global.
            group.setI18nKey(JimuI18nUtils.newDataKey());
            group.setReportId(null);   // 业务数据全局，归属报表不需要
        }
        // 校验 key 格式
        String key = group.getI18nKey() == null ? "" : group.getI18nKey().trim();
        if (!isValidKey(key)) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.i18nKeyInvalid", "key 只能用英文字母开头，由字母、数字、点、下划线、中划线组成"));
        }
        String reportId = trimToNull(group.getReportId());
        String operator = jimuTokenClient.getUsername();
        Date now = new Date();

        String oldKey = OkConvertUtils.isEmpty(group.getOldI18nKey()) ? null : group.getOldI18nKey().trim();
        String oldReportId = trimToNull(group.getOldReportId());
        // Counts as a move when an edit changes the key or the normalized report id. For example,
        // old "a" with no report and new "a" with report "r1" gives true.
        boolean keyChanged = oldKey != null && (!oldKey.equals(key) || !Objects.equals(oldReportId, reportId));
        // New groups need at least one non-blank text; edits may clear every language.
        if (oldKey == null && !hasAnyText(group)) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.i18nTextRequired", "请至少填写一种语言的译文"));
        }

        // 业务数据的 key、所属报表、分类都不能改，其他分类也不能改成业务数据
        if (oldKey != null) {
            // Reads the stored rows, not the request, to decide whether the group is business
            // data.
            boolean wasData = isDataGroup(oldKey, oldReportId);
            // Rejects a business-data group whose key or report changes, and any edit that flips
            // the data category in either direction; for example, a label group submitted with
            // category data throws.
            if ((wasData && keyChanged) || wasData != "data".equals(group.getBizType())) {
                throw new JimuReportException(JimuI18nUtils.get("jm.api.i18nDataKeyReadonly", "业务数据的 key 是自动生成的，不能修改 key、所属报表和分类，其他分类也不能改成业务数据"));
            }
        }
        // Uniqueness is checked only when the target position is new, that is on creation or on a
        // move.
        if ((oldKey == null || keyChanged) && existsGroup(key, reportId)) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.i18nKeyExists", "该 key 已存在"));
        }

        // key 或报表归属改了：整组搬到新位置
        if (keyChanged) {
            // The move runs before queryGroup, so the lookup at the new key and report finds the
            // moved rows.
            jimuReportI18nDao.moveGroup(oldKey, oldReportId, key, reportId, null, operator, now);
        }

        List<JimuReportI18n> exists = jimuReportI18nDao.queryGroup(key, reportId, null);
        // Computed once, so every row of the group below gets the same source text.
        String sourceText = pickSourceText(group, exists);

        // 对每个组语言，用 isSameLang 找已存在的那行（code 不完全相同也要命中同一语言）。新增只插新行，不碰别的语言
        for (Map.Entry<String, JimuReportI18nGroup.LangText> en : group.getTexts().entrySet()) {
            String lang = en.getKey();
            String text = (en.getValue() == null || en.getValue().getText() == null) ? "" : en.getValue().getText().trim();
            // isSameLang lets a submitted code match a stored row whose code is not written
            // identically; the first such row is used.
            JimuReportI18n hit = exists.stream().filter(e -> JimuI18nUtils.isSameLang(lang, e.getLang())).findFirst().orElse(null);

            if (hit == null) {
                // 新增语言：只插这条，其他语言一概不动
                if (!text.isEmpty()) {
                    JimuReportI18n insert = new JimuReportI18n().setId(String.valueOf(SnowflakeIdWorker.generateId()))
                            .setI18nKey(key).setReportId(reportId).setLang(lang)
                            .setSourceText(sourceText).setTargetText(text)
                            .setTransType("0").setBizType(group.getBizType()).setRemark(group.getRemark())
                            .setTenantId(resolveTenantId()).setCreateBy(operator).setCreateTime(now);
                    jimuReportI18nDao.insert(insert);
                }
            } else {
                // Removing the hit means another equivalent submitted code cannot match it again,
                // and the final loop touches only languages that were not submitted.
                exists.remove(hit);
                if (text.isEmpty()) {
                    // A blank text deletes that language's row.
                    jimuReportI18nDao.deleteById(hit.getId());
                } else {
                    // The translation type is reset to "0", the value inserted for texts entered
                    // here, only when the text really changed; unchanged text keeps its type.
                    if (!text.equals(hit.getTargetText())) {
                        hit.setTargetText(text).setTransType("0");
                    }
                    updateItem(hit, group, sourceText, operator, now);
                }
            }
        }
        // 没提交的其他语言也刷新公共字段
        for (JimuReportI18n e : exists) {
            updateItem(e, group, sourceText, operator, now);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteGroups(List<JimuReportI18nGroup> groups) {
        // 按 key + 报表删整组
        for (JimuReportI18nGroup g : groups) {
            // Entries without a key are skipped; the whole group is deleted by key plus normalized
            // report id.
            if (OkConvertUtils.isNotEmpty(g.getI18nKey())) {
                jimuReportI18nDao.deleteGroup(g.getI18nKey(), trimToNull(g.getReportId()), null);
            }
        }
    }

    // ---------- Excel：导入导出 ----------

    @Override
    public void exportXls(String keyword, String scope, String reportId, String bizType, OutputStream out) throws IOException {
        // Only the first page of up to MAX_ROWS groups is exported.
        List<JimuReportI18nGroup> groups = pageGroups(keyword, scope, reportId, bizType, 1, MAX_ROWS).getRecords();

        // 语言列 = 系统现有语言 + 已有译文里出现的语言，表头写成「名称(code)」
        List<String> langs = new ArrayList<>();
        Map<String, String> langLabel = new LinkedHashMap<>();
        // System languages come first; codes found in existing texts are added only if no listed
        // code is equivalent to them.
        JimuI18nUtils.getLangs().forEach(l -> {
            langs.add(l.getValue());
            langLabel.put(l.getValue(), l.getLabel());
        });
        for (JimuReportI18nGroup g : groups) {
            for (String code : g.getTexts().keySet()) {
                if (langs.stream().noneMatch(l -> JimuI18nUtils.isSameLang(l, code))) {
                    langs.add(code);
                }
            }
        }

        try (Workbook wb = new XSSFWorkbook()) {
            CellStyle headStyle = wb.createCellStyle();
            Font bold = wb.createFont();
            bold.setBold(true);
            headStyle.setFont(bold);

            // 翻译 sheet：一行一条词
            Sheet sheet = wb.createSheet(JimuI18nUtils.get("jm.api.i18nXlsSheet", "报表多语言"));
            Row head = sheet.createRow(0);
            List<String> headers = new ArrayList<>(Arrays.asList(HEADERS));
            // The "Label(code)" form is what readColumns parses back on import; a code without a
            // system label gives a header like "fr(fr)".
            langs.forEach(l -> headers.add((langLabel.getOrDefault(l, l)) + "(" + l + ")"));
            for (int i = 0; i < headers.size(); i++) {
                Cell c = head.createCell(i);
                c.setCellValue(headers.get(i));
                c.setCellStyle(headStyle);
                // Widths are in 1/256 of a character: 30 characters for the key column and 20 for
                // the rest.
                sheet.setColumnWidth(i, i == 0 ? 30 * 256 : 20 * 256);
            }
            // 「分类」列挂批注写说明，并加下拉限定取值
            addBizTypeComment(wb, sheet, head.getCell(BIZ_TYPE_COL));

            int rowIdx = 1;
            for (JimuReportI18nGroup g : groups) {
                Row r = sheet.createRow(rowIdx++);
                r.createCell(0).setCellValue(g.getI18nKey());
                r.createCell(1).setCellValue(OkConvertUtils.getString(g.getReportId(), ""));
                r.createCell(2).setCellValue(OkConvertUtils.getString(g.getReportName(), ""));
                // 导出写中文标签，导入读回中文时再对回 biz_type
                r.createCell(BIZ_TYPE_COL).setCellValue(BIZ_TYPE_LABELS.getOrDefault(g.getBizType(), OkConvertUtils.getString(g.getBizType(), "")));
                r.createCell(4).setCellValue(OkConvertUtils.getString(g.getRemark(), ""));
                for (int i = 0; i < langs.size(); i++) {
                    // 语言列按 code 匹配译文（code 大小写可能不完全相同，用等价比较，否则该列会空）
                    JimuReportI18nGroup.LangText lt = findLangText(g, langs.get(i));
                    // Language columns start right after the five fixed headers, at index 5.
                    r.createCell(HEADERS.length + i).setCellValue(lt == null ? "" : OkConvertUtils.getString(lt.getText(), ""));
                }
            }

            // 说明 sheet：导入规则
            Sheet intro = wb.createSheet(JimuI18nUtils.get("jm.api.i18nXlsNoteSheet", "说明"));
            // The notes column is 100 characters wide.
            intro.setColumnWidth(0, (int) (100 * 256));
            String[] tips = {
                JimuI18nUtils.get("jm.api.i18nXlsNote1", "1. 报表ID 为空表示全局（所有报表通用）；填了报表ID 只在该报表生效。"),
                JimuI18nUtils.get("jm.api.i18nXlsNote2", "2. 以报表ID 为准，「所属报表」只是方便查看，导入时不读取。"),
                JimuI18nUtils.get("jm.api.i18nXlsNote3", "3. 导入时 key（+ 报表ID）已存在的行会跳过，不会覆盖；报表ID 在系统里找不到的行也会跳过，跳过的行会下载 txt 说明。"),
                JimuI18nUtils.get("jm.api.i18nXlsNote4", "4. key 只能用英文字母开头，由字母、数字、点、下划线、中划线组成。"),
                JimuI18nUtils.get("jm.api.i18nXlsNote5", "5. 语言列的表头写成「名称(语言代码)」，如 English(en-US)；导入的译文都算人工翻译。"),
                JimuI18nUtils.get("jm.api.i18nXlsNote6", "6. 分类可填：表头/标签、字典、图表（可不填，只用于列表筛选）；业务数据是 AI 翻译自动生成的，导入时跳过。")};
            for (int i = 0; i < tips.length; i++) {
                intro.createRow(i).createCell(0).setCellValue(tips[i]);
            }
            // Written before try-with-resources closes the workbook; the output stream itself is
            // left open for the caller.
            wb.write(out);
        }
    }

    /** 「分类」列：挂批注写说明，加下拉限定取值 */
    private void addBizTypeComment(Workbook wb, Sheet sheet, Cell headCell) {
        // The anchor places the comment box over columns 3 to 6 and rows 0 to 4.
        CreationHelper factory = wb.getCreationHelper();
        ClientAnchor anchor = factory.createClientAnchor();
        anchor.setCol1(3);
        anchor.setCol2(6);
        anchor.setRow1(0);
        anchor.setRow2(4);
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing.createCellComment(anchor);
        comment.setString(factory.createRichTextString(JimuI18nUtils.get("jm.api.i18nXlsBizTypeTip", "可填：表头/标签、字典、图表（可不填，只用于列表筛选）；业务数据是 AI 翻译自动生成的，导入时跳过")));
        headCell.setCellComment(comment);

        // 下拉框：限定分类取值
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // All four labels are offered, data included; importRow then rejects data with a specific
        // reason.
        String[] options = BIZ_TYPE_LABELS.values().toArray(new String[0]);
        DataValidation validation = helper.createValidation(
                helper.createExplicitListConstraint(options),
                new CellRangeAddressList(1, MAX_ROWS, BIZ_TYPE_COL, BIZ_TYPE_COL));
        // Typing a value outside the list shows an error box instead of being accepted silently.
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    /** 按语言等价比较取回译文，code 大小写不完全相同时 Map.get 取不到 */
    private JimuReportI18nGroup.LangText findLangText(JimuReportI18nGroup group, String lang) {
        // Linear scan; the first entry with an equivalent code wins.
        for (Map.Entry<String, JimuReportI18nGroup.LangText> en : group.getTexts().entrySet()) {
            if (JimuI18nUtils.isSameLang(lang, en.getKey())) {
                return en.getValue();
            }
        }
        return null;
    }

    @Override
    public JSONObject importXls(InputStream in) throws IOException {
        JSONObject result = new JSONObject();
        List<String> skipped = new ArrayList<>();
        int imported = 0;
        int total = 0;

        // WorkbookFactory detects the format from the stream, so both .xls and .xlsx are accepted.
        try (Workbook wb = WorkbookFactory.create(in)) {
            // Only the first sheet is read; the notes sheet is ignored.
            Sheet sheet = wb.getSheetAt(0);
            DataFormatter fmt = new DataFormatter();   // 数字/日期按显示值读，不带科学计数
            Map<String, Integer> idx = readColumns(sheet.getRow(0), fmt);
            if (!idx.containsKey("key")) {
                throw new JimuReportException(JimuI18nUtils.get("jm.api.i18nXlsNoKey", "Excel 第一行没有 key 列，请用导出的文件作为模板"));
            }

            Set<String> seen = new LinkedHashSet<>();   // 同一文件里的 key+报表 去重，留更早的，跳过更晚的
            // getLastRowNum is inclusive, and rows that are absent come back null, which readCell
            // treats as empty.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                String key = readCell(row, idx.get("key"), fmt);
                // Rows with a blank key are not counted in total.
                if (key.isEmpty()) {
                    continue;
                }
                total++;
                String reportId = readCell(row, idx.get("reportId"), fmt);
                // Validation failures and import failures both yield a reason string; null from
                // either step means go on.
                String skipReason = checkImportKey(key, reportId, seen);
                if (skipReason == null) {
                    skipReason = importRow(row, idx, fmt, key, reportId);   // null 表示导入成功
                }
                if (skipReason == null) {
                    imported++;
                } else {
                    // i + 1 gives the 1-based row number that Excel shows.
                    skipped.add(JimuI18nUtils.getAndReplace("jm.api.i18nXlsSkipLine", "第 {0} 行 key={1} 报表ID={2}：{3}", i + 1, key, reportId, skipReason));
                }
            }
        }
        result.put("total", total);
        result.put("success", imported);
        result.put("skipped", skipped.size());
        result.put("details", skipped);
        return result;
    }

    /** 列名 → 下标。语言列表头写成「名称(语言代码)」，识别为 "lang:代码" */
    private Map<String, Integer> readColumns(Row head, DataFormatter fmt) {
        Map<String, Integer> idx = new LinkedHashMap<>();
        if (head == null) {
            return idx;
        }
        // Takes a trailing parenthesised code. For example, "English(en-US)" yields "en-US" and
        // "中文(zh_CN)" yields "zh_CN".
        Pattern langCol = Pattern.compile("\\(([A-Za-z]{2,3}([-_][A-Za-z0-9]{2,8})*)\\)\\s*$");
        // getLastCellNum is one past the last cell and is -1 for an empty row, in which case the
        // loop does not run.
        for (int i = 0; i < head.getLastCellNum(); i++) {
            String name = readCell(head, i, fmt);
            // If a header name repeats, the later column's index overwrites the earlier one.
            if ("key".equalsIgnoreCase(name)) {
                idx.put("key", i);
            } else if ("报表ID".equalsIgnoreCase(name) || "reportId".equalsIgnoreCase(name)) {
                idx.put("reportId", i);
            } else if ("分类".equals(name) || "bizType".equalsIgnoreCase(name)) {
                idx.put("bizType", i);
            } else if ("备注".equals(name) || "remark".equalsIgnoreCase(name)) {
                idx.put("remark", i);
            } else {
                // Headers that match no fixed name and no code pattern, such as the report-name
                // column, are ignored.
                Matcher m = langCol.matcher(name);
                if (m.find()) {
                    idx.put("lang:" + m.group(1), i);
                }
            }
        }
        return idx;
    }

    /** 导入前校验这一行，返回 null 表示可以导入，否则返回跳过原因 */
    private String checkImportKey(String key, String reportId, Set<String> seen) {
        // An invalid key is rejected before it enters seen. A valid one is marked as seen before
        // the report and existence checks, so a later duplicate is skipped even if the first
        // occurrence fails those checks.
        if (!isValidKey(key)) {
            return JimuI18nUtils.get("jm.api.i18nKeyInvalid", "key 只能用英文字母开头，由字母、数字、点、下划线、中划线组成");
        }
        if (!seen.add(key + "|" + reportId)) {
            return JimuI18nUtils.get("jm.api.i18nXlsDuplicate", "文件里重复，跳过");
        }
        // An empty report id means global and needs no lookup.
        if (!reportId.isEmpty() && jimuReportDao.get(reportId) == null) {
            return JimuI18nUtils.get("jm.api.i18nXlsNoReport", "报表ID 在系统里不存在，跳过");
        }
        // Existing groups are skipped, never overwritten.
        if (existsGroup(key, trimToNull(reportId))) {
            return JimuI18nUtils.get("jm.api.i18nXlsExists", "key 已存在，跳过");
        }
        return null;
    }

    /** key 必须用英文字母开头 */
    private boolean isValidKey(String key) {
        return KEY_PATTERN.matcher(key).matches();
    }

    private boolean existsGroup(String key, String reportId) {
        // A null report id selects the global group.
        List<JimuReportI18n> list = jimuReportI18nDao.queryGroup(key, reportId, null);
        return !list.isEmpty();
    }

    /**
     * True as soon as any row of the group has category data.
     */
    private boolean isDataGroup(String key, String reportId) {
        List<JimuReportI18n> entities = jimuReportI18nDao.queryGroup(key, reportId, null);
        for (JimuReportI18n entity : entities) {
            if ("data".equals(entity.getBizType())) {
                return true;
            }
        }
        return false;
    }

    /** 导入一行：校验明显传错的类型，再解析成 saveGroup 需要的参数走同一套 */
    private String importRow(Row row, Map<String, Integer> idx, DataFormatter fmt, String key, String reportId) {
        JimuReportI18nGroup g = new JimuReportI18nGroup();
        g.setI18nKey(key);
        g.setReportId(reportId);
        // A missing category column reads as "", which gives a null category.
        String bizTypeText = readCell(row, idx.get("bizType"), fmt);
        // 反向查找：列里填的中文 → biz_type 取值；也认 biz_type 本身
        String bizType = BIZ_TYPE_LABELS.entrySet().stream()
                .filter(e -> e.getValue().equals(bizTypeText) || e.getKey().equalsIgnoreCase(bizTypeText))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        if ("data".equals(bizType)) {
            // 格式对上了，只是语义不对——明确告知，别说含糊的「不识别」
            return JimuI18nUtils.get("jm.api.i18nXlsDataType", "分类是业务数据（AI 翻译自动生成），不能导入，跳过");
        }
        // Non-blank text that matches no label and no stored value is skipped as invalid.
        if (!bizTypeText.isEmpty() && bizType == null) {
            return JimuI18nUtils.get("jm.api.i18nXlsBizTypeInvalid", "分类只能填：表头/标签、字典、图表（可不填），跳过");
        }
        g.setBizType(bizType);
        g.setRemark(readCell(row, idx.get("remark"), fmt));
        // Language columns are visited in header order; empty cells add nothing.
        for (Map.Entry<String, Integer> en : idx.entrySet()) {
            if (!en.getKey().startsWith("lang:")) {
                continue;
            }
            String text = readCell(row, en.getValue(), fmt);
            if (text.isEmpty()) {
                continue;
            }
            JimuReportI18nGroup.LangText lt = new JimuReportI18nGroup.LangText();
            lt.setText(text);
            g.getTexts().put(en.getKey().substring("lang:".length()), lt);
        }
        if (g.getTexts().isEmpty()) {
            return JimuI18nUtils.get("jm.api.i18nXlsNoText", "没有填写任何译文，跳过");
        }
        // Runs as a new group because no old key is set; if saveGroup throws, the exception leaves
        // importXls rather than becoming a skip reason.
        saveGroup(g);
        return null;
    }

    private String readCell(Row row, Integer colIdx, DataFormatter fmt) {
        // A missing row, a missing column mapping or a negative index all read as an empty string.
        if (row == null || colIdx == null || colIdx < 0) {
            return "";
        }
        Cell cell = row.getCell(colIdx);
        // Uses the displayed value, trimmed.
        return cell == null ? "" : fmt.formatCellValue(cell).trim();
    }

    private void updateItem(JimuReportI18n hit, JimuReportI18nGroup group, String sourceText, String operator, Date now) {
        // Sets only the shared fields and the audit fields; any change to the target text was
        // applied by the caller beforehand.
        hit.setSourceText(sourceText).setBizType(group.getBizType()).setRemark(group.getRemark())
                .setUpdateBy(operator).setUpdateTime(now);
        jimuReportI18nDao.update(hit);
    }

    /** 公共 sourceText：中文译文优先，其次组自带 sourceText（data 的原文就存在这），再其次旧 sourceText */
    private String pickSourceText(JimuReportI18nGroup group, List<JimuReportI18n> exists) {
        // The first language whose code starts with "zh" in any case and has non-blank text wins,
        // for example "zh-CN" with "名称"; iteration order of texts decides ties.
        for (Map.Entry<String, JimuReportI18nGroup.LangText> en : group.getTexts().entrySet()) {
            JimuReportI18nGroup.LangText lt = en.getValue();
            if (en.getKey() != null && en.getKey().toLowerCase().startsWith("zh")
                    && lt != null && lt.getText() != null && !lt.getText().trim().isEmpty()) {
                return lt.getText().trim();
            }
        }
        // Business data stores its original text here; failing that, the first non-empty stored
        // source text is used, or null.
        if (OkConvertUtils.isNotEmpty(group.getSourceText())) {
            return group.getSourceText();
        }
        return exists.stream().map(JimuReportI18n::getSourceText).filter(OkConvertUtils::isNotEmpty).findFirst().orElse(null);
    }

    private boolean matchesGroup(JimuReportI18n entity, String key, String reportId) {
        // Both report ids are normalized, so blank and null count as the same global scope.
        return key.equals(entity.getI18nKey()) && Objects.equals(reportId, trimToNull(entity.getReportId()));
    }

    private String trimToNull(String s) {
        // "  " becomes null and " r1 " becomes "r1".
        return (s == null || s.trim().isEmpty()) ? null : s.trim();
    }

    private boolean hasAnyText(JimuReportI18nGroup group) {
        // A null texts map counts as no text.
        if (group.getTexts() == null) {
            return false;
        }
        return group.getTexts().values().stream()
                .anyMatch(lt -> lt != null && lt.getText() != null && !lt.getText().trim().isEmpty());
    }

    private String getReportName(String reportId) {
        JimuReport report = jimuReportDao.get(reportId);
        // Falls back to the id when no report is found.
        return report == null ? reportId : report.getName();
    }

    private String resolveTenantId() {
        // Only tenant mode sets a tenant id on new rows; in every other mode it stays null.
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            return OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
        }
        return null;
    }

    private void collectKeys(String originStr, Set<String> keys) {
        Matcher matcher = I18N_PATTERN.matcher(originStr);
        // Group 1 is the key, trimmed; "@i18n( title , Title)" yields "title".
        while (matcher.find()) {
            keys.add(matcher.group(1).trim());
        }
    }

    /** 当前语言的译文 + 各语言原文 一次性查表（报表词条 / 全局词条，报表词条优先） */
    private Translations loadTranslations(Set<String> keys, String reportId) {
        Translations translations = new Translations();
        if (keys.isEmpty()) {
            return translations;
        }
        List<JimuReportI18n> entities;
        try {
            // One query for all keys; a failure is logged and leaves every placeholder on its
            // fallbacks.
            entities = jimuReportI18nDao.queryForRender(new ArrayList<>(keys), reportId, null);
        } catch (Exception e) {
            // 查询失败不阻断渲染，按默认值显示
            log.warn("报表多语言查询失败，按默认值显示：{}", e.getMessage());
            entities = Collections.emptyList();
        }

        String current = JimuI18nUtils.getCurrentLang();
        Map<String, JimuReportI18n> reportHit = new HashMap<>();
        Map<String, JimuReportI18n> commonHit = new HashMap<>();
        for (JimuReportI18n e : entities) {
            // 任一语言行带着原文就记下：全局词条先到先得，报表词条覆盖
            boolean reportScope = OkConvertUtils.isNotEmpty(e.getReportId());
            if (OkConvertUtils.isNotEmpty(e.getSourceText())
                    && (reportScope || !translations.sources.containsKey(e.getI18nKey()))) {
                translations.sources.put(e.getI18nKey(), e.getSourceText());
            }
            // Only rows in the current language with a non-blank target count as translations.
            if (JimuI18nUtils.isSameLang(current, e.getLang()) && OkConvertUtils.isNotEmpty(e.getTargetText())) {
                (reportScope ? reportHit : commonHit).put(e.getI18nKey(), e);
            }
        }

        for (String key : keys) {
            // A report-scoped translation beats a global one for the same key.
            JimuReportI18n picked = reportHit.containsKey(key) ? reportHit.get(key) : commonHit.get(key);
            if (picked != null) {
                translations.targets.put(key, picked.getTargetText());
            }
        }
        return translations;
    }

    /** 替换占位符：先译文 → 再占位符里的兜底 → 再原文 → 最后回退到 key 本身 */
    private String replaceI18n(String originStr, Translations translations) {
        Matcher matcher = I18N_PATTERN.matcher(originStr);
        // StringBuffer because that is the type Matcher.appendReplacement accepts.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1).trim();
            // Example: with no target for "t", "@i18n(t, Name)" becomes "Name"; "@i18n(t)" becomes
            // the stored source text, or "t" itself when none exists.
            String replacement = translations.targets.get(key);
            if (replacement == null) {
                // 占位符里写的兜底文本优先于原文
                String fallback = matcher.group(2);
                replacement = (OkConvertUtils.isNotEmpty(fallback) && !fallback.trim().isEmpty())
                    ? fallback.trim()
                    : translations.sources.getOrDefault(key, key);
            }
            // quoteReplacement makes "$" and "\" in translated text literal instead of group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** 渲染期一次准备好所有查表，逐格不查库 */
    private static class Translations {
        /** key → 当前语言译文 */
        private final Map<String, String> targets = new HashMap<>();
        /** key → 原文（字面兜底） */
        private final Map<String, String> sources = new HashMap<>();
    }
}
