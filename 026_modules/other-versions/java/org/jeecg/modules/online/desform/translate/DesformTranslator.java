/*
 * Turns stored form records into display text, guided by the form's design JSON. translateForm
 * walks the widget tree and lets one WidgetDataCollector gather every widget's raw values from all
 * records, with sub-table rows gathered under path-style models. It then adds the fixed audit
 * columns record by record and runs per-record translators that rewrite values inside each
 * record's JSON. After that loop, dictionary-backed widgets are resolved with batched lookups:
 * their item lists go into the returned JSONObject, and TranslateUtils.fillDictText applies them
 * to the records. Each translate step catches and logs its own exceptions, so one failing widget
 * type does not stop the others.
 */
package org.jeecg.modules.online.desform.translate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.jeecg.common.constant.ProvinceCityArea;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.support.FixedWidgetFactory;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.widgetdata.WidgetDataCollector;
import org.jeecg.modules.online.desform.widgetdata.WidgetDataItem;
import org.jeecg.modules.online.desform.translate.util.TranslateUtils;
import org.jeecg.modules.online.desform.util.DesformUtil;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 字段值翻译
 *
 * 1，从表单设计json中解析出需要翻译的控件
 * 2，根据不同类型拿字段值去调用接口进行翻译
 * 3，最后将翻译后的值写回表单数据json或翻译结果中
 */
@Component("desformTranslService")
public class DesformTranslator {
    private static final Logger log = LoggerFactory.getLogger(DesformTranslator.class);

    @Lazy @Autowired
    private ISysBaseAPI sysBaseApi;

    /**
     * Only used to load items for dictionaries backed by an Online report (cgreport).
     */
    @Lazy @Autowired
    IOnlineBaseExtApi onlineBaseExtApi;

    /**
     * Maps an area code to its display text for the province/city/area widget.
     */
    @Lazy @Autowired
    private ProvinceCityArea provinceCityArea;

    /**
     * Looks up title fields of linked records from other forms for the link-record widget.
     */
    @Lazy @Autowired
    private IDesignFormDataService dataService;

    /**
     * 字段翻译（单条数据）
     */
    public JSONObject translateSingle(DesignForm form, DesignFormData data) {
        // Wraps the record in a list so a single record goes through the same batch path. The
        // returned object holds the dictionary items, while the record's own JSON is updated in
        // place.
        List<DesignFormData> list = new ArrayList<>();
        list.add(data);
        return this.translateAll(form, list);
    }

    /**
     * 字段翻译（翻译所有字段）
     */
    public JSONObject translateAll(DesignForm form, List<DesignFormData> list) {
        // A null field set means no filtering, so every widget is translated.
        return this.translateForm(form, list, null);
    }

