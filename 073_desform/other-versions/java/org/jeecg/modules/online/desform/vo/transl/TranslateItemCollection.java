/*
 * Gathers the raw stored values of a form's fields into buckets, grouped by the kind of lookup
 * each widget needs, so later code can translate them in batches. A caller sets the form config
 * when link records matter, then calls packageTranslAllData once per widget and value. Its switch
 * sends each call to one add method, which either appends to a bucket or merges into an existing
 * TranslateItem found by a predicate. All buckets are mutable fields shared across calls, and the
 * getters return those same objects, so results build up over every call made on one instance.
 */
package org.jeecg.modules.online.desform.vo.transl;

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
import org.jeecg.modules.online.desform.util.TranslateItemFactory;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecg.modules.online.desform.vo.widget.options.DesformConfItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 翻译项集合
 *
 */
@SuppressWarnings("all")
public class TranslateItemCollection {
    private static final Logger log = LoggerFactory.getLogger(TranslateItemCollection.class);
    /**
     * 表单配置
     */
    private JSONObject formConfig = null;
    /**
     * 数据字典编码list
     */
    private List<String> dictCodeList = new ArrayList<>();
    /**
     * 数据字典数据
     */
    private List<TranslateItem> dictCodeDataList = new ArrayList<>();
    /**
     * 静态字典数据
     */
    Map<String, JSONArray> staticDictDataMap = new HashMap<>();
    /***
     * 用户部门数据
     */
    List<TranslateItem> userDepartList = new ArrayList<>();
    /***
     * 角色部门数据
     */
    TranslateItem orgRoleData = null;
    /***
     * 表字典数据
     */
    List<TranslateItem> tableDictList1 = new ArrayList<>();
    /**
     * Holds table dictionary items with query scope "database", merged per field model;
     * tableDictList1 holds the other scopes, merged per joined table,text,code string.
     */
    List<TranslateItem> tableDictList2 = new ArrayList<>();
    /**
     * 分类字典数据
     */
    TranslateItem selectTreeData1 = null;
    /**
     * Holds select-tree items whose data comes from a table, one per field model; selectTreeData1
     * instead gathers every category-sourced id into a single item keyed sys_category.
     */
    List<TranslateItem> selectTreeList2 = new ArrayList<>();
    /**
     * 开关数据
     */
    List<TranslateItem> switchList = new ArrayList<>();
    /**
     * 省市区数据
     */
    List<TranslateItem> areaLinkageList = new ArrayList<>();
    /**
     * 日期
     */
    List<TranslateItem> dateList = new ArrayList<>();
    /**
     * 日期范围
     */
    List<TranslateItem> timeList = new ArrayList<>();
    /**
     * 地址
     */
    Set<String> locationModelSet = new HashSet<>();
    /**
     * 关联记录
     */
    List<TranslateItem> linkRecordList = new ArrayList<>();
    /**
     * 数字
     */
    List<TranslateItem> numberList = new ArrayList<>();



    /**
     * 获取所有组件翻译项
     *
     * @param widget   组件配置
     * @param dataItem 数据项
     */
    public void packageTranslAllData(DesformWidget widget, String dataItem) {
        // Each listed widget type goes to exactly one collector; unlisted types reach the default
        // branch, which acts only when options.fieldType names a department or user picker.
        switch (widget.getType()) {
            case SELECT:
            case CHECKBOX:
            case RADIO:
                this.addDictCode(widget, dataItem);
                break;
            case SELECT_DEPART:
            case SELECT_USER:
                this.addUserDepartData(widget, dataItem);
                break;
            case ORG_ROLE:
                this.addOrgRoleData(widget, dataItem);
                break;
            case TABLE_DICT:
                this.addTableDictData(widget, dataItem);
                break;
            case SELECT_TREE:
                this.addSelectTreeData(widget, dataItem);
                break;
            case SWITCH:
                this.addSwitchData(widget, dataItem);
                break;
            case AREA_LINKAGE:
                this.addAreaLinkageData(widget, dataItem);
                break;
            case DATE:
                this.addDateData(widget, dataItem);
                break;
            case TIME:
                this.addTimeData(widget, dataItem);
                break;
            case LOCATION:
                this.addLocationData(widget, dataItem);
                break;
            case LINK_RECORD:
                this.addLinkRecordData(widget, dataItem);
                break;
            case NUMBER:
            case INTEGER:
            case MONEY:
                this.addNumberData(widget, dataItem);
                break;
            default:
                if (widget.getOptions() != null) {
                    if (WidgetTypes.SELECT_DEPART.getType().equals(widget.getOptions().getFieldType())) {
                        log.info("翻译他表部门控件, widget——name：{} ，key:{}, model:{}, options fieldType:{}", widget.getName(), widget.getKey(), widget.getModel(), widget.getOptions().getFieldType());
                        // Rewrites the caller's widget in place as a department picker that
                        // returns ids, so the shared user/department collector treats it like a
                        // native one; the change stays on the widget object after this call.
                        widget.setType(WidgetTypes.SELECT_DEPART.getType());
                        widget.getOptions().setCustomReturnField("id");
                        this.addUserDepartData(widget, dataItem);
                    } else if (WidgetTypes.SELECT_USER.getType().equals(widget.getOptions().getFieldType())) {
                        log.info("翻译他表用户控件, widget——name：{} ，key:{}, model:{}, options fieldType:{}", widget.getName(), widget.getKey(), widget.getModel(), widget.getOptions().getFieldType());
                        widget.setType(WidgetTypes.SELECT_USER.getType());
                        widget.getOptions().setCustomReturnField("id");
                        this.addUserDepartData(widget, dataItem);
                    }
                }
                break;
        }
    }

