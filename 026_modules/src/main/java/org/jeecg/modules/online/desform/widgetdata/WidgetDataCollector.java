/*
 * Sorts form widget values into per-category buckets so that a later translation step can resolve
 * them in batches. A caller may set the form config first, calls collectWidget once for each
 * widget value, then reads the buckets through the getters. collectWidget picks one collect method
 * by widget type. Most of these merge values into one WidgetDataItem per model through
 * findOrAddItem, while dictionary codes, static option arrays, org-role values and location models
 * go into their own structures. All state lives in the instance, so values from many calls build
 * up in one collector.
 */
package org.jeecg.modules.online.desform.widgetdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.dict.helper.DesformDictHelper;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecg.modules.online.desform.vo.widget.options.DesformConfItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 收集表单组件的数据，供翻译使用
 */
public class WidgetDataCollector {

    private static final Logger log = LoggerFactory.getLogger(WidgetDataCollector.class);

    /**
     * Stays null until setFormConfig is called, and collectLinkRecord collects nothing while it is
     * null, so the config must be set before link-record widgets are passed in.
     */
    private JSONObject formConfig = null;

    /**
     * 字典code有重复的，需要去重
     */
    private List<String> dictCodeList = new ArrayList<>();
    /**
     * 字典翻译使用的数据
     */
    private List<WidgetDataItem> dictCodeDataList = new ArrayList<>();
    /**
     * 静态字典需要用到的数据
     */
    Map<String, JSONArray> staticDictDataMap = new HashMap<>();
    /**
     * 用户、部门
     */
    List<WidgetDataItem> userDepartList = new ArrayList<>();
    /**
     * 组织角色
     */
    WidgetDataItem orgRoleData = null;
    /**
     * 表字典
     */
    List<WidgetDataItem> tableDictList1 = new ArrayList<>();
    /**
     * 表字典(真实表)
     */
    List<WidgetDataItem> tableDictList2 = new ArrayList<>();
    /**
     * 系统分类, 树选择器
     */
    WidgetDataItem selectTreeData1 = null;
    /**
     * 树选择器(表数据)
     */
    List<WidgetDataItem> selectTreeList2 = new ArrayList<>();

    /**
     * Each bucket from here down to numberList holds at most one item per widget model, because
     * its collect method matches on model through findOrAddItem; later values for that model are
     * merged into the existing item.
     */
    List<WidgetDataItem> switchList = new ArrayList<>();
    List<WidgetDataItem> areaLinkageList = new ArrayList<>();
    List<WidgetDataItem> dateList = new ArrayList<>();
    List<WidgetDataItem> timeList = new ArrayList<>();
    /**
     * Holds only model names, not values, and the set drops repeats of the same model.
     */
    Set<String> locationModelSet = new HashSet<>();
    List<WidgetDataItem> linkRecordList = new ArrayList<>();
    List<WidgetDataItem> numberList = new ArrayList<>();

    /**
     * 收集表单控件的数据
     * @param widget 控件
     * @param data 控件数据
     */
    public void collectWidget(DesformWidget widget, String data) {
        WidgetTypes widgetType = widget.getType();
        // Each listed type goes to exactly one collect method; any other type falls to the default
        // branch.
        switch (widgetType) {
            case SELECT:
            case CHECKBOX:
            case RADIO:
                // 静态字典、字典需要翻译
                collectDictWidget(widget, data);
                break;
            case SELECT_DEPART:
            case SELECT_USER:
                //用户、部门
                collectDepartOrUser(widget, data);
                break;
            case ORG_ROLE:
                // 组织角色
                collectOrgRole(widget, data);
                break;
            case TABLE_DICT:
                // 表字典
                collectTableDict(widget, data);
                break;
            case SELECT_TREE:
                // 树选择组件
                collectSelectTree(widget, data);
                break;
            case SWITCH:
                // 开关组件
                collectSwitch(widget, data);
                break;
            case AREA_LINKAGE:
                // 地区组件
                collectAreaLinkage(widget, data);
                break;
            case DATE:
                // 日期组件
                collectDate(widget, data);
                break;
            case TIME:
                // 时间组件
                collectTime(widget, data);
                break;
            case LOCATION:
                // 高德地图组件
                collectLocation(widget, data);
                break;
            case LINK_RECORD:
                // 关联记录组件
                collectLinkRecord(widget, data);
                break;
            case NUMBER:
            case INTEGER:
            case MONEY:
                // 数字组件
                collectNumber(widget, data);
                break;
            default:
                // 兜底，组件类型找不到时，使用desform.options.fieldType来判断数据类型
                DesformOptions options = widget.getOptions();
                if (options != null) {
                    if (WidgetTypes.SELECT_DEPART.getType().equals(options.getFieldType())) {
                        // Logs the widget's name, key, model and fieldType before the widget is
                        // retyped.
                        log.info("\u7ffb\u8bd1\u4ed6\u8868\u90e8\u95e8\u63a7\u4ef6, widget\u2014\u2014name\uff1a{} \uff0ckey:{}, model:{}, options fieldType:{}", widget.getName(), widget.getKey(), widget.getModel(), options.getFieldType());
                        // Retypes the caller's widget in place and forces customReturnField to
                        // "id", so that collectDepartOrUser, which keeps only id, username or
                        // orgCode, accepts it.
                        widget.setType(WidgetTypes.SELECT_DEPART.getType());
                        options.setCustomReturnField("id");
                        collectDepartOrUser(widget, data);
                    } else if (WidgetTypes.SELECT_USER.getType().equals(options.getFieldType())) {
                        log.info("\u7ffb\u8bd1\u4ed6\u8868\u7528\u6237\u63a7\u4ef6, widget\u2014\u2014name\uff1a{} \uff0ckey:{}, model:{}, options fieldType:{}", widget.getName(), widget.getKey(), widget.getModel(), options.getFieldType());
                        widget.setType(WidgetTypes.SELECT_USER.getType());
                        options.setCustomReturnField("id");
                        collectDepartOrUser(widget, data);
                    }
                }

                break;
        }
    }

