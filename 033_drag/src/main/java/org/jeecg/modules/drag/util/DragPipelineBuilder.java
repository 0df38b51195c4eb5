/*
 * Builds MongoDB aggregation pipelines from JSON field descriptors for dimensions ("name",
 * "type"), measures ("value") and assist fields, and reshapes the result rows into chart series.
 * buildAggregatePipeline and buildTablePipeline assemble raw Document stages. Both call
 * appendTimeRangeMatch, appendFilterConditions and appendFieldMappings, which append stages to a
 * shared pipeline list and fill a shared $project document that the caller appends afterwards.
 * buildRelationPipeline and applyCriterion produce Spring Data operations over joined collections,
 * and buildRelationMetadata describes the columns those produce. resolveDictText and
 * buildChartSeries post-process result rows. Every member is static, and the only state held by
 * the class is the compiled placeholder pattern.
 */
package org.jeecg.modules.drag.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.jeecg.modules.drag.enums.AggregateType;
import org.jeecg.modules.drag.enums.TimeFormat;
import org.jeecg.modules.drag.enums.ConditionOperator;
import org.jeecg.modules.drag.constant.DragConstants;
import org.jeecg.modules.drag.entity.OnlDragTableRelation;
import org.jeecg.modules.drag.vo.OnlDragTableRelationVo;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.LookupOperation;
import org.springframework.data.mongodb.core.aggregation.ProjectionOperation;
import org.springframework.data.mongodb.core.aggregation.UnwindOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.CollectionUtils;

/**
 * 拖拽 MongoDB 聚合管道构建工具
 */
public class DragPipelineBuilder {

    /**
     * Matches each "$...$" placeholder reluctantly, so "$price-x$*$qty-y$" yields group(1) values
     * "price-x" and "qty-y". The "*" between them is never captured, because the next search
     * resumes after the closing "$". Callers use group(1) as an accumulator key and split it at
     * its last "-".
     */
    private static final Pattern placeholderPattern = Pattern.compile("\\$(.*?)\\$");

    // ==================== 核心管道构建入口 ====================

    /**
     * 聚合管道
     * @param query 查询参数
     * @param pojo  过滤条件对象
     * @return
     */
    public static List<Document> buildAggregatePipeline(JSONObject query, JSONObject pojo) throws Exception {

        // The name, value and type arrays must be present, though they may be empty, because they
        // are used below without null checks. assistValue and assistType are optional.
        JSONArray name = pojo.getJSONArray("name");
        JSONArray value = pojo.getJSONArray("value");
        JSONArray type = pojo.getJSONArray("type");
        JSONArray assistValue = pojo.getJSONArray("assistValue");
        JSONArray assistType = pojo.getJSONArray("assistType");
        // A true isAggregation skips both the del_flag match and the time-range match. A null
        // value behaves like false.
        Boolean isAggregation = pojo.getBoolean("isAggregation");

        // The stages come out in this order: del_flag $match, time $match, $addFields, filter
        // $match, lookup and unwind stages, $project, an optional date $match, $group, and an
        // optional $sort.
        List<Document> pipeline = new ArrayList<Document>(3);
        // 构建过滤条件
        if (isAggregation == null || !isAggregation) {
            // Only documents whose del_flag equals DragConstants.ZERO_VALUE go on. The $eq
            // comparison is type-sensitive, so the stored flag must have the same BSON type as the
            // constant.
            pipeline.add(new Document("$match", new Document("del_flag", new Document("$eq", DragConstants.ZERO_VALUE))));
        }

        // project is filled by appendTimeRangeMatch and appendFieldMappings. It is appended as a
        // single $project stage only after every lookup and unwind stage those helpers add, so
        // paths such as "$tempInfo.x" can resolve. Document keeps one value per key, so a field
        // mapped twice ends with its last mapping. For example, a field listed in both name and
        // value gets the value mapping.
        Document project=new Document();
        Document filterMatch = new Document();

        if (isAggregation == null || !isAggregation) {
            // 构建 时间大小条件
            appendTimeRangeMatch(query, pipeline, project);
        }

        // 构建filter中的过滤条件
        appendFilterConditions(query, filterMatch, pipeline);

        // appendFilterConditions may already have appended an $addFields stage that converts
        // formula fields to decimals. This $match comes after it, so the comparisons see the
        // converted values. An empty filterMatch adds no stage at all.
        if (!filterMatch.isEmpty()) {
            pipeline.add(new Document("$match", filterMatch));
        }

        // "other" mode projects date dimension names unchanged. Only "table" mode trims their last
        // character.
        appendFieldMappings(pojo, pipeline, project, "other");
        pipeline.add(new Document("$project", project));
        //构建分组
        Document groupId = new Document();
        // Only the first name entry becomes a group key. Further name entries are projected but
        // are not grouped here.
        if (name.size() > 0) {
            String field = name.getJSONObject(0).getString("fieldName");
            // With customDateType set, the stored value is treated as epoch milliseconds. $add of
            // new Date(0), the field and 28800000 ms produces a date, which $dateToString formats
            // with the TimeFormat pattern, so all rows in the same formatted period fall into one
            // bucket. Without customDateType the raw value is the group key.
            if ("date".equalsIgnoreCase(name.getJSONObject(0).getString("fieldType"))) {
                Document dateDoc = new Document();
                String customDateType = name.getJSONObject(0).getString("customDateType");
                if (StringUtils.isNotBlank(customDateType)) {
                    Document dateToString = new Document("$dateToString",
                            new Document("format", TimeFormat.getFormatByType(customDateType)).append("date",
                                    new Document("$add", Arrays.asList(new Date(0), "$" + field, 28800000L))));

                    // A $match requiring the date field to differ from "" is added before
                    // grouping. It follows the $project stage, so it tests the projected field.
                    Document ne = new Document(ConditionOperator.common_ne.getExpression(), "");
                    if (dateDoc.isEmpty()) {
                        dateDoc.put(field, ne);
                    } else {
                        dateDoc.append(field, ne);
                    }
                    if(!dateDoc.isEmpty()) {
                        pipeline.add(new Document("$match", dateDoc));
                    }
                    groupId.append(field, dateToString);
                } else {
                    groupId.append(field, "$" + field);
                }
            } else {
                groupId.append(field, "$" + field);
            }

        }

        // The first type entry, and then the first assistType entry, add further keys to the
        // compound _id. Sorting on dimensions therefore has to address them as "_id." plus the
        // field name.
        if (type.size() > 0) {
            String field = type.getJSONObject(0).getString("fieldName");
            groupId.append(field, "$" + field);
        }
        // 辅助度量
        if (assistType != null && assistType.size() > 0) {
            String field = assistType.getJSONObject(0).getString("fieldName");
            groupId.append(field, "$" + field);
        }

        // Each measure below appends one accumulator to this $group. All keys share one namespace,
        // so a main measure and an assist measure with the same key overwrite each other.
        Document group = new Document("_id", groupId);

        // A calcVal measure has a fieldName made of placeholders and gets one accumulator per
        // placeholder, keyed by the full placeholder text. Its operator is "$" plus
        // AggregateType.getValueByType of the text after the last "-", applied to the text before
        // it. For example, "$price-x$" gives key "price-x" over "$price". Any other measure is
        // summed under its own name. fieldType "count" always uses $count, and fieldType must not
        // be null.
        value.forEach(v -> {
            JSONObject jsonObject = (JSONObject) JSONObject.toJSON(v);
            String fieldName = jsonObject.getString("fieldName");
            String fieldType = jsonObject.getString("fieldType");
            String widgetType = jsonObject.getString("widgetType");

            if ("calcVal".equals(widgetType)) {
                Matcher ma = placeholderMatcher(fieldName);
                while (ma.find()) {
                    String key = ma.group(1);
                    // Because the split uses lastIndexOf, field names may contain "-":
                    // "unit-price-x" gives field "unit-price" and suffix "x". A placeholder with
                    // no "-" gives an index of -1, and substring then throws
                    // StringIndexOutOfBoundsException.
                    String field = ma.group(1).substring(0, ma.group(1).lastIndexOf("-"));
                    String mathValue = ma.group(1).substring(ma.group(1).lastIndexOf("-") + 1);
                    String mathKey = null;
                    Document mathDoc = null;

                    if (fieldType.equals("count")) {
                        mathDoc = new Document("$count", new Document());
                    } else {
                        mathKey = AggregateType.getValueByType(mathValue);
                        if ("formula".equalsIgnoreCase(widgetType)) {
                            mathDoc = new Document("$" + mathKey, new Document("$toDouble", "$" + field));
                        } else {
                            mathDoc = new Document("$" + mathKey, "$" + field);
                        }
                    }
                    group.append(key, mathDoc);

                }
            } else {
                String mathKey = null;
                Document mathDoc = null;

                if (fieldType.equals("count")) {
                    mathDoc = new Document("$count", new Document());
                } else {
                    if ("formula".equalsIgnoreCase(widgetType)) {
                        mathDoc = new Document("$sum", new Document("$toDouble", "$" + fieldName));
                    } else {
                        mathDoc = new Document("$sum", "$" + fieldName);
                    }
                }
                group.append(fieldName, mathDoc);
            }
        });

        if (assistValue != null && assistValue.size() > 0) {
            assistValue.forEach(v -> {
                JSONObject jsonObject = (JSONObject) JSONObject.toJSON(v);
                String fieldName = jsonObject.getString("fieldName");
                String fieldType = jsonObject.getString("fieldType");
                String widgetType = jsonObject.getString("widgetType");

                if ("calcVal".equals(widgetType)) {
                    Matcher ma = placeholderMatcher(fieldName);
                    while (ma.find()) {
                        String key = ma.group(1);
                        String field = ma.group(1).substring(0, ma.group(1).lastIndexOf("-"));
                        String mathValue = ma.group(1).substring(ma.group(1).lastIndexOf("-") + 1);
                        String mathKey = null;
                        Document mathDoc = null;

                        if (fieldType.equals("count")) {
                            mathDoc = new Document("$count", new Document());
                        } else {
                            mathKey = AggregateType.getValueByType(mathValue);
                            mathDoc = new Document("$" + mathKey, "$" + field);
                        }
                        group.append(key, mathDoc);

                    }
                } else {
                    group.append(fieldName,
                            fieldType.equals("count") ? new Document("$count", new Document()) : new Document("$sum", "$" + fieldName));
                }
            });
        }


        // 在管道中添加分组条件
        pipeline.add(new Document("$group", group));
        // 在管道中添加排序
        JSONObject sorts = query.getJSONObject("sorts");
        // Sort type "2" sorts on an accumulator output at the top level of the grouped row. Any
        // other type sorts on a group key under "_id.". Order "ASC" in any case gives 1; any other
        // value, including null, gives descending.
        if (sorts != null && sorts.size() > 0) {
            String field = sorts.getString("name");
            String sortType = sorts.getString("type");
            String order = sorts.getString("order");
            Document sort = null;
            if ("2".equalsIgnoreCase(sortType)) {
                sort = new Document("$sort", new Document(field, "ASC".equalsIgnoreCase(order) ? 1 : -1));
            } else {
                sort = new Document("$sort", new Document("_id." + field, "ASC".equalsIgnoreCase(order) ? 1 : -1));
            }
            pipeline.add(sort);
        } else if(name.size() > 0){
            //如果是聚合条件没有选择排序时候默认进行时间排序
            String field = "create_time";
            if (!groupId.containsKey("create_time")) {
                field = name.getJSONObject(0).getString("fieldName");
            }
            pipeline.add(new Document("$sort", new Document("_id." + field, 1)));
        }

        return pipeline;
    }

