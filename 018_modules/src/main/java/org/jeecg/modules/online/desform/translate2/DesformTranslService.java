/*
 * Turns stored form records into display text by walking the form design JSON, feeding each
 * widget's raw value to a WidgetTranslationCollector that sorts the values by widget kind, and
 * then resolving what was sorted. Every public entry point ends in
 * translateFormDataListWithConfig, which runs three passes in a fixed order. First a widget walk
 * over all records, including sub-table rows under "$[i].table[j].field" models. Then a per-record
 * loop that adds system columns and fills locally computed text, then a remote phase that
 * batch-queries dictionaries, users, departments and tables. The collector is the state every pass
 * shares, so it must be complete before later passes read its lists. Fetched dictionaries gather
 * in the returned JSONObject, while some text, such as linked-record labels, is written straight
 * into each record's own JSON.
 */
package org.jeecg.modules.online.desform.translate2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;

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

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.constant.ProvinceCityArea;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.util.DesformMongoUtils;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.dateformat.ImageDataHelper;
import org.jeecg.modules.online.desform.translate.util.TranslateUtils;
import org.jeecg.modules.online.desform.translate.model.TranslateConfig;
import org.jeecg.modules.online.desform.translate.model.TranslateItem;
import org.jeecg.modules.online.desform.translate.WidgetTranslationCollector;
import org.jeecg.modules.online.desform.translate.DesformTranslateService;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 在线表单：表单数据 字典翻译
 */
@Slf4j
@Component("desformTranslService")
public class DesformTranslService implements DesformTranslateService {
    
    
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;
    /**
     * Only used for Online report (cgreport) table-dictionary lookups in
     * translateTableDictDataCgreport.
     */
    @Lazy
    @Autowired
    IOnlineBaseExtApi onlineBaseExtApi;
    /**
     * Converts area codes from province/city/area widgets into text in translateAreaLinkageData.
     */
    @Lazy
    @Autowired
    private ProvinceCityArea provinceCityArea;
    /**
     * Loads linked-record titles by id, grouped per source form, in groupLinkRecordData.
     */
    @Lazy
    @Autowired
    private IDesignFormDataService dataService;
  
    
    /**
     * 翻译表单数据中的字典值（Select、Checkbox、Radio等控件）
     * @param designForm
     * @param desformData
     * @return
     */
    public JSONObject translateFormData(DesignForm designForm, DesignFormData desformData) {
        // Passes null rather than a new TranslateConfig. The settings actually used are whatever
        // the collector later returns from getTranslateConfig.
        return this.translateFormDataWithConfig(designForm, desformData, null);
    }

    /**
     * 翻译表单数据中的字典值（Select、Checkbox、Radio等控件），带配置参数
     * @param designForm 表单设计信息
     * @param desformData 表单数据
     * @param translConfig 翻译配置
     * @return JSONObject 翻译后的字典数据
     */
    public JSONObject translateFormDataWithConfig(DesignForm designForm, DesignFormData desformData, TranslateConfig translConfig) {
        // The single record is wrapped in a list so the list pipeline can be reused. The same
        // object is passed, so any text written into its JSON is visible to the caller.
        List desformDataList = new ArrayList();
        desformDataList.add(desformData);
        return translateFormDataListWithConfig(designForm, desformDataList, translConfig);
    }
    
    /**
     * 翻译表单数据中的字典值（Select、Checkbox、Radio等控件）
     * @param designForm
     * @param desformDataList
     * @return
     */
    public JSONObject translateFormDataList(DesignForm designForm, List<DesignFormData> desformDataList) {
        // A fresh TranslateConfig carries no field restriction, so every widget in the design is
        // considered.
        return this.translateFormDataListWithConfig(designForm, desformDataList, new TranslateConfig());
    }
    
    /**
     * Interface entry for a full translation; it is equivalent to translateFormDataList.
     */
    @Override
    public JSONObject translateData(DesignForm designForm, List<DesignFormData> dataList) {
        return translateFormDataList(designForm, dataList);
    }

    /**
     * Interface entry for a field-restricted translation; it delegates to
     * translateFormDataOnlyFields.
     */
    @Override
    public JSONObject translateFields(DesignForm designForm, List<DesignFormData> dataList, Set<String> fieldModels) {
        return translateFormDataOnlyFields(designForm, dataList, fieldModels);
    }

    /**
     * 只翻译指定字段
     *
     * @param designForm      表单设计
     * @param desformDataList 表单数据
     * @param onlyFieldModels 要翻译的字段 model 集合
     * @return JSONObject 翻译后的字典数据
     */
    public JSONObject translateFormDataOnlyFields(DesignForm designForm, List<DesignFormData> desformDataList, Set<String> onlyFieldModels) {
        // A null or empty set leaves hasOnlyFields false in the list method, so every field is
        // translated in that case.
        TranslateConfig config = new TranslateConfig();
        config.setOnlyFields(onlyFieldModels);
        return translateFormDataListWithConfig(designForm, desformDataList, config);
    }

