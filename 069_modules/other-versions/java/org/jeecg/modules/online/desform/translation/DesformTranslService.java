/*
 * Turns stored design-form records into display text. For a form design and a batch of records,
 * the widget tree in the design JSON is walked and each field's raw values are collected into a
 * TranslateItemCollection, together with the system columns. Each record is then translated in
 * place by simple per-record steps. After that, batched lookups go through the system and online
 * APIs, and their dictionary lists are gathered into the returned JSONObject. Composed-text fields
 * run last because they read the "_dictText" values the earlier steps wrote, and
 * translateLinkedFormData runs them again once linked fields are translated. Each step catches and
 * logs its own exceptions, so a failing step does not stop the others.
 */
package org.jeecg.modules.online.desform.translation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.constant.ProvinceCityArea;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.mongo.util.MongoFieldUtil;
import org.jeecg.modules.online.desform.translation.helper.DesformTranslHelper;
import org.jeecg.modules.online.desform.translation.model.DesformTranslConfig;
import org.jeecg.modules.online.desform.translation.model.TranslateColumn;
import org.jeecg.modules.online.desform.translation.model.TranslateItemCollection;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.util.DesformFormulaUtils;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 动态表单 - 数据翻译
 *
 */
@Slf4j
@Component("desformTranslService")
public class DesformTranslService {

    /**
     * Serves user, department, role, data-dictionary, category and tree-table lookups; injected
     * through a lazy proxy, so the target bean is resolved on first use.
     */
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;

    /**
     * Used only for table dictionaries whose source is an online report
     * (translateTableDictCgreport).
     */
    @Lazy
    @Autowired
    IOnlineBaseExtApi onlineBaseExtApi;

    /**
     * Converts area codes to their text in translateAreaLinkage.
     */
    @Lazy
    @Autowired
    private ProvinceCityArea provinceCityArea;

    /**
     * Loads the title field of linked-form records in buildLinkRecordMap.
     */
    @Lazy
    @Autowired
    private IDesignFormDataService dataService;

    /**
     * 表单数据翻译
     *
     * @param designForm     表单设计
     * @param designFormData 表单数据
     */
    public JSONObject translateFormData(DesignForm designForm, DesignFormData designFormData) {
        // Passes a null configuration on, so the TranslateItemCollection built in the batch method
        // decides what no configuration means.
        return translateFormData(designForm, designFormData, null);
    }

    public JSONObject translateFormData(DesignForm designForm, DesignFormData designFormData, DesformTranslConfig translConfig) {
        // Wraps the single record in a one-element list so that single and batch translation share
        // one path; the record itself is changed in place, and the returned object holds only the
        // dictionary lists.
        List<DesignFormData> desformDataList = new ArrayList<>();
        desformDataList.add(designFormData);
        return translateFormDataList(designForm, desformDataList, translConfig);
    }

    /**
     * 批量表单数据翻译
     *
     * @param designForm        表单设计
     * @param desformDataList   表单数据
     * @return  字典数据
     */
    public JSONObject translateFormDataList(DesignForm designForm, List<DesignFormData> desformDataList) {
        // A fresh default configuration means no field restriction unless the collection sets one.
        return translateFormDataList(designForm, desformDataList, new DesformTranslConfig());
    }

    /**
     * 仅指定字段翻译
     */
    public JSONObject translateFormDataList(DesignForm designForm, List<DesignFormData> desformDataList, Set<String> onlyFields) {
        // Only widgets whose model is in onlyFields are collected, apart from sub-tables; composed
        // text is filtered by the same set at the end.
        DesformTranslConfig translConfig = new DesformTranslConfig();
        translConfig.setOnlyFields(onlyFields);
        return translateFormDataList(designForm, desformDataList, translConfig);
    }

