package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtil;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.dto.DataLogDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.RestUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.service.IDataMongoCurdService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.LinkRecordTempDataVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Primary
@Service("designFormDataMongoServiceImpl")
public class DesignFormDataMongoServiceImpl implements IDesignFormDataService {

    private static final Logger log = LoggerFactory.getLogger(DesignFormDataMongoServiceImpl.class);

    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Autowired
    IDataMongoCurdService dataMongoCurdService;

    public static ExecutorService cachedThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<>());

    /**
     * 保存到用户自定义Url
     *
     */
    private boolean saveToCustomUrl(DesignFormData designFormData, DesignForm designForm, HttpMethod method, boolean transactional) {
        boolean customUrlFail = false;
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray curl = designJson.getJSONObject("config").getJSONArray("customRequestURL");
        if (curl != null && curl.size() > 0) {
            String url = curl.getJSONObject(0).getString("url");
            if (oConvertUtils.isNotEmpty(url)) {
                url = url.trim();
                log.info("提交到用户自定义url:" + url);
                String regexp = "^https?:/{2}";
                if (!Pattern.compile(regexp).matcher(url).find()) {
                    url = RestUtil.getBaseUrl() + url;
                }
                JSONObject formData = JSON.parseObject(JSON.toJSONString(designFormData));
                formData.put("dataId", designFormData.getId());
                HttpHeaders headers = new HttpHeaders();
                String mediaType = "application/json";
                headers.setContentType(MediaType.APPLICATION_JSON);
                headers.set("Accept", mediaType);
                // 将请求头部和参数合成一个请求
                HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
                String token = request.getHeader("X-Access-Token");
                headers.set("X-Access-Token", token);
                ResponseEntity<JSONObject> response = RestUtil.request(url, method, headers, null, formData, JSONObject.class);
                if (HttpStatus.OK == response.getStatusCode()) {
                    JSONObject res = response.getBody();
                    String success = "success";
                    if (res == null || !res.getBooleanValue(success)) {
                        String message = "";
                        if (res != null) {
                            String resMessage = res.getString("message");
                            if (oConvertUtils.isNotEmpty(resMessage)) {
                                message = ":" + resMessage;
                            }
                        }
                        log.error("同步保存到用户自定义URL失败：" + response.toString());
                        if (transactional) {
                            throw new JeecgBootException("保存到自定义URL失败" + message);
                        } else {
                            customUrlFail = true;
                        }
                    }
                } else {
                    log.error("同步保存到用户自定义URL失败：" + response.toString());
                    if (transactional) {
                        throw new JeecgBootException("同步保存到用户自定义URL失败");
                    } else {
                        customUrlFail = true;
                    }
                }
            }
        }
        return customUrlFail;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Result<?> editOne(DesignFormData designFormData) {
        String desformCode = designFormData.getDesformCode();
        if (StringUtil.isEmpty(desformCode)) {
            return Result.error("必须传递 desformCode 参数");
        }
        DesignForm designForm = getDesignFormByCode(desformCode);
        if (designForm == null) {
            return Result.error("表单设计器（" + desformCode + "）不存在");
        }
        designFormData.setDesformId(designForm.getId());
        designFormData.setDesformCode(designForm.getDesformCode());
        designFormData.setDesformName(designForm.getDesformName());

        if (DesformConstant.DESFORM_TYPE_SV.equals(designForm.getDesformType())) {
            // 数据保存到父表单中
            desformCode = designForm.getParentCode();
        }
        JSONObject desformData = designFormData.getDesformData();
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray dataList = designJson.getJSONArray("list");

        // 保存前检查唯一性
        String uniqueMessage = addEditCheckUniqueField(desformCode, dataList, desformData);
        if (oConvertUtils.isNotEmpty(uniqueMessage)) {
            return Result.error(uniqueMessage);
        }

        // 保存关联记录的临时数据
        if (!saveLinkRecordTempData(designFormData)) {
            throw new JeecgBootException("保存关联记录的临时数据失败");
        }
        desformData = designFormData.getDesformData();

        // 查出来旧数据用于特殊处理
        DesignFormData oldFormData = getById(desformCode, designFormData.getId());
        if (oldFormData == null) {
            return Result.error("未找到对应数据!");
        }

        List<String> removeKeys = new ArrayList<>();

        // 单独移除字典字段（_dictText,_dictColor），字典字段不需要保存数据，在编辑页面加载数据时自动生成
        List<String> dataKeys = new ArrayList<>(desformData.keySet());
        for (String key : dataKeys) {
            if (key.endsWith("_dictText") || key.endsWith("_dictColor")) {
                desformData.remove(key);
                removeKeys.add(key);
            }
        }

        // 将最新的数据设置到表单数据中
        designFormData.setDesformDataJson(desformData.toJSONString());

        // 判断是否是部分编辑，如果是部分编辑数据时,不能删除其他的数据字段
        boolean isPartEdit = desformData.getBooleanValue("__CFG_PART_EDIT");
        if (!isPartEdit) {
            // 需要过滤的数据key：包括数据库中原来的key，和最新数据中的key，以及本来就为空的key
            Set<String> allKeys = new HashSet<>();
            allKeys.addAll(desformData.keySet());
            allKeys.addAll(oldFormData.getDesformData().keySet());
            for (String key : allKeys) {
                // 已经在上面处理过的字段,就不需要过滤
                if (removeKeys.contains(key)) {
                    continue;
                }
                Object newValue = desformData.get(key);
                Object oldValue = oldFormData.getDesformData().get(key);
                if (newValue == null && oldValue != null) {
                    removeKeys.add(key);
                }
            }
        }

        HttpMethod method = HttpMethod.PUT;

        try {
            // 同步到Online表单
            saveToCgform(designFormData, dataList, method);
        } catch (Exception e) {
            log.error("同步更新到Online表单失败", e);
            throw new JeecgBootException("同步更新到Online表单失败：" + e.getMessage());
        }

        if ("ONLINE-DATA-TEMP-ID".equals(designFormData.getId())) {
            // 临时数据ID，直接返回
            return Result.OK("添加成功", designFormData.getId());
        }

        JSONObject config = designJson.getJSONObject("config");

        // 有子表数据，需要设置唯一id
        Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(dataList);
        fullSubTableDataId(desformCode, specialWidgets.get(WidgetTypes.SUB_TABLE_DESIGN), designFormData);

        // 真正修改表单数据
        designFormData.setDesformId(null);
        designFormData.setDesformCode(null);
        dataMongoCurdService.update(desformCode, designFormData);


        // 移除不用的key，设置为null不会删除字段
        if (removeKeys.size() > 0) {
            dataMongoCurdService.removeField(desformCode, designFormData.getId(), removeKeys.toArray(new String[0]));
        }

        // 保存到自定义URL
        boolean transactional = config.getBooleanValue("transactional");
        boolean customUrlFail = saveToCustomUrl(designFormData, designForm, method, transactional);

        // 关联记录，对面表同步更新
        List<JSONObject> widgets = specialWidgets.get(WidgetTypes.LINK_RECORD);
        linkRecordTwoWay(desformCode, widgets, designFormData, oldFormData, "UPDATE");

        // 异步保存操作记录日志
        pushUpdateDataLogAsync(designForm, oldFormData, designFormData);
        // 触发流程
        signalStartProcess("update", oldFormData, desformCode, designFormData.isTriggerProcess());

        JSONObject result = new JSONObject();
        result.put("dataId", designFormData.getId());
        result.put("customURLFail", customUrlFail);
        return Result.OK("修改成功！", result);
    }

    /**
     * 保存前检查唯一字段
     */
    private String addEditCheckUniqueField(String desformCode, JSONArray dataList, JSONObject desformData) {
        // 找出需要检查唯一的字段
        List<JSONObject> uniqueFields = new ArrayList<>();
        DesformUtils.recursiveAllWidget(dataList, (type, item, parent) -> {
            JSONObject options = item.getJSONObject("options");
            if (options == null) {
                return;
            }
            Boolean unique = options.getBoolean("unique");
            if (unique != null && unique) {
                uniqueFields.add(item);
            }
        });
        if (uniqueFields.isEmpty()) {
            return null;
        }
        for (JSONObject uniqueField : uniqueFields) {
            String name = uniqueField.getString("name");
            String model = uniqueField.getString("model");
            String value = desformData.getString(model);

            // 空值不检查唯一性
            if (oConvertUtils.isEmpty(value)) {
                continue;
            }

            String dataId = desformData.getString("_id");
            boolean isUnique = checkUniqueForField(desformCode, model, value, dataId);
            if (!isUnique) {
                return "保存失败：【" + name + "】的值不允许重复！";
            }
        }
        return null;
    }

    /**
     * 保存引用表数据，如果是引用表数据，需要先保存到对应的表单中
     */
    private boolean saveLinkRecordTempData(DesignFormData designFormData) {
        JSONObject desformData = designFormData.getDesformData();
        JSONArray tempData = desformData.getJSONArray("__LINK_RECORD_TEMP_DATA__");
        Map<String, List<String>> successMap = new HashMap<>();
        if (tempData != null && !tempData.isEmpty()) {
            for (int i = 0; i < tempData.size(); i++) {
                LinkRecordTempDataVo temp = tempData.getObject(i, LinkRecordTempDataVo.class);
                // 保存数据
                List<JSONObject> dataList = temp.getDataList();
                List<String> newDataIds = new ArrayList<>();
                for (JSONObject data : dataList) {
                    DesignFormData entity = new DesignFormData();
                    entity.setDesformCode(temp.getDesformCode());
                    entity.setDesformDataJson(data.toJSONString());
                    Result<?> result = this.addOne(entity);

                    if (result.isSuccess()) {
                        newDataIds.add(entity.getId());
                        successMap.computeIfAbsent(temp.getDesformCode(), k -> new ArrayList<>()).add(entity.getId());
                    } else {
                        log.error("关联记录的临时数据保存失败：" + result.getMessage());
                        // 成功的数据，需要回滚
                        AtomicInteger count = new AtomicInteger();
                        successMap.forEach((key, value) -> {
                            count.set(count.get() + value.size());
                            dataMongoCurdService.deleteBatch(key, value);
                        });
                        log.error("关联记录的临时数据保存失败，已回滚 " + count.get() + " 条数据");
                        return false;
                    }
                }

                // 移除旧的临时数据并添加新的数据
                List<String> oldDataIds = desformData.getJSONArray(temp.getModel()).toJavaList(String.class);
                oldDataIds = oldDataIds.stream().filter(id -> !id.startsWith("temp-")).collect(Collectors.toList());
                oldDataIds.addAll(newDataIds);
                desformData.put(temp.getModel(), oldDataIds);
            }

            // 移除临时数据字段
            desformData.remove("__LINK_RECORD_TEMP_DATA__");
            designFormData.setDesformDataJson(desformData.toJSONString());
        }
        return true;
    }

    /**
     * 异步添加新增操作的数据日志
     */
    private void pushInsertDataLogAsync(String desformCode, DesignFormData designFormData) {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        cachedThreadPool.execute(() -> {
            pushDataLog(loginUser, desformCode, designFormData.getId(), " 创建了记录");
        });
    }

    /**
     * 异步添加编辑操作的数据日志
     */
    private void pushUpdateDataLogAsync(DesignForm designForm, DesignFormData oldFormData, DesignFormData newFormData) {
        // 在新线程中执行，先取出当前租户和登录用户
        String tenantId = TenantContext.getTenant();
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        cachedThreadPool.execute(() -> {
            TenantContext.setTenant(tenantId);
            // 复制数据，防止调用后参数被修改
            DesignFormData oldData = new DesignFormData();
            BeanUtils.copyProperties(oldFormData, oldData);
            DesignFormData newData = new DesignFormData();
            BeanUtils.copyProperties(newFormData, newData);
            pushUpdateDataLog(loginUser, designForm, oldData, newData);
        });
    }

    /**
     * 添加编辑操作的数据日志
     */
    private void pushUpdateDataLog(LoginUser loginUser, DesignForm designForm, DesignFormData oldFormData, DesignFormData newFormData) {
        List<String> changeLogs = new ArrayList<>();

        // 根据option配置对数据进行转化
        List<DesignFormData> dataList = new ArrayList<>();
        dataList.add(oldFormData);
        dataList.add(newFormData);
        translateListData(designForm, dataList);

        // 处理关联字段的值
        queryLinkFieldData(designForm, dataList, true);

        JSONObject oldData = dataList.get(0).getDesformData();
        JSONObject newData = dataList.get(1).getDesformData();

        // 记录需要修改的字段
        HashSet<String> modelSet = new HashSet<>();
        modelSet.addAll(oldData.keySet());
        modelSet.addAll(newData.keySet());

        // 生成日志
        DesformUtils.recursiveAllWidget(designForm, (type, item, parent) -> {
            String model = item.getString("model");
            if (!modelSet.contains(model)) {
                return;
            }

            // 子表单独处理
            if (type == WidgetTypes.SUB_TABLE_DESIGN) {
                pushUpdateDataLogForSubTable(changeLogs, oldData, newData, item);
                return;
            }

            Object oldValue = oldData.get(model);
            Object newValue = newData.get(model);

            boolean oldIsEmpty;
            if (oldValue == null) {
                oldIsEmpty = true;
            } else if (oldValue instanceof Collection) {
                oldIsEmpty = ((Collection<?>) oldValue).isEmpty();
            } else {
                oldIsEmpty = oConvertUtils.isEmpty(oldValue);
            }
            boolean newIsEmpty;
            if (newValue == null) {
                newIsEmpty = true;
            } else if (newValue instanceof Collection) {
                newIsEmpty = ((Collection<?>) newValue).isEmpty();
            } else {
                newIsEmpty = oConvertUtils.isEmpty(newValue);
            }
            if (oldIsEmpty && newIsEmpty) {
                return;
            }
            if (oldIsEmpty) {
                oldValue = "空";
            }
            if (newIsEmpty) {
                newValue = "空";
            }

            if (oldValue.equals(newValue)) {
                return;
            }

            // 如果有字典，记录时使用字典的值
            String dictModel = model + "_dictText";
            String oldValueDict = oldData.getString(dictModel);
            if (oConvertUtils.isNotEmpty(oldValueDict)) {
                oldValue = oldValueDict;
            }
            String newValueDict = newData.getString(dictModel);
            if (oConvertUtils.isNotEmpty(newValueDict)) {
                newValue = newValueDict;
            }

            String name = item.getString("name");
            changeLogs.add("将[" + name + "]的值由【" + oldValue + "】修改为【" + newValue + "】");
        });

        if (changeLogs.isEmpty()) {
            return;
        }

        String content = String.join("；", changeLogs);
        pushDataLog(loginUser, designForm.getDesformCode(), oldFormData.getId(), content);
    }

    private void pushUpdateDataLogForSubTable(List<String> changeLogs, JSONObject oldMainData, JSONObject newMainData, JSONObject widget) {
        String model = widget.getString("model");

        JSONArray oldSubData = oldMainData.getJSONArray(model);
        if (oldSubData == null) {
            oldSubData = new JSONArray();
        }
        JSONArray newSubData = newMainData.getJSONArray(model);
        if (newSubData == null) {
            newSubData = new JSONArray();
        }
        List<String> oldSubIds = oldSubData.stream().map(item -> ((JSONObject) item).getString("_id")).collect(Collectors.toList());
        List<String> newSubIds = newSubData.stream().map(item -> ((JSONObject) item).getString("_id")).collect(Collectors.toList());

        // 新增的数据
        List<String> addSubIds = newSubIds.stream().filter(item -> !oldSubIds.contains(item)).collect(Collectors.toList());
        // 删除的数据
        List<String> removeSubIds = oldSubIds.stream().filter(item -> !newSubIds.contains(item)).collect(Collectors.toList());
        // 修改的数据
        List<String> updateSubIds = new ArrayList<>();
        for (int i = 0; i < oldSubData.size(); i++) {
            String oldId = oldSubData.getJSONObject(i).getString("_id");
            JSONObject oldSubItem = oldSubData.getJSONObject(i);
            // 删除和新增的数据不需要判断
            if (addSubIds.contains(oldId) || removeSubIds.contains(oldId)) {
                continue;
            }
            JSONObject newSubItem = (JSONObject) newSubData.stream().filter(item -> ((JSONObject) item).getString("_id").equals(oldId)).findFirst().orElse(null);
            if (newSubItem == null) {
                continue;
            }
            if (!oldSubItem.equals(newSubItem)) {
                updateSubIds.add(oldId);
            }
        }

        List<String> logs = new ArrayList<>();
        if (addSubIds.size() > 0) {
            logs.add("新增了" + addSubIds.size() + "条");
        }
        if (removeSubIds.size() > 0) {
            logs.add("删除了" + removeSubIds.size() + "条");
        }
        if (updateSubIds.size() > 0) {
            logs.add("修改了" + updateSubIds.size() + "条");
        }
        if (!logs.isEmpty()) {
            String name = widget.getString("name");
            changeLogs.add(String.join("，", logs) + "[" + name + "]的数据");
        }
    }

    /**
     * 保存数据日志
     */
    private void pushDataLog(LoginUser loginUser, String desformCode, String dataId, String content) {
        DataLogDTO dataLog = new DataLogDTO("", dataId, content, "comment");
        dataLog.setTableName("desform:" + desformCode);
        dataLog.setCreateName(loginUser.getRealname());
        sysBaseApi.saveDataLog(dataLog);
    }

    @Override
    public Result<?> deleteOne(DesignFormData designFormData) {
        String desformCode = designFormData.getDesformCode();
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("必须传递 desformCode");
        }

        DesignForm designForm = getDesignFormByCode(desformCode);
        if (designForm == null) {
            return Result.error("表单设计器（" + desformCode + "）不存在");
        }
        designFormData = getById(desformCode, designFormData.getId());
        if (designFormData == null) {
            return Result.error("未找到对应实体");
        }

        dataMongoCurdService.delete(designFormData.getDesformCode(), designFormData.getId());

        // 同步Online表单数据
        syncRemoveOnlineData(designFormData);

        // 俩表同步删除
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(designList);
        List<JSONObject> widgets = specialWidgets.get(WidgetTypes.LINK_RECORD);
        linkRecordTwoWay(desformCode, widgets, designFormData, null, "DELETE");

        return Result.ok("删除成功");
    }
}