    /**
     * 字段翻译
     *
     * @param syncFieldModelSet 需要翻译的字段key集合
     */
    public JSONObject translateForm(DesignForm form, List<DesignFormData> list, Set<String> syncFieldModelSet) {
        // Receives dictionary item lists keyed by widget key or dict code; it is returned empty
        // when there are no records.
        JSONObject translatedObject = new JSONObject();
        if (CollectionUtils.isEmpty(list)) {
            return translatedObject;
        }
        // A new collector per call, so values and dictionaries never carry over between calls.
        WidgetDataCollector widgetDataCollector = new WidgetDataCollector();
        // 解析表单设计json
        JSONObject designJson = JSON.parseObject(form.getDesformDesignJson());
        // The top-level widget array is under "list" and form-level settings are under "config";
        // both come from the same design JSON.
        JSONArray widgetList = designJson.getJSONArray("list");
        log.info("====================> 进入表单翻译，表单编码={}，表单名称={} ", form.getDesformCode(), form.getDesformName());

        // 收集表单控件信息到 widgetDataCollector 中
        widgetDataCollector.setFormConfig(designJson.getJSONObject("config"));
        // The callback receives each widget together with its parent object, which is null at the
        // top level; that parent is what lets sub-table children be recognised and skipped below.
        DesformUtil.eachWidget(widgetList, ((widgetType, widgetObj, parentWidgetObj) -> {
            DesformWidget widget = DesformWidget.parse(widgetObj);
            // 子表组件单独处理
            if (widget.getType() == WidgetTypes.SUB_TABLE_DESIGN) {
                // The sub-table's children are collected row by row inside translateSubTable.
                // Returning here keeps the sub-table widget itself out of translateWidget.
                this.translateSubTable(widgetObj, list, widgetDataCollector);
                return;
            }
            // The outer traversal still visits a sub-table's direct children. Without this skip
            // they would also be looked up as top-level fields of each record.
            if (parentWidgetObj != null && WidgetTypes.SUB_TABLE_DESIGN.compare(parentWidgetObj.get("type"))) {
                // 当前是子表组件中的控件，其父控件是子表组件，则跳过该组件，此处不处理子表组件中的控件
                return;
            }
            // This filter runs only after the sub-table branch, so a sub-table's children are
            // collected even when its model is not in the requested set. An empty set counts as no
            // filter, the same as null.
            if (!CollectionUtils.isEmpty(syncFieldModelSet) && !syncFieldModelSet.contains(widget.getModel())) {
                // 当前控件的model不在需要翻译的字段中，直接跳过处理
                return;
            }
            // Every record adds its value for this widget to the collector, so each later lookup
            // covers all records in one query.
            for (DesignFormData data : list) {
                this.translateWidget(widget, data.getDesformData(), widgetDataCollector);
            }
        }));

        // 设置固定字段名称
        String key;
        // The audit columns and the process status are not in the design JSON. Widgets for them
        // are built here so that the collector treats their values like any other widget.
        DesformWidget createBy = FixedWidgetFactory.createWidget("create_by");
        DesformWidget createTime = FixedWidgetFactory.createTimeWidget("create_time");
        DesformWidget updateBy = FixedWidgetFactory.createWidget("update_by");
        DesformWidget updateTime = FixedWidgetFactory.createTimeWidget("update_time");
        DesformWidget bpmStatus = FixedWidgetFactory.createWidget("bpm_status", "bpm_status");

        // 处理【关联记录】控件，其中表单编码对应一个集合，后续处理所有数据到【关联记录】时使用
        Map<String , List<JSONObject>> linkRecordGroupMap = this.groupLinkRecords(widgetDataCollector.getLinkRecordList());

        // 循环所有表单数据，翻译数据中的字段
        for (int i = 0; i < list.size(); i++) {
            DesignFormData data = list.get(i);
            if (data == null) {
                continue;
            }
            JSONObject formData = data.getDesformData();
            if (formData == null) {
                continue;
            }

            // The assignment inside the condition stores the column's value in key. Only non-empty
            // values are collected; a missing column gives null and is skipped.
            if (oConvertUtils.isNotEmpty(key = formData.getString(createBy.getModel()))) {
                widgetDataCollector.collect(createBy, key);
            }

            if (oConvertUtils.isNotEmpty(key = formData.getString(createTime.getModel()))) {
                widgetDataCollector.collect(createTime, key);
            }

            if (oConvertUtils.isNotEmpty(key = formData.getString(updateBy.getModel()))) {
                widgetDataCollector.collect(updateBy, key);
            }

            if (oConvertUtils.isNotEmpty(key = formData.getString(updateTime.getModel()))) {
                widgetDataCollector.collect(updateTime, key);
            }

            if (oConvertUtils.isNotEmpty(key = formData.getString(bpmStatus.getModel()))) {
                widgetDataCollector.collect(bpmStatus, key);
            }

            // 个性化翻译
            this.translateSwitch(widgetDataCollector.getSwitchList(), formData, i);
            this.translateAreaLinkage(widgetDataCollector.getAreaLinkageList(), formData, i);
            // Role items are looked up on the first record that needs them and then cached in
            // translatedObject for the following records.
            this.translateOrgRole(widgetDataCollector, translatedObject, formData, i);
            this.translateDate(widgetDataCollector.getDateList(), formData, i);
            this.translateTime(widgetDataCollector.getTimeList(), formData, i);
            this.translateStaticDict(widgetDataCollector, formData, i);
            this.translateLocation(widgetDataCollector, formData, i);
            // Uses linkRecordGroupMap, which was queried once before the loop, so linked records
            // are not fetched again for each record.
            this.appendDictText(linkRecordGroupMap, formData);

            // 处理数字单位
            this.translateNumber(widgetDataCollector.getNumberList(), formData, i);

            TranslateUtils.postProcess(formData);
        }
        // 通用化字典处理
        this.translateDictItems(widgetDataCollector.getDictCodeDataList(), translatedObject, list);

        // 用户、部门组件单独处理
        this.translateDepartAndUser(widgetDataCollector.getUserDepartList(), translatedObject, list);

        // 表字典，不同类型单独处理
        this.translateTableDictCgreport(widgetDataCollector.getTableDictList1(), translatedObject, list);
        this.translateTableDictDatabase(widgetDataCollector.getTableDictList2(), translatedObject, list);

        // 树形相关，不同类型单独处理
        this.translateSelectTreeCategory(widgetDataCollector.getSelectTreeData1(), translatedObject, list);
        this.translateSelectTreeDatabase(widgetDataCollector.getSelectTreeList2(), translatedObject, list);

        return translatedObject;
    }

