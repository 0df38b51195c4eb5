/*
 * Turns rows read from an Excel sheet into form records, then sorts and checks them before saving.
 * importRows maps column titles to main-table, side-table (#name#_field) and sub-table
 * (name_field) widgets, and groups the following rows that have no main fields under the last main
 * record as sub-table rows. It then runs the value converters and leaves the result in saveData.
 * applyCheckType splits saveData against database records into rows to insert and rows to update.
 * validateImport checks both lists against each widget's required, pattern and number rules,
 * dropping rows as configured; the steps share saveData, updateData, subNameKeyMap and
 * translateDataErrors, so they run in that order.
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

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.dict.convert2.DesformDataConverter;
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

/**
 * Excel数据处理上下文（用于Excel转换）
 */
@Data
public class DesformImportExcelHandler {
    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(DesformImportExcelHandler.class);
    
    /**
     * 子表名-子表id	映射关系
     */
    private Map<String, String> subNameKeyMap = new HashMap<>();

    /**
     * 待新增的行数据
     */
    public List<JSONObject> saveData;

    /**
     * 转化器
     */
    private Map<String, ConvertItem> converters;

    /**
     * Maps a main field name, optionally ending in "_id", to an Excel title that should also be
     * read as that field; see bindRelationKeys.
     */
    private Map<String, String> relationMap;

    /**
     * 导入的时候，转化数据时候报错的数据
     */
    private Map<Integer,List<String>> translateDataErrors;

    /**
     * When true, columns that match no main-table field are dropped instead of being parsed as
     * side-table or sub-table columns.
     */
    private boolean ignoreSub;

    /**
     * 待修改的数据
     */
    private List<JSONObject> updateData;

    /**
     * Leaves relationMap, updateData and translateDataErrors null; bindRelationKeys,
     * validateImport and collectErrors each treat a null one as empty.
     */
    public DesformImportExcelHandler(){}

    /**
     * Prepares a handler for a later importRows call, holding the title aliases and the sub-table
     * switch and starting with empty update and conversion-error collections.
     */
    public DesformImportExcelHandler(Map<String, String> relationMap, boolean ignoreSub) {
        this.relationMap = relationMap;
        this.ignoreSub = ignoreSub;
        this.updateData = new ArrayList<>();
        this.translateDataErrors = new HashMap<>();
    }

    /**
     * Imports at once with no title aliases, ignoreSub false and translateDataErrors null.
     */
    public DesformImportExcelHandler(DesformWidgetList widgetList,
                                     List<Map<String, Object>> importDataList,
                                     Map<String, ConvertItem> converters) {
        importRows(widgetList, importDataList, converters);
    }