    /**
     * 获取数据字与静态字典典编码用于翻译
     *
     * @param widget   组件配置
     * @param dataItem 数据项 dict类型时为String 静态字典时为json数组
     */
    public void addDictCode(DesformWidget widget, String dataItem) {
        String remote = widget.getOptions().getRemote();
        String dictCode = widget.getOptions().getDictCode();
        // Remote "dict" with a non-empty code: the code is stored once in dictCodeList, while an
        // item carrying that code is added to dictCodeDataList on every call, repeats included.
        if ("dict".equals(remote) && oConvertUtils.isNotEmpty(dictCode)) {
            boolean noneMatch = dictCodeList.stream().noneMatch(dictCode::equals);
            if (noneMatch) {
                dictCodeList.add(dictCode);
            }
            TranslateItem item = TranslateItemFactory.createItem(widget, dataItem);
            item.setDictCode(dictCode);
            dictCodeDataList.add(item);
        } else {
            // 到此说明是静态字典
            boolean showLabel = Boolean.TRUE.equals(widget.getOptions().getShowLabel());
            boolean useColor = Boolean.TRUE.equals(widget.getOptions().getUseColor());
            // 仅当显示展示文字或使用颜色时，才进行字段字字典数据汇总
            // 如果仅显示值  这里无需汇总字典数据
            if (showLabel || useColor) {
                String field = widget.getModel();
                JSONArray dictOptions = widget.getOptions().getOptions();
                if (dictOptions != null && dictOptions.size() > 0) {
                    // Options are gathered per field model and appended on every call, so two
                    // widgets sharing a model end up in one array.
                    staticDictDataMap.computeIfAbsent(field, k -> new JSONArray());
                    JSONArray dataArr = staticDictDataMap.get(field);
                    if(!useColor){
                        // With colours off, itemColor is removed from each option object before
                        // the options are appended.
                        dictOptions.forEach(op ->((JSONObject)op).remove("itemColor"));
                    }
                    dataArr.addAll(dictOptions);
                }
            }
        }
    }


    /**
     * 获取用户与部门数据
     *
     * @param widget   用户组件
     * @param dataItem 数据项
     */
    public void addUserDepartData(DesformWidget widget, String dataItem) {
        DesformOptions options = widget.getOptions();
        // Only values stored as id, username or orgCode are collected; any other return field,
        // null included, adds nothing.
        List customReturnFieldList = Arrays.asList("id", "username", "orgCode");
        if (customReturnFieldList.contains(options.getCustomReturnField())) {
            TranslateItem item = TranslateItemFactory.createItem(widget, dataItem);
            item.setCustomReturnField(options.getCustomReturnField());
            userDepartList.add(item);
        }
    }