    // ==================== 字段映射 ====================

    private static void appendFieldMappings(JSONObject pojo, List<Document> pipeline, Document project, String type) {
        // Maps every dimension descriptor by widgetType, adding join or unwind stages to the
        // pipeline and entries to project. Measures are mapped last, so their projection wins for
        // a shared key. value must be non-null, while the other arrays are optional here.
        JSONArray name = pojo.getJSONArray("name");
        JSONArray typeFields = pojo.getJSONArray("type");
        JSONArray value = pojo.getJSONArray("value");
        JSONArray assistValue = pojo.getJSONArray("assistValue");
        JSONArray assistType = pojo.getJSONArray("assistType");
        if (null != name && name.size() > 0) {
            name.stream().forEach(i -> {
                JSONObject jsonObject = JSONObject.parseObject(i.toString());
                String fieldName = jsonObject.getString("fieldName");
                String fieldType = jsonObject.getString("fieldType");
                String widgetType = jsonObject.getString("widgetType");

                // For link-record, a $lookup matches localField against _id in the sourceCode
                // collection into "tempInfo". It is unwound with preserveNullAndEmptyArrays true,
                // so documents without a match remain and simply lack the value. Every name lookup
                // uses the alias "tempInfo", and the $project that reads it runs after all of
                // them.
                if ("link-record".equalsIgnoreCase(widgetType)) {
                    String localField = jsonObject.getString("localField");
                    String sourceCode = jsonObject.getString("sourceCode");
                    pipeline.add(new Document("$lookup", new Document("from", sourceCode).append("localField", localField)
                            .append("foreignField", "_id").append("as", "tempInfo")));
                    pipeline.add(new Document("$unwind", new Document("path", "$tempInfo").append("preserveNullAndEmptyArrays", true)));
                    project.append(fieldName, "$tempInfo." + fieldName);
                } else if ("sub-table-design".equalsIgnoreCase(widgetType)) {
                    String sourceCode = jsonObject.getString("sourceCode");
                    pipeline.add(new Document("$unwind", new Document("path", "$" + sourceCode).append("preserveNullAndEmptyArrays", true)));
                    project.append(fieldName, "$" + sourceCode + "." + fieldName);
                } else if ("checkbox".equalsIgnoreCase(widgetType)) {
                    // For checkbox, the array of selected options is unwound, giving one document
                    // per option, so grouping counts each option separately. Documents with a
                    // missing or empty array are kept.
                    pipeline.add(new Document("$unwind", new Document("path", "$" + fieldName).append("preserveNullAndEmptyArrays", true)));
                    project.append(fieldName, "$" + fieldName);
                } else {
                    // In "table" mode, date names carry a one-character suffix that
                    // buildTablePipeline reads as a format rule. Dropping it projects the stored
                    // field, for example "create_timeX" becomes "create_time". A null fieldType
                    // throws here.
                    if (type.equals("table") && fieldType.equals("date")) {
                        fieldName = fieldName.substring(0, fieldName.length() - 1);
                    }
                    project.append(fieldName, "$" + fieldName);
                }
            });
        }

        if (null != typeFields && typeFields.size() > 0) {
            typeFields.stream().forEach(i -> {
                JSONObject jsonObject = JSONObject.parseObject(i.toString());
                String fieldName = jsonObject.getString("fieldName");
                String fieldType = jsonObject.getString("fieldType");
                String widgetType = jsonObject.getString("widgetType");

                // The type-level link-record uses the alias "typeInfo" and unwinds with a plain
                // path string. preserveNullAndEmptyArrays therefore defaults to false, and
                // documents with no joined match are removed from the rest of the pipeline.
                if ("link-record".equalsIgnoreCase(widgetType)) {
                    String localField = jsonObject.getString("localField");
                    String sourceCode = jsonObject.getString("sourceCode");
                    pipeline.add(new Document("$lookup", new Document("from", sourceCode).append("localField", localField)
                            .append("foreignField", "_id").append("as", "typeInfo")));
                    pipeline.add(new Document("$unwind", "$typeInfo"));
                    project.append(fieldName, "$typeInfo." + fieldName);
                } else if ("sub-table-design".equalsIgnoreCase(widgetType)) {
                    String sourceCode = jsonObject.getString("sourceCode");
                    pipeline.add(new Document("$unwind", new Document("path", "$" + sourceCode).append("preserveNullAndEmptyArrays", true)));
                    project.append(fieldName, "$" + sourceCode + "." + fieldName);
                } else if ("checkbox".equalsIgnoreCase(widgetType)) {
                    pipeline.add(new Document("$unwind", new Document("path", "$" + fieldName).append("preserveNullAndEmptyArrays", true)));
                    project.append(fieldName, "$" + fieldName);
                } else {
                    if (type.equals("table") && fieldType.equals("date")) {
                        fieldName = fieldName.substring(0, fieldName.length() - 1);
                    }
                    project.append(fieldName, "$" + fieldName);
                }
            });
        }
        //辅助type
        if (assistType != null && assistType.size() > 0) {
            // Only the first assistType entry is mapped. It gets no "table" date trimming, because
            // its fieldType is not read.
            String fieldName = assistType.getJSONObject(0).getString("fieldName");
            String widgetType = assistType.getJSONObject(0).getString("widgetType");

            if ("link-record".equalsIgnoreCase(widgetType)) {
                String localField = assistType.getJSONObject(0).getString("localField");
                String sourceCode = assistType.getJSONObject(0).getString("sourceCode");
                pipeline.add(new Document("$lookup", new Document("from", sourceCode).append("localField", localField)
                        .append("foreignField", "_id").append("as", "typeInfo")));
                pipeline.add(new Document("$unwind", "$typeInfo"));
                project.append(fieldName, "$typeInfo." + fieldName);
            } else if ("sub-table-design".equalsIgnoreCase(widgetType)) {
                String sourceCode = assistType.getJSONObject(0).getString("sourceCode");
                pipeline.add(new Document("$unwind", new Document("path", "$" + sourceCode).append("preserveNullAndEmptyArrays", true)));
                project.append(fieldName, "$" + sourceCode + "." + fieldName);
            } else if ("checkbox".equalsIgnoreCase(widgetType)) {
                pipeline.add(new Document("$unwind", new Document("path", "$" + fieldName).append("preserveNullAndEmptyArrays", true)));
                project.append(fieldName, "$" + fieldName);
            } else {
                project.append(fieldName, "$" + fieldName);
            }
        }

        // 按照控件类型判断是否计算
        value.forEach(v -> {
            JSONObject jsonObject = (JSONObject) JSONObject.toJSON(v);
            String fieldName = jsonObject.getString("fieldName");
            String widgetType = jsonObject.getString("widgetType");
            if ("calcVal".equals(widgetType)) {
                Matcher ma = placeholderMatcher(fieldName);
                while (ma.find()) {
                    String field = ma.group(1).substring(0, ma.group(1).lastIndexOf("-"));
                    project.append(field, "$" + field);
                }
            } else if ("formula".equals(widgetType)) {
                project.append(fieldName, new Document("$toDecimal", "$" + fieldName));
            } else {
                project.append(fieldName, "$" + fieldName);
            }
        });
        //辅助value
        if (assistValue != null && assistValue.size() > 0) {
            assistValue.forEach(v -> {
                JSONObject jsonObject = (JSONObject) JSONObject.toJSON(v);
                String fieldName = jsonObject.getString("fieldName");
                String widgetType = jsonObject.getString("widgetType");
                if ("calcVal".equals(widgetType)) {
                    Matcher ma = placeholderMatcher(fieldName);
                    while (ma.find()) {
                        String field = ma.group(1).substring(0, ma.group(1).lastIndexOf("-"));
                        project.append(field, "$" + field);
                    }
                } else if ("formula".equals(widgetType)) {
                    project.append(fieldName, new Document("$toDecimal", "$" + fieldName));
                } else {
                    project.append(fieldName, "$" + fieldName);
                }
            });
        }
    }



