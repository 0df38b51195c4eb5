package org.jeecg.modules.drag.aggregation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.BsonNull;
import org.bson.Document;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.licence.core.LicenceGate;
import org.jeecg.modules.drag.constant.DragConstants;
import org.jeecg.modules.drag.enums.AggregateType;
import org.jeecg.modules.drag.enums.ConditionOperator;
import org.jeecg.modules.drag.enums.TimeFormat;
import org.jeecg.modules.drag.util.EmptyCheckUtil;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.date.DateRangeUtils;
import org.jeecg.modules.minides.enums.SystemDateRangeEnums;
import org.jeecg.modules.drag.entity.OnlDragTableRelation;
import org.jeecg.modules.drag.vo.OnlDragLoginUserVo;
import org.jeecg.modules.drag.vo.OnlDragTableRelationVo;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.aggregation.AddFieldsOperation;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationExpression;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.ArrayOperators;
import org.springframework.data.mongodb.core.aggregation.ComparisonOperators;
import org.springframework.data.mongodb.core.aggregation.ConditionalOperators;
import org.springframework.data.mongodb.core.aggregation.FacetOperation;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.ProjectionOperation;
import org.springframework.data.mongodb.core.aggregation.UnionWithOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.CollectionUtils;

/**
 * All methods are static and the only fields are three constants, so calls keep no data between
 * them; every builder works on arguments it is given and returns either a new stage list or the
 * caller's list.
 */
public class AggregationPipelineBuilder {
    /**
     * Used only by resolveDateRange, which logs a failure of the date-range helper at warn level
     * and carries on instead of throwing.
     */
    private static final Logger logger = LoggerFactory.getLogger(AggregationPipelineBuilder.class);
    // 正则表达式用于解析占位符$$
    private static final Pattern placeholderPattern = Pattern.compile("\\$(.*?)\\$");
    /**
     * Used by stripNonAlnum: every character outside ASCII letters, digits and the CJK range
     * U+4E00 to U+9FA5 is matched and removed, so "Total (qty)" becomes "Totalqty".
     */
    private static final String invalidCharRegex = "[^a-zA-Z0-9\\u4e00-\\u9fa5]";

    /**
     * 构建聚合管道
     *
     * @param config 原样数据
     * @param defaultOptions 默认的配置(table、bar、pie、line)
     * @return 对应的聚合管道
     */
    public static List<Document> buildChartPipeline(JSONObject config, JSONObject defaultOptions, OnlDragLoginUserVo vo) throws Exception {
        LicenceGate.isLicensed();
        // name, value and type are used below without null checks (name.size(), value.forEach,
        // type.size()), so defaultOptions must carry all three arrays, even if empty; assistValue
        // and assistType may be absent. A null isAggregation counts as false, so the del_flag and
        // time-range filters and the field projections run unless the flag is explicitly true.
        JSONArray name = defaultOptions.getJSONArray("name");
        JSONArray value = defaultOptions.getJSONArray("value");
        JSONArray type = defaultOptions.getJSONArray("type");
        JSONArray assistValue = defaultOptions.getJSONArray("assistValue");
        JSONArray assistType = defaultOptions.getJSONArray("assistType");
        Boolean isAggregation = defaultOptions.getBoolean("isAggregation");
        // Stages run in this order: del_flag $match, time-range $match, formula $addFields, filter
        // $match, lookup and unwind stages, $project, empty-date $match, $group, optional count
        // $project, then $sort. The $project keeps only the fields listed in projection, so anything
        // read later must be added there.
        List<Document> dbObjects = new ArrayList<>(3);
        // Aggregation-form sources skip this guard; for ordinary forms only documents whose
        // del_flag equals DragConstants.DEL_FLAG_NORMAL reach the later stages.
        if (isAggregation == null || !isAggregation) {
            dbObjects.add(new Document("$match", new Document("del_flag", new Document("$eq", DragConstants.DEL_FLAG_NORMAL))));
        }
        // projection is shared: appendTimeRangeMatch adds the time field and
        // appendFieldProjections adds every dimension and value field, both writing into this one
        // Document before the single $project is added. filterMatch receives one key from
        // appendFilterMatches, the combining operator, whose value is the list of conditions.
        Document projection = new Document();
        Document filterMatch = new Document();
        //时间范围、筛选条件
        if (isAggregation == null || !isAggregation) {
            appendTimeRangeMatch(config, dbObjects, projection);
        }
        // appendFilterMatches may append an $addFields stage that converts formula fields to
        // decimals; it is added inside the call, so it lands before the filter $match added next
        // and that match compares converted numbers. When a filter is configured vo must be
        // non-null, because its dictionary field list is read.
        appendFilterMatches(config, filterMatch, dbObjects, vo, isAggregation);
        if (!filterMatch.isEmpty()) {
            dbObjects.add(new Document("$match", filterMatch));
        }
        if (isAggregation == null || !isAggregation) {
            // Passing "other" rather than "table" keeps date field names whole; only the table
            // builder trims a one-character suffix from date names.
            appendFieldProjections(defaultOptions, dbObjects, projection, "other");
        }
        // For aggregation forms projection stays empty, no $project is added, and every stored
        // field flows on to the $group.
        if (!projection.isEmpty()) {
            dbObjects.add(new Document("$project", projection));
        }
        Document _id = new Document();
        // Only the first name entry becomes a grouping key here; further entries are ignored,
        // unlike buildTablePipeline which groups by all of them.
        if (name.size() > 0) {
            String fieldName = name.getJSONObject(0).getString("fieldName");
            // A date dimension with customDateType is grouped by a formatted string, so all
            // timestamps that format to the same text share one bucket; the format text comes from
            // TimeFormat.getFormatByType. Without customDateType the raw stored millisecond value
            // is the key, giving one bucket per distinct timestamp.
            if ("date".equalsIgnoreCase(name.getJSONObject(0).getString("fieldType"))) {
                Document emptyDateMatch = new Document();
                String customDateType = name.getJSONObject(0).getString("customDateType");
                if (StringUtils.isNotBlank(customDateType)) {
                    // 毫秒时间戳加8小时后按格式转为字符串
                    Document document = new Document(
                            "$dateToString",
                            new Document("format", TimeFormat.getFormatByType(customDateType))
                                    .append("date", new Document(
                                            "$add", Arrays.asList(
                                            new Date(0L),
                                            "$" + fieldName,
                                            28800000L)
                                    ))
                    );
                    // Documents whose date field is the empty string are removed before the
                    // $group, because $add cannot take a string. emptyDateMatch starts empty, so the put
                    // branch is the one that runs.
                    Document notEmpty = new Document(ConditionOperator.common_ne.getExpression(), "");
                    if (emptyDateMatch.isEmpty()) {
                        emptyDateMatch.put(fieldName, notEmpty);
                    } else {
                        emptyDateMatch.append(fieldName, notEmpty);
                    }
                    if (!emptyDateMatch.isEmpty()) {
                        dbObjects.add(new Document("$match", emptyDateMatch));
                    }
                    // $add with a Date operand returns a Date, which is why epoch zero is the
                    // first addend: the stored number is read as milliseconds since the epoch and
                    // the fixed offset is applied inside the expression, not through a timezone
                    // option. The _id key keeps the plain field name, so the sort below can
                    // address it as _id.<fieldName>.
                    _id.append(fieldName, document);
                } else {
                    _id.append(fieldName, "$" + fieldName);
                }
            } else {
                _id.append(fieldName, "$" + fieldName);
            }
        }
        // The series (type) dimension and the assist series dimension join the same _id document.
        // Document keys are unique, so if two dimensions name the same field they collapse into
        // one key rather than grouping twice.
        if (type.size() > 0) {
            String fieldName = type.getJSONObject(0).getString("fieldName");
            _id.append(fieldName, "$" + fieldName);
        }
        if (assistType != null && assistType.size() > 0) {
            String fieldName = assistType.getJSONObject(0).getString("fieldName");
            _id.append(fieldName, "$" + fieldName);
        }
        // 分组：$group
        Document groupStage = new Document("_id", _id);
        // Collects a $project that is added after the $group only when some value entry asks for a
        // distinct count.
        Document countProjection = new Document();
        // Each value entry adds one or more accumulators to the $group document. A calcVal entry
        // holds a formula whose $...$ placeholders each become a separate accumulator named by the
        // full placeholder text, which is how copyDocumentField later finds them in the result.
        value.forEach(i -> {
            JSONObject valueFirst = (JSONObject) JSONObject.toJSON(i);
            String fieldName = valueFirst.getString("fieldName");
            String fieldType = valueFirst.getString("fieldType");
            String widgetType = valueFirst.getString("widgetType");
            String countField = valueFirst.getString("groupField");
            if ("calcVal".equals(widgetType)) {
                // Each placeholder must contain a hyphen: the text before the last hyphen is the
                // stored field, the text after it the function key for
                // AggregateType.getValueByType. "amount-sum" gives amount and sum;
                // "unit-price-avg" gives unit-price and avg. A placeholder without a hyphen makes
                // substring(0, -1) throw StringIndexOutOfBoundsException.
                Matcher matcher = matchPlaceholders(fieldName);
                while (matcher.find()) {
                    //小计表单-字段-函数 fieldName-aa@total_qty@onlh_order_detail@sum
                    String placeholder = matcher.group(1);
                    //fieldName-aa@total_qty@onlh_order_detail@sum -> fieldName-aa@total_qty@onlh_order_detail
                    String storedField = matcher.group(1).substring(0, matcher.group(1).lastIndexOf("-"));
                    //fieldName-aa@total_qty@onlh_order_detail@sum -> sum
                    String functionType = matcher.group(1).substring(matcher.group(1).lastIndexOf("-") + 1);
                    Document sub = null;
                    // $count with an empty document is the group accumulator form: it yields the
                    // number of documents in each group and does not read the stored field.
                    if (fieldType.equals("count")) {
                        sub = new Document("$count", new Document());
                    } else {
                        String funName = AggregateType.getValueByType(functionType);
                        if ("formula".equalsIgnoreCase(widgetType)) {//公式
                            sub = new Document("$" + funName, new Document("$toDouble", "$" + storedField));
                        } else {
                            sub = new Document("$" + funName, "$" + storedField);
                        }
                    }
                    groupStage.append(placeholder, sub);
                }
            } else {
                Document sub = null;
                if (fieldType.equals("count")) {
                    // With groupField set, the accumulator gathers the distinct groupField values
                    // into a set under fieldName, and the later $project turns $record_count into
                    // that set's size; the two meet when fieldName is record_count. Three rows
                    // with groupField values a, a and b give the set [a, b] and a count of 2.
                    if (StringUtils.isNotBlank(countField)) {
                        sub = new Document("$addToSet", "$" + countField);
                        countProjection.append("record_count", new Document("$size", "$record_count"));
                    } else {
                        sub = new Document("$count", new Document());
                    }
                } else {
                    if ("formula".equalsIgnoreCase(widgetType)) {//公式
                        sub = new Document("$sum", new Document("$toDouble", "$" + fieldName));
                    } else {
                        // $sum ignores strings, nulls and missing fields, so a group with no
                        // numeric values yields 0.
                        sub = new Document("$sum", "$" + fieldName);
                    }
                }
                groupStage.append(fieldName, sub);
            }
        });
        // Assist values build accumulators the same way as the main values, but without the
        // groupField distinct count and without formula conversion.
        if (assistValue != null && assistValue.size() > 0) {
            assistValue.forEach(i -> {
                JSONObject valueFirst = (JSONObject) JSONObject.toJSON(i);
                String fieldName = valueFirst.getString("fieldName");
                String fieldType = valueFirst.getString("fieldType");
                String widgetType = valueFirst.getString("widgetType");
                if ("calcVal".equals(widgetType)) {
                    Matcher matcher = matchPlaceholders(fieldName);
                    while (matcher.find()) {
                        //小计表单-字段-函数 fieldName-aa@total_qty@onlh_order_detail@sum
                        String placeholder = matcher.group(1);
                        //fieldName-aa@total_qty@onlh_order_detail@sum -> fieldName-aa@total_qty@onlh_order_detail
                        String storedField = matcher.group(1).substring(0, matcher.group(1).lastIndexOf("-"));
                        //fieldName-aa@total_qty@onlh_order_detail@sum -> sum
                        String functionType = matcher.group(1).substring(matcher.group(1).lastIndexOf("-") + 1);
                        Document sub = null;
                        if (fieldType.equals("count")) {
                            sub = new Document("$count", new Document());
                        } else {
                            String funName = AggregateType.getValueByType(functionType);
                            sub = new Document("$" + funName, "$" + storedField);
                        }
                        groupStage.append(placeholder, sub);
                    }
                } else {
                    // A count entry counts the documents in the group; any other entry sums
                    // fieldName.
                    groupStage.append(fieldName, fieldType.equals("count") ? new Document("$count", new Document()) : new Document("$sum", "$" + fieldName));
                }
            });
        }
        dbObjects.add(new Document("$group", groupStage));
        // This $project lists only record_count, so afterwards each document holds _id and
        // record_count and the other accumulators from the $group are not passed to later stages.
        if (!countProjection.isEmpty()) {
            dbObjects.add(new Document("$project", countProjection));
        }
        /************************ 排序部分 **********************************/
        JSONObject sorts = config.getJSONObject("sorts");
        // sorts is optional. Type "2" sorts by an accumulator output, which sits at the top level
        // after the $group; any other type sorts by a grouping key, which lives inside _id. order
        // "ASC" in any case gives 1, and every other value, including a missing one, gives -1.
        if (sorts != null && sorts.size() > 0) {
            String sortName = sorts.getString("name");
            String sortType = sorts.getString("type");
            String sortOrder = sorts.getString("order");
            Document sortDoc = null;
            if ("2".equalsIgnoreCase(sortType)) {//计算字段排序
                sortDoc = new Document("$sort", new Document(sortName, "ASC".equalsIgnoreCase(sortOrder) ? 1 : -1));
            } else {
                sortDoc = new Document("$sort", new Document("_id." + sortName, "ASC".equalsIgnoreCase(sortOrder) ? 1 : -1));
            }
            dbObjects.add(sortDoc);
        } else if (name.size() > 0) {
            // Without an explicit sort, rows are ordered ascending by a grouping key, preferring
            // create_time when it is one. With neither sorts nor a name entry no $sort is added,
            // and MongoDB does not promise any order for $group output.
            String keyName = "create_time";
            //分组中不包含create_time时按第一个维度字段排序
            if (!_id.containsKey("create_time")) {
                keyName = name.getJSONObject(0).getString("fieldName");
            }
            dbObjects.add(new Document("$sort", new Document("_id." + keyName, 1)));
        }
        return dbObjects;
    }