    /**
     * 收集字典、静态字典 值
     * @param widget 组件
     * @param data 数据
     */
    public void collectDictWidget(DesformWidget widget, String data) {
        // Options are read without a null check, so select, checkbox and radio widgets must carry
        // options.
        DesformOptions options = widget.getOptions();
        String remote = options.getRemote();
        String dictCode = options.getDictCode();
        // A remote value of "dict" with a non-empty code takes the dictionary path; everything
        // else is treated as static options.
        if ("dict".equals(remote) && oConvertUtils.isNotEmpty(dictCode)) {
            // 字典
            if (dictCodeList.stream().noneMatch(dictCode::equals)) {
                dictCodeList.add(dictCode);
            }
            WidgetDataItem dictItem = DesformDictHelper.fromWidgetWithData(widget, data);
            dictItem.setDictCode(dictCode);
            dictCodeDataList.add(dictItem);
        } else {
            // A null showLabel or useColor counts as false, and static options are kept only when
            // at least one of them is TRUE.
            boolean showLabel = Boolean.TRUE.equals(options.getShowLabel());
            boolean useColor = Boolean.TRUE.equals(options.getUseColor());
            if (showLabel || useColor) {
                // 静态字典
                String model = widget.getModel();
                JSONArray dictData = options.getOptions();
                if (dictData != null && dictData.size() > 0) {
                    // One array per model; repeated calls for the same model append the options
                    // again without de-duplication, so two calls with 3 options each leave 6
                    // entries.
                    staticDictDataMap.computeIfAbsent(model, k -> new JSONArray());
                    JSONArray jsonArray = staticDictDataMap.get(model);
                    if (!useColor) {
                        // Strips itemColor from each option object when colours are off; the
                        // objects are the widget's own, so the widget's options change too, and
                        // every element must be a JSONObject.
                        dictData.forEach(item -> ((JSONObject)item).remove("itemColor"));
                    }
                    jsonArray.addAll(dictData);
                }
            }
        }
    }

    /**
     * 收集部门、用户
     * @param widget 组件
     * @param data 数据
     */
    public void collectDepartOrUser(DesformWidget widget, String data) {
        DesformOptions options = widget.getOptions();
        // Only these three return fields are translated; any other value, null included, drops the
        // widget silently. Each accepted call adds a new item and nothing is merged.
        List<String> validCustomReturnFieldList = Arrays.asList("id", "username", "orgCode");
        if (validCustomReturnFieldList.contains(options.getCustomReturnField())) {
            WidgetDataItem widgetData = DesformDictHelper.fromWidgetWithData(widget, data);
            widgetData.setCustomReturnField(options.getCustomReturnField());
            userDepartList.add(widgetData);
        }
    }