    // ==================== 时间范围过滤 ====================

    /**
     * 添加时间大小条件
     */
    private static void appendTimeRangeMatch(JSONObject query, List<Document> pipeline, Document project)
            throws ParseException {

        // parseTimeRange returns an empty map when the query has no range, and in that case no
        // stage or projection is added.
        Map<String, Object> map = parseTimeRange(query);
        if (map.size() > 0) {
            String timeField = map.get("timeField").toString();
            Object timeBegin = map.get("timeBegin");
            Object timeEnd = map.get("timeEnd");

            // Both bounds are parsed with the pattern "yyyy-MM-dd HH:mm:ss" and compared through
            // getTime() as inclusive numeric bounds, so the field must hold epoch-millisecond
            // numbers. A malformed bound propagates a ParseException to the caller. The field is
            // also projected so later stages can see it.
            Date dBegin = DateUtils.parseDate(timeBegin.toString(), "yyyy-MM-dd HH:mm:ss");
            Date dEnd = DateUtils.parseDate(timeEnd.toString(), "yyyy-MM-dd HH:mm:ss");

            pipeline.add(new Document("$match",
                    new Document(timeField, new Document("$gte", dBegin.getTime()).append("$lte", dEnd.getTime()))));
            project.append(timeField, "$" + timeField);
        }
    }

    /**
     * 获取时间大小条件 字段,大小时间值
     */
    public static Map<String, Object> parseTimeRange(JSONObject param) {
        // Reads filter.field and filter.range, where range is the array [begin, end]. The three
        // keys are filled only when range is non-empty. A one-element range leaves timeEnd null.
        Map<String, Object> map = new HashMap<String, Object>(5);
        JSONObject filter = param.getJSONObject("filter");
        JSONArray range = filter == null ? null : filter.getJSONArray("range");
        if (range != null && range.size() > 0) {
            String timeField = filter.getString("field");
            String timeBegin = range.getString(0);
            String timeEnd = range.getString(1);
            map.put("timeField", timeField);
            map.put("timeBegin", timeBegin);
            map.put("timeEnd", timeEnd);
        }
        return map;

    }

    // ==================== 过滤条件构建 ====================

    /**
     * 构建filter的过滤条件
     * @param param
     * @param filterMatch
     * @param pipeline
     */
    private static void appendFilterConditions(JSONObject param, Document filterMatch, List<Document> pipeline) {
        // Translates query.filter.fields into a list of conditions combined under "$" +
        // filter.mode. For example, mode "and" produces {"$and": [...]}. Every entry needs a wType
        // and an expression that ConditionOperator.findExpressionByName resolves to a non-null
        // operator.
        JSONObject filter = param.getJSONObject("filter");
        if (filter != null) {
            String mode = "$" + filter.getString("mode");
            JSONArray fields = filter.getJSONArray("fields");
            if (fields != null && fields.size() > 0) {
                List conditions = new ArrayList(5);
                Document addFields = new Document();
                fields.forEach(f -> {
                    JSONObject jo = (JSONObject) JSONObject.toJSON(f);
                    String field = jo.getString("field");
                    String modeName = jo.getString("type");
                    String code = jo.getString("code");
                    String expression = jo.getString("expression");
                    Object value = jo.get("value");
                    String operator = ConditionOperator.findExpressionByName(expression);
                    String wType = jo.getString("wType");
                    // Fields whose wType is formula are converted to Decimal in a shared
                    // $addFields stage, so comparisons on them are numeric. A field listed twice
                    // keeps a single entry.
                    if (wType.equalsIgnoreCase("formula")) {
                        if (addFields.isEmpty()) {
                            addFields.put(field, new Document("$toDecimal", "$" + field));
                        } else {
                            addFields.append(field, new Document("$toDecimal", "$" + field));
                        }
                    }
                    // The text after "_" in the operator is read as a boolean. true builds an $and
                    // of not "", not null, not [] and $exists true, so the field must be present
                    // and non-blank. false builds an $or of the equal forms, so any blank or
                    // missing value matches. code takes precedence over field when it is set.
                    if (operator.startsWith("$exists")) {
                        String[] split = operator.split("_");
                        String logicOperator = Boolean.valueOf(split[1]).booleanValue() ? "$and" : "$or";
                        String compareOperator = Boolean.valueOf(split[1]).booleanValue() ? ConditionOperator.common_ne.getExpression()
                                : ConditionOperator.common_eq.getExpression();
                        String key = StringUtils.isNotBlank(code) ? code : field;
                        List objects = Arrays.asList(new Document[]{new Document(key, (new Document(compareOperator, "")))
                                , new Document(key, (new Document(compareOperator, new BsonNull())))
                                , new Document(key, (new Document(compareOperator, Arrays.asList())))
                                , new Document(key, (new Document("$exists", Boolean.valueOf(split[1]))))});
                        conditions.add(new Document(logicOperator, objects));
                    } else if (operator.startsWith("like")) {
                        // The value is quoted so regex characters match literally, and matching is
                        // case-insensitive. Exact "like" matches anywhere, an operator containing
                        // "begin" anchors at the start, and any other like-operator anchors at the
                        // end. For example, value "a.b" matches "xA.Bx" but not "aXb".
                        String literal = Pattern.quote(String.valueOf(value));
                        Pattern pattern = Pattern
                                .compile("like".equalsIgnoreCase(operator) ? ".*" + literal + ".*"
                                        : operator.contains("begin") ? "^" + literal + ".*" : ".*" + literal + "$", Pattern.CASE_INSENSITIVE);
                        conditions.add(new Document(field, pattern));
                    } else if (operator.contains("in")) {
                        if (StringUtils.isNotBlank(code)) {
                            JSONArray objects = JSONArray.parseArray(value.toString());
                            List list = new ArrayList();
                            objects.forEach(o -> list.add(new Document(code, o)));
                            conditions.add(new Document("$or", list));
                        } else if (Arrays.asList(DragConstants.AREA_LINKAGE_TYPES).contains(wType) && oConvertUtils.isNotEmpty(value)) {

                            String[] arr = value.toString().split(",");
                            JSONArray ja = new JSONArray(Arrays.asList(arr));
                            conditions.add(new Document(field, new Document(operator, ja)));
                        } else {
                            JSONArray objects = JSONArray.parseArray(value.toString());
                            conditions.add(new Document(field, new Document(operator, objects)));
                        }
                    } else if (operator.contains("between")) {
                        // Exact "between" keeps begin <= field <= end. Any other between-operator
                        // keeps values strictly outside, through an $or of $lt begin and $gt end.
                        // For date types, both bounds are first turned into epoch milliseconds by
                        // parseDateToEpochMillis using the server's zone.
                        Object begin = jo.get("begin");
                        Object end = jo.get("end");
                        if ("date".equalsIgnoreCase(modeName)) {
                            begin = parseDateToEpochMillis(begin.toString());
                            end = parseDateToEpochMillis(end.toString());
                        }
                        if ("between".equals(operator)) {
                            conditions.add(new Document(field, new Document("$gte", begin).append("$lte", end)));
                        } else {
                            conditions.add(new Document("$or", Arrays.asList(
                                    new Document(field, new Document("$lt", begin)),
                                    new Document(field, new Document("$gt", end)))));
                        }
                    } else if ("date".equalsIgnoreCase(modeName)) {
                        // For the remaining date conditions, begin and end are read as strings.
                        // Which of them is used depends on the expression name, tested as
                        // substrings in order: "eq", then "ne", then "gt", then "lt".
                        String beginTime = jo.getString("begin");
                        String endTime = jo.getString("end");
                        try {

                            // An "eq" date condition means within the range from begin to end,
                            // inclusive. An "ne" condition means before begin, after end, or
                            // stored as "" or null.
                            if (expression.contains("eq")) {
                                conditions.add(new Document(field,
                                        new Document("$gte", parseDateToEpochMillis(beginTime)).append("$lte", parseDateToEpochMillis(endTime))));
                            } else if (expression.contains("ne")) {
                                conditions.add(
                                        new Document(
                                                "$or",
                                                Arrays.asList(new Document(field, new Document("$lt", parseDateToEpochMillis(beginTime))),
                                                        new Document(field, new Document("$gt", parseDateToEpochMillis(endTime))),
                                                        new Document(field, new Document("$eq", "")),
                                                        new Document(field, new Document("$eq", new BsonNull())))));
                            } else if (expression.contains("gt") || expression.contains("gte")) {
                                // A gt-style condition uses end as its bound, a lt-style condition
                                // uses begin, and any other operator uses value. The operator from
                                // ConditionOperator is applied as is.
                                long timestamp = DateUtils.str2Date(endTime, DateUtils.datetimeFormat.get()).getTime();
                                conditions.add(new Document(field, new Document(operator, timestamp)));
                            } else if (expression.contains("lt") || expression.contains("lt")) {
                                long timestamp = DateUtils.str2Date(beginTime, DateUtils.datetimeFormat.get()).getTime();
                                conditions.add(new Document(field, new Document(operator, timestamp)));

                            } else {
                                long timestamp = DateUtils.str2Date(value.toString(), DateUtils.datetimeFormat.get()).getTime();
                                conditions.add(new Document(field, new Document(operator, timestamp)));
                            }

                        } catch (Exception e) {
                            // Any parse failure is printed and that single condition is left out.
                            // The other conditions still apply.
                            e.printStackTrace();
                        }
                    } else {
                        // With code set, the value is parsed as a JSON array and $all requires the
                        // stored array to contain every listed element. Otherwise the plain
                        // {field: {operator: value}} form is used.
                        if (StringUtils.isNotBlank(code)) {
                            JSONArray objects = JSONArray.parseArray(value.toString());
                            conditions.add(new Document(code, new Document("$all", objects)));
                        } else {
                            conditions.add(new Document(field, new Document(operator, value)));
                        }
                    }
                });

                // mongo中表达式使用toDecimal处理下精度问题
                if (!addFields.isEmpty()) {
                    // $addFields is appended at once, before the caller appends the $match built
                    // from filterMatch. That order lets the match compare the decimal values.
                    pipeline.add(new Document("$addFields", addFields));
                }
                // Nothing is put when fields is empty or missing. buildAggregatePipeline then adds
                // no match stage, whereas buildTablePipeline adds $match {}, which matches every
                // document.
                filterMatch.put(mode, conditions);
            }
        }
    }

