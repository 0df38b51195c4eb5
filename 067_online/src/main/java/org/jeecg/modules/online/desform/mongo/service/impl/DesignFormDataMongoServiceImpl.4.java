package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.constant.enums.MessageTypeEnum;
import org.jeecg.common.lowapp.api.ILowAppBaseApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Form data service registered as the primary IDesignFormDataService. It fills auto numbers and
 * composed text, keeps two-way links in step, and sends submission notices.
 */
@Slf4j
@Primary
@Service("designFormDataMongoServiceImpl")
public class DesignFormDataMongoServiceImpl implements IDesignFormDataService {
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Autowired
    @Lazy
    ILowAppBaseApi lowAppBaseApi;

    @Autowired
    JeecgBaseConfig jeecgBaseConfig;

    @Autowired
    RedisUtil redisUtil;


    /**
     * 自动编码填值
     * @param desformCode
     * @param widgets
     * @param designFormData
     */
    private synchronized void fullAutoNumber(String desformCode, List<JSONObject> widgets, DesignFormData designFormData) {
        // synchronized keeps the Redis read, increment and write of the counters from interleaving
        // between threads of this bean.
        if(widgets == null || widgets.isEmpty()) {
            return;
        }
        JSONObject dataJson = JSON.parseObject(designFormData.getDesformDataJson());
        // 执行编码自动填值
        for(JSONObject widget : widgets) {
            String widgetKey = widget.getString("key");
            String model = widget.getString("model");
            JSONArray numberRules = widget.getJSONObject("options").getJSONArray("numberRules");
            StringBuilder valueBuilder = new StringBuilder();
            // 构造编码值
            for(int i=0;i<numberRules.size(); i++) {
                JSONObject rule = numberRules.getJSONObject(i);
                String type = rule.getString("type");
                switch (type) {
                    case "number":
                        // 流水号
                        // 获取流水号起始值
                        int start = rule.getIntValue("start") - 1;
                        // 获取流水号值,  前缀 + 单据Key + 编码字段Key
                        Integer mode = rule.getInteger("mode");
                        String redisKey = "sys:desform:auto-number:"
                                + desformCode
                                + ":" + widgetKey;
                        Object cacheObj = redisUtil.get(redisKey);
                        JSONObject cacheJson;
                        if(cacheObj == null) {
                            cacheJson = new JSONObject();
                            cacheJson.put("value", start);
                        }else {
                            cacheJson = JSON.parseObject(cacheObj.toString());
                        }
                        // 判断值的重置规则
                        Integer reset = rule.getInteger("reset");
                        // A missing "time" gives epoch zero. A fresh entry then never counts as
                        // the same day, week, month or year, and falls back to start.
                        Date lastDate = new Date(cacheJson.getLongValue("time"));
                        if(DesformConstant.AUTO_NUMBER_RESET_TYPE_DAY.equals(reset)) {
                            // 按天重置
                            if(!DateUtils.isSameDay(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        }else if(DesformConstant.AUTO_NUMBER_RESET_TYPE_WEEK.equals(reset)) {
                            // 按周重置
                            if(!DateUtils.isSameWeek(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        }else if(DesformConstant.AUTO_NUMBER_RESET_TYPE_MONTH.equals(reset)) {
                            // 按月重置
                            if(!DateUtils.isSameMonth(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        }else if(DesformConstant.AUTO_NUMBER_RESET_TYPE_YEAR.equals(reset)) {
                            // 按年重置
                            if(!DateUtils.isSameYear(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        }
                        // 执行递增
                        Integer value = cacheJson.getInteger("value");
                        // The counter is incremented before use, which is why start was lowered by
                        // one. With start 1 and no cached entry, 0 is stored and the first number
                        // is 1.
                        cacheJson.put("value", ++value);
                        // 保存最新值
                        cacheJson.put("time", new Date().getTime());
                        // The new value and time are written back before any padding check. A
                        // later overflow reset therefore overwrites this write with 0.
                        redisUtil.set(redisKey, cacheJson.toJSONString(), 0L);
                        if(DesformConstant.AUTO_NUMBER_MODE_1.equals(mode)) {
                            // 流水号直接输出
                            valueBuilder.append(value);
                        }else {
                            // 根据流水位数补全
                            Integer length = rule.getInteger("length");
                            boolean continueFlag = rule.getBooleanValue("continue");
                            // The padding width comes from "length": with length 4, value 7
                            // becomes "0007". Value 12345 stays "12345", which is longer than 4.
                            // Without "continue", that case prints "0000" and stores 0, so the
                            // next number is "0001".
                            String text = String.format("%0" + length + "d", value);
                            // 判断补位后位数是否超出流水长度
                            if(text.length() > length && !continueFlag) {
                                // 如果超出流水长度，则重置为0
                                text = String.format("%0" + length + "d", 0);
                                cacheJson.put("value", 0);
                                redisUtil.set(redisKey, cacheJson.toJSONString(), 0L);
                            }
                            valueBuilder.append(text);
                        }
                        break;
                    case "create_date":
                        // 日期
                        String format = rule.getString("format");
                        if("custom".equals(format)) {
                            format = rule.getString("formatCustom");
                        }
                        if(oConvertUtils.isNotEmpty(format)) {
                            // 格式化当前时间
                            valueBuilder.append(DateUtils.formatDate(new Date(), format));
                        }
                        break;
                    case "text":
                        // 固定文本
                        String text = rule.getString("text");
                        if(oConvertUtils.isNotEmpty(text)) {
                            valueBuilder.append(text);
                        }
                        break;
                    case "field":
                        // 字段值
                        String fieldModel = rule.getString("model");
                        if(oConvertUtils.isNotEmpty(fieldModel)) {
                            // An absent field gives null, and StringBuilder appends it as the text
                            // "null".
                            String fieldValue = dataJson.getString(fieldModel);
                            valueBuilder.append(fieldValue);
                        }
                        break;
                }
            }
            // 设置编码值
            dataJson.put(model, valueBuilder.toString());
        }
        designFormData.setDesformDataJson(dataJson.toJSONString());
    }



    /**
     * 文本组合自动填值
     * @param desformCode
     * @param specialWidgets
     * @param designFormData
     */
    private void fullTextCompose(String desformCode, Map<WidgetTypes, List<JSONObject>> specialWidgets, DesignFormData designFormData) {
        List<JSONObject> widgets = specialWidgets.get(WidgetTypes.TEXT_COMPOSE);
        if(widgets == null || widgets.isEmpty()) {
            return;
        }
        JSONObject models = designFormData.getDesformData();
        for(JSONObject widget : widgets) {
            String model = widget.getString("model");
            String value = models.getString(model);
            if(oConvertUtils.isEmpty(value)) {
                continue;
            }
            // 替换占位符
            Matcher matcher = DesformConstant.PLACE_PATTERN.matcher(value);
            // The matcher walks the original text, not the rewritten one. A substituted value that
            // itself looks like a placeholder is not expanded again. replace swaps every
            // occurrence of the placeholder at once.
            while(matcher.find()) {
                String phText = matcher.group(0);
                String phModel = matcher.group(1);
                String phValue = models.getString(phModel);
                // A placeholder whose field is missing is replaced with empty text rather than
                // left in place.
                if(phValue == null) {
                    phValue = "";
                }
                value = value.replace(phText, phValue);
            }
            // Compose widgets run in list order, so one that references another sees it already
            // expanded only if that widget came earlier.
            models.put(model, value);
        }
    }





    /**
     * 双向关联字段 保存\更新 后事件处理
     * <p>
     * 双向关联事件传值说明：
     * 情况1 非双向关联字段：newData 和 oldData 都为null
     * 情况2 双向关联字段：
     * 情况2.1 数据新增：newData保存新保存的数据，oldData为null；
     * 情况2.2 数据编辑：newData为修改后新数据，oldData为修改前的数据；
     * </p>
     * 1、更新关联数据：保存或更新时，自动把关联的数据也绑定新数据主键id到指定字段
     * 2、其他数据关联的数据，再次更新这条数据时候，自动取消关联的数据：绑定自己id到其他数据指定的字段里时，如果取消了该关联，就要把它移除
     *
     * @param desformCode 当前更新的表单
     * @param widgets     双向关联字段组件信息
     * @param designFormData      当前表单数据内容
     * @param oldFormData 编辑数据时，旧数据内容
     * @param actionType  操作类型 UPDATE、DELETE、LOGIC_DELETE
     */
    private synchronized void linkRecordTwoWay(String desformCode, List<JSONObject> widgets, DesignFormData designFormData, DesignFormData oldFormData, String actionType) {
        if(widgets == null || widgets.isEmpty()) {
            return;
        }
        // 是否为删除动作：包含物理和逻辑删除
        boolean isDelete = "DELETE".equals(actionType);
        // 是否为逻辑删除
        boolean isLogicDelete = "LOGIC_DELETE".equals(actionType);
        // Logical delete counts as a delete for all back-link handling.
        isDelete = isDelete || isLogicDelete;
        // 新数据
        JSONObject newData = designFormData.getDesformData();
        // 旧数据
        JSONObject oldData = null;
        if(oldFormData != null) {
            oldData = oldFormData.getDesformData();
        }
        // Without old data, old and new ids are the same list, so nothing counts as removed. Only
        // links are added.
        if(oldData == null) {
            oldData = newData;
        }
        for(JSONObject widget : widgets) {
            JSONObject options = widget.getJSONObject("options");
            String twoWayModel = options.getString("twoWayModel");
            // 双向关联字段为空时
            if(oConvertUtils.isEmpty(twoWayModel)) {
                continue;
            }
            String model = widget.getString("model");
            log.info("---自动更新双向关联数据---字段: desformCode={}，twoWayModel={}， model={}", desformCode, twoWayModel, model);
            log.debug("---自动更新双向关联数据---字段: options={}", options);

            List<String> oldDataIds = getRelationFieldDataIds(oldData, model);
            // 子表数据是更新后需要保存的最新的子表主键ID
            List<String> newDataIds = getRelationFieldDataIds(newData, model);
            // 子表数据是删除后需要删除的数据主键ID
            List<String> needToDeleteDataIds = new ArrayList(oldDataIds);
            // Removed links are the old ids minus the new ids. For example, old [a,b] and new
            // [b,c] give [a].
            needToDeleteDataIds.removeAll(newDataIds);

            String sourceCode = options.getString("sourceCode");
            boolean isSubTable = widget.getBooleanValue("isSubTable");
            // Deleting a record that owns sub-table rows deletes the rows it currently lists,
            // logically or physically to match the action. Back-links are then skipped for that
            // widget.
            if(isSubTable && isDelete) {
                // 删除子表数据
                if(isLogicDelete) {
                    removeBatchLogicallyByIds(sourceCode, newDataIds);
                }else {
                    removeBatchByIds(sourceCode, newDataIds);
                }
                continue;
            }else {
                // On save, sub-table rows dropped from the list are logically deleted.
                if(isSubTable && !needToDeleteDataIds.isEmpty()) {
                    // 子表数据更新后，移除的子表数据，需要逻辑删除
                    removeBatchLogicallyByIds(sourceCode, needToDeleteDataIds);
                }
            }

            List<DesignFormData> updateDataList = new ArrayList<>();
            // 查询所有关联的数据
            List<String> newAndOldDataIds = new ArrayList<>();
            // Both old and new targets are loaded, so ids present in both lists appear twice in
            // the lookup.
            newAndOldDataIds.addAll(oldDataIds);
            newAndOldDataIds.addAll(newDataIds);
            List<DesignFormData> sourceDataList = getByIds(sourceCode, newAndOldDataIds);
            if(sourceDataList == null) {
                continue;
            }
            // Rules per target record: if it holds this id, a delete removes it. An update removes
            // it only when the target was dropped, otherwise the record is skipped. If it lacks
            // the id, a delete skips it and an update adds it. Only changed records reach the
            // batch update.
            for(DesignFormData sourceData : sourceDataList) {
                // 双向关联数据字段Key
                Object idsObj = sourceData.getDesformData().get(twoWayModel);
                JSONArray ids;
                // A back-link field holding anything other than a list is treated as an empty
                // list.
                if(idsObj instanceof List) {
                    ids = sourceData.getDesformData().getJSONArray(twoWayModel);
                }else {
                    ids = new JSONArray();
                }
                // 缓存旧的关联字段值
                if(!isDelete) {
                    String relationPrimaryTableForeignKey = "sys:cache:desform:relFieldOldVal::" + sourceCode
                            + ":" + twoWayModel;
                    // The old ids are kept for 30 * 60 = 1800 seconds under one key per source
                    // form and back-link field. The same value is written once per target record.
                    redisUtil.set(relationPrimaryTableForeignKey, oldDataIds, 30 *60); //缓存半小时
                    log.info("---自动更新双向关联数据----Cache Relation PrimaryTable，key={}，oldDataIds={}", relationPrimaryTableForeignKey, ids);
                }
                // 判断此关联数据里是否已经包含当前数据
                if(ids.contains(designFormData.getId())) {
                    // 以下代码，如果取消当前数据的关联，就从此关联里移除数据
                    if(isDelete) {
                        // 方案1：删除时，移除
                        ids.remove(designFormData.getId());
                    }else {
                        // 方案2：更新时，非本次关联的数据，移除
                        if(!needToDeleteDataIds.contains(sourceData.getId())) {
                            // 不是子表关联的数据不需要处理
                            continue;
                        }
                        // 当前数据已经关联此数据，进行移除
                        ids.remove(designFormData.getId());
                    }
                }else {
                    // 不包含时处理
                    if(isDelete) {
                        // 删除动作，并且不包含此数据，不处理
                        continue;
                    }else {
                        // 更新操作时，添加数据
                        ids.add(designFormData.getId());
                    }
                }
                // 保存数据
                sourceData.getDesformData().put(twoWayModel, ids);
                // 执行表达式和联动赋值
                handlerExpressionVal(sourceData);
                // 添加到需要更新的数据
                updateDataList.add(sourceData);
            }
            // 批量更新
            if(!updateDataList.isEmpty()) {
                updateBatchById(updateDataList);
            }
        }
    }

    /**
     * 获取该字段数据值中的 关联的数据ID
     * @param data
     * @param model
     * @return
     */
    private List<String> getRelationFieldDataIds(JSONObject data, String model) {
        // Accepts a JSON array, any other List, or a single value, which becomes a one-element
        // list. Empty values give an empty list.
        Object dataIdArrayObj = data.get(model);
        if(oConvertUtils.isEmpty(dataIdArrayObj)) {
            return new ArrayList();
        }
        List<String> dataIds;
        if(dataIdArrayObj instanceof JSONArray) {
            JSONArray dataIdArray = data.getJSONArray(model);
            if (dataIdArray == null) {
                // 如果双向关联字段主键ID为空，不处理
                return new ArrayList();
            }
            dataIds = dataIdArray.toJavaList(String.class);
        }else if(dataIdArrayObj instanceof List) {
            // The list is copied so callers can change the result without touching the form data.
            dataIds = new ArrayList<>((List<String>)dataIdArrayObj);
        }else {
            dataIds = new ArrayList<>();
            dataIds.add(dataIdArrayObj.toString());
        }
        return dataIds;
    }

    /**
     * 双向关联字段事件处理（恢复数据时使用）
     *
     * @param desformCode 当前更新的表单
     * @param widgets     双向关联字段组件信息
     * @param designFormData      当前表单数据内容
     */
    @Deprecated
    private synchronized void linkRecordTwoWayForRestore(String desformCode, List<JSONObject> widgets, DesignFormData designFormData) {
        if(widgets == null || widgets.isEmpty()) {
            return;
        }
        JSONObject data = designFormData.getDesformData();
        for(JSONObject widget : widgets) {
            JSONObject options = widget.getJSONObject("options");
            String twoWayModel = options.getString("twoWayModel");
            // 双向关联字段为空时
            if(oConvertUtils.isEmpty(twoWayModel)) {
                continue;
            }
            String model = widget.getString("model");
            JSONArray dataIdArray = data.getJSONArray(model);
            if(dataIdArray == null || dataIdArray.isEmpty()) {
                continue;
            }
            String sourceCode = options.getString("sourceCode");
            List<String> dataIds = dataIdArray.toJavaList(String.class);
            boolean isSubTable = widget.getBooleanValue("isSubTable");
            // Sub-table rows are restored instead of linked back.
            if(isSubTable) {
                // 恢复子表数据
                restoreData(sourceCode, dataIds);
                continue;
            }
            List<DesignFormData> sourceDataList = getByIds(sourceCode, dataIds);
            List<DesignFormData> updateDataList = new ArrayList<>();
            for(DesignFormData sourceData : sourceDataList) {
                // 双向关联数据字段Key
                Object idsObj = sourceData.getDesformData().get(twoWayModel);
                JSONArray ids;
                if(idsObj instanceof List) {
                    ids = sourceData.getDesformData().getJSONArray(twoWayModel);
                }else {
                    ids = new JSONArray();
                }
                // 判断此关联数据里是否已经包含当前数据
                if(ids.contains(designFormData.getId())) {
                    // 已经包含此数据时，跳过
                    continue;
                }
                // 不包含数据，添加数据
                ids.add(designFormData.getId());
                // 构建更新数据
                JSONObject newData = new JSONObject();
                newData.put(twoWayModel, ids);
                // Only the back-link field is sent in the update, built on a fresh object.
                DesignFormData updateData = new DesignFormData(sourceCode, newData);
                updateData.setId(sourceData.getId());
                // 保存数据Id
                updateDataList.add(updateData);
            }
            // 批量更新
            if(!updateDataList.isEmpty()) {
                updateBatchById(updateDataList);
            }
        }
    }

    /**
     * 异步发送表单相关通知
     * @param designFormData
     * @param designForm
     * @param designList
     * @param config
     * @param isExternal true 外发链接填报，false 系统内填报
     */
    private void sendReportNotice(DesignFormData designFormData, DesignForm designForm, JSONArray designList, JSONObject config, boolean isExternal) {
        DesformUtils.asyncMethod(()->{
            try {
                if(oConvertUtils.isNotEmpty(designForm.getTenantId())) {
                    // The tenant is set inside the task, so calls made from it run under the
                    // form's tenant.
                    TenantContext.setTenant(designForm.getTenantId().toString());
                }
                boolean enableNotice = config.getBooleanValue("enableNotice");
                if(!enableNotice) {
                    // 不开启通知
                    return;
                }
                String noticeMode = config.getString("noticeMode");
                // In "external" mode, only submissions through an outside link send a notice.
                if("external".equals(noticeMode) && !isExternal) {
                    // 代表为外发链接填报时，才发送通知
                    return;
                }
                String lowAppId = designForm.getLowAppId();
                // App-menu links are used only when the form belongs to a low-code app and tenant
                // control is on.
                boolean isLowApp = oConvertUtils.isNotEmpty(lowAppId) && MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL;
                String noticeType = config.getString("noticeType");
                // 通知对象，多个，拼接返回
                Object noticeReceiverObject = config.get("noticeReceiver");
                String noticeReceiver;
                if(noticeReceiverObject instanceof List) {
                    // Several receivers are joined into one comma-separated string.
                    noticeReceiver = String.join(",", config.getJSONArray("noticeReceiver").toJavaList(String.class));
                }else {
                    noticeReceiver = config.getString("noticeReceiver");
                }
                MessageDTO md = new MessageDTO();
                md.setToAll(false);
                md.setTitle("[" + designForm.getDesformName() + "]新增了一条数据");
                md.setToUser(noticeReceiver);
                String domainUrl = jeecgBaseConfig.getDomainUrl().getPc();
                String moreLink, formLink;
                if(isLowApp) {
                    // 获取表单在低代码应用中菜单信息
                    JSONObject menu = lowAppBaseApi.getLowAppMenuByDesformIdOrCode(lowAppId, designForm.getId(), designForm.getDesformCode());
                    String formType = "form";
                    String menuUrl;
                    String menuType;
                    if(menu != null) {
                        menuUrl = menu.getString("menuUrl");
                        menuType = menu.getString("type");
                    }else {
                        menuUrl = designForm.getId();
                        menuType = "form";
                    }
                    String linkAfter;
                    // A menu of type "form", or no menu at all, links under /form/. Other menu
                    // types link under /desform/.
                    if(formType.equals(menuType)) {
                        linkAfter = "/form/" + menuUrl;
                    }else {
                        linkAfter = "/desform/" + menuUrl;
                    }
                    moreLink = domainUrl + "/myapp/" + lowAppId + linkAfter;
                    formLink = moreLink + "?open=" + designForm.getDesformCode();
                }else {
                    // 填报链接：快速填报
                    formLink = domainUrl + "/online/desform?open=" + designForm.getDesformCode();
                    // 转到模板类型列表
                    moreLink = domainUrl + "/online/desform/list/" + designForm.getDesformCode();
                }
                // 系统通知模板替换数据
                Map<String, Object> data = new HashMap<>();
                LoginUser createUser = sysBaseApi.getUserByName(designForm.getCreateBy());
                if(createUser != null) {
                    data.put("userName", createUser.getRealname());
                }else {
                    data.put("userName", designForm.getCreateBy());
                }
                data.put("formLink", formLink);
                data.put("formName", designForm.getDesformName());
                data.put("moreLink", moreLink);
                data.put("createTime", DateUtils.datetimeFormat.get().format(designFormData.getCreateTime()));
                StringBuffer dataMarkdown = new StringBuffer();
                // 数据还原
                translateOneData(designForm, designFormData);
                JSONObject dataJson = JSONObject.parseObject(designFormData.getDesformDataJson());
                // 递归遍历所有组件数据
                DesformUtils.recursiveAllWidget(designList, (type, item, parent)->{
                    DesformWidget widget = item.toJavaObject(DesformWidget.class);
                    widget.setType(type);
                    // User, department and role pickers are left out of the notice body.
                    if(type == WidgetTypes.SELECT_USER || type == WidgetTypes.SELECT_DEPART || type == WidgetTypes.ORG_ROLE) {
                        return;
                    }
                    String dictModel = widget.getModel() + "_dictText";
                    String dictValue = dataJson.getString(dictModel);
                    Object dataValue;
                    if(oConvertUtils.isNotEmpty(dictValue)) {
                        dataValue = dictValue;
                    }else {
                        dataValue = dataJson.get(widget.getModel());
                    }
                    if(dataValue instanceof List) {
                        if(((List) dataValue).isEmpty()) {
                            dataValue = "";
                        }
                    }
                    // Linked records are shown by their title field instead of their ids.
                    if(type == WidgetTypes.LINK_RECORD) {
                        // 是关联记录时，获取关联数据展示
                        JSONArray dataArray = dataJson.getJSONArray(widget.getModel());
                        if(dataArray != null && !dataArray.isEmpty()) {
                            // 构造Markdown，关联记录文本
                            String sourceCode = widget.getOptions().getSourceCode();
                            String titleField = widget.getOptions().getTitleField();
                            List<DesignFormData> designDataList = getByIds(sourceCode, dataArray.toJavaList(String.class));
                            List<String> resultData = new ArrayList<>();
                            for(DesignFormData designData : designDataList) {
                                JSONObject desformData = designData.getDesformData();
                                resultData.add(desformData.getString(titleField));
                            }
                            dataValue = String.join(",", resultData);
                        }
                    }
                    if(dataValue instanceof List) {
                        if(((List) dataValue).isEmpty()) {
                            dataValue = "";
                        }else {
                            dataValue = ((List) dataValue).stream().map(String::valueOf).collect(Collectors.joining(","));
                        }
                    }
                    // Empty values are omitted. Each field renders as a quote block: ">
                    // **Name：**", then "> value", then "> ".
                    if(oConvertUtils.isNotEmpty(dataValue)) {
                        dataMarkdown.append("> **").append(widget.getName()).append("：**\n> ")
                                .append(dataValue).append("\n> \n");
                    }
                });
                data.put("dataMarkdown", dataMarkdown.toString());
                md.setData(data);
                md.setFromUser("system");
                md.setTemplateCode("desform_notice_write");
                // 发送通知
                sendReportNoticeMessage(noticeType, md);
            }catch (Exception e) {
                // Failures are only printed, so the caller's save is never affected by the notice.
                e.printStackTrace();
            }
        });
    }

    /**
     * 发送数据填报通知消息
     * @param noticeType
     * @param md
     */
    private void sendReportNoticeMessage(String noticeType, MessageDTO md) {
        // noticeType is a comma list of channels. Unknown types are skipped, and the same message
        // is re-sent with its type changed for each channel.
        String[] types = noticeType.split(",");
        for(String type : types) {
            MessageTypeEnum messageType = MessageTypeEnum.valueOfType(type);
            if(messageType != null) {
                md.setType(messageType.getType());
                sysBaseApi.sendTemplateMessage(md);
            }
        }
    }
}