    /**
     * 翻译表单数据中的字典值（Select、Checkbox、Radio等控件），带配置参数
     * @param designForm 表单设计信息
     * @param desformDataList 表单数据列表
     * @param translConfigArgs 翻译配置
     * @return JSONObject 翻译后的字典数据
     */
    public JSONObject translateFormDataListWithConfig(DesignForm designForm, List<DesignFormData> desformDataList, TranslateConfig translConfigArgs) {
        // Accumulates the dictionaries fetched in the remote phase and is also the return value.
        // Its keys include translate-item keys, "<dictCode>_dict", "sys_category" and the org-role
        // widget type.
        JSONObject transDictDataStorage = new JSONObject();
        // A null or empty list returns an empty object before the design JSON is parsed or any
        // service is called.
        if (CollectionUtils.isEmpty(desformDataList)) {
            return transDictDataStorage;
        }

        // 创建翻译项集合，传入配置参数
        WidgetTranslationCollector needTranslateItemsConfig = new WidgetTranslationCollector(translConfigArgs);
        // The config is read back from the collector instead of using translConfigArgs, because
        // the arguments may be null (see translateFormDataWithConfig).
        TranslateConfig translConfig = needTranslateItemsConfig.getTranslateConfig();
        Set<String> onlyFields = translConfig.getOnlyFields();
        // Computed once outside the widget walk, so the lambda below only tests a boolean and a
        // set.
        boolean hasOnlyFields = CollectionUtils.isNotEmpty(onlyFields);

        //表单设计json
        JSONObject desformDesignJson = JSON.parseObject(designForm.getDesformDesignJson());
        //所有字段
        JSONArray fieldList = desformDesignJson.getJSONArray("list");
        // Design parsing and the widget walk follow; failures there are not caught here and
        // propagate to the caller, unlike the per-kind translators below.
        log.debug("====================> 进入表单翻译，表单编码={}，表单名称={} ", designForm.getDesformCode(), designForm.getDesformName());

        //表单配置
        JSONObject config = desformDesignJson.getJSONObject("config");
        // The form-level config is handed to the collector before any widget value is passed in,
        // so it is in place for every translateWidget call.
        needTranslateItemsConfig.setFormConfig(config);

        // forEachWidget visits each widget together with its parent object; returning from the
        // callback only skips the current widget.
        DesformWidgetUtil.forEachWidget(fieldList, (type, item, parent) -> {
            DesformWidget widget = DesformWidget.parse(item);
            // The sub-table check comes before the only-fields filter, so sub-tables are
            // translated even when their model is not in onlyFields. The return keeps the
            // container itself from being treated as a value.
            if (widget.getType() == WidgetTypes.SUB_TABLE_DESIGN) {
                translateSubTable(item, desformDataList, needTranslateItemsConfig);
                return;
            }
            // Sub-table columns are also reached by this outer walk. They are skipped because
            // translateSubTable already fed them against row data; reading them from the main
            // record would use the wrong keys.
            if (parent != null && WidgetTypes.SUB_TABLE_DESIGN.compare(parent.get("type"))) {
                //子表字段，跳过
                return;
            }
            // 只翻译指定字段时，跳过不在集合中的字段
            if (hasOnlyFields && !onlyFields.contains(widget.getModel())) {
                return;
            }
            // Every top-level widget is fed once per record, so the collector gathers values from
            // all records before the per-record loop and remote phase start.
            for (DesignFormData desFormData : desformDataList) {
                JSONObject formDataJson = desFormData.getDesformData();
                translateWidgetValue(widget, formDataJson, needTranslateItemsConfig);
            }
        });

        //创建人
        DesformWidget createBy = DesformMongoUtils.getDefaultUserWidget("create_by");
        //创建日期
        DesformWidget createTime = DesformMongoUtils.getDefaultDateWidget("create_time");
        //更新人
        DesformWidget updateBy = DesformMongoUtils.getDefaultUserWidget("update_by");
        //更新日期
        DesformWidget updateTime = DesformMongoUtils.getDefaultDateWidget("update_time");
        //流程状态
        DesformWidget bpmStatus = DesformMongoUtils.getDefaultSelectWidget("bpm_status", "bpm_status");
        //所属部门
        DesformWidget sysOrgCode = DesformMongoUtils.getDefaultDepartWidget("sys_org_code");

        // 关联记录
        Map<String, List<JSONObject>> linkRecordDataMap = groupLinkRecordData(needTranslateItemsConfig.getLinkRecordList());

        // 数据循环
        for (int dataIdx = 0, size = desformDataList.size(); dataIdx < size; dataIdx++) {
            // dataIdx is the record's position in desformDataList, the same i that
            // translateSubTable writes into "$[i]." models. It is passed to every per-record fill
            // below.
            DesignFormData desformData = desformDataList.get(dataIdx);
            // Null records and records without JSON are skipped, but the index still advances, so
            // positions stay aligned with the list.
            if (desformData != null) {
                JSONObject desFormJson = desformData.getDesformData();
                if (desFormJson != null) {
                    // System columns are not in the design's widget list, so default widgets from
                    // DesformMongoUtils are fed to the collector here, per record, and are read by
                    // the remote phase after the loop.
                    String fieldVal = desFormJson.getString(createBy.getModel());
                    if (oConvertUtils.isNotEmpty(fieldVal)) {
                        //创建人
                        needTranslateItemsConfig.translateWidget(createBy, fieldVal);
                    }

                    // Create time goes through a default date widget, so the collector classifies
                    // it like a date field.
                    fieldVal = desFormJson.getString(createTime.getModel());
                    if (oConvertUtils.isNotEmpty(fieldVal)) {
                        //创建日期
                        needTranslateItemsConfig.translateWidget(createTime, fieldVal);
                    }

                    // Update-by is handled like create-by; an absent or empty value is never
                    // passed to the collector.
                    fieldVal = desFormJson.getString(updateBy.getModel());
                    if (oConvertUtils.isNotEmpty(fieldVal)) {
                        //更新人
                        needTranslateItemsConfig.translateWidget(updateBy, fieldVal);
                    }

                    // Update time is classified by the collector like create time.
                    fieldVal = desFormJson.getString(updateTime.getModel());
                    if (oConvertUtils.isNotEmpty(fieldVal)) {
                        //更新日期
                        needTranslateItemsConfig.translateWidget(updateTime, fieldVal);
                    }

                    // Workflow status goes through a default select widget built with "bpm_status"
                    // for both arguments.
                    fieldVal = desFormJson.getString(bpmStatus.getModel());
                    if (oConvertUtils.isNotEmpty(fieldVal)) {
                        //流程状态
                        needTranslateItemsConfig.translateWidget(bpmStatus, fieldVal);
                    }

                    // The owning department code is fed through a default department widget. The
                    // per-kind fills follow in a fixed order, ending with rich-text image
                    // handling.
                    fieldVal = desFormJson.getString(sysOrgCode.getModel());
                    if (oConvertUtils.isNotEmpty(fieldVal)) {
                        //所属部门
                        needTranslateItemsConfig.translateWidget(sysOrgCode, fieldVal);
                    }

                    // ------------------  各个组件，翻译实现 ---------------------//
                    // switch开关
                    this.translateSwitchData(needTranslateItemsConfig.getSwitchList(), desFormJson, dataIdx);

                    // 省市区
                    this.translateAreaLinkageData(needTranslateItemsConfig.getAreaLinkageList(), desFormJson, dataIdx);

                    // 选择部门带岗位
                    this.translateOrgRoleData(needTranslateItemsConfig, transDictDataStorage, desFormJson, dataIdx);

                    // 日期时间
                    this.translateDateData(needTranslateItemsConfig.getDateList(), desFormJson, dataIdx);

                    // 时间
                    this.translateTimeData(needTranslateItemsConfig.getTimeList(), desFormJson, dataIdx);

                    // 静态数据（Select、RadioGroup、CheckboxGroup）
                    this.translateStaticDictData(needTranslateItemsConfig, desFormJson, dataIdx);

                    // 定位
                    this.translateLocationData(needTranslateItemsConfig, desFormJson, dataIdx);

                    // 关联记录
                    this.translateLinkRecordData(linkRecordDataMap, desFormJson);

                    // 数值
                    this.translateNumberData(needTranslateItemsConfig.getNumberList(), desFormJson, dataIdx);
                    
                    // 文件上传
                    this.translateFileUploadData(needTranslateItemsConfig, desFormJson, dataIdx);

                    // OA 审批流审批意见
                    this.translateOaApprovalCommentsData(needTranslateItemsConfig.getOaApprovalCommentsData(), desFormJson, dataIdx);

                    // 处理富文本图片
                    ImageDataHelper.resolveImages(desFormJson);
                }
            }
        }

        // -------------------- 远程数据load ----------------------------- //
        // 数据字典
        this.translateDictData(needTranslateItemsConfig.getDictCodeDataList(), transDictDataStorage, desformDataList);

        // 用户、部门
        this.translateDepartAndUserData(needTranslateItemsConfig.getUserDepartList(), transDictDataStorage, desformDataList);

        // online报表字典
        this.translateTableDictDataCgreport(needTranslateItemsConfig.getTableDictList1(), transDictDataStorage, desformDataList);

        // 普通表字典
        this.translateTableDictDataDatabase(needTranslateItemsConfig.getTableDictList2(), transDictDataStorage, desformDataList);

        // 下拉树 -> 分类字典表
        this.translateCategoryTreeData(needTranslateItemsConfig.getSelectTreeList1(), transDictDataStorage, desformDataList);

        // 下拉树 -> 普通表
        this.translateTreeTableData(needTranslateItemsConfig.getSelectTreeList2(), transDictDataStorage, desformDataList);

        // 联动组件
        this.translateCategoryLinkageData(needTranslateItemsConfig.getCategoryLinkageList(), transDictDataStorage, desformDataList);

        // Every record has now been through the local fills and every remote lookup. The returned
        // object holds only the fetched dictionaries, while text produced for individual records
        // lives in the records passed in.
        return transDictDataStorage;
    }