    /**
     * Excel数据行添加到上下文
     *
     * @param widgetList     数据数据列
     * @param importDataList 行导入数据对象
     * @param converters     转化器列表
     */
    public void importRows(DesformWidgetList widgetList,
                           List<Map<String, Object>> importDataList,
                           Map<String, ConvertItem> converters) {
        // Kept for convertValue, which looks converters up by widget key; the main lookup built
        // next maps each display name, the record-ID column and any relationMap aliases to its
        // widget.
        this.converters = converters;

        //主表-------------------------------------------------------
        Map<String, DesformWidget> mainFieldNameKeyMap = widgetsByName(widgetList.main);
        //添加记录ID列，对应本条数据id
        mainFieldNameKeyMap.put("记录ID", DesformWidget.getIdWidget());
        
        //添加自定义导入时候的别名Key
        bindRelationKeys(mainFieldNameKeyMap);

        // Side-table widgets keyed by side-table name and then by field name; their values are
        // stored flat in the main record, not in a nested list.
        Map<String, Map<String, DesformWidget>> subOneFieldKeyMap = new HashMap<>();
        //副表（数组）-----------------------------------------------------
        for (String subKey : widgetList.subOne.keySet()) {
            String subName = widgetList.subNames.get(subKey);
            List<DesformWidget> subList = widgetList.subOne.get(subKey);
            Map<String, DesformWidget> subFieldNameKeyMap = widgetsByName(subList);
            subOneFieldKeyMap.put(subName, subFieldNameKeyMap);
        }

        //子表-----------------------------------------------------
        Map<String, Map<String, DesformWidget>> subFieldKeyMap = new HashMap<>();

        // Sub-table names go into subNameKeyMap, which resolveSubField needs, while field lookups
        // are keyed by sub-table key, the form resolveSubField returns.
        for (String subKey : widgetList.sub.keySet()) {
            //子表名字
            String subName = widgetList.subNames.get(subKey);
            //子表字段列，是一个对象
            List<DesformWidget> subList = widgetList.sub.get(subKey);
            //得到【字段名，字段对象】的集合，即子表字段名称和子表字段对象的映射集合
            Map<String, DesformWidget> subFieldNameKeyMap = widgetsByName(subList);
            //将子表名子和子表id绑定到上下文中,即将子表名称和子表id绑定
            subNameKeyMap.put(subName, subKey);
            //将子表id和子表字段映射关系记录到上下文中，goods子表-->{字段名1:字段对象，字段名2:字段对象}
            subFieldKeyMap.put(subKey, subFieldNameKeyMap);
        }

        // Local list, published to the field only after all conversions have run.
        List<JSONObject> saveData = new ArrayList<>();

        // The record that later non-main rows are appended to; it is added to saveData only when a
        // row with a main field starts it.
        JSONObject rowData = new JSONObject();

        // Sub-table row objects of the current record, keyed by sub-table key plus rowNum, so all
        // columns of one Excel row land in one object.
        Map<String, JSONObject> subDataMap = new HashMap<>();

        boolean isFirst = true;

        // Position of the current Excel row within its record: 1 for the row with main fields, 2
        // for the next row, and so on; it sets how many entries each sub-table list should hold.
        int rowNum = 0; //行数-->表示子表索引

        //将importDataList序列化后重新解析为JSONObject列表
        List<JSONObject> importDataJson = JSON.parseArray(JSON.toJSONString(importDataList)).toJavaList(JSONObject.class);

        for (int i = 0; i < importDataJson.size(); i++) {
            JSONObject importData = importDataJson.get(i);

            //初步判断主表数据：只要有主表字段存在的就判断为主表数据
            boolean findMainField = false;
            // A row starts a new record when any of its keys matches a main field; a row with only
            // side-table or sub-table columns continues the previous record.
            for (String originName : importData.keySet()) {
                DesformWidget widget = mainFieldNameKeyMap.get(originName);
                if (widget != null) {
                    findMainField = true;
                    break;
                }
            }

            //当存在主表信息:
            //① importData和刚新创建的rowData需要进行绑定
            //② 所有数据记录在saveData这个List中
            //③ 需要一个新的子表记录对象subDataMap
            if (findMainField) {
                // The first record reuses the objects created above; later records need fresh ones
                // so earlier records keep their own data.
                if (isFirst == false) {
                    rowData = new JSONObject();//Json对象
                    subDataMap = new HashMap<>();
                }
                //逻辑删除标志
                rowData.put("del_flag", CommonConstant.DEL_FLAG_0);
                //Excel行号：标题占第1行，数据从第2行开始
                rowData.put(ROW_NUM_KEY, i + 2);
                // The record is added before its fields are filled; the object is shared, so later
                // puts, including those from following rows, still reach saveData.
                saveData.add(rowData);
                // Reset to 1 here and raised at the end of each loop pass, so the record's own row
                // counts as its first sub-table row.
                rowNum = 1;
            }
            //--------------------------------------------------------------------------
            isFirst = false;
            // 处理主表属性值(excel的字段名，excel字段值)
            for (String originName : importData.keySet()) {
                //原始导入属性值，需要转换
                Object originValue = importData.get(originName);

                //原始导入属性值对应的主表字段对象
                DesformWidget widget = mainFieldNameKeyMap.get(originName);

                // Main fields are checked first, so a main title containing "_" is never split as
                // a sub-table title.
                if (widget != null) {
                    Object value = this.convertValue(widget.getKey(), originValue);
                    rowData.put(widget.getModel(), value);
                    continue;
                }

                if (ignoreSub) {
                    continue;
                }

                //解析副表标题
                //#緊急情況#_地址信息
                Matcher subOneMatcher = Pattern.compile("^(#.+#)_(.+)$").matcher(originName);
                //属于副表数组
                if (subOneMatcher.matches()) {
                    //#緊急情況#
                    String subTableName = subOneMatcher.group(1);
                    //地址信息
                    String subFieldKey = subOneMatcher.group(2);
                    //#緊急情況#对应改字表的字段集合
                    Map<String, DesformWidget> subWidgetName = subOneFieldKeyMap.get(subTableName);

                    DesformWidget subWidget = subWidgetName.get(subFieldKey);

                    Object value = this.convertValue(subWidget.getKey(), originValue);

                    //找到主表对应的字段，加入到主表里面
                    rowData.put(subWidget.getModel(), value);
                    continue;
                }

                // 解析子表标题
                //1.这个地方只能处理属于子表的数据
                //2.返回的是子表的key和子表字段名称
                String[] keyAndName = this.resolveSubField(originName);

                // Example: title goods_price, with goods registered under key k1, gives [k1,
                // price]; the value goes to the object for k1 plus rowNum inside the k1 array of
                // the current record.
                if (keyAndName != null) {
                    //子表表key
                    String subTableKey = keyAndName[0];
                    //子表字段名称
                    String subFieldName = keyAndName[1];

                    //子表数据列表，存放在当前主表行数据中
                    JSONArray subDataList = (JSONArray) rowData.computeIfAbsent(subTableKey, k -> new JSONArray());
                    //拿到子表数据对象
                    JSONObject subData = subDataMap.computeIfAbsent(subTableKey + rowNum, v -> new JSONObject());
                    //当子表数据列表的数据少于当前轮次数时，加入当前子表行
                    if (subDataList.size() < rowNum) {
                        //数组数据里面添加的是子表对应的一行数据
                        subDataList.add(subData);
                    }
                    // Looked up only after the row object has been attached, so a column with an
                    // unknown field still leaves an entry in the sub-table list.
                    Map<String, DesformWidget> subWidgetName = subFieldKeyMap.get(subTableKey);
                    //子表字段对象
                    DesformWidget subWidget = subWidgetName.get(subFieldName);
                    if (subWidget == null) {
                        continue;
                    }

                    Object value = this.convertValue(subWidget.getKey(), originValue);

                    subData.put(subWidget.getModel(), value);
                }
            }
            // Counts every Excel row, with or without main fields, so the next row of the same
            // record maps to the next sub-table entry.
            rowNum++;
        }

        //自定义转换：先转换子表，再转换副表，最后转换主表
        List<Map<String, Object>> convertMapDataList = saveData.stream().map(row -> {
            // For each sub-table the JSONArray is replaced by a list of the rows' inner maps,
            // which the converter changes in place.
            for (String subKey : widgetList.sub.keySet()) {
                JSONArray subJsonArray = row.getJSONArray(subKey);
                if (subJsonArray != null) {
                    // getInnerMap exposes each JSONObject's own map, so conversion writes straight
                    // into the row objects.
                    List<Map<String, Object>> subData = subJsonArray.stream().map(v -> ((JSONObject) v).getInnerMap()).collect(Collectors.toList());
                    //对子表数据进行转换
                    DesformDataConverter.convertRecords(2,
                            subData,
                            widgetList.sub.get(subKey));
                    row.put(subKey, subData);
                }
            }
            // Also the record's inner map, so the side-table and main conversions below change the
            // same objects that saveData holds.
            return row.getInnerMap();
        }).collect(Collectors.toList());

        // Side-table values sit flat in the record, so they are converted on the whole record
        // list, once per side table.
        for (List<DesformWidget> widgets : widgetList.subOne.values()) {
            ConvertUtil.doConvertDataList(2, convertMapDataList, widgets);
        }

        // Only the main conversion collects per-row translation errors, which collectErrors later
        // reads by Excel row number.
        ConvertUtil.doConvertDataList(2, convertMapDataList, widgetList.main, this.translateDataErrors);

        this.saveData = saveData;
    }