    /***
     * 获取部门角色数据
     * @param widget 部门角色组件
     * @param dataItem 数据项
     */
    public void addOrgRoleData(DesformWidget widget, String dataItem) {
        // One item is shared by all org-role widgets; its dataMap maps each field model to the set
        // of ids seen for it.
        if (orgRoleData == null) {
            orgRoleData = TranslateItemFactory.createItem(widget);
            orgRoleData.setDataMap(new HashMap<>());
        }
        Set<String> idList = orgRoleData.getDataMap().computeIfAbsent(widget.getModel(), k -> new HashSet<>());
        // Splits comma-joined ids into that model's set, so "a,b" followed by "b,c" for one model
        // leaves {a,b,c}.
        idList.addAll(Arrays.asList(dataItem.split(",")));
    }

    /**
     * 获取表控件数据并合并字段数据id
     * 规则：如果不同组件options中的表、文本字段、值字段一样， 则合并数据id
     *
     * @param widget   表控件
     * @param dataItem 数据项
     */
    public void addTableDictData(DesformWidget widget, String dataItem) {
        DesformOptions options = widget.getOptions();
        String style = options.getStyle();
        // Only the select style is collected; widgets with any other style are ignored.
        if ("select".equals(style)) {
            String dictTable = options.getDictTable();
            String dictText = options.getDictText();
            String dictCode = options.getDictCode();
            // The joined string, e.g. sys_user,realname,username, serves as the item's dict code
            // and, outside the database scope, as its merge key.
            String dicTable = dictTable + "," + dictText + "," + dictCode;
            // With database scope, items merge by field model and the dict code is overwritten
            // with the latest triple; with cgreport and every other scope, fields sharing table,
            // text and code share one item.
            switch (options.getQueryScope()) {
                case "database":
                    addTranslateData(widget, dataItem, tableDictList2).setDictCode(dicTable);
                    break;
                case "cgreport":
                default:
                    addTranslateData(widget, dataItem, tableDictList1, t -> t.getDictCode().equals(dicTable)).setDictCode(dicTable);
            }
        }
    }

    /**
     * Merges by field model: a second value for the same model is appended to that item's data
     * list instead of creating another item.
     */
    private TranslateItem addTranslateData(DesformWidget widget, String dataItem, List<TranslateItem> list) {
        return this.addTranslateData(widget, dataItem, list, t -> t.getModel().equals(widget.getModel()));
    }

    /**
     * Appends dataItem to the data list of the first item matching the condition through the
     * factory, or else creates an item and adds it; either way the item is returned so callers can
     * set its dict code.
     */
    private TranslateItem addTranslateData(DesformWidget widget, String dataItem, List<TranslateItem> list, Predicate<TranslateItem> condition) {
        Optional<TranslateItem> found = list.stream().filter(condition).findFirst();
        if (found.isPresent()) {
            TranslateItem item = found.get();
            item.setDataList(TranslateItemFactory.appendData(item.getDataList(), dataItem));
            return item;
        } else {
            TranslateItem item = TranslateItemFactory.createItem(widget, dataItem);
            list.add(item);
            return item;
        }
    }

    /**
     * 获取分类字段表控件数据并合并字段数据id
     *
     * @param widget   表控件
     * @param dataItem 数据项
     */
    public void addSelectTreeData(DesformWidget widget, String dataItem) {
        String[] dataArr;
        try {
            // Values stored as a JSON string array are parsed; if parsing throws, the raw value is
            // split on commas instead.
            List<String> dataList = JSONArray.parseArray(dataItem, String.class);
            dataArr = dataList.toArray(new String[dataList.size()]);
        } catch (Exception e) {
            dataArr = dataItem.split(",");
        }
        DesformOptions options = widget.getOptions();
        String dataFrom = options.getDataFrom();
        switch (dataFrom) {
            case "table":
                DesformConfItem table = options.getConf().getTable();
                String dictTableInfo = table.getName() + "," + table.getText() + "," + table.getCode();
                // Each id is merged on its own into this model's item, so one stored value with
                // two ids appends twice.
                for (String idItem : dataArr) {
                    addTranslateData(widget, idItem, selectTreeList2).setDictCode(dictTableInfo);
                }
                break;
            case "category":
            default:
                // The first category call creates the shared item from its widget and raw value;
                // every call, the first included, then adds its ids to that item's data list.
                if (selectTreeData1 == null) {
                    selectTreeData1 = TranslateItemFactory.createItem(widget, dataItem);
                    selectTreeData1.setKey("sys_category");
                }
                selectTreeData1.getDataList().addAll(Arrays.asList(dataArr));
        }
    }