    /**
     * 维度、值字段的投影（关联记录、子表、多选字段需要先展开）
     *
     * @param config    原样数据
     * @param dbObjects 聚合的阶段列表
     * @param projection      投影对象
     * @param jbType    组件类型
     */
    private static void appendFieldProjections(JSONObject config, List<Document> dbObjects, Document projection, String jbType) {
        // Adds the $lookup and $unwind stages that dimension fields need and fills projection with every
        // field the grouping reads. Stages are appended for name, then type, then assistType, so
        // their unwinds multiply rows in that order.
        JSONArray name = config.getJSONArray("name");
        JSONArray type = config.getJSONArray("type");
        JSONArray value = config.getJSONArray("value");
        JSONArray assistValue = config.getJSONArray("assistValue");
        JSONArray assistType = config.getJSONArray("assistType");
        // The dimension's widget decides how its value is reached. A link-record joins the
        // referenced collection on _id and reads the field from the joined document, a sub-table
        // unwinds the embedded array named by sourceCode, a checkbox unwinds its own value array,
        // and any other widget is projected as stored.
        if (name != null && name.size() > 0) {
            name.stream().forEach(item -> {
                JSONObject jsonObject = JSONObject.parseObject(item.toString());
                String fieldName = jsonObject.getString("fieldName");
                String fieldType = jsonObject.getString("fieldType");
                String widgetType = jsonObject.getString("widgetType");
                if ("link-record".equalsIgnoreCase(widgetType)) {
                    String localField = jsonObject.getString("localField");
                    String sourceCode = jsonObject.getString("sourceCode");
                    // The $lookup compares localField with the target's _id and stores the matches
                    // in tempInfo; preserveNullAndEmptyArrays keeps records that found no match,
                    // so they reach the $group with the dimension missing instead of being
                    // dropped.
                    dbObjects.add(new Document("$lookup", new Document("from", sourceCode)
                            .append("localField", localField)
                            .append("foreignField", "_id")
                            .append("as", "tempInfo")));
                    dbObjects.add(new Document("$unwind", new Document("path", "$tempInfo")
                            .append("preserveNullAndEmptyArrays", true))
                    );
                    projection.append(fieldName, "$tempInfo." + fieldName);
                } else if ("sub-table-design".equalsIgnoreCase(widgetType)) {
                    String sourceCode = jsonObject.getString("sourceCode");
                    // Unwinding the sub-table array turns one record into one document per row, so
                    // a record with three detail rows is counted three times and any main-record
                    // value summed alongside is added three times. Records with an empty or
                    // missing array are kept once.
                    dbObjects.add(new Document("$unwind", new Document("path", "$" + sourceCode)
                            .append("preserveNullAndEmptyArrays", true))
                    );
                    projection.append(fieldName, "$" + sourceCode + "." + fieldName);
                } else if ("checkbox".equalsIgnoreCase(widgetType)) {
                    // Unwinding a multi-select value puts a record into every option it selected:
                    // a record holding [a, b] contributes once to group a and once to group b, so
                    // group totals can add up to more than the number of records.
                    dbObjects.add(new Document("$unwind", new Document("path", "$" + fieldName)
                            .append("preserveNullAndEmptyArrays", true))
                    );
                    projection.append(fieldName, "$" + fieldName);
                } else {
                    // In table mode a date dimension name carries one extra trailing character,
                    // which is dropped to reach the stored field, so create_timeX becomes
                    // create_time; buildTablePipeline reads that stored name in its $dateToString.
                    if (jbType.equals("table")) {
                        if (fieldType.equals("date")) {//表格-日期类型格式化
                            fieldName = fieldName.substring(0, fieldName.length() - 1);
                        }
                    }
                    projection.append(fieldName, "$" + fieldName);
                }
            });
        }
        if (type != null && type.size() > 0) {
            type.stream().forEach(item -> {
                JSONObject jsonObject = JSONObject.parseObject(item.toString());
                String fieldName = jsonObject.getString("fieldName");
                String fieldType = jsonObject.getString("fieldType");
                String widgetType = jsonObject.getString("widgetType");
                // Unlike the name dimension, this unwind has no preserveNullAndEmptyArrays, so
                // records whose link finds no match leave the pipeline and every total. The alias
                // typeInfo is also used by the assistType branch below.
                if ("link-record".equalsIgnoreCase(widgetType)) {
                    String localField = jsonObject.getString("localField");
                    String sourceCode = jsonObject.getString("sourceCode");
                    dbObjects.add(new Document("$lookup", new Document("from", sourceCode)
                            .append("localField", localField)
                            .append("foreignField", "_id")
                            .append("as", "typeInfo")));
                    dbObjects.add(new Document("$unwind", "$typeInfo"));
                    projection.append(fieldName, "$typeInfo." + fieldName);
                } else if ("sub-table-design".equalsIgnoreCase(widgetType)) {
                    String sourceCode = jsonObject.getString("sourceCode");
                    dbObjects.add(new Document("$unwind", new Document("path", "$" + sourceCode)
                            .append("preserveNullAndEmptyArrays", true))
                    );
                    projection.append(fieldName, "$" + sourceCode + "." + fieldName);
                } else if ("checkbox".equalsIgnoreCase(widgetType)) {
                    dbObjects.add(new Document("$unwind", new Document("path", "$" + fieldName)
                            .append("preserveNullAndEmptyArrays", true))
                    );
                    projection.append(fieldName, "$" + fieldName);
                } else {
                    if (jbType.equals("table")) {
                        if (fieldType.equals("date")) {//表格-日期类型格式化
                            fieldName = fieldName.substring(0, fieldName.length() - 1);
                        }
                    }
                    projection.append(fieldName, "$" + fieldName);
                }
            });
        }
        // Only the first assistType entry is used, and table-mode date trimming does not apply to
        // it.
        if (assistType != null && assistType.size() > 0) {
            String fieldName = assistType.getJSONObject(0).getString("fieldName");
            String widgetType = assistType.getJSONObject(0).getString("widgetType");
            if ("link-record".equalsIgnoreCase(widgetType)) {
                String localField = assistType.getJSONObject(0).getString("localField");
                String sourceCode = assistType.getJSONObject(0).getString("sourceCode");
                dbObjects.add(new Document("$lookup", new Document("from", sourceCode)
                        .append("localField", localField)
                        .append("foreignField", "_id")
                        .append("as", "typeInfo")));
                dbObjects.add(new Document("$unwind", "$typeInfo"));
                projection.append(fieldName, "$typeInfo." + fieldName);
            } else if ("sub-table-design".equalsIgnoreCase(widgetType)) {
                String sourceCode = assistType.getJSONObject(0).getString("sourceCode");
                dbObjects.add(new Document("$unwind", new Document("path", "$" + sourceCode)
                        .append("preserveNullAndEmptyArrays", true))
                );
                projection.append(fieldName, "$" + sourceCode + "." + fieldName);
            } else if ("checkbox".equalsIgnoreCase(widgetType)) {
                dbObjects.add(new Document("$unwind", new Document("path", "$" + fieldName)
                        .append("preserveNullAndEmptyArrays", true))
                );
                projection.append(fieldName, "$" + fieldName);
            } else {
                projection.append(fieldName, "$" + fieldName);
            }
        }
        // value is read without a null check, so the options must carry a value array; each
        // value's source field is added to the projection so the $group can read it after the
        // $project.
        value.forEach(i -> {
            JSONObject valueFirst = (JSONObject) JSONObject.toJSON(i);
            String fieldName = valueFirst.getString("fieldName");
            String widgetType = valueFirst.getString("widgetType");
            String countField = valueFirst.getString("groupField");
            // For calcVal entries the projection keeps the stored field of every placeholder, the
            // text before its last hyphen, because the accumulators built in buildChartPipeline
            // read those fields.
            if ("calcVal".equals(widgetType)) {
                Matcher matcher = matchPlaceholders(fieldName);
                while (matcher.find()) {
                    //fieldName-aa@total_qty@onlh_order_detail@sum -> fieldName-aa@total_qty@onlh_order_detail
                    String storedField = matcher.group(1).substring(0, matcher.group(1).lastIndexOf("-"));
                    //字段取值投影
                    projection.append(storedField, "$" + storedField);
                }
            } else if ("formula".equals(widgetType)) {
                // Formula values become Decimal128 here so that later sums work on numbers even
                // when the value is stored as text; a string that is not a number makes $toDecimal
                // raise an error and the aggregation fails.
                projection.append(fieldName, new Document("$toDecimal", "$" + fieldName));
            } else if (StringUtils.isNotBlank(countField)) {
                // A value that counts distinct groupField values projects groupField instead of
                // fieldName, since the $addToSet reads groupField.
                projection.append(countField, "$" + countField);
            } else {
                projection.append(fieldName, "$" + fieldName);
            }
        });
        // assistValue is optional; its fields are projected with the same rules as value, minus
        // the groupField case.
        if (assistValue != null && assistValue.size() > 0) {
            assistValue.forEach(i -> {
                JSONObject valueFirst = (JSONObject) JSONObject.toJSON(i);
                String fieldName = valueFirst.getString("fieldName");
                String widgetType = valueFirst.getString("widgetType");
                if ("calcVal".equals(widgetType)) {
                    Matcher matcher = matchPlaceholders(fieldName);
                    while (matcher.find()) {
                        //fieldName-aa@total_qty@onlh_order_detail@sum -> fieldName-aa@total_qty@onlh_order_detail
                        String storedField = matcher.group(1).substring(0, matcher.group(1).lastIndexOf("-"));
                        //字段取值投影
                        projection.append(storedField, "$" + storedField);
                    }
                } else if ("formula".equals(widgetType)) {
                    projection.append(fieldName, new Document("$toDecimal", "$" + fieldName));
                } else {
                    projection.append(fieldName, "$" + fieldName);
                }
            });
        }
    }

    /**
     * 时间范围筛选条件
     *
     * @param config    原样数据
     * @param dbObjects 聚合的阶段列表
     */
    private static void appendTimeRangeMatch(JSONObject config, List<Document> dbObjects, Document projectDoc) throws ParseException {
        // 时间范围  $match：{gte、lte}
        Map<String, Object> map = extractTimeRange(config);
        // The bounds are parsed by DateUtils.parseDate with the pattern yyyy-MM-dd HH:mm:ss and
        // compared as millisecond numbers, so only documents whose time field stores epoch
        // milliseconds can match; both ends are inclusive. The field is also added to projection
        // so the later $project keeps it.
        if (map.size() > 0) {
            // filter.field must be present whenever a range is given: extractTimeRange stores a
            // missing field as null, and toString on it throws NullPointerException.
            String field = map.get("timeField").toString();
            Object beginValue = map.get("timeBegin");
            Object endValue = map.get("timeEnd");
            Date beginDate = DateUtils.parseDate(beginValue.toString(), "yyyy-MM-dd HH:mm:ss");
            Date endDate = DateUtils.parseDate(endValue.toString(), "yyyy-MM-dd HH:mm:ss");
            dbObjects.add(new Document("$match", new Document(field, new Document("$gte", beginDate.getTime()).append("$lte", endDate.getTime()))));
            projectDoc.append(field, "$" + field);
        }
    }

    /**
     * 解析时间范围
     *
     * @param config 原样数据
     * @return
     */
    public static Map<String, Object> extractTimeRange(JSONObject config) {
        // Returns timeField, timeBegin and timeEnd when filter.range is non-empty, and an empty
        // map otherwise. A non-empty range needs at least two entries.
        Map<String, Object> map = new HashMap<>(5);
        // A missing filter object or an empty range gives an empty map, which tells
        // appendTimeRangeMatch to add no stage; only the first two range entries are read and any
        // others are ignored.
        JSONObject filter = config.getJSONObject("filter");
        JSONArray range = filter == null ? null : filter.getJSONArray("range");
        if (range != null && range.size() > 0) {
            map.put("timeField", filter.getString("field"));
            map.put("timeBegin", range.getString(0));
            map.put("timeEnd", range.getString(1));
        }
        return map;
    }

    /**
     * 筛选条件
     *
     * @param config             原样数据
     * @param sub                筛选条件对象
     * @param dbObjects          聚合的阶段列表
     * @param vo
     * @param isAggregationForms
     */
    private static void appendFilterMatches(JSONObject config, Document sub, List<Document> dbObjects, OnlDragLoginUserVo vo, Boolean isAggregationForms) {
        LicenceGate.isLicensed();
        JSONObject filter = config.getJSONObject("filter");
        if (filter != null) {
            // mode gets a dollar sign and becomes the logical operator, so "and" joins all
            // conditions with $and and "or" with $or; the combined list is stored under that key
            // in sub.
            String mode = "$" + filter.getString("mode");
            JSONArray fields = filter.getJSONArray("fields");
            // 字典值快速筛选字段集合
            List dictList = vo.getAggregationDictFields();
            // An absent or empty fields array leaves sub untouched, so the caller adds no $match.
            // Fields named in dictList are matched through their <field>_dictVal companion in the
            // plain in-branch below.
            if (fields != null && fields.size() > 0) {
                List filters = new ArrayList<>(5);
                Document conversionDocument = new Document();
                //处理筛选项
                fields.forEach(filState -> {
                    JSONObject filObject = (JSONObject) JSONObject.toJSON(filState);
                    String field = filObject.getString("field");
                    String fieldType = filObject.getString("type");
                    String value_dictText = filObject.getString("code");
                    String expression = filObject.getString("expression");
                    Object value = filObject.get("value");
                    // The operator text picks the branch, tested in this order: $exists variants,
                    // like variants, anything containing "in", anything containing "between", then
                    // date fields, then a plain comparison; the first test that passes wins.
                    String operator = ConditionOperator.findExpressionByName(expression);
                    //widgetType
                    String wType = filObject.getString("wType");
                    // wType must be present on every filter entry. Formula fields get an
                    // $addFields conversion to Decimal128 because $match compares BSON types: a
                    // number stored as the string "12" does not satisfy a numeric $gt of 10, while
                    // the converted decimal does.
                    if (wType.equalsIgnoreCase("formula")) {//公式
                        if (conversionDocument.isEmpty()) {
                            conversionDocument.put(field, new Document("$toDecimal", "$" + field));
                        } else {
                            conversionDocument.append(field, new Document("$toDecimal", "$" + field));
                        }
                    }
                    // The operator text ends in _true or _false after an underscore. For _true
                    // every test uses $ne and they are joined with $and, so a field passes only if
                    // it exists and is not "", null or an empty array; for _false the tests use
                    // $eq joined with $or, so any of those states passes. The code field is tested
                    // instead of field when code is set.
                    if (operator.startsWith("$exists")) {
                        String[] s = operator.split("_");
                        String v = Boolean.valueOf(s[1]) ? "$and" : "$or";
                        String o = Boolean.valueOf(s[1]) ? ConditionOperator.common_ne.getExpression() : ConditionOperator.common_eq.getExpression();
                        String f = StringUtils.isNotBlank(value_dictText) ? value_dictText : field;
                        List l = Arrays.asList(
                                new Document(f, new Document(o, "")),
                                new Document(f, new Document(o, new BsonNull())),
                                new Document(f, new Document(o, Arrays.asList())),
                                new Document(f, new Document("$exists", Boolean.valueOf(s[1])))
                        );
                        filters.add(new Document(v, l));
                    } else {
                        if (operator.startsWith("like")) {
                            Document condition;
                            // Begins-with and ends-with patterns are anchored and case-sensitive;
                            // the contains case is a Java Pattern with CASE_INSENSITIVE, which the
                            // driver sends as a regex with the i option. escapeRegex makes the
                            // value literal, so "a.b" matches only a real dot.
                            if (operator.contains("begin")) {
                                condition = new Document(field, new Document("$regex", "^" + escapeRegex(value)));
                            } else if (operator.contains("end")) {
                                condition = new Document(field, new Document("$regex", escapeRegex(value) + "$"));
                            } else {
                                Pattern pattern = Pattern.compile(".*" + escapeRegex(value) + ".*", Pattern.CASE_INSENSITIVE);
                                condition = new Document(field, pattern);
                            }
                            filters.add(condition);
                        } else if (operator.contains("in")) {
                            // For dictionary-coded fields the value is a JSON array and each
                            // element becomes an equality test on the code field, joined with $or,
                            // so a record matches if it holds any selected value; equality with an
                            // array field also matches when any element is equal. ["1","2"] on
                            // code status gives {$or: [{status: "1"}, {status: "2"}]}. Aggregation
                            // forms keep these codes under <code>_dictVal.
                            if (StringUtils.isNotBlank(value_dictText)) {
                                JSONArray va = JSONArray.parseArray(value.toString());
                                //聚合表单的多选字段筛选使用_dictVal字段
                                if (Boolean.TRUE.equals(isAggregationForms)) {
                                    value_dictText = value_dictText + "_dictVal";
                                }
                                List langArr = new ArrayList();
                                String finalValue_dictText = value_dictText;
                                va.forEach(v -> {
                                    langArr.add(new Document(finalValue_dictText, v));
                                });
                                Document condition = new Document("$or", langArr);
                                filters.add(condition);
                            } else if (Arrays.asList(DragConstants.AREA_LINKAGE_TYPES).contains(wType) && oConvertUtils.isNotEmpty(value)) {
                                String[] s = value.toString().split(",");
                                JSONArray va = new JSONArray(Arrays.asList(s));
                                Document condition = new Document(field, new Document(operator, va));
                                filters.add(condition);
                            } else {
                                // The text SYSTEM_VARIABLE__SYS_USER_CODE inside the value is
                                // replaced by the logged-in user's username before the text is
                                // parsed as a JSON array, so one saved filter selects different
                                // records for each user. An empty array adds no condition at all.
                                String v = value.toString();
                                if (v.contains("SYSTEM_VARIABLE__SYS_USER_CODE")) {
                                    v = v.replace("SYSTEM_VARIABLE__SYS_USER_CODE", vo.getUsername());
                                }
                                JSONArray va = JSONArray.parseArray(v);
                                if (va.size() > 0) {
                                    // Fields in the dictionary field list are filtered on their
                                    // <field>_dictVal companion instead of the field itself.
                                    if (!CollectionUtils.isEmpty(dictList) && dictList.contains(field)) {
                                        Document condition = new Document(field + "_dictVal", new Document(operator, va));
                                        filters.add(condition);
                                    } else {
                                        Document condition = new Document(field, new Document(operator, va));
                                        filters.add(condition);
                                    }
                                }
                            }
                        } else if (operator.contains("between")) {
                            // Date bounds are parsed by parseToEpochMillis in the JVM's default
                            // zone; other types are compared as sent. Only the exact operator
                            // "between" keeps the inclusive range; any other operator containing
                            // between keeps values below begin or above end. A date entry must
                            // carry both begin and end, since toString is called on each.
                            Object begin = filObject.get("begin");
                            Object end = filObject.get("end");
                            if ("date".equalsIgnoreCase(fieldType)) {
                                begin = parseToEpochMillis(begin.toString());
                                end = parseToEpochMillis(end.toString());
                            }
                            if ("between".equals(operator)) {//在范围内
                                Document condition = new Document(field, new Document("$gte", begin).append("$lte", end));
                                filters.add(condition);
                            } else {
                                Document condition = new Document("$or", Arrays.asList(new Document(field, new Document("$lt", begin)), new Document(field, new Document("$gt", end))));
                                filters.add(condition);
                            }
                        } else if ("date".equalsIgnoreCase(fieldType)) {
                            // For dates with other operators the expression name, not the operator
                            // text, chooses the shape. eq keeps values within begin and end
                            // inclusive; ne keeps values outside that span plus empty strings and
                            // nulls, so records without a date are included. The gt family
                            // compares with end and the lt family with begin, both parsed by
                            // DateUtils.str2Date; anything else compares the single value.
                            String begin = filObject.getString("begin");
                            String end = filObject.getString("end");
                            Document condition = null;
                            try {
                                //在范围内
                                if (expression.contains("eq")) {
                                    Document inRange = new Document("$gte", parseToEpochMillis(begin)).append("$lte", parseToEpochMillis(end));
                                    condition = new Document(field, inRange);
                                } else if (expression.contains("ne")) {
                                    Document beforeBegin = new Document("$lt", parseToEpochMillis(begin));
                                    Document afterEnd = new Document("$gt", parseToEpochMillis(end));
                                    Document emptyValue = new Document(field, new Document("$eq", ""));
                                    Document nullValue = new Document(field, new Document("$eq", new BsonNull()));
                                    condition = new Document("$or", Arrays.asList(
                                            new Document(field, beforeBegin),
                                            new Document(field, afterEnd),
                                            emptyValue,
                                            nullValue
                                    ));
                                } else if (expression.contains("gt") || expression.contains("gte")) {
                                    long time = DateUtils.str2Date(end, DateUtils.datetimeFormat.get()).getTime();
                                    condition = new Document(field, new Document(operator, time));
                                } else if (expression.contains("lt") || expression.contains("lt")) {
                                    long time = DateUtils.str2Date(begin, DateUtils.datetimeFormat.get()).getTime();
                                    condition = new Document(field, new Document(operator, time));
                                } else {
                                    value = DateUtils.str2Date(value.toString(), DateUtils.datetimeFormat.get()).getTime();
                                    condition = new Document(field, new Document(operator, value));
                                }
                                filters.add(condition);
                            } catch (Exception e) {
                                // A parse failure is printed and this condition is left out, so
                                // the remaining filters still apply and the bad date simply does
                                // not narrow the results.
                                e.printStackTrace();
                            }
                        } else {
                            //多选转字典值用value_dictText
                            if (StringUtils.isNotBlank(value_dictText)) {
                                // A dictionary-coded field outside the in-branch is matched with
                                // $all, so every selected code must be present, unlike the
                                // in-branch where any one is enough; [a, b] matches a record
                                // holding [a, b, c] but not one holding [a].
                                JSONArray va = JSONArray.parseArray(value.toString());
                                if (Boolean.TRUE.equals(isAggregationForms)) {
                                    value_dictText = value_dictText + "_dictVal";
                                }
                                Document condition = new Document(value_dictText, new Document("$all", va));
                                filters.add(condition);
                            } else {
                                // Every remaining operator is applied to the raw value without
                                // conversion, so the value's JSON type has to match the stored
                                // type.
                                Document condition = new Document(field, new Document(operator, value));
                                filters.add(condition);
                            }
                        }
                    }
                });
                // The conversion stage is appended during this call, before the caller adds the
                // $match built from sub, so the match sees the converted values.
                if (!conversionDocument.isEmpty()) {
                    dbObjects.add(new Document("$addFields", conversionDocument));
                }
                // 放入 sub 对象
                sub.put(mode, filters);
            }
        }
    }


