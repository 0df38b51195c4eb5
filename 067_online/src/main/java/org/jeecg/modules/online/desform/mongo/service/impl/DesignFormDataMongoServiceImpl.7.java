package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import lombok.extern.slf4j.Slf4j;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.excel.converter.ConvertUtil;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.jeecg.modules.online.desform.vo.transl.TranslateItem;
import org.jeecg.modules.online.desform.vo.transl.TranslateItemCollection;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Primary
@Slf4j
@Service(value = "designFormDataMongoServiceImpl")
public class DesignFormDataMongoServiceImpl implements IDesignFormDataService {

    @Lazy
    @Autowired
    private IDesignFormService designFormService;
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;
    @Autowired
    @Lazy
    IOnlineBaseExtApi onlineBaseExtApi;

    private void translateDepartAndUserData(List<TranslateItem> list, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        try {
            Map<String, List<DictModel>> result = translateColumns(list);
            // 排重并赋值到字典数组中
            for (String mapKey : result.keySet()) {
                DesformUtils.putDictListDedupe(mapKey, result.get(mapKey), transDictDataStorage);
            }
            // 表单数据源翻译转换
            translateInDesformData(list, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateDepartAndUserData error：" + e.getMessage());
        }
    }

    private void translateOrgRoleData(TranslateItemCollection translateItemCollection, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        try {
            TranslateItem orgRoleData = translateItemCollection.getOrgRoleData();
            if (orgRoleData == null || orgRoleData.getDataMap() == null || orgRoleData.getDataMap().isEmpty()) {
                return;
            }
            JSONArray dictValArray = transDictDataStorage.getJSONArray(WidgetTypes.ORG_ROLE.getType());
            if (dictValArray == null || dictValArray.isEmpty()) {
                List<DictModel> dictModels = sysBaseApi.queryRoleDictByCode(orgRoleData.getDataListJoin());
                if (dictModels == null || dictModels.isEmpty()) {
                    return;
                }
                transDictDataStorage.put(WidgetTypes.ORG_ROLE.getType(), dictModels);
                dictValArray = transDictDataStorage.getJSONArray(WidgetTypes.ORG_ROLE.getType());
            }
            // 翻译 用户-角色的 值
            translateInDesformData(orgRoleData.getDataMap(), dictValArray, desformData, dataIdx);
        } catch (Exception e) {
            log.error("[表单设计器] translateOrgRoleData error：" + e.getMessage());
        }
    }

    private void translateTableDictDataCgreport(List<TranslateItem> list, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        for (TranslateItem data : list) {
            try {
                String[] arr = data.getDictCode().split(",");
                String dictTable = arr[0];
                String dictText = arr[1];
                String dictCode = arr[2];
                List<DictModel> result = onlineBaseExtApi.cgreportGetDataPackage(dictTable, dictText, dictCode, data.getDataListJoin());
                DesformUtils.putDictListDedupe(data.getKey(), result, transDictDataStorage);
            } catch (Exception e) {
                log.error("[表单设计器] translateTableDictDataCgreport error：" + e.getMessage());
            }
        }
        // 表单数据源翻译转换
        translateInDesformData(list, transDictDataStorage, desformDataList);
    }

    private void translateTableDictDataDatabase(List<TranslateItem> list, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        for (TranslateItem data : list) {
            try {
                List<DictModel> result = sysBaseApi.loadDictItemByKeyword(data.getDictCode(), data.getDataListJoin(), null);
                DesformUtils.putDictListDedupe(data.getKey(), result, transDictDataStorage);
            } catch (Exception e) {
                log.error("[表单设计器] translateTableDictDataDatabase error：" + e.getMessage());
            }
        }
        // 表单数据源翻译转换
        translateInDesformData(list, transDictDataStorage, desformDataList);
    }

    private void translateSelectTreeDataCategory(TranslateItem data, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        if (data == null) {
            return;
        }
        try {
            List<String> dataList = data.getDataList();
            List<String> result = sysBaseApi.loadCategoryDictItem(String.join(",", dataList));
            List<DictModel> dictList = DesformUtils.getDictListByTranslData(data.getKey(), transDictDataStorage);
            for (int i = 0; i < dataList.size(); i++) {
                DesformUtils.addDictModelDedupe(dictList, new DictModel(dataList.get(i), result.get(i)));
            }
            transDictDataStorage.put(data.getKey(), dictList);
            List<TranslateItem> list = new ArrayList<>();
            list.add(data);
            translateInDesformData(list, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateSelectTreeDataCategory error：" + e.getMessage());
        }
    }

    private void translateSelectTreeDataTable(List<TranslateItem> list, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        for (TranslateItem data : list) {
            try {
                String dictCode = data.getDictCode();
                List<String> dataList = data.getDataList();
                List<String> result = sysBaseApi.loadDictItem(dictCode, data.getDataListJoin());
                List<DictModel> dictList = DesformUtils.getDictListByTranslData(data.getKey(), transDictDataStorage);
                for (int i = 0; i < dataList.size(); i++) {
                    DesformUtils.addDictModelDedupe(dictList, new DictModel(dataList.get(i), result.get(i)));
                }
                transDictDataStorage.put(data.getKey(), dictList);
            } catch (Exception e) {
                log.error("[表单设计器] translateSelectTreeDataTable error：" + e.getMessage());
            }
        }
        // 表单数据源翻译转换
        translateInDesformData(list, transDictDataStorage, desformDataList);
    }

    private Map<String, List<JSONObject>> translateLinkRecordDataBefore(List<TranslateItem> list) {
        Map<String, Set<String>> dataIdMap = new HashMap<>();
        Map<String, TranslateItem> translMap = new HashMap<>();
        Map<String, List<JSONObject>> dataMap = new HashMap<>();
        try {
            for (TranslateItem data : list) {
                String sourceCode = data.getOptions().getSourceCode();
                if (!dataIdMap.containsKey(sourceCode)) {
                    dataIdMap.put(sourceCode, new HashSet<>());
                }
                dataIdMap.get(sourceCode).addAll(data.getDataList());
                translMap.put(sourceCode, data);
            }
            for (String sourceCode : dataIdMap.keySet()) {
                Set<String> dataSet = dataIdMap.get(sourceCode);
                if (dataSet.isEmpty()) {
                    continue;
                }
                String model = translMap.get(sourceCode).getModel();
                String titleField = translMap.get(sourceCode).getOptions().getTitleField();
                List<JSONObject> dataList = listFieldById(sourceCode, String.join(",", dataSet), titleField, null);
                if (!dataMap.containsKey(model)) {
                    dataMap.put(model, new ArrayList<>());
                }
                dataMap.get(model).addAll(dataList);
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateLinkRecordDataBefore error：" + e.getMessage());
        }
        return dataMap;
    }

    private void translateLinkRecordData(Map<String, List<JSONObject>> linkRecordDataMap, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        try {
            if (linkRecordDataMap == null || linkRecordDataMap.isEmpty()) {
                return;
            }
            for (String model : linkRecordDataMap.keySet()) {
                List<JSONObject> dataList = linkRecordDataMap.get(model);
                if (dataList == null || dataList.isEmpty()) {
                    continue;
                }
                JSONArray values = desformData.getJSONArray(model);
                if (values == null || values.isEmpty()) {
                    continue;
                }
                List<String> dictList = values.stream().map(item -> {
                    String id = item.toString();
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
                String dictValue = String.join(",", dictList);
                if (oConvertUtils.isNotEmpty(dictValue)) {
                    desformData.put(model + "_dictText", dictValue);
                }
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateSelectTreeDataTable error：" + e.getMessage());
        }
    }

    private void translateDateData(List<TranslateItem> dateItemList, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        try {
            for (TranslateItem data : dateItemList) {
                String model = data.getModel();

                if (data.getOptions() == null) {
                    continue;
                }
                String format = data.getOptions().getFormat();

                if (oConvertUtils.isEmpty(format)) {
                    continue;
                }
                SimpleDateFormat sdf = getTranslateDateSdf(format);

                Object dateType = data.getOptions().getType();
                String delimiter;
                if (dateType != null && dateType.toString().contains("range")) {
                    delimiter = " ~ ";
                } else {
                    delimiter = ",";
                }
                autoPutDictField(desformData, dataIdx, model, modelData -> {
                    if (modelData instanceof String) {
                        return (String) modelData;
                    }
                    if (modelData instanceof List) {
                        JSONArray listData = (JSONArray) modelData;
                        List<String> result = new ArrayList<>();
                        for (Object val : listData) {
                            result.add(sdf.format(val));
                        }
                        return String.join(delimiter, result);
                    }
                    return sdf.format(modelData);
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateDateData error：" + e.getMessage(), e);
        }
    }

    private SimpleDateFormat getTranslateDateSdf(String format) {
        // 有的时候，format和系统默认的日期格式一致
        if (DateUtils.date_sdf.get().toPattern().equals(format)) {
            return DateUtils.date_sdf.get();
        } else if (DateUtils.date_sdf_wz.get().toPattern().equals(format)) {
            return DateUtils.date_sdf_wz.get();
        } else if (DateUtils.time_sdf.get().toPattern().equals(format)) {
            return DateUtils.time_sdf.get();
        } else if (DateUtils.short_time_sdf.get().toPattern().equals(format)) {
            return DateUtils.short_time_sdf.get();
        } else if (DateUtils.datetimeFormat.get().toPattern().equals(format)) {
            return DateUtils.datetimeFormat.get();
        } else if (DateUtils.yyyyMMdd.get().toPattern().equals(format)) {
            return DateUtils.yyyyMMdd.get();
        } else if (DateUtils.yyyymmddhhmmss.get().toPattern().equals(format)) {
            return DateUtils.yyyymmddhhmmss.get();
        } else {
            return new SimpleDateFormat(format);
        }
    }

    private void translateNumberData(List<TranslateItem> numberItemList, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        try {
            if (numberItemList == null || numberItemList.isEmpty() || desformData == null) {
                return;
            }
            for (TranslateItem widget : numberItemList) {
                String model = widget.getModel();

                DesformOptions options = widget.getOptions();

                boolean showPercent = options.getShowPercent();
                String unitPosition = options.getUnitPosition();
                String unitText = options.getUnitText();

                if (showPercent) {
                    unitPosition = "suffix";
                    unitText = "%";
                }

                String finalPosition = unitPosition;
                String finalText = unitText;
                autoPutDictField(desformData, dataIdx, model, modelData -> {
                    if ("prefix".equals(finalPosition)) {
                        return finalText + modelData;
                    }
                    return modelData + finalText;
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateNumberData error：" + e.getMessage());
        }
    }

    @Override
    public JSONObject jmReportQueryDataById(IdOrCodeParam idOrCode, String id) throws Exception {
        DesignForm designForm = designFormService.getByIdOrCode(idOrCode);
        if (designForm == null) {
            throw new JeecgBootException("表单[" + idOrCode.getValue() + "]不存在");
        }
        if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL) {
            // saas需要校验租户
            Integer formTenantId = designForm.getTenantId();
            if (formTenantId == null) {
                throw new JeecgBootException("租户验证失败");
            }
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            if (loginUser == null) {
                throw new JeecgBootException("用户未登录");
            }
            String tenantIds = loginUser.getRelTenantIds();
            if (oConvertUtils.isEmpty(tenantIds)) {
                throw new JeecgBootException("租户验证失败");
            }
            List<String> tenantIdList = Arrays.asList(tenantIds.split(","));
            if (!tenantIdList.contains(formTenantId.toString())) {
                throw new JeecgBootException("租户验证失败");
            }
        }

        // 表单数据
        String desformCode = designForm.getDesformCode();
        DesignFormData designFormData = null;
        if (oConvertUtils.isNotEmpty(id)) {
            designFormData = getById(desformCode, id);
        } else {
            Page<DesignFormData> page = new Page<>(1, 1);
            Page<DesignFormData> getPage = this.page(page, desformCode, new Query());
            List<DesignFormData> records = getPage.getRecords();
            if (records != null && records.size() > 0) {
                designFormData = getPage.getRecords().get(0);
            }
        }
        if (designFormData == null) {
            throw new JeecgBootException("表单数据[" + id + "]不存在");
        }
        List<Map<String, Object>> dataList = new ArrayList<>();
        dataList.add(JSON.parseObject(designFormData.getDesformDataJson()));
        DesformWidgetList widgetList = DesformUtils.getDesformWidgetListByEntity(designForm);
        if (widgetList == null) {
            return new JSONObject(dataList.get(0));
        }
        // 进行数据转换
        ConvertUtil.doConvertDataList(1, dataList, widgetList.main);
        JSONObject data = new JSONObject(dataList.get(0));

        jmReportDataFilter(data, widgetList.main);
        return data;
    }

    @Override
    public List<JSONObject> jmReportQuerySubDataById(IdOrCodeParam idOrCode, String id, String subCode) throws Exception {
        if (oConvertUtils.isEmpty(subCode)) {
            throw new JeecgBootException("subCode不能为空");
        }
        DesignForm designForm = designFormService.getByIdOrCode(idOrCode);
        if (designForm == null) {
            throw new JeecgBootException("表单[" + idOrCode.getValue() + "]不存在");
        }
        DesignFormData designFormData = this.getById(designForm.getDesformCode(), id);
        if (designFormData == null) {
            throw new JeecgBootException("表单数据[" + id + "]不存在");
        }
        List<JSONObject> dataList = new ArrayList<>();
        DesignForm subForm = designFormService.getByIdCache(subCode);
        if (subForm == null) {
            // 内嵌子表形式
            JSONObject subWidget = new JSONObject();
            DesformUtils.recursiveAllWidget(designForm, (type, item, parent) -> {
                String model = item.getString("model");
                if (subCode.equals(model)) {
                    subWidget.putAll(item);
                }
            });
            if (subWidget.isEmpty()) {
                throw new JeecgBootException("子表[" + subCode + "]不存在");
            }
            String model = subWidget.getString("model");
            JSONArray subDataList = designFormData.getDesformData().getJSONArray(model);
            if (subDataList == null || subDataList.isEmpty()) {
                return dataList;
            }
            // 进行数据转换
            DesformWidgetList widgetList = DesformUtils.getDesformWidgetListByEntity(designForm);
            if (widgetList != null) {
                List<Map<String, Object>> dataListMap = new ArrayList<>(subDataList.toJavaList(JSONObject.class));
                ConvertUtil.doConvertDataList(1, dataListMap, widgetList.sub.get(model));
                dataList.addAll(dataListMap.stream().map(JSONObject::new).collect(Collectors.toList()));
                for (JSONObject data : dataList) {
                    jmReportDataFilter(data, widgetList.sub.get(model));
                }
            } else {
                dataList.addAll(subDataList.toJavaList(JSONObject.class));
            }
        } else {
            // 独立子表形式
            JSONObject fined = new JSONObject();
            List<String> subIds = new ArrayList<>();
            String subDesformCode = subForm.getDesformCode();
            DesformUtils.recursiveAllWidget(designForm, (type, item, parent) -> {
                JSONObject options = item.getJSONObject("options");
                String sourceCode = options.getString("sourceCode");
                if (subDesformCode.equals(sourceCode)) {
                    fined.put("fined", true);
                    JSONArray value = designFormData.getDesformData().getJSONArray(item.getString("model"));
                    if (value != null && !value.isEmpty()) {
                        subIds.addAll(value.toJavaList(String.class));
                    }
                }
            });
            if (fined.isEmpty()) {
                throw new JeecgBootException("子表[" + subCode + "]不存在");
            }
            if (subIds.isEmpty()) {
                return dataList;
            }
            Query query = new Query();
            query.addCriteria(Criteria.where("_id").in(subIds));
            List<DesignFormData> subDataList = this.list(subDesformCode, query);
            if (subDataList == null || subDataList.isEmpty()) {
                return dataList;
            }

            DesformWidgetList widgetList = DesformUtils.getDesformWidgetListByEntity(subForm);
            if (widgetList != null) {
                List<Map<String, Object>> dataListMap = new ArrayList<>();
                subDataList.forEach(item -> dataListMap.add(item.getDesformData()));
                ConvertUtil.doConvertDataList(1, dataListMap, widgetList.main);
                dataList.addAll(dataListMap.stream().map(JSONObject::new).collect(Collectors.toList()));
                for (JSONObject data : dataList) {
                    jmReportDataFilter(data, widgetList.main);
                }
            } else {
                subDataList.forEach(item -> dataList.add(item.getDesformData()));
            }
        }
        return dataList;
    }

}
