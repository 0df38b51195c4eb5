/*
 * Connects custom-form submissions to an OA attendance service. It turns patch-request rows stored
 * in form data into missing-sign or ordinary patch calls, removes those patches by form data id,
 * and reads leave records out of leave forms for given users and a time range. The leave lookup
 * first derives a per-form field configuration by walking the form's design JSON and caches it. It
 * then queries form data, keeps records whose linked online form row passes a status filter, and
 * expands each overlapping sub-table row into an OaLeaveModel. mapDesformDataIds resolves online
 * row ids to form data ids across every form bound to an online form code.
 */
package org.jeecg.modules.online.desform.service.oasign;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.easyoa.api.IEasyOaBaseApi;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mapper.DesformOaSignMapper;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.service.oa.OaSignService;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.jeecg.modules.online.desform.vo.oa.OaLeaveModel;
import org.jeecg.modules.online.desform.vo.oa.OaLeaveModelCfg;
import org.jeecg.modules.online.desform.vo.query.DesformQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * OA签名模块-自定义表单对接服务
 */
@Slf4j
@Service("desformOaSignServiceImpl")
public class DesformOaSignServiceImpl implements OaSignService {
    @Lazy @Autowired OaSignService self;

    @Autowired DesformOaSignMapper oaSignMapper;
    @Autowired IEasyOaBaseApi eoaBaseApi;