    /**
     * Builds the stage list for table widgets. The steps before grouping match buildChartPipeline,
     * except that projections use table mode; after them it groups by every name and type entry at
     * once, formats date keys, adds a $group only when value entries exist, and sorts by all name
     * fields followed by the configured sort. Without value entries the rows leave ungrouped,
     * carrying only the projected fields.
     */
    public static List<Document> buildTablePipeline(JSONObject config, JSONObject defaultOptions, OnlDragLoginUserVo vo) throws ParseException {
        LicenceGate.isLicensed();
        // name and type must be present, since both are concatenated below and name drives the
        // sort; value may be missing, in which case no $group is built.
        JSONArray name = defaultOptions.getJSONArray("name");
        JSONArray value = defaultOptions.getJSONArray("value");
        JSONArray type = defaultOptions.getJSONArray("type");
        List<Document> dbObjects = new ArrayList<>(3);
        //聚合表单不需要加del_flag条件
        Boolean isAggregation = defaultOptions.getBoolean("isAggregation");
        if (isAggregation == null || !isAggregation) {
            dbObjects.add(new Document("$match", new Document("del_flag", new Document("$eq", DragConstants.DEL_FLAG_NORMAL))));
        }
        Document projection = new Document();
        Document filterMatch = new Document();
        //时间范围、筛选条件
        if (isAggregation == null || !isAggregation) {
            appendTimeRangeMatch(config, dbObjects, projection);
        }
        appendFilterMatches(config, filterMatch, dbObjects, vo, isAggregation);
        if (!filterMatch.isEmpty()) {
            dbObjects.add(new Document("$match", filterMatch));
        }
        if (isAggregation == null || !isAggregation) {
            // Table mode trims the one-character suffix from date names, so the projection keeps
            // the stored date field that the $dateToString below reads.
            appendFieldProjections(defaultOptions, dbObjects, projection, "table");
        }
        if (!projection.isEmpty()) {
            dbObjects.add(new Document("$project", projection));
        }
        Document _id = new Document();
        // Unlike the chart builder, every name and type entry becomes a grouping key, names first,
        // so the table shows one row per distinct combination of all of them.
        JSONArray nameType = new JSONArray();
        nameType.addAll(name);
        nameType.addAll(type);
        if (nameType.size() > 0) {
            Document emptyDateMatch = new Document();
            nameType.forEach(filState -> {
                JSONObject filObject = (JSONObject) JSONObject.toJSON(filState);
                String f = filObject.getString("fieldName");
                // The last character of a date name selects the format for
                // TimeFormat.getFormatByType unless customDateType overrides it, and the rest of
                // the name is the stored field: create_timeX gives stored field create_time and
                // format key X. The _id key keeps the suffixed name, so one stored date can appear
                // at two granularities under two names.
                if ("date".equalsIgnoreCase(filObject.getString("fieldType"))) {
                    String fn = f.substring(f.length() - 1);
                    if (StringUtils.isNotBlank(filObject.getString("customDateType"))) {
                        fn = filObject.getString("customDateType");
                    }
                    String real_f = f.substring(0, f.length() - 1);
                    //表格中的日期字段名带有一位后缀，实际字段需要去掉最后一位
                    _id.append(f, new Document(
                            "$dateToString",
                            new Document("format", TimeFormat.getFormatByType(fn))
                                    .append("date", new Document(
                                            "$add", Arrays.asList(
                                            new Date(0L),
                                            "$" + real_f,
                                            28800000L)
                                    ))
                    )
                    );
                    // All date guards go into one $match, whose keys are combined with AND, so a
                    // row is dropped when any of its date dimensions holds the empty string.
                    Document notEmpty = new Document(ConditionOperator.common_ne.getExpression(), "");
                    if (emptyDateMatch.isEmpty()) {
                        emptyDateMatch.put(real_f, notEmpty);
                    } else {
                        emptyDateMatch.append(real_f, notEmpty);
                    }
                } else {
                    _id.append(f, "$" + f);
                }
            });
            if (!emptyDateMatch.isEmpty()) {
                dbObjects.add(new Document("$match", emptyDateMatch));
            }
        }
        // With no value entries this block adds nothing and the _id built above goes unused; the
        // rows keep their projected shape, which is why the sort below then uses bare field names.
        if (value != null && value.size() > 0) {
            // 分组：$group
            Document groupStage = new Document("_id", _id);
            value.forEach(i -> {
                JSONObject valueFirst = (JSONObject) JSONObject.toJSON(i);
                String fieldName = valueFirst.getString("fieldName");
                String fieldType = valueFirst.getString("fieldType");
                String widgetType = valueFirst.getString("widgetType");
                if ("calcVal".equals(widgetType)) {
                    Matcher matcher = matchPlaceholders(fieldName);
                    while (matcher.find()) {
                        //小计表单-字段-函数 fieldName-aa@total_qty@onlh_order_detail@sum
                        String placeholder = matcher.group(1);
                        //fieldName-aa@total_qty@onlh_order_detail@sum -> fieldName-aa@total_qty@onlh_order_detail
                        String storedField = matcher.group(1).substring(0, matcher.group(1).lastIndexOf("-"));
                        //fieldName-aa@total_qty@onlh_order_detail@sum -> sum
                        String functionType = matcher.group(1).substring(matcher.group(1).lastIndexOf("-") + 1);
                        Document sub = null;
                        if (fieldType.equals("count")) {
                            sub = new Document("$count", new Document());
                        } else {
                            String funName = AggregateType.getValueByType(functionType);
                            if ("formula".equalsIgnoreCase(widgetType)) {//公式
                                sub = new Document("$" + funName, new Document("$toDouble", "$" + storedField));
                            } else {
                                sub = new Document("$" + funName, "$" + storedField);
                            }
                        }
                        groupStage.append(placeholder, sub);
                    }
                } else {
                    Document sub = null;
                    if (fieldType.equals("count")) {
                        sub = new Document("$count", new Document());
                    } else {
                        if ("formula".equalsIgnoreCase(widgetType)) {//公式
                            sub = new Document("$sum", new Document("$toDouble", "$" + fieldName));
                        } else {
                            sub = new Document("$sum", "$" + fieldName);
                        }
                    }
                    groupStage.append(fieldName, sub);
                }
            });
            dbObjects.add(new Document("$group", groupStage));
        }
        /******** 排序部分 ********/
        JSONObject sorts = config.getJSONObject("sorts");
        Document sortDoc = null;
        // At least one name entry is needed, because sortDoc is created on the first name and
        // extended for the rest, each ascending; after a $group the keys live inside _id, so they
        // get the _id. prefix.
        for (int i = 0; i < name.size(); i++) {
            String keyName = name.getJSONObject(i).getString("fieldName");
            if (value != null && value.size() > 0) {
                keyName = "_id." + keyName;
            }
            if (i == 0) {
                sortDoc = new Document(keyName, 1);
            } else {
                sortDoc.append(keyName, 1);
            }
        }
        // The configured sort is appended after the name keys, so it only breaks ties between rows
        // with equal name values. If it names a field that is already a key, Document keeps that
        // key's position and only changes its direction.
        if (sorts != null && sorts.size() > 0) {
            String sortName = sorts.getString("name");
            String sortType = sorts.getString("type");
            String sortOrder = sorts.getString("order");
            //sortType为2时按小计字段排序
            sortDoc.append("2".equalsIgnoreCase(sortType) ? sortName : "_id." + sortName, "ASC".equalsIgnoreCase(sortOrder) ? 1 : -1);
        }
        dbObjects.add(new Document("$sort", sortDoc));
        return dbObjects;
    }