    /**
     * 人员字典，转换 id/username -> realname 、部门 id/orgCode -> departName
     */
    public Map<String, List<DictModel>> resolveUserAndDepartItems(List<WidgetDataItem> widgetList) {
        // Groups user and department widgets and turns their raw values into DictModel lists via
        // batch queries. translateDepartAndUser uses it, and it is also public for other callers.
        Map<String, List<DictModel>> dictMap = new HashMap<>(10);
        // Widgets of any other type in widgetList are ignored here.
        List<WidgetDataItem> selectUsers = new ArrayList<>(), selectDeparts = new ArrayList<>();

        // 先按类型分组
        for (WidgetDataItem widgetItem : widgetList) {
            WidgetTypes widgetType = widgetItem.getType();
            if (widgetType == WidgetTypes.SELECT_USER) {
                selectUsers.add(widgetItem);
            } else if (widgetType == WidgetTypes.SELECT_DEPART) {
                selectDeparts.add(widgetItem);
            }
        }

        if (!selectUsers.isEmpty()) {
            List<JSONObject> userList = new ArrayList<>();
            // Values are gathered separately as "id" and as "username". Both queries run when both
            // give a non-empty string, and their results are merged before being mapped to
            // "realname".
            String ids = TranslateUtils.joinValuesByField(selectUsers, "id");
            if (oConvertUtils.isNotEmpty(ids)) {
                userList.addAll(sysBaseApi.queryUsersByIds(ids));
            }
            String usernames = TranslateUtils.joinValuesByField(selectUsers, "username");
            if (oConvertUtils.isNotEmpty(usernames)) {
                userList.addAll(sysBaseApi.queryUsersByUsernames(usernames));
            }
            TranslateUtils.fillDictMap(dictMap, selectUsers, userList, "realname");
        }
        if (!selectDeparts.isEmpty()) {
            List<JSONObject> departList = new ArrayList<>();
            // Departments follow the same pattern: id and orgCode values are both looked up,
            // merged, and mapped to "departName".
            String ids = TranslateUtils.joinValuesByField(selectDeparts, "id");
            if (oConvertUtils.isNotEmpty(ids)) {
                departList.addAll(sysBaseApi.queryDepartsByIds(ids));
            }
            String orgcodes = TranslateUtils.joinValuesByField(selectDeparts, "orgCode");
            if (oConvertUtils.isNotEmpty(orgcodes)) {
                departList.addAll(sysBaseApi.queryDepartsByOrgcodes(orgcodes));
            }
            TranslateUtils.fillDictMap(dictMap, selectDeparts, departList, "departName");
        }
        return dictMap;
    }

    /**
     * 子表控件，需要解析每个子表中数据
     *
     * @param widgetObj          子表控件
     * @param list               所有的表单数据
     * @param widgetDataCollector 控件数据收集器
     */
    private void translateSubTable(JSONObject widgetObj, List<DesignFormData> list, WidgetDataCollector widgetDataCollector) {
        // Wrapping the sub-table in an array lets eachWidget walk it as a root. The root then gets
        // a null parent, and that is how it is skipped below.
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(widgetObj);
        String model = widgetObj.getString("model");
        DesformUtil.eachWidget(jsonArray, ((widgetType, childObj, parentWidgetObj) -> {
            // 跳过子表控件本身，只处理其下的控件
            if (parentWidgetObj == null) {
                return;
            }
            // One widget object per child field is reused for every row of every record; only its
            // model is swapped for each row.
            DesformWidget parentSubTableWidget = DesformWidget.parse(childObj);
            for (int i = 0; i < list.size(); i++) {
                JSONObject formData = list.get(i).getDesformData();
                if (formData == null) {
                    continue;
                }
                // Records that have no rows for this sub-table are skipped.
                JSONArray childArray = formData.getJSONArray(model);
                if (childArray == null || childArray.isEmpty()) {
                    continue;
                }
                for (int j = 0; j < childArray.size(); j++) {
                    JSONObject rowItem = childArray.getJSONObject(j);
                    // 改写控件model，为临时路径
                    String originalModel = parentSubTableWidget.getModel();
                    // Example: in record 0, sub-table "items", row 2, field "price" gives
                    // "$[0].items[2].price". The collector receives this path, so the value stays
                    // tied to its record and row.
                    parentSubTableWidget.setModel("$[" + i + "]." + model + "[" + j + "]." + originalModel);
                    // 收集行数据中需要翻译的值
                    this.translateWidget(parentSubTableWidget, rowItem, widgetDataCollector);
                    // 恢复原始model，继续使用
                    parentSubTableWidget.setModel(originalModel);
                }
            }
        }));
    }