    /**
     * 表单的【选择部门】【选择用户】，构建字典map
     *
     * @param translateItemList
     * @return Map<String, List < DictModel>>
     */
    public Map<String, List<DictModel>> buildUserDepartDictMap(List<TranslateItem> translateItemList) {
        // Splits items by widget type, then runs up to four batch queries: users by id and by
        // username, departments by id and by orgCode. The results are merged into one map keyed by
        // the TranslateUtils helpers. Items of any other type are ignored.
        Map<String, List<DictModel>> translateMap = new HashMap(10);
        // 用户
        List<TranslateItem> userTransDataList = new ArrayList<>();
        // 部门
        List<TranslateItem> departDataList = new ArrayList<>();

        // 区分用户和部门
        for (TranslateItem transItem : translateItemList) {
            // Only the type decides the group; the values carried by an item are read later by the
            // TranslateUtils helpers.
            WidgetTypes type = transItem.getType();
            if (type == WidgetTypes.SELECT_USER) {
                userTransDataList.add(transItem);
            } else if (type == WidgetTypes.SELECT_DEPART || type == WidgetTypes.SELECT_DEPART_POST) {
                // Department-with-post widgets use the same department lookups as plain department
                // selectors.
                departDataList.add(transItem);
            }
        }

        // With no user items, neither user query runs.
        if (!userTransDataList.isEmpty()) {
            // 用户处理
            List<JSONObject> userQueryList = new ArrayList<>();
            // 按ID查询用户
            String ids = TranslateUtils.joinCustomReturnValues(userTransDataList, "id");
            // An empty joined string means no item needs a lookup by id, so the remote call is
            // skipped.
            if (oConvertUtils.isNotEmpty(ids)) {
                // Results from the id and username queries go into one list that is matched
                // against all user items together.
                userQueryList.addAll(sysBaseApi.queryUsersByIds(ids));
            }

            // 按登录账号查询用户
            String keys = TranslateUtils.joinCustomReturnValues(userTransDataList, "username");
            if (oConvertUtils.isNotEmpty(keys)) {
                // Usernames are queried separately because a user widget may store login names
                // instead of ids.
                userQueryList.addAll(sysBaseApi.queryUsersByUsernames(keys));
            }

            // 填充用户字典map
            TranslateUtils.collectDictModelsByLabel(translateMap, userTransDataList, userQueryList, "realname");
        }

        // With no department items, neither department query runs.
        if (!departDataList.isEmpty()) {
            // 部门处理
            List<JSONObject> departQueryList = new ArrayList<>();
            // 按ID查询部门
            String ids = TranslateUtils.joinCustomReturnValues(departDataList, "id");
            // As with users, department lookups by id are skipped when the joined string is empty.
            if (oConvertUtils.isNotEmpty(ids)) {
                departQueryList.addAll(sysBaseApi.queryDepartsByIds(ids));
            }

            // 按orgCode查询部门
            String orgCodes = TranslateUtils.joinCustomReturnValues(departDataList, "orgCode");
            if (oConvertUtils.isNotEmpty(orgCodes)) {
                // Results of the orgCode query are added to the same list as the id query results.
                departQueryList.addAll(sysBaseApi.queryDepartsByOrgcodes(orgCodes));
            }

            // 填充部门字典map
            TranslateUtils.collectDictModels(translateMap, departDataList, departQueryList, data -> {
                // The label prefers the abbreviated department name and falls back to the full
                // name. A record with departNameAbbr empty and departName "Finance" yields
                // "Finance".
                String label = data.getString("departNameAbbr");
                if (oConvertUtils.isNotEmpty(label)) {
                    return label;
                } else {
                    return data.getString("departName");
                }
            });
        }
        // May be empty when no item is a user or department type, or when the queries return
        // nothing.
        return translateMap;
    }

