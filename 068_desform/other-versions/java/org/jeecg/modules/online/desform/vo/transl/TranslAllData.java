/*
 * Sorts a form's submitted values into the translation work each field type needs, such as
 * dictionary codes, user or department ids, category ids and timestamps, and keeps them for a
 * later pass that reads them back through the getters. A caller passes each widget and its raw
 * string value to packageTranslAllData, which hands it to one add method chosen by widget type.
 * Most add methods go through the addTranslateData overloads, which join the value onto an
 * existing entry matched by model or dictionary key, so several widgets can share one entry. Call
 * setFormConfig before passing link-record widgets, or they are skipped.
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
import org.jeecg.modules.online.desform.util.DesformTranslateUtil;
import org.jeecg.modules.online.desform.vo.TranslateData;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecg.modules.online.desform.vo.widget.options.DesformConfItem;

/**
 *  动态表单，用于收集需要翻译的组件数据
 */
public class TranslAllData {

    /** 表单配置 */
    private JSONObject formConfig = null;

    /** 下拉、单选、多选，字典表-字典code */
    private List<String> dictCodeList = new ArrayList<>();
    /**
     * One entry per dictionary-backed widget, never merged. Unlike dictCodeList, which keeps each
     * code once, two widgets using the same code add two entries here.
     */
    private List<TranslateData> dictCodeDataList = new ArrayList<>();

    /** 下拉、单选、多选，显示文本（静态数据字典） */
    Map<String, JSONArray> staticDictDataMap = new HashMap<>();

    /** 用户选择（单选、多选）、部门选择（单选、多选） */
    List<TranslateData> userDepartList = new ArrayList<>();

    /** 组织角色 */
    TranslateData orgRoleData = null;

    /** 表格，字典表（cgreport及默认），按字典汇总 */
    List<TranslateData> tableDictList1 = new ArrayList<>();

    /** 表格，字典表（database），按字段汇总 */
    List<TranslateData> tableDictList2 = new ArrayList<>();

    /** 下拉树（分类字典） */
    TranslateData selectTreeData1 = null;

    /** 下拉树（字典表） */
    List<TranslateData> selectTreeList2 = new ArrayList<>();

    /** 开关 */
    List<TranslateData> switchList = new ArrayList<>();

    /** 省市县联动 */
    List<TranslateData> areaLinkageList = new ArrayList<>();

    /** 普通日期 */
    List<TranslateData> dateList = new ArrayList<>();

    /** 定位，只需要model */
    Set<String> locationModelSet = new HashSet<>();

    /** 关联记录，记录标题 */
    List<TranslateData> linkRecordList = new ArrayList<>();

    /** 数字、金额、整数，显示百分号、单位文本 */
    List<TranslateData> numberList = new ArrayList<>();

    /**
     * 收集所有需要翻译的数据
     */
    public void packageTranslAllData(DesformWidget widget, String data) {
        // Widget types with no case here collect nothing.
        switch (widget.getType()) {
            case SELECT:
            case CHECKBOX:
            case RADIO:
                // 下拉、多选、单选
                addDictCode(widget, data);
                break;
            case SELECT_DEPART:
            case SELECT_USER:
                // 用户选择（单选、多选）、部门选择（单选、多选）
                addUserDepartData(widget, data);
                break;
            case ORG_ROLE:
                // 组织角色
                addOrgRoleData(widget, data);
                break;
            case TABLE_DICT:
                // 表格，字典表
                addTableDictData(widget, data);
                break;
            case SELECT_TREE:
                // 下拉树
                addSelectTreeData(widget, data);
                break;
            case SWITCH:
                // 开关
                addSwitchData(widget, data);
                break;
            case AREA_LINKAGE:
                // 省市县联动
                addAreaLinkageData(widget, data);
                break;
            case DATE:
                // 普通日期
                addDateData(widget, data);
                break;
            case LOCATION:
                // 定位
                addLocationData(widget, data);
                break;
            case LINK_RECORD:
                // 关联记录
                addLinkRecordData(widget, data);
                break;
            case NUMBER:
            case INTEGER:
            case MONEY:
                addNumberData(widget, data);
                break;
        }
    }

    /**
     * 下拉、多选、单选：获取字典code
     */
    public void addDictCode(DesformWidget widget, String data) {
        // 数据来源，dict 为字典
        String remote = widget.getOptions().getRemote();
        // 字典code
        String dictCode = widget.getOptions().getDictCode();
        // Only widgets whose remote source is "dict" and that have a non-empty code take the
        // dictionary path. The return stops them from also being handled as static options below.
        if ("dict".equals(remote) && oConvertUtils.isNotEmpty(dictCode)) {
            // Keeps each code once using a linear scan: two widgets both using code "sex" give one
            // code in dictCodeList but two entries in dictCodeDataList.
            if (dictCodeList.stream().noneMatch(dictCode::equals)) {
                dictCodeList.add(dictCode);
            }

            // 翻译数据
            TranslateData data1 = DesformTranslateUtil.createTranslateData(widget, data);
            data1.setDictCode(dictCode);
            dictCodeDataList.add(data1);
            return;
        }

        // 【显示label】-显示文本
        Boolean showLabel = widget.getOptions().getShowLabel();
        // A null showLabel counts as false, so that widget's static options are not collected.
        if (showLabel != null && showLabel) {
            String model = widget.getModel();
            JSONArray options = widget.getOptions().getOptions();
            if (options != null && options.size() > 0) {
                // 按字段收集所有静态选项，一起处理
                staticDictDataMap.computeIfAbsent(model, k -> new JSONArray());
                staticDictDataMap.get(model).addAll(options);
            }
        }
    }