    // ==================== 数据表聚合管道 ====================

    public static List<Document> buildTablePipeline(JSONObject query, JSONObject pojo) throws ParseException {
        // This works like buildAggregatePipeline, with these differences: it always applies the
        // del_flag and time filters, it groups on every name and type entry, and it groups only
        // when there are measures. name and type must be non-null.
        JSONArray name = pojo.getJSONArray("name");
        JSONArray value = pojo.getJSONArray("value");
        JSONArray type = pojo.getJSONArray("type");

        List<Document> pipeline = new ArrayList<Document>(3);
        // 构建过滤条件
        pipeline.add(new Document("$match", new Document("del_flag", new Document("$eq", DragConstants.ZERO_VALUE))));
        Document project=new Document();
        Document filterMatch = new Document();
        // 构建时间大小条件
        appendTimeRangeMatch(query, pipeline, project);
        // 构建filter中的过滤条件
        appendFilterConditions(query, filterMatch, pipeline);
        // An empty filterMatch gives $match {}, which lets every document through.
        pipeline.add(new Document("$match", filterMatch));
        // "table" mode trims the rule suffix from date names, so the projected stored field is the
        // same one that dateField reads below.
        appendFieldMappings(pojo, pipeline, project, "table");
        pipeline.add(new Document("$project", project));
        //构建分组
        Document groupId = new Document();

        // Dimensions are taken as name entries followed by type entries, and this order becomes
        // the key order inside _id.
        JSONArray dims = new JSONArray();
        dims.addAll(name);
        dims.addAll(type);

        if (dims.size() > 0) {
            Document dateDoc = new Document();
            dims.forEach(dim -> {
                JSONObject jo = (JSONObject) JSONObject.toJSON(dim);
                String field = jo.getString("fieldName");
                if ("date".equalsIgnoreCase(jo.getString("fieldType"))) {
                    // The last character of a date dimension is its rule type, passed to
                    // TimeFormat.getFormatByType, unless customDateType overrides it. The rest of
                    // the name is the stored field. For example, "create_timeX" is grouped under
                    // key "create_timeX", formatted from "$create_time" with rule "X".
                    String ruleTypes = field.substring(field.length() - 1);
                    if (StringUtils.isNotBlank(jo.getString("customDateType"))) {
                        ruleTypes = jo.getString("customDateType");
                    }
                    String dateField = field.substring(0, field.length() - 1);
                    Document dateToString = new Document("$dateToString", new Document("format", TimeFormat.getFormatByType(ruleTypes))
                            .append("date", new Document("$add", Arrays.asList(new Date(0), "$" + dateField, 28800000L))));
                    groupId.append(field, dateToString);

                    Document ne = new Document(ConditionOperator.common_ne.getExpression(), "");
                    if (dateDoc.isEmpty()) {
                        dateDoc.put(dateField, ne);
                    } else {
                        dateDoc.append(dateField, ne);
                    }
                } else {
                    groupId.append(field, "$" + field);
                }
            });
            // The exclusions of "" collected for all date dimensions go into one $match. It runs
            // after $project and before $group.
            if(!dateDoc.isEmpty()) {
                pipeline.add(new Document("$match", dateDoc));
            }
        }

        // Without measures no $group is added. Rows then stay one per document, and the sort below
        // uses plain field names without the "_id." prefix.
        if (value != null && value.size() > 0) {
            Document group = new Document("_id", groupId);
            value.forEach(v -> {
                JSONObject jo = (JSONObject) JSONObject.toJSON(v);
                String fieldName = jo.getString("fieldName");
                String fieldType = jo.getString("fieldType");
                String widgetType = jo.getString("widgetType");
                if ("calcVal".equals(widgetType)) {
                    // Same placeholder rules as buildAggregatePipeline: one accumulator per
                    // placeholder, keyed by the placeholder text, with the operator chosen by the
                    // text after the last "-".
                    Matcher ma = placeholderPattern.matcher(fieldName);
                    while (ma.find()) {
                        String key = ma.group(1);
                        String field = ma.group(1).substring(0, ma.group(1).lastIndexOf("-"));
                        String mathValue = ma.group(1).substring(ma.group(1).lastIndexOf("-") + 1);
                        String mathKey = null;
                        Document mathDoc = null;
                        if (fieldType.equals("count")) {
                            mathDoc = new Document("$count", new Document());
                        } else {
                            mathKey = AggregateType.getValueByType(mathValue);
                            if ("formula".equalsIgnoreCase(widgetType)) {
                                mathDoc = new Document("$" + mathKey, new Document("$toDouble", "$" + field));
                            } else {
                                mathDoc = new Document("$" + mathKey, "$" + field);
                            }
                        }
                        group.append(key, mathDoc);
                    }
                } else {
                    String mathKey = null;
                    Document mathDoc = null;
                    if (fieldType.equals("count")) {
                        mathDoc = new Document("$count", new Document());
                    } else {
                        if ("formula".equalsIgnoreCase(widgetType)) {
                            mathDoc = new Document("$sum", new Document("$toDouble", "$" + fieldName));
                        } else {
                            mathDoc = new Document("$sum", "$" + fieldName);
                        }
                    }
                    group.append(fieldName, mathDoc);
                }

            });
            pipeline.add(new Document("$group", group));
        }

        JSONObject sorts = query.getJSONObject("sorts");
        Document sort = null;
        // Every name field sorts ascending in declared order, under "_id." when grouped. The user
        // sort is appended last. If it names a key that is already present, Document keeps that
        // key's original position and only replaces its direction.
        for (int i = 0; i < name.size(); i++) {
            String fieldName = name.getJSONObject(i).getString("fieldName");
            if (value != null && value.size() > 0) {
                fieldName = "_id." + fieldName;
            }
            if (i == 0) {
                sort = new Document(fieldName, 1);
            } else {
                sort.append(fieldName, 1);
            }
        }
        if (sorts != null && sorts.size() > 0) {
            String field = sorts.getString("name");
            String sortType = sorts.getString("type");
            String order = sorts.getString("order");
            sort.append("2".equalsIgnoreCase(sortType) ? field : "_id." + field, "ASC".equalsIgnoreCase(order) ? 1 : -1);
        }
        pipeline.add(new Document("$sort", sort));
        return pipeline;
    }

