package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.shiro.SecurityUtils;
import org.bson.Document;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.lowapp.api.ILowAppBaseApi;
import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.service.IDataMongoCurdService;
import org.jeecg.modules.online.desform.mongo.util.DesformMongoUtils;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.BatchUpdateModel;
import org.jeecg.modules.online.desform.vo.LinkRecordSummary;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Primary
@Service("designFormDataMongoServiceImpl")
public class DesignFormDataMongoServiceImpl implements IDesignFormDataService {
    @Lazy
    @Autowired
    private IDesignFormService designFormService;
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    @Lazy
    ILowAppBaseApi lowAppBaseApi;
    @Autowired
    IDataMongoCurdService dataMongoCurdService;


    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean restoreData(String desformCode, List<String> idList) {
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("必须传递 desformCode");
        }
        if (idList == null) {
            throw new JeecgBootException("必须传递 idList");
        }
        idList = idList.stream().filter(id -> !oConvertUtils.isEmpty(id)).collect(Collectors.toList());
        if (idList.isEmpty()) {
            throw new JeecgBootException("必须传递 idList");
        }
        DesignForm designForm = getDesignFormByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
        }
        List<DesignFormData> dataList = this.getByIds(desformCode, idList);
        if (dataList == null || dataList.isEmpty()) {
            throw new JeecgBootException("未找到对应实体");
        }
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        // get widgets in tree list
        Map<WidgetTypes, List<JSONObject>> specialWidgets = this.getSpecialWidgets(designList);
        // 关联表单
        List<JSONObject> linkRecordList = specialWidgets.computeIfAbsent(WidgetTypes.LINK_RECORD, v -> new ArrayList<>()).stream().filter(widget -> widget.getBooleanValue("isSubTable")).collect(Collectors.toList());
        for (DesignFormData data : dataList) {
            String mainId = data.getId();
            Query query = Query.query(Criteria.where("_id").is(mainId));
            Update update = new Update().set("del_flag", DesformConstant.DATA_EXIST);
            if (!linkRecordList.isEmpty()) {
                for (JSONObject linkRecord : linkRecordList) {
                    JSONObject options = linkRecord.getJSONObject("options");
                    String subTableCode = options.getString("sourceCode");
                    if (oConvertUtils.isEmpty(subTableCode)) {
                        continue;
                    }
                    String twoWayModel = options.getString("twoWayModel");
                    if (oConvertUtils.isEmpty(twoWayModel)) {
                        continue;
                    }
                    Query subQuery = Query.query(Criteria.where(twoWayModel).in(mainId));
                    List<DesignFormData> subDataList = this.list(subTableCode, subQuery);
                    if (subDataList == null || subDataList.isEmpty()) {
                        continue;
                    }
                    Update subUpdate = new Update().set("del_flag", DesformConstant.DATA_EXIST);
                    mongoTemplate.updateMulti(subQuery, subUpdate, subTableCode);
                    List<String> subIdList = subDataList.stream().map(DesignFormData::getId).collect(Collectors.toList());
                    String model = linkRecord.getString("model");
                    update.set(model, subIdList);
                }
            }

            mongoTemplate.updateMulti(query, update, desformCode);
        }
        return false;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean clearRecycle(String desformCode) {
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("必须传递 desformCode 参数");
        }
        DesignForm designForm = getDesignFormByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
        }
        Query query = Query.query(Criteria.where("del_flag").is(DesformConstant.DATA_DELETE));
        List<DesignFormData> list = this.list(desformCode, query);
        if (list != null && list.size() > 0) {
            List<String> mainIdList = list.stream().map(DesignFormData::getId).collect(Collectors.toList());
            boolean removeFlag = this.removeBatchByIds(desformCode, mainIdList);
            if (!removeFlag) {
                throw new JeecgBootException("删除失败");
            }
            JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
            JSONArray designList = designJson.getJSONArray("list");
            // get widgets in tree list
            Map<WidgetTypes, List<JSONObject>> specialWidgets = this.getSpecialWidgets(designList);
            // 关联表单
            List<JSONObject> linkRecordList = specialWidgets.computeIfAbsent(WidgetTypes.LINK_RECORD, v -> new ArrayList<>()).stream().filter(widget -> widget.getBooleanValue("isSubTable")).collect(Collectors.toList());
            if (!linkRecordList.isEmpty()) {
                for (JSONObject linkRecord : linkRecordList) {
                    JSONObject options = linkRecord.getJSONObject("options");
                    String subTableCode = options.getString("sourceCode");
                    if (oConvertUtils.isEmpty(subTableCode)) {
                        continue;
                    }
                    String twoWayModel = options.getString("twoWayModel");
                    if (oConvertUtils.isEmpty(twoWayModel)) {
                        continue;
                    }
                    Query subQuery = Query.query(Criteria.where(twoWayModel).in(mainIdList));
                    mongoTemplate.remove(subQuery, subTableCode);
                }
            }
        }
        return true;
    }

    @Override
    public boolean removeByCode(String desformCode) {
        //删除集合
        MongoCollection<Document> collection = mongoTemplate.getCollection(desformCode);
        collection.drop();
        return true;
    }

    /**
     * 删除主表数据某些字段
     */
    @Override
    public boolean removeFieldById(String desformCode, String dataId, String... fieldNames) {
        return dataMongoCurdService.removeField(desformCode, dataId, fieldNames);
    }

    @Override
    public Result<?> batchUpdate(BatchUpdateModel batchUpdateModel) {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String userId = sysUser.getId();
        String appId = batchUpdateModel.getAppId();
        String designFormCode = batchUpdateModel.getDesignFormCode();
        // 修改权限或删除权限
        String authType = batchUpdateModel.getAuthType();
        if (oConvertUtils.isEmpty(authType)) {
            return Result.error("参数缺失!");
        }
        LowAppFormAuthRecordModel authRecord = lowAppBaseApi.getLowAppReadAuth(userId, appId, designFormCode, authType);
        List<String> idList = batchUpdateModel.getIdList();
        // 所有记录权限(修改、删除)
        if (authRecord.isUpdateAll()) {
            this.updateData(designFormCode, idList, batchUpdateModel.getField(), batchUpdateModel.getVal());
        } else if (authRecord.isUpdateOwn()) {
            // 自己拥有记录权限(修改、删除)
            boolean hasNoAuthData = false;
            String username = sysUser.getUsername();
            List<DesignFormData> dataList = this.getByIds(designFormCode, idList);
            DesignForm designForm = getDesignFormByCode(designFormCode);
            // 获取角色
            List<String> roleCodeList = sysBaseApi.getRolesByUsername(username);
            // 获取部门ID
            List<String> departIdList = sysBaseApi.getDepartIdsByUsername(username);
            List<DesformWidget> widgets = DesformMongoUtils.getOwnWidgets(designForm, "owners");
            List<String> updateIdList = new ArrayList<>();
            for (DesignFormData designFormData : dataList) {
                boolean ownAuth = hasOwnUpdateAuth(designFormData, widgets, username, roleCodeList, departIdList);
                if (!ownAuth) {
                    hasNoAuthData = true;
                    continue;
                }
                updateIdList.add(designFormData.getId());
            }
            if (updateIdList.size() > 0) {
                this.updateData(designFormCode, updateIdList, batchUpdateModel.getField(), batchUpdateModel.getVal());
            }
            if (hasNoAuthData) {
                if (batchUpdateModel.isUpdate()) {
                    return Result.ok("修改成功，无编辑权限的记录无法修改!");
                } else {
                    return Result.ok("删除成功，无删除权限的记录无法删除!");
                }
            }
        } else {
            return Result.error("没有权限!");
        }
        return Result.ok("操作成功!");
    }

    private void updateData(String designFormCode, List<String> idList, String field, Object val) {
        DesignForm designForm = getDesignFormByCode(designFormCode);
        if (designForm == null) {
            return;
        }
        Query query = Query.query(Criteria.where("_id").in(idList));
        boolean isLogicallyDelete = false;
        if ("del_flag".equals(field) && val != null) {
            // 删除操作
            if (DesformConstant.DATA_DELETE.equals(val)) {
                isLogicallyDelete = true;
            }
        }
        if (isLogicallyDelete) {
            this.removeBatchLogicallyByIds(designFormCode, idList);
            LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            Update update = new Update();
            if (sysUser != null) {
                update.set("delete_by", sysUser.getUsername());
                update.set("delete_by_dictText", sysUser.getRealname());
            }
            update.set("delete_time", new Date());
            mongoTemplate.updateMulti(query, update, designFormCode);
        } else {
            Update update = new Update().set(field, val);
            // 判断是联动数据
            Map<String, Object> linkRecordFieldVal = this.getLinkRecordFieldVal(designForm, field, val);
            for (String key : linkRecordFieldVal.keySet()) {
                update.set(key, linkRecordFieldVal.get(key));
            }
            mongoTemplate.updateMulti(query, update, designFormCode);
        }
    }

    /**
     * 判断是否多值组件（值是Array类型）
     */
    private boolean isArrayDataWidget(DesformWidget widget) {
        boolean isArray = false;
        switch (widget.getType()) {
            case CHECKBOX:
            case LINK_RECORD:
                isArray = true;
                break;
            case SELECT_USER:
            case ORG_ROLE:
            case SELECT_DEPART:
                isArray = true;
                break;
            case SELECT:
                isArray = widget.getOptions().isMultiple();
                break;
            default:
                isArray = false;
        }
        return isArray;
    }

    /**
     * 查询 关联记录 字段值
     */
    private Map<String, Object> getLinkRecordFieldVal(DesignForm designForm, String field, Object val) {
        Map<String, Object> result = new HashMap<>(16);
        if (val != null) {
            JSONArray dataList = DesformUtils.getDataList(designForm);
            DesformWidgetList widgetList = DesformUtils.getDesformWidgetListByDataList(dataList, false);
            List<DesformWidget> tempList = widgetList.main.stream().filter(i -> i.getModel().equals(field)).collect(Collectors.toList());
            if (tempList != null && tempList.size() > 0) {
                DesformWidget widget = tempList.get(0);
                if (val != null) {
                    boolean isArrayData = this.isArrayDataWidget(widget);
                    if (isArrayData && !(val instanceof List)) {
                        List<String> elements = Arrays.asList(val.toString().split(","));
                        result.put(field, elements);
                    }
                }
                if (widget.getType() == WidgetTypes.LINK_RECORD) {
                    List<JSONObject> linkRecordList = null;
                    if (val != null) {
                        List<String> elements = Arrays.asList(val.toString().split(","));
                        String table = widget.getOptions().getSourceCode();
                        Query linkRecordQuery = new Query(Criteria.where("_id").in(elements));
                        linkRecordList = mongoTemplate.find(linkRecordQuery, JSONObject.class, table);
                    }
                    String linkRecordKey = widget.getKey();
                    if ("many".equals(widget.getOptions().getShowMode())) {
                        // 设置汇总字段
                        for (DesformWidget temp : widgetList.main) {
                            if (temp.getType() == WidgetTypes.SUMMARY) {
                                DesformOptions options = temp.getOptions();
                                if (options != null && linkRecordKey.equals(options.getLinkTable())) {
                                    if (linkRecordList == null || linkRecordList.size() == 0) {
                                        result.put(temp.getModel(), null);
                                        continue;
                                    }
                                    String model = options.getField();
                                    LinkRecordSummary summary = this.getLinkRecordSummary(linkRecordList, model);
                                    Object summaryVal = summary.getSummaryVal(options.getSummary());
                                    result.put(temp.getModel(), summaryVal);
                                }
                            }
                        }
                    } else {
                        // 设置关联字段
                        for (DesformWidget temp : widgetList.main) {
                            if (temp.getType() == WidgetTypes.LINK_FIELD) {
                                DesformOptions options = temp.getOptions();
                                // 保存方式保存
                                if (options != null && linkRecordKey.equals(options.getLinkRecordKey()) && "save".equals(options.getSaveType())) {
                                    if (linkRecordList == null || linkRecordList.size() == 0) {
                                        result.put(temp.getModel(), null);
                                        continue;
                                    }
                                    Object value = linkRecordList.get(0).get(options.getShowField());
                                    result.put(temp.getModel(), value);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }


    /**
     * 获取集合 值
     */
    private LinkRecordSummary getLinkRecordSummary(List<JSONObject> dataList, String field) {
        LinkRecordSummary summary = new LinkRecordSummary();
        List<BigDecimal> list = new ArrayList<>();
        int emptyCount = 0;
        int notEmptyCount = 0;
        for (JSONObject json : dataList) {
            Object value = json.get(field);
            if (value == null || "".equals(value.toString())) {
                emptyCount += 1;
            } else {
                notEmptyCount += 1;
                // 防止浮点小数精度
                BigDecimal itemValue = new BigDecimal(value.toString());
                list.add(itemValue);
            }
        }
        if (notEmptyCount == 0) {
            summary.isEmpty(emptyCount);
        } else {
            // 计算总和
            BigDecimal sum = new BigDecimal(0);
            BigDecimal max = null;
            BigDecimal min = null;
            for (BigDecimal temp : list) {
                sum = sum.add(temp);
                if (max == null || max.compareTo(temp) < 0) {
                    max = temp;
                }
                if (min == null || min.compareTo(temp) > 0) {
                    min = temp;
                }
            }
            // 平均数
            BigDecimal avg = sum.divide(new BigDecimal(notEmptyCount), 2, RoundingMode.HALF_UP);
            summary.setInfo(emptyCount, notEmptyCount, max, min, avg, sum);
        }
        return summary;
    }


    /**
     * 拥有人编辑权限
     * 判断拥有人是否包含当前用户用户、角色、部门
     */
    private boolean hasOwnUpdateAuth(DesignFormData designFormData, List<DesformWidget> widgets, String username, List<String> roleCodeList, List<String> departIdList) {
        boolean flag = false;
        String createBy = designFormData.getCreateBy();
        if (createBy != null && createBy.equals(username)) {
            return true;
        }
        JSONObject json = designFormData.getDesformData();
        if (widgets.size() > 0) {
            for (DesformWidget widget : widgets) {
                WidgetTypes type = widget.getType();
                String model = widget.getModel();
                if (flag) {
                    return flag;
                }
                if (WidgetTypes.SELECT_USER.equals(type)) {
                    Object obj = json.get(model);
                    if (obj == null) {
                        continue;
                    }
                    if (obj instanceof ArrayList) {
                        ArrayList list = (ArrayList) obj;
                        if (list.indexOf(username) >= 0) {
                            flag = true;
                            return flag;
                        }
                    } else if (obj instanceof JSONArray) {
                        JSONArray dataArray = json.getJSONArray(model);
                        if (dataArray.indexOf(username) >= 0) {
                            flag = true;
                            return flag;
                        }
                    } else {
                        String objStr = obj.toString();
                        for (String str : objStr.split(",")) {
                            if (str.equals(username)) {
                                flag = true;
                                break;
                            }
                        }
                    }
                } else if (WidgetTypes.SELECT_DEPART.equals(type)) {
                    Object obj = json.get(model);
                    if (obj == null) {
                        continue;
                    }
                    if (departIdList == null || departIdList.size() <= 0) {
                        continue;
                    }
                    if (obj instanceof ArrayList) {
                        ArrayList<String> list = (ArrayList) obj;
                        for (String str : list) {
                            if (departIdList.indexOf(str) >= 0) {
                                flag = true;
                                break;
                            }
                        }
                    } else if (obj instanceof JSONArray) {
                        JSONArray dataArray = json.getJSONArray(model);
                        for (int i = 0; i < dataArray.size(); i++) {
                            String str = dataArray.getString(i);
                            if (departIdList.indexOf(str) >= 0) {
                                flag = true;
                                break;
                            }
                        }
                    } else {
                        String objStr = obj.toString();
                        for (String str : objStr.split(",")) {
                            if (departIdList.indexOf(str) >= 0) {
                                flag = true;
                                break;
                            }
                        }
                    }

                } else if (WidgetTypes.ORG_ROLE.equals(type)) {
                    Object obj = json.get(model);
                    if (obj == null) {
                        continue;
                    }
                    if (roleCodeList == null || roleCodeList.size() <= 0) {
                        continue;
                    }
                    if (obj instanceof ArrayList) {
                        ArrayList<String> list = (ArrayList) obj;
                        for (String str : list) {
                            if (roleCodeList.indexOf(str) >= 0) {
                                flag = true;
                                break;
                            }
                        }
                    } else if (obj instanceof JSONArray) {
                        JSONArray dataArray = json.getJSONArray(model);
                        for (int i = 0; i < dataArray.size(); i++) {
                            String str = dataArray.getString(i);
                            if (roleCodeList.indexOf(str) >= 0) {
                                flag = true;
                                break;
                            }
                        }
                    } else {
                        String objStr = obj.toString();
                        for (String str : objStr.split(",")) {
                            if (roleCodeList.indexOf(str) >= 0) {
                                flag = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return flag;
    }

    @Override
    public DesignFormData copyDataById(String desformCode, String id) {
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        String titleField = this.getCopyTitleField(designForm);
        return this.copyData(desformCode, id, titleField);
    }


    @Transactional(rollbackFor = Exception.class)
    @Override
    public List<String> copyDataBatch(String desformCode, List<String> ids) {
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        String titleField = this.getCopyTitleField(designForm);
        List<String> newIds = new ArrayList<>();
        for (String id : ids) {
            DesignFormData data = this.copyData(desformCode, id, titleField);
            newIds.add(data.getId());
        }
        return newIds;
    }

}
