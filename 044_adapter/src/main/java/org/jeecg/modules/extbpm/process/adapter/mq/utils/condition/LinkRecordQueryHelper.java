/*
 * Resolves link-record form fields, which reference records of another form, by their title.
 * matchesKeywords uses collectTitles to look up the titles of the selected record IDs and checks
 * them against keywords. expandLinkRecordQuery rewrites LIKE/NOT_LIKE query items into IN/NOT_IN
 * over the record IDs found by a title search in the linked form. When that title field is itself
 * a link-record, queryIdsByTitle and expandLinkRecordQueryAtDepth call each other one level
 * deeper, up to MAX_DEPTH. Lookup failures are logged and produce null or empty results instead of
 * exceptions.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils.condition;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 关联记录标题模糊查询工具。
 *
 * 拦截 type=link-record 且 rule=LIKE/NOT_LIKE 的过滤项，按标题预查记录ID后把条件改写为 IN / NOT_IN，
 * 以便用户可以直接按"标题"模糊输入关键字。
 *
 */
@Slf4j
public class LinkRecordQueryHelper {

    private static final String LINK_RECORD_TYPE = "link-record";

    /**
     * 关联表没有符合标题条件的记录时使用的占位ID，避免 IN 条件为空。
     */
    private static final String NO_MATCH_ID = "-1";

    /**
     * 按标题匹配的记录最大查询条数，防止关联表数据量过大时一次性加载过多记录ID。
     */
    private static final int MAX_QUERY_SIZE = 5000;

    /** 标题逐级解析时的最大层级，防止循环关联导致无限递归 */
    private static final int MAX_DEPTH = 3;

    /**
     * 标题字段字典翻译值的字段名后缀。
     */
    private static final String TITLE_DICT_SUFFIX = "_dictText";

    /**
     * 判断某个查询项是否为"关联记录的标题模糊匹配"，需要拦截并改写
     *
     * @param type 表单组件类型，例如 input / select / link-record
     * @param rule 查询规则，例如 LIKE or NOT_LIKE
     * @return LIKE or NOT_LIKE 的关联记录查询
     */
    public static boolean isLinkRecordLike(String type, QueryRuleEnum rule) {
        // A null type or null rule gives false.
        return LINK_RECORD_TYPE.equals(type)
                && (QueryRuleEnum.LIKE == rule || QueryRuleEnum.NOT_LIKE == rule);
    }

    /**
     * 判断流程表单数据中某个关联记录字段的标题，是否命中关键字配置。
     *
     * <p>任意一个关键字包含在任一标题中，即算符合标题条件。</p>
     *
     * @param formKey     流程表单key
     * @param field       关联记录字段名
     * @param fieldValue  该字段当前值（记录ID，JSON数组或逗号分隔）
     * @param keywordsVal 标题关键字配置值（可为JSON字符串数组或逗号分隔）
     * @return true=标题命中；false=未命中
     */
    public static boolean matchesKeywords(String formKey, String field, Object fieldValue, String keywordsVal) {
        // Keywords are parsed like IDs: a JSON array or a comma list, trimmed, deduplicated and
        // kept in order.
        List<String> keywords = parseKeywords(keywordsVal);
        if (keywords.isEmpty()) {
            // 未设置关键字，则不算符合标题条件
            log.info("关联记录[{}]标题条件未设置关键字，按不包含处理", field);
            return false;
        }
        List<String> titles = collectTitles(formKey, field, fieldValue);
        // The first title that contains any keyword (case-sensitive) returns true. An empty title
        // list, for example when every lookup failed, falls through to false.
        for (String title : titles) {
            for (String keyword : keywords) {
                if (title.contains(keyword)) {
                    log.info("关联记录[{}] 记录ID:{} | 标题:{} | 关键词:{} | 命中:标题[{}]包含[{}]",
                            field, fieldValue, titles, keywords, title, keyword);
                    return true;
                }
            }
        }
        log.info("关联记录[{}] 记录ID:{} | 标题:{} | 关键词:{} | 未命中任一关键词", field, fieldValue, titles, keywords);
        return false;
    }