    // ==================== 关联表管道 ====================

    /**
     * 添加聚合表达式
     *
     * @param onlDragTableRelation
     * @return
     */
    public static Map<String, Object> buildRelationPipeline(OnlDragTableRelationVo onlDragTableRelation) {
        // The result map holds "tableName", the value of the first formList entry, which is the
        // main collection, and "dbObjects", the ordered list of Spring AggregationOperation stages
        // for that collection.
        Map<String, Object> map = new HashMap<>(2);
        List<AggregationOperation> pipelineList = new ArrayList<>(3);
        // 获取数据源表
        Map relationForms = onlDragTableRelation.getRelationForms();
        JSONArray formList = JSONArray.parseArray(JSON.toJSONString(relationForms.get("formList")));
        JSONArray fieldList = JSONArray.parseArray(JSON.toJSONString(relationForms.get("fieldList")));

        List header = onlDragTableRelation.getHeaderFields();
        List calculateFields = onlDragTableRelation.getCalculateFields();
        List filterConditions = onlDragTableRelation.getFilterCondition();

        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(formList.get(0)));
        // 主表标识
        String tableName = jsonObject.getString("value");
        map.put("tableName", tableName);
        List<String> lookUpTable = new ArrayList<>();
        // 构建连接条件
        for (int i = 0; i < fieldList.size(); i++) {
            // Each fieldList entry maps collection names to field names. For every key other than
            // the main table and "id", the main table's field is the localField and that key's
            // field is the foreignField. For example, with main t1 and entry
            // {"t1":"code","t2":"code"}, t2 is joined as "table_t2", and "code" is recorded
            // because both sides use the same name.
            JSONObject jo = fieldList.getJSONObject(i);
            Set<String> keySet = jo.keySet();
            for (String key : keySet) {
                if (!key.equals(tableName) && !"id".equals(key)) {
                    // 源表字段
                    String formFields = jo.getString(tableName);
                    // 子表字段
                    String targetForms = jo.getString(key);
                    // 如果主表和从表选中字段都是一致进行展开操作
                    if (formFields.equalsIgnoreCase(targetForms)) {
                        lookUpTable.add(formFields);
                    }

                    LookupOperation lookup = Aggregation.lookup(key, formFields, targetForms, "table_" + key);
                    // The unwind preserves documents with no joined match, so later stages see a
                    // missing "table_" subdocument instead of losing the row.
                    UnwindOperation unwind = Aggregation.unwind("table_" + key, true);
                    pipelineList.add(lookup);
                    pipelineList.add(unwind);
                }
            }
        }

        // Conditions are grouped by their form's value. Each form with at least one condition
        // contributes one $match stage. Fields of joined forms are addressed as "table_" + form +
        // "." + field, the alias used by the lookups above.
        if (!CollectionUtils.isEmpty(filterConditions)) {
            formList.stream().forEach(o -> {
                String form = JSONObject.parseObject(JSON.toJSONString(o)).getString("value");
                List<Object> collect = (List<Object>) filterConditions.stream().filter(o1 -> {
                    //过滤条件
                    JSONObject condition = JSONObject.parseObject(JSON.toJSONString(o1));
                    return condition.getJSONObject("form").getString("value").equals(form);
                }).collect(Collectors.toList());
                Criteria criteria = new Criteria();
                collect.forEach(o2 -> {
                    JSONObject filter = JSONObject.parseObject(JSON.toJSONString(o2));
                    String field = filter.getString("value");
                    String rule = filter.getString("rule");
                    String val = filter.getString("val");
                    String mongoField = field;
                    if (!form.equals(tableName)) {
                        mongoField = "table_" + form + "." + field;
                    }

                    try {
                        applyCriterion(criteria, mongoField, val, rule);
                    } catch (Exception e) {
                        // applyCriterion can throw JsonProcessingException when parsing list
                        // values. It is wrapped in an unchecked exception because the lambda
                        // cannot throw checked exceptions.
                        throw new RuntimeException(e);
                    }

                });
                if (collect.size() > 0) {
                    pipelineList.add(Aggregation.match(criteria));
                }

            });
        }

        // field holds source expressions and allFields holds their aliases. calculateProjection
        // pairs them by index, so every add to one must be matched by an add to the other.
        // fieldName and groupFields hold the header fields, includedFields is what the first
        // $project keeps, and allFieldname lists the fields that get aggregated.
        List<String> includedFields = new ArrayList<>();
        List<String> allFields = new ArrayList<>();
        List<String> allFieldname = new ArrayList<>();
        List<String> field = new ArrayList<>();
        List<String> fieldName = new ArrayList<>();

        List<String> groupFields = new ArrayList<>();


        header.stream().forEach(o -> {
            String value = JSONObject.parseObject(JSON.toJSONString(o)).getString("value");
            // A header value is split at "-", and the text before the first "-" is the field name.
            // That name goes into all five lists.
            String[] split = value.split("-");

            includedFields.add(split[0]);
            field.add(split[0]);
            fieldName.add(split[0]);
            allFields.add(split[0]);
            groupFields.add(split[0]);
        });

        calculateFields.stream().forEach(o -> {
            String formulas = JSONObject.parseObject(JSON.toJSONString(o)).getString("formulas");
            String regex = "\\$(.*?)\\$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(formulas);
            while (matcher.find()) {
                // Placeholder text is split at "@": index 1 is the field and index 2 the table. A
                // main-table field is referenced directly and others through "table_" + table.
                // Duplicates are skipped by path, and only the bare field name is added to
                // allFieldname.
                String[] split = matcher.group(1).split("@");
                String t = null;
                if (!tableName.equals(split[2])) {
                    t = "table_" + split[2] + "." + split[1];
                } else {
                    t = split[1];
                }
                if (!includedFields.contains(t)) {
                    includedFields.add(t);
                    allFieldname.add(split[1]);
                }
            }

        });

        ProjectionOperation project = Aggregation.project();
        for (String field1 : includedFields) {
            project = project.andInclude(field1);
        }
        pipelineList.add(project);

        // Rows are grouped by the header fields with a row count. Each referenced field gets max
        // under its own name plus sum_, max_, min_ and avg_. For example, "price" yields price,
        // sum_price, max_price, min_price and avg_price.
        GroupOperation group = Aggregation.group(groupFields.stream().toArray(String[]::new)).count().as("count");
        for (String field1 : allFieldname) {
            group = group.max(field1).as(field1).sum(field1).as("sum_" + field1).max(field1).as("max_" + field1).min(field1).as("min_" + field1).avg(field1).as("avg_" + field1);
        }
        pipelineList.add(group);
        ProjectionOperation projectionOperation = Aggregation.project();
        for (String field1 : groupFields) {
            // With a single group field, Spring stores the key directly as _id, so it is renamed
            // back. With several fields, _id is a subdocument and each "_id." + field path is
            // included instead.
            if (groupFields.size() == 1) {
                projectionOperation = projectionOperation.and("_id").as(field1);
            } else {
                projectionOperation = projectionOperation.andInclude("_id." + field1);
            }
        }

        for (String field1 : allFieldname) {
            projectionOperation = projectionOperation.andInclude(field1, "sum_" + field1, "max_" + field1, "min_" + field1,
                    "avg_" + field1);
        }
        pipelineList.add(projectionOperation);

        List<String> specName = new ArrayList<>(2);
        for (int i = 0; i < calculateFields.size(); i++) {
            JSONObject calculateField = JSONObject.parseObject(JSON.toJSONString(calculateFields.get(i)));
            String id = calculateField.getString("id");
            String formulas = calculateField.getString("formulas");
            specName.add(id);
            String regex = "[+\\-*/]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(formulas);
            // A formula with no + - * / is treated as plain references. Each placeholder adds one
            // source, prefixed by AggregateType.getValueWithSuffix of index 3 when present, paired
            // with the alias id + "#field".
            if (!matcher.find()) {
                System.out.println("字符串不包含+-*/字符");
                String variableRegex = "\\$(.*?)\\$";
                Pattern variablePattern = Pattern.compile(variableRegex);
                Matcher variableMatcher = variablePattern.matcher(formulas);
                while (variableMatcher.find()) {
                    String[] split = variableMatcher.group(1).split("@");
                    String t = null;
                    String variableField = split[1];
                    String variableTable = split[2];
                    if (split.length > 3) {
                        t = AggregateType.getValueWithSuffix(split[3]) + variableField;
                        field.add(t);
                    } else {
                        field.add(variableField);
                    }
                    allFields.add(id + "#" + "field");
                }
            } else {
                // A formula with operators has each placeholder's inner text replaced by its
                // column name. The "$" marks are then stripped and every "-" is rewritten as
                // "+(-1)*". The result is paired with the alias id + "#expression".
                String resolvedFormula = formulas;
                String variableRegex = "\\$(.*?)\\$";
                Pattern variablePattern = Pattern.compile(variableRegex);
                Matcher variableMatcher = variablePattern.matcher(resolvedFormula);
                while (variableMatcher.find()) {
                    String[] split = variableMatcher.group(1).split("@");

                    if (split.length > 3) {
                        String t = AggregateType.getValueWithSuffix(split[3]);
                        resolvedFormula = resolvedFormula.replaceAll(variableMatcher.group(1), t + split[1]);
                    } else {
                        String t = split[1];
                        resolvedFormula = resolvedFormula.replaceAll(variableMatcher.group(1), t);
                    }
                }
                // Trace: "$a@price@t1$-$b@cost@t1$" becomes "$price$-$cost$", then "price-cost",
                // then "price+(-1)*cost".
                field.add(resolvedFormula.replaceAll("\\$", "").replaceAll("\\-", "+(-1)*"));
                allFields.add(id + "#" + "expression");
            }
        }


