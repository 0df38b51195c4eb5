package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtil;
import org.bson.Document;
import org.jeecg.common.constant.ProvinceCityArea;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.service.IDataMongoCurdService;
import org.jeecg.modules.online.desform.mongo.util.DesformMongoUtils;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.transl.TranslateItem;
import org.jeecg.modules.online.desform.vo.transl.TranslateItemCollection;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Primary
@Service("designFormDataMongoServiceImpl")
public class DesignFormDataMongoServiceImpl implements IDesignFormDataService {
    private static final Logger log = LoggerFactory.getLogger(DesignFormDataMongoServiceImpl.class);
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;
    @Autowired
    @Lazy
    IOnlineBaseExtApi onlineBaseExtApi;
    @Lazy
    @Autowired
    private ProvinceCityArea provinceCityArea;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    IDataMongoCurdService dataMongoCurdService;

    @Override
    public boolean removeBatchByIds(String desformCode, List<String> idList) {
        // An unknown form code throws before anything is read or deleted.
        DesignForm designForm = getDesignFormByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
        }
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(designList);
        // Only ids that exist in the collection named by the form code are processed. Missing ids
        // are ignored, and true is returned either way.
        Query query = Query.query(Criteria.where("_id").in(idList));
        List<Document> findList = mongoTemplate.find(query, Document.class, desformCode);
        for (Document document : findList) {
            DesignFormData designFormData = new DesignFormData(desformCode, document);
            // Each document is deleted on its own. Then its online copy is removed and its two-way
            // link records are updated with no new data and the "DELETE" action.
            dataMongoCurdService.delete(desformCode, designFormData.getId());

            // A failure to remove the online data is caught inside the call, so the rest of the
            // batch still runs.
            syncRemoveOnlineData(designFormData);
            linkRecordTwoWay(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), designFormData, null, "DELETE");
        }
        return true;
    }

    @Override
    public DesignFormData getByOnlineDataId(String desformCode, String onlineDataId) {
        // This returns the first document whose online_form_id matches, or null if none matches.
        Query query = Query.query(Criteria.where("online_form_id").is(onlineDataId));
        Document document = mongoTemplate.findOne(query, Document.class, desformCode);
        if (document == null) {
            return null;
        }
        return new DesignFormData(desformCode, document);
    }

    /**
     * 删除同步在线表单数据
     */
    private void syncRemoveOnlineData(DesignFormData designFormData) {
        String onlineFormCode = designFormData.getOnlineFormCode();
        String onlineDataId = designFormData.getOnlineFormDataId();
        // Sync happens only when both the online form code and the data id are present.
        if (StringUtil.isNotBlank(onlineFormCode) && StringUtil.isNotBlank(onlineDataId)) {
            try {
                onlineBaseExtApi.cgformDeleteDataByCode(onlineFormCode, onlineDataId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 一条数据的字典翻译
     *
     * @param designForm
     * @param designFormData
     * @return
     */
    @Override
    public JSONObject translateOneData(DesignForm designForm, DesignFormData designFormData) {
        // A single record goes through the list translator, so the result is keyed the same way as
        // a list of one.
        List<DesignFormData> desformDataList = new ArrayList<>();
        desformDataList.add(designFormData);
        return this.translateListData(designForm, desformDataList);
    }

    /**
     * 多条数据的字典翻译
     *
     * @param designForm
     * @param desformDataList
     * @return
     */
    @Override
    public JSONObject translateListData(DesignForm designForm, List<DesignFormData> desformDataList) {
        // A null onlyFields means every field is translated.
        return this.translateListData(designForm, desformDataList, null);
    }

    /**
     * 多条数据的字典翻译
     *
     * @param designForm
     * @param desformDataList
     * @param onlyFields
     * @return
     */
    @Override
    public JSONObject translateListData(DesignForm designForm, List<DesignFormData> desformDataList, Set<String> onlyFields) {
        JSONObject transDictDataStorage = new JSONObject();
        // For a null or empty list the design JSON is never parsed, and an empty result is
        // returned.
        if (desformDataList == null || desformDataList.size() == 0) {
            return transDictDataStorage;
        }
        TranslateItemCollection needTranslateItemsConfig = new TranslateItemCollection();
        JSONObject desformDesignJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray fieldList = desformDesignJson.getJSONArray("list");
        log.info("====================> 进入表单翻译，表单编码={} ，表单名称={} ", designForm.getDesformCode(), designForm.getDesformName());
        JSONObject config = desformDesignJson.getJSONObject("config");
        needTranslateItemsConfig.setFormConfig(config);

        // 收集需要翻译的数据
        DesformUtils.recursiveAllWidget(fieldList, (type, item, parent) -> {
            DesformWidget widget = item.toJavaObject(DesformWidget.class);
            widget.setType(type);
            // 判断是否子表控件
            if (widget.getType() == WidgetTypes.SUB_TABLE_DESIGN) {
                packageSubTableTranslData(item, desformDataList, needTranslateItemsConfig);
                return;
            }
            // 如果是子表中数据，跳过
            if (parent != null && WidgetTypes.SUB_TABLE_DESIGN.compare(parent.get("type"))) {
                return;
            }
            // 只包含指定字段
            if (!CollectionUtils.isEmpty(onlyFields) && !onlyFields.contains(widget.getModel())) {
                return;
            }
            for (DesignFormData designFormData : desformDataList) {
                JSONObject desformData = designFormData.getDesformData();
                packageTranslAllData(widget, desformData, needTranslateItemsConfig);
            }
        });
        // 系统默认字段
        DesformWidget createByWidget = DesformMongoUtils.getDefaultUserWidget("create_by");
        DesformWidget createTimeWidget = DesformMongoUtils.getDefaultDateWidget("create_time");
        DesformWidget updateByWidget = DesformMongoUtils.getDefaultUserWidget("update_by");
        DesformWidget updateTimeWidget = DesformMongoUtils.getDefaultDateWidget("update_time");
        DesformWidget bpmStatusWidget = DesformMongoUtils.getDefaultSelectWidget("bpm_status", "bpm_status");

        // 关联记录数据提前转换
        Map<String, List<JSONObject>> linkRecordDataMap = translateLinkRecordDataBefore(needTranslateItemsConfig.getLinkRecordList());

        // 开始翻译动态数据（多条一起翻译）
        for (int dataIdx = 0; dataIdx < desformDataList.size(); dataIdx++) {
            DesignFormData designFormData = desformDataList.get(dataIdx);
            JSONObject desformData = designFormData.getDesformData();
            // 处理系统字段
            String createBy = desformData.getString(createByWidget.getModel());
            if (oConvertUtils.isNotEmpty(createBy)) {
                needTranslateItemsConfig.packageTranslAllData(createByWidget, createBy);
            }
            String createTime = desformData.getString(createTimeWidget.getModel());
            if (oConvertUtils.isNotEmpty(createTime)) {
                needTranslateItemsConfig.packageTranslAllData(createTimeWidget, createTime);
            }
            String updateBy = desformData.getString(updateByWidget.getModel());
            if (oConvertUtils.isNotEmpty(updateBy)) {
                needTranslateItemsConfig.packageTranslAllData(updateByWidget, updateBy);
            }
            String updateTime = desformData.getString(updateTimeWidget.getModel());
            if (oConvertUtils.isNotEmpty(updateTime)) {
                needTranslateItemsConfig.packageTranslAllData(updateTimeWidget, updateTime);
            }
            String bpmStatus = desformData.getString(bpmStatusWidget.getModel());
            if (oConvertUtils.isNotEmpty(bpmStatus)) {
                needTranslateItemsConfig.packageTranslAllData(bpmStatusWidget, bpmStatus);
            }

            // 开关
            translateSwitchData(needTranslateItemsConfig.getSwitchList(), transDictDataStorage, desformData, dataIdx);
            // 行政区划
            translateAreaLinkageData(needTranslateItemsConfig.getAreaLinkageList(), transDictDataStorage, desformData, dataIdx);
            // 组织角色
            translateOrgRoleData(needTranslateItemsConfig, transDictDataStorage, desformData, dataIdx);
            // 日期
            translateDateData(needTranslateItemsConfig.getDateList(), transDictDataStorage, desformData, dataIdx);
            // 固定字典（单选，多选等）
            translateStaticDictData(needTranslateItemsConfig, transDictDataStorage, desformData, dataIdx);
            // 位置控件
            translateLocationData(needTranslateItemsConfig, transDictDataStorage, desformData, dataIdx);
            // 关联记录
            translateLinkRecordData(linkRecordDataMap, transDictDataStorage, desformData, dataIdx);
            // 数字
            translateNumberData(needTranslateItemsConfig.getNumberList(), transDictDataStorage, desformData, dataIdx);
            // 美化数组数据
            beautifyArrayData(desformData, dataIdx);
        }
        // 外部字典翻译
        translateDictData(needTranslateItemsConfig.getDictCodeDataList(), transDictDataStorage, desformDataList);
        // 部门和用户翻译
        translateDepartAndUserData(needTranslateItemsConfig.getUserDepartList(), transDictDataStorage, desformDataList);
        // 使用自定义的cgreport的方式翻译
        translateTableDictDataCgreport(needTranslateItemsConfig.getTableDictList1(), transDictDataStorage, desformDataList);
        // 使用数据库的方式翻译
        translateTableDictDataDatabase(needTranslateItemsConfig.getTableDictList2(), transDictDataStorage, desformDataList);
        // 分类字典树翻译
        translateSelectTreeDataCategory(needTranslateItemsConfig.getSelectTreeData1(), transDictDataStorage, desformDataList);
        // 树形结构-配置的数据库表树翻译
        translateSelectTreeDataTable(needTranslateItemsConfig.getSelectTreeList2(), transDictDataStorage, desformDataList);
        return transDictDataStorage;
    }

    /**
     * 打包子表翻译数据
     *
     * @param subTable
     * @param desformDataList
     * @param allData
     */
    private void packageSubTableTranslData(JSONObject subTable, List<DesignFormData> desformDataList, TranslateItemCollection allData) {
        // 将子表当成普通表单数据
        JSONArray widgetList = new JSONArray();
        widgetList.add(subTable);
        String subTableModel = subTable.getString("model");
        DesformUtils.recursiveAllWidget(widgetList, (type, item, parent) -> {
            // The recursion root is the sub-table widget itself. Only its child widgets are
            // collected.
            if (parent == null) {
                return;
            }
            DesformWidget widget = item.toJavaObject(DesformWidget.class);
            widget.setType(type);
            for (int i = 0; i < desformDataList.size(); i++) {
                DesignFormData designFormData = desformDataList.get(i);
                JSONObject mainData = designFormData.getDesformData();
                if (mainData == null) {
                    continue;
                }
                JSONArray subData = mainData.getJSONArray(subTableModel);
                if (subData == null || subData.isEmpty()) {
                    continue;
                }
                for (int j = 0; j < subData.size(); j++) {
                    JSONObject subDataObj = subData.getJSONObject(j);
                    // 创建子表数据的model
                    String oldModel = widget.getModel();
                    // 规则：$[数据的下标].子表的model[子表数据的下标].子表控件的model
                    String newModel = "$[" + i + "]." + subTableModel + "[" + j + "]." + oldModel;
                    // The widget object is shared across rows, so its model is changed only for
                    // this one call and restored right after. Without the restore, the next row's
                    // model would be built on the prefixed one and the prefixes would nest.
                    widget.setModel(newModel);
                    packageTranslAllData(widget, subDataObj, allData);
                    widget.setModel(oldModel);
                }
            }
        });
    }

    /**
     * 判断控件是否有需要翻译的数据，没有的话不放入集合中
     *
     * @param widget
     * @param desformData
     * @param allData
     */
    private void packageTranslAllData(DesformWidget widget, JSONObject desformData, TranslateItemCollection allData) {
        if (desformData == null) {
            return;
        }
        String model = widget.getModel();
        Matcher matcher = DesformConstant.TRANSL_SUB_MODEL_PATTERN.matcher(model);
        // 主表的model是widget.getModel()
        // 子表规则：$[数据的下标].子表的model[子表数据的下标].子表控件的model
        if (matcher.matches()) {
            // The last group is the sub-table widget's own model, so a prefixed model such as
            // "$[0].items[2].price" is looked up as "price" in the sub-row object passed in.
            model = matcher.group(matcher.groupCount());
        }
        Object modelDataObj = desformData.get(model);
        if (modelDataObj == null) {
            return;
        }
        String modelData;
        if (modelDataObj instanceof List) {
            // List values are joined with commas before collection, for example ["a","b"] becomes
            // "a,b".
            modelData = String.join(",", desformData.getJSONArray(model).toJavaList(String.class));
        } else {
            modelData = desformData.getString(model);
        }
        if (oConvertUtils.isNotEmpty(modelData)) {
            allData.packageTranslAllData(widget, modelData);
        }
    }

    /**
     * 添加字段的 _dictText 作为字典文本
     *
     * @param desformData
     * @param dataIdx     desformData[dataIdx]
     * @param model       字典字段，如果 model 字段为子表，有特定的解析规则
     * @param getDictText 获取字典值
     */
    private void autoPutDictField(JSONObject desformData, int dataIdx, String model, Function<Object, String> getDictText) {
        autoPutDictField(desformData, dataIdx, model, getDictText, null, Object.class);

    }

    /**
     * 添加字段的 _dictText 作为字典文本，_dictColor 作为字典颜色
     *
     * @param desformData
     * @param dataIdx       desformData[dataIdx]
     * @param model         字典字段，如果 model 字段为子表，有特定的解析规则
     * @param getDictText   获取字典值
     * @param getDictColor  获取字典颜色
     */
    private void autoPutDictField(JSONObject desformData, int dataIdx, String model, Function<Object, String> getDictText, Function<Object, String> getDictColor) {
        autoPutDictField(desformData, dataIdx, model, getDictText, getDictColor, Object.class);
    }

    /**
     * 添加字段的 _dictText 作为字典文本，_dictColor 作为字典颜色
     *
     * @param desformData
     * @param dataIdx       desformData[dataIdx]
     * @param model         字典字段，如果 model 字段为子表，有特定的解析规则
     * @param getDictText   获取字典值
     * @param getDictColor  获取字典颜色
     * @param valueClazz    数据类型
     * @param <T>
     */
    private <T> void autoPutDictField(JSONObject desformData, int dataIdx, String model, Function<T, String> getDictText,
                                      Function<T, String> getDictColor, Class<T> valueClazz) {
        String realModel = model;
        JSONObject realData = desformData;
        Matcher matcher = DesformConstant.TRANSL_SUB_MODEL_PATTERN.matcher(model);
        // 主表的model是widget.getModel()
        // 子表规则：$[数据的下标].子表的model[子表数据的下标].子表控件的model
        if (matcher.matches()) {
            // 判断这个修正的数据是否是主表的数据
            int mainIdx = Integer.parseInt(matcher.group(1));
            // Each sub-table entry is collected once for all rows but is applied to every row, so
            // the row index in the model decides which row it belongs to. For example,
            // "$[1].items[0].price" is skipped while dataIdx is 0 and applied only when dataIdx is
            // 1.
            if (dataIdx != mainIdx) {
                return;
            }
            // 获取子表的model
            String subModel = matcher.group(2);
            // 获取子表数据的下标
            int subIdx = Integer.parseInt(matcher.group(3));
            // 获取子表中的真实model
            String subWidgetModel = matcher.group(4);
            realModel = subWidgetModel;
            // 判断子表中是否有数据
            JSONArray subDataList = desformData.getJSONArray(subModel);
            // A sub-row index that is past the end of the row's sub-table array is ignored, and
            // nothing is written.
            if (subDataList == null || subDataList.size() <= subIdx) {
                return;
            }
            JSONObject subDataObj = subDataList.getJSONObject(subIdx);
            realData = subDataObj;
        }
        if (realData == null) {
            return;
        }
        // The value is read as valueClazz. Location widgets pass JSONObject so that the lambda can
        // read "title".
        T modelData = realData.getObject(realModel, valueClazz);
        // Empty values are skipped. Text and color are each written only when they are non-empty.
        if (oConvertUtils.isNotEmpty(modelData)) {
            String _dict = getDictText.apply(modelData);
            if (oConvertUtils.isNotEmpty(_dict)) {
                // The text is written next to the field in the same object, for example "price"
                // gets "price_dictText". For sub-table entries that object is the sub-row, not the
                // main row.
                realData.put(realModel + "_dictText", _dict);
            }
            if (getDictColor != null) {
                String _color = getDictColor.apply(modelData);
                if (oConvertUtils.isNotEmpty(_color)) {
                    realData.put(realModel + "_dictColor", _color);
                }
            }
        }
    }

    /**
     * 美化数组数据，简单值的数组以逗号拼接作为字典文本
     *
     * @param desformData
     */
    private void beautifyArrayData(JSONObject desformData, int dataIdx) {
        if (desformData == null) {
            return;
        }
        // The key set is copied because _dictText keys are added inside the loop. Adding keys
        // while iterating the live key set would fail.
        for (String model : new ArrayList<>(desformData.keySet())) {
            Object value = desformData.get(model);
            if (oConvertUtils.isEmpty(value) || !(value instanceof List)) {
                continue;
            }
            JSONArray array = desformData.getJSONArray(model);
            if (array.isEmpty()) {
                continue;
            }
            Object first = array.get(0);
            // Only the first element is checked. Arrays of objects or nested arrays are treated as
            // structured data and get no text.
            if (first instanceof Map || first instanceof List) {
                continue;
            }
            String arrayStr = array.stream().map(Object::toString).collect(Collectors.joining(","));
            String dictKey = model + "_dictText";
            // This runs last for each row, so a _dictText already written by a specific translator
            // is kept. The joined string only fills fields that nothing else translated.
            if (!desformData.containsKey(dictKey)) {
                desformData.put(dictKey, arrayStr);
            }
        }
    }

    /**
     * 开关翻译
     * <p>
     * 注意：开关是特殊的字典
     *
     * @param switchItemList
     * @param transDictDataStorage
     * @param desformData
     * @param dataIdx
     */
    private void translateSwitchData(List<TranslateItem> switchItemList, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        // Errors are logged and swallowed so that the other translators still run for this row.
        try {
            if (switchItemList == null || switchItemList.size() <= 0 || desformData == null) {
                return;
            }

            for (TranslateItem widget : switchItemList) {
                String model = widget.getModel();
                // 激活状态的值、未激活状态的值，默认为“Y”、"N"
                String activeValue;
                // An empty active or inactive value falls back to "Y" or "N".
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

                autoPutDictField(desformData, dataIdx, model, modelData -> {
                    // Values are compared with String.equals. Only values equal to the active or
                    // inactive string get text, and any other value gets no _dictText.
                    if (activeValue.equals(modelData)) {
                        return "是";
                    }
                    if (inactiveValue.equals(modelData)) {
                        return "否";
                    }
                    return null;
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateDictData error：" + e.getMessage());
        }
    }

    /**
     * 行政区域翻译
     *
     * @param areaLinkageDataItemList
     * @param transDictDataStorage
     * @param desformData
     * @param dataIdx
     */
    private void translateAreaLinkageData(List<TranslateItem> areaLinkageDataItemList, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        try {
            if (areaLinkageDataItemList == null || areaLinkageDataItemList.size() <= 0 || desformData == null) {
                return;
            }

            for (TranslateItem widget : areaLinkageDataItemList) {
                String model = widget.getModel();
                // The stored value is turned into a string before the area lookup.
                autoPutDictField(desformData, dataIdx, model, modelData -> provinceCityArea.getText(modelData.toString()));
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateAreaLinkageData error：" + e.getMessage());
        }
    }

    /**
     * 字典翻译
     *
     * @param translateItemList
     * @param transDictDataStorage
     * @param desformDataList
     */
    private void translateDictData(List<TranslateItem> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        try {

            if (translateItemList == null || translateItemList.size() <= 0) {
                return;
            }

            //获取所有字典code
            List<String> dictCodeList = translateItemList.stream().map(TranslateItem::getDictCode).distinct().collect(Collectors.toList());

            Map<String, List<DictModel>> map = this.sysBaseApi.getManyDictItems(dictCodeList);
            for (TranslateItem data : translateItemList) {
                String dictCode = data.getDictCode();

                // 表单中赋值的 _dict
                List<DictModel> dictModels = map.get(dictCode);
                if (dictModels != null) {
                    // The same item list is stored under both code + "_dict" and the item key.
                    // Codes that return no items are not stored.
                    transDictDataStorage.put(dictCode + "_dict", map.get(dictCode));
                    transDictDataStorage.put(data.getKey(), map.get(dictCode));
                }
            }

            //处理表单中的数据内容
            translateInDesformData(translateItemList, transDictDataStorage, desformDataList);

        } catch (Exception e) {
            log.error("[表单设计器] translateDictData error：" + e.getMessage());
        }
    }

    /**
     * 固定字典翻译
     *
     * @param translateItemCollection
     * @param transDictDataStorage
     * @param desformData
     * @param dataIdx
     */
    private void translateStaticDictData(TranslateItemCollection translateItemCollection, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        try {
            Map<String, JSONArray> dataMap = translateItemCollection.getStaticDictDataMap();
            if (dataMap == null || dataMap.size() <= 0) {
                return;
            }
            for (Map.Entry<String, JSONArray> entry : dataMap.entrySet()) {
                String model = entry.getKey();
                JSONArray dictArray = entry.getValue();
                // 获取字典值和字典颜色
                Function<Object, String> getValue = modelData -> {
                    return DesformUtils.filterDictText(dictArray, modelData);
                };
                Function<Object, String> getColor = modelData -> {
                    return DesformUtils.filterDictColor(dictArray, modelData);
                };

                autoPutDictField(desformData, dataIdx, model, getValue, getColor);
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateStaticDictData error：" + e.getMessage());
        }
    }

    /**
     * 位置控件翻译
     * @param translateItemCollection
     * @param desformData
     * @param dataIdx
     */
    private void translateLocationData(TranslateItemCollection translateItemCollection, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        try {
            Set<String> modelSet = translateItemCollection.getLocationModelSet();
            // Location values are objects, and their "title" becomes the text.
            Function<JSONObject, String> getValue = modelData -> modelData.getString("title");
            for (String model : modelSet) {
                autoPutDictField(desformData, dataIdx, model, getValue, null, JSONObject.class);
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateLocationData error：" + e.getMessage());
        }
    }

    /**
     * 表单中内容翻译
     *
     * @param list
     * @param desformDataList
     */
    private void translateInDesformData(List<TranslateItem> list, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        if (desformDataList == null) {
            return;
        }
        for (TranslateItem widget : list) {
            // The index i matches the "$[i]" prefix, so sub-table entries are applied only to
            // their own row.
            for (int i = 0; i < desformDataList.size(); i++) {
                DesignFormData designFormData = desformDataList.get(i);
                JSONObject desformData = designFormData.getDesformData();
                // This reads the list stored under the item key by translateDictData, so that
                // method must fill the storage before calling here.
                JSONArray dictArray = transDictDataStorage.getJSONArray(widget.getKey());
                // 获取字典值和字典颜色
                Function<Object, String> getValue = modelData -> {
                    return DesformUtils.filterDictText(dictArray, modelData);
                };
                // 是否使用颜色
                Function<Object, String> getColor = null;
                // Color is added only when useColor is exactly true. Null or false gives no
                // _dictColor.
                if (Boolean.TRUE.equals(widget.getOptions().getUseColor())) {
                    getColor = modelData -> {
                        return DesformUtils.filterDictColor(dictArray, modelData);
                    };
                }
                autoPutDictField(desformData, i, widget.getModel(), getValue, getColor);
            }
        }
    }

    /**
     * 按字典数组翻译表单中的字段
     *
     * @param dataMap
     * @param dictArray
     * @param desformData
     * @param dataIdx
     */
    private void translateInDesformData(Map<String, HashSet<String>> dataMap, JSONArray dictArray, JSONObject desformData, int dataIdx) {
        if (dataMap == null || dictArray == null || desformData == null) {
            return;
        }
        for (String model : dataMap.keySet()) {
            autoPutDictField(desformData, dataIdx, model, modelData -> DesformUtils.filterDictText(dictArray, modelData));
        }
    }
}