    /**
     * Injected lazily, so Spring supplies a proxy and resolves the real bean on first use.
     */
    @Lazy @Autowired IDesignFormService formService;
    @Lazy @Autowired IDesignFormDataService dataService;
    @Override
    public boolean applyOaSignPatches(List<JSONObject> oaSignPatchSelectWidgets, DesignFormData designFormData) {
        if (CollectionUtils.isEmpty(oaSignPatchSelectWidgets)) {
            return false;
        }
        if (designFormData == null || oConvertUtils.isEmpty(designFormData.getId())) {
            return false;
        }

        // The user comes from the request token; when that yields nothing, the record's creator is
        // used instead.
        HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
        String username = JwtUtil.getUserNameByToken(request);
        if (oConvertUtils.isEmpty(username)) {
            username = designFormData.getCreateBy();
        }
        if (oConvertUtils.isEmpty(username)) {
            log.warn("[OA考勤补卡] 无法获取补卡用户名，跳过处理");
            return false;
        }

        // Every OA call receives this form data id, which is the same key removeOaSignPatches uses
        // for removal.
        final String desformDataId = designFormData.getId();
        int processed = 0;
        int failed = 0;
        for (JSONObject widget : oaSignPatchSelectWidgets) {
            if (widget == null) {
                continue;
            }
            String model = widget.getString("model");
            if (oConvertUtils.isEmpty(model)) {
                continue;
            }
            JSONObject data = designFormData.getDesformData();
            if (data == null) {
                continue;
            }
            // Each widget's model names the field holding its selected rows. These arrive either
            // as a JSON array or as its string form; other value types are logged and skipped.
            Object value = data.get(model);
            if (value == null) {
                continue;
            }
            JSONArray items;
            if (value instanceof JSONArray) {
                items = (JSONArray) value;
            } else if (value instanceof String) {
                try {
                    items = JSONArray.parseArray((String)value);
                } catch (Exception e) {
                    log.warn("[OA考勤补卡] 解析数组失败 model={}, value={}", model, value);
                    continue;
                }
            } else {
                log.warn("[OA考勤补卡] 不支持的值类型 model={}, type={}", model, value.getClass().getName());
                continue;
            }
            if (items == null || items.isEmpty()) {
                continue;
            }

            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item == null) {
                    continue;
                }

                String patchReason = item.getString("patchReason");
                String signInfoId = item.getString("signInfoId");
                String signType = item.getString("signType");
                String signStatus = item.getString("signStatus");
                String classesId = item.getString("classesId");
                Integer patchType = item.getInteger("patchType");
                String signTimeStr = item.getString("signTime");
                // An exception from date parsing or an OA call counts as one failure for this item
                // only, so the remaining items are still handled.
                try {
                    // 判断是否为缺卡补卡：patchType == 2 或 signStatus == 0 或 signInfoId 为空
                    boolean isMissingPatch = false;
                    // Precedence decides the kind of patch: patchType when present, otherwise
                    // signStatus, otherwise an empty signInfoId. Example: patchType 1 with
                    // signStatus "0" is an ordinary patch, because patchType wins.
                    if (patchType != null) {
                        isMissingPatch = (patchType == 2);
                    } else if (oConvertUtils.isNotEmpty(signStatus)) {
                        isMissingPatch = "0".equals(signStatus);
                    } else if (oConvertUtils.isEmpty(signInfoId)) {
                        isMissingPatch = true;
                    }

                    if (isMissingPatch) {
                        Date signTime = null;
                        if (oConvertUtils.isNotEmpty(signTimeStr)) {
                            // The sign time is parsed with datetimeFormat first and then with
                            // time_sdf. If both give null, the item is counted as failed and no
                            // call is made.
                            signTime = DateUtils.str2Date(signTimeStr, DateUtils.datetimeFormat.get());
                            if (signTime == null) {
                                signTime = DateUtils.str2Date(signTimeStr, DateUtils.time_sdf.get());
                            }
                        }
                        if (signTime == null) {
                            log.warn("[OA考勤补卡] 缺少补卡的签名时间缺失或无效, model={}, item={}", model, item);
                            failed++;
                            continue;
                        }
                        if (oConvertUtils.isEmpty(username)) {
                            log.warn("[OA考勤补卡] 用户名为空，跳过缺卡补卡, model={}, item={}", model, item);
                            failed++;
                            continue;
                        }
                        // processed counts calls actually made, whatever their outcome; a null or
                        // unsuccessful Result also adds to failed.
                        Result res = eoaBaseApi.signAddMissingPatch(username, signTime, signType, patchReason, classesId, desformDataId);
                        processed++;
                        if (res == null || !res.isSuccess()) {
                            failed++;
                            log.warn("[OA考勤补卡] signAddMissingPatch 失败, model={}, item={}, result={}", model, item, res);
                        }
                    } else {
                        // An ordinary patch amends an existing sign record, so it cannot proceed
                        // without that record's id.
                        if (oConvertUtils.isEmpty(signInfoId)) {
                            log.warn("[OA考勤补卡] signInfoId 不能为空, model={}, item={}", model, item);
                            failed++;
                            continue;
                        }
                        if (oConvertUtils.isEmpty(username)) {
                            log.warn("[OA考勤补卡] username 不能为空, model={}, item={}", model, item);
                            failed++;
                            continue;
                        }
                        Result res = eoaBaseApi.signAddPatch(signInfoId, username, patchReason, desformDataId);
                        processed++;
                        if (res == null || !res.isSuccess()) {
                            failed++;
                            log.warn("[OA考勤补卡] signAddPatch 失败, model={}, item={}, result={}", model, item, res);
                        }
                    }
                } catch (Exception e) {
                    failed++;
                    log.error("[OA考勤补卡] 错误, model={}, item={}, err={}", model, item, e.getMessage(), e);
                }
            }
        }
        if (processed == 0) {
            return false;
        }
        return failed <= 0;
    }

    @Override
    public boolean removeOaSignPatches(List<JSONObject> oaSignPatchSelectWidgets, DesignFormData designFormData) {
        if (CollectionUtils.isEmpty(oaSignPatchSelectWidgets)) {
            return false;
        }
        if (designFormData == null || oConvertUtils.isEmpty(designFormData.getId())) {
            return false;
        }
        Result res = eoaBaseApi.removePatchByDesformDataId(designFormData.getId());
        return res != null && res.isSuccess();
    }

    @Override
    public List<OaLeaveModel> queryOaLeaveModels(String usernames, String rangeBeginTime, String rangeEndTime, String bizStatus) {
        if (oConvertUtils.isEmpty(rangeBeginTime) || oConvertUtils.isEmpty(rangeEndTime) || oConvertUtils.isEmpty(usernames)) {
            return new ArrayList<>();
        }
        Date rangeBeginDate = DateUtils.str2Date(rangeBeginTime, DateUtils.datetimeFormat.get());
        Date rangeEndDate = DateUtils.str2Date(rangeEndTime, DateUtils.datetimeFormat.get());
        if (rangeBeginDate == null || rangeEndDate == null) {
            return new ArrayList<>();
        }
        // Leave forms are the custom forms bound to the online form code "oa_leave". A form whose
        // config is null or invalid is dropped, and with no valid config no data query runs.
        Set<String> leaveFormCodes = formService.queryDesformCodeByCgformCode("oa_leave");
        if (CollectionUtils.isEmpty(leaveFormCodes)) {
            return new ArrayList<>();
        }

        // desformCode -> LeaveModelCfg
        Map<String, OaLeaveModelCfg> leaveModelConfigMap = new HashMap<>();
        for (String desformCode : leaveFormCodes) {
            // Goes through self so the configuration is served from the cache after the first
            // lookup for each form code.
            OaLeaveModelCfg cfg = self.getOaLeaveModelCfg(desformCode);
            if (cfg == null || cfg.isInvalid()) {
                continue;
            }
            leaveModelConfigMap.put(desformCode, cfg);
        }
        if (leaveModelConfigMap.isEmpty()) {
            return new ArrayList<>();
        }

        List<DesignFormData> leaveFormDataList = new ArrayList<>();
        // 根据解析出的配置，在请假表单中进行查询
        for (Map.Entry<String, OaLeaveModelCfg> entry : leaveModelConfigMap.entrySet()) {
            String desformCode = entry.getKey();
            OaLeaveModelCfg cfg = entry.getValue();

            DesformQuery query = new DesformQuery();
            query.setDesformCode(desformCode);
            // Only the applicant, the return-to-work date, the link to the online row and the
            // whole leave sub-table are loaded.
            query.setQueryFields(Arrays.asList(
                "username",
                "ret_work_date",
                "online_form_id",
                cfg.getSubTableModel()));
            query.setQueryDeleted(false);

            // 构建查询条件
            DesformSuperQueryGroup sqGroup = new DesformSuperQueryGroup();
            sqGroup.setMatchType(MatchTypeEnum.AND);
            // 人员筛选
            DesformSuperQuery normalSQ = new DesformSuperQuery();
            normalSQ.setMatchType(MatchTypeEnum.AND);
            normalSQ.add(new SuperQueryItem("string", "username", usernames, QueryRuleEnum.IN));
            // 必须关联了online表单数据
            normalSQ.add(new SuperQueryItem("string", "online_form_id", "", QueryRuleEnum.NOT_EMPTY));
            sqGroup.addSuperQuery(normalSQ);
            // 时间筛选
            DesformSuperQuery timeSQ = new DesformSuperQuery();
            timeSQ.setMatchType(MatchTypeEnum.OR);

            // The sub-table start field is addressed as a dotted path of sub-table model and field
            // model. Bounding it by the range end drops leaves that start after the range inside
            // the query; the range-begin bound is applied later in memory.
            String field = cfg.getSubTableModel() + "." +  cfg.getStartTimeTsModel();
            normalSQ.add(new SuperQueryItem("datetime", field, rangeEndTime, QueryRuleEnum.LE));
            sqGroup.addSuperQuery(timeSQ);

            query.setSuperQueryGroup(sqGroup);
            List<DesignFormData> dataList = dataService.list(query);
            if (CollectionUtils.isEmpty(dataList)) {
                continue;
            }
            leaveFormDataList.addAll(dataList);
        }

        if (CollectionUtils.isEmpty(leaveFormDataList)) {
            return new ArrayList<>();
        }

        // 通过关联的online表单数据进行提前筛选
        List<String> onlineFormDataIds = leaveFormDataList.stream().map(DesignFormData::getOnlineFormDataId).toList();
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.in("id", onlineFormDataIds);
        // 查询表单数据
        String bpmStatus = "3".equals(bizStatus) ? "3" : "2";
        queryWrapper.eq("bpm_status", bpmStatus);
        if (oConvertUtils.isNotEmpty(bizStatus)) {
            queryWrapper.eq("biz_status", bizStatus);
        }
        // Returns the ids of online rows that match the filters; only records linked to one of
        // them are kept.
        List<String> findIds = oaSignMapper.selectOaLeave(queryWrapper);


        // 提取有效的请假模型列表
        List<OaLeaveModel> resultList = new ArrayList<>();
        for (DesignFormData data : leaveFormDataList) {
            // 检查关联的online表单数据ID是否在有效ID列表中
            if (!findIds.contains(data.getOnlineFormDataId())) {
                continue;
            }
            // 获取该表单的配置信息
            OaLeaveModelCfg cfg = leaveModelConfigMap.get(data.getDesformCode());
            JSONObject desformData = data.getDesformData();
            if (desformData == null) {
                continue;
            }
            // 获取用户名
            Object usernameObj = desformData.get("username");
            String username = "";
            if (usernameObj == null) {
                continue;
            } else if (usernameObj instanceof List<?> usernameArr) {
                if (usernameArr.isEmpty() || oConvertUtils.isEmpty(usernameArr.get(0))) {
                    continue;
                }
                username = usernameArr.get(0).toString();
            } else {
                username = usernameObj.toString();
            }
            // 获取请假子表数据
            JSONArray subTableItems = desformData.getJSONArray(cfg.getSubTableModel());
            if (CollectionUtils.isEmpty(subTableItems)) {
                continue;
            }
            // 从主表获取预计销假日期
            Date retWorkDate = null;
            // The return date is read only when it is stored as Long milliseconds; any other type
            // leaves it null.
            Object retWorkDateObj = desformData.get("ret_work_date");
            if (retWorkDateObj != null) {
                Long retWorkDateTs = null;
                if (retWorkDateObj instanceof Long) {
                    retWorkDateTs = (Long) retWorkDateObj;
                }
                if (retWorkDateTs != null) {
                    retWorkDate = new Date(retWorkDateTs);
                }
            }
            // 遍历子表数据，筛选符合条件的请假记录
            for (int i = 0; i < subTableItems.size(); i++) {
                JSONObject item = subTableItems.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                // getLongValue yields 0 for an absent start. A row without an end is treated as a
                // single point at its start time.
                long startTimeTs = item.getLongValue(cfg.getStartTimeTsModel());
                boolean noEndTime = item.get(cfg.getEndTimeTsModel()) == null;
                long endTimeTs = noEndTime ? startTimeTs : item.getLongValue(cfg.getEndTimeTsModel());
                // 筛选：结束时间 >= 查询开始时间 且 开始时间 <= 查询结束时间
                // 即请假时间与查询时间范围有重叠
                if (endTimeTs >= rangeBeginDate.getTime() && startTimeTs <= rangeEndDate.getTime()) {
                    OaLeaveModel leaveModel = new OaLeaveModel();
                    // The sub-table row's _id identifies each leave, and desformDataId ties it to
                    // the parent record.
                    leaveModel.setId(item.getString("_id"));
                    leaveModel.setDesformDataId(data.getId());
                    leaveModel.setUsername(username);
                    leaveModel.setStartTime(new Date(startTimeTs));
                    leaveModel.setStartTimeUnit(item.getString(cfg.getStartTimeUVModel()));
                    if (noEndTime) {
                        // 结束时间可空：结束时间 = 开始时间
                        leaveModel.setEndTime(leaveModel.getStartTime());
                        leaveModel.setEndTimeUnit(leaveModel.getStartTimeUnit());
                    } else {
                        leaveModel.setEndTime(new Date(endTimeTs));
                        leaveModel.setEndTimeUnit(item.getString(cfg.getEndTimeUVModel()));
                    }
                    leaveModel.setLeaveType(item.getString(cfg.getLeaveTypeModel()));
                    leaveModel.setLeaveDays(item.getString(cfg.getLeaveDaysModel()));
                    leaveModel.setRetWorkDate(retWorkDate);
                    // The status is copied from the request argument, not read from the row
                    // itself.
                    leaveModel.setBizStatus(bizStatus);
                    resultList.add(leaveModel);
                }
            }
        }
        return resultList;
    }

    @Override
    @Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformCode + ':parse-leave-models-v2'", unless = "#result == null")
    public OaLeaveModelCfg getOaLeaveModelCfg(String desformCode) {
        DesignForm designForm = formService.getByCode(desformCode);

        // Atomic holders let the lambda write results while its captured variables stay
        // effectively final.
        AtomicReference<Boolean> hasUsername = new AtomicReference<>(false);
        AtomicReference<String> subModelAtom = new AtomicReference<>();
        AtomicReference<String> leaveTypeAtom = new AtomicReference<>();
        AtomicReference<String> startTimeAtom = new AtomicReference<>();
        AtomicReference<String> endTimeAtom = new AtomicReference<>();
        AtomicReference<String> leaveDaysAtom = new AtomicReference<>();

        DesformWidgetUtil.applyToDesignJson(designForm, (type, widget, parent)-> {
            if (parent == null) {
                return;
            }
            String model = widget.getString("model");
            String parentType = parent.getString("type");
            if (!WidgetTypes.SUB_TABLE_DESIGN.compare(parentType)) {
                if ("username".equals(model)) {
                    hasUsername.set(true);
                }
                return;
            }
            String subModel = parent.getString("model");
            // Once one sub-table has contributed a field, widgets from any other sub-table are
            // skipped, so all fields come from the same sub-table.
            if (oConvertUtils.isNotEmpty(subModelAtom.get()) && !subModelAtom.get().equals(subModel)) {
                // 子表不一致的直接不考虑
                return;
            }
            if (WidgetTypes.OA_SIGN_HOLIDAY_SELECT.compare(type)) {
                leaveTypeAtom.set(model);
            } else {
                String typeStr = widget.getString("type");
                String bundleChildType = widget.getString("bundleChildType");
                // Only bundle children of a date range or a calculation are candidates for the
                // start, end or days fields.
                if (oConvertUtils.isEmpty(bundleChildType)) {
                    return;
                }
                if (WidgetTypes.DATE.compareAlias(typeStr, WidgetTypes.AliasSources.DATE_ALIASES.aliases)) {
                    switch (bundleChildType) {
                        case "begin" -> startTimeAtom.set(model);
                        case "end" -> endTimeAtom.set(model);
                        default -> {return;}
                    }
                } else if (WidgetTypes.NUMBER.compare(type)) {
                    switch (bundleChildType) {
                        case "calc" -> leaveDaysAtom.set(model);
                        default -> {return;}
                    }
                } else {
                    return;
                }
            }
            // Reached only after the widget has filled a role, so sub-tables with no matching
            // widget never fix the sub-table model.
            subModelAtom.set(subModel);
        });
        return new OaLeaveModelCfg(hasUsername.get(), desformCode, subModelAtom.get(), leaveTypeAtom.get(), startTimeAtom.get(), endTimeAtom.get(), leaveDaysAtom.get());
    }

    @Override
    public Map<String, String> mapDesformDataIds(String cgformCode, Collection<String> onlineDataIdList) {
        if (oConvertUtils.isEmpty(cgformCode) || CollectionUtils.isEmpty(onlineDataIdList)) {
            return new HashMap<>();
        }
        Set<String> desformCodes = formService.queryDesformCodeByCgformCode(cgformCode);
        if (CollectionUtils.isEmpty(desformCodes)) {
            return new HashMap<>();
        }

        Set<String> onlineDataIdSet = new HashSet<>(onlineDataIdList);
        // The pending ids are passed to the IN rule as a single comma-joined string.
        String onlineDataIds = String.join(",", onlineDataIdSet);

        Map<String, String> desformDataIdList = new HashMap<>();
        for (String desformCode : desformCodes) {
            DesformQuery query = new DesformQuery();
            query.setDesformCode(desformCode);
            query.setQueryFields(Arrays.asList(
                "_id",
                "online_form_id"));
            query.setQueryDeleted(false);

            // 构建查询条件
            DesformSuperQueryGroup sqGroup = new DesformSuperQueryGroup();
            sqGroup.setMatchType(MatchTypeEnum.AND);
            // 按online表单数据ID筛选
            DesformSuperQuery normalSQ = new DesformSuperQuery();
            normalSQ.setMatchType(MatchTypeEnum.AND);
            normalSQ.add(new SuperQueryItem("string", "online_form_id", onlineDataIds, QueryRuleEnum.IN));
            sqGroup.addSuperQuery(normalSQ);

            query.setSuperQueryGroup(sqGroup);
            List<DesignFormData> dataList = dataService.list(query);
            if (CollectionUtils.isEmpty(dataList)) {
                continue;
            }
            for (DesignFormData formData : dataList) {
                String desformDataId = formData.getId();
                String onlineDataId = formData.getOnlineFormDataId();
                desformDataIdList.put(onlineDataId, desformDataId);
                onlineDataIdSet.remove(onlineDataId);
            }
            // The search stops as soon as every requested id has been resolved; otherwise the IN
            // value is rebuilt from the ids still pending.
            if (onlineDataIdSet.isEmpty()) {
                break;
            }
            onlineDataIds = String.join(",", onlineDataIdSet);
        }
        return desformDataIdList;
    }
}