    /**
     * Keys each widget by its display name; if two widgets share a name, the later one wins.
     */
    private Map<String, DesformWidget> widgetsByName(List<DesformWidget> list) {
        Map<String, DesformWidget> map = new HashMap<>(list.size());
        list.forEach(item -> map.put(item.getName(), item));
        return map;
    }

    /**
     * 单元格属性值转换，原始属性值在Map中取出后转换
     *
     * @param originValue Excel导入的单元格属性值
     * @param originKey   字段Key
     * @return 转换后的属性值
     */
    private Object convertValue(String originKey, Object originValue) {
        // Numeric cells arrive as Double and are turned to text by PoiPublicUtil.doubleToString;
        // null becomes an empty string and anything else its toString, so a converter always
        // receives a string.
        Object value;
        if (originValue instanceof Double) {
            value = PoiPublicUtil.doubleToString((Double) originValue);
        } else {
            value = originValue == null ? "" : originValue.toString();
        }

        // Columns without a converter keep that string.
        ConvertItem convertItem = converters.get(originKey);
        if (convertItem != null) {
            value = convertItem.setAndResolve(value);
        }
        return value;
    }

    /**
     * 解析子表标题
     * goods_shangpin-->[goods对应的子表key,shangpin]
     * return (数组)[subTableKey,subFieldName]
     */
    public String[] resolveSubField(String originName) {
        // Example: goods_unit_price splits into goods, unit and price and comes back as [key of
        // goods, unit_price]; only the first part names the sub-table, and a title like goods_
        // splits into one part and is rejected.
        String[] splitArray = originName.split(SEPARATOR);
        int legalLength = 2;
        if (splitArray.length >= legalLength) {
            String subTableName = splitArray[0];
            //真实子表字段名称
            StringBuilder subFieldNameSb = new StringBuilder(splitArray[1]);
            //字段名本身含分隔符时，拼接回去
            for (int i = 2; i < splitArray.length; i++) {
                subFieldNameSb.append(SEPARATOR).append(splitArray[i]);
            }

            // A name not registered by importRows yields null, which importRows treats as a column
            // to skip.
            String subTableKey = subNameKeyMap.get(subTableName);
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

    //绑定关联字段：把relationMap中的Excel标题映射到主表字段
    private void bindRelationKeys(Map<String,DesformWidget> mainFieldNameKeyMap){
        Set<String> set;
        if(relationMap != null && (set = relationMap.keySet()).size()>0){
            String suffix = "_id";
            for(String fieldTitle : set){
                boolean isLinkId = false;
                //字段Title
                String mapKey = fieldTitle;
                // Example: entry customer_id mapped to a title makes that title read as field
                // customer and flags its widget as a link ID; replace removes every "_id"
                // occurrence, not only the suffix.
                if(fieldTitle.endsWith(suffix)){
                    isLinkId = true;
                    mapKey = mapKey.replace(suffix,"");
                }
                String excelTitle = relationMap.get(fieldTitle);
                DesformWidget widget = mainFieldNameKeyMap.get(mapKey);
                if(widget != null){
                    if(isLinkId){
                        // This changes the shared widget object, so the flag is also seen through
                        // widgetList.main, which the main conversion later uses.
                        widget.getOptions().setLinkId(true);
                    }
                    // The field's own name stays mapped too, so both titles are read as the same
                    // field.
                    mainFieldNameKeyMap.put(excelTitle,widget);
                }
            }
        }
    }

    /**
     * 根据重复数据处理方式进行处理
     *
     * @param basicField 主键
     * @param checkType  处理方式：skip=>跳过重复  cover=>覆盖重复  update=>更新名称重复
     * @param dbDataList 当前DB中的数据
     */
    public void applyCheckType(String basicField,
                               String checkType,
                               List<JSONObject> dbDataList) {

        // Nothing to do without imported rows or without a mode; an unknown mode falls through
        // every branch and empties both lists.
        if (saveData == null || saveData.size() <= 0) {
            return;
        }

        if (!oConvertUtils.isNotEmpty(checkType)) {
            return;
        }

        // Both maps are keyed by the basic field's value, so rows that repeat a value collapse to
        // the last one, and HashMap order replaces the Excel order.
        Map<String, JSONObject> saveMap = new HashMap<>();

        //覆盖更新需要新增待确认的更新的数据
        Map<String, JSONObject> updateMap = new HashMap<>();

        if ("skip".equals(checkType)) {
            //1.以createByColumn的字段值匹配，跳过匹配上的
            //   a.不存在的都保存到saveMap
            for (JSONObject json : saveData) {
                String dataId = findMatchingId(json, basicField, dbDataList);
                if (dataId == null) {
                    //如果没有找到的话，那么肯定表明这条数据没有重复
                    this.putBySaveKey(json, basicField, saveMap);
                }
            }
        } else if ("cover".equals(checkType)) {
            //2.以createByColumn的字段值匹配，覆盖匹配上的
            //   a.匹配上的字段加入到updateMap，
            //   b.需要修改的id设置给saveData(_id)
            //   c.不存在的都保存到saveMap
            for (JSONObject json : saveData) {
                String dataId = findMatchingId(json, basicField, dbDataList);
                if (dataId == null) {
                    //未匹配上的到saveMap
                    this.putBySaveKey(json, basicField, saveMap);
                } else {
                    //我们要保证覆盖的数据，存儲的时候用原本的id，所以需要設置json的id
                    json.put("_id", dataId);
                    updateMap.put(json.getString(basicField), json);
                }
            }
        } else if ("update".equals(checkType)) {
            //取createByColumn的字段值匹配，仅仅更新匹配上的。
            //    a.不管匹配不到的，匹配上的加入到updateMap
            //    b.需要修改的id设置给saveData(_id)
            for (JSONObject json : saveData) {
                String dataId = findMatchingId(json, basicField, dbDataList);
                if (dataId != null) {
                    //我们要保证更新的数据，存儲的时候用原本的id，所以需要設置json的id
                    json.put("_id", dataId);
                    updateMap.put(json.getString(basicField), json);
                }
            }
        }

        // In update mode saveMap stays empty, so unmatched rows are dropped rather than inserted.
        saveData = new ArrayList<>(saveMap.values());

        // Rows still carry ROW_NUM_KEY, which validateImport needs for its messages.
        updateData = new ArrayList<>(updateMap.values());
    }

    //按字段值把数据放入待保存集合
    private void putBySaveKey(JSONObject json, String basicField, Map<String, JSONObject> saveMap) {
        String fieldVal = json.getString(basicField);
        // When basicField is _id and the row has no value, an IdWorker string gives each row its
        // own key; for any other field, rows without a value share the null key and only the last
        // is kept.
        if (fieldVal == null) {
            //这里只是处理,fieldVal为空的时候key的生成
            if ("_id".equals(basicField)) {
                //基于SnowFlake算法的唯一序列生成器
                saveMap.put("id" + IdWorker.getIdStr(), json);
            } else {
                saveMap.put(fieldVal, json);
            }
        } else {
            saveMap.put(fieldVal, json);
        }
    }

    /**
     * Returns null when nothing failed; otherwise messages keyed by Excel row number plus key -1
     * holding a summary such as "新增10行", "错误2行". It works on the lists left by importRows and
     * applyCheckType and may remove rows from them.
     */
    public Map<Integer, List<String>> validateImport(List<DesformWidget> widgetList, DesignImportModel importModel) {

        boolean skipErrorRow = importModel.getSkipErrorRow();

        // Rules are grouped by widget model, the key each value is stored under in a record.
        Map<String, List<ValidateRule>> validateInfo = new HashMap<>();

        for (DesformWidget widget : widgetList) {

            DesformOptions options = widget.getOptions();
            boolean require = options.isRequired();
            //不允许为空
            if (require) {
                addRule(validateInfo, widget.getModel(), ValidateRule.notNull(widget));
            }

            String pattern = options.getPattern();
            //校验表达式
            if (oConvertUtils.isNotEmpty(pattern)) {
                addRule(validateInfo, widget.getModel(), ValidateRule.getRuleByPattern(pattern, widget));
            }

            WidgetTypes type = widget.getType();
            //校验数字格式
            if (WidgetTypes.MONEY == type
                    || WidgetTypes.INTEGER == type
                    || WidgetTypes.NUMBER == type) {
                addRule(validateInfo, widget.getModel(), ValidateRule.getNumberRule(widget));
            }
        }

        Map<Integer, List<String>> errors = new HashMap<>();

        //新增行
        int addRow = 0;
        //修改行
        int updateRow = 0;
        //错误
        int errorRow = 0;

        // addRow and updateRow are counted before collectErrors removes any rows, so the summary
        // shows the sizes as imported.
        if (saveData != null && saveData.size() > 0) {
            addRow = saveData.size();
            Map<Integer, List<String>> error = collectErrors(saveData, validateInfo, skipErrorRow);
            // Counts rows with at least one message.
            errorRow += error.size();
            errors.putAll(error);
        }

        if (updateData != null && updateData.size() > 0) {
            updateRow = updateData.size();
            Map<Integer, List<String>> error = collectErrors(updateData, validateInfo, skipErrorRow);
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
            // Key -1 cannot clash with a row number, since data rows start at 2.
            errors.put(-1, title);
            return errors;
        }
        return null;
    }

    /**
     * Checks each row against every rule of every model, records messages under the row's Excel
     * number and edits dataList in place through its iterator.
     */
    private Map<Integer, List<String>> collectErrors(List<JSONObject> dataList, Map<String, List<ValidateRule>> map, boolean skipErrorRow) {

        Map<Integer, List<String>> error = new HashMap<>();

        Iterator<JSONObject> iterator = dataList.iterator();
        while (iterator.hasNext()) {
            JSONObject data = iterator.next();
            // Set by importRows; every message for this row is filed under it.
            Integer rowNum = data.getInteger(DesformImportExcelHandler.ROW_NUM_KEY);
            boolean hasRowError = false;
            boolean nullError = false;
            for (String model : map.keySet()) {
                boolean hasError = false;
                Object cellValue = data.get(model);
                List<ValidateRule> rules = map.get(model);
                for (ValidateRule rule : rules) {
                    //必填
                    if (rule.isNotNull()) {
                        if (cellValue == null) {
                            this.addError(error, rowNum, rule.getMsg());
                            hasError = true;
                            nullError = true;
                            continue;
                        }
                        String val = cellValue.toString();
                        if ("".equals(val) || "[]".equals(val)) {
                            this.addError(error, rowNum, rule.getMsg());
                            hasError = true;
                            nullError = true;
                        }
                        continue;
                    }
                    // Other rules skip empty cells, so an optional empty field passes.
                    if (cellValue == null) {
                        continue;
                    }
                    String val = cellValue.toString();
                    if ("".equals(val) || "[]".equals(val)) {
                        continue;
                    }
                    //校验数字格式
                    if (rule.isNum()) {
                        // Any text BigDecimal accepts passes, e.g. "12.50" or "-3"; "12 kg" fails.
                        try {
                             new BigDecimal(val);
                            continue;
                        }catch (Exception e1){
                            this.addError(error, rowNum, rule.getMsg());
                            hasError = true;
                            continue;
                        }
                    }
                    //表达式校验，使用find进行部分匹配
                    Pattern p = Pattern.compile(rule.getPattern());
                    Matcher m = p.matcher(val);
                    if (!m.find()) {
                        this.addError(error, rowNum, rule.getMsg());
                        hasError = true;
                    }
                    
                }
                // With skipErrorRow false, the bad value is cleared so the row can still be kept
                // without it.
                if (hasError) {
                    hasRowError = true;
                    if (!skipErrorRow) {
                        data.put(model, null);
                    }
                }
            }

            //下面是获取dict-options错误的数据
            List<String> translateErrors = translateDataErrors == null ? null : translateDataErrors.get(rowNum);
            if(translateErrors != null && translateErrors.size()>0){
                for(String str : translateErrors){
                    addError(error, rowNum, str);
                }
                hasRowError = true;
            }

            // The marker is removed whether or not the row passes, so it does not stay in the row
            // data.
            data.remove(DesformImportExcelHandler.ROW_NUM_KEY);
            if (hasRowError) {
                // Rows are dropped when skipping is on or a required value is missing; other
                // failing rows stay with their bad fields cleared.
                if (skipErrorRow || nullError) {
                    iterator.remove();
                }
            }
        }
        return error;
    }

    /**
     * Appends to the model's list, creating it the first time.
     */
    private void addRule(Map<String, List<ValidateRule>> map, String model, ValidateRule rule) {
        List<ValidateRule> list = map.get(model);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(rule);
        map.put(model, list);
    }

    /**
     * Appends to the row's message list, creating it the first time.
     */
    private void addError(Map<Integer, List<String>> error, Integer row, String msg) {
        List<String> list = error.get(row);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(msg);
        error.put(row, list);
    }

    /**
     * Returns the _id of the first database record whose basic field text equals the row's; a row
     * without that field matches nothing, since null values are never equal.
     */
    private String findMatchingId(JSONObject excelData, String basicField, List<JSONObject> dbDataList) {
        String val = excelData.getString(basicField);
        String dataId = null;
        for (JSONObject doc : dbDataList) {
            String text = doc.getString(basicField);
            if (text != null && text.equals(val)) {
                dataId = doc.getString("_id");
                break;
            }
        }
        return dataId;
    }

    /**
     * Also used as the regex in resolveSubField, where "_" has no special meaning.
     */
    public static final String SEPARATOR = "_";

    /**
     * 行数据中临时记录Excel行号的键
     */
    public static final String ROW_NUM_KEY = "EXCEL_ROW_NUM_KEY";
}