    /**
     * 批量表单数据翻译。
     *
     * @param designForm        表单设计
     * @param desformDataList   表单数据
     * @param translConfigArgs  表单翻译配置
     * @return  字典数据
     */
    public JSONObject translateFormDataList(DesignForm designForm, List<DesignFormData> desformDataList, DesformTranslConfig translConfigArgs) {

        // Returned to the caller: keys are dictionary codes or column keys, values are lists of
        // DictModel. An empty or null record list returns it empty, before the design JSON is even
        // parsed.
        JSONObject transDictDataStorage = new JSONObject();
        if (CollectionUtils.isEmpty(desformDataList)) {
            return transDictDataStorage;
        }

        // 可翻译字段
        TranslateItemCollection needTranslateItemsConfig = new TranslateItemCollection(translConfigArgs);
        // The configuration is read back from the collection, so every later check uses the one
        // the collection holds rather than the raw argument.
        DesformTranslConfig translConfig = needTranslateItemsConfig.getTranslateConfig();
        Set<String> onlyFields = translConfig.getOnlyFields();
        boolean hasOnlyFields = CollectionUtils.isNotEmpty(onlyFields);

        // 表单设计数据
        JSONObject desformDesignJson = JSON.parseObject(designForm.getDesformDesignJson());
        // "list" holds the top-level widgets; walkWidgets descends into nested containers and
        // reports each widget with its parent.
        JSONArray fieldList = desformDesignJson.getJSONArray("list");

        log.debug("====================> 进入表单翻译，表单编码={}，表单名称={} ", designForm.getDesformCode(), designForm.getDesformName());

        // 表单配置项(主表配置)
        JSONObject config = desformDesignJson.getJSONObject("config");
        // The main-table config is handed over before any widget is visited, so it is in place
        // while values are collected.
        needTranslateItemsConfig.setFormConfig(config);

        // 递归遍历所有可翻译字段
        DesformUtils.walkWidgets(fieldList, (type, item, parent) -> {

            // The sub-table branch comes before the onlyFields check, so sub-table columns are
            // collected even when onlyFields is set and does not name the sub-table.
            DesformWidget widget = DesformWidget.parse(item);
            // 子表数据翻译
            if (widget.getType() == WidgetTypes.SUB_TABLE_DESIGN) {
                // translateSubTable walks the sub-table's columns itself and collects them under
                // row-prefixed models. Returning here, together with the parent check below, makes
                // sure each column is collected only once.
                translateSubTable(item, desformDataList, needTranslateItemsConfig);
                return;
            }

            // 子表字段跳过
            if (parent != null && WidgetTypes.SUB_TABLE_DESIGN.compare(parent.get("type"))) {
                // Columns of a sub-table reach this callback as children, but they were already
                // collected with their "$[i]" prefix by translateSubTable, so they are skipped
                // here.
                return;
            }

            // 指定字段优先：用于仅刷新指定列
            if (hasOnlyFields && !onlyFields.contains(widget.getModel())) {
                return;
            }

            // 表单原始数据
            for (DesignFormData designFormData1: desformDataList) {
                // Each record of the batch adds its value for this widget, so one lookup later
                // serves all records.
                JSONObject desformData1 = designFormData1.getDesformData();
                // 收集字段数据
                translateWidgetField(widget, desformData1, needTranslateItemsConfig);
            }
        });

        // 通用字段
        DesformWidget createByWidget = MongoFieldUtil.userField("create_by");
        DesformWidget createTimeWidget = MongoFieldUtil.dateField("create_time");
        DesformWidget updateByWidget = MongoFieldUtil.userField("update_by");
        DesformWidget updateTimeWidget = MongoFieldUtil.dateField("update_time");
        DesformWidget bpmStatusWidget = MongoFieldUtil.dictField("bpm_status", "bpm_status");
        DesformWidget sysOrgCodeWidget = MongoFieldUtil.departField("sys_org_code");

        // 关联记录list预处理
        Map<String, List<JSONObject>> linkRecordDataMap = buildLinkRecordMap(needTranslateItemsConfig.getLinkRecordList());

        // 收集各字段待翻译数据(范型 List<String>)
        for (int dataIdx = 0; dataIdx < desformDataList.size(); dataIdx ++) {

            DesignFormData designFormData = desformDataList.get(dataIdx);
            // Null records, or records without data, are skipped here and also in the final
            // composed-text pass.
            if (designFormData == null) {
                continue;
            }
            JSONObject desformData = designFormData.getDesformData();
            if (desformData == null) {
                continue;
            }

            // 通用字段
            String createBy = desformData.getString(createByWidget.getModel());
            // A system column is collected only when it has a non-empty value; missing or blank
            // values add nothing to the lookups.
            if (oConvertUtils.isNotEmpty(createBy)) {
                needTranslateItemsConfig.collectValue(createByWidget, createBy);
            }
            String createTime = desformData.getString(createTimeWidget.getModel());
            if (oConvertUtils.isNotEmpty(createTime)) {
                needTranslateItemsConfig.collectValue(createTimeWidget, createTime);
            }
            String updateBy = desformData.getString(updateByWidget.getModel());
            if (oConvertUtils.isNotEmpty(updateBy)) {
                needTranslateItemsConfig.collectValue(updateByWidget, updateBy);
            }
            String updateTime = desformData.getString(updateTimeWidget.getModel());
            if (oConvertUtils.isNotEmpty(updateTime)) {
                needTranslateItemsConfig.collectValue(updateTimeWidget, updateTime);
            }
            String bpmStatus = desformData.getString(bpmStatusWidget.getModel());
            if (oConvertUtils.isNotEmpty(bpmStatus)) {
                needTranslateItemsConfig.collectValue(bpmStatusWidget, bpmStatus);
            }
            String sysOrgCode = desformData.getString(sysOrgCodeWidget.getModel());
            if (oConvertUtils.isNotEmpty(sysOrgCode)) {
                needTranslateItemsConfig.collectValue(sysOrgCodeWidget, sysOrgCode);
            }

            // 开关
            translateSwitchFields(needTranslateItemsConfig.getSwitchList(), desformData, dataIdx);
            //省市区联动
            translateAreaLinkage(needTranslateItemsConfig.getAreaLinkageList(), desformData, dataIdx);
            //机构角色
            translateOrgRole(needTranslateItemsConfig, transDictDataStorage, desformData, dataIdx);
            // 翻译日期
            translateDates(needTranslateItemsConfig.getDateList(), desformData, dataIdx);
            // 翻译时间
            translateTimes(needTranslateItemsConfig.getTimeList(), desformData, dataIdx);
            // 翻译静态字典
            translateStaticDicts(needTranslateItemsConfig, desformData, dataIdx);
            // 位置
            translateLocations(needTranslateItemsConfig, desformData, dataIdx);
            // 已选记录表格
            translateSelectTreeRecords(linkRecordDataMap, desformData);
            // 数字
            translateNumbers(needTranslateItemsConfig.getNumberList(), desformData, dataIdx);
            // 公式(耗时汇总)
            translateDurationFormulas(needTranslateItemsConfig.getDurationFormulaList(), desformData, dataIdx);
            // 附件/图片
            translateFileUploads(needTranslateItemsConfig, desformData, dataIdx);
            //oa请假、oa加班的批注数据
            translateOaApprovalComments(needTranslateItemsConfig.getOaApprovalCommentsData(), desformData, dataIdx);
            // 移除临时字段
            DesformTranslHelper.removeTempFields(desformData);
        }

        // 收集待翻译的数据字典(范型 List<String>) 数据
        translateDictData(needTranslateItemsConfig.getDictCodeDataList(), transDictDataStorage, desformDataList);
        // 收集待翻译的部门(范型 List<String>)数据
        // 收集待翻译的用户(范型 List<String>)数据
        translateDepartAndUserData(needTranslateItemsConfig.getUserDepartList(), transDictDataStorage, desformDataList);
        // 表字典翻译，Online报表
        translateTableDictCgreport(needTranslateItemsConfig.getTableDictList1(), transDictDataStorage, desformDataList);
        // 表字典翻译，数据库表
        translateTableDictDatabase(needTranslateItemsConfig.getTableDictList2(), transDictDataStorage, desformDataList);
        // 下拉树-分类字典表
        translateCategoryTreeData(needTranslateItemsConfig.getSelectTreeList1(), transDictDataStorage, desformDataList);
        // 下拉树-数据库表
        translateTreeTableData(needTranslateItemsConfig.getSelectTreeList2(), transDictDataStorage, desformDataList);
        // 联动组件
        translateCategoryLinkageData(needTranslateItemsConfig.getCategoryLinkageList(), transDictDataStorage, desformDataList);
        // 组合文本翻译
        translateTextComposeData(fieldList, desformDataList, hasOnlyFields ? onlyFields : null, false);

        return transDictDataStorage;
    }

    /**
     * 查询用户、部门并生成翻译映射
     *
     * @param translateItemList 待翻译字段
     * @return 用户名称映射与部门名称映射
     */
    public Map<String, List<DictModel>> resolveUserDepartDicts(List<TranslateColumn> translateItemList) {
        // Maps each column key to its DictModel list; the key layout is set by
        // DesformTranslHelper.putTranslateNames.
        Map<String, List<DictModel>> translateMap = new HashMap<>(10);
        List<TranslateColumn> userTransDataList = new ArrayList<>();
        List<TranslateColumn> departDataList = new ArrayList<>();
        // Splits the columns into users and departments. Both the department and the
        // department-post types count as departments, and columns of any other type are ignored.
        for (TranslateColumn transItem: translateItemList) {
            WidgetTypes type = transItem.getType();
            if (type == WidgetTypes.SELECT_USER) {
                userTransDataList.add(transItem);
            } else if (type == WidgetTypes.SELECT_DEPART || type == WidgetTypes.SELECT_DEPART_POST) {
                departDataList.add(transItem);
            }
        }

        if (!userTransDataList.isEmpty()) {
            List<JSONObject> userQueryList = new ArrayList<>();
            // User values may be stored either as ids or as usernames. Both lookups run when
            // present, and their results are merged into one list before names are mapped.
            String ids = DesformTranslHelper.joinFieldValues(userTransDataList, "id");
            if (oConvertUtils.isNotEmpty(ids)) {
                userQueryList.addAll(sysBaseApi.queryUsersByIds(ids));
            }
            String usernames = DesformTranslHelper.joinFieldValues(userTransDataList, "username");
            if (oConvertUtils.isNotEmpty(usernames)) {
                userQueryList.addAll(sysBaseApi.queryUsersByUsernames(usernames));
            }
            // Users are displayed by their "realname" field.
            DesformTranslHelper.putTranslateNames(translateMap, userTransDataList, userQueryList, "realname");
        }
        if (!departDataList.isEmpty()) {
            List<JSONObject> departQueryList = new ArrayList<>();
            String ids = DesformTranslHelper.joinFieldValues(departDataList, "id");
            if (oConvertUtils.isNotEmpty(ids)) {
                departQueryList.addAll(sysBaseApi.queryDepartsByIds(ids));
            }
            String orgCodes = DesformTranslHelper.joinFieldValues(departDataList, "orgCode");
            if (oConvertUtils.isNotEmpty(orgCodes)) {
                departQueryList.addAll(sysBaseApi.queryDepartsByOrgcodes(orgCodes));
            }
            // Departments are displayed by their abbreviation when one is set, otherwise by the
            // full name. For example, a blank departNameAbbr falls back to departName.
            DesformTranslHelper.putTranslateNames(translateMap, departDataList, departQueryList, data -> {
                String departNameAbbr = data.getString("departNameAbbr");
                if (oConvertUtils.isNotEmpty(departNameAbbr)) {
                    return departNameAbbr;
                }
                return data.getString("departName");
            });
        }
        return translateMap;
    }