        ProjectionOperation calculateProjection = Aggregation.project();

        // An alias containing "#" outputs under the calculate id. The "expression" kind goes
        // through andExpression, which Spring parses into MongoDB arithmetic operators, while the
        // "field" kind is a plain rename. Header pairs have alias equal to source and are simply
        // kept. Blank entries are skipped.
        for (int i = 0; i < field.size(); i++) {
            String alias = allFields.get(i);
            String source = field.get(i);
            if (StringUtils.isNotBlank(alias) && StringUtils.isNotBlank(source)) {
                if (alias.contains("#")) {
                    String[] aliasParts = alias.split("#");
                    String calculateId = aliasParts[0];
                    if ("expression".equals(aliasParts[1])) {
                        calculateProjection = calculateProjection.andExpression(source).as(calculateId);
                    } else {
                        calculateProjection = calculateProjection.and(source).as(calculateId);
                    }
                } else {
                    calculateProjection = calculateProjection.and(source).as(alias);
                }
            }
        }
        pipelineList.add(calculateProjection);

        // Rows are regrouped by the header fields, and each calculate id's distinct values are
        // collected with addToSet. The unwinds below turn each set back into one row per value.
        GroupOperation calculateGroup =
                Aggregation.group(groupFields.stream().toArray(String[]::new));
        for (int i = 0; i < specName.size(); i++) {

            String specId = specName.get(i).toString();
            calculateGroup = calculateGroup.addToSet(specId).as(specId);
        }
        pipelineList.add(calculateGroup);

        ProjectionOperation includes = Aggregation.project();
        for (String field2 : groupFields) {
            if (groupFields.size() == 1) {
                includes = includes.and("_id").as(field2);
            } else {
                includes = includes.andInclude("_id." + field2);
            }
        }

        // Each unwind is appended inside the loop, so all of them come before the includes
        // projection that is appended after it.
        for (String field2 : specName) {
            includes = includes.andInclude(field2);
            pipelineList.add(Aggregation.unwind(field2, true));
        }
        pipelineList.add(includes);

        // Header fields that served as the same-named join key on both sides are unwound after
        // this projection is built. Their unwind stages come before the projection in the list.
        if (lookUpTable.size() > 0) {
            ProjectionOperation lookupProjection = Aggregation.project();
            for (String field2 : fieldName) {
                lookupProjection = lookupProjection.and(field2).as(field2);
                if (lookUpTable.contains(field2)) {
                    pipelineList.add(Aggregation.unwind(field2, true));
                }
            }

            for (String field4 : specName) {
                lookupProjection = lookupProjection.andInclude(field4);

            }
            pipelineList.add(lookupProjection);
        }

        // The final order is ascending by the header fields, in header order.
        pipelineList.add(Aggregation.sort(Sort.Direction.ASC, fieldName.stream().toArray(String[]::new)));