    /**
     * 开关
     *
     * @param widget   开关
     * @param dataItem 数据项
     */
    public void addSwitchData(DesformWidget widget, String dataItem) {
        addTranslateData(widget, dataItem, switchList);
    }

    /**
     * 汇总省市区数据
     *
     * @param widget   省市区控件
     * @param dataItem 数据项
     */
    public void addAreaLinkageData(DesformWidget widget, String dataItem) {
        addTranslateData(widget, dataItem, areaLinkageList);
    }

    /**
     * 汇总日期数据，仅处理以时间戳存储的日期
     *
     * @param widget   日期组件
     * @param dataItem 数据项
     */
    public void addDateData(DesformWidget widget, String dataItem) {
        if (!widget.getOptions().getTimestamp()) {
            return;
        }
        addTranslateData(widget, dataItem, dateList);
    }

    /**
     * 汇总时间数据，仅处理时间范围
     *
     * @param widget   时间组件
     * @param dataItem 数据项
     */
    public void addTimeData(DesformWidget widget, String dataItem) {
        if (!widget.getOptions().isRange()) {
            return;
        }
        addTranslateData(widget, dataItem, timeList);
    }

    /**
     * 汇总地址位置数据
     *
     * @param widget   地址位置控件
     * @param dataItem 数据项
     */
    public void addLocationData(DesformWidget widget, String dataItem) {
        // Only the field model is recorded, not the value; the set drops repeated models.
        locationModelSet.add(widget.getModel());
    }
    /**
     * 汇总关联记录数据
     * 仅当该字段为表单配置的标题字段时汇总
     * @param widget   关联记录控件
     * @param dataItem 数据项
     */
    public void addLinkRecordData(DesformWidget widget, String dataItem) {
        // Without a form config no title field is known, so nothing is collected; setFormConfig
        // has to be called before values are added.
        if (formConfig == null) {
            return;
        }
        String model = widget.getModel();
        String titleField = formConfig.getString("titleField");
        if (oConvertUtils.isNotEmpty(titleField) && titleField.equals(model)) {
            addTranslateData(widget, dataItem, linkRecordList);
        }
    }

    /**
     * 汇总数字数据
     * 仅在不显示控制按钮且控件有单位或展示百分比时汇总
     * @param widget 数字控件
     * @param dataItem 数据项
     */
    public void addNumberData(DesformWidget widget, String dataItem) {
        DesformOptions options = widget.getOptions();
        Boolean controls = options.getControls();
        // 显示控制按钮时不处理
        if(controls){
            return ;
        }
        // 有单位或展示输入百分比的检查
        if(!(options.getShowPercent() || oConvertUtils.isNotEmpty(options.getUnitText()))){
            return;
        }
        addTranslateData(widget, dataItem, numberList);
    }
    /**
     * Needed before link-record values are added, since addLinkRecordData skips every value while
     * this is null.
     */
    public void setFormConfig(JSONObject formConfig) {
        this.formConfig = formConfig;
    }

    /**
     * This and the getters below return the collection fields themselves, so callers see later
     * additions and their own changes reach this instance.
     */
    public List<String> getDictCodeList() {
        return dictCodeList;
    }

    public List<TranslateItem> getDictCodeDataList() {
        return dictCodeDataList;
    }

    public Map<String, JSONArray> getStaticDictDataMap() {
        return staticDictDataMap;
    }

    public List<TranslateItem> getUserDepartList() {
        return userDepartList;
    }

    public TranslateItem getOrgRoleData() {
        return orgRoleData;
    }

    public List<TranslateItem> getTableDictList1() {
        return tableDictList1;
    }

    public List<TranslateItem> getTableDictList2() {
        return tableDictList2;
    }

    public TranslateItem getSelectTreeData1() {
        return selectTreeData1;
    }

    public List<TranslateItem> getSelectTreeList2() {
        return selectTreeList2;
    }

    public List<TranslateItem> getSwitchList() {
        return switchList;
    }

    public List<TranslateItem> getAreaLinkageList() {
        return areaLinkageList;
    }

    public List<TranslateItem> getDateList() {
        return dateList;
    }

    public List<TranslateItem> getTimeList() {
        return timeList;
    }

    public Set<String> getLocationModelSet() {
        return locationModelSet;
    }

    public List<TranslateItem> getLinkRecordList() {
        return linkRecordList;
    }

    public List<TranslateItem> getNumberList() {
        return numberList;
    }
}