    // ==============================================================

    /**
     * 子表数据翻译
     * @param subTable  子表原始数据
     * @param desformDataList  所有表单数据
     * @param allData  所有可翻译字段
     */
    private void translateSubTable(JSONObject subTable, List<DesignFormData> desformDataList, TranslateItemCollection allData) {

        // 原始包装组件
        JSONArray widgetList = new JSONArray();
        // Wrapping the sub-table in an array makes walkWidgets visit it as a root (parent null)
        // and its columns as children.
        widgetList.add(subTable);

        // 子表字段model
        String subTableModel = subTable.getString("model");

        // 遍历子表控件
        DesformUtils.walkWidgets(widgetList, (type, item, parent) -> {

            // 不处理子表组件
            if (parent == null) {
                // This is the sub-table widget itself; only its columns carry values in the rows.
                return;
            }

            // 子表字段
            DesformWidget widget = DesformWidget.parse(item);
            // One pass per record, then per row of that record's sub-table array, so every row
            // value is collected with its exact position.
            for (int i=0; i<desformDataList.size(); i++) {
                DesignFormData designFormData = desformDataList.get(i);
                JSONObject mainData = designFormData.getDesformData();
                if (mainData == null) {
                    continue;
                }
                // 子表原始数据
                JSONArray subData = mainData.getJSONArray(subTableModel);
                if (subData == null || subData.isEmpty()) {
                    continue;
                }

                for (int j=0; j<subData.size(); j++) {
                    JSONObject subDataObj = subData.getJSONObject(j);
                    // 收集子表数据，设置翻译回填的字段名称
                    String oldModel = widget.getModel();
                    // Example: record 0, sub-table "items", row 2, column "price" gives
                    // "$[0].items[2].price". The "$" index is the record position in
                    // desformDataList.
                    String newModel = "$[" + i + "]." + subTableModel + "[" + j + "]." + oldModel; // $表示第几行数据
                    // The shared widget is changed only for this call. It is restored right after,
                    // so the next row and record build their prefix from the plain column model
                    // and not from an already prefixed one.
                    widget.setModel(newModel);

                    // 收集单个字段的值
                    translateWidgetField(widget, subDataObj, allData);

                    // 还原
                    widget.setModel(oldModel);
                }
            }
        });
    }

    /**
     * 收集单个字段的值
     *
     * @param widget 组件
     * @param desformData 表单数据
     * @param allData  翻译数据项
     */
    private void translateWidgetField(DesformWidget widget, JSONObject desformData, TranslateItemCollection allData) {
        // Rows or records without data contribute nothing.
        if (desformData == null) {
            return;
        }

        // 字段model( 子表： $[0].ceshizibiao_1568471405275136257[0].id )
        String model = widget.getModel();

        // For a prefixed sub-table model, the last group of the pattern is the plain column name,
        // because the row object is keyed by that name. The widget keeps its prefixed model, so
        // the collected value still carries its position.
        Matcher matcher = DesformConstants.SUB_TABLE_MODEL_PATTERN.matcher(model);
        if(matcher.matches()) {
            model = matcher.group(matcher.groupCount());
        }

        // 获取字段的值
        Object modelDataObj = desformData.get(model);
        if (modelDataObj == null) {
            // 空什么也不做
            return;
        }

        // 字段的值
        String modelData;
        // List values are collected as one comma-joined string, for example ["a","b"] becomes
        // "a,b". When the elements do not convert to strings, the whole array is collected as JSON
        // text instead.
        if (modelDataObj instanceof List) {
            try {
                // 英文逗号拼接字符串列表
                modelData = String.join(",", desformData.getJSONArray(model).toJavaList(String.class));
            } catch (Exception e) {
                // 内嵌子表json字符串
                modelData = desformData.getJSONArray(model).toJSONString();
            }
        } else {
            modelData = desformData.getString(model);
        }

        // 忽略空
        if (oConvertUtils.isNotEmpty(modelData)) {
            // Null and empty values are never collected, so they never reach a lookup.
            allData.collectValue(widget, modelData);
        }
    }

    /**
     * 关联表单记录的字段预处理
     * @param translateItemList 待翻译字段
     * @return 原字段 -> 关联表单数据
     */
    private Map<String, List<JSONObject>> buildLinkRecordMap(List<TranslateColumn> translateItemList) {

        // Keyed by the linked field's model; each value is the list of linked records fetched for
        // that model.
        Map<String, List<JSONObject>> dataMap = new HashMap<>();
        if (CollectionUtils.isEmpty(translateItemList)) {
            return dataMap;
        }

        // 查询关联表单数据
        Map<String, Set<String>> dataIdMap = new HashMap<>();
        Map<String, TranslateColumn> translMap = new HashMap<>();
        try {
            // Several columns with the same model share one id set, which also removes duplicate
            // ids. The options of the last such column are the ones used below.
            for (TranslateColumn data : translateItemList) {
                // 原字段
                String model = data.getModel();
                if (!dataIdMap.containsKey(model)) {
                    dataIdMap.put(model, new HashSet<>());
                }
                dataIdMap.get(model).addAll(data.getDataList());
                translMap.put(model, data);
            }

            // 数据预处理
            for (String model : dataIdMap.keySet()) {

                // 原表单数据ID
                Set<String> dataSet = dataIdMap.get(model);
                // A model with no ids is skipped so that no empty query is sent.
                if (dataSet.isEmpty()) {
                    continue;
                }

                // 关联表单
                String sourceCode = translMap.get(model).getOptions().getSourceCode();

                // 被关联的字段
                String titleField = translMap.get(model).getOptions().getTitleField();

                // 关联表单数据
                List<JSONObject> dataList = dataService.listFieldById(sourceCode, String.join(",", dataSet), titleField,
                        null);
                if (!dataMap.containsKey(model)) {
                    dataMap.put(model, new ArrayList<>());
                }
                dataMap.get(model).addAll(dataList);
            }
        } catch (Exception e) {
            // Any failure is logged, and the map built so far is returned; models not yet queried
            // simply get no "_dictText" later.
            log.error("[表单设计器] translateLinkRecordDataBefore error：{}", e.getMessage(), e);
        }
        return dataMap;
    }

    // ==============================================================

    private void translateSwitchFields(List<TranslateColumn> translateItemList, JSONObject desformData, int dataIdx) {
        // One try covers all switch fields of the record, so an exception stops the remaining
        // switch fields of this record only.
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }

