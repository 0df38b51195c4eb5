/*
 * Turns rows read from an Excel import into form records and prepares them for saving. switchData
 * groups spreadsheet lines into records: a line holding any main-table column starts a new record,
 * and the lines after it add rows to that record's sub-tables, with each value passed through a
 * per-field converter and then ConvertUtil. dataCheck then splits the records into new and
 * existing ones by comparing a key field with database documents. validateData applies required,
 * pattern and number rules to both lists, removing or blanking bad rows. The Excel row number
 * stored under ROW_NUM_KEY links conversion errors to validation output, and validation removes it
 * from every record.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.bson.Document;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.excel.converter.ConvertUtil;
import org.jeecg.modules.online.desform.util.convert.ConvertItem;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.excel.DesignImportModel;
import org.jeecg.modules.online.desform.vo.excel.ValidateRule;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecgframework.poi.util.PoiPublicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor
@Data
public class DesformImportExcelHandler {

    private static final Logger log = LoggerFactory.getLogger(DesformImportExcelHandler.class);

    // 子表名称与子表key的映射关系
    private Map<String, String> subNameKeyMap = new HashMap<>();
    // 待保存数据
    public List<JSONObject> saveData;
    // 字段转换器
    private Map<String, ConvertItem> converters;
    // 映射关系
    private Map<String, String> relationMap;
    // 数据转换过程中的错误信息
    private Map<Integer, List<String>> translateDataErrors;
    // 是否忽略子表字段
    private boolean ignoreSub;
    /**
     * Records that dataCheck matched to existing documents, each carrying the matched _id; with
     * the three-argument constructor it stays null until dataCheck runs.
     */
    private List<JSONObject> updateData;
    // 查表字段分隔符 （不要随便替换此字符串）
    public static final String KEY_SUB_FIELD_SPLIT = "_";
    /**
     * Temporary key holding each record's Excel row number; doValidate reads it to key error
     * messages and then removes it, so it never reaches saved data.
     */
    public static final String ROW_NUM_KEY = "EXCEL_ROW_NUM_KEY";

    /**
     * Only stores settings, and switchData must be called afterwards, because handleRelation and
     * the ignoreSub check read these fields during conversion.
     */
    public DesformImportExcelHandler(Map<String, String> relationMap, boolean ignoreSub) {
        this.relationMap = relationMap;
        this.ignoreSub = ignoreSub;
        this.updateData = new ArrayList<>();
        this.translateDataErrors = new HashMap<>();
    }

    /**
     * Converts at once, with relationMap left null so no alias titles are added, and with
     * ignoreSub false so sub-table columns are read.
     */
    public DesformImportExcelHandler(DesformWidgetList widgetList,
                                     List<Map<String, Object>> importDataList,
                                     Map<String, ConvertItem> converters) {

        switchData(widgetList, importDataList, converters);
    }

    public void switchData(DesformWidgetList widgetList,
                           List<Map<String, Object>> importDataList,
                           Map<String, ConvertItem> converters) {
        this.converters = converters;

        // 主表字段映射
        Map<String, DesformWidget> mainFieldNameKeyMap = getNameKeyMap(widgetList.main);
        // Maps a column titled 记录ID to the id widget, so an id column in the sheet is read into
        // the record.
        mainFieldNameKeyMap.put("记录ID", DesformWidget.getIdWidget());
        // 处理关联字段的映射名称
        handleRelation(mainFieldNameKeyMap);

        // 查表渲染字段映射
        Map<String, Map<String, DesformWidget>> subOneFieldKeyMap = new HashMap<>();
        // 查表 maps are keyed by display name, and that name is later compared with the whole
        // '#...#' prefix of a header, hashes included.
        for (String subKey : widgetList.subOne.keySet()) {
            String subName = widgetList.subNames.get(subKey);
            List<DesformWidget> subList = widgetList.subOne.get(subKey);
            Map<String, DesformWidget> subFieldNameKeyMap = getNameKeyMap(subList);
            subOneFieldKeyMap.put(subName, subFieldNameKeyMap);
        }

        // 子表字段映射、子表名称与key映射
        Map<String, Map<String, DesformWidget>> subFieldKeyMap = new HashMap<>();
        // Sub-table headers carry the display name, so subNameKeyMap turns it into the storage key
        // under which the record holds the rows.
        for (String subKey : widgetList.sub.keySet()) {
            String subName = widgetList.subNames.get(subKey);
            List<DesformWidget> subList = widgetList.sub.get(subKey);
            Map<String, DesformWidget> subFieldNameKeyMap = getNameKeyMap(subList);
            subNameKeyMap.put(subName, subKey);
            subFieldKeyMap.put(subKey, subFieldNameKeyMap);
        }

        // rowData and subDataMap belong to the record being filled; rowNum counts spreadsheet
        // lines within that record from 1 and chooses which sub-table row a line writes to.
        List<JSONObject> saveData = new ArrayList<>();
        JSONObject rowData = new JSONObject();
        Map<String, JSONObject> subDataMap = new HashMap<>();
        boolean isFirst = true;
        int rowNum = 0;

        // Round-trips the rows through JSON text so each one becomes a JSONObject.
        List<JSONObject> importDataJson = JSON.parseArray(JSON.toJSONString(importDataList)).toJavaList(JSONObject.class);
        for (int i = 0; i < importDataJson.size(); i++) {
            JSONObject importData = importDataJson.get(i);

            // 判断是否发现新数据
            boolean findMainField = false;
            // One recognised main-table column is enough; a line with only sub-table columns
            // continues the previous record.
            for (String originName : importData.keySet()) {
                if (mainFieldNameKeyMap.get(originName) != null) {
                    findMainField = true;
                    break;
                }
            }
            // 新数据
            if (findMainField) {
                // The first record reuses the objects created above; later records get fresh ones
                // so that earlier records are not overwritten.
                if (!isFirst) {
                    rowData = new JSONObject();
                    subDataMap = new HashMap<>();
                }
                // 设置删除标志字段信息
                rowData.put("del_flag", DesformConstant.DATA_EXIST);
                // 添加Excel行号信息（从二开始）
                rowData.put(ROW_NUM_KEY, i + 2);
                saveData.add(rowData);
                // Reset so that this record's own line writes sub row 1; the increment at the end
                // of the loop moves each following line to the next sub row.
                rowNum = 1;
            }
            isFirst = false;

            for (String originName : importData.keySet()) {
                Object originValue = importData.get(originName);
                // 如果是主表字段
                DesformWidget widget = mainFieldNameKeyMap.get(originName);
                if (widget != null) {
                    Object value = conventValue(widget.getKey(), originValue);
                    rowData.put(widget.getModel(), value);
                    continue;
                }

                // With ignoreSub set, every column that is not a main-table column is dropped.
                if (this.ignoreSub) {
                    continue;
                }

                // 如果是查表字段
                Matcher subOneMatcher = Pattern.compile("^(#.+#)_(.+)$").matcher(originName);
                if (subOneMatcher.matches()) {
                    String subTableName = subOneMatcher.group(1);
                    String subFieldKey = subOneMatcher.group(2);
                    Map<String, DesformWidget> subWidgetName = subOneFieldKeyMap.get(subTableName);
                    DesformWidget subWidget = subWidgetName.get(subFieldKey);
                    Object value = conventValue(subWidget.getKey(), originValue);
                    rowData.put(subWidget.getModel(), value);
                } else {
                    // 如果是子表字段
                    String[] keyAndName = getSubTableKeyAndSubFieldName(originName);
                    if (keyAndName != null) {
                        String subTableKey = keyAndName[0];
                        String subFieldName = keyAndName[1];
                        // Example: the third line of a record (rowNum 3) with column '明细_单价'
                        // writes into subDataMap entry key+'3', and that entry is appended only
                        // while the array holds fewer than 3 rows, so all columns of one line
                        // share one sub row.
                        JSONArray subDataList = (JSONArray) rowData.computeIfAbsent(subTableKey, k -> new JSONArray());
                        JSONObject subData = subDataMap.computeIfAbsent(subTableKey + rowNum, v -> new JSONObject());
                        if (subDataList.size() < rowNum) {
                            subDataList.add(subData);
                        }
                        Map<String, DesformWidget> subWidgetName = subFieldKeyMap.get(subTableKey);
                        DesformWidget subWidget = subWidgetName.get(subFieldName);
                        // Unknown fields of a known sub-table are skipped, but the sub row has
                        // already been created by this point.
                        if (subWidget == null) {
                            continue;
                        }
                        Object value = conventValue(subWidget.getKey(), originValue);
                        subData.put(subWidget.getModel(), value);
                    }
                }
            }
            // Runs for every line, including the one that started a record, so the next line of
            // that record writes sub row 2.
            rowNum++;
        }

        // 转换成map集合
        List<Map<String, Object>> convertMapDataList = saveData.stream().map(row -> {
            // 处理子表数据
            for (String subKey : widgetList.sub.keySet()) {
                JSONArray subJsonArray = row.getJSONArray(subKey);
                if (subJsonArray != null) {
                    List<Map<String, Object>> subRows = (List<Map<String, Object>>) subJsonArray.stream()
                            .map(v -> ((JSONObject) v).getInnerMap())
                            .collect(Collectors.toList());
                    // Sub rows are converted per sub-table and then stored back as plain maps in
                    // place of the JSONArray.
                    ConvertUtil.doConvertDataList(2, subRows, widgetList.sub.get(subKey));
                    row.put(subKey, subRows);
                }
            }
            return row.getInnerMap();
        }).collect(Collectors.toList());

        // 处理查表字段数据
        for (List<DesformWidget> widgets : widgetList.subOne.values()) {
            ConvertUtil.doConvertDataList(2, convertMapDataList, widgets);
        }
        // 处理主表字段数据
        ConvertUtil.doConvertDataList(2, convertMapDataList, widgetList.main, translateDataErrors);
        // Assigned at the end; it holds the same record objects that the passes above converted.
        this.saveData = saveData;
    }

    /**
     * 将入参的字段列表转为字段名称到组件的映射
     */
    private Map<String, DesformWidget> getNameKeyMap(List<DesformWidget> list) {
        // Keyed by display name, so when two widgets share a name only the last one is kept.
        Map<String, DesformWidget> map = new HashMap<>(list.size());
        list.forEach(item -> map.put(item.getName(), item));
        return map;
    }

    /**
     * Turns a cell into text before conversion: a Double goes through
     * PoiPublicUtil.doubleToString, null becomes an empty string, and anything else uses toString.
     * If a converter is registered under the widget key, its result replaces the text; otherwise
     * the text is returned.
     */
    private Object conventValue(String originKey, Object originValue) {
        Object value;
        // 如果是Double类型，将其转为String类型
        if (originValue instanceof Double) {
            value = PoiPublicUtil.doubleToString((Double) originValue);
        } else {
            value = originValue == null ? "" : originValue.toString();
        }
        ConvertItem convertItem = this.converters.get(originKey);
        if (convertItem != null) {
            value = convertItem.doConvert(value);
        }
        return value;
    }

    /**
     * Only the first underscore separates the parts; the remaining pieces are joined back, so
     * '明细_单价_元' gives sub-table name '明细' and field '单价_元'. Returns the storage key and the field
     * name, or logs and returns null when the header has no underscore or names no known
     * sub-table.
     */
    public String[] getSubTableKeyAndSubFieldName(String originName) {
        String[] splitArray = originName.split(KEY_SUB_FIELD_SPLIT);
        // 2个分割字符串为合法数据
        int legalLength = 2;
        if (splitArray.length >= legalLength) {
            String subTableName = splitArray[0];
            StringBuilder subFieldNameSb = new StringBuilder(splitArray[1]);
            for (int i = legalLength; i < splitArray.length; i++) {
                subFieldNameSb.append(KEY_SUB_FIELD_SPLIT).append(splitArray[i]);
            }
            String subTableKey = this.subNameKeyMap.get(subTableName);
            String subFieldName = subFieldNameSb.toString();
            if (subTableKey != null) {
                return new String[]{subTableKey, subFieldName};
            } else {
                log.error("导入时遇到不存在的子表——originName：" + originName + "；subTableName：" + subTableName);
            }
        } else {
            log.error("导入时遇到无法解析的——originName：" + originName);
        }
        return null;
    }

    /**
     * Adds alias titles from relationMap (field title to Excel title) to the main lookup. A key
     * ending in '_id' has that text removed, and the widget found is flagged as linkId; for
     * example 'customer_id' finds the 'customer' widget, which can then also be found under its
     * Excel title. The flag is set on the same widget objects held in widgetList.main. Keys that
     * match no widget are ignored.
     */
    private void handleRelation(Map<String, DesformWidget> mainFieldNameKeyMap) {
        if (relationMap != null) {
            Set<String> set = relationMap.keySet();
            if (set.size() > 0) {
                String suffix = "_id";
                for (String fieldTitle : set) {
                    boolean isLinkId = false;
                    String mapKey = fieldTitle;
                    if (fieldTitle.endsWith(suffix)) {
                        isLinkId = true;
                        mapKey = mapKey.replace(suffix, "");
                    }
                    String excelTitle = relationMap.get(fieldTitle);
                    DesformWidget widget = mainFieldNameKeyMap.get(mapKey);
                    if (widget != null) {
                        if (isLinkId) {
                            widget.getOptions().setLinkId(true);
                        }
                        mainFieldNameKeyMap.put(excelTitle, widget);
                    }
                }
            }
        }
    }

    /**
     * Splits saveData by whether basicField's value matches an existing document. skip keeps only
     * unmatched records as new; cover keeps unmatched records as new and turns matched ones into
     * updates carrying the document's _id; update keeps only the matched ones, so nothing is
     * inserted. Any other non-empty checkType leaves both lists empty. Both lists are keyed by the
     * field value, so Excel records that repeat a value collapse into the last one.
     */
    public void dataCheck(String basicField, String checkType, List<Document> dbDataList) {
        // 执行查重
        if (saveData != null && saveData.size() > 0 && oConvertUtils.isNotEmpty(checkType)) {
            Map<String, JSONObject> saveMap = new HashMap<>();
            Map<String, JSONObject> updateMap = new HashMap<>();
            if ("skip".equals(checkType)) {
                for (JSONObject json : saveData) {
                    String dataId = isExist(json, basicField, dbDataList);
                    if (dataId == null) {
                        addSaveData(json, basicField, saveMap);
                    }
                }
            } else if ("cover".equals(checkType)) {
                for (JSONObject json : saveData) {
                    String dataId = isExist(json, basicField, dbDataList);
                    if (dataId == null) {
                        addSaveData(json, basicField, saveMap);
                    } else {
                        json.put("_id", dataId);
                        updateMap.put(json.getString(basicField), json);
                    }
                }
            } else if ("update".equals(checkType)) {
                for (JSONObject json : saveData) {
                    String dataId = isExist(json, basicField, dbDataList);
                    if (dataId != null) {
                        json.put("_id", dataId);
                        updateMap.put(json.getString(basicField), json);
                    }
                }
            }
            saveData = new ArrayList<>(saveMap.values());
            updateData = new ArrayList<>(updateMap.values());
        }
    }

    /**
     * A null field value gets a generated key only when basicField is _id, so every new record
     * without an id is kept; for other fields all null-valued records share the null key and only
     * the last one remains.
     */
    private void addSaveData(JSONObject json, String basicField, Map<String, JSONObject> saveMap) {
        String fieldVal = json.getString(basicField);
        if (fieldVal == null) {
            if ("_id".equals(basicField)) {
                // 处理基础字段为_id的情况。自动生成一个唯一主键
                saveMap.put("id" + IdWorker.getIdStr(), json);
            } else {
                saveMap.put(fieldVal, json);
            }
        } else {
            saveMap.put(fieldVal, json);
        }
    }

    /**
     * Builds rules for each widget model and checks both saveData and updateData, so dataCheck, if
     * used, must run first. Returns null when nothing failed; otherwise it returns the messages
     * keyed by Excel row, plus a summary under key -1 such as 新增3行 and 错误1行. The counts are taken
     * before doValidate removes rows, and after the first call the records no longer carry row
     * numbers.
     */
    public Map<Integer, List<String>> validateData(List<DesformWidget> widgetList, DesignImportModel importModel) {
        // 是否跳过数据校验出错的行，true跳过，false将出错的字段置为空输出
        boolean skipErrorRow = importModel.getSkipErrorRow();

        // 校验规则
        Map<String, List<ValidateRule>> validateInfo = new HashMap<>();
        for (DesformWidget widget : widgetList) {
            DesformOptions options = widget.getOptions();
            // 非空校验
            boolean require = options.isRequired();
            if (require) {
                addRule(validateInfo, widget.getModel(), ValidateRule.notNull(widget));
            }
            // 正则表达式校验
            String pattern = options.getPattern();
            if (oConvertUtils.isNotEmpty(pattern)) {
                addRule(validateInfo, widget.getModel(), ValidateRule.getRuleByPattern(pattern, widget));
            }
            // 校验为数字类型的字段
            WidgetTypes type = widget.getType();
            if (WidgetTypes.MONEY.equals(type)
                    || WidgetTypes.INTEGER.equals(type)
                    || WidgetTypes.NUMBER.equals(type)) {
                addRule(validateInfo, widget.getModel(), ValidateRule.getNumberRule(widget));
            }
        }

        // 校验错误信息
        Map<Integer, List<String>> errors = new HashMap<>();
        int addRow = 0, updateRow = 0, errorRow = 0;
        if (saveData != null && saveData.size() > 0) {
            // 将需要新增的数据做校验
            addRow = saveData.size();
            Map<Integer, List<String>> error = doValidate(saveData, validateInfo, skipErrorRow);
            errorRow += error.size();
            errors.putAll(error);
        }

        if (updateData != null && updateData.size() > 0) {
            // 将需要修改的数据做校验
            updateRow = updateData.size();
            Map<Integer, List<String>> error = doValidate(updateData, validateInfo, skipErrorRow);
            errorRow += error.size();
            errors.putAll(error);
        }

        if (errors.size() > 0) {
            List<String> title = new ArrayList<>();
            if (addRow > 0) {
                title.add("新增" + addRow + "行");
            }
            if (updateRow > 0) {
                title.add("修改" + updateRow + "行");
            }
            if (errorRow > 0) {
                title.add("错误" + errorRow + "行");
            }
            errors.put(-1, title);
            return errors;
        }
        return null;
    }

    /**
     * Applies every rule of every model to each record. A not-null rule fails on null, '' or '[]'.
     * Other rules skip those empty values; the number rule then requires the text to parse as a
     * BigDecimal, and a pattern rule uses find, so an unanchored pattern passes on any partial
     * match. Conversion errors from switchData also mark the row as failed. Rows are removed from
     * the given list in place.
     */
    private Map<Integer, List<String>> doValidate(List<JSONObject> dataList, Map<String, List<ValidateRule>> map, boolean skipErrorRow) {
        Map<Integer, List<String>> error = new HashMap<>();
        Iterator<JSONObject> iterator = dataList.iterator();
        while (iterator.hasNext()) {
            JSONObject data = iterator.next();
            Integer rowNum = data.getInteger(ROW_NUM_KEY);
            boolean hasRowError = false, nullError = false;
            for (String model : map.keySet()) {
                boolean hasError = false;
                Object temp = data.get(model);
                List<ValidateRule> rules = map.get(model);
                for (ValidateRule rule : rules) {
                    if (rule.isNotNull()) {
                        if (temp == null) {
                            addError(error, rowNum, rule.getMsg());
                            hasError = nullError = true;
                        } else {
                            String val = temp.toString();
                            if ("".equals(val) || "[]".equals(val)) {
                                addError(error, rowNum, rule.getMsg());
                                hasError = nullError = true;
                            }
                        }
                    } else {
                        if (temp == null) {
                            continue;
                        }
                        String val = temp.toString();
                        if (!("".equals(val) || "[]".equals(val))) {
                            if (rule.isNum()) {
                                try {
                                    new BigDecimal(val);
                                } catch (Exception e) {
                                    addError(error, rowNum, rule.getMsg());
                                    hasError = true;
                                }
                            } else {
                                Pattern compiledPattern = Pattern.compile(rule.getPattern());
                                Matcher matcher = compiledPattern.matcher(val);
                                if (!matcher.find()) {
                                    addError(error, rowNum, rule.getMsg());
                                    hasError = true;
                                }
                            }
                        }
                    }
                }
                if (hasError) {
                    hasRowError = true;
                    if (!skipErrorRow) {
                        // Keeps the record but drops the bad value; for example, 'abc' in a number
                        // field becomes null.
                        data.put(model, null);
                    }
                }
            }
            // 处理数据转换错误
            List<String> translateErrors = this.translateDataErrors == null ? null : this.translateDataErrors.get(rowNum);
            if (translateErrors != null && translateErrors.size() > 0) {
                for (String translateError : translateErrors) {
                    addError(error, rowNum, translateError);
                }
                hasRowError = true;
            }
            data.remove(ROW_NUM_KEY);
            // With skipErrorRow false, a bad number only blanks that field and the row is kept,
            // while a missing required value still drops the row.
            if (hasRowError && (skipErrorRow || nullError)) {
                iterator.remove();
            }
        }
        return error;
    }

    private void addRule(Map<String, List<ValidateRule>> map, String model, ValidateRule rule) {
        List<ValidateRule> list = map.get(model);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(rule);
        map.put(model, list);
    }

    private void addError(Map<Integer, List<String>> error, Integer row, String msg) {
        List<String> list = error.get(row);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(msg);
        error.put(row, list);
    }

    /**
     * Scans the documents in order and returns the _id of the first one whose basicField text
     * equals the Excel value; a null Excel value never matches.
     */
    private String isExist(JSONObject excelData, String basicField, List<Document> dbDataList) {
        String val = excelData.getString(basicField);
        String dataId = null;
        for (Document doc : dbDataList) {
            String text = doc.getString(basicField);
            if (text != null && text.equals(val)) {
                dataId = doc.getString("_id");
                break;
            }
        }
        return dataId;
    }
}