    /**
     * 收集数据（用户选择、部门选择）
     */
    public void addUserDepartData(DesformWidget widget, String data) {
        DesformOptions options = widget.getOptions();
        // Only widgets returning id, username or orgCode are collected. Any other return field,
        // including null, is skipped.
        if (!Arrays.asList("id", "username", "orgCode").contains(options.getCustomReturnField())) {
            return;
        }
        // 翻译数据
        TranslateData data1 = DesformTranslateUtil.createTranslateData(widget, data);
        data1.setCustomReturnField(options.getCustomReturnField());
        userDepartList.add(data1);
    }

    /**
     * 收集数据（组织角色）
     */
    public void addOrgRoleData(DesformWidget widget, String data) {
        // A single shared entry holds every org-role widget. It is built from the first widget
        // seen, and later widgets only add codes under their own model key.
        if (orgRoleData == null) {
            orgRoleData = DesformTranslateUtil.createTranslateData(widget);
            // The per-model sets drop repeated codes: data "r1,r2,r1" for model m stores {r1, r2}
            // under m.
            orgRoleData.setDataMap(new HashMap<>());
        }
        // 收集组织角色code
        orgRoleData.getDataMap().computeIfAbsent(widget.getModel(), k -> new HashSet<>()).addAll(Arrays.asList(data.split(",")));
    }

    /**
     * 收集数据（表格，字典表）
     */
    public void addTableDictData(DesformWidget widget, String data) {
        DesformOptions options = widget.getOptions();
        // Only widgets styled "select" are collected. Other styles are skipped.
        if (!"select".equals(options.getStyle())) {
            return;
        }
        // 字典：表名,文本字段,编码字段
        String s = options.getDictTable() + "," + options.getDictText() + "," + options.getDictCode();
        // "cgreport" has no break, so it runs the default branch: such widgets merge by the
        // table,text,code key into tableDictList1. "database" widgets merge by model into
        // tableDictList2. With table "t", text "name" and code "id", the key is "t,name,id".
        switch (options.getQueryScope()) {
            case "cgreport":
                // 报表配置
            default:
                // 存在多个表格字段绑定同一个字典表
                TranslateData tableDictData = addTranslateData(widget, data, tableDictList1, t -> t.getDictCode().equals(s));
                tableDictData.setDictCode(s);
                break;
            case "database":
                // 数据库查询
                tableDictData = addTranslateData(widget, data, tableDictList2);
                tableDictData.setDictCode(s);
                break;
        }
    }

    /**
     * 翻译数据收集
     */
    private TranslateData addTranslateData(DesformWidget widget, String data, List<TranslateData> list) {
        // Merges by widget model, so repeated widgets with the same model feed one entry.
        return addTranslateData(widget, data, list, t -> t.getModel().equals(widget.getModel()));
    }

    /**
     * 翻译数据收集
     */
    private TranslateData addTranslateData(DesformWidget widget, String data, List<TranslateData> list, Predicate<TranslateData> predicate) {
        // Only the first match is used, and the search is linear over the list.
        Optional<TranslateData> optional = list.stream().filter(predicate).findFirst();
        if (optional.isPresent()) {
            // 已存在则追加数据
            TranslateData data1 = optional.get();
            // Stores whatever DesformTranslateUtil.appendData returns for the old list plus the
            // new value, replacing the previous data list.
            data1.setDataList(DesformTranslateUtil.appendData(data1.getDataList(), data));
            return data1;
        }
        // 翻译数据
        TranslateData data1 = DesformTranslateUtil.createTranslateData(widget, data);
        // New entries go at the end of the list, so the order of first appearance is kept.
        list.add(data1);
        return data1;
    }