    /**
     * 取某个关联记录字段当前所选记录的标题名称列表。
     *
     * <p>按记录ID回查关联表记录，优先取已翻译的 {@code <titleField>_dictText}，取不到时取标题字段原值。</p>
     *
     * @return 该字段所有被选记录的标题名称列表；查不到标题则返回空列表
     */
    public static List<String> collectTitles(String formKey, String field, Object fieldValue) {
        List<String> titles = new ArrayList<>();
        // For example, both ["a","b"] and "a,b" yield [a, b].
        List<String> ids = parseKeywords(fieldValue == null ? null : fieldValue.toString());
        DesformOptions options = findLinkOptions(formKey, field);
        if (ids.isEmpty() || options == null) {
            return titles;
        }
        // Each ID is fetched on its own. A failing ID is logged and skipped, so the result can be
        // shorter than ids.
        IDesformBaseApi desformBaseApi = SpringContextUtils.getBean(IDesformBaseApi.class);
        for (String id : ids) {
            try {
                DesignFormDataVo data = desformBaseApi.getTranslateDataById(options.getSourceCode(), id);
                if (data == null || data.getDesformData() == null) {
                    continue;
                }
                JSONObject json = data.getDesformData();
                // The translated value is preferred; for a title field "name" the key read is
                // "name_dictText", with the raw "name" value as fallback.
                String title = json.getString(options.getTitleField() + TITLE_DICT_SUFFIX);
                if (oConvertUtils.isEmpty(title)) {
                    title = json.getString(options.getTitleField());
                }
                if (oConvertUtils.isNotEmpty(title)) {
                    titles.add(title);
                }
            } catch (Exception e) {
                log.warn("获取关联记录标题失败，sourceCode={}，id={}，{}", options.getSourceCode(), id, e.getMessage());
            }
        }
        return titles;
    }

    /**
     * 在查询前修改入参，把关联记录的 LIKE / NOT_LIKE 条件改为按记录ID匹配的 IN / NOT_IN
     *
     * @param superQuery 在线表单查询参数对象
     * @param formKey 查询来源表单key
     */
    public static void expandLinkRecordQuery(DesformSuperQuery superQuery, String formKey) {
        // Top-level calls start at depth 0.
        expandLinkRecordQueryAtDepth(superQuery, formKey, 0);
    }

    private static void expandLinkRecordQueryAtDepth(DesformSuperQuery superQuery, String formKey, int depth) {
        if (superQuery == null || superQuery.getQueryItems() == null) {
            return;
        }
        // Items are changed in place; items that are not link-record LIKE/NOT_LIKE are left as
        // they are.
        for (SuperQueryItem item : superQuery.getQueryItems()) {
            if (!isLinkRecordLike(item.getType(), item.getRule())) {
                continue;
            }
            List<String> ids = new ArrayList<>();
            DesformOptions options = findLinkOptions(formKey, item.getField());
            // Trace: depth 0 searches at depth 1. If the title field is also a link-record, the
            // nested item searches at 2, then at 3. At 3 no search runs, so the innermost item
            // gets only NO_MATCH_ID.
            if (options != null && depth < MAX_DEPTH) {
                // 关联表的标题字段直接按item.getVal()关键词模糊匹配
                ids = queryIdsByTitle(options.getSourceCode(), options.getTitleField(),
                        parseKeywords(item.getVal()), depth + 1);
            }
            // This keeps the IN/NOT_IN list from being empty when no title matched, the form
            // lookup failed or the depth limit was reached.
            if (ids.isEmpty()) {
                ids.add(NO_MATCH_ID);
            }
            // LIKE → IN（标题包含任一关键字），NOT_LIKE → NOT_IN（标题都不包含）
            String ruleText = (item.getRule() == QueryRuleEnum.LIKE) ? "标题包含" : "标题不包含";
            // ruleText is computed first because this line overwrites the rule that it tests.
            item.setRule(item.getRule() == QueryRuleEnum.LIKE ? QueryRuleEnum.IN : QueryRuleEnum.NOT_IN);
            // For example, IDs [a1, b2] become "a1,b2".
            item.setVal(String.join(",", ids));
            log.info("关联记录[{}]{}{} 转为按记录ID查询：{} {}", item.getField(), ruleText,
                    item.getVal().equals(NO_MATCH_ID) ? "(无匹配)" : "", item.getRule().getCondition(), ids);
        }
    }