            for (TranslateColumn widget : translateItemList) {
                // 字段
                String model = widget.getModel();

                // 开关值
                String activeValue;
                // Without configured values, "Y" counts as on and "N" as off.
                if (oConvertUtils.isNotEmpty(widget.getOptions().getActiveValue())) {
                    activeValue = widget.getOptions().getActiveValue();
                } else {
                    activeValue = "Y";
                }

                // 开关默认值
                String inactiveValue;
                if (oConvertUtils.isNotEmpty(widget.getOptions().getInactiveValue())) {
                    inactiveValue = widget.getOptions().getInactiveValue();
                } else {
                    inactiveValue = "N";
                }

                // The comparison is String.equals against the raw value, so only a string equal to
                // the on or off text matches. For example, activeValue "1" and data "1" gives "是".
                // Any other value yields null.
                DesformTranslHelper.translateField(desformData, dataIdx, model, modelData -> {
                    if (activeValue.equals(modelData)) {
                        return "是";
                    } else if (inactiveValue.equals(modelData)) {
                        return "否";
                    }
                    return null;
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateDictData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 省市区联动字段
     *
     * @param translateItemList 待翻译字段
     * @param desformData 表单数据
     */
    private void translateAreaLinkage(List<TranslateColumn> translateItemList, JSONObject desformData, int dataIdx) {
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            for (TranslateColumn widget : translateItemList) {
                // 字段
                String model = widget.getModel();
                // A value of the form "LIKE_a_b" is reduced to its third part "b" before lookup.
                // Values that split into any other number of parts are looked up unchanged.
                DesformTranslHelper.translateField(desformData, dataIdx, model, modelData -> {
                    String val = modelData.toString();
                    if (val.startsWith("LIKE_")) {
                        String[] valArr = val.split("_");
                        if (valArr.length == 3) {
                            val = valArr[2];
                        }
                    }
                    return provinceCityArea.getText(val);
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateAreaLinkageData error：{}", e.getMessage(), e);
        }
    }

    // 机构角色
    private void translateOrgRole(TranslateItemCollection translateItemCollection, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        try {
            // Role values for all records were collected into one column, whose data map drives
            // the per-record filling.
            TranslateColumn orgRoleData = translateItemCollection.getOrgRoleData();
            if (orgRoleData == null || orgRoleData.getDataMap() == null || orgRoleData.getDataMap().isEmpty()) {
                return;
            }
            // The role dictionary is queried once, for every collected role code, and kept in the
            // returned storage. Later records reuse it, and an empty result leaves it absent, so
            // the next record queries again.
            JSONArray dictValArray = transDictDataStorage.getJSONArray(WidgetTypes.ORG_ROLE.getType());
            if (dictValArray == null || dictValArray.isEmpty()) {
                List<DictModel> dictModels = sysBaseApi.queryRoleDictByCode(orgRoleData.getDataListJoin());
                if (dictModels == null || dictModels.isEmpty()) {
                    return;
                }
                transDictDataStorage.put(WidgetTypes.ORG_ROLE.getType(), dictModels);
                // The list is read back as a JSONArray, so fillOrgRoleValues receives the same
                // form whether the dictionary was just loaded or came from storage.
                dictValArray =  transDictDataStorage.getJSONArray(WidgetTypes.ORG_ROLE.getType());
            }
            // 拼接dictText文本
            DesformTranslHelper.fillOrgRoleValues(orgRoleData.getDataMap(), dictValArray, desformData, dataIdx);
        } catch (Exception e) {
            log.error("[表单设计器] translateOrgRoleData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 填充日期翻译
     *
     * @param translateItemList 待翻译字段
     * @param desformData 表单数据
     */
    private void translateDates(List<TranslateColumn> translateItemList, JSONObject desformData, int dataIdx) {
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            for (TranslateColumn data : translateItemList) {
                // 字段
                String model = data.getModel();

                // Date fields without options are skipped. Fields without a format are skipped
                // too, except OA leave dates, which are still translated, with a null formatter,
                // so that their unit can be appended.
                if (data.getOptions() == null) {
                    continue;
                }
                String format = data.getOptions().getFormat();
                boolean isLeaveDate = (data.getType() == WidgetTypes.OA_LEAVE_DATE_SELECT);
                if (oConvertUtils.isEmpty(format) && !isLeaveDate) {
                    continue;
                }
                SimpleDateFormat sdf = oConvertUtils.isNotEmpty(format) ? DesformTranslHelper.buildDateFormat(format) : null;

                // 日期范围
                String delimiter;
                Object dateType = data.getOptions().getType();
                // Range pickers join their two ends with " ~ ", while any other list is
                // comma-joined; for example ["a","b"] from a range becomes "a ~ b".
                if (dateType != null && dateType.toString().contains("range")) {
                    delimiter = " ~ ";
                } else {
                    delimiter = ",";
                }

                // 时长单位，取数据中 model_unitValue 字段值
                String unitValue = DesformTranslHelper.asText(DesformTranslHelper.getSuffixValue(desformData, model, "_unitValue"));

                DesformTranslHelper.translateField(desformData, dataIdx, model, modelData -> {
                    // String values are kept as stored, apart from the unit; only list and other
                    // values pass through formatDateValue.
                    if (modelData instanceof String) {
                        if (oConvertUtils.isNotEmpty(unitValue)) {
                            return modelData + " " + unitValue;
                        }
                        return (String) modelData;
                    } else if (modelData instanceof List) {
                        // 范围或多选
                        JSONArray listData = (JSONArray) modelData;
                        List<String> result = new ArrayList<>();
                        for (Object val : listData) {
                            result.add(DesformTranslHelper.formatDateValue(sdf, val, format));
                        }
                        String text = String.join(delimiter, result);
                        if (oConvertUtils.isNotEmpty(unitValue)) {
                            text = text + " " + unitValue;
                        }
                        return text;
                    }

                    // 单个
                    String formatted = DesformTranslHelper.formatDateValue(sdf, modelData, format);
                    if (oConvertUtils.isNotEmpty(unitValue)) {
                        formatted = formatted + " " + unitValue;
                    }
                    return formatted;
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateDateData error：{}", e.getMessage(), e);
        }
    }

    // 翻译时间
    private void translateTimes(List<TranslateColumn> translateItemList, JSONObject desformData, int dataIdx) {

        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }

            for (TranslateColumn data : translateItemList) {

                // 字段
                String model = data.getModel();
                // Only list values (time ranges) are translated, joined with " ~ ". Single time
                // values return null and keep their raw text.
                DesformTranslHelper.translateField(desformData, dataIdx, model, modelData -> {
                    if (modelData instanceof List) {
                        // 范围
                        List<String> listData = ((JSONArray) modelData).toJavaList(String.class);
                        return String.join(" ~ ", listData);
                    }
                    return null;
                });
            }

        } catch (Exception e) {
            log.error("[表单设计器] translateTimeData error：{}", e.getMessage(), e);
        }
    }

    // 静态字典类型翻译
    private void translateStaticDicts(TranslateItemCollection translateItemCollection, JSONObject desformData, int dataIdx) {
        try {
            // Static option lists from the design, keyed by model. Each field gets both a text and
            // a colour function built from its own option list.
            Map<String, JSONArray> dataMap = translateItemCollection.getStaticDictDataMap();
            if (CollectionUtils.isEmpty(dataMap)) {
                return;
            }

            for (Map.Entry<String, JSONArray> entry : dataMap.entrySet()) {
                // 静态字典数据
                String model = entry.getKey();
                JSONArray dictArray = entry.getValue();
                // 静态数据翻译 text方法，颜色方法
                java.util.function.Function<Object, String> getValue = modelData -> DesformUtils.getDictText(dictArray, modelData);

                java.util.function.Function<Object, String> getColor = modelData -> DesformUtils.getDictColor(dictArray, modelData);

                DesformTranslHelper.translateField(desformData, dataIdx, model, getValue, getColor);
            }

        } catch (Exception e) {
            log.error("[表单设计器] translateStaticDictData error：{}", e.getMessage(), e);
        }
    }

    // 位置类型翻译
    private void translateLocations(TranslateItemCollection translateItemCollection,
                                    JSONObject desformData, int dataIdx) {

        try {
            // Location values are JSON objects, and the displayed text is their "title" property;
            // the class argument tells translateField to read the value as a JSONObject.
            Set<String> modelSet = translateItemCollection.getLocationModelSet();
            java.util.function.Function<JSONObject, String> getValue = modelData -> modelData.getString("title");

            for (String model : modelSet) {
                DesformTranslHelper.translateField(desformData, dataIdx, model, getValue, null, JSONObject.class);
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateLocationData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 已选记录表格 翻译(译文存入 字段_dictText)
     *
     * @param desformData 表单数据
     */
    private void translateSelectTreeRecords(Map<String, List<JSONObject>> linkRecordDataMap,
                                            JSONObject desformData) {
        try {

            // Uses the records prefetched by buildLinkRecordMap; nothing is queried here.
            if (linkRecordDataMap == null || linkRecordDataMap.isEmpty()) {
                return;
            }

            for (String model : linkRecordDataMap.keySet()) {
                List<JSONObject> dataList = linkRecordDataMap.get(model);
                if (dataList == null || dataList.isEmpty()) {
                    continue;
                }

                // 关联表单的值
                JSONArray values = desformData.getJSONArray(model);
                if (values == null || values.isEmpty()) {
                    continue;
                }

                // 按记录ID取关联表单字段的显示值
                List<String> dictList = values.stream().map(item -> {
                    String id = item.toString(); // 关联记录ID
                    Optional<JSONObject> optional = dataList.stream().filter(data -> data.getString("id").equals(id)).findFirst();
                    if (optional.isPresent()) {
                        JSONObject data = optional.get();
                        Optional<String> optional1 = data.keySet().stream().filter(key -> !"id".equals(key)).findFirst();
                        if (optional1.isPresent()) {
                            String field = optional1.get();
                            String fieldDict = field + "_dictText";
                            String value = data.getString(fieldDict);
                            if (oConvertUtils.isNotEmpty(value)) {
                                return value;
                            }
                            return data.getString(field);
                        }
                    }
                    return "";
                }).filter(oConvertUtils::isNotEmpty).collect(Collectors.toList());

                // 英文逗号拼接
                String dictValue = String.join(",", dictList);
                if (oConvertUtils.isNotEmpty(dictValue)) {
                    desformData.put(model + "_dictText" , dictValue);
                }
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateSelectTreeDataTable error：{}", e.getMessage(), e);
        }
    }

    /**
     * 翻译公式字段(耗时汇总)的值
     *
     * @param translateItemList 待翻译字段
     * @param desformData 表单数据
     * @param dataIdx desformData 列表索引
     */
    private void translateDurationFormulas(List<TranslateColumn> translateItemList, JSONObject desformData, int dataIdx) {
        if (CollectionUtils.isEmpty(translateItemList)) {
            return;
        }

        // 数字公式字段翻译（根据配置带上单位）
        for (TranslateColumn item : translateItemList) {
            // The try sits inside the loop, so a failing formula field is logged and the remaining
            // formula fields of the record are still translated.
            try {
                DesformTranslHelper.translateField(desformData, dataIdx, item.getModel(),
                        modelData -> DesformFormulaUtils.formatNumberWithUnit(item.getOptions(), modelData));
            } catch (Exception e) {
                log.error("[表单设计器] translateDurationFormulaData error：{}", e.getMessage(), e);
            }
        }
    }

    /**
     * 数字组件翻译（根据配置带上单位）
     *
     * @param translateItemList     数字组件项
     * @param desformData   表单数据
     * @param dataIdx       desformData 列表索引
     */
    private void translateNumbers(List<TranslateColumn> translateItemList, JSONObject desformData, int dataIdx) {
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }

            for (TranslateColumn widget : translateItemList) {
                // 字段
                String model = widget.getModel();
                DesformOptions options = widget.getOptions();
                // Percent display overrides any configured unit: the unit becomes the suffix "%".
                // For example, 12.345 with precision 2 becomes "12.35%".
                boolean showPercent = options.getShowPercent();
                String unitPosition = options.getUnitPosition();
                String unitText = options.getUnitText();
                if (showPercent) {
                    unitPosition = "suffix";
                    unitText = "%";
                }
                // 组件未设置单位时，取数据中 model_unit 字段值
                final String finalPosition = unitPosition;
                final String finalText = unitText;
                // With no unit configured, the unit is read per value from the companion field
                // model + "_unit" in the same record.
                final boolean unitFromData = oConvertUtils.isEmpty(finalText);

                final Integer precision = options.getPrecision();

                DesformTranslHelper.translateField(desformData, dataIdx, model, modelData -> {
                    String unit = finalText;
                    if (unitFromData) {
                        unit = DesformTranslHelper.getSuffixValue(desformData, model, "_unit");
                    }
                    // Without any unit, null is returned and the field gets no translated text.
                    if (oConvertUtils.isNotEmpty(unit)) {
                        String numberText = formatNumber(modelData, precision);
                        if ("prefix".equals(finalPosition)) {
                            return unit + numberText;
                        }
                        return numberText + unit;
                    }
                    return null;
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateNumberData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 按 precision 保留小数位（用于数字组件 dictText 翻译）
     */
    private String formatNumber(Object modelData, Integer precision) {
        // A missing or negative precision leaves the number text untouched.
        if (precision == null || precision < 0) {
            return modelData.toString();
        }
        try {
            // Rounds half up and then strips trailing zeros, so precision acts as a maximum. For
            // example, 12.3 with precision 2 gives "12.3", and 100 with precision 0 gives "100"
            // through toPlainString. Text that is not a number is returned unchanged.
            return new BigDecimal(modelData.toString())
                    .setScale(precision, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                    .toPlainString();
        } catch (NumberFormatException ex) {
            return modelData.toString();
        }
    }

    /**
     * 翻译图片和附件上传组件
     *
     * @param desformData 表单数据
     */
    private void translateFileUploads(TranslateItemCollection items,JSONObject desformData, int dataIdx) {
        try {
            List<TranslateColumn> translateItemList = items.getFileUploadList();

            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }

            // File and image fields are translated only when the file-upload option of the
            // configuration is enabled; otherwise their raw values stay as they are.
            DesformTranslConfig.FileUploadConfig fileUploadConfig = items.getTranslateConfig().getFileUpload();
            if (! fileUploadConfig.isEnabled()) {
                return;
            }

            for (TranslateColumn widget : translateItemList) {

                // 字段
                String model = widget.getModel();
                // Each upload value is turned into text by DesformTranslHelper.resolveFileUrl.
                DesformTranslHelper.translateField(desformData, dataIdx, model, DesformTranslHelper::resolveFileUrl);
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateFileUploadData error：{}", e.getMessage(), e);
        }
    }

    private void translateOaApprovalComments(List<TranslateColumn> translateItemList , JSONObject desformData, int dataIdx) {

        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }

            for (TranslateColumn widget : translateItemList) {

                // 字段
                String model = widget.getModel();
                DesformTranslHelper.translateField(desformData, dataIdx, model, modelData -> {
                    // Each entry is expected as an array of [name, date, comment] and is rendered
                    // as "comment -- name（date）". Entries are joined with newlines.
                    if (modelData instanceof JSONArray) {
                        JSONArray arrayData = (JSONArray) modelData;
                        List<String> list = new ArrayList<>();
                        for (int i = 0; i < arrayData.size(); i++) {
                            JSONArray data = arrayData.getJSONArray(i);
                            String name = data.getString(0);
                            String dateStr = data.getString(1);
                            String comment = data.getString(2);
                            list.add(String.format("%s -- %s（%s）", comment, name, dateStr));
                        }
                        return String.join("\n", list);
                    }

                    // A value that is not an array becomes its text, and an empty value becomes
                    // "".
                    return oConvertUtils.isEmpty(modelData) ? "" : modelData.toString();
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateOaApprovalCommentsData error：{}", e.getMessage(), e);
        }
    }

    // ==============================================================

    /**
     * 翻译【数据字典】组件
     *
     * @param translateItemList 待翻译字段
     * @param transDictDataStorage 翻译的字典数据
     * @param desformDataList 表单数据，批量
     */
    private void translateDictData(List<TranslateColumn> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {

        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }

            log.debug(">>>>> 翻译【数据字典】组件（Select、Checkbox、Radio），translateItemList size = {}", translateItemList.size());
            // Distinct dictionary codes from all columns go in a single getManyDictItems call.
            List<String> dictCodeList = translateItemList.stream().map(TranslateColumn::getDictCode).distinct().collect(Collectors.toList());
            Map<String, List<DictModel>> map = sysBaseApi.getManyDictItems(dictCodeList);

            // 赋值 _dict
            for (TranslateColumn data : translateItemList) {
                String dictCode = data.getDictCode();
                List<DictModel> dictModels = map.get(dictCode);
                if (dictModels != null) {
                    // Each dictionary is stored twice, under code + "_dict" and under the column
                    // key. Codes the lookup did not return get neither entry.
                    transDictDataStorage.put(dictCode + "_dict", map.get(dictCode));
                    transDictDataStorage.put(data.getKey(), map.get(dictCode));
                }
            }

            // 翻译、填充 dictText 字段
            DesformTranslHelper.fillDictValues(translateItemList, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateDictData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 批量翻译部门、用户
     *
     * @param translateItemList 待翻译字段
     * @param transDictDataStorage 翻译的字典数据
     * @param desformDataList 表单数据，批量
     */
    private void translateDepartAndUserData(List<TranslateColumn> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {

        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }

            log.debug(">>>>> 翻译【用户、部门】组件，translateItemList size = {}", translateItemList.size());
            // Users and departments are resolved in one call for all collected columns. Each
            // resulting list is merged into the storage under its key.
            Map<String, List<DictModel>> result = resolveUserDepartDicts(translateItemList);
            for (String mapKey : result.keySet()) {
                DesformUtils.mergeDictData(mapKey, result.get(mapKey), transDictDataStorage);
            }

            // 翻译、填充 dictText 字段
            DesformTranslHelper.fillDictValues(translateItemList, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateDepartAndUserData error：{}", e.getMessage(), e);
        }
    }

    // ==============================================================

    /**
     * 翻译表字典，下拉搜索：Online报表（cgreport）
     *
     * @param translateItemList 待翻译字段
     * @param transDictDataStorage 翻译的字典数据
     * @param desformDataList 表单数据，批量
     */
    private void translateTableDictCgreport(List<TranslateColumn> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {

        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }

            log.info(">>>>> 翻译表字典，下拉搜索：Online报表（cgreport），translateItemList size={}", translateItemList.size());
            for (TranslateColumn data : translateItemList) {
                // The dictionary code must hold "table,text,code". With fewer parts, indexing
                // throws, the outer catch logs it, and the remaining report columns and the
                // filling step are skipped.
                String[] arr = data.getDictCode().split(",");
                String dictTable = arr[0];
                String dictText = arr[1];
                String dictCode = arr[2];

                // One report query per column, carrying all of that column's collected values.
                List<DictModel> result = onlineBaseExtApi.cgreportGetDataPackage(dictTable, dictText, dictCode, data.getDataListJoin());
                DesformUtils.mergeDictData(data.getKey(), result, transDictDataStorage);
            }

            // 翻译、填充 dictText 字段
            DesformTranslHelper.fillDictValues(translateItemList, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateTableDictDataCgreport error：{}", e.getMessage(), e);
        }
    }

    /**
     * 翻译表字典，下拉搜索：系统数据表
     *
     * @param translateItemList 待翻译字段
     * @param transDictDataStorage 翻译的字典数据
     * @param desformDataList 表单数据，批量
     */
    private void translateTableDictDatabase(List<TranslateColumn> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {

        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }

            log.info(">>>>> 翻译表字典，下拉搜索：数据库表（database），translateItemList size={}", translateItemList.size());
            for (TranslateColumn data : translateItemList) {
                // One keyword lookup per column, carrying its dictionary code and all of its
                // collected values.
                List<DictModel> result = sysBaseApi.loadDictItemByKeyword(data.getDictCode(),data.getDataListJoin(), null, null);
                DesformUtils.mergeDictData(data.getKey(), result, transDictDataStorage);
            }

            // 翻译、填充 dictText 字段
            DesformTranslHelper.fillDictValues(translateItemList, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateTableDictDataDatabase error：{}", e.getMessage(), e);
        }
    }

    /**
     * 翻译下拉树，分类字典表
     *
     * @param translateItemList 待翻译字段
     * @param transDictDataStorage 翻译的字典数据
     * @param desformDataList 表单数据，批量
     */
    private void translateCategoryTreeData(List<TranslateColumn> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {

        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }

            // 合并待翻译数据
            log.info(">>>>> 翻译【下拉树】组件（分类字典表），translateItemList size={}", translateItemList.size());
            List<String> allDataList = new ArrayList<>();
            // Values of every category-tree column are merged, so the category lookup runs once
            // for the batch.
            for (TranslateColumn item : translateItemList) {
                allDataList.addAll(item.getDataList());
            }
            if (CollectionUtils.isEmpty(allDataList)) {
                return;
            }

            // The lookup returns texts in the order of the input values, and the loop below pairs
            // them by position: the i-th value takes the i-th text. A shorter result throws, and
            // the outer catch logs it.
            List<String> result = sysBaseApi.loadCategoryDictItem(String.join(",", allDataList));
            // All category-tree columns share this one storage key, so their values and texts end
            // up in a single list.
            String key = "sys_category";

            // 翻译下拉树字典
            List<DictModel> dictList = DesformUtils.getDictList(key, transDictDataStorage);
            for (int i=0; i<allDataList.size(); i++) {
                // addDictIfAbsent keeps an entry already present in the list, so repeated values
                // across records are stored once.
                DesformUtils.addDictIfAbsent(dictList, new DictModel(allDataList.get(i), result.get(i)));
            }
            transDictDataStorage.put(key, dictList);

            // 翻译、填充 dictText 字段
            DesformTranslHelper.fillDictValues(translateItemList, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateSelectTreeDataCategory error：{}", e.getMessage(), e);
        }
    }

    /**
     * 翻译下拉树，数据库表
     *
     * @param translateItemList 待翻译字段
     * @param transDictDataStorage 翻译的字典数据
     * @param desformDataList 表单数据，批量
     */
    private void translateTreeTableData(List<TranslateColumn> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {

        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }

            // 合并待翻译数据
            log.info(">>>>>>>>>>>>>>>>>>翻译【下拉树】组件（数据库表），translateItemList size ={}", translateItemList.size());
            for (TranslateColumn item : translateItemList) {

                String dictCode = item.getDictCode();
                List<String> dataList = item.getDataList();
                // Per column, the loaded texts are paired by position with that column's collected
                // values, the same way as in the category lookup.
                List<String> result = sysBaseApi.loadDictItem(dictCode, item.getDataListJoin());

                // 翻译下拉树字典
                List<DictModel> dictList = DesformUtils.getDictList(item.getKey(), transDictDataStorage);
                for (int i=0; i<dataList.size(); i++) {
                    DesformUtils.addDictIfAbsent(dictList, new DictModel(dataList.get(i), result.get(i)));
                }
                transDictDataStorage.put(item.getKey(), dictList);
            }

            // 翻译、填充 dictText 字段
            DesformTranslHelper.fillDictValues(translateItemList, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateSelectTreeDataTable error：{}", e.getMessage(), e);
        }
    }

    /**
     * 联动组件
     *
     * @param translateItemList 待翻译字段
     * @param transDictDataStorage 翻译的字典数据
     * @param desformDataList 表单数据，批量
     */
    private void translateCategoryLinkageData(List<TranslateColumn> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {

        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }

            log.info(">>>>> 翻译【联动组件】，translateItemList size={}", translateItemList.size());
            for (TranslateColumn item: translateItemList) {
                List<String> dataList = item.getDataList();
                // Same positional pairing as the tree-table lookup; the filling step differs,
                // because linkage fields go through fillLinkageValues.
                List<String> result = sysBaseApi.loadDictItem(item.getDictCode(), item.getDataListJoin());

                List<DictModel> dictList = DesformUtils.getDictList(item.getKey(), transDictDataStorage);
                for (int i=0; i<dataList.size(); i++) {
                    DesformUtils.addDictIfAbsent(dictList, new DictModel(dataList.get(i), result.get(i)));
                }
                transDictDataStorage.put(item.getKey(), dictList);
            }

            // 翻译、填充 dictText 字段
            DesformTranslHelper.fillLinkageValues(translateItemList, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateCategoryLinkageData error：{}", e.getMessage(), e);
        }
    }

    // ==============================================================

    /**
     * 表单数据翻译（Link组件字段翻译）
     *
     * @param designForm 表单设计
     * @param desformDataList 表单数据，批量
     */
    public void translateLinkedFormData(DesignForm designForm, List<DesignFormData> desformDataList) {
        // 属性不能为空
        if (designForm == null || oConvertUtils.isEmpty(designForm.getDesformDesignJson())) {
            // Without a design JSON there are no widgets to compose, so the records are left
            // unchanged.
            return;
        }

        // 重新翻译组合文本（关联表单组件都翻译了，组合文本可能依赖被关联字段的翻译值，需要重新拼组合文本值）
        translateTextComposeData(DesformUtils.getDataList(designForm), desformDataList, null, true);
    }

    // =================================================================

    /**
     * 拼接表达式 $xxx$，对应字段的值进行拼接, 如果用户填写了组件，则使用此表达式进行翻译，结果保存在 model_dictText 中
     *
     * @param fieldList 字段列表
     * @param desformDataList 表单数据，批量
     * @param onlyFields 仅指定字段翻译
     * @param linkTranslated 关联字段是否获取字典
     */
    private void translateTextComposeData(JSONArray fieldList, List<DesignFormData> desformDataList,
                                          Set<String> onlyFields, boolean linkTranslated) {
        try {
            if (fieldList == null || CollectionUtils.isEmpty(desformDataList)) {
                return;
            }

            // 翻译主表单字段，子表单字段，分开翻译
            List<DesformWidget> textComposeList = new ArrayList<>();
            // A LinkedHashMap keeps sub-tables in design order.
            Map<String, List<DesformWidget>> subTextComposeMap = new LinkedHashMap<>();
            Map<String, JSONObject> widgetJsonMap = new HashMap<>();
            DesformUtils.walkWidgets(fieldList, (type, item, parent) -> {
                String model = item.getString("model");
                if (oConvertUtils.isEmpty(model)) {
                    return;
                }
                // Every widget with a model is recorded, the first one per model, so that
                // expression references can be looked up by model later.
                widgetJsonMap.putIfAbsent(model, item);
                if (type != WidgetTypes.TEXT_COMPOSE) {
                    return;
                }
                // Composed-text widgets inside a sub-table are gathered per sub-table. They are
                // gathered only in the first pass, and only when onlyFields is absent or names the
                // sub-table itself.
                if (parent != null && WidgetTypes.SUB_TABLE_DESIGN.compare(parent.get("type"))) {
                    String subTableModel = parent.getString("model");
                    // 关联翻译时跳过子表组合文本
                    if (!linkTranslated && oConvertUtils.isNotEmpty(subTableModel)
                            && (onlyFields == null || onlyFields.contains(subTableModel))) {
                        subTextComposeMap.computeIfAbsent(subTableModel, key -> new ArrayList<>())
                                .add(DesformWidget.parse(item));
                    }
                    return;
                }
                // Main-table composed text is filtered by its own model, not by a sub-table.
                if (onlyFields == null || onlyFields.contains(model)) {
                    textComposeList.add(DesformWidget.parse(item));
                }
            });
            if (textComposeList.isEmpty() && subTextComposeMap.isEmpty()) {
                return;
            }

            // 表达式引用字段组件缓存（同一组件可在多条表达式中复用）
            Map<String, DesformWidget> widgetMap = new HashMap<>();
            // Parsed widgets are cached per referenced model. A model with no widget maps to null,
            // which computeIfAbsent does not store, so such a model is looked up again each time.
            Function<String, DesformWidget> getWidget = refModel -> widgetMap.computeIfAbsent(refModel, m -> {
                JSONObject widgetJson = widgetJsonMap.get(m);
                return widgetJson == null ? null : DesformWidget.parse(widgetJson);
            });

            for (DesignFormData designFormData : desformDataList) {
                JSONObject desformData = designFormData == null ? null : designFormData.getDesformData();
                if (desformData == null) {
                    continue;
                }
                // 主表组合文本
                for (DesformWidget widget : textComposeList) {
                    translateComposeWidget(widget, desformData, getWidget, linkTranslated);
                }
                // 子表组合文本，引用值组合后直接写入每行子表数据，不生成 $[n] 临时字段
                for (Map.Entry<String, List<DesformWidget>> entry : subTextComposeMap.entrySet()) {
                    JSONArray subDataList = desformData.getJSONArray(entry.getKey());
                    if (subDataList == null) {
                        continue;
                    }
                    for (int i = 0; i < subDataList.size(); i++) {
                        JSONObject subData = subDataList.getJSONObject(i);
                        if (subData == null) {
                            continue;
                        }
                        for (DesformWidget widget : entry.getValue()) {
                            // Sub-table rows are composed from the row's own values, with
                            // linkTranslated false, so references to linked fields in rows never
                            // produce text.
                            translateComposeWidget(widget, subData, getWidget, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateTextComposeData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 组合文本组件翻译：表达式引用字段依次取值拼接，写入 model_dictText
     *
     * @param widget 组合文本组件
     * @param desformData 表单数据
     * @param getWidget 表达式引用字段组件查询
     * @param linkTranslated 关联字段是否获取字典
     */
    private void translateComposeWidget(DesformWidget widget, JSONObject desformData,
                                        Function<String, DesformWidget> getWidget, boolean linkTranslated) {
        DesformOptions options = widget.getOptions();
        // A widget without options or without an expression produces nothing.
        if (options == null || oConvertUtils.isEmpty(options.getExpression())) {
            return;
        }
        String model = widget.getModel();
        try {
            String text = renderExpression(options.getExpression(), desformData, getWidget, linkTranslated);
            // Only non-empty text is written. A null result (a reference not ready yet) or "" (all
            // references empty) leaves any earlier model_dictText as it was.
            if (oConvertUtils.isNotEmpty(text)) {
                desformData.put(model + "_dictText", text);
            }
        } catch (Exception e) {
            // Errors are logged per widget, so the other composed fields of the record still
            // render.
            log.error("[表单设计器] 组合文本翻译失败，model：{}", model, e);
        }
    }

    /**
     * 拼接表达式 $model$，结果保存在 model_dictText 中
     *
     * @param expression 表达式，如 $A$-$B$
     * @param desformData 表单数据
     * @param getWidget 表达式引用字段组件查询
     * @param linkTranslated 关联字段是否获取字典
     */
    private String renderExpression(String expression, JSONObject desformData,
                                    Function<String, DesformWidget> getWidget, boolean linkTranslated) {

        // Each match is one reference, and its first group is the referenced model.
        Matcher matcher = DesformConstants.EXPRESSION_REF_PATTERN.matcher(expression);
        StringBuilder result = new StringBuilder();

        // 全部引用字段均为空时,组合文本留空
        int refCount = 0;
        int emptyCount = 0;

        // References are replaced in order, and quoteReplacement keeps "$" or "\" inside a value
        // literal.
        while (matcher.find()) {
            String refModel = matcher.group(1);
            String refValue = resolveReference(refModel, desformData, getWidget, linkTranslated);

            // 关联字段且未进行关联翻译跳过
            if (refValue == null) {
                // One unresolved reference abandons the whole expression, so no partially composed
                // text is written.
                return null;
            }
            refCount ++;
            if (refValue.isEmpty()) {
                emptyCount ++;
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(refValue));
        }

        // Example: "$A$-$B$" with A = "x" and B = "" gives "x-", while both empty gives "" instead
        // of "-". An expression with no references is returned as written.
        if (refCount > 0 && refCount == emptyCount) {
            return "";
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 解析表达式中引用字段组件的取值。
     *
     * @param refModel 引用字段model
     * @param desformData 表单数据
     * @param getWidget 表达式引用字段组件查询
     * @param linkTranslated 关联字段是否获取字典
     * @return 取值；关联字段且未开启关联字段翻译时，返回 null
     */
    private String resolveReference(String refModel, JSONObject desformData,
                                    Function<String, DesformWidget> getWidget, boolean linkTranslated) {
        DesformWidget refWidget = getWidget.apply(refModel);
        WidgetTypes refType = refWidget == null ? null : refWidget.getType();
        String dictKey = refModel + "_dictText";
        Object value = desformData.get(refModel);
        Object dictText = desformData.get(dictKey);
        // Linked fields are resolved only in the second pass, when linkTranslated is true; in the
        // first pass they return null, which defers the whole expression.
        if (refType == WidgetTypes.LINK_FIELD || refType == WidgetTypes.LINK_RECORD) {
            // 关联字段取值依赖翻译结果，未进行关联翻译时本组合文本跳过
            if (!linkTranslated) {
                return null;
            }
            if (refType == WidgetTypes.LINK_RECORD) {
                // An empty linked-record value is final and resolves to "". A non-empty one waits
                // until the "_dictRecords" marker shows that its records were translated.
                if (isBlankValue(value)) {
                    return "";
                }
                // 存在 _dictRecords 表示关联记录翻译已完成
                if (!desformData.containsKey(refModel + "_dictRecords")) {
                    return null;
                }
                return oConvertUtils.isEmpty(dictText) ? "" : dictText.toString();
            }
            // 关联选择字段优先取关联翻译的 dictText
            if (oConvertUtils.isNotEmpty(dictText)) {
                return dictText.toString();
            }
            return isBlankValue(value) ? "" : valueToText(value);
        }
        // 组件存在但数据中既无值也无翻译值时，跳过本组合文本
        if (refWidget != null && !desformData.containsKey(refModel) && !desformData.containsKey(dictKey)) {
            return null;
        }
        // 优先取翻译值
        if (oConvertUtils.isNotEmpty(dictText)) {
            return dictText.toString();
        }
        if (isBlankValue(value)) {
            return "";
        }
        // Date references stored as numeric timestamps are formatted. Any other date value, or a
        // formatting failure, falls back to plain text.
        if (refType == WidgetTypes.DATE) {
            String dateText = formatTimestamp(refWidget, value);
            if (dateText != null) {
                return dateText;
            }
        }
        return valueToText(value);
    }

    /**
     * 日期组件 timestamp 且类型为 number 时，按 format 格式化
     *
     * @return 格式化结果；非时间戳或格式化失败返回 null
     */
    private String formatTimestamp(DesformWidget refWidget, Object value) {
        DesformOptions refOptions = refWidget.getOptions();
        // Applies only when the timestamp option is exactly TRUE and the value is a Number;
        // everything else returns null so the caller uses plain text.
        if (refOptions == null || !Boolean.TRUE.equals(refOptions.getTimestamp()) || !(value instanceof Number)) {
            return null;
        }
        // With no format configured, the pattern of DateUtils.date_sdf is used.
        String format = oConvertUtils.isEmpty(refOptions.getFormat())
                ? DateUtils.date_sdf.get().toPattern() : refOptions.getFormat();
        try {
            // DateFormat.format accepts a Number and treats it as epoch milliseconds.
            return DesformTranslHelper.buildDateFormat(format).format(value);
        } catch (Exception e) {
            log.warn("[表单设计器] 组合文本日期格式化失败，model：{}，value：{}", refWidget.getModel(), value, e);
            return null;
        }
    }

    private boolean isBlankValue(Object value) {
        // Blank means empty by oConvertUtils or an empty collection, so [] resolves to "" instead
        // of the text "[]".
        return oConvertUtils.isEmpty(value) || (value instanceof Collection && ((Collection<?>) value).isEmpty());
    }

    /**
     * 值转文本，集合按英文逗号拼接
     */
    private String valueToText(Object value) {
        // Collections are joined with commas and null elements are dropped, for example [a, null,
        // b] gives "a,b".
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream()
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .collect(Collectors.joining(","));
        }
        return value.toString();
    }

}