    /**
     * 收集组织角色
     * @param widget 组件
     * @param data 数据
     */
    public void collectOrgRole(DesformWidget widget, String data) {
        // One shared item is created from the first org-role widget seen; later org-role widgets
        // reuse it, so its key and options come from that first widget.
        if (orgRoleData == null) {
            orgRoleData = DesformDictHelper.fromWidget(widget);
            orgRoleData.setDataMap(new HashMap<>());
        }
        // dataMap is keyed by model, so each org-role model keeps its own value set.
        HashSet<String> keyData = orgRoleData.getDataMap().computeIfAbsent(widget.getModel(), k -> new HashSet<>());
        // Splits on commas into a set, so "a,b,a" adds {a,b}.
        keyData.addAll(Arrays.asList(data.split(",")));
    }

    /**
     * 收集表字典
     * @param widget 组件
     * @param data 数据
     */
    public void collectTableDict(DesformWidget widget, String data) {
        DesformOptions options = widget.getOptions();
        // Only the "select" style is collected; table dictionaries in any other style are ignored.
        if ("select".equals(options.getStyle())) {
            String dictTable = options.getDictTable();
            String dictText = options.getDictText();
            String dictCode = options.getDictCode();
            // Builds "table,text,code", e.g. "sys_user,realname,id".
            String key = dictTable + "," + dictText + "," + dictCode;
            WidgetDataItem widgetData;
            // "database" merges per model into tableDictList2; "cgreport" and every other scope
            // merge by the joined key into tableDictList1, so two models that use the same table,
            // text and code share one item that keeps the first widget's model.
            switch (options.getQueryScope()) {
                case "database":
                    widgetData = findOrAddItem(widget, data, tableDictList2);
                    widgetData.setDictCode(key);
                    break;
                case "cgreport":
                default:
                    widgetData = findOrAddItem(widget, data, tableDictList1, item -> item.getDictCode().equals(key));
                    widgetData.setDictCode(key);
                    break;
            }
        }
    }

    /**
     * 在列表中查找组件数据项，如果找不到则添加
     * @param widget 组件
     * @param data 数据
     * @param list 列表
     * @return 组件数据项
     */
    private WidgetDataItem findOrAddItem(DesformWidget widget, String data, List<WidgetDataItem> list) {
        // Matches on model, giving one item per widget model in the list.
        return findOrAddItem(widget, data, list, item -> item.getModel().equals(widget.getModel()));
    }

    /**
     * 在列表中查找组件数据项，如果找不到则添加
     * @param widget 组件
     * @param data 数据
     * @param list 列表
     * @param predicate 查找条件
     * @return 组件数据项
     */
    private WidgetDataItem findOrAddItem(DesformWidget widget, String data, List<WidgetDataItem> list, Predicate<WidgetDataItem> predicate) {
        // Takes the first match and merges the new data into its list through
        // DesformDictHelper.mergeDataList; with no match it builds a fresh item and appends it.
        // The item is returned so the caller can set its dictCode.
        Optional<WidgetDataItem> oItem = list.stream().filter(predicate).findFirst();
        if (oItem.isPresent()) {
            WidgetDataItem item = oItem.get();
            List<String> dataList = DesformDictHelper.mergeDataList(item.getDataList(), data);
            item.setDataList(dataList);
            return item;
        } else {
            WidgetDataItem widgetData = DesformDictHelper.fromWidgetWithData(widget, data);
            list.add(widgetData);
            return widgetData;
        }
    }

    /**
     * 收集树选择数据
     * @param widget 组件
     * @param data 数据
     */
    public void collectSelectTree(DesformWidget widget, String data) {
        String[] dataArr;
        try {
            // Reads data first as a JSON string array such as ["a","b"]; if parsing throws, it
            // falls back to splitting "a,b" on commas.
            List<String> dataList = JSONArray.parseArray(data, String.class);
            dataArr = dataList.toArray(new String[dataList.size()]);
        } catch (Exception e) {
            dataArr = data.split(",");
        }
        DesformOptions options = widget.getOptions();
        String dataFrom = options.getDataFrom();
        // "table" adds each value separately to the per-model list with a dictCode built from the
        // table conf; "category" and any other source feed one shared item keyed "sys_category".
        switch (dataFrom) {
            case "table":
                DesformConfItem tableConf = options.getConf().getTable();
                String dictCode = tableConf.getName() + "," + tableConf.getText() + "," + tableConf.getCode();
                for (String item : dataArr) {
                    WidgetDataItem dataItem = findOrAddItem(widget, item, selectTreeList2);
                    dataItem.setDictCode(dictCode);
                }
                break;
            case "category":
            default:
                // The first category widget creates the shared item from its own data, and every
                // call then appends its split values without removing duplicates.
                if (selectTreeData1 == null) {
                    selectTreeData1 = DesformDictHelper.fromWidgetWithData(widget, data);
                    selectTreeData1.setKey("sys_category");
                }
                selectTreeData1.getDataList().addAll(Arrays.asList(dataArr));
                break;
        }
    }