    /**
     * Builds a lookup-based pipeline that joins each related form to the main form, the first
     * entry of formList, and returns the stages under dbObjects along with tableName,
     * formulaFields, allFields, aggregationDictFields and linkRecordFields. Related forms arrive
     * as table_<form> arrays, are narrowed by $filter, and are reduced to first-element, sum, avg,
     * max and min values before two rounds of $group: the first gathers statistics per
     * header-field combination, the second collects each calculated field into a set. Each stage
     * reads names the previous one produced, so their order matters.
     */
    public static Map<String, Object> buildJoinPipelines(OnlDragTableRelationVo tableRelationVo, List<Map<String, Object>> dictListMap) {
        Map<String, Object> result = new HashMap<>(2);
        /******** 左连接map集合 ********/
        List<AggregationOperation> lookupList = new ArrayList<>(3);
        // relationForms must hold formList and fieldList; relationMode defaults to left, and only
        // inner changes the behaviour below.
        Map RelationVos = tableRelationVo.getRelationForms();
        //关系类型
        String relationMode = RelationVos.getOrDefault("relationMode", "left").toString();
        //表单列表
        JSONArray formList = JSONArray.parseArray(JSON.toJSONString(RelationVos.get("formList")));
        //字段关联列表
        JSONArray fieldList = JSONArray.parseArray(JSON.toJSONString(RelationVos.get("fieldList")));
        //自选字段列表
        List headerFields = tableRelationVo.getHeaderFields();
        //计算字段列表
        List calculateFields = tableRelationVo.getCalculateFields();
        //筛选条件列表
        List conditionList = tableRelationVo.getFilterCondition();
        //主表单为formList集合的第一位
        JSONObject mainTable = JSONObject.parseObject(JSON.toJSONString(formList.get(0)));
        String mainValue = mainTable.getString("value");
        result.put("tableName", mainValue);
        List<String> fList = new ArrayList<>();//投影字段集合
        List<String> linkRecordSortList = new ArrayList<>();//需要展开和排序的非关联记录字段
        List<String> sort_public_group = new ArrayList<>();//group分组字段集合
        List<String> calcList = new ArrayList<>();//主表计算字段集合
        List<String> statFields = new ArrayList<>();//需要统计的计算字段
        List<String> project_group = new ArrayList<>();//计算投影的字段或表达式
        List<String> project_id = new ArrayList<>();//计算投影的字段名
        List<String> lookupTables = new ArrayList<>();//表名列表
        List<String> formulaFields = new ArrayList<>();//计算字段分组后的字段名
        List<String> linkRecordList = new ArrayList<>();//关联记录字段列表
        // Each header value is split on the hyphen and its first part is the stored field, so
        // "status-abc" yields status. Every header field is projected, used as a grouping key and
        // listed for the final projection; names containing link_record are kept apart for title
        // lookups, and the rest are unwound and sorted at the end.
        headerFields.stream().forEach(item -> {
            JSONObject itemJB = JSONObject.parseObject(JSON.toJSONString(item));
            String[] fieldVal = itemJB.getString("value").split("-");
            fList.add(fieldVal[0]);
            project_group.add(fieldVal[0]);
            project_id.add(fieldVal[0]);
            if (!fieldVal[0].contains("link_record")) {
                linkRecordSortList.add(fieldVal[0]);
            } else {
                linkRecordList.add(fieldVal[0]);
            }
            sort_public_group.add(fieldVal[0]);
        });
        // Each $...$ placeholder is split on @: part 1 is the field, part 2 the form, and part 0
        // is unused. A main-form field keeps its plain name and is marked in calcList; a related
        // field is addressed through its lookup alias, so x@amount@items becomes
        // table_items.amount. A name that is already a header or was seen before is not added to
        // statFields again.
        calculateFields.stream().forEach(item -> {
            JSONObject itemJB = JSONObject.parseObject(JSON.toJSONString(item));
            String fieldVal = itemJB.getString("formulas");
            //匹配目标格式$[field@表单][subtotal@表单]
            Matcher matcher = Pattern.compile("\\$(.*?)\\$").matcher(fieldVal);
            while (matcher.find()) {
                String val = matcher.group(1);
                String[] valueParts = val.split("@");
                String filed = valueParts[1];
                String fTable = valueParts[2];
                String fTableFiled = "table_" + fTable + "." + filed;
                //主表单去掉表单名
                if (mainValue.equals(fTable)) {
                    fTableFiled = filed;
                    calcList.add(filed);
                }
                if (!fList.contains(fTableFiled)) {
                    fList.add(fTableFiled);
                    statFields.add(fTableFiled);
                }
            }
        });
        String mainTableJB = mainValue;
        /******** 左连接 ********/
        lookupList.add(Aggregation.match(Criteria.where("del_flag").is(DragConstants.DEL_FLAG_NORMAL)));
        // Only the first fieldList row creates lookups: for each form key other than the main form
        // and id, the main-form field named in that row is matched against the related form's
        // field, and the matches land in table_<form>. Later rows add no lookups; they become
        // extra equality tests in the $filter below.
        for (int i = 0; i < fieldList.size(); i++) {
            JSONObject fieldItem = fieldList.getJSONObject(i);
            for (String key : fieldItem.keySet()) {
                if (key.equals(mainValue) || "id".equals(key)) {
                    continue;
                }
                String fromTable = fieldItem.getString(mainValue);//主表字段名
                String fromTableFiled = fieldItem.getString(key);//子表字段
                if (i == 0) {
                    lookupList.add(Aggregation.lookup(key, fromTable, fromTableFiled, "table_" + key));
                    lookupTables.add("table_" + key);
                }
            }
        }
        //子表关联筛选
        for (int i = 1; i < formList.size(); i++) {
            // For every related form the joined array is narrowed in place by $filter. Each item
            // must satisfy all of: equality for every fieldList row from the second on, del_flag
            // equal to the normal value, and each filter condition of that form built by
            // buildExpressionFilter. A second row {orders: code, items: ref} adds {$eq:
            // ["$$item.ref", "$code"]}.
            JSONObject formObj = formList.getJSONObject(i);
            String formVal = formObj.getString("value");
            List<Document> statList = new ArrayList<>();
            for (int j = 1; j < fieldList.size(); j++) {
                JSONObject fieldItem = fieldList.getJSONObject(j);
                String localField = fieldItem.getString(mainValue);//主表字段
                String foreignField = fieldItem.getString(formVal);//子表字段
                List<String> condition = new ArrayList<>();
                condition.add("$$item." + foreignField);
                condition.add("$" + localField);
                statList.add(new Document("$eq", condition));
            }
            //补充del_flag条件
            statList.add(new Document("$eq", Arrays.asList("$$item.del_flag", DragConstants.DEL_FLAG_NORMAL)));
            // Conditions are picked by their form value, and an entry without a value key names
            // its field under field. A rule buildExpressionFilter does not handle returns null and
            // is skipped. Checked exceptions are wrapped in RuntimeException because the forEach
            // lambda cannot throw IOException.
            if (!CollectionUtils.isEmpty(conditionList)) {
                ((List) conditionList.stream().filter(item -> JSONObject.parseObject(JSON.toJSONString(item)).getJSONObject("form").getString("value").equals(formVal)).collect(Collectors.toList())).forEach(mainConditionItem -> {
                    JSONObject mainObj = JSONObject.parseObject(JSON.toJSONString(mainConditionItem));
                    Object conditionFieldKey = mainObj.get("value");
                    if (!mainObj.containsKey("value")) {
                        conditionFieldKey = mainObj.getString("field");
                    }
                    String ruleType = mainObj.getString("rule");
                    Object ruleValue = mainObj.get("val");
                    String conditionField = conditionFieldKey.toString();
                    try {
                        Document exprFilter = AggregationPipelineBuilder.buildExpressionFilter(conditionField, ruleValue, ruleType);
                        if (exprFilter != null) {
                            statList.add(exprFilter);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            }
            lookupList.add((AggregationOperation) operation -> new Document("$addFields",
                    new Document("table_" + formVal,
                            new Document("$filter",
                                    new Document("input", "$table_" + formVal)
                                            .append("as", "item")
                                            .append("cond", new Document("$and", statList))
                            ))
            ));
        }
        // logAggregation is handed the main form name and an Aggregation of the stages assembled
        // so far; it is called again after each later section with the longer list.
        TableMetaSql.logAggregation(mainTableJB, Aggregation.newAggregation(lookupList));
        //主表单筛选
        if (!CollectionUtils.isEmpty(conditionList)) {
            // Main-form conditions are combined into one Criteria, where each rule adds its own
            // field key, and added as a $match after the lookups and filters. Other forms add
            // nothing in this loop; their conditions already went into the $filter above.
            formList.stream().forEach(form -> {
                JSONObject formObj = JSONObject.parseObject(JSON.toJSONString(form));
                String formVal = formObj.getString("value");
                List formConditions = (List) conditionList.stream().filter(item -> JSONObject.parseObject(JSON.toJSONString(item)).getJSONObject("form").getString("value").equals(formVal)).collect(Collectors.toList());
                if (formVal.equalsIgnoreCase(mainValue)) {
                    Criteria criteria = new Criteria();
                    formConditions.forEach(mainConditionItem -> {
                        JSONObject mainObj = JSONObject.parseObject(JSON.toJSONString(mainConditionItem));
                        Object conditionFieldKey = mainObj.get("value");
                        if (!mainObj.containsKey("value")) {
                            conditionFieldKey = mainObj.getString("field");
                        }
                        String ruleType = mainObj.getString("rule");
                        Object ruleValue = mainObj.get("val");
                        String conditionField = conditionFieldKey.toString();
                        try {
                            AggregationPipelineBuilder.applyCriteria(criteria, conditionField, ruleValue, ruleType);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                    if (formConditions.size() > 0) {
                        lookupList.add(Aggregation.match(criteria));
                    }
                }
            });
        }
        //内连接：关联子表为空的数据不保留
        if ("inner".equalsIgnoreCase(relationMode)) {
            // Inner mode keeps only main records whose every joined array is non-empty. This match
            // runs after the $filter stages, so a related record removed by its form's filter can
            // also remove the main record.
            Criteria criteria = new Criteria();
            for (int i = 0; i < lookupTables.size(); i++) {
                criteria.and(lookupTables.get(i)).ne(Collections.emptyList());
            }
            lookupList.add(Aggregation.match(criteria));
        }
        /******* 处理自选字段 ********/
        ProjectionOperation lookupProjectBuilder = Aggregation.project();
        // Header fields and main-form statistic fields are included as they are. A related field
        // such as table_items.qty resolves to an array of values, so it is flattened with a double
        // underscore: table_items__qty takes the first element or 0, and sum_, avg_, max_ and min_
        // take the aggregate over the array, or 0 when the joined array is empty. For qty values 2
        // and 5 these are 2, 7, 3.5, 5 and 2.
        for (String k : fList) {
            //子表字段取数组第一个元素
            if (k.startsWith("table_") && k.contains(".")) {
                String[] kArray = k.split("\\.");
                lookupProjectBuilder = lookupProjectBuilder.and(context -> new Document("$ifNull",
                        Arrays.asList(
                                new Document(
                                        "$arrayElemAt",
                                        Arrays.asList("$" + k, 0)),
                                0
                        )
                )).as(kArray[0] + "__" + kArray[1]).and(
                        conditionalAggregate(kArray, "$sum", k)
                ).as("sum_" + kArray[0] + "__" + kArray[1]
                ).and(
                        conditionalAggregate(kArray, "$avg", k)
                ).as("avg_" + kArray[0] + "__" + kArray[1]
                ).and(
                        conditionalAggregate(kArray, "$max", k)
                ).as("max_" + kArray[0] + "__" + kArray[1]
                ).and(
                        conditionalAggregate(kArray, "$min", k)
                ).as("min_" + kArray[0] + "__" + kArray[1]
                );
            } else {
                lookupProjectBuilder = lookupProjectBuilder.andInclude(k);
            }
        }
        lookupList.add(lookupProjectBuilder);
        TableMetaSql.logAggregation(mainTableJB, Aggregation.newAggregation(lookupList));
        /******** 分组阶段 ********/
        GroupOperation groupOperation = Aggregation.group(sort_public_group.stream().toArray(String[]::new)).count().as("count");
        // The first $group keys on all header fields and counts rows. A main-form field keeps its
        // max as the field itself plus count, sum, max, min and avg. A related field aggregates
        // the per-row values from the projection: max of the first element, avg of the per-row
        // sums stored as sum_, max of max_, min of min_ and avg of avg_, so two rows with per-row
        // sums 7 and 3 give sum_ 5.
        for (String k : statFields) {
            if (calcList.contains(k)) {
                groupOperation = groupOperation.max(k).as(k).count().as("count_" + k).sum(k).as("sum_" + k).max(k).as("max_" + k).min(k).as("min_" + k).avg(k).as("avg_" + k);
            } else {
                String[] ks = k.split("\\.");
                k = ks[0] + "__" + ks[1];
                groupOperation = groupOperation.max(k).as(k).count().as("count_" + k).avg("sum_" + k).as("sum_" + k).max("max_" + k).as("max_" + k).min("min_" + k).as("min_" + k).avg("avg_" + k).as("avg_" + k);
            }
        }
        lookupList.add(groupOperation);
        /******** 分组后投影阶段 ********/
        ProjectionOperation projectBuilder = Aggregation.project();
        //分组后重新构造投影，转换group分组新值为 _id.** 的值
        for (String k : sort_public_group) {
            // $group puts its key in _id: with one header field _id is the value itself and is
            // renamed back to that field; with several it is a subdocument and each part is
            // included as _id.<field>. Statistic outputs are kept, and the field itself becomes 0
            // when the group has no value.
            if (sort_public_group.size() == 1) {
                projectBuilder = projectBuilder.and("_id").as(k);
            } else {
                projectBuilder = projectBuilder.andInclude("_id." + k);
            }
        }
        for (String k : statFields) {
            String[] includes;
            if (calcList.contains(k)) {
                includes = new String[]{"sum_" + k, "max_" + k, "min_" + k, "avg_" + k, "count", "count_" + k};
            } else {
                String[] ks = k.split("\\.");
                k = ks[0] + "__" + ks[1];
                includes = new String[]{"sum_" + k, "max_" + k, "min_" + k, "avg_" + k, "count", "count_" + k};
            }
            projectBuilder = projectBuilder.andInclude(includes).and(ConditionalOperators.ifNull(k).then(0)).as(k);
        }
        lookupList.add(projectBuilder);
        //处理计算字段
        List<String> flds = new ArrayList<>(2);
        Map<String, String> calcFieldNames = new HashMap<>(2);
        // flds keeps calculated-field ids in order and calcFieldNames maps each id to its stripped
        // name. A formula containing any of + - * / is treated as an expression; otherwise each
        // placeholder is projected on its own under the field's id.
        for (int i = 0; i < calculateFields.size(); i++) {
            JSONObject fullFormulaItem = JSONObject.parseObject(JSON.toJSONString(calculateFields.get(i)));
            String id = fullFormulaItem.getString("id");
            String newField = fullFormulaItem.getString("name");
            String formulaItem = fullFormulaItem.getString("formulas");
            flds.add(id);
            calcFieldNames.put(id, stripNonAlnum(newField));
            Boolean complexExpressions = Pattern.compile("[+\\-*/]").matcher(formulaItem).find();
            if (!complexExpressions) {
                Matcher matcher = Pattern.compile("\\$(.*?)\\$").matcher(formulaItem);
                // A placeholder with a fourth part names an aggregate:
                // AggregateType.getValueWithSuffix turns it into a prefix that is joined to the
                // field name, so the result must name one of the prefixed outputs projected after
                // the first $group. A related form's field uses the flat table_<form>__<field>
                // name.
                while (matcher.find()) {
                    String[] val = matcher.group(1).split("@");
                    String field = val[1];
                    String table = val[2];
                    if (val.length > 3) {
                        //需要加聚合函数
                        String func = AggregateType.getValueWithSuffix(val[3]);
                        String tableField = table.equalsIgnoreCase(mainValue) ? field : "table_" + table + "__" + field;
                        project_group.add(func + tableField);
                    } else {
                        project_group.add(field);
                    }
                    project_id.add(id + "#field");
                }
                // A formula without placeholders is a constant; appending +0 makes andExpression
                // parse it as arithmetic, so "5" is projected as $add of 5 and 0, which is 5.
                if (!formulaItem.contains("$")) {
                    project_group.add(formulaItem + "+0");
                    project_id.add(id + "#field");
                }
            } else {
                //自定义复杂组合计算
                Matcher matcher = Pattern.compile("\\$(.*?)\\$").matcher(formulaItem);
                // Each placeholder text is replaced by its resolved field name, dollar signs are
                // removed and every minus becomes plus minus-one times: with main form orders,
                // "$x@a@orders$-$x@b@orders$" becomes "a-b" and then "a+(-1)*b". The placeholder
                // text is passed to replaceAll as a regular expression.
                String newFormulaItem = formulaItem;
                while (matcher.find()) {
                    String[] val = matcher.group(1).split("@");
                    String field = val[1];
                    String table = val[2];
                    if (val.length > 3) {
                        //需要加聚合函数
                        String func = AggregateType.getValueWithSuffix(val[3]);
                        String tableField = table.equalsIgnoreCase(mainValue) ? field : "table_" + table + "__" + field;
                        field = func + tableField;
                    }
                    newFormulaItem = newFormulaItem.replaceAll(matcher.group(1), field);
                }
                project_group.add(newFormulaItem.replaceAll("\\$", "").replaceAll("\\-", "+(-1)*"));
                project_id.add(id + "#expression");
            }
        }
        // project_group and project_id are parallel lists, entry i of one projected under entry i
        // of the other. Plain names copy a header field; id#field and id#expression entries are
        // parsed by andExpression and stored under the calculated field's id. Pairs with a blank
        // side are skipped.
        ProjectionOperation projectionOperation = Aggregation.project();
        for (int i = 0; i < project_group.size(); i++) {
            String idItem = project_id.get(i);
            String fieldItem = project_group.get(i);
            if (StringUtils.isNotBlank(idItem) && StringUtils.isNotBlank(fieldItem)) {
                if (idItem.contains("#")) {
                    String[] fill = idItem.split("#");
                    String f = fill[0];
                    if ("expression".equals(fill[1])) {
                        //复杂计算
                        projectionOperation = projectionOperation.andExpression(fieldItem).as(f);
                    } else {
                        //单字段计算
                        projectionOperation = projectionOperation.andExpression(fieldItem).as(f);
                    }
                } else {
                    projectionOperation = projectionOperation.and(fieldItem).as(idItem);
                }
            }
        }
        lookupList.add(projectionOperation);
        TableMetaSql.logAggregation(mainTableJB, Aggregation.newAggregation(lookupList));
        //计算字段分组操作，字段名为去掉特殊字符的名称加id前5位
        GroupOperation fldGroup = Aggregation.group(sort_public_group.stream().toArray(String[]::new));
        // The second $group regroups by the header fields and collects each calculated value into
        // a set, one entry per distinct result. The output name is the stripped name plus the
        // first five id characters, so name "Total (qty)" with id abcdef12 gives Totalqtyabcde; an
        // id shorter than five characters throws StringIndexOutOfBoundsException.
        for (int i = 0; i < flds.size(); i++) {
            String id = flds.get(i).toString();
            String fName = calcFieldNames.get(id);
            fName = fName + id.substring(0, 5);
            fldGroup = fldGroup.addToSet(id).as(fName);
            calcFieldNames.put(id, fName);
            formulaFields.add(fName);
        }
        result.put("formulaFields", formulaFields);
        lookupList.add(fldGroup);
        List<String> newAddFields = new ArrayList<>(5);
        List<String> aggregationDictFields = new ArrayList<>(5);
        /*****************最后一次分组后投影 *******************/
        ProjectionOperation publicProject = Aggregation.project();
        // Each header field is restored from _id as above. A main-form field with a translation
        // entry, and every link-record field, also gets a <field>_dictVal copy taken before
        // appendTranslateSwitches or the link-record lookup overwrite the field itself.
        // newAddFields lists every output name in order for the caller.
        for (String k : sort_public_group) {
            if (sort_public_group.size() == 1) {
                publicProject = publicProject.and("_id").as(k);
            } else {
                publicProject = publicProject.andInclude("_id." + k);
            }
            //分组操作后，添加转字典值字段
            if (!CollectionUtils.isEmpty(dictListMap) && hasTranslateField(dictListMap, mainValue, k)) {
                publicProject = publicProject.and(sort_public_group.size() == 1 ? "_id" : "_id." + k).as(k + "_dictVal");
                newAddFields.add(k + "_dictVal");
                aggregationDictFields.add(k);
            }
            if (!CollectionUtils.isEmpty(linkRecordList) && linkRecordList.contains(k)) {
                publicProject = publicProject.and(sort_public_group.size() == 1 ? "_id" : "_id." + k).as(k + "_dictVal");
                newAddFields.add(k + "_dictVal");
            }
            newAddFields.add(k);
        }
        // Each calculated set is unwound, keeping empty sets, so a group whose set holds two
        // values becomes two rows; these unwinds are appended before publicProject and therefore
        // run before it.
        for (String id : flds) {
            String k = calcFieldNames.get(id);
            publicProject = publicProject.andInclude(k);
            lookupList.add(Aggregation.unwind(k, true));
            newAddFields.add(k);
        }
        lookupList.add(publicProject);
        TableMetaSql.logAggregation(mainTableJB, Aggregation.newAggregation(lookupList));
        //转字典字段操作
        if (!CollectionUtils.isEmpty(dictListMap)) {
            // Translation runs after the _dictVal copies were projected, so the field shows the
            // label while the copy keeps the stored code.
            appendTranslateSwitches(dictListMap, mainTableJB, lookupList);
        }
        result.put("allFields", newAddFields);
        result.put("aggregationDictFields", aggregationDictFields);
        result.put("linkRecordFields", linkRecordList);
        //处理关联记录组件字段的_dictVal新增字段，聚合记录时获取关联记录组件直接是获取的id
        if (!CollectionUtils.isEmpty(linkRecordList)) {
            // Link-record fields are turned from ids into title text here; their _dictVal copy
            // already holds the ids.
            appendLinkRecordLookups(linkRecordList, mainTable, lookupList);
            TableMetaSql.logAggregation(mainTableJB, Aggregation.newAggregation(lookupList));
        }
        //数组拍平和排序
        for (String field : linkRecordSortList) {
            // Non-link header fields are unwound, so an array-valued key such as a multi-select
            // gives one row per element, and the rows are then sorted ascending by all of them in
            // header order.
            lookupList.add(Aggregation.unwind(field, true));
        }
        if (!CollectionUtils.isEmpty(linkRecordSortList) && linkRecordSortList.size() > 0) {
            lookupList.add(Aggregation.sort(Sort.Direction.ASC, linkRecordSortList.stream().toArray(String[]::new)));
        }
        TableMetaSql.logAggregation(mainTableJB, Aggregation.newAggregation(lookupList));

        //分页操作
        Integer pageNum = tableRelationVo.getPageNum();
        Integer pageSize = tableRelationVo.getPageSize();
        // With pageNum set the output is a single document: total holds one count over all rows
        // and record holds the requested page. Pages start at 1, so pageNum 3 with pageSize 20
        // skips 40 rows and returns up to 20. pageSize must be set whenever pageNum is, since it
        // is unboxed.
        if (ObjectUtils.isNotEmpty(pageNum)) {
            //分页并获取总量
            FacetOperation facetOperation = Aggregation.facet(
                    Aggregation.count().as("count")
            ).as("total").and(
                    Aggregation.skip((pageNum - 1) * pageSize),
                    Aggregation.limit(pageSize)
            ).as("record");
            lookupList.add(facetOperation);
        }
        result.put("dbObjects", lookupList);
        return result;
    }

    /**
     * Replaces each link-record field with the titles of the records it points to. The form's
     * fieldOptions entry whose value equals the field must have options with titleField and
     * sourceCode, or the field is skipped. Three stages are added per field: a copy of the ids
     * into <field>_dictVal, a $lookup from sourceCode on _id into table_<sourceCode>, and a
     * $reduce that joins each title followed by a space, so titles A and B give "A B ". If a
     * joined record lacks the title field, $concat yields null and the result is null.
     */
    private static void appendLinkRecordLookups(List<String> linkRecordList, JSONObject mainTable, List<AggregationOperation> lookupList) {
        for (int i = 0; i < linkRecordList.size(); i++) {
            String k = linkRecordList.get(i);
            JSONArray fieldOptions = mainTable.getJSONArray("fieldOptions");
            if (CollectionUtils.isEmpty(fieldOptions)) {
                continue;
            }
            List filter = fieldOptions.stream().filter(item -> JSONObject.parseObject(JSON.toJSONString(item)).getString("value").equals(k)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(filter) || filter.size() <= 0) {
                continue;
            }
            JSONObject nextMsg = JSONObject.parseObject(JSON.toJSONString(filter.get(0))).getJSONObject("options");
            String linkFromAndSelect = nextMsg.getString("titleField");
            String sourceCode = nextMsg.getString("sourceCode");
            if (StringUtils.isNotBlank(linkFromAndSelect) && StringUtils.isNotBlank(sourceCode)) {
                //保留原始id到_dictVal字段
                lookupList.add((AggregationOperation) operation -> new Document("$addFields",
                        new Document(k + "_dictVal",
                                "$" + k
                        )
                ));
                lookupList.add(
                        Aggregation.lookup(sourceCode, k, "_id", "table_" + sourceCode)
                );
                //关联记录的标题字段拼接为显示值
                lookupList.add((AggregationOperation) operation -> new Document("$addFields",
                        new Document(k,
                                new Document("$reduce",
                                        new Document("input", "$table_" + sourceCode)
                                                .append("initialValue", "")
                                                .append("in",
                                                        new Document("$concat",
                                                                Arrays.asList("$$value", "$$this." + linkFromAndSelect, " "))
                                                )
                                )
                        )
                ));
            }
        }
    }

    /**
     * Builds a $cond that applies operation to the values at k only when the array named by
     * kArray[0] has elements, and gives 0 otherwise. $size raises an error on anything that is not
     * an array, so kArray[0] must always be an array, such as a $lookup alias. With $sum, k
     * table_items.qty and qty values 2 and 5 the result is 7; with no items it is 0.
     */
    @NotNull
    public static AggregationExpression conditionalAggregate(String[] kArray, String operation, String k) {
        return ConditionalOperators.when(
                        ComparisonOperators.Gt.valueOf(ArrayOperators.Size.lengthOfArray("$" + kArray[0])).greaterThanValue(0))
                .then(
                        (AggregationExpression) operation2 -> new Document(operation, "$" + k)
                ).otherwise(0);
    }

    /**
     * 并列关联聚合
     *
     * @param tableRelationVo
     * @return
     */
    public static Map<String, Object> buildUnionPipelines(OnlDragTableRelationVo tableRelationVo, List<Map<String, Object>> dictListMap) {
        // Builds a pipeline that stacks the documents of related forms under the main form's with
        // $unionWith instead of joining them. Each unioned form is filtered, tagged with its name
        // in table_source and given its own translation and link-record stages inside its
        // sub-pipeline; after the union, a $switch per fieldList row copies each form's field into
        // the main form's field name so all rows share one set of columns. Grouping, calculated
        // fields, projection, sorting and paging then follow buildJoinPipelines, and the returned
        // map has the same keys.
        Map<String, Object> result = new HashMap<>(2);
        /*聚合数据容器*/
        List<AggregationOperation> lookupList = new ArrayList<>(3);
        /*业务参数*/
        Map RelationVos = tableRelationVo.getRelationForms();
        JSONArray formList = JSONArray.parseArray(JSON.toJSONString(RelationVos.get("formList")));//表单列表
        JSONArray fieldList = JSONArray.parseArray(JSON.toJSONString(RelationVos.get("fieldList")));//表单字段关联关系
        List headerFields = tableRelationVo.getHeaderFields();//自选字段列表
        List calculateFields = tableRelationVo.getCalculateFields();//计算字段列表
        List conditionList = tableRelationVo.getFilterCondition();//筛选条件列表
        JSONObject mainTable = JSONObject.parseObject(JSON.toJSONString(formList.get(0)));//主表单为formList集合的第一位
        String mainValue = mainTable.getString("value");
        result.put("tableName", mainValue);
        List<String> fList = new ArrayList<>();//投影字段集合
        List<String> linkRecordSortList = new ArrayList<>();//需要展开和排序的非关联记录字段
        List<String> sort_public_group = new ArrayList<>();//group分组字段集合
        List<String> statFields = new ArrayList<>();//需要统计的计算字段
        List<String> project_group = new ArrayList<>();//计算投影的字段或表达式
        List<String> project_id = new ArrayList<>();//计算投影的字段名
        List<String> formulaFields = new ArrayList<>();//计算字段分组后的字段名
        List<String> linkRecordList = new ArrayList<>();//关联记录字段列表
        // Stays null unless the main form has translation entries; it then holds the translated
        // field names returned by appendTranslateSwitches.
        List<String> mainDictFields = null;//主表单转字典字段
        headerFields.stream().forEach(item -> {
            JSONObject itemJB = JSONObject.parseObject(JSON.toJSONString(item));
            String[] fieldVal = itemJB.getString("value").split("-");
            fList.add(fieldVal[0]);
            project_group.add(fieldVal[0]);
            project_id.add(fieldVal[0]);
            if (!fieldVal[0].contains("link_record")) {
                linkRecordSortList.add(fieldVal[0]);
            } else {
                linkRecordList.add(fieldVal[0]);
            }
            sort_public_group.add(fieldVal[0]);
        });
        // Placeholders are parsed as in buildJoinPipelines, but no main-form list is kept; a
        // related field keeps its table_<form>.<field> name only until it is rewritten to a flat
        // name further below.
        calculateFields.stream().forEach(item -> {
            JSONObject itemJB = JSONObject.parseObject(JSON.toJSONString(item));
            String fieldVal = itemJB.getString("formulas");
            Matcher matcher = Pattern.compile("\\$(.*?)\\$").matcher(fieldVal);//匹配目标格式$[field@表单][subtotal@表单]
            while (matcher.find()) {
                String val = matcher.group(1);
                String[] valueParts = val.split("@");
                String filed = valueParts[1];
                String fTable = valueParts[2];
                String fTableFiled = "table_" + fTable + "." + filed;
                if (mainValue.equals(fTable)) {
                    //主表单去掉表单名
                    fTableFiled = filed;
                }
                if (!fList.contains(fTableFiled)) {
                    fList.add(fTableFiled);
                    statFields.add(fTableFiled);
                }
            }
        });
        String mainTableJB = mainValue;
        Map<String, JSONObject> formMap = new HashMap<>();//表单集合{表单名，表单}
        formList.stream().forEach(item -> {
            JSONObject formListItem = JSONObject.parseObject(JSON.toJSONString(item));
            String formLabel = formListItem.getString("value");//表名
            formMap.put(formLabel, formListItem);
            // Only the main form gets a $match in the outer pipeline. {table_source: null} matches
            // documents where the field is missing or null, so main-form documents carrying a
            // table_source value are left out, and stages before the first $unionWith see only
            // main-form data.
            if (formLabel.equalsIgnoreCase(mainValue)) {//主表单拼接筛选条件：del_flag,table_source
                Criteria criteria = new Criteria();
                criteria.and("del_flag").is(DragConstants.DEL_FLAG_NORMAL);
                criteria.and("table_source").is(new BsonNull());
                if (!CollectionUtils.isEmpty(conditionList)) {
                    ((List) conditionList.stream().filter(items -> JSONObject.parseObject(JSON.toJSONString(items)).getJSONObject("form").getString("value").equals(formLabel)).collect(Collectors.toList())).forEach(mainConditionItem -> {
                        JSONObject mainObj = JSONObject.parseObject(JSON.toJSONString(mainConditionItem));
                        Object conditionFieldKey = mainObj.get("value");
                        if (!mainObj.containsKey("value")) {
                            conditionFieldKey = mainObj.getString("field");
                        }
                        String ruleType = mainObj.getString("rule");//筛选条件
                        Object ruleValue = mainObj.get("val");//筛选值
                        String conditionField = conditionFieldKey.toString();
                        try {
                            applyCriteria(criteria, conditionField, ruleValue, ruleType);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
                lookupList.add(Aggregation.match(criteria));
            }
        });
        // The forms to union are the keys of the first fieldList row other than the main form and
        // id, so fieldList needs at least one row and a form absent from that row is never
        // included.
        Set<String> fullFields = fieldList.getJSONObject(0).keySet();//关联的表单名
        for (String field : fullFields) {
            if (!field.equals(mainValue) && !"id".equals(field)) {
                //其余表单通过unionWith合并
                List<AggregationOperation> tempMatch = new ArrayList<>();
                // This sub-pipeline runs only over the unioned form's collection: del_flag and
                // that form's filters first, then one $addFields that sets table_source and copies
                // each translated field into <field>_dictVal, then the translation switches, so
                // the copies hold stored codes while the fields show labels.
                Criteria criteria = new Criteria();
                criteria.and("del_flag").is(DragConstants.DEL_FLAG_NORMAL);
                if (!CollectionUtils.isEmpty(conditionList)) {
                    ((List) conditionList.stream().filter(items -> {
                                JSONObject json = JSONObject.parseObject(JSON.toJSONString(items));
                                return json.getJSONObject("form").getString("value").equals(field);
                            }
                    ).collect(Collectors.toList())).forEach(mainConditionItem -> {
                        JSONObject mainObj = JSONObject.parseObject(JSON.toJSONString(mainConditionItem));
                        Object conditionFieldKey = mainObj.get("value");
                        if (!mainObj.containsKey("value")) {
                            conditionFieldKey = mainObj.getString("field");
                        }
                        String ruleType = mainObj.getString("rule");//筛选条件
                        Object ruleValue = mainObj.get("val");//筛选值
                        String conditionField = conditionFieldKey.toString();
                        try {
                            applyCriteria(criteria, conditionField, ruleValue, ruleType);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
                tempMatch.add(Aggregation.match(criteria));
                Document sourceDoc = new Document("table_source", field);//标记数据来源表单
                if (!CollectionUtils.isEmpty(dictListMap)) {
                    //添加转字典值字段，以_dictVal结尾
                    appendDictValFields(dictListMap, field, sourceDoc);
                }
                tempMatch.add((AggregationOperation) operation -> new Document("$addFields", sourceDoc));
                //转字典操作
                if (!CollectionUtils.isEmpty(dictListMap)) {
                    appendTranslateSwitches(dictListMap, field, tempMatch);
                }
                //关联记录字段需要取该表单的fieldOptions配置
                if (!CollectionUtils.isEmpty(linkRecordList)) {
                    // Link-record fields of a unioned form are taken from that form's own
                    // fieldOptions, selected by type link-record, since its field names differ
                    // from the main form's.
                    JSONObject fullTable = formMap.get(field);
                    List<String> linkRecordFields = fullTable.getJSONArray("fieldOptions").stream().filter(item -> JSONObject.parseObject(JSON.toJSONString(item)).getString("type").equals("link-record")).map(item -> JSONObject.parseObject(JSON.toJSONString(item)).getString("value")).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(linkRecordFields)) {
                        appendLinkRecordLookups(linkRecordFields, fullTable, tempMatch);
                        TableMetaSql.logAggregation(mainTableJB, Aggregation.newAggregation(lookupList));
                    }
                }
                lookupList.add(UnionWithOperation.unionWith(field).pipeline(tempMatch));
                continue;
            }
            // The main form's copy, translation and link-record stages are top-level stages, so
            // they act on every document in the pipeline at that point, including documents from
            // any $unionWith stage added earlier in this loop.
            if (field.equals(mainValue)) {
                if (!CollectionUtils.isEmpty(dictListMap)) {
                    Document dictValDoc = appendDictValFields(dictListMap, field, (Document) null);
                    lookupList.add((AggregationOperation) operation -> new Document("$addFields", dictValDoc));
                }
                //主表单转字典值
                if (!CollectionUtils.isEmpty(dictListMap)) {
                    mainDictFields = appendTranslateSwitches(dictListMap, field, lookupList);
                }
                if (!CollectionUtils.isEmpty(linkRecordList)) {
                    appendLinkRecordLookups(linkRecordList, mainTable, lookupList);
                    TableMetaSql.logAggregation(mainTableJB, Aggregation.newAggregation(lookupList));
                }
            }
        }
        result.put("aggregationDictFields", mainDictFields);
        result.put("linkRecordFields", linkRecordList);
        //各表单字段不同，使用$switch按table_source取对应字段
        for (int i = 0; i < fieldList.size(); i++) {
            // Each fieldList row maps one main-form field to the matching field of each related
            // form. The $switch copies the related field into the main field name when
            // table_source equals that form and otherwise keeps the main value, so row {orders:
            // status, items: state} makes status hold state for items rows.
            JSONObject fieldItem = fieldList.getJSONObject(i);
            String FieldName = fieldItem.getString(mainValue);//主表字段作为默认字段
            boolean mainMatch = false;
            List dictFilterBranches;
            // When the main field is a translated or link-record field, a second $switch does the
            // same for <field>_dictVal and that name joins the grouping and projection lists. If
            // the main form has translated fields, the link-record list is not consulted for this
            // row.
            if (!CollectionUtils.isEmpty(mainDictFields)) {//判断主表字段是否为转字典字段
                mainMatch = mainDictFields.stream().anyMatch(item -> item.equals(FieldName));
                dictFilterBranches = new ArrayList(5);
            } else if (!CollectionUtils.isEmpty(linkRecordList)) {
                mainMatch = linkRecordList.stream().anyMatch(item -> item.equals(FieldName));
                dictFilterBranches = new ArrayList(5);
            } else {
                dictFilterBranches = null;
            }
            List filterBranches = new ArrayList(5);
            for (String field : fullFields) {
                if (field.equals(mainValue) || "id".equals(field)) {
                    continue;
                }
                String formField = fieldItem.getString(field);//子表字段
                filterBranches.add(new Document("case", new Document("$eq", Arrays.asList("$table_source", field))).append("then", "$" + formField));
                if (mainMatch) {
                    dictFilterBranches.add(
                            new Document("case",
                                    new Document(
                                            "$eq", Arrays.asList("$table_source", field)
                                    )
                            ).append("then", "$" + formField + "_dictVal")
                    );
                }
            }
            lookupList.add((AggregationOperation) operation -> new Document("$addFields",
                    new Document(FieldName,
                            new Document("$switch",
                                    new Document("branches", filterBranches).append("default", "$" + FieldName)
                            )
                    )
            ));
            if (mainMatch) {
                String fn = FieldName + "_dictVal";
                lookupList.add((AggregationOperation) operation -> new Document("$addFields",
                        new Document(fn,
                                new Document("$switch",
                                        new Document("branches", dictFilterBranches).append("default", "$" + fn)
                                )
                        )
                ));
                //添加转字典字段到分组字段
                sort_public_group.add(fn);
                fList.add(fn);
                project_group.add(fn);
                project_id.add(fn);
            }
        }
        //其余表单的计算字段：来源为该表单时取字段值，否则为0
        for (int i = 0; i < statFields.size(); i++) {
            // A related statistic such as table_items.qty becomes a flat field table_items__qty
            // holding the row's qty when table_source equals the form name and 0 otherwise. The
            // form name is recovered by dropping table_: for table_sub_table_x only the first six
            // characters go, giving sub_table_x, whereas the general replaceAll would also strip
            // the inner table_ and give sub_x.
            String k = statFields.get(i);
            if (k.contains(".")) {
                String[] kArray = k.split("\\.");
                String f = kArray[0] + "__" + kArray[1];
                String v = kArray[0];
                String finalV;
                if (v.contains("sub_table") && v.startsWith("table_")) {
                    finalV = v.substring(6);
                } else {
                    finalV = v.replaceAll("table_", "");
                }
                lookupList.add((AggregationOperation) operation -> new Document("$addFields", new Document(f, new Document("$cond", new Document("if", new Document("$eq", Arrays.asList("$table_source", finalV))).append("then", "$" + kArray[1]).append("else", 0)))));
            }
        }
        TableMetaSql.logAggregation(mainTableJB, Aggregation.newAggregation(lookupList));
        //分组操作
        GroupOperation groupOperation = Aggregation.group(sort_public_group.stream().toArray(String[]::new)).count().as("count");
        // The first $group keys on the header fields plus any _dictVal fields added above. For
        // each statistic field the field itself is the max of numericOrZero, so text or null
        // values count as 0, while count_, sum_, max_, min_ and avg_ work on the raw values.
        for (String k : statFields) {
            if (k.contains(".")) {
                k = k.replaceAll("\\.", "__");
            }
            String finalK = "$" + k;
            groupOperation = groupOperation.max(ctx -> numericOrZero(finalK))
                    .as(k).count().as("count_" + k).sum(k).as("sum_" + k).max(k).as("max_" + k).min(k).as("min_" + k).avg(k).as("avg_" + k);
        }
        lookupList.add(groupOperation);
        ProjectionOperation projectBuilder = Aggregation.project();
        for (String k : sort_public_group) {
            if (sort_public_group.size() == 1) {
                projectBuilder = projectBuilder.and("_id").as(k);
            } else {
                projectBuilder = projectBuilder.andInclude("_id." + k);
            }
        }
        for (String k : statFields) {
            if (k.contains(".")) {
                k = k.replaceAll("\\.", "__");
            }
            projectBuilder = projectBuilder.andInclude(
                    "sum_" + k,
                    "max_" + k,
                    "min_" + k,
                    "avg_" + k,
                    "count",
                    "count_" + k).and(ConditionalOperators.ifNull(k).then(0)).as(k);
        }
        TableMetaSql.logAggregation(mainTableJB, Aggregation.newAggregation(lookupList));
        //处理计算字段
        List<String> fieldNames = new ArrayList<>(2);
        Map<String, String> calcFieldNames = new HashMap<>(2);
        // Calculated fields are resolved exactly as in buildJoinPipelines, and every output goes
        // into the same parallel project_group and project_id lists.
        for (int i = 0; i < calculateFields.size(); i++) {
            JSONObject calculateField = JSONObject.parseObject(JSON.toJSONString(calculateFields.get(i)));
            String id = calculateField.getString("id");
            String newField = calculateField.getString("name");
            String formulaItem = calculateField.getString("formulas");
            calcFieldNames.put(id, stripNonAlnum(newField));
            fieldNames.add(id);
            Boolean complexExpressions = Pattern.compile("[+\\-*/]").matcher(formulaItem).find();//是否为数值复杂计算
            if (!complexExpressions) {
                Matcher matcher = Pattern.compile("\\$(.*?)\\$").matcher(formulaItem);
                while (matcher.find()) {
                    String[] val = matcher.group(1).split("@");
                    String field = val[1];
                    String table = val[2];
                    if (val.length > 3) {//需要加聚合函数
                        String func = AggregateType.getValueWithSuffix(val[3]);
                        String tableField = table.equalsIgnoreCase(mainValue) ? field : "table_" + table + "__" + field;
                        project_group.add(func + tableField);
                    } else {
                        project_group.add(field);
                    }
                    project_id.add(id + "#field");
                }
                if (!formulaItem.contains("$")) {
                    project_group.add(formulaItem + "+0");
                    project_id.add(id + "#field");
                }
            } else {
                Matcher matcher = Pattern.compile("\\$(.*?)\\$").matcher(formulaItem);
                String newFormulaItem = formulaItem;
                while (matcher.find()) {
                    String[] val = matcher.group(1).split("@");
                    String field = val[1];//表字段
                    String table = val[2];//表名
                    if (val.length > 3) {
                        String func = AggregateType.getValueWithSuffix(val[3]);
                        String tableField = table.equalsIgnoreCase(mainValue) ? field : "table_" + table + "__" + field;
                        field = func + tableField;
                    }
                    newFormulaItem = newFormulaItem.replaceAll(matcher.group(1), field);
                }
                project_group.add(newFormulaItem.replaceAll("\\$", "").replaceAll("\\-", "+(-1)*"));
                project_id.add(id + "#expression");
            }
        }
        ProjectionOperation projectionOperation = Aggregation.project();
        for (int i = 0; i < project_group.size(); i++) {
            String idItem = project_id.get(i);
            String fieldItem = project_group.get(i);
            if (StringUtils.isNotBlank(idItem) && StringUtils.isNotBlank(fieldItem)) {
                if (idItem.contains("#")) {
                    String[] fill = idItem.split("#");
                    String f = fill[0];
                    if ("expression".equals(fill[1])) {//复杂计算
                        projectionOperation = projectionOperation.andExpression(fieldItem).as(f);
                    } else {//单字段计算
                        projectionOperation = projectionOperation.andExpression(fieldItem).as(f);
                    }
                } else {
                    // With a single grouping key the $group output holds its value in _id, so
                    // every plain header entry is read from _id; with several keys each entry is
                    // read by its own name.
                    projectionOperation = projectionOperation.and(sort_public_group.size() == 1 ? "_id" : fieldItem).as(idItem);
                }
            }
        }
        lookupList.add(projectionOperation);
        TableMetaSql.logAggregation(mainTableJB, Aggregation.newAggregation(lookupList));
        //计算字段分组操作
        GroupOperation fldGroup = Aggregation.group(sort_public_group.stream().toArray(String[]::new));
        // The second $group and the naming of calculated fields match buildJoinPipelines, so
        // resolveCalculateFieldNames and buildFieldOptions produce the same names for this
        // pipeline.
        for (int i = 0; i < fieldNames.size(); i++) {
            String id = fieldNames.get(i).toString();
            String fName = calcFieldNames.get(id);
            fName = fName + id.substring(0, 5);
            fldGroup = fldGroup.addToSet(id).as(fName);
            calcFieldNames.put(id, fName);
            formulaFields.add(fName);
        }
        result.put("formulaFields", formulaFields);
        lookupList.add(fldGroup);
        List<String> newAddFields = new ArrayList<>(5);
        /********* 二次分组后投影 **********/
        ProjectionOperation publicProject = Aggregation.project();
        // Group keys are restored from _id; translated and link-record fields need no copy here
        // because their _dictVal fields were built before grouping. The calculated sets are
        // unwound before this projection runs.
        for (String k : sort_public_group) {
            if (sort_public_group.size() == 1) {
                publicProject = publicProject.and("_id").as(k);
            } else {
                publicProject = publicProject.andInclude("_id." + k);
            }
            newAddFields.add(k);
        }
        for (String id : fieldNames) {
            String k = calcFieldNames.get(id);
            publicProject = publicProject.andInclude(k);
            lookupList.add(Aggregation.unwind(k, true));
            newAddFields.add(k);
        }
        lookupList.add(publicProject);
        TableMetaSql.logAggregation(mainTableJB, Aggregation.newAggregation(lookupList));
        result.put("allFields", newAddFields);
        // Non-link header fields are unwound and sorted ascending, then the optional $facet
        // returns total and record, as in buildJoinPipelines.
        for (String field : linkRecordSortList) {
            lookupList.add(Aggregation.unwind(field, true));
        }
        if (!CollectionUtils.isEmpty(linkRecordSortList) && linkRecordSortList.size() > 0) {
            lookupList.add(Aggregation.sort(Sort.Direction.ASC, linkRecordSortList.stream().toArray(String[]::new)));
        }
        Integer pageNum = tableRelationVo.getPageNum();
        Integer pageSize = tableRelationVo.getPageSize();
        if (ObjectUtils.isNotEmpty(pageNum)) {//分页并获取总量
            FacetOperation facetOperation = Aggregation.facet(Aggregation.count().as("count")).as("total").and(Aggregation.skip((pageNum - 1) * pageSize), Aggregation.limit(pageSize)).as("record");
            lookupList.add(facetOperation);
        }
        result.put("dbObjects", lookupList);
        return result;
    }

    /**
     * 字段值为非空数值时取其值，否则取0
     *
     * @param field 带$的字段引用
     * @return
     */
    private static Document numericOrZero(String field) {
        // $type yields a type name, so a value passes only when it is not null, not the empty
        // string and of one of the listed numeric types: text "12" gives 0 and 7 gives 7.
        // buildUnionPipelines feeds this into a $max accumulator, where strings would otherwise
        // rank above every number.
        Document isNumber = new Document("$or", Arrays.asList(
                new Document("$eq", Arrays.asList(new Document("$type", field), "double")),
                new Document("$eq", Arrays.asList(new Document("$type", field), "long")),
                new Document("$eq", Arrays.asList(new Document("$type", field), "int")),
                new Document("$eq", Arrays.asList(new Document("$type", field), "decimal")),
                new Document("$eq", Arrays.asList(new Document("$type", field), "number"))));
        return new Document("$cond",
                new Document("if",
                        new Document("$and", Arrays.asList(
                                new Document("$ne", Arrays.asList(field, new BsonNull())),
                                new Document("$ne", Arrays.asList(field, "")),
                                isNumber)))
                        .append("then", field)
                        .append("else", 0));
    }

    /**
     * 特殊字符过滤处理
     *
     * @param str
     * @return
     */
    public static String stripNonAlnum(String str) {
        // Removes every character outside ASCII letters, digits and the CJK range; "Total (qty)"
        // becomes "Totalqty", and a null argument throws NullPointerException.
        return str.replaceAll(invalidCharRegex, "");
    }

    /**
     * 聚合表单的分组、统计与计算字段管道
     *
     * @param tableRelationVo
     * @return
     */
    public static List<AggregationOperation> buildAggregationPipelines(OnlDragTableRelationVo tableRelationVo, List<AggregationOperation> lookupList, List<String> dictListMap, String tableNameJB) {
        // Appends grouping stages to lookupList, which already holds the caller's earlier stages,
        // and returns that same list. dictListMap here is a list of field names that get
        // statistics; two loops below iterate it without a check, so it must not be null, though
        // it may be empty. Each such field is defaulted to 0, renamed without CJK characters and
        // summarised per group beside the header fields and formula inputs.
        List headerFields = tableRelationVo.getHeaderFields();//自选字段列表
        List calculateFields = tableRelationVo.getCalculateFields();//计算字段列表
        List<String> all_group_ids = new ArrayList<>();//投影字段集合
        List<String> group_ids = new ArrayList<>();//group分组字段集合
        List<String> statistics_fields = new ArrayList<>();//需要统计的计算字段
        List<String> calculate_fields = new ArrayList<>();//计算投影的字段或表达式
        List<String> field_pattern = new ArrayList<>();//计算投影的字段名
        headerFields.stream().forEach(item -> {
            JSONObject itemJB = JSONObject.parseObject(JSON.toJSONString(item));
            String[] fieldVal = itemJB.getString("value").split("-");
            all_group_ids.add(fieldVal[0]);
            calculate_fields.add(fieldVal[0]);
            field_pattern.add(fieldVal[0]);
            // Names starting with link_record_, radio_ or select_, except select_user, also bring
            // their <field>_dictVal companion into every list, so grouping keeps both the shown
            // and the stored value: radio_1 adds radio_1_dictVal.
            group_ids.add(fieldVal[0]);
            //关联记录、单选、下拉（用户选择除外）同时带上_dictVal字段
            if (fieldVal[0].matches("^(link_record_|radio_|select_).*$") && !fieldVal[0].startsWith("select_user")) {
                all_group_ids.add(fieldVal[0] + "_dictVal");
                calculate_fields.add(fieldVal[0] + "_dictVal");
                field_pattern.add(fieldVal[0] + "_dictVal");
                group_ids.add(fieldVal[0] + "_dictVal");
            }
        });
        // Formula inputs are keyed by plain field name whatever their form, and each is added once
        // unless it is already a header field.
        calculateFields.stream().forEach(item -> {
            JSONObject itemJB = JSONObject.parseObject(JSON.toJSONString(item));
            String fieldVal = itemJB.getString("formulas");
            Matcher matcher = Pattern.compile("\\$(.*?)\\$").matcher(fieldVal);
            while (matcher.find()) {
                String val = matcher.group(1);
                String[] valueParts = val.split("@");
                String filed = valueParts[1];
                String fTable = valueParts[2];
                String fTableFiled = filed;
                if (!all_group_ids.contains(fTableFiled)) {
                    all_group_ids.add(fTableFiled);
                    statistics_fields.add(filed);
                }
            }
        });
        //字段名与去掉中文后的别名
        Map<String, String> earlyToNewMap = new HashMap<>(3);
        // Each listed field gets its own $addFields stage that sets a missing or null value to 0,
        // and earlyToNewMap records its name with CJK characters removed, so qty数量 becomes qty.
        if (!CollectionUtils.isEmpty(dictListMap)) {
            AddFieldsOperation addFieldsOperation = Aggregation.addFields().build();
            for (String k : dictListMap) {
                earlyToNewMap.put(k, stripChinese(k));
                addFieldsOperation = AddFieldsOperation.addField(k).withValue(ConditionalOperators.ifNull(k).then(0)).build();
                lookupList.add(addFieldsOperation);
            }
        }
        ProjectionOperation lookupProjectBuilder = Aggregation.project();
        for (String k : all_group_ids) {
            lookupProjectBuilder = lookupProjectBuilder.andInclude(k);
        }
        // Listed fields are projected under that stripped alias, and the group, projection and
        // formulas below refer to the alias.
        if (!CollectionUtils.isEmpty(dictListMap)) {
            for (String k : dictListMap) {
                String alias = earlyToNewMap.getOrDefault(k, k);
                lookupProjectBuilder = lookupProjectBuilder.and("$" + k).as(alias);
            }
        }
        lookupList.add(lookupProjectBuilder);
        TableMetaSql.logAggregation(tableNameJB, Aggregation.newAggregation(lookupList));
        // The first $group counts rows per header combination and gathers count, sum, max, min and
        // avg for formula inputs under their own names and for listed fields under their aliases.
        GroupOperation groupOperation = Aggregation.group(group_ids.stream().toArray(String[]::new)).count().as("count");
        for (String k : statistics_fields) {
            groupOperation = groupOperation.max(k).as(k).count().as("count_" + k).sum(k).as("sum_" + k).max(k).as("max_" + k).min(k).as("min_" + k).avg(k).as("avg_" + k);
        }
        for (String k : dictListMap) {
            String alias = earlyToNewMap.getOrDefault(k, k);
            groupOperation = groupOperation.max(alias).as(alias).count().as("count_" + alias).sum(alias).as("sum_" + alias).max(alias).as("max_" + alias).min(alias).as("min_" + alias).avg(alias).as("avg_" + alias);
        }
        lookupList.add(groupOperation);
        TableMetaSql.logAggregation(tableNameJB, Aggregation.newAggregation(lookupList));
        ProjectionOperation projectBuilder = Aggregation.project();//分组后重新构造投影，转换group分组新值为 _id.** 的值
        for (String k : group_ids) {
            if (group_ids.size() == 1) {
                projectBuilder = projectBuilder.and("_id").as(k);
            } else {
                projectBuilder = projectBuilder.andInclude("_id." + k);
            }
        }
        // Missing statistics are replaced by 0, so every group carries numbers for the formulas
        // that follow.
        for (String k : statistics_fields) {
            projectBuilder = projectBuilder.andInclude("count", "count_" + k)
                    .and(ConditionalOperators.ifNull("sum_" + k).then(0)).as("sum_" + k)
                    .and(ConditionalOperators.ifNull("max_" + k).then(0)).as("max_" + k)
                    .and(ConditionalOperators.ifNull("min_" + k).then(0)).as("min_" + k)
                    .and(ConditionalOperators.ifNull("avg_" + k).then(0)).as("avg_" + k)
                    .and(ConditionalOperators.ifNull(k).then(0)).as(k);
        }
        for (String k : dictListMap) {
            String alias = earlyToNewMap.getOrDefault(k, k);
            projectBuilder = projectBuilder.andInclude("count_" + alias)
                    .and(ConditionalOperators.ifNull("sum_" + alias).then(0)).as("sum_" + alias)
                    .and(ConditionalOperators.ifNull("max_" + alias).then(0)).as("max_" + alias)
                    .and(ConditionalOperators.ifNull("min_" + alias).then(0)).as("min_" + alias)
                    .and(ConditionalOperators.ifNull("avg_" + alias).then(0)).as("avg_" + alias)
                    .and(ConditionalOperators.ifNull(alias).then(0)).as(alias);
        }
        lookupList.add(projectBuilder);
        //开始计算字段拼接处理
        List<String> flds = new ArrayList<>(2);
        Map<String, String> calcFieldNames = new HashMap<>(2);
        // Formulas resolve as in buildJoinPipelines, except that field names pass through
        // earlyToNewMap and a formula without placeholders adds no entry.
        for (int i = 0; i < calculateFields.size(); i++) {
            JSONObject calculateField = JSONObject.parseObject(JSON.toJSONString(calculateFields.get(i)));
            String fid = calculateField.getString("id");
            String newField = calculateField.getString("name");
            String formulaItem = calculateField.getString("formulas");
            flds.add(fid);
            calcFieldNames.put(fid, stripNonAlnum(newField));
            Boolean complexExpressions = Pattern.compile("[+\\-*/]").matcher(formulaItem).find();//是否为数值复杂计算
            if (!complexExpressions) {
                Matcher matcher = Pattern.compile("\\$(.*?)\\$").matcher(formulaItem);
                while (matcher.find()) {
                    String[] val = matcher.group(1).split("@");
                    String field = val[1];
                    String table = val[2];
                    // A placeholder naming a listed field refers to its alias, because the
                    // original name is gone after the projection above.
                    String alias = earlyToNewMap.getOrDefault(field, field);
                    if (val.length > 3) {//单字段函数计算
                        String func = AggregateType.getValueWithSuffix(val[3]);
                        calculate_fields.add(func + alias);
                        field_pattern.add(fid + "#field");
                        continue;
                    }
                    calculate_fields.add(alias);
                    field_pattern.add(fid + "#field");
                }
            } else {
                //自定义复杂组合计算
                Matcher matcher = Pattern.compile("\\$(.*?)\\$").matcher(formulaItem);
                String newFormulaItem = formulaItem;
                while (matcher.find()) {
                    String[] val = matcher.group(1).split("@");
                    String field = val[1];
                    String alias = earlyToNewMap.getOrDefault(field, field);
                    if (val.length > 3) {
                        String func = AggregateType.getValueWithSuffix(val[3]);
                        alias = func + alias;
                    }
                    newFormulaItem = newFormulaItem.replaceAll(matcher.group(1), alias);
                }
                calculate_fields.add(newFormulaItem.replaceAll("\\$", "").replaceAll("\\-", "+(-1)*"));
                field_pattern.add(fid + "#expression");
            }
        }
        TableMetaSql.logAggregation(tableNameJB, Aggregation.newAggregation(lookupList));
        ProjectionOperation customFields = Aggregation.project();
        for (int i = 0; i < calculate_fields.size(); i++) {
            String idItem = field_pattern.get(i);
            String fieldItem = calculate_fields.get(i);
            if (StringUtils.isNotBlank(idItem) && StringUtils.isNotBlank(fieldItem)) {
                if (idItem.contains("#")) {
                    String[] fill = idItem.split("#");
                    String f = fill[0];
                    if ("expression".equals(fill[1])) {//复杂计算
                        customFields = customFields.andExpression(fieldItem).as(f);
                    } else {//单字段计算
                        customFields = customFields.andExpression(fieldItem).as(f);
                    }
                } else {
                    customFields = customFields.and(fieldItem).as(idItem);
                }
            }
        }
        lookupList.add(customFields);
        //计算字段分组操作
        GroupOperation fldGroup = Aggregation.group(group_ids.stream().toArray(String[]::new));
        // Calculated values are collected into sets per group under the stripped name plus the
        // first five id characters; unlike the join and union builders the names are not handed
        // back, since only the stage list is returned.
        for (int i = 0; i < flds.size(); i++) {
            String id = flds.get(i).toString();
            String fName = calcFieldNames.get(id);
            fName = fName + id.substring(0, 5);
            fldGroup = fldGroup.addToSet(id).as(fName);
            calcFieldNames.put(id, fName);
        }
        lookupList.add(fldGroup);
        ProjectionOperation group = Aggregation.project();
        for (String k : group_ids) {
            if (group_ids.size() == 1) {
                group = group.and("_id").as(k);
            } else {
                group = group.andInclude("_id." + k);
            }
        }
        // Calculated sets are unwound before the final projection, which turns a missing value
        // into 0; after it every grouping key is unwound as well, all keys are sorted ascending,
        // and paging works as in buildJoinPipelines.
        for (String id : flds) {
            String k = calcFieldNames.get(id);
            group = group.and(ConditionalOperators.ifNull(k).then(0)).as(k);
            lookupList.add(Aggregation.unwind(k, true));
        }
        lookupList.add(group);
        for (String k : group_ids) {
            lookupList.add(Aggregation.unwind(k, true));
        }
        if (!CollectionUtils.isEmpty(group_ids) && group_ids.size() > 0) {
            lookupList.add(Aggregation.sort(Sort.Direction.ASC, group_ids.stream().toArray(String[]::new)));
        }
        Integer pageNum = tableRelationVo.getPageNum();
        Integer pageSize = tableRelationVo.getPageSize();
        if (ObjectUtils.isNotEmpty(pageNum)) {//分页并获取总量
            FacetOperation facetOperation = Aggregation.facet(
                    Aggregation.count().as("count")
            ).as("total").and(
                    Aggregation.skip((pageNum - 1) * pageSize),
                    Aggregation.limit(pageSize)
            ).as("record");
            lookupList.add(facetOperation);
        }
        return lookupList;
    }

    /**
     * 去掉字符串中的中文
     *
     * @param str
     * @return
     */
    public static String stripChinese(String str) {
        // Removes every run of characters in U+4E00 to U+9FA5 and keeps everything else, so qty数量
        // becomes qty and a name made only of such characters becomes the empty string.
        Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]+");
        Matcher matcher = pattern.matcher(str);
        return matcher.replaceAll("");
    }

    /**
     * 对象转Map
     *
     * @param obj
     * @return
     */
    public static Map<String, Object> convertToMap(Object obj) {
        // Uses Jackson to turn a bean or map into a Map keyed by property name; buildFieldOptions
        // applies it to a fieldOptions entry before adding title.
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.convertValue(obj, Map.class);
    }

    /**
     * 转字典值：按表单的字典配置为字段添加$switch
     *
     * @param dictList  字典配置
     * @param tableName 表单名
     * @param results   聚合管道
     * @return 转字典的字段，没有配置时返回null
     */
    private static List<String> appendTranslateSwitches(List<Map<String, Object>> dictList, String tableName, List<AggregationOperation> results) {
        // Only entries whose formKey equals tableName apply. Each adds one $addFields whose
        // $switch maps every option value to its label and leaves other values unchanged. Option
        // values are read as strings and $eq compares types, so a stored number 1 is not matched
        // by option "1" and stays 1.
        List<Map<String, Object>> filter = dictList.stream().filter(item -> JSONObject.parseObject(JSON.toJSONString(item)).getString("formKey").equals(tableName)).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(filter)) {
            List<String> fields = new ArrayList<>();
            for (int i = 0; i < filter.size(); i++) {
                List filterBranches = new ArrayList(5);
                //格式：[{"branches":[{"case":{"$eq":["$a","a1"]},"then":"标签"},"default","$a"}]
                Map itemValue = filter.get(i);
                if (!itemValue.isEmpty()) {
                    // translateField must be present on every non-empty entry; the field is listed
                    // even when its options are empty and no stage is added for it.
                    String field = itemValue.get("translateField").toString();//字段
                    fields.add(field);
                    //数据字典
                    JSONArray eventOptions = JSONArray.parseArray(JSON.toJSONString(itemValue.get("options")));
                    for (int j = 0; j < eventOptions.size(); j++) {
                        JSONObject jsonEvent = eventOptions.getJSONObject(j);
                        String value = jsonEvent.getString("value");
                        String label = jsonEvent.getString("label");
                        filterBranches.add(
                                new Document(
                                        "case",
                                        new Document(
                                                "$eq", Arrays.asList("$" + field, value)
                                        )
                                ).append("then", label)
                        );
                    }
                    if (!CollectionUtils.isEmpty(filterBranches)) {
                        results.add(
                                (AggregationOperation) operation -> new Document("$addFields",
                                        new Document(field,
                                                new Document("$switch",
                                                        new Document("branches", filterBranches)
                                                                .append("default", "$" + field)
                                                )
                                        )
                                )
                        );
                    }
                }
            }
            return fields;
        }
        // null, not an empty list, means the form has no translation entries; buildUnionPipelines
        // keeps this value as mainDictFields.
        return null;
    }

    /**
     * Turns grouped result rows into chart points, each a map with name, value, the value field,
     * type and yAxisIndex. Grouped and multi-value charts build new maps and may add points for an
     * assist axis; a single value, with or without one dimension, returns joinRecord itself after
     * writing name and value into each row.
     */
    public static List<Map<String, Object>> buildChartSeries(JSONObject chartModel, List<Map<String, Object>> joinRecord, String chartType) {
        LicenceGate.isLicensed();
        List<Map<String, Object>> options = new ArrayList<>(5);
        /*分析维度字段*/
        JSONArray name = chartModel.getJSONArray("name");
        JSONArray value = chartModel.getJSONArray("value");
        JSONArray type = chartModel.getJSONArray("type");
        // A type dimension or more than one value needs the first name entry as category, so name
        // must not be empty here. Category values are compared as strings, nulls become the empty
        // string, and duplicates are dropped keeping first-seen order.
        if (type.size() > 0 || value.size() > 1) {//分组或多值图表
            String fieldName = name.getJSONObject(0).getString("fieldName");//分类字段
            List<String> names = joinRecord.stream().map(d -> Optional.ofNullable(d.get(fieldName)).orElse("").toString()).distinct().collect(Collectors.toList());//分类字段值去重
            if (type.size() > 0) {
                String typeFieldName = type.getJSONObject(0).getString("fieldName");
                String fieldNames = value.getJSONObject(0).getString("fieldName");
                String widgetType = value.getJSONObject(0).getString("widgetType");
                List<String> typeCompleteValue = joinRecord.stream().map(d -> Optional.ofNullable(d.get(typeFieldName)).orElse("").toString()).distinct().collect(Collectors.toList());//分组字段值
                if ("JBubble".equals(chartType)) {
                    joinRecord.forEach(item -> {
                        Object fieldsValue = item.get(fieldNames);
                        // When a <field>_dictVal key exists its value is used instead of the
                        // field; processDictText puts the pre-translation value there. For bubble
                        // charts the value key still takes the field itself.
                        fieldsValue = item.getOrDefault(fieldNames + "_dictVal", fieldsValue);
                        Map addFields = new HashMap(5);
                        addFields.put("name", oConvertUtils.getString(item.get(fieldName)));
                        addFields.put("value", item.get(fieldNames));
                        addFields.put(fieldNames, fieldsValue);
                        addFields.put("type", oConvertUtils.getString(item.get(typeFieldName)));
                        addFields.put("yAxisIndex", "0");
                        if ("calcVal".equals(widgetType)) {
                            Matcher matcher = matchPlaceholders(fieldNames);
                            while (matcher.find()) {
                                String variable = matcher.group(1);
                                addFields.put(variable, item.get(variable));
                            }
                        }
                        options.add(addFields);
                    });
                } else {
                    // Non-bubble grouped charts get a full grid: one point for every type value
                    // and every category, taken from the first matching row or 0 when none
                    // matches. Rows A/X and B/Y give four points, with A/Y and B/X at 0, ordered
                    // by type first.
                    typeCompleteValue.forEach(type_item -> {
                        names.forEach(name_item -> {
                            List matched = joinRecord.stream().filter(item -> name_item.equals(Optional.ofNullable(item.get(fieldName)).orElse("").toString()) && type_item.equals(Optional.ofNullable(item.get(typeFieldName)).orElse("").toString())).collect(Collectors.toList());
                            Object fieldsValue = 0;
                            if (matched != null && matched.size() > 0) {
                                fieldsValue = ((Map) matched.get(0)).get(fieldNames);
                                fieldsValue = ((Map) matched.get(0)).getOrDefault(fieldNames + "_dictVal", fieldsValue);
                            }
                            Map addFields = new HashMap(5);
                            addFields.put("name", oConvertUtils.getString(name_item));
                            addFields.put("value", fieldsValue);
                            addFields.put(fieldNames, fieldsValue);
                            addFields.put("type", oConvertUtils.getString(type_item));
                            addFields.put("yAxisIndex", "0");
                            // For calcVal values each placeholder key carries the matched row's
                            // component value, or 0 when no row matched.
                            if ("calcVal".equals(widgetType)) {
                                Matcher matcher = matchPlaceholders(fieldNames);
                                while (matcher.find()) {
                                    String variable = matcher.group(1);
                                    addFields.put(variable, matched != null && matched.size() > 0 ? ((Map) matched.get(0)).get(variable) : 0);
                                }
                            }
                            options.add(addFields);
                        });
                    });
                }
            } else if (value.size() > 1) {//多值
                // Bubble charts skip the grid: every row yields one point per value entry, with
                // type set to that value's fieldTxt.
                if ("JBubble".equals(chartType)) {
                    joinRecord.forEach(item -> {
                        value.forEach(idx -> {
                            JSONObject firstOption = (JSONObject) JSONObject.toJSON(idx);
                            String fieldNames = firstOption.getString("fieldName");
                            String widgetType = firstOption.getString("widgetType");
                            Object fieldsValue = item.get(fieldNames);
                            fieldsValue = item.getOrDefault(fieldNames + "_dictVal", fieldsValue);
                            Map addFields = new HashMap(5);
                            addFields.put("name", oConvertUtils.getString(item.get(fieldName)));
                            addFields.put("value", fieldsValue);
                            addFields.put(fieldNames, fieldsValue);
                            addFields.put("type", oConvertUtils.getString(firstOption.getString("fieldTxt")));
                            addFields.put("yAxisIndex", "0");
                            if ("calcVal".equals(widgetType)) {
                                Matcher matcher = matchPlaceholders(fieldNames);
                                while (matcher.find()) {
                                    String fieldNamec = matcher.group(1);
                                    addFields.put(fieldNamec, item.get(fieldNamec));
                                }
                            }
                            options.add(addFields);
                        });
                    });
                } else {
                    // One point is made for each category and value entry, so each value becomes a
                    // series named by its fieldTxt; a category with no row gets 0.
                    names.forEach(name_item -> {
                        value.forEach(idx -> {
                            JSONObject firstOption = (JSONObject) JSONObject.toJSON(idx);
                            List matched = joinRecord.stream().filter(item -> name_item.equals(Optional.ofNullable(item.get(fieldName)).orElse("").toString())).collect(Collectors.toList());
                            Object fieldsValue = 0;
                            if (matched.size() > 0) {
                                String fieldNames = firstOption.getString("fieldName");
                                fieldsValue = ((Map) matched.get(0)).get(fieldNames);
                                fieldsValue = ((Map) matched.get(0)).getOrDefault(fieldNames + "_dictVal", fieldsValue);
                            }
                            Map addFields = new HashMap(5);
                            addFields.put("name", oConvertUtils.getString(name_item));
                            addFields.put("value", fieldsValue);
                            addFields.put(firstOption.getString("fieldName"), fieldsValue);
                            addFields.put("type", oConvertUtils.getString(firstOption.getString("fieldTxt")));
                            addFields.put("yAxisIndex", "0");
                            if ("calcVal".equals(firstOption.getString("widgetType"))) {
                                //计算字段
                                Matcher matcher = matchPlaceholders(firstOption.getString("fieldName"));
                                while (matcher.find()) {
                                    String variable = matcher.group(1);
                                    addFields.put(variable, matched != null && matched.size() > 0 ? ((Map) matched.get(0)).get(variable) : 0);
                                }
                            }
                            options.add(addFields);
                        });
                    });
                }
            }
        } else if (name.size() == 0 && value.size() == 1) {//单值
            // With no dimension and one value, each row is labelled with the value's fieldTxt and
            // returned as is; for calcVal the value field itself is overwritten with 0 after value
            // was taken from it.
            String valueFiledTxt = value.getJSONObject(0).getString("fieldTxt");
            String fieldNames = value.getJSONObject(0).getString("fieldName");
            String widgetType = value.getJSONObject(0).getString("widgetType");
            joinRecord.forEach(item -> {
                Object fieldsValue = item.get(fieldNames);
                fieldsValue = item.getOrDefault(fieldNames + "_dictVal", fieldsValue);
                item.put("name", oConvertUtils.getString(valueFiledTxt));
                item.put("value", fieldsValue);
                if ("calcVal".equals(widgetType)) {
                    item.put(fieldNames, 0);
                }
            });
            return joinRecord;
        } else if (name.size() > 0) {
            /****************** 1个x轴，1个y轴；******************/
            String fieldName = name.getJSONObject(0).getString("fieldName");
            // One dimension and one value: each row becomes a point in place, named by its
            // dimension value on axis 0. value must have an entry, since its first element is
            // read.
            String valueFiledTxt = value.getJSONObject(0).getString("fieldName");
            String widgetType = value.getJSONObject(0).getString("widgetType");
            joinRecord.forEach(item -> {
                item.put("yAxisIndex", "0");
                Object fieldsValue = item.get(valueFiledTxt);
                fieldsValue = item.getOrDefault(valueFiledTxt + "_dictVal", fieldsValue);
                item.put("name", oConvertUtils.getString(item.get(fieldName)));
                item.put("value", fieldsValue);
                if ("calcVal".equals(widgetType)) {
                    item.put(valueFiledTxt, 0);
                }
            });
            return joinRecord;
        }
        // Only grouped or multi-value charts reach the assist axis, since other shapes have
        // already returned. Their points use yAxisIndex "1".
        JSONArray assistValue = chartModel.getJSONArray("assistValue");
        JSONArray assistType = chartModel.getJSONArray("assistType");
        // The assist axis adds a grid when assistType is set, or one series per entry when
        // assistValue has more than one entry; a single assist value without assistType adds
        // nothing. These points reuse the category field from name.
        if ((assistType != null && assistType.size() > 0) || (assistValue != null && assistValue.size() > 1)) {//辅助Y轴
            String fieldName = name.getJSONObject(0).getString("fieldName");//分类字段
            List<String> names = joinRecord.stream().map(d -> Optional.ofNullable(d.get(fieldName)).orElse("").toString()).distinct().collect(Collectors.toList());//分类字段值去重
            if (assistType != null && assistType.size() > 0) {
                String typeFieldName = assistType.getJSONObject(0).getString("fieldName");
                // assistValue must be present whenever assistType is, because its first entry is
                // the plotted field.
                String fieldNames = assistValue.getJSONObject(0).getString("fieldName");
                String widgetType = assistValue.getJSONObject(0).getString("widgetType");
                List<String> typeCompleteValue = joinRecord.stream().map(d -> Optional.ofNullable(d.get(typeFieldName)).orElse("").toString()).distinct().collect(Collectors.toList());//分组字段值
                typeCompleteValue.forEach(type_item -> {
                    names.forEach(name_item -> {
                        List matched = joinRecord.stream().filter(item -> name_item.equals(Optional.ofNullable(item.get(fieldName)).orElse("").toString()) && type_item.equals(Optional.ofNullable(item.get(typeFieldName)).orElse("").toString())).collect(Collectors.toList());
                        Object fieldsValue = 0;
                        if (matched != null && matched.size() > 0) {
                            fieldsValue = ((Map) matched.get(0)).get(fieldNames);
                            fieldsValue = ((Map) matched.get(0)).getOrDefault(fieldNames + "_dictVal", fieldsValue);
                        }
                        Map addFields = new HashMap(5);
                        addFields.put("name", oConvertUtils.getString(name_item));
                        addFields.put("value", fieldsValue);
                        addFields.put(fieldNames, fieldsValue);
                        addFields.put("type", oConvertUtils.getString(type_item));
                        addFields.put("yAxisIndex", "1");
                        if ("calcVal".equals(widgetType)) {
                            Matcher matcher = matchPlaceholders(fieldNames);
                            while (matcher.find()) {
                                String variable = matcher.group(1);
                                addFields.put(variable, matched != null && matched.size() > 0 ? ((Map) matched.get(0)).get(variable) : 0);
                            }
                        }
                        options.add(addFields);
                    });
                });
            } else if (assistValue.size() > 1) {//多值
                names.forEach(name_item -> {
                    assistValue.forEach(idx -> {
                        JSONObject firstOption = (JSONObject) JSONObject.toJSON(idx);
                        String widgetType = firstOption.getString("widgetType");
                        List matched = joinRecord.stream().filter(item -> name_item.equals(Optional.ofNullable(item.get(fieldName)).orElse("").toString())).collect(Collectors.toList());
                        Object fieldsValue = 0;
                        if (matched.size() > 0) {
                            String fieldNames = firstOption.getString("fieldName");
                            fieldsValue = ((Map) matched.get(0)).get(fieldNames);
                            fieldsValue = ((Map) matched.get(0)).getOrDefault(fieldNames + "_dictVal", fieldsValue);
                        }
                        Map addFields = new HashMap(5);
                        addFields.put("name", oConvertUtils.getString(name_item));
                        addFields.put("value", fieldsValue);
                        addFields.put(firstOption.getString("fieldName"), fieldsValue);
                        addFields.put("type", oConvertUtils.getString(firstOption.getString("fieldTxt")));
                        addFields.put("yAxisIndex", "1");
                        if ("calcVal".equals(widgetType)) {
                            Matcher matcher = matchPlaceholders(firstOption.getString("fieldName"));
                            while (matcher.find()) {
                                String variable = matcher.group(1);
                                addFields.put(variable, matched != null && matched.size() > 0 ? ((Map) matched.get(0)).get(variable) : 0);
                            }
                        }
                        options.add(addFields);
                    });
                });
            }
        }
        return options;
    }


    /**
     * 字典文本处理：把xx_dictText的值写回xx，原值放入xx_dictVal
     *
     * @param joinRecord
     * @return
     */
    public static List<Map<String, Object>> processDictText(JSONArray joinRecord) {
        // Keys are taken from the first row only, so joinRecord must hold at least one row, and
        // keys found only in later rows are not handled. For status_dictText the field is the text
        // before the last underscore, status: status_dictVal receives the old status and status
        // receives the text. A blank text leaves the row unchanged.
        JSONObject jsonObject = joinRecord.getJSONObject(0);
        List<String> dictTextKeys = jsonObject.keySet().stream().filter(str -> str.contains("_dictText")).collect(Collectors.toList());
        if (dictTextKeys != null && dictTextKeys.size() > 0) {
            for (int i = 0; i < joinRecord.size(); i++) {
                JSONObject item = joinRecord.getJSONObject(i);
                dictTextKeys.stream().forEach(dictTextKey -> {
                    Object dictTextValue = item.get(dictTextKey);
                    if (null != dictTextValue && StringUtils.isNotBlank(dictTextValue.toString())) {
                        String fieldKey = dictTextKey.substring(0, dictTextKey.lastIndexOf("_"));
                        //添加_dictVal字段
                        item.put(fieldKey + "_dictVal", item.get(fieldKey));
                        item.put(fieldKey, item.get(dictTextKey));
                    }
                });
            }
        }
        // The rows are copied into plain HashMaps by toMapList before they are returned.
        return toMapList(joinRecord);
    }

    /***
     * 将mapList转jsonArray
     */
    public static JSONArray toJsonArray(List<Map<String, Object>> data) {
        // Copies each map's entries into a new JSONObject; put stores references, so the value
        // objects are shared with the source maps.
        JSONArray jsonArray = new JSONArray();
        for (Map<String, Object> map : data) {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                jsonObject.put(entry.getKey().toString(), entry.getValue());
            }
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    /**
     * 从查询结果中取出字段值，计算字段取其各个组成部分
     *
     * @param document
     * @param objects
     * @param fieldConfig
     */
    public static void copyDocumentField(Document document, Map<String, Object> objects, Object fieldConfig) {
        // A calcVal field is copied component by component: each placeholder text is a key of the
        // result document, as named by the chart builders' accumulators, and the formula's own key
        // is set to null. Any other field is copied directly, and an absent key copies as null.
        LicenceGate.isLicensed();
        JSONObject item = (JSONObject) JSONObject.toJSON(fieldConfig);//自选展示字段
        String fieldName = item.getString("fieldName");
        if ("calcVal".equals(item.getString("widgetType"))) {
            Matcher matcher = matchPlaceholders(fieldName);
            while (matcher.find()) {//小计表单-字段-函数 fieldName-aa@total_qty@onlh_order_detail@sum
                String variable = matcher.group(1);
                objects.put(variable, document.get(variable));
            }
            objects.put(fieldName, null);
        } else {
            objects.put(fieldName, document.get(fieldName));
        }
    }

    /**
     * 从查询结果中取出多个字段值，计算字段取其各个组成部分
     *
     * @param jsonArray
     * @param document
     * @param objects
     */
    public static void copyDocumentFields(JSONArray jsonArray, Document document, Map<String, Object> objects) {
        // Applies the copyDocumentField rules to every entry; a null or empty array copies
        // nothing.
        if (!CollectionUtils.isEmpty(jsonArray) && jsonArray.size() > 0) {
            jsonArray.forEach(fieldItem -> {
                JSONObject item = (JSONObject) JSONObject.toJSON(fieldItem);//自选展示字段
                String fieldName = item.getString("fieldName");
                if ("calcVal".equals(item.getString("widgetType"))) {
                    Matcher matcher = matchPlaceholders(fieldName);
                    while (matcher.find()) {//小计表单-字段-函数 fieldName-aa@total_qty@onlh_order_detail@sum
                        String variable = matcher.group(1);
                        objects.put(variable, document.get(variable));
                    }
                    objects.put(fieldName, null);
                } else {
                    objects.put(fieldName, document.get(fieldName));
                }
            });
        }
    }

    /**
     * 将jsonArray转mapList
     */
    public static List<Map<String, Object>> toMapList(JSONArray jsonArray) {
        // Each row becomes a new HashMap holding the same value objects, so nested JSON values are
        // shared, not duplicated.
        List<Map<String, Object>> list = new ArrayList<>(3);
        for (int i = 0; i < jsonArray.size(); i++) {
            Map<String, Object> map = new HashMap<>(3);
            for (Map.Entry<String, Object> entry : jsonArray.getJSONObject(i).entrySet()) {
                map.put(entry.getKey().toString(), entry.getValue());
            }
            list.add(map);
        }
        return list;
    }

    /**
     * Returns a new Matcher over the shared compiled pattern, so each call scans independently.
     * The lazy group stops at the next dollar sign: "$a-sum$+$b-avg$" yields a-sum then b-avg, and
     * text outside a pair, such as +, is skipped.
     */
    public static Matcher matchPlaceholders(String str) {
        return placeholderPattern.matcher(str);
    }

    /**
     * 正则元字符转义，使筛选值按字面匹配
     */
    private static String escapeRegex(Object value) {
        // Puts a backslash before every regex metacharacter, so "a.b(1)" becomes a\.b\(1\) and
        // matches literally; a null value becomes the text "null".
        return String.valueOf(value).replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0");
    }

    /**
     * yyyy-MM-dd HH:mm:ss 格式的时间转毫秒时间戳
     */
    public static Long parseToEpochMillis(String str) {
        // The text must match yyyy-MM-dd HH:mm:ss exactly or DateTimeParseException is thrown. The
        // local time is placed in the JVM's default zone, so the same text gives different
        // millisecond values on servers set to different zones.
        return LocalDateTime.from(LocalDateTime.parse(str, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * 值字段中的计算字段id替换为分组后的字段名
     */
    public static JSONObject resolveCalculateFieldNames(JSONObject chartModel, OnlDragTableRelationVo tableRelationVo) {
        // A value or assistValue entry whose fieldName equals a calculated field id is renamed to
        // the grouped output name, the stripped name plus the first five id characters, which the
        // join and union pipelines give that field. Other entries are unchanged, and the arrays
        // are written back into chartModel, which is returned.
        List calculateFields = tableRelationVo.getCalculateFields();
        JSONArray value = chartModel.getJSONArray("value");
        JSONArray assistValue = chartModel.getJSONArray("assistValue");
        if (!CollectionUtils.isEmpty(value) && !CollectionUtils.isEmpty(calculateFields)) {
            value.forEach(item -> {
                JSONObject valueItem = (JSONObject) JSONObject.toJSON(item);
                String fieldName = valueItem.getString("fieldName");
                List matched = (List) calculateFields.stream().filter(calc -> JSONObject.parseObject(JSON.toJSONString(calc)).getString("id").equals(fieldName)).collect(Collectors.toList());
                for (int i = 0; i < matched.size(); i++) {
                    JSONObject calcItem = JSONObject.parseObject(JSON.toJSONString(matched.get(i)));
                    String id = calcItem.getString("id");
                    String calcName = stripNonAlnum(calcItem.getString("name"));
                    valueItem.put("fieldName", calcName + id.substring(0, 5));
                }
            });
            chartModel.put("value", value);
        }
        if (!CollectionUtils.isEmpty(assistValue) && !CollectionUtils.isEmpty(calculateFields)) {
            assistValue.forEach(item -> {
                JSONObject valueItem = (JSONObject) JSONObject.toJSON(item);
                String fieldName = valueItem.getString("fieldName");
                List matched = (List) calculateFields.stream().filter(calc -> JSONObject.parseObject(JSON.toJSONString(calc)).getString("id").equals(fieldName)).collect(Collectors.toList());
                for (int i = 0; i < matched.size(); i++) {
                    JSONObject calcItem = JSONObject.parseObject(JSON.toJSONString(matched.get(i)));
                    String id = calcItem.getString("id");
                    String calcName = stripNonAlnum(calcItem.getString("name"));
                    valueItem.put("fieldName", calcName + id.substring(0, 5));
                }
            });
            chartModel.put("assistValue", assistValue);
        }
        return chartModel;
    }

    /**
     * 第一条记录中不在排除列表里的字段名，逗号拼接
     */
    public static String collectOtherKeys(JSONArray records, List<String> excludeKeys) {
        // Only the first record's keys are examined, joined with commas in key-set order, so keys
        // [a, b, c] with excludeKeys [b] give "a,c". A null or empty excludeKeys gives the empty
        // string rather than every key; otherwise records must hold at least one record.
        StringBuilder builder = new StringBuilder();
        if (!CollectionUtils.isEmpty(excludeKeys)) {
            for (String key : records.getJSONObject(0).keySet()) {
                if (!excludeKeys.contains(key)) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(key);
                }
            }
        }
        return builder.length() > 0 ? builder.toString() : "";
    }

    /**
     * 按表单拼接筛选条件，转字典字段和关联记录字段使用_dictVal字段
     */
    public static void applyFilterConditions(List<Object> conditionList, String formValue, Criteria criteria, List<String> dictFields, List<String> linkRecordFields) {
        // Conditions whose form value equals formValue are added to criteria through
        // applyCriteria. A translated or link-record field is redirected to its <field>_dictVal
        // copy, which holds the value from before translation. The second test sees the name left
        // by the first, so a field in both lists is suffixed only once.
        if (!CollectionUtils.isEmpty(conditionList)) {
            conditionList.stream().filter(item -> JSONObject.parseObject(JSON.toJSONString(item)).getJSONObject("form").getString("value").equals(formValue)).collect(Collectors.toList()).forEach(item -> {
                JSONObject mainObj = JSONObject.parseObject(JSON.toJSONString(item));
                Object conditionFieldKey = mainObj.get("value");
                if (!mainObj.containsKey("value")) {
                    conditionFieldKey = mainObj.getString("field");
                }
                String ruleType = mainObj.getString("rule");
                Object ruleValue = mainObj.get("val");
                String conditionField = conditionFieldKey.toString();
                if (!CollectionUtils.isEmpty(dictFields) && dictFields.contains(conditionField)) {
                    conditionField = conditionField + "_dictVal";
                }
                if (!CollectionUtils.isEmpty(linkRecordFields) && linkRecordFields.contains(conditionField)) {
                    conditionField = conditionField + "_dictVal";
                }
                try {
                    applyCriteria(criteria, conditionField, ruleValue, ruleType);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /**
     * 为表单的转字典字段添加 字段_dictVal
     *
     * @param dictListN 字典配置
     * @param tableName 表单名
     * @param operation 已有的文档，为空时新建
     */
    private static Document appendDictValFields(List<Map<String, Object>> dictListN, String tableName, Document operation) {
        //获取当前表转字典字段集合
        List<Map<String, Object>> filterN = dictListN.stream().filter(item -> JSONObject.parseObject(JSON.toJSONString(item)).getString("formKey").equals(tableName)).collect(Collectors.toList());
        // Adds <field>_dictVal: $<field> for every translation entry of the form. When a document
        // is passed in, as buildUnionPipelines does with its table_source document, the entries
        // are appended to it; otherwise the first entry starts a new document. With no entries the
        // argument comes back unchanged, null if null was passed.
        if (!CollectionUtils.isEmpty(filterN)) {
            for (int i = 0; i < filterN.size(); i++) {
                Map itemValue = filterN.get(i);
                if (!itemValue.isEmpty()) {
                    String field = itemValue.get("translateField").toString();//字段
                    if (EmptyCheckUtil.isNotEmpty(operation)) {
                        operation.append(field + "_dictVal", "$" + field);
                    } else {
                        operation = new Document(field + "_dictVal", "$" + field);
                    }
                }
            }
        }
        return operation;
    }

    /**
     * 字段是否为该表单的转字典字段
     *
     * @param dictListN 字典配置
     * @param tableName 表单名
     * @param operation 字段名
     */
    private static boolean hasTranslateField(List<Map<String, Object>> dictListN, String tableName, String operation) {
        //获取当前表转字典字段集合
        List filterN = dictListN.stream().filter(item -> JSONObject.parseObject(JSON.toJSONString(item)).getString("formKey").equals(tableName)).collect(Collectors.toList());
        // True when any translation entry of the form names this field as its translateField; an
        // entry without translateField throws NullPointerException.
        if (!CollectionUtils.isEmpty(filterN)) {
            return filterN.stream().anyMatch(item -> JSONObject.parseObject(JSON.toJSONString(item)).getString("translateField").equals(operation));
        }
        return false;
    }

    /**
     * 按规则拼接查询条件
     *
     * @param criteria 查询条件
     * @param field        字段
     * @param ruleValue   规则值
     * @param ruleType    规则类别
     * @return
     */
    public static Criteria applyCriteria(Criteria criteria, String field, Object ruleValue, String ruleType) throws IOException {
        // ruleType must not be null, since switching on a null String throws NullPointerException.
        // Each rule adds a key through criteria.and(field). Spring Data rejects a Criteria chain that
        // names the same field twice when it is rendered, so two rules on one field in one
        // criteria fail.
        switch (ruleType) {
            // A value naming a SystemDateRangeEnums constant, ignoring case, becomes an inclusive
            // range between the two Date values from DateRangeUtils; any other value is an
            // equality test.
            case "eq":
                /*判断是否为“今天”、“本周”、“本月”日期字符串*/
                Date[] dateRangeByEnum = resolveDateRange(ruleValue);
                if (EmptyCheckUtil.isNotEmpty(dateRangeByEnum)) {
                    criteria.and(field).gte(dateRangeByEnum[0]).lte(dateRangeByEnum[1]);
                } else {
                    criteria.and(field).is(ruleValue);
                }
                break;
            // For a date range $nor keeps documents outside the range, including those without the
            // field; a plain value uses $ne, which also keeps documents where the field is
            // missing.
            case "ne":
                Date[] neDateRange = resolveDateRange(ruleValue);
                if (EmptyCheckUtil.isNotEmpty(neDateRange)) {
                    criteria.norOperator(Criteria.where(field).gte(neDateRange[0]).lte(neDateRange[1]));
                } else {
                    criteria.and(field).ne(ruleValue);
                }
                break;
            // The three like rules are case-sensitive regex matches on the escaped value: like
            // finds it anywhere, left_like requires it at the end and right_like at the start, so
            // ab under left_like gives .*ab$.
            case "like":
                criteria.and(field).regex(".*" + escapeRegex(ruleValue) + ".*");
                break;
            case "left_like":
                criteria.and(field).regex(".*" + escapeRegex(ruleValue) + "$");
                break;
            case "right_like":
                criteria.and(field).regex("^" + escapeRegex(ruleValue) + ".*");
                break;

            // An empty value adds nothing. A Collection is used as it is and must be a List for
            // the cast; text in square brackets is read as a JSON array; text with commas is split
            // into strings, so 1,2 gives ["1", "2"]; any other value becomes a one-element list.
            case "in":
                //支持多选框，下拉
                if (ObjectUtils.isNotEmpty(ruleValue)) {
                    List arrayValue = new ArrayList();
                    if (ruleValue instanceof Collection) {
                        arrayValue = (List) ruleValue;
                    } else {
                        if (ruleValue.toString().startsWith("[") && ruleValue.toString().endsWith("]")) {
                            ObjectMapper objectMapper = new ObjectMapper();
                            arrayValue = objectMapper.readValue(ruleValue.toString(), new TypeReference<List<Object>>() {
                            });
                        } else if (ruleValue.toString().contains(",")) {
                            arrayValue = Arrays.asList(ruleValue.toString().split(","));
                        } else {
                            arrayValue.add(ruleValue);
                        }
                    }
                    criteria.and(field).in(new JSONArray(arrayValue));
                }
                break;
            // The value must be JSON array text; with two or more elements the first two become
            // inclusive bounds, and a shorter array adds nothing.
            case "range":
                //支持范围查询
                if (ObjectUtils.isNotEmpty(ruleValue)) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    List rangeBounds = (List) objectMapper.readValue(ruleValue.toString(), new TypeReference<List<Object>>() {
                    });
                    if (rangeBounds.size() > 1) {
                        criteria.and(field).gte(rangeBounds.get(0)).lte(rangeBounds.get(1));
                    }
                }
                break;
            // Unlike in there is no emptiness check: a value that is not a Collection must be JSON
            // array text, and a null value throws NullPointerException.
            case "not_in":
                if (ruleValue instanceof Collection) {
                    criteria.and(field).nin(ruleValue);
                } else {
                    ObjectMapper objectMapper = new ObjectMapper();
                    List arrayValue = objectMapper.readValue(ruleValue.toString(), new TypeReference<List<Object>>() {
                    });
                    criteria.and(field).nin(arrayValue);
                }
                break;
            // Text that parses as a number is compared as a double, so "10" matches stored numbers
            // above 10.0; other text is compared as given. A null value throws
            // NullPointerException, which the NumberFormatException handler does not catch. ge, lt
            // and le follow the same pattern.
            case "gt":
                try {
                    //针对输入框的数值型判断大小场景
                    double numericValue = Double.parseDouble(ruleValue.toString());
                    criteria.and(field).gt(numericValue);
                } catch (NumberFormatException e) {
                    criteria.and(field).gt(ruleValue);
                }
                break;
            case "ge":
                try {
                    //针对输入框的数值型判断大小场景
                    double numericValue = Double.parseDouble(ruleValue.toString());
                    criteria.and(field).gte(numericValue);
                } catch (NumberFormatException e) {
                    criteria.and(field).gte(ruleValue);
                }
                break;
            case "lt":
                try {
                    //针对输入框的数值型判断大小场景
                    double numericValue = Double.parseDouble(ruleValue.toString());
                    criteria.and(field).lt(numericValue);
                } catch (NumberFormatException e) {
                    criteria.and(field).lt(ruleValue);
                }
                break;
            case "le":
                try {
                    //针对输入框的数值型判断大小场景
                    double numericValue = Double.parseDouble(ruleValue.toString());
                    criteria.and(field).lte(numericValue);
                } catch (NumberFormatException e) {
                    criteria.and(field).lte(ruleValue);
                }
                break;
            // empty and not_empty test only presence: a field holding "" or null counts as
            // existing.
            case "empty":
                criteria.and(field).exists(false);
                break;
            case "not_empty":
                criteria.and(field).exists(true);
                break;
            //不支持
            case "like_with_and":
            // like_with_and and every unknown rule add no condition and return criteria unchanged.
            default:
                break;
        }
        return criteria;
    }

    /**
     * 构建$filter中使用的表达式条件（数组元素变量为$$item）
     *
     * @param field      字段
     * @param ruleValue 规则值
     * @param ruleType  规则类别
     * @return
     */
    public static Document buildExpressionFilter(String field, Object ruleValue, String ruleType) throws IOException {
        // Builds the applyCriteria rules as aggregation expressions over $$item, the variable
        // bound by the $filter in buildJoinPipelines. It returns null for an unknown rule, an
        // empty in or range value, or a range with fewer than two bounds, and the caller then adds
        // nothing.
        Document filter = null;
        switch (ruleType) {
            case "eq":
                /*判断是否为“今天”、“本周”、“本月”日期字符串*/
                Date[] dateRangeByEnum = resolveDateRange(ruleValue);
                if (EmptyCheckUtil.isNotEmpty(dateRangeByEnum)) {
                    filter = new Document("$and", Arrays.asList(
                            new Document("$gte", Arrays.asList("$$item." + field, dateRangeByEnum[0])),
                            new Document("$lte", Arrays.asList("$$item." + field, dateRangeByEnum[1]))));
                } else {
                    // Link-record fields hold arrays, so eq tests membership with the expression
                    // form of $in, which raises an error when its second argument is not an array;
                    // every item must therefore carry the field as an array.
                    if (field.startsWith("link_record_")) {
                        //关联记录字段为数组，判断数组中是否包含该值
                        filter = new Document("$in", Arrays.asList(ruleValue, "$$item." + field));
                    } else {
                        filter = new Document("$eq", Arrays.asList("$$item." + field, ruleValue));
                    }
                }
                break;
            case "ne":
                Date[] neDateRange = resolveDateRange(ruleValue);
                if (EmptyCheckUtil.isNotEmpty(neDateRange)) {
                    filter = new Document("$or", Arrays.asList(
                            new Document("$lt", Arrays.asList("$$item." + field, neDateRange[0])),
                            new Document("$gt", Arrays.asList("$$item." + field, neDateRange[1]))));
                } else {
                    if (field.startsWith("link_record_")) {
                        //数组中不包含该值
                        filter = new Document("$not", new Document("$in", Arrays.asList(ruleValue, "$$item." + field)));
                    } else {
                        filter = new Document("$ne", Arrays.asList("$$item." + field, ruleValue));
                    }
                }
                break;
            // $indexOfCP gives the value's position or -1, so >= 0 means contains; the test is
            // case-sensitive and needs no escaping, and a missing field gives null, which compares
            // below 0.
            case "like":
                //contains操作符
                filter = new Document("$gte", Arrays.asList(new Document("$indexOfCP", Arrays.asList("$$item." + field, ruleValue)), 0));
                break;
            // left_like and right_like use $regexMatch with the escaped value anchored at the end
            // or the start.
            case "left_like":
                filter = new Document("$regexMatch", new Document("input", "$$item." + field).append("regex", escapeRegex(ruleValue) + "$"));
                break;
            case "right_like":
                filter = new Document("$regexMatch", new Document("input", "$$item." + field).append("regex", "^" + escapeRegex(ruleValue)));
                break;
            case "in":
                //支持多选框，下拉
                if (ObjectUtils.isNotEmpty(ruleValue)) {
                    List arrayValue = new ArrayList();
                    if (ruleValue instanceof Collection) {
                        arrayValue = (List) ruleValue;
                    } else {
                        if (ruleValue.toString().startsWith("[") && ruleValue.toString().endsWith("]")) {
                            ObjectMapper objectMapper = new ObjectMapper();
                            arrayValue = objectMapper.readValue(ruleValue.toString(), new TypeReference<List<Object>>() {
                            });
                        } else if (ruleValue.toString().contains(",")) {
                            arrayValue = Arrays.asList(ruleValue.toString().split(","));
                        } else {
                            arrayValue.add(ruleValue);
                        }
                    }
                    filter = new Document("$in", Arrays.asList("$$item." + field, new JSONArray(arrayValue)));
                }
                break;
            case "range":
                //支持范围查询
                if (ObjectUtils.isNotEmpty(ruleValue)) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    List rangeBounds = (List) objectMapper.readValue(ruleValue.toString(), new TypeReference<List<Object>>() {
                    });
                    if (rangeBounds.size() > 1) {
                        filter = new Document("$and", Arrays.asList(
                                new Document("$gte", Arrays.asList("$$item." + field, rangeBounds.get(0))),
                                new Document("$lte", Arrays.asList("$$item." + field, rangeBounds.get(1)))));
                    }
                }
                break;
            case "not_in":
                // not_in has no emptiness check: an empty list makes $in false and $not true, so
                // every item is kept.
                List arrayValue = new ArrayList();
                if (ruleValue instanceof Collection) {
                    arrayValue = (List) ruleValue;
                } else {
                    if (ruleValue.toString().startsWith("[") && ruleValue.toString().endsWith("]")) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        arrayValue = objectMapper.readValue(ruleValue.toString(), new TypeReference<List<Object>>() {
                        });
                    } else if (ruleValue.toString().contains(",")) {
                        arrayValue = Arrays.asList(ruleValue.toString().split(","));
                    } else {
                        arrayValue.add(ruleValue);
                    }
                }
                filter = new Document("$not", new Document("$in", Arrays.asList("$$item." + field, new JSONArray(arrayValue))));
                break;
            // Numeric text is compared as a double, as in applyCriteria; the same holds for ge, lt
            // and le below.
            case "gt":
                try {
                    //针对输入框的数值型判断大小场景
                    double numericValue = Double.parseDouble(ruleValue.toString());
                    filter = new Document("$gt", Arrays.asList("$$item." + field, numericValue));
                } catch (NumberFormatException e) {
                    filter = new Document("$gt", Arrays.asList("$$item." + field, ruleValue));
                }
                break;
            case "ge":
                try {
                    //针对输入框的数值型判断大小场景
                    double numericValue = Double.parseDouble(ruleValue.toString());
                    filter = new Document("$gte", Arrays.asList("$$item." + field, numericValue));
                } catch (NumberFormatException e) {
                    filter = new Document("$gte", Arrays.asList("$$item." + field, ruleValue));
                }
                break;
            case "lt":
                try {
                    //针对输入框的数值型判断大小场景
                    double numericValue = Double.parseDouble(ruleValue.toString());
                    filter = new Document("$lt", Arrays.asList("$$item." + field, numericValue));
                } catch (NumberFormatException e) {
                    filter = new Document("$lt", Arrays.asList("$$item." + field, ruleValue));
                }
                break;
            case "le":
                try {
                    //针对输入框的数值型判断大小场景
                    double numericValue = Double.parseDouble(ruleValue.toString());
                    filter = new Document("$lte", Arrays.asList("$$item." + field, numericValue));
                } catch (NumberFormatException e) {
                    filter = new Document("$lte", Arrays.asList("$$item." + field, ruleValue));
                }
                break;
            // empty compares with null; not_empty only excludes the empty string, so items whose
            // field is null still pass.
            case "empty":
                //该字段为空
                filter = new Document("$eq", Arrays.asList("$$item." + field, null));
                break;
            case "not_empty":
                //该字段不为空
                filter = new Document("$ne", Arrays.asList("$$item." + field, ""));
                break;
            default:
                break;
        }
        return filter;
    }

    /**
     * 日期范围枚举（今天、本周、本月等）转为起止时间
     *
     * @param ruleValue 筛选条件值
     * @return
     */
    private static Date[] resolveDateRange(Object ruleValue) {
        // Returns the range for a value naming a SystemDateRangeEnums constant, ignoring case, and
        // null for an empty or unmatched value. A failure inside the lookup is logged at warn
        // level and also gives null, so callers fall back to a plain comparison.
        Date[] dateRangeByEnum = null;
        try {
            if (EmptyCheckUtil.isNotEmpty(ruleValue)) {
                for (SystemDateRangeEnums dre : SystemDateRangeEnums.values()) {
                    if (dre.name().equalsIgnoreCase(ruleValue.toString())) {
                        dateRangeByEnum = DateRangeUtils.getDateRangeByEnum(dre);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        return dateRangeByEnum;
    }


    /**
     * Describes the output columns of a saved relation. Each header field is looked up, by its
     * name before the hyphen, in the main form's fieldOptions, converted to a map and given the
     * header name as title; each calculated field becomes title, value and type number, with value
     * built as the stripped name plus the first five id characters. Header fields come first, then
     * calculated fields, each in stored order.
     */
    public static List<Map<String, Object>> buildFieldOptions(OnlDragTableRelation onlDragTableRelation) {
        ArrayList relationForms = new ArrayList(2);
        //表单列表
        String subTableList = onlDragTableRelation.getRelationForms();
        //自选字段列表
        String fieldList = onlDragTableRelation.getHeaderFields();
        //计算字段列表
        String calculateFields = onlDragTableRelation.getCalculateFields();
        // Without relationForms text an empty list is returned; with it, headerFields and
        // calculateFields must both parse to arrays, because both are streamed.
        if (StringUtils.isNotBlank(subTableList)) {
            JSONObject jsonObject = JSONObject.parseObject(subTableList);
            JSONArray formList = jsonObject.getJSONArray("formList");
            // 表头字段列表
            JSONArray parsedHeaderFields = JSONArray.parseArray(fieldList);
            // 计算字段列表
            JSONArray parsedCalculateFields = JSONArray.parseArray(calculateFields);
            JSONObject mainTable = formList.getJSONObject(0);
            // 处理表头字段
            Consumer<Object> headerFieldConsumer = headerItem -> {
                JSONObject headerItemObj = JSONObject.parseObject(JSON.toJSONString(headerItem));
                String title = headerItemObj.getString("name");
                String calcField = headerItemObj.getString("value");
                String calcField1 = calcField.split("-")[0];
                // A header field must exist in the main form's fieldOptions, since filter.get(0)
                // throws on an empty result; fields of other forms are not searched.
                List filter = mainTable.getJSONArray("fieldOptions").stream().filter(item -> calcField1.equals(JSONObject.parseObject(item.toString()).getString("value"))).collect(Collectors.toList());
                Map addFields = convertToMap(filter.get(0));
                addFields.put("title", title);
                relationForms.add(addFields);
            };
            // 处理计算字段
            Consumer<Object> calculateFieldConsumer = calculateItem -> {
                JSONObject calculateObj = JSONObject.parseObject(JSON.toJSONString(calculateItem));
                Map addFields = new HashMap(3);
                // 提取字段信息
                String addFiledTxt = calculateObj.getString("name");
                String filed = calculateObj.getString("id");
                String filedName = stripNonAlnum(addFiledTxt) + filed.substring(0, 5);
                addFields.put("title", addFiledTxt);
                addFields.put("value", filedName);
                addFields.put("type", "number");
                relationForms.add(addFields);
            };
            // 遍历并处理字段
            parsedHeaderFields.stream().forEach(headerFieldConsumer);
            parsedCalculateFields.stream().forEach(calculateFieldConsumer);
        }
        return relationForms;
    }

}