    /**
     * 子表字段翻译
     *
     * @param subTable
     * @param desformDataList
     * @param allData
     */
    private void translateSubTable(JSONObject subTable, List<DesignFormData> desformDataList, WidgetTranslationCollector allData) {
        // Wrapping the sub-table in a one-element array makes forEachWidget walk only this
        // sub-table's subtree.
        JSONArray widgetList = new JSONArray();
        widgetList.add(subTable);
        // Each main record stores its rows as a JSON array under this key.
        String subTableModel = subTable.getString("model");
        DesformWidgetUtil.forEachWidget(widgetList, (type, item, parent) -> {
            // In this walk only the sub-table root has no parent, so skipping it leaves just the
            // columns.
            if (parent == null) {
                //跳过子表本身
                return;
            }
            // Parsed once per column and reused for every row of every record; its model is
            // changed per row and restored afterwards.
            DesformWidget widget = DesformWidget.parse(item);
            //需要同时遍历主表数据和子表数据
            for (int i = 0; i < desformDataList.size(); i++) {
                // Rows are reached through the main record, so records without JSON or without
                // rows under the sub-table key add nothing.
                DesignFormData designFormData = desformDataList.get(i);
                JSONObject mainData = designFormData.getDesformData();
                if (mainData == null) {
                    continue;
                }
                JSONArray subData = mainData.getJSONArray(subTableModel);
                // A missing or empty row array skips this record for the current column.
                if (subData == null || subData.isEmpty()) {
                    continue;
                }
                for (int j = 0; j < subData.size(); j++) {
                    // Each row is translated in its own JSON object, not in the main record.
                    JSONObject subDataObj = subData.getJSONObject(j);
                    //临时修改当前widget的model
                    String oldModel = widget.getModel();
                    // Example: record 0, sub-table "sub_table_123", row 2, field "input_1" gives
                    // "$[0].sub_table_123[2].input_1". translateWidgetValue reads the row value
                    // through the last segment, while the collector receives the full path as the
                    // model.
                    String newModel = "$[" + i + "]." + subTableModel + "[" + j + "]." + oldModel;
                    // The original model must be put back before the next row. Otherwise the next
                    // path would be built from an already prefixed model.
                    widget.setModel(newModel);
                    //翻译
                    translateWidgetValue(widget, subDataObj, allData);
                    //恢复model
                    widget.setModel(oldModel);
                }
            }
        });
    }

    /**
     * 处理组件具体数据
     *
     * @param widget
     * @param desformData
     * @param allData
     */
    private void translateWidgetValue(DesformWidget widget, JSONObject desformData, WidgetTranslationCollector allData) {
        // A row or record without JSON contributes nothing.
        if (desformData == null) {
            return;
        }
        
        // 组件字段
        String model = widget.getModel();
        // 如果是数组类型的model（$[0].sub_table_123[0].user_input_123_323m0l100hs ），则取最后的字段
        Matcher matcher = DesformConstants.ARRAY_FIELD_PATTERN.matcher(model);
        // When the model matches the array-path pattern, the last capture group is used as the key
        // into the object. Plain top-level models are used unchanged.
        if (matcher.matches()) {
            model = matcher.group(matcher.groupCount());
        }

        // 当前控件的值
        Object modelDataObj = desformData.get(model);
        // 参数判空
        if (modelDataObj == null) {
            // A missing key means no value, so the collector is not called.
            return;
        }

        String modelData;
        
        // fastjson arrays are Lists, so multi-value widgets arrive here. ["a","b"] becomes "a,b".
        if (modelDataObj instanceof List) {
            try {
                // An empty array joins to "", which the emptiness check below discards.
                modelData = String.join(",", desformData.getJSONArray(model).toJavaList(String.class));
            } catch (Exception e) {
                // If the elements cannot be converted to strings, the array's JSON text, such as
                // "[{...}]", is used instead.
                modelData = desformData.getJSONArray(model).toJSONString();
            }
        } else {
            // Scalars are read as strings, so a number 5 becomes "5".
            modelData = desformData.getString(model);
        }
        
        // Empty strings are not collected, whether stored that way or produced by joining an empty
        // list.
        if (oConvertUtils.isEmpty(modelData)) {
            return;
        }

        // The collector receives the widget (with its sub-table path when called from
        // translateSubTable) and the flattened string.
        allData.translateWidget(widget, modelData);
    }

    /**
     * 关联记录
     * @param translateItemList
     * @return
     */
    private Map<String, List<JSONObject>> groupLinkRecordData(List<TranslateItem> translateItemList) {
        // Returns widget model -> records fetched from the linked forms. It is built once, before
        // the per-record loop, so each linked source is queried once for all records.
        Map<String, List<JSONObject>> dataMap = new HashMap<>();
        // No linked-record widgets means an empty map, and translateLinkRecordData does nothing.
        if (CollectionUtils.isEmpty(translateItemList)) {
            return dataMap;
        }

        // dataIdMap collects the union of ids per source code; translMap keeps one item per source
        // code.
        Map<String, Set<String>> dataIdMap = new HashMap<>();
        Map<String, TranslateItem> translMap = new HashMap<>();

        // 生成 idMap 数据
        try {
            for (TranslateItem data : translateItemList) {
                // The source code names the linked form and is the grouping key for both maps.
                String sourceCode = data.getOptions().getSourceCode();
                if (!dataIdMap.containsKey(sourceCode)) {
                    dataIdMap.put(sourceCode, new HashSet<>());
                }
                // Ids from all items sharing a source are merged, and the HashSet drops
                // duplicates. Items with ids [1,2] and [2,3] on one source give one query for
                // 1,2,3.
                dataIdMap.get(sourceCode).addAll(data.getDataList());
                // A later item with the same source code replaces the earlier one. The model and
                // title field used below therefore come from the last such item.
                translMap.put(sourceCode, data);
            }
            for (String sourceCode : dataIdMap.keySet()) {
                Set<String> dataSet = dataIdMap.get(sourceCode);
                // Sources whose items carried no ids are not queried.
                if (dataSet.isEmpty()) {
                    continue;
                }

                String model = translMap.get(sourceCode).getModel();
                // The title field tells listFieldById which column of the linked form holds the
                // display text.
                String titleField = translMap.get(sourceCode).getOptions().getTitleField();
                // 关联记录数据
                List<JSONObject> dataList = dataService.listFieldById(sourceCode, String.join(",", dataSet), titleField, null);
                // Several sources mapped to the same model append to one list instead of replacing
                // it.
                if (!dataMap.containsKey(model)) {
                    dataMap.put(model, new ArrayList<>());
                }
                dataMap.get(model).addAll(dataList);
            }
        } catch (Exception e) {
            // On any failure the error is logged and whatever was grouped so far is returned, so
            // translation continues without the missing titles.
            log.error("[表单设计器] translateLinkRecordDataBefore error：{}", e.getMessage(), e);
        }
        // The map is always returned, never null.
        return dataMap;
    }