        //增加分页逻辑
        Integer pageNo = onlDragTableRelation.getPageNum();
        Integer pageSize = onlDragTableRelation.getPageSize();
        if (ObjectUtils.isNotEmpty(pageNo)) {
            pipelineList.add(Aggregation.facet(Aggregation.count().as("count")).as("total").
                    and(Aggregation.skip((pageNo - 1) * pageSize),
                            Aggregation.limit(pageSize)).as("record"));
        }
        map.put("dbObjects", pipelineList);
        return map;
    }

    /**
     * 关联表mongo构建规则
     * @param criteria
     * @param field
     * @param val
     * @param rule
     * @return
     * @throws JsonProcessingException
     */
    public static Criteria applyCriterion(Criteria criteria, String field, String val, String rule)
            throws JsonProcessingException {
        // Adds one condition for field to the given criteria according to rule, and returns that
        // same criteria. "like_with_and" and unknown rules add nothing. eq and ne compare against
        // val as a string, with no numeric conversion.
        switch (rule) {
            case "eq":
                criteria.and(field).is(val);
                break;
            case "ne":
                criteria.and(field).ne(val);
                break;
            case "like":
                // Matches val anywhere as a literal, case-sensitively, unlike the like branch of
                // appendFilterConditions.
                criteria.and(field).regex(".*" + Pattern.quote(String.valueOf(val)) + ".*"); // 模糊匹配
                break;
            case "in":
                List<Object> valueAsList;
                // Text in the form "[...]" is parsed as a JSON array by Jackson, which keeps
                // numbers numeric. Comma text is split into strings, for example "a,b" gives
                // ["a","b"]. Any other text becomes a one-element list.
                if (val.startsWith("[") && val.endsWith("]")) {
                    ObjectMapper mapper = new ObjectMapper();
                    valueAsList = mapper.readValue(val, new TypeReference<List<Object>>() {
                    });
                } else if (val.contains(",")) {
                    String[] split = val.split(",");
                    valueAsList = Arrays.asList(split);
                } else {
                    valueAsList = new ArrayList<>();
                    valueAsList.add(val);
                }
                criteria.and(field).in(valueAsList);
                break;
            case "not_in":
                // not_in requires a JSON array. Any other text makes readValue throw
                // JsonProcessingException.
                ObjectMapper mapper = new ObjectMapper();
                List<Object> excludedValues = mapper.readValue(val, new TypeReference<List<Object>>() {
                });
                criteria.and(field).nin(excludedValues);
                break;
            case "gt":
                // If val parses as a double it is compared as a number, for example "10" becomes
                // 10.0. Otherwise it is compared as a string, for example "abc". The ge, lt and le
                // cases follow the same rule.
                try {
                    Double num = Double.parseDouble(val);
                    criteria.and(field).gt(num);
                } catch (NumberFormatException e) {
                    criteria.and(field).gt(val);
                }
                break;
            case "ge":
                try {
                    Double num = Double.parseDouble(val);
                    criteria.and(field).gte(num);
                } catch (NumberFormatException e) {
                    criteria.and(field).gte(val);
                }
                break;
            case "lt":
                try {
                    Double num = Double.parseDouble(val);
                    criteria.and(field).lt(num);
                } catch (NumberFormatException e) {
                    criteria.and(field).lt(val);
                }
                break;
            case "le":
                try {
                    Double num = Double.parseDouble(val);
                    criteria.and(field).lte(num);
                } catch (NumberFormatException e) {
                    criteria.and(field).lte(val);
                }
                break;
            case "like_with_and":
                break;
            case "left_like":
                // left_like requires the value to end with val, and right_like requires it to
                // start with val. Both match val literally through Pattern.quote.
                criteria.and(field).regex(".*" + Pattern.quote(String.valueOf(val)) + "$"); // 左边模糊匹配
                break;
            case "right_like":
                criteria.and(field).regex("^" + Pattern.quote(String.valueOf(val)) + ".*"); // 右边模糊匹配
                break;
            case "range":
                // range requires a JSON array. Its first two elements become inclusive bounds, and
                // with fewer than two elements nothing is added.
                ObjectMapper rangeMapper = new ObjectMapper();
                List<Object> rangeBounds = rangeMapper.readValue(val, new TypeReference<List<Object>>() {
                });
                if (rangeBounds.size() > 1) {
                    criteria.and(field).gte(rangeBounds.get(0)).lte(rangeBounds.get(1));
                }
                break;
            case "empty":
                // These rules test only whether the field is present, so a stored "" or null still
                // counts as present for not_empty.
                criteria.and(field).exists(false);
                break;
            case "not_empty":
                criteria.and(field).exists(true);
                break;
            default:
                break;
        }
        return criteria;
    }

    // ==================== 关联表元数据 ====================

    /**
     * 获取关联表返回的表头数据
     * @param onlDragTableRelation
     * @return
     */
    public static List<Map<String, Object>> buildRelationMetadata(OnlDragTableRelation onlDragTableRelation) {
        // Builds one column descriptor per header field, followed by one per calculate field. The
        // result is empty when relationForms is blank. When it is not blank, headerFields and
        // calculateFields must hold JSON arrays.
        List<Map<String, Object>> resList = new ArrayList<>(2);
        String relationForms = onlDragTableRelation.getRelationForms();
        String headerFields = onlDragTableRelation.getHeaderFields();
        String calculateFields = onlDragTableRelation.getCalculateFields();
        if (StringUtils.isNotBlank(relationForms)) {
            JSONObject formsObj = JSONObject.parseObject(relationForms);
            JSONArray formList = formsObj.getJSONArray("formList");
            JSONArray header = JSONArray.parseArray(headerFields);
            JSONArray calculates = JSONArray.parseArray(calculateFields);
            JSONObject form = formList.getJSONObject(0);
            Consumer headerConsumer = o -> {
                JSONObject headerItem = JSONObject.parseObject(JSON.toJSONString(o));
                String name = headerItem.getString("name");
                String value = headerItem.getString("value");
                // The text before the first "-" is looked up in the first form's fieldOptions, and
                // the first match is copied with toMap and titled with name. Every header field
                // must appear there, because an unmatched one makes get(0) throw.
                String[] split = value.split("-");
                JSONArray fieldOptions = form.getJSONArray("fieldOptions");
                List<Object> collect = fieldOptions.stream().filter(option -> {
                    JSONObject fieldOption = JSONObject.parseObject(option.toString());
                    String optionValue = fieldOption.getString("value");
                    return split[0].equals(optionValue);
                }).collect(Collectors.toList());
                Map<String, Object> map = toMap(collect.get(0));
                map.put("title", name);
                resList.add(map);
            };

            Consumer calculateConsumer = o -> {
                JSONObject calculateItem = JSONObject.parseObject(JSON.toJSONString(o));
                String name = calculateItem.getString("name");
                // A calculated column is keyed by its id, the same name buildRelationPipeline
                // projects it under, and is always typed "number".
                Map<String, Object> map = new HashMap<>(3);
                map.put("title", name);
                map.put("value", calculateItem.getString("id"));
                map.put("type", "number");
                resList.add(map);
            };
            header.stream().forEach(headerConsumer);
            calculates.stream().forEach(calculateConsumer);
        }
        return resList;
    }

    public static Map<String, Object> toMap(Object o) {
        // Jackson converts a bean or map into a fresh Map<String, Object>, using its default
        // property rules.
        ObjectMapper mapper = new ObjectMapper();
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) mapper.convertValue(o, Map.class);
        return map;
    }

    // ==================== 图表数据处理 ====================

    /**
     * 封装echars数据格式
     * @param aggregation
     * @param aggregationList
     * @param chartType
     * @return
     */
    public static List<Map<String, Object>> buildChartSeries(JSONObject aggregation, List<Map<String, Object>> aggregationList, String chartType) {
        // Shapes rows into series items with name, value, type and yAxisIndex. Main series use
        // axis "0" and assist series axis "1". Rows should already have passed through
        // resolveDictText, because "value" prefers the original stored under field + "_dictVal"
        // over the displayed text. name, value and type must be non-null.
        List<Map<String, Object>> series = new ArrayList<>(5);
        JSONArray name = aggregation.getJSONArray("name");
        JSONArray value = aggregation.getJSONArray("value");
        JSONArray type = aggregation.getJSONArray("type");
        // With no type and at most one measure, the rows themselves are returned after being
        // edited in place. Assist fields are then ignored, since both branches return early.
        if (type.size() <= 0 && value.size() <= 1) {
            if (name.size() == 0 && value.size() == 1) {
                String fieldTxt = value.getJSONObject(0).getString("fieldTxt");
                String fieldName = value.getJSONObject(0).getString("fieldName");
                String widgetType = value.getJSONObject(0).getString("widgetType");
                // Each row gets the measure label as "name" and its original value as "value". For
                // calcVal, the measure's own key is set to 0.
                aggregationList.forEach(map -> {
                    Object dictVal = map.get(fieldName);
                    Object originalValue = map.getOrDefault(fieldName + "_dictVal", dictVal);
                    map.put("name", oConvertUtils.getString(fieldTxt));
                    map.put("value", originalValue);
                    if ("calcVal".equals(widgetType)) map.put(fieldName, 0);
                });
                return aggregationList;
            } else if (name.size() > 0) {
                // Each row is named by its dimension value and placed on axis "0".
                String fieldName = name.getJSONObject(0).getString("fieldName");
                String valueFieldName = value.getJSONObject(0).getString("fieldName");
                String widgetType = value.getJSONObject(0).getString("widgetType");
                aggregationList.forEach(map -> {
                    map.put("yAxisIndex", "0");
                    Object dictVal = map.get(valueFieldName);
                    Object originalValue = map.getOrDefault(valueFieldName + "_dictVal", dictVal);
                    map.put("name", oConvertUtils.getString(map.get(fieldName)));
                    map.put("value", originalValue);
                    if ("calcVal".equals(widgetType)) map.put(valueFieldName, 0);
                });
                return aggregationList;
            }
        } else {
            String nameFieldName = name.getJSONObject(0).getString("fieldName");
            // Distinct dimension values as strings, in first-seen order. A null value becomes "".
            List<String> nList = aggregationList.stream().map(map -> Optional.ofNullable(map.get(nameFieldName)).orElse("").toString()).distinct().collect(Collectors.toList());
            if (type.size() > 0) {
                String typeFieldName = type.getJSONObject(0).getString("fieldName");
                String valueFieldName = value.getJSONObject(0).getString("fieldName");
                String widgetType = value.getJSONObject(0).getString("widgetType");
                List<String> tList = aggregationList.stream().map(map -> Optional.ofNullable(map.get(typeFieldName)).orElse("").toString()).distinct().collect(Collectors.toList());
                // JBubble yields one item per row. "value" takes the raw field, which may be
                // dictionary text, while the measure's own key takes the original value.
                if ("JBubble".equals(chartType)) {
                    aggregationList.forEach(map -> {
                        Object dictVal = map.get(valueFieldName);
                        Object originalValue = map.getOrDefault(valueFieldName + "_dictVal", dictVal);
                        Map<String, Object> seriesItem = new HashMap<>(5);
                        seriesItem.put("name", oConvertUtils.getString(map.get(nameFieldName)));
                        seriesItem.put("value", map.get(valueFieldName));
                        seriesItem.put(valueFieldName, originalValue);
                        seriesItem.put("type", oConvertUtils.getString(map.get(typeFieldName)));
                        seriesItem.put("yAxisIndex", "0");
                        if ("calcVal".equals(widgetType)) {
                            Matcher ma = placeholderMatcher(valueFieldName);
                            while (ma.find()) {
                                String key = ma.group(1);
                                seriesItem.put(key, map.get(key));
                            }
                        }
                        series.add(seriesItem);
                    });
                } else {
                    // Items are produced for every type and name pair, type-major, and each uses
                    // the first matching row. For example, names [A, B], types [P, Q] and rows
                    // (A,P), (B,Q) give four items, with (A,Q) and (B,P) set to 0.
                    tList.forEach(t -> nList.forEach(n -> {
                        List<Map<String, Object>> matchedRows = aggregationList.stream().filter(map -> (n.equals(Optional.ofNullable(map.get(nameFieldName)).orElse("").toString())) && t.equals(Optional.ofNullable(map.get(typeFieldName)).orElse("").toString())).collect(Collectors.toList());
                        Object dictVal = 0;
                        if (matchedRows != null && matchedRows.size() > 0) {
                            Object rawValue = matchedRows.get(0).get(valueFieldName);
                            dictVal = matchedRows.get(0).getOrDefault(valueFieldName + "_dictVal", rawValue);
                        }
                        Map<String, Object> map = new HashMap<>(5);
                        map.put("name", oConvertUtils.getString(n));
                        map.put("value", dictVal);
                        map.put(valueFieldName, dictVal);
                        map.put("type", oConvertUtils.getString(t));
                        map.put("yAxisIndex", "0");
                        // Each placeholder's own group output, keyed by its placeholder text as
                        // built in $group, is copied onto the item. The copy is 0 when no row
                        // matched.
                        if ("calcVal".equals(widgetType)) {
                            Matcher ma = placeholderMatcher(valueFieldName);
                            while (ma.find()) {
                                String key = ma.group(1);
                                map.put(key, matchedRows != null && matchedRows.size() > 0 ? matchedRows.get(0).get(key) : 0);
                            }
                        }
                        series.add(map);
                    }));
                }
            } else if (value.size() > 1) {
                // With several measures and no type, JBubble yields one item per row and measure,
                // typed by the measure's fieldTxt label.
                if ("JBubble".equals(chartType)) {
                    aggregationList.forEach(map -> value.forEach(r -> {
                        JSONObject valueField = (JSONObject) JSONObject.toJSON(r);
                        String fieldName = valueField.getString("fieldName");
                        String widgetType = valueField.getString("widgetType");
                        Object dictVal = map.get(fieldName);
                        Object originalValue = map.getOrDefault(fieldName + "_dictVal", dictVal);
                        Map<String, Object> seriesItem = new HashMap<>(5);
                        seriesItem.put("name", oConvertUtils.getString(map.get(nameFieldName)));
                        seriesItem.put("value", originalValue);
                        seriesItem.put(fieldName, originalValue);
                        seriesItem.put("type", oConvertUtils.getString(valueField.getString("fieldTxt")));
                        seriesItem.put("yAxisIndex", "0");
                        if ("calcVal".equals(widgetType)) {
                            Matcher ma = placeholderMatcher(fieldName);
                            while (ma.find()) {
                                String key = ma.group(1);
                                seriesItem.put(key, map.get(key));
                            }
                        }
                        series.add(seriesItem);
                    }));
                } else {
                    // Items are produced per name and then per measure, typed by fieldTxt, with 0
                    // where no row has that name.
                    nList.forEach(n -> value.forEach(r -> {
                        JSONObject valueField = (JSONObject) JSONObject.toJSON(r);
                        List<Map<String, Object>> matchedRows = aggregationList.stream().filter(map -> n.equals(Optional.ofNullable(map.get(nameFieldName)).orElse("").toString())).collect(Collectors.toList());
                        Object dictVal = 0;
                        if (matchedRows.size() > 0) {
                            String fieldName = valueField.getString("fieldName");
                            Object rawValue = matchedRows.get(0).get(fieldName);
                            dictVal = matchedRows.get(0).getOrDefault(fieldName + "_dictVal", rawValue);
                        }
                        Map<String, Object> map = new HashMap<>(5);
                        map.put("name", oConvertUtils.getString(n));
                        map.put("value", dictVal);
                        map.put(valueField.getString("fieldName"), dictVal);
                        map.put("type", oConvertUtils.getString(valueField.getString("fieldTxt")));
                        map.put("yAxisIndex", "0");
                        if ("calcVal".equals(valueField.getString("widgetType"))) {
                            Matcher ma = placeholderMatcher(valueField.getString("fieldName"));
                            while (ma.find()) {
                                String key = ma.group(1);
                                map.put(key, matchedRows != null && matchedRows.size() > 0 ? matchedRows.get(0).get(key) : 0);
                            }
                        }
                        series.add(map);
                    }));
                }
            }

        }
        JSONArray assistValue = aggregation.getJSONArray("assistValue");
        JSONArray assistType = aggregation.getJSONArray("assistType");
        // Assist items go on axis "1" after the main items. They need an assistType or more than
        // one assistValue, so a single assistValue alone adds nothing here. name must be non-empty
        // here.
        if ((assistType != null && assistType.size() > 0) || (assistValue != null && assistValue.size() > 1)) {
            String nameFieldName = name.getJSONObject(0).getString("fieldName");
            List<String> nList = aggregationList.stream().map(map -> Optional.ofNullable(map.get(nameFieldName)).orElse("").toString()).distinct().collect(Collectors.toList());
            if (assistType != null && assistType.size() > 0) {
                String typeFieldName = assistType.getJSONObject(0).getString("fieldName");
                String valueFieldName = assistValue.getJSONObject(0).getString("fieldName");
                String widgetType = assistValue.getJSONObject(0).getString("widgetType");
                List<String> tList = aggregationList.stream().map(map -> Optional.ofNullable(map.get(typeFieldName)).orElse("").toString()).distinct().collect(Collectors.toList());
                // This is the same type-by-name grid as the main series, but built from the
                // assistType field and the first assist measure.
                tList.forEach(t -> nList.forEach(n -> {
                    List<Map<String, Object>> matchedRows = aggregationList.stream().filter(map -> (n.equals(Optional.ofNullable(map.get(nameFieldName)).orElse("").toString())) && t.equals(Optional.ofNullable(map.get(typeFieldName)).orElse("").toString())).collect(Collectors.toList());
                    Object dictVal = 0;
                    if (matchedRows != null && matchedRows.size() > 0) {
                        Object rawValue = matchedRows.get(0).get(valueFieldName);
                        dictVal = matchedRows.get(0).getOrDefault(valueFieldName + "_dictVal", rawValue);
                    }
                    Map<String, Object> map = new HashMap<>(5);
                    map.put("name", oConvertUtils.getString(n));
                    map.put("value", dictVal);
                    map.put(valueFieldName, dictVal);
                    map.put("type", oConvertUtils.getString(t));
                    map.put("yAxisIndex", "1");
                    if ("calcVal".equals(widgetType)) {
                        Matcher ma = placeholderMatcher(valueFieldName);
                        while (ma.find()) {
                            String key = ma.group(1);
                            map.put(key, matchedRows != null && matchedRows.size() > 0 ? matchedRows.get(0).get(key) : 0);
                        }
                    }
                    series.add(map);
                }));
            } else if (assistValue.size() > 1) {
                // Items are produced per name and then per assist measure, typed by fieldTxt, with
                // 0 for names that have no row.
                nList.forEach(n -> assistValue.forEach(r -> {
                    JSONObject valueField = (JSONObject) JSONObject.toJSON(r);
                    String widgetType = valueField.getString("widgetType");
                    List<Map<String, Object>> matchedRows = aggregationList.stream().filter(map -> n.equals(Optional.ofNullable(map.get(nameFieldName)).orElse("").toString())).collect(Collectors.toList());
                    Object dictVal = 0;
                    if (matchedRows.size() > 0) {
                        String fieldName = valueField.getString("fieldName");
                        Object rawValue = matchedRows.get(0).get(fieldName);
                        dictVal = matchedRows.get(0).getOrDefault(fieldName + "_dictVal", rawValue);
                    }
                    Map<String, Object> map = new HashMap<>(5);
                    map.put("name", oConvertUtils.getString(n));
                    map.put("value", dictVal);
                    map.put(valueField.getString("fieldName"), dictVal);
                    map.put("type", oConvertUtils.getString(valueField.getString("fieldTxt")));
                    map.put("yAxisIndex", "1");
                    if ("calcVal".equals(widgetType)) {
                        Matcher ma = placeholderMatcher(valueField.getString("fieldName"));
                        while (ma.find()) {
                            String key = ma.group(1);
                            map.put(key, matchedRows != null && matchedRows.size() > 0 ? matchedRows.get(0).get(key) : 0);
                        }
                    }
                    series.add(map);
                }));
            }
        }
        return series;

    }

    // ==================== 数据处理工具 ====================

    /**
     * 封装制定数据
     * @param jsonArray
     * @return
     */
    public static List<Map<String, Object>> resolveDictText(JSONArray jsonArray) {
        // Candidate keys are taken only from the first row: every key containing "_dictText". In
        // each row with non-blank text, the original is saved under field + "_dictVal" and the
        // field is replaced by the text. For example, "status_dictText" is cut at its last "_" to
        // the field "status". The input JSONObjects are modified in place.
        List<String> dictTextKeys = jsonArray.isEmpty() ? new ArrayList<>() : jsonArray.getJSONObject(0).keySet().stream().filter(k -> k.contains("_dictText")).collect(Collectors.toList());
        if (dictTextKeys != null && dictTextKeys.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                dictTextKeys.stream().forEach(k -> {
                    Object dictText = jo.get(k);
                    if (dictText != null && StringUtils.isNotBlank(dictText.toString())) {
                        //用字典文本替换原值，原值存入 _dictVal
                        String fieldName = k.substring(0, k.lastIndexOf("_"));
                        jo.put(fieldName + "_dictVal", jo.get(fieldName));
                        jo.put(fieldName, jo.get(k));
                    }
                });

            }
        }
        return toMapList(jsonArray);

    }

    /**
     * list 转 jsonarray
     * @param list
     * @return
     */
    public static JSONArray toJsonArray(List<Map<String, Object>> list) {
        // Entries are copied into new JSONObjects one by one. The values themselves are the same
        // references, not copies.
        JSONArray jsonArray = new JSONArray();
        for (Map<String, Object> map : list) {
            JSONObject obj = new JSONObject();
            Set<Map.Entry<String, Object>> entries = map.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                obj.put(entry.getKey().toString(), entry.getValue());
            }
            jsonArray.add(obj);
        }
        return jsonArray;
    }

    public static List<Map<String, Object>> toMapList(JSONArray jsonArray) {
        // Each element must be a JSON object. Its entries go into a new HashMap, with the values
        // shared by reference.
        List<Map<String, Object>> mapList = new ArrayList<>(3);
        for (int i = 0; i < jsonArray.size(); i++) {
            Map<String, Object> map = new HashMap<>(3);
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Set<Map.Entry<String, Object>> entries = jsonObject.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                map.put(entry.getKey().toString(), entry.getValue());
            }
            mapList.add(map);
        }
        return mapList;
    }

    public static Matcher placeholderMatcher(String valueFieldName) {
        // A Pattern is immutable and may be shared across threads, while each call returns its own
        // Matcher. That is why callers can loop find() independently.
        return placeholderPattern.matcher(valueFieldName);
    }

    public static Long parseDateToEpochMillis(String dateStr) {
        // The string must follow "yyyy-MM-dd HH:mm:ss" exactly, otherwise DateTimeParseException
        // is thrown. It is read in the server's default zone, so the same text yields different
        // milliseconds on servers set to different zones.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime = LocalDateTime.parse(dateStr, formatter);
        ZoneId zoneId = ZoneId.systemDefault(); // 默认时区
        ZonedDateTime zonedDateTime = localDateTime.atZone(zoneId);
        Instant instant = zonedDateTime.toInstant();
        return instant.toEpochMilli();
    }
}