    /**
     * 收集单个控件在当前行数据中的值
     *
     * @param widget 控件
     * @param rowObj 行数据
     * @param widgetDataCollector 控件数据收集器
     */
    private void translateWidget(DesformWidget widget, JSONObject rowObj, WidgetDataCollector widgetDataCollector) {
        if (rowObj == null) {
            return;
        }
        String model = widget.getModel();
        // For a path-style model from translateSubTable, the last capture group gives the field
        // name to read from the row, while the collector still gets the full path through widget.
        Matcher matcher = DesformConstants.ARRAY_PATH_PATTERN.matcher(model);
        if (matcher.matches()) {
            model = matcher.group(matcher.groupCount());
        }
        // A missing key means nothing is collected for this widget in this row.
        Object value = rowObj.get(model);
        if (value == null) {
            return;
        }
        String valueStr;
        // Example: a multi-select value ["a","b"] is collected as "a,b"; an empty array joins to
        // "" and is not collected.
        if (value instanceof List) {
            // 多选类型的数据，逗号拼接
            valueStr = String.join(",", rowObj.getJSONArray(model).toJavaList(String.class));
        } else {
            valueStr = rowObj.getString(model);
        }
        if (oConvertUtils.isNotEmpty(valueStr)) {
            widgetDataCollector.collect(widget, valueStr);
        }
    }

    /**
     * 对关联记录去重，并按控件model分类
     * @param linkRecordWidgets 关联记录控件
     * @return 控件model对应的关联记录数据
     */
    private Map<String , List<JSONObject>> groupLinkRecords(List<WidgetDataItem> linkRecordWidgets) {
        // The map is keyed by widget model, with the records found for that model as values.
        // appendDictText reads it once per record.
        Map<String , List<JSONObject>> linkRecordGroupMap = new HashMap<>();
        if (CollectionUtils.isEmpty(linkRecordWidgets)) {
            return linkRecordGroupMap;
        }
        // 对于同一个表单，只需要查询一次接口即可，根据表单编码分组
        Map<String, Set<String>> linkRecordGroup = new HashMap<>();
        // 表单编码对应的控件信息
        Map<String, WidgetDataItem> linkRecordGroupItem = new HashMap<>();

        try {
            // Values are grouped by source form code and merged into a set, so repeated ids are
            // queried once.
            for (WidgetDataItem widgetItem : linkRecordWidgets) {
                String formCode = widgetItem.getOptions().getSourceCode();
                if (!linkRecordGroup.containsKey(formCode)) {
                    linkRecordGroup.put(formCode, new HashSet<>());
                }
                linkRecordGroup.get(formCode).addAll(widgetItem.getDataList());
                // When several widgets share a source form, the last one wins. Its model and title
                // field are used for all of that form's values.
                linkRecordGroupItem.put(formCode, widgetItem);
            }
            for (String formCode : linkRecordGroup.keySet()) {
                Set<String> set = linkRecordGroup.get(formCode);
                if (set.isEmpty()) {
                    continue;
                }
                String key = linkRecordGroupItem.get(formCode).getModel();
                String textField = linkRecordGroupItem.get(formCode).getOptions().getTitleField();
                // One query per source form: the ids are joined with commas, and only textField is
                // requested besides the id.
                List<JSONObject> records = dataService.listFieldById(formCode, String.join(",", set), textField, null);
                if (!linkRecordGroupMap.containsKey(key)) {
                    linkRecordGroupMap.put(key, new ArrayList<>());
                }
                linkRecordGroupMap.get(key).addAll(records);
            }
        } catch (Exception e) {
            // Any failure ends grouping early and returns whatever was built so far;
            // appendDictText then translates only those models.
            log.error("[表单设计器] translateLinkRecordDataBefore error：{}", e.getMessage(), e);
        }
        return linkRecordGroupMap;
    }

    /**
     * ----------------------    以下个性化翻译   ------------------------
     */