    /**
     * switch开关
     *
     * @param translateItemList
     * @param desformData
     * @param dataIdx
     */
    private void translateSwitchData(List<TranslateItem> translateItemList, JSONObject desformData, int dataIdx) {
        // Failures are logged and swallowed, so a bad switch config does not stop the other
        // translators for this record.
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            for (TranslateItem widget : translateItemList) {
                String model = widget.getModel();
                String activeValue;
                // With no configured active value "Y" is assumed, and "N" for the inactive value.
                if (oConvertUtils.isNotEmpty(widget.getOptions().getActiveValue())) {
                    activeValue = widget.getOptions().getActiveValue();
                } else {
                    activeValue = "Y";
                }

                String inactiveValue;
                if (oConvertUtils.isNotEmpty(widget.getOptions().getInactiveValue())) {
                    inactiveValue = widget.getOptions().getInactiveValue();
                } else {
                    inactiveValue = "N";
                }

                // Values equal to the active value become "是" and values equal to the inactive
                // value become "否". Anything else maps to null.
                TranslateUtils.fillDictFields(desformData, dataIdx, model, modelData -> {
                    // The comparison is String.equals against the raw stored object. A stored
                    // Boolean true never equals "Y", and a number 1 never equals "1".
                    if (activeValue.equals(modelData)) {
                        return "是";
                    } else if (inactiveValue.equals(modelData)) {
                        return "否";
                    } else {
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateDictData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 省市区
     *
     * @param translateItemList
     * @param desformData
     * @param dataIdx
     */
    private void translateAreaLinkageData(List<TranslateItem> translateItemList, JSONObject desformData, int dataIdx) {
        // Runs per record, converting stored area codes to text with ProvinceCityArea.
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            for (TranslateItem widget : translateItemList) {
                String model = widget.getModel();
                // The callback receives each stored value for the model and returns its text.
                TranslateUtils.fillDictFields(desformData, dataIdx, model, modelData -> {
                    String val = modelData.toString();
                    // 如果是模糊查询时，去掉模糊查询标识
                    if (val.startsWith("LIKE_")) {
                        // A value like "LIKE_x_123" splits into three parts and "123" is looked
                        // up. Values with more or fewer underscores are passed on whole.
                        String[] valArr = val.split("_");
                        if (valArr.length == 3) {
                            val = valArr[2];
                        }
                    }
                    // getText turns the code into its text form; the helper decides what is
                    // written.
                    return provinceCityArea.getText(val);
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateAreaLinkageData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 选择部门带岗位
     *
     * @param translateItemCollection
     * @param transDictDataStorage
     * @param desformData
     * @param dataIdx
     */
    private void translateOrgRoleData(WidgetTranslationCollector translateItemCollection, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        // Unlike the list-based translators, the org-role widgets are gathered into a single
        // TranslateItem holding a value map.
        try {
            TranslateItem orgRoleData = translateItemCollection.getOrgRoleData();
            // 为空的话，直接返回
            if (orgRoleData == null || orgRoleData.getDataMap() == null || orgRoleData.getDataMap().isEmpty()) {
                // Without collected values there is nothing to translate and no remote call is
                // made.
                return;
            }
            // 数据字典的岗位数据
            JSONArray dictValArray = transDictDataStorage.getJSONArray(WidgetTypes.ORG_ROLE.getType());
            // The role dictionary is cached in transDictDataStorage under the org-role type. It is
            // fetched on the first record that needs it and reused for later records, because this
            // method runs once per record.
            if (dictValArray == null || dictValArray.isEmpty()) {
                // The widget walk has already fed every record, so the joined codes cover all
                // records and one query serves them all.
                List<DictModel> dictModels = sysBaseApi.queryRoleDictByCode(orgRoleData.getDataListJoin());
                if (dictModels == null || dictModels.isEmpty()) {
                    // An empty result leaves nothing cached, so the query is repeated for the next
                    // record.
                    return;
                } else {
                    // The list is stored and then read back through getJSONArray, so dictValArray
                    // has the JSONArray type used on the cached path.
                    transDictDataStorage.put(WidgetTypes.ORG_ROLE.getType(), dictModels);
                    dictValArray = transDictDataStorage.getJSONArray(WidgetTypes.ORG_ROLE.getType());
                }
            }
            // Matches this record's values in the data map against the role dictionary.
            TranslateUtils.fillDictsFromMap(orgRoleData.getDataMap(), dictValArray, desformData, dataIdx);
        } catch (Exception e) {
            // Errors are logged and swallowed per record.
            log.error("[表单设计器] translateOrgRoleData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 日期时间选择器
     *
     * @param translateItemList
     * @param desformData
     * @param dataIdx
     */
    private void translateDateData(List<TranslateItem> translateItemList, JSONObject desformData, int dataIdx) {
        // Formats date widgets per record; each item is handled independently inside one try.
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            for (TranslateItem data : translateItemList) {
                String model = data.getModel();
                // Items without options are skipped, since the format and range type both come
                // from options.
                if (data.getOptions() == null) {
                    continue;
                }
                String format = data.getOptions().getFormat();
                // OA leave-date widgets are translated even without a format, which leaves the
                // SimpleDateFormat null.
                boolean isLeaveDate = (data.getType() == WidgetTypes.OA_LEAVE_DATE_SELECT);
                if (oConvertUtils.isNotEmpty(format) || isLeaveDate) {
                    SimpleDateFormat sdf = oConvertUtils.isNotEmpty(format) ? ImageDataHelper.createDateFormat(format) : null;
                    //支持 模式开始结束时间渲染
                    Object dateType = data.getOptions().getType();
                    // Range types (type text containing "range") join values with " ~ ", others
                    // with ",". [a, b] becomes "a ~ b" for a range and "a,b" otherwise.
                    String delimiter = dateType != null && dateType.toString().contains("range") ? " ~ " : ",";
                    // 单位
                    String unitValue = ImageDataHelper.formatValueText(ImageDataHelper.getSiblingValue(desformData, model, "_unitValue"));
                    // Strings keep their stored text; lists and other values are formatted via
                    // formatDateValue.
                    TranslateUtils.fillDictFields(desformData, dataIdx, model, modelData -> {
                        // A string value "3" with unit "days" becomes "3 days". Without a unit the
                        // string is returned as stored.
                        if (modelData instanceof String) {
                            if (oConvertUtils.isNotEmpty(unitValue)) {
                                return modelData + " " + unitValue;
                            }
                            return (String) modelData;
                        } else if (modelData instanceof List) {
                            // Each list element is formatted separately, then joined with the
                            // delimiter chosen above.
                            JSONArray listData = (JSONArray) modelData;
                            List<String> result = new ArrayList<>();
                            for (Object val : listData) {
                                result.add(ImageDataHelper.formatDateValue(sdf, val, format));
                            }
                            String text = String.join(delimiter, result);
                            if (oConvertUtils.isNotEmpty(unitValue)) {
                                text += " " + unitValue;
                            }
                            return text;
                        } else {
                            // Non-string scalars, such as stored timestamps, are formatted with
                            // the same helper as list elements.
                            String formatted = ImageDataHelper.formatDateValue(sdf, modelData, format);
                            if (oConvertUtils.isNotEmpty(unitValue)) {
                                formatted += " " + unitValue;
                            }
                            return formatted;
                        }
                    });
                }
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateDateData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 时间选择器
     *
     * @param translateItemList
     * @param desformData
     * @param dataIdx
     */
    private void translateTimeData(List<TranslateItem> translateItemList, JSONObject desformData, int dataIdx) {
        // Only time ranges get text here.
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            for (TranslateItem data : translateItemList) {
                String model = data.getModel();
                // A list ["08:00","09:00"] becomes "08:00 ~ 09:00". Single values map to null.
                TranslateUtils.fillDictFields(desformData, dataIdx, model, modelData -> {
                    if (modelData instanceof List) {
                        // Elements are converted to strings before joining.
                        List listData = ((JSONArray) modelData).toJavaList(String.class);
                        return String.join(" ~ ", listData);
                    }
                    return null;
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateTimeData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 静态数据（Select、RadioGroup、CheckboxGroup）
     *
     * @param translateItemCollection
     * @param desformData
     * @param dataIdx
     */
    private void translateStaticDictData(WidgetTranslationCollector translateItemCollection, JSONObject desformData, int dataIdx) {
        // Static options come from the design itself, so no remote call is needed.
        try {
            // 组件所有字典数据
            Map<String, JSONArray> dataMap = translateItemCollection.getStaticDictDataMap();
            // No static widgets means an empty map and an immediate return.
            if (CollectionUtils.isEmpty(dataMap)) {
                return;
            }
            for (Map.Entry<String, JSONArray> entry : dataMap.entrySet()) {
                String model = entry.getKey();
                // The options array belongs to this model only, so lookups never mix values from
                // different widgets.
                JSONArray dictArray = entry.getValue();
                // Two lookups over the same options array are passed to fillDictText in this
                // order: getDictLabel and getDictText.
                Function<Object, String> getValue = modelData -> DesformWidgetUtil.getDictLabel(dictArray, modelData);
                Function<Object, String> getColor = modelData -> DesformWidgetUtil.getDictText(dictArray, modelData);
                TranslateUtils.fillDictText(desformData, dataIdx, model, getValue, getColor);
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateStaticDictData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 定位
     *
     * @param translateItemCollection
     * @param desformData
     * @param dataIdx
     */
    private void translateLocationData(WidgetTranslationCollector translateItemCollection, JSONObject desformData, int dataIdx) {
        // Location values are stored as objects; their "title" becomes the text.
        try {
            // 定位字段
            Set<String> modelSet = translateItemCollection.getLocationModelSet();
            // A location object without "title" yields null text.
            Function<JSONObject, String> getValue = modelData -> modelData.getString("title");
            for (String model : modelSet) {
                // The JSONObject class tells the helper to read values as objects. No second
                // lookup is given, hence null.
                TranslateUtils.fillDictValues(desformData, dataIdx, model, getValue, null, JSONObject.class);
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateLocationData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 关联记录
     *
     * @param linkRecordDataMap
     * @param desformData
     */
    private void translateLinkRecordData(Map<String, List<JSONObject>> linkRecordDataMap, JSONObject desformData) {
        // Unlike most translators this takes no index and writes "<model>_dictText" straight into
        // the record.
        try {
            // An empty map, as groupLinkRecordData returns with no linked widgets or on failure,
            // leaves the record untouched.
            if (linkRecordDataMap == null || linkRecordDataMap.isEmpty()) {
                return;
            }
            for (String model : linkRecordDataMap.keySet()) {
                List<JSONObject> dataList = linkRecordDataMap.get(model);
                if (dataList == null || dataList.isEmpty()) {
                    continue;
                }
                // The record must hold the linked ids as a JSON array under the model key;
                // otherwise the model is skipped.
                JSONArray values = desformData.getJSONArray(model);
                if (values == null || values.isEmpty()) {
                    continue;
                }
                // Each stored id is mapped to display text or to "", which the filter below
                // removes.
                List<String> dictList = values.stream().map(item -> {
                    String id = item.toString();
                    // A linear search finds the first fetched record whose "id" equals the stored
                    // id.
                    Optional<JSONObject> optional = dataList.stream().filter(data -> data.getString("id").equals(id)).findFirst();
                    if (optional.isPresent()) {
                        JSONObject data = optional.get();
                        // The first key other than "id" is taken as the title field. If there are
                        // several, which one is picked depends on the object's key order.
                        Optional<String> optional1 = data.keySet().stream().filter(key -> !"id".equals(key)).findFirst();
                        if (optional1.isPresent()) {
                            String field = optional1.get();
                            // Text already translated into "<field>_dictText" wins over the raw
                            // field value.
                            String fieldDict = field + "_dictText";
                            String value = data.getString(fieldDict);
                            if (oConvertUtils.isNotEmpty(value)) {
                                return value;
                            } else {
                                return data.getString(field);
                            }
                        }
                    }
                    // Ids without a fetched record give "". With ids [a,b,c] where only a and c
                    // are found, the result is "A,C".
                    return "";
                }).filter(oConvertUtils::isNotEmpty).collect(Collectors.toList());
                // Found texts are joined by commas in the order of the stored ids.
                String dictValue = String.join(",", dictList);
                if (oConvertUtils.isNotEmpty(dictValue)) {
                    // Written only when at least one text was found, so existing content under the
                    // key is left alone otherwise.
                    desformData.put(model + "_dictText", dictValue);
                }
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateSelectTreeDataTable error：{}", e.getMessage(), e);
        }
    }

    /**
     * 数值
     *
     * @param translateItemList
     * @param desformData
     * @param dataIdx
     */
    private void translateNumberData(List<TranslateItem> translateItemList, JSONObject desformData, int dataIdx) {
        // Adds a unit or percent sign to numbers per record; the number itself is not reformatted.
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            for (TranslateItem widget : translateItemList) {
                String model = widget.getModel();
                // Percent display, unit position and unit text all come from the widget options.
                DesformOptions options = widget.getOptions();
                // 百分比
                boolean showPercent = options.getShowPercent();
                // 单位位置
                String unitPosition = options.getUnitPosition();
                // 单位文字
                String unitText = options.getUnitText();
                // Percent display overrides the configured unit: 12.5 becomes "12.5%".
                if (showPercent) {
                    unitPosition = "suffix";
                    unitText = "%";
                }
                // Copied into final locals so the lambda can capture them.
                String finalPosition = unitPosition;
                String finalText = unitText;
                // An empty configured unit means the unit is stored per record in the sibling
                // "_unit" value.
                boolean unitFromData = oConvertUtils.isEmpty(finalText);
                // The callback receives the stored number and returns it with its unit.
                TranslateUtils.fillDictFields(desformData, dataIdx, model, modelData -> {
                    String unit = finalText;
                    // 如果单位是动态的，单位值存储在 desformData._unit 中
                    if (unitFromData) {
                        // The dynamic unit is read inside the callback, from this record's data.
                        unit = ImageDataHelper.getSiblingValue(desformData, model, "_unit");
                    }
                    if (oConvertUtils.isNotEmpty(unit)) {
                        // "prefix" places the unit first: unit "$" and 100 give "$100". Any other
                        // position, including none, places it after the number.
                        if ("prefix".equals(finalPosition)) {
                            return unit + modelData;
                        } else {
                            return modelData + unit;
                        }
                    }
                    // Without a unit the value gets null text.
                    return null;
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateNumberData error：{}", e.getMessage(), e);
        }
    }
    
    /**
     * 文件上传
     *
     * @param items
     * @param desformData
     * @param dataIdx
     */
    private void translateFileUploadData(WidgetTranslationCollector items, JSONObject desformData, int dataIdx) {
        // Runs only when upload widgets exist and the config's onlyName flag is set.
        try {
            // The list comes from the collector; the flag comes from the same collector's config.
            List<TranslateItem> translateItemList = items.getFileUploadList();
            // 未使用组件时停止操作
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            TranslateConfig.FileUpload fileUploadConfig = items.getTranslateConfig().getFileUpload();
            // With onlyName off, upload values are not translated at all.
            if (!fileUploadConfig.isOnlyName()) {
                // 配置禁用时停止操作
                return;
            }
            // 这里只需要获取字段名
            for (TranslateItem widget : translateItemList) {
                String model = widget.getModel();
                // formatValueText is applied directly to each stored value.
                TranslateUtils.fillDictFields(desformData, dataIdx, model, ImageDataHelper::formatValueText);
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateFileUploadData error：{}", e.getMessage(), e);
        }
    }

    /**
     * OA 审批流审批意见
     *
     * @param translateItemList
     * @param desformData
     * @param dataIdx
     */
    private void translateOaApprovalCommentsData(List<TranslateItem> translateItemList, JSONObject desformData, int dataIdx) {
        // Flattens approval comments into one text block per widget.
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            for (TranslateItem widget : translateItemList) {
                String model = widget.getModel();
                // The callback receives the stored comment data for the model.
                TranslateUtils.fillDictFields(desformData, dataIdx, model, modelData -> {
                    // Each element must be an array of [name, date, comment]. ["A","d","ok"]
                    // becomes "ok -- A（d）", and entries are joined by newlines.
                    if (modelData instanceof JSONArray arrayData) {
                        List<String> list = new ArrayList<>();
                        for (int i = 0; i < arrayData.size(); i++) {
                            JSONArray data = arrayData.getJSONArray(i);
                            String name = data.getString(0);
                            String dateStr = data.getString(1);
                            String comment = data.getString(2);
                            // 格式为：备注 -- 姓名（日期）
                            list.add(String.format("%s -- %s（%s）", comment, name, dateStr));
                        }
                        return String.join("\n", list);
                    }
                    // Non-array values pass through as strings; empty ones become "".
                    return oConvertUtils.isEmpty(modelData) ? "" : modelData.toString();
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateOaApprovalCommentsData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 字典查询：Select、Checkbox、Radio
     *
     * @param translateItemList
     * @param transDictDataStorage
     * @param desformDataList
     */
    private void translateDictData(List<TranslateItem> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        // Runs once for all records, after the per-record loop.
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            log.debug(">>>>> 翻译【数据字典】组件（Select、Checkbox、Radio），translateItemList size = {}", translateItemList.size());

            // Duplicate codes are removed so one batch call covers every data-dictionary widget.
            List<String> dictCodeList = translateItemList.stream().map(TranslateItem::getDictCode).distinct().collect(Collectors.toList());
            // The result maps dictionary code -> dictionary items.
            Map<String, List<DictModel>> map = sysBaseApi.getManyDictItems(dictCodeList);

            // Items whose code is missing from the result are skipped and get no dictionary in the
            // storage.
            for (TranslateItem data : translateItemList) {
                String dictCode = data.getDictCode();
                List<DictModel> dictModels = map.get(dictCode);
                if (dictModels != null) {
                    // Each dictionary is stored twice: once under "<dictCode>_dict" and once under
                    // the item key that TranslateUtils.fillDictsForWidgets uses.
                    transDictDataStorage.put(dictCode+"_dict", map.get(dictCode));
                    transDictDataStorage.put(data.getKey(), map.get(dictCode));
                }
            }

            // 翻译数据：将dataList集合的数据替换成dictText的值
            TranslateUtils.fillDictsForWidgets(translateItemList, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            // A failure here leaves data-dictionary values untranslated but lets the later lookups
            // run.
            log.error("[表单设计器] translateDictData error：{}", e.getMessage(), e);
        }
    }

    /**
     * 用户、部门
     *
     * @param translateItemList
     * @param transDictDataStorage
     * @param desformDataList
     */
    private void translateDepartAndUserData(List<TranslateItem> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        // Users and departments are resolved together through buildUserDepartDictMap.
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            log.debug(">>>>> 翻译【用户、部门】组件，translateItemList size = {}", translateItemList.size());

            // The map holds user and department dictionaries keyed for the items.
            Map<String, List<DictModel>> result = buildUserDepartDictMap(translateItemList);
            for (String mapKey : result.keySet()) {
                // Merged rather than put, so entries already in the storage under the same key are
                // kept alongside the new ones.
                DesformWidgetUtil.mergeDictList(mapKey, result.get(mapKey), transDictDataStorage);
            }
            // 翻译数据：将dataList集合的数据替换成dictText的值
            TranslateUtils.fillDictsForWidgets(translateItemList, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateDepartAndUserData error：{}", e.getMessage(), e);
        }
    }

    /**
     * online报表字典查询
     *
     * @param translateItemList
     * @param transDictDataStorage
     * @param desformDataList
     */
    private void translateTableDictDataCgreport(List<TranslateItem> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        // Issues one remote call per item, for Online report dictionaries.
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            log.info(">>>>> 翻译表字典，下拉搜索：Online报表（cgreport），translateItemList size={}", translateItemList.size());
            
            for (TranslateItem data : translateItemList) {
                // The code must be "table,text,code", for example "rpt,name,id". Fewer than three
                // parts throws, which skips all remaining items and the final fill.
                String[] arr = data.getDictCode().split(",");
                String dictTable = arr[0];
                String dictText = arr[1];
                String dictCode = arr[2];
                // Only the values collected for this item are looked up, passed as a joined
                // string.
                List<DictModel> result = onlineBaseExtApi.cgreportGetDataPackage(dictTable, dictText, dictCode, data.getDataListJoin());
                // Merged under the item key that fillDictsForWidgets reads.
                DesformWidgetUtil.mergeDictList(data.getKey(), result, transDictDataStorage);
            }
            // 翻译数据：将dataList集合的数据替换成dictText的值
            TranslateUtils.fillDictsForWidgets(translateItemList, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateTableDictDataCgreport error：{}", e.getMessage(), e);
        }
    }

    /**
     * 普通表字典查询
     *
     * @param translateItemList
     * @param transDictDataStorage
     * @param desformDataList
     */
    private void translateTableDictDataDatabase(List<TranslateItem> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        // Like the report variant, this uses one call per item, with the item's joined values as
        // the keyword.
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            log.info(">>>>> 翻译表字典，下拉搜索：数据库表（database），translateItemList size={}", translateItemList.size());
            
            for (TranslateItem data : translateItemList) {
                // The two trailing arguments are passed as null.
                List<DictModel> result = sysBaseApi.loadDictItemByKeyword(data.getDictCode(), data.getDataListJoin(), null, null);
                // Results accumulate under the item key.
                DesformWidgetUtil.mergeDictList(data.getKey(), result, transDictDataStorage);
            }
            
            // 翻译数据：将dataList集合的数据替换成dictText的值
            TranslateUtils.fillDictsForWidgets(translateItemList, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateTableDictDataDatabase error：{}", e.getMessage(), e);
        }
    }

    /**
     * 下拉树 -> 分类字典表
     *
     * @param translateItemList
     * @param transDictDataStorage
     * @param desformDataList
     */
    private void translateCategoryTreeData(List<TranslateItem> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        // Category trees share a single "sys_category" dictionary across all items.
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            log.info(">>>>> 翻译【下拉树】组件（分类字典表），translateItemList size={}", translateItemList.size());

            // Values from all items are concatenated in order, duplicates included, so positions
            // line up with the batch result.
            List<String> allDataList = new ArrayList<>();
            for (TranslateItem item : translateItemList) {
                allDataList.addAll(item.getDataList());
            }
            // No values means no remote call.
            if (CollectionUtils.isEmpty(allDataList)) {
                return;
            }
            
            // The result is read by position: element i is the text for allDataList element i. A
            // shorter result throws and is logged, so no fill runs.
            List<String> result = sysBaseApi.loadCategoryDictItem(String.join(",", allDataList));
            
            // load分类字典缓存
            String key = "sys_category";
            // Starts from the category dictionary already in the storage, so entries from earlier
            // calls are kept.
            List<DictModel> dictList = DesformWidgetUtil.getDictList(key, transDictDataStorage);

            // 按顺序存入字典项中
            for (int i = 0; i < allDataList.size(); i++) {
                // addDistinctDict is used to add each value/text pair, so a value repeated across
                // items is added only once.
                DesformWidgetUtil.addDistinctDict(dictList, new DictModel(allDataList.get(i), result.get(i)));
            }
            // Written back under "sys_category" for the fill that follows.
            transDictDataStorage.put(key, dictList);
            
            // 翻译数据：将dataList集合的数据替换成dictText的值
            TranslateUtils.fillDictsForWidgets(translateItemList, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateSelectTreeDataCategory error：{}", e.getMessage(), e);
        }
    }

    /**
     * 下拉树 -> 普通表
     *
     * @param translateItemList
     * @param transDictDataStorage
     * @param desformDataList
     */
    private void translateTreeTableData(List<TranslateItem> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        // Works like the category variant, but with one query and one dictionary per item key.
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            log.info(">>>>>>>>>>>>>>>>>>翻译【下拉树】组件（数据库表），translateItemList size ={}", translateItemList.size());
            for (TranslateItem item : translateItemList) {
                String dictCode = item.getDictCode();
                List<String> dataList = item.getDataList();
                // Texts are paired with dataList by position, as in the category variant.
                List<String> result = sysBaseApi.loadDictItem(dictCode, item.getDataListJoin());

                // load 字典缓存
                List<DictModel> dictList = DesformWidgetUtil.getDictList(item.getKey(), transDictDataStorage);

                // 按顺序存入字典项中
                for (int i = 0; i < dataList.size(); i++) {
                    // Pairs value i with text i; addDistinctDict is used for every pair.
                    DesformWidgetUtil.addDistinctDict(dictList, new DictModel(dataList.get(i), result.get(i)));
                }
                // Stored under the item key that fillDictsForWidgets reads.
                transDictDataStorage.put(item.getKey(), dictList);
            }
            // 翻译数据：将dataList集合的数据替换成dictText的值
            TranslateUtils.fillDictsForWidgets(translateItemList, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateSelectTreeDataTable error：{}", e.getMessage(), e);
        }
    }

    /**
     * 联动组件
     *
     * @param translateItemList
     * @param transDictDataStorage
     * @param desformDataList
     */
    private void translateCategoryLinkageData(List<TranslateItem> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        // Builds dictionaries like translateTreeTableData, but the final write uses
        // ImageDataHelper.applyLinkageTranslatedValues.
        try {
            if (CollectionUtils.isEmpty(translateItemList)) {
                return;
            }
            // Runs after the other remote translators, so it is the last step of the remote phase.
            log.info(">>>>> 翻译【联动组件】，translateItemList size={}", translateItemList.size());
            for (TranslateItem item : translateItemList) {
                List<String> dataList = item.getDataList();
                // One query per item, with the results paired with its dataList by position.
                List<String> result = sysBaseApi.loadDictItem(item.getDictCode(), item.getDataListJoin());

                // load 字典缓存
                List<DictModel> dictList = DesformWidgetUtil.getDictList(item.getKey(), transDictDataStorage);

                // 按顺序存入字典项中
                for (int i = 0; i < dataList.size(); i++) {
                    // A result shorter than dataList throws and is logged, which skips the final
                    // write for every item.
                    DesformWidgetUtil.addDistinctDict(dictList, new DictModel(dataList.get(i), result.get(i)));
                }
                // Stored under the item key before the linkage values are applied to all records.
                transDictDataStorage.put(item.getKey(), dictList);
            }

            // 翻译数据：将dataList集合的数据替换成dictText的值
            ImageDataHelper.applyLinkageTranslatedValues(translateItemList, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateCategoryLinkageData error：{}", e.getMessage(), e);
        }
    }
}