    /**
     * 收集开关组件数据
     * @param widget 组件
     * @param data 数据
     */
    public void collectSwitch(DesformWidget widget, String data) {
        findOrAddItem(widget, data, switchList);
    }

    /**
     * 收集地区组件数据
     * @param widget 组件
     * @param data 数据
     */
    public void collectAreaLinkage(DesformWidget widget, String data) {
        findOrAddItem(widget, data, areaLinkageList);
    }

    /**
     * 收集日期组件数据
     * @param widget 组件
     * @param data 数据
     */
    public void collectDate(DesformWidget widget, String data) {
        DesformOptions options = widget.getOptions();
        // 1. 非时间戳格式直接跳过
        if (!options.getTimestamp()) {
            return;
        }
        findOrAddItem(widget, data, dateList);
    }

    /**
     * 收集时间组件数据
     * @param widget 组件
     * @param data 数据
     */
    public void collectTime(DesformWidget widget, String data) {
        DesformOptions options = widget.getOptions();
        // 1. 非时间段格式跳过
        if (!options.isRange()) {
            return;
        }
        findOrAddItem(widget, data, timeList);
    }

    /**
     * 收集高德地图组件
     * @param widget 组件
     * @param data 数据
     */
    public void collectLocation(DesformWidget widget, String data) {
        // 把model放入到此处，翻译的时候直接翻译model
        locationModelSet.add(widget.getModel());
    }

    /**
     * 收集关联记录组件
     * @param widget 组件
     * @param data 数据
     */
    public void collectLinkRecord(DesformWidget widget, String data) {
        // 只收集作为表单标题字段（titleField）的关联记录组件
        if (formConfig != null) {
            String model = widget.getModel();
            // A link-record widget is collected only when its model equals the form's titleField.
            String titleField = formConfig.getString("titleField");
            if (oConvertUtils.isNotEmpty(titleField) && titleField.equals(model)) {
                findOrAddItem(widget, data, linkRecordList);
            }
        }
    }

    /**
     * 收集数字组件
     * @param widget 组件
     * @param data 数据
     */
    public void collectNumber(DesformWidget widget, String data) {
        DesformOptions options = widget.getOptions();
        // 1. 启用controls的跳过
        if (options.getControls()) {
            return;
        }
        // 2. 不是百分比且不带单位的跳过
        if (!options.getShowPercent() && oConvertUtils.isEmpty(options.getUnitText())) {
            return;
        }
        findOrAddItem(widget, data, numberList);
    }

    public WidgetDataCollector() {
    }

    /**
     * 设置表单设计器配置
     */
    public void setFormConfig(JSONObject formConfig) {
        // Keeps the reference as given; only titleField is read from it.
        this.formConfig = formConfig;
    }

    /**
     * This getter and those below return the live collections, so changes a caller makes show up
     * in the collector.
     */
    public List<String> getDictCodeList() {
        return dictCodeList;
    }

    public List<WidgetDataItem> getDictCodeDataList() {
        return dictCodeDataList;
    }

    public Map<String, JSONArray> getStaticDictDataMap() {
        return staticDictDataMap;
    }

    public List<WidgetDataItem> getUserDepartList() {
        return userDepartList;
    }

    /**
     * Null until an org-role widget has been collected.
     */
    public WidgetDataItem getOrgRoleData() {
        return orgRoleData;
    }

    public List<WidgetDataItem> getTableDictList1() {
        return tableDictList1;
    }

    public List<WidgetDataItem> getTableDictList2() {
        return tableDictList2;
    }

    /**
     * Null until a category-sourced tree widget has been collected.
     */
    public WidgetDataItem getSelectTreeData1() {
        return selectTreeData1;
    }

    public List<WidgetDataItem> getSelectTreeList2() {
        return selectTreeList2;
    }

    public List<WidgetDataItem> getSwitchList() {
        return switchList;
    }

    public List<WidgetDataItem> getAreaLinkageList() {
        return areaLinkageList;
    }

    public List<WidgetDataItem> getDateList() {
        return dateList;
    }

    public List<WidgetDataItem> getTimeList() {
        return timeList;
    }

    public Set<String> getLocationModelSet() {
        return locationModelSet;
    }

    public List<WidgetDataItem> getLinkRecordList() {
        return linkRecordList;
    }

    public List<WidgetDataItem> getNumberList() {
        return numberList;
    }
}