    /**
     * 按标题模糊匹配关联表，返回命中的记录ID列表。
     * 如果关联表的标题字段还是关联记录,再次递归
     */
    private static List<String> queryIdsByTitle(String sourceCode, String titleField,
                                                List<String> keywords, int depth) {
        List<String> ids = new ArrayList<>();
        // Returning empty here makes the caller fall back to NO_MATCH_ID.
        if (oConvertUtils.isEmpty(sourceCode) || oConvertUtils.isEmpty(titleField) || keywords.isEmpty()) {
            return ids;
        }
        // 取标题字段的组件类型，取不到时按 input 处理
        DesformWidget titleWidget = findFormWidget(sourceCode, titleField);
        // The widget type is put on each item so the nested expansion below can detect a
        // link-record title field.
        String titleType = (titleWidget != null && titleWidget.getType() != null) ? titleWidget.getType().getType() : "input";
        DesformSuperQuery query = new DesformSuperQuery();
        // 多个标题关键字之间采用 OR（满足任一关键字即可命中）。
        query.setMatchType(MatchTypeEnum.OR);
        for (String keyword : keywords) {
            query.add(new SuperQueryItem(titleType, titleField, keyword, QueryRuleEnum.LIKE));
        }
        // The nested expansion must run before the query so that link-record title items are
        // already turned into ID lists.
        expandLinkRecordQueryAtDepth(query, sourceCode, depth);
        try {
            IDesignFormDataService dataService = SpringContextUtils.getBean(IDesignFormDataService.class);
            // Only the first page of MAX_QUERY_SIZE (5000) records is read; a larger total is
            // truncated, with the warning below.
            Result<IPage<DesignFormData>> result = dataService.pageList(sourceCode, new Page<>(1, MAX_QUERY_SIZE), query);
            if (result != null && result.getResult() != null) {
                List<String> matched = new ArrayList<>();
                for (DesignFormData data : result.getResult().getRecords()) {
                    ids.add(data.getId());
                    // Only the first 20 id=title pairs are kept, to keep the log short; ids still
                    // receives every record.
                    if (matched.size() < 20) {
                        // 打印命中的标题字段原始值，便于观察(上面的 List<String> ids 只有IDs,无法看到命中的名称)
                        Object title = data.getDesformData() == null ? null : data.getDesformData().get(titleField);
                        matched.add(data.getId() + "=" + title);
                    }
                }
                log.info("关联表[{}]标题字段[{}]按关键词{}匹配到{}条：{}", sourceCode, titleField, keywords, ids.size(), matched);
                if (result.getResult().getTotal() > MAX_QUERY_SIZE) {
                    log.warn("关联表[{}]按标题匹配的记录超过{}条，只取前{}条", sourceCode, MAX_QUERY_SIZE, MAX_QUERY_SIZE);
                }
            }
        } catch (Exception e) {
            // IDs collected before the failure, possibly none, are still returned.
            log.warn("按标题查询关联表记录失败，sourceCode={}，{}", sourceCode, e.getMessage());
        }
        return ids;
    }

    /**
     * 在指定表单中查找关联记录字段 field 的配置选项，不是关联记录或未配置关联表/标题字段时返回 null
     */
    private static DesformOptions findLinkOptions(String formKey, String field) {
        DesformWidget widget = findFormWidget(formKey, field);
        // A widget of another type, or one with no options, counts as not a link-record field.
        if (widget == null || widget.getType() != WidgetTypes.LINK_RECORD || widget.getOptions() == null) {
            log.warn("未找到关联记录字段配置，formKey={}，field={}", formKey, field);
            return null;
        }
        DesformOptions options = widget.getOptions();
        // Both the source form code and the title field are needed for the title lookup, so
        // missing either returns null.
        if (oConvertUtils.isEmpty(options.getSourceCode()) || oConvertUtils.isEmpty(options.getTitleField())) {
            log.warn("关联记录字段未配置关联表或标题字段，formKey={}，field={}", formKey, field);
            return null;
        }
        return options;
    }

    /**
     * 在指定表单中查找该字段的组件信息
     */
    private static DesformWidget findFormWidget(String formKey, String field) {
        // Empty keys return null without touching the Spring context.
        if (oConvertUtils.isEmpty(formKey) || oConvertUtils.isEmpty(field)) {
            return null;
        }
        try {
            IDesignFormService designFormService = SpringContextUtils.getBean(IDesignFormService.class);
            // Any exception, for example from an unknown form code, is logged and turned into
            // null.
            return DesformUtils.findWidget(designFormService.getByCode(formKey), field);
        } catch (Exception e) {
            log.warn("获取表单组件失败，formKey={}，field={}，{}", formKey, field, e.getMessage());
            return null;
        }
    }

    /**
     * 解析配置值：优先按JSON数组解析，否则按逗号分隔；结果去空、去重并保持顺序
     */
    private static List<String> parseKeywords(String value) {
        // LinkedHashSet removes duplicates but keeps the first-seen order.
        Set<String> values = new LinkedHashSet<>();
        if (oConvertUtils.isEmpty(value)) {
            return new ArrayList<>(values);
        }
        String str = value.trim();
        // Only a bracketed string is tried as JSON. If parsing throws, the whole string, brackets
        // included, falls through to the comma split.
        if (str.startsWith("[") && str.endsWith("]")) {
            try {
                for (Object item : JSONArray.parseArray(str)) {
                    // Null and blank elements are dropped, so ["a", "a", " "] yields [a].
                    if (item != null && oConvertUtils.isNotEmpty(item.toString().trim())) {
                        values.add(item.toString().trim());
                    }
                }
                return new ArrayList<>(values);
            } catch (Exception e) {
                // 不是合法JSON数组，按逗号分隔解析
                log.debug("值不是JSON数组，按逗号分隔解析：{}", str);
            }
        }
        // For example, " a, b,,a " yields [a, b].
        for (String item : str.split(",")) {
            if (oConvertUtils.isNotEmpty(item.trim())) {
                values.add(item.trim());
            }
        }
        return new ArrayList<>(values);
    }
}