    /**
     * 收集数据（下拉树）
     */
    public void addSelectTreeData(DesformWidget widget, String data) {
        String[] ss;
        try {
            // 兼容字符串逗号分割，和json数组('["42be",...]')
            List<String> list = JSONArray.parseArray(data, String.class);
            ss = list.toArray(new String[list.size()]);
        } catch (Exception e) {
            // 字符串逗号分割
            ss = data.split(",");
        }
        DesformOptions options = widget.getOptions();
        // "category", and any other value not listed, share the default branch.
        switch (options.getDataFrom()) {
            case "category":
            default:
                // One shared entry, keyed "sys_category", serves every category tree. It is
                // created from the first widget, and later ids are added to its data list as they
                // are.
                if (selectTreeData1 == null) {
                    selectTreeData1 = DesformTranslateUtil.createTranslateData(widget, data);
                    selectTreeData1.setKey("sys_category");
                }
                // 收集数据
                selectTreeData1.getDataList().addAll(Arrays.asList(ss));
                break;
            case "table":
                // 表
                DesformConfItem table = options.getConf().getTable();
                String s = table.getName() + "," + table.getText() + "," + table.getCode();
                // Each id is merged separately by model into selectTreeList2. The entry's dictCode
                // is overwritten with this widget's table,text,code key each time.
                for(String s1: ss) {
                    // 收集数据
                    TranslateData translateData = addTranslateData(widget, s1, selectTreeList2);
                    translateData.setDictCode(s);
                }
                break;
        }
    }

    /**
     * 收集数据（开关）
     */
    public void addSwitchData(DesformWidget widget, String data) {
        addTranslateData(widget, data, switchList);
    }

    /**
     * 收集数据（省市县联动）
     */
    public void addAreaLinkageData(DesformWidget widget, String data) {
        addTranslateData(widget, data, areaLinkageList);
    }

    /**
     * 收集数据（普通日期）时间戳需要转换为日期，非时间戳的让前端处理
     */
    public void addDateData(DesformWidget widget, String data) {
        // Widgets not set to store timestamps are left for the front end.
        if (!widget.getOptions().getTimestamp()) {
            // 非时间戳的让前端处理
            return;
        }
        addTranslateData(widget, data, dateList);
    }

    /**
     * 收集数据（定位）
     */
    public void addLocationData(DesformWidget widget, String data) {
        // Only the model name is kept and the value is ignored. The set drops repeated models.
        locationModelSet.add(widget.getModel());
    }

    /**
     * 收集数据（关联记录）
     */
    public void addLinkRecordData(DesformWidget widget, String data) {
        // Without form config the title field is unknown, so no link record is collected.
        if (formConfig == null) {
            return;
        }
        // 关联记录中的标题字段
        String model = widget.getModel();
        String title = formConfig.getString("titleField");
        // Only the widget whose model equals the form's titleField is collected. For example,
        // titleField "name" keeps model "name" and skips model "code".
        if (oConvertUtils.isEmpty(title) || !title.equals(model)) {
            // 只收集标题字段
            return;
        }
        addTranslateData(widget, data, linkRecordList);
    }

    /**
     * 收集数据（数字、金额、整数）
     */
    public void addNumberData(DesformWidget widget, String data) {
        DesformOptions options = widget.getOptions();
        // Widgets that show plus/minus controls are skipped even when they also have a percent
        // sign or unit text.
        if (options.getControls()) {
            // 是否显示增减按钮
            return;
        }
        // A number widget is collected only if it shows a percent sign or has non-empty unit text.
        if (!options.getShowPercent() && oConvertUtils.isEmpty(options.getUnitText())) {
            // 是否显示百分号、单位文本
            return;
        }
        addTranslateData(widget, data, numberList);
    }

    /**
     * Must be set before link-record widgets are passed in. Changing it later does not affect
     * entries already collected or skipped.
     */
    public void setFormConfig(JSONObject formConfig) {
        this.formConfig = formConfig;
    }

    /**
     * The getters return the live collections, so changes made by a caller change this object's
     * contents.
     */
    public List<String> getDictCodeList() {
        return dictCodeList;
    }

    public List<TranslateData> getDictCodeDataList() {
        return dictCodeDataList;
    }

    public Map<String, JSONArray> getStaticDictDataMap() {
        return staticDictDataMap;
    }

    public List<TranslateData> getUserDepartList() {
        return userDepartList;
    }

    /**
     * Null until an org-role widget has been passed in.
     */
    public TranslateData getOrgRoleData() {
        return orgRoleData;
    }

    public List<TranslateData> getTableDictList1() {
        return tableDictList1;
    }

    public List<TranslateData> getTableDictList2() {
        return tableDictList2;
    }

    /**
     * Null until a category-backed tree widget has been passed in.
     */
    public TranslateData getSelectTreeData1() {
        return selectTreeData1;
    }

    public List<TranslateData> getSelectTreeList2() {
        return selectTreeList2;
    }

    public List<TranslateData> getSwitchList() {
        return switchList;
    }

    public List<TranslateData> getAreaLinkageList() {
        return areaLinkageList;
    }

    public List<TranslateData> getDateList() {
        return dateList;
    }

    public Set<String> getLocationModelSet() {
        return locationModelSet;
    }

    public List<TranslateData> getLinkRecordList() {
        return linkRecordList;
    }

    public List<TranslateData> getNumberList() {
        return numberList;
    }
}