    /**
     * 转义开关
     */
    private void translateSwitch(List<WidgetDataItem> widgetList, JSONObject list, int i) {
        try {
            if (CollectionUtils.isEmpty(widgetList)) {
                return;
            }
            for (WidgetDataItem widgetItem : widgetList) {
                String model = widgetItem.getModel();
                // When no active or inactive value is configured, "Y" and "N" are used. Example:
                // with active value "1", a stored "1" becomes "是".
                String activeValue = oConvertUtils.isNotEmpty(widgetItem.getOptions().getActiveValue()) ? widgetItem.getOptions().getActiveValue() : "Y";
                String inactiveValue = oConvertUtils.isNotEmpty(widgetItem.getOptions().getInactiveValue()) ? widgetItem.getOptions().getInactiveValue() : "N";
                TranslateUtils.translateValue(list, i, model,
                        o -> {
                            if (activeValue.equals(o)) {
                                return "是";
                            } else if (inactiveValue.equals(o)) {
                                return "否";
                            } else {
                                // Values that are neither active nor inactive give null from this
                                // function.
                                return null;
                            }
                        });

            }
        } catch (Exception e) {
            log.error("[表单设计器] translateDictData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 省市区联动控件转义
     */
    private void translateAreaLinkage(List<WidgetDataItem> widgetList, JSONObject list, int i) {
        try {
            if (CollectionUtils.isEmpty(widgetList)) {
                return;
            }
            for (WidgetDataItem widgetItem : widgetList) {
                TranslateUtils.translateValue(list, i, widgetItem.getModel(), o -> {
                    String code = o.toString();
                    // A value such as "LIKE_x_123" splits into three parts, and only "123" is
                    // looked up. Values with any other number of parts are looked up whole.
                    if (code.startsWith("LIKE_")) {
                        String[] arr = code.split("_");
                        if (arr.length == 3) {
                            code = arr[2];
                        }
                    }
                    return provinceCityArea.getText(code);
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateAreaLinkageData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 部门角色转义
     *
     * @param widgetDataCollector 控件数据收集器
     * @param translatedObj 翻译结果
     * @param formData 表单数据
     * @param arrayIndex 数据下标
     */
    private void translateOrgRole(WidgetDataCollector widgetDataCollector, JSONObject translatedObj, JSONObject formData, int arrayIndex) {
        try {
            WidgetDataItem widgetItem = widgetDataCollector.getOrgRoleData();
            // Role data is a single collector item rather than a list, and it is skipped when it
            // has no collected values.
            if (widgetItem == null || widgetItem.getDataMap() == null || widgetItem.getDataMap().isEmpty()) {
                return;
            }
            JSONArray dictArray = translatedObj.getJSONArray(WidgetTypes.ORG_ROLE.getType());
            // The role dictionary is kept in translatedObj under the ORG_ROLE type key. Later
            // records find it there and skip the query; if the query returns nothing, nothing is
            // cached and the next record queries again.
            if (dictArray == null || dictArray.isEmpty()) {
                // 查询角色字典项
                List<DictModel> roles = sysBaseApi.queryRoleDictByCode(widgetItem.getDataListJoin());
                if (roles == null || roles.isEmpty()) {
                    return;
                }
                translatedObj.put(WidgetTypes.ORG_ROLE.getType(), roles);
                // Read back through getJSONArray so that dictArray is a JSONArray whatever type
                // the query returned.
                dictArray = translatedObj.getJSONArray(WidgetTypes.ORG_ROLE.getType());
            }

            TranslateUtils.fillOrgRoleText(widgetItem.getDataMap(), dictArray, formData, arrayIndex);
        } catch (Exception e) {
            log.error("[表单设计器] translateOrgRoleData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 时间格式化
     */
    private void translateDate(List<WidgetDataItem> widgetList, JSONObject list, int i) {
        try {
            if (CollectionUtils.isEmpty(widgetList)) {
                return;
            }
            for (WidgetDataItem widgetItem : widgetList) {
                String model = widgetItem.getModel();
                if (widgetItem.getOptions() == null) {
                    continue;
                }
                String format = widgetItem.getOptions().getFormat();
                if (oConvertUtils.isEmpty(format)) {
                    continue;
                }

                // Widgets with no options or no format were skipped above, so format is always
                // non-empty here.
                SimpleDateFormat formatter = TranslateUtils.getDateFormat(format);
                Object obj = widgetItem.getOptions().getType();
                // 区间，使用 ~ 拼接
                String joinStr = obj != null && obj.toString().contains("range") ? " ~ " : ",";
                TranslateUtils.translateValue(list, i, model,
                        o -> {
                            // Strings are taken as already formatted and kept. Other values go to
                            // DateFormat.format(Object), which accepts a Date or a Number of
                            // milliseconds; anything else throws and is logged below.
                            if (o instanceof String) {
                                return (String) o;
                            } else if (o instanceof List) {
                                JSONArray dateArray = (JSONArray) o;
                                List<String> result = new ArrayList<>();
                                for (Object date : dateArray) {
                                    result.add(formatter.format(date));
                                }
                                return String.join(joinStr, result);
                            } else {
                                return formatter.format(o);
                            }
                        });

            }
        } catch (Exception e) {
            log.error("[表单设计器] translateDateData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 时间范围转义
     */
    private void translateTime(List<WidgetDataItem> widgetList, JSONObject formData, int rowIndex) {
        try {
            if (CollectionUtils.isEmpty(widgetList)) {
                return;
            }
            for (WidgetDataItem widgetItem : widgetList) {
                TranslateUtils.translateValue(formData, rowIndex, widgetItem.getModel(), o -> {
                    // Only list values are handled; [start, end] becomes "start ~ end". Any other
                    // value gives null from this function.
                    if (o instanceof List) {
                        return String.join(" ~ ", ((JSONArray) o).toJavaList(String.class));
                    }
                    return null;
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateTimeData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 静态选项转义
     */
    private void translateStaticDict(WidgetDataCollector collector, JSONObject list, int i) {
        try {
            // Static options come as a map from widget model to the widget's option array. Each
            // model is translated with both the option-text and the option-value lookup.
            Map<String, JSONArray> widgetData = collector.getStaticDictDataMap();
            if (CollectionUtils.isEmpty(widgetData)) {
                return;
            }
            for (Map.Entry<String, JSONArray> entry : widgetData.entrySet()) {
                String model = entry.getKey();
                JSONArray dict = entry.getValue();
                TranslateUtils.translateValue(list, i, model,
                        o -> DesformUtil.getOptionText(dict, o),
                        o -> DesformUtil.getOptionValue(dict, o));
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateStaticDictData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 地图控件，取位置对象中的 title
     */
    private void translateLocation(WidgetDataCollector collector, JSONObject list, int i) {
        try {
            Set<String> widgetData = collector.getLocationModelSet();
            // A location is stored as a JSON object, and its "title" is what gets displayed.
            Function<JSONObject, String> function = (o) -> o.getString("title");
            for (String model : widgetData) {
                TranslateUtils.translateValue(list, i, model, function, null, JSONObject.class);
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateLocationData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 关联记录转义，将查询到的记录标题以 _dictText 写回表单数据
     */
    private void appendDictText(Map<String , List<JSONObject>> linkRecordGroup, JSONObject formData) {
        try {
            if (linkRecordGroup == null || linkRecordGroup.isEmpty()) {
                return;
            }
            for (String key : linkRecordGroup.keySet()) {
                List<JSONObject> recordList = linkRecordGroup.get(key);
                if (recordList == null || recordList.isEmpty()) {
                    continue;
                }
                // Link-record values are read as an array of record ids. Models that have no
                // values in this record are skipped.
                JSONArray formDataKeyArray = formData.getJSONArray(key);
                if (formDataKeyArray == null || formDataKeyArray.isEmpty()) {
                    continue;
                }
                // 数据列表通过 String.join(",", list) 转成逗号拼接
                String result = String.join(",", formDataKeyArray.stream().map(o -> {
                    String dataValue = o.toString();
                    // The matching record is the one whose "id" equals the stored value as a
                    // string.
                    Optional<JSONObject> any = recordList.stream().filter(item -> item.getString("id").equals(dataValue)).findFirst();
                    if (any.isPresent()) {
                        // 这里只取返回JSON对象中除 id 外的第一个key
                        Optional<String> any2 = any.get().keySet().stream().filter(field -> {
                            return !"id".equals(field);
                        }).findFirst();
                        if (any2.isPresent()) {
                            String anyKey = any2.get();
                            String dictText = any.get().getString(anyKey + "_dictText");
                            if (oConvertUtils.isNotEmpty(dictText)) {
                                return dictText;
                            }
                            return any.get().getString(anyKey);
                        }
                    }
                    // Ids without a matching record give "", which the filter below drops.
                    // Example: ids ["1","2"] with only {id:"1", name:"A"} found gives "A".
                    return "";
                }).filter(oConvertUtils::isNotEmpty).collect(Collectors.toList()));
                if (oConvertUtils.isNotEmpty(result)) {
                    // The text is written next to the raw ids under model + "_dictText", and the
                    // ids themselves stay unchanged.
                    formData.put(key + "_dictText", result);
                }
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateSelectTreeDataTable error：{}", e.getMessage(), e);
        }
    }

    /**
     * 数字加单位（前缀或后缀），显示百分比时使用 % 后缀
     */
    private void translateNumber(List<WidgetDataItem> widgetList, JSONObject list, int i) {
        try {
            if (CollectionUtils.isEmpty(widgetList)) {
                return;
            }
            for (WidgetDataItem widgetItem : widgetList) {
                String model = widgetItem.getModel();
                DesformOptions options = widgetItem.getOptions();

                // showPercent overrides the configured unit: it always gives a "%" suffix.
                boolean showPercent = options.getShowPercent();
                String unitPosition = options.getUnitPosition();
                String unitText = options.getUnitText();

                if (showPercent) {
                    unitPosition = "suffix";
                    unitText = "%";
                }

                final String unitPosition1 = unitPosition;
                final String unitText1 = unitText;
                // Example: with unit "kg", a suffix gives 5 → "5kg" and a prefix gives "kg5".
                TranslateUtils.translateValue(list, i, model, o -> {
                    if ("prefix".equals(unitPosition1)) {
                        return unitText1 + o;
                    }
                    return o + unitText1;
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateNumberData error：{}", e.getMessage(), e);
        }
    }

    /**
     * ----------------------    以上个性化翻译   ------------------------
     */

    /**
     * ----------------------    以下通用化字典翻译   ------------------------
     */

    /**
     * 字典翻译，涉及的控件有：多选框、下拉框、单选框
     * 根据字典code去加载一个字典集合对应的字典项，然后解析填充到 translatedObjs 对象具体字段中
     *
     * @param widgetList      系列控件
     * @param translatedObjs  翻译后数据的实体类
     * @param dataList        数据集合
     */
    private void translateDictItems(List<WidgetDataItem> widgetList, JSONObject translatedObjs, List<DesignFormData> dataList) {
        try {
            if (CollectionUtils.isEmpty(widgetList)) {
                return;
            }
            log.info(">>>>> 翻译【数据字典】组件（Select、Checkbox、Radio），translateItemList size = {}", widgetList.size());
            // 按字典Code分组，只查询一次字典表
            List<String> dictCodeList = widgetList.stream().map(WidgetDataItem::getDictCode).distinct().collect(Collectors.toList());
            Map<String, List<DictModel>> dictCodeItemsMap = sysBaseApi.getManyDictItems(dictCodeList);

            for (WidgetDataItem widgetItem : widgetList) {
                // 字典code
                String dictCode = widgetItem.getDictCode();

                // 填充字典到数据源对象
                if (dictCodeItemsMap.get(dictCode) != null) {
                    // Items are stored under both dictCode + "_dict" and the widget's own key, so
                    // they can be looked up by either.
                    translatedObjs.put(dictCode + "_dict", dictCodeItemsMap.get(dictCode));
                    translatedObjs.put(widgetItem.getKey(), dictCodeItemsMap.get(dictCode));
                }
            }
            // Runs after all items are stored, so that text is filled for every widget in one pass
            // over the records.
            TranslateUtils.fillDictText(widgetList, translatedObjs, dataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateDictData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 用户、部门控件转义
     *
     * @param widgetList      系列控件
     * @param translatedObjs  翻译后数据的实体类
     * @param dataList        数据集合
     */
    private void translateDepartAndUser(List<WidgetDataItem> widgetList, JSONObject translatedObjs, List<DesignFormData> dataList) {
        try {
            if (CollectionUtils.isEmpty(widgetList)) {
                return;
            }
            log.info(">>>>> 翻译【用户、部门】组件，translateItemList size = {}", widgetList.size());
            // Lookups for all user and department widgets happen in one place, and the resulting
            // item lists are then stored per key.
            Map<String, List<DictModel>> itemsMap = this.resolveUserAndDepartItems(widgetList);

            for(String dictCode : itemsMap.keySet()) {
                List<DictModel> items = itemsMap.get(dictCode);
                // 填充字典到数据源对象
                DesformUtil.putDictItems(dictCode, items, translatedObjs);
            }
            TranslateUtils.fillDictText(widgetList, translatedObjs, dataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateDepartAndUserData error：{}", e.getMessage(), e);
        }
    }

    /**
     * cgreport报表 接口字典转义
     *
     * @param widgetList      系列控件
     * @param translatedObjs  翻译后数据的实体类
     * @param dataList        数据集合
     */
    private void translateTableDictCgreport(List<WidgetDataItem> widgetList, JSONObject translatedObjs, List<DesignFormData> dataList) {
        try {
            if (CollectionUtils.isEmpty(widgetList)) {
                return;
            }
            log.info(">>>>> 翻译表字典，下拉搜索：Online报表（cgreport），translateItemList size={}", widgetList.size());
            for (WidgetDataItem widgetItem : widgetList) {
                // 字典code，逗号分隔的三段
                String[] dictCodeItems = widgetItem.getDictCode().split(",");
                String code = dictCodeItems[0];
                String wordField = dictCodeItems[1];
                String wordValue = dictCodeItems[2];

                // Only the values collected for this widget are sent, so the report returns just
                // the items these records need.
                List<DictModel> dictItems = onlineBaseExtApi.cgreportGetDataPackage(code, wordField, wordValue, widgetItem.getDataListJoin());

                // 填充字典到数据源对象
                DesformUtil.putDictItems(widgetItem.getKey(), dictItems, translatedObjs);
            }
            TranslateUtils.fillDictText(widgetList, translatedObjs, dataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateTableDictDataCgreport error：{}", e.getMessage(), e);
        }
    }

    /**
     * 通过keyword从表字典加载字典项
     *
     * @param widgetList      系列控件
     * @param translatedObjs  翻译后数据的实体类
     * @param dataList        数据集合
     */
    private void translateTableDictDatabase(List<WidgetDataItem> widgetList, JSONObject translatedObjs, List<DesignFormData> dataList) {
        try {
            if (CollectionUtils.isEmpty(widgetList)) {
                return;
            }
            log.info(">>>>> 翻译表字典，下拉搜索：数据库表（database），translateItemList size={}", widgetList.size());
            for (WidgetDataItem widgetItem : widgetList) {
                // The collected values are joined with commas and passed as the keyword, so only
                // matching items are loaded; the two trailing arguments are left null.
                List<DictModel> dictItems = sysBaseApi.loadDictItemByKeyword(
                        // 字典code
                        widgetItem.getDictCode(),
                        // keyword：数据列表中的数据逗号拼接
                        widgetItem.getDataListJoin(),
                        null, null);

                // 填充字典到数据源对象
                DesformUtil.putDictItems(widgetItem.getKey(), dictItems, translatedObjs);
            }
            TranslateUtils.fillDictText(widgetList, translatedObjs, dataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateTableDictDataDatabase error：{}", e.getMessage(), e);
        }
    }

    /**
     * 加载分类字典项，转换逻辑和数据类型不同，单独一个方法
     *
     * @param widgetItem 下拉树分类字典
     * @param translatedObjs   翻译后数据的实体类
     * @param dataList         数据集合
     */
    private void translateSelectTreeCategory(WidgetDataItem widgetItem, JSONObject translatedObjs, List<DesignFormData> dataList) {
        try {
            if (widgetItem == null) {
                return;
            }
            log.info(">>>>> 翻译【下拉树】组件（分类字典表） <<<<<");
            // key的集合
            List<String> valueList = widgetItem.getDataList();
            // key拼接成一个字符串
            String key = String.join(",", valueList);
            // The returned texts are paired with the values by position: text j belongs to value
            // j.
            List<String> textList = sysBaseApi.loadCategoryDictItem(key);
            // Items already stored under this key are extended rather than replaced, and the
            // combined list is put back below.
            List<DictModel> items = DesformUtil.getDictItems(widgetItem.getKey(), translatedObjs);
            for (int j = 0; j < valueList.size(); j++) {
                DesformUtil.addDictItem(items, new DictModel(valueList.get(j), textList.get(j)));
            }
            // 填充字典到数据源对象，key为字段名称，值为集合数据
            translatedObjs.put(widgetItem.getKey(), items);

            List<WidgetDataItem> widgetList = new ArrayList<>();
            widgetList.add(widgetItem);
            // Wrapped in a one-element list because fillDictText takes a list of widgets.
            TranslateUtils.fillDictText(widgetList, translatedObjs, dataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateSelectTreeDataCategory error：{}", e.getMessage(), e);
        }
    }

    /**
     * 通过接口加载表数据源的字典项
     *
     * @param widgetList 下拉树组件
     * @param translatedObjs   翻译后数据的实体类
     * @param dataList         数据集合
     */
    private void translateSelectTreeDatabase(List<WidgetDataItem> widgetList, JSONObject translatedObjs, List<DesignFormData> dataList) {
        try {
            if (CollectionUtils.isEmpty(widgetList)) {
                return;
            }
            log.info(">>>>>>>>>>>>>>>>>>翻译【下拉树】组件（数据库表），translateItemList size ={}", widgetList.size());
            for (WidgetDataItem widgetItem : widgetList) {
                // 字典code
                String dictCode = widgetItem.getDictCode();

                // key的集合
                List<String> valueList = widgetItem.getDataList();

                String key = widgetItem.getDataListJoin();

                // As for categories, the texts are paired with the collected values by position.
                List<String> textList = sysBaseApi.loadDictItem(dictCode, key);

                List<DictModel> items = DesformUtil.getDictItems(widgetItem.getKey(), translatedObjs);
                for (int j = 0; j < valueList.size(); j++) {
                    DesformUtil.addDictItem(items, new DictModel(valueList.get(j), textList.get(j)));
                }
                // 填充字典到数据源对象，key为字段名称，值为集合数据
                translatedObjs.put(widgetItem.getKey(), items);
            }
            // A single fill after the loop, so that every widget's items are in translatedObjs
            // before text is written into the records.
            TranslateUtils.fillDictText(widgetList, translatedObjs, dataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateSelectTreeDataTable error：{}", e.getMessage(), e);
        }
    }
    /**
     * ----------------------    以上通用化字典翻译   ------------------------
     */

}
