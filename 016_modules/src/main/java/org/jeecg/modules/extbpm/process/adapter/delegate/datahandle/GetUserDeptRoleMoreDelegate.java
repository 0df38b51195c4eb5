/*
 * Resolves a list of users, departments or roles for a Flowable service task and stores their ids,
 * comma-joined, in a process variable named after the current activity. Once the inherited init
 * succeeds, execute reads the node settings from childAttr and branches on selectType. Types 1 to
 * 3 gather form data ids from a source node, read user names, department ids or role codes from
 * configured fields of each form record, and query the system API for them. Types 4 to 6 query
 * users, departments or roles across a whole tenant. All three query helpers share a pattern: they
 * turn the inherited super-query settings into URL-encoded JSON conditions, store the full JSON
 * results under a flow:task:get_data key for this activity, and set flow_has_data.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryCondition;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base.BaseDataDelegate;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.minides.enums.GetDataTypeEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * @Description: 流程数据节点# 获取多条用户/角色/部门
 */

@Scope("prototype")
@Component("getUserDeptRoleMoreDelegate")
@Slf4j
public class GetUserDeptRoleMoreDelegate extends BaseDataDelegate implements JavaDelegate {
    /**
     * Supplies the tenant user id lookup and the super-query calls for users, departments and
     * roles.
     */
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Override
    public void execute(DelegateExecution delegateExecution) {
        log.info("---------进入【流程数据节点# 获取多条用户/角色/部门】 GetUserDeptRoleMoreDelegate-----------");
        try {
            // When init returns false the method does nothing, so no assignee variable is written
            // for this activity.
            boolean init = init(delegateExecution);
            if (init) {
                String formTableSourceTaskId = childAttr.getFormTableSourceTaskId();
                List<String> dataIds = new ArrayList<>();
                String formTableSourceNodeType = childAttr.getFormTableSourceNodeType();
                //表单数据所属表
                String formTableCode = childAttr.getFormTableCode();
                // The converter is given 1 as its fallback, so an unset select type is handled as
                // the per-form user lookup.
                Integer selectType = oConvertUtils.getInt(childAttr.getSelectType(), 1);
                String tenantId = childAttr.getTenantId();
                List<String> result = new ArrayList<>();
                // A source node type together with select types 1 to 3 uses form data. Every other
                // combination falls to the tenant-wide branch. For example, select type 1 with no
                // source node type leaves result empty, and the variable becomes "".
                if (StringUtils.isNotEmpty(formTableSourceNodeType) &&
                        (selectType.equals(1) || selectType.equals(2) || selectType.equals(3))) {
                    // table : 表单             plus : 表单联动                       getMore : 获取多条
                    // subEvent :子流程回调     search：搜索数据
                    if (FormTableTypeEnums.table.name().equals(formTableSourceNodeType)) {
                        // 表单
                        String dataId = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                        if (StringUtils.isNotEmpty(dataId)) {
                            dataIds.add(dataId);
                        }
                    } else if (FormTableTypeEnums.plus.name().equals(formTableSourceNodeType)) {
                        // 表单联动
                        String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                        // The key joins the process instance id and the source task id. For
                        // instance "p1" and task "t2" it is "flow:task:form_data:p1:t2", and that
                        // variable holds a single form data id.
                        String dataId = delegateExecution.getVariable(formDataSourceKey, String.class);
                        if (StringUtils.isNotEmpty(dataId)) {
                            dataIds.add(dataId);
                        }
                    } else if (FormTableTypeEnums.search.name().equals(formTableSourceNodeType)) {
                        // 搜索数据
                        String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                        // Search sources use the get_data prefix, which is the same key shape the
                        // query helpers below write under their own activity id. Here the variable
                        // is read as one data id.
                        String dataId = delegateExecution.getVariable(formDataSourceKey, String.class);
                        if (StringUtils.isNotEmpty(dataId)) {
                            dataIds.add(dataId);
                        }
                    } else if (FormTableTypeEnums.getMore.name().equals(formTableSourceNodeType)) {
                        // 获取多条
                        Integer getDataType = childAttr.getFormTableSourceGetDataType();
                        // The getMore key is the same as for search, but its value depends on
                        // getDataType. It holds either a Redis key or the id list itself.
                        String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                        // In Redis mode the process variable names a Redis entry that holds a list
                        // of form records. The ids of those records replace the empty dataIds
                        // list.
                        if (GetDataTypeEnums.from_redis.getType().equals(getDataType)) {
                            // redis
                            String dataKey = delegateExecution.getVariable(formDataSourceKey, String.class);
                            if (StringUtils.isNotEmpty(dataKey)) {
                                List<DesignFormData> records = (List<DesignFormData>) redisUtil.get(dataKey);
                                if (ObjectUtils.isNotEmpty(records)) {
                                    dataIds = records.stream().map(DesignFormData::getId).collect(Collectors.toList());
                                }
                            }
                        }
                        // In database mode the process variable is itself the id list. If it is
                        // absent, dataIds becomes null and the emptiness check below skips the
                        // lookup. A getDataType that matches neither mode leaves dataIds empty.
                        if (GetDataTypeEnums.from_db.getType().equals(getDataType)) {
                            // database
                            dataIds = delegateExecution.getVariable(formDataSourceKey, List.class);
                        }
                    } else if (FormTableTypeEnums.subEvent.name().equals(formTableSourceNodeType)) {
                        // 子流程回调
                        String dataId = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                        // Sub-process callbacks read the same data id variable as a plain form
                        // source.
                        if (StringUtils.isNotEmpty(dataId)) {
                            dataIds.add(dataId);
                        }
                    }
                    // Lookups run only when at least one data id was found. Otherwise result stays
                    // an empty list.
                    if (ObjectUtils.isNotEmpty(dataIds)) {
                        // Each select type calls a helper that reads its own field list from
                        // childAttr. A helper may return null, and the check below treats that
                        // like an empty result.
                        if (selectType.equals(1)) {
                            result = getUserData(formTableCode, dataIds);
                        }
                        if (selectType.equals(2)) {
                            result = getDeptData(formTableCode, dataIds, tenantId);
                        }
                        if (selectType.equals(3)) {
                            result = getRoleData(formTableCode, dataIds, tenantId);
                        }
                    }
                } else {
                    // For types 5 and 6 the null list means no id or code IN filter is added. Only
                    // the configured query items and the tenant filter apply.
                    if (selectType.equals(4)) {
                        result = getUserData(tenantId);
                    }
                    if (selectType.equals(5)) {
                        result = getDepartList(null, tenantId);
                    }
                    if (selectType.equals(6)) {
                        result = getRoleList(null, tenantId);
                    }
                }

                // The variable name is built from the activity id. Activity "task1" gives
                // "task1_assigneeDataIdList", and ids ["a","b"] are stored as "a,b".
                String inputDataKey = MessageFormat.format("{0}_assigneeDataIdList", activityId);
                if (ObjectUtils.isNotEmpty(result)) {
                    delegateExecution.setVariable(inputDataKey, StringUtils.join(result, ","));  // 放入流程变量
                } else {
                    delegateExecution.setVariable(inputDataKey, "");
                }
            }
        } catch (Exception exception) {
            // The error is logged first and then passed to the inherited handler, which decides
            // how the failure affects the process.
            log.error("流程错误", exception);
            super.handleException(exception);
        }
    }

    // 获取用户
    private List<String> getUserData(String formTableCode, List<String> dataIds) {
        // Values in the configured user fields are treated as usernames, not ids. The method
        // returns null when no fields are configured or no values are found.
        String[] userFormTableField = childAttr.getUserFormTableField();
        List<String> userNames = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(userFormTableField)) {
            for (String dataId : dataIds) {
                // Each data id costs one record lookup in the form table named by formTableCode.
                DesignFormData designFormData = designFormDataService.getById(formTableCode, dataId);
                if (ObjectUtils.isNotEmpty(designFormData)) {
                    JSONObject jsonObject = designFormData.getDesformData();
                    for (String field : userFormTableField) {
                        Object object = jsonObject.get(field);
                        // An array value such as ["alice","bob"] adds both entries, a scalar such
                        // as "carol" adds its string form, and a missing field adds nothing.
                        if (object instanceof JSONArray) {
                            JSONArray jsonArray = (JSONArray) object;
                            List<String> ids = jsonArray.toJavaList(String.class);
                            userNames.addAll(ids);
                        } else if (object != null) {
                            userNames.add(object.toString());
                        }
                    }
                }
            }
            if (ObjectUtils.isNotEmpty(userNames)) {
                // Duplicates across records and fields are dropped, and each name keeps the
                // position of its first occurrence.
                userNames = userNames.stream().distinct().collect(Collectors.toList());
                // No id list is passed, so users are matched by username only.
                return getUserList(userNames, null);
            }
        }
        return null;
    }

    // 获取部门
    private List<String> getDeptData(String formTableCode, List<String> dataIds, String tenantId) {
        // Unlike the user lookup, only JSON array values are collected here. A scalar department
        // value is ignored.
        String[] deptFormTableField = childAttr.getDeptFormTableField();
        List<String> deptIds = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(deptFormTableField)) {
            for (String dataId : dataIds) {
                DesignFormData designFormData = designFormDataService.getById(formTableCode, dataId);
                if (ObjectUtils.isNotEmpty(designFormData)) {
                    JSONObject jsonObject = designFormData.getDesformData();
                    for (String field : deptFormTableField) {
                        Object object = jsonObject.get(field);
                        if (object instanceof JSONArray) {
                            JSONArray jsonArray = (JSONArray) object;
                            // Array entries are taken as department ids and later matched against
                            // the department id column.
                            List<String> ids = jsonArray.toJavaList(String.class);
                            deptIds.addAll(ids);
                        }
                    }
                }
            }
            if (ObjectUtils.isNotEmpty(deptIds)) {
                deptIds = deptIds.stream().distinct().collect(Collectors.toList());
                return getDepartList(deptIds, tenantId);
            }
        }
        return null;
    }

    // 获取角色
    private List<String> getRoleData(String formTableCode, List<String> dataIds, String tenantId) {
        // The role field list is read into this local variable. Its values are collected as role
        // codes.
        String[] deptFormTableField = childAttr.getRoleFormTableField();
        List<String> roleCodes = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(deptFormTableField)) {
            for (String dataId : dataIds) {
                DesignFormData designFormData = designFormDataService.getById(formTableCode, dataId);
                if (ObjectUtils.isNotEmpty(designFormData)) {
                    JSONObject jsonObject = designFormData.getDesformData();
                    for (String field : deptFormTableField) {
                        Object object = jsonObject.get(field);
                        if (object instanceof JSONArray) {
                            JSONArray jsonArray = (JSONArray) object;
                            List<String> ids = jsonArray.toJavaList(String.class);
                            roleCodes.addAll(ids);
                        }
                    }
                }
            }
            if (ObjectUtils.isNotEmpty(roleCodes)) {
                roleCodes = roleCodes.stream().distinct().collect(Collectors.toList());
                // Role codes are matched against the roleCode column, and the tenant filter is
                // added when a tenant id is present.
                return getRoleList(roleCodes, tenantId);
            }
        }
        return null;
    }


    private List<String> getUserData(String tenantId) {
        // Tenant users are matched by id. No separate tenant condition is added for users.
        List<String> userIds = sysBaseAPI.selectUserIdByTenantId(tenantId);
        return getUserList(null, userIds);
    }

    // 获取角色
    private List<String> getRoleList(List<String> roleCodes, String tenantId) {
        // Returns the ids of the matching roles, or an empty list when nothing matches.
        List<String> result = new ArrayList<>();
        DesformSuperQuery desformSuperQuery = initFormSuperQuery();
        // When the configured super query has no match type, AND is used to combine the
        // conditions.
        MatchTypeEnum matchType = ObjectUtils.isEmpty(desformSuperQuery.getMatchType()) ? MatchTypeEnum.AND : desformSuperQuery.getMatchType();
        List<QueryCondition> conditions = new ArrayList<>();
        // Each configured query item becomes a condition with its field, type, rule value and
        // value. This runs before the role and tenant filters are appended.
        for (SuperQueryItem item : desformSuperQuery.getQueryItems()) {
            QueryCondition superQueryItem = new QueryCondition(item.getField(), item.getType(), null, item.getRule().getValue(), item.getVal());
            conditions.add(superQueryItem);
        }
        if (ObjectUtils.isNotEmpty(roleCodes)) {
            // The IN value is a comma-joined string. Codes ["admin","hr"] become "admin,hr".
            QueryCondition superQueryItem = new QueryCondition("roleCode", "input", null, QueryRuleEnum.IN.getValue(), StringUtils.join(roleCodes, ","));
            conditions.add(superQueryItem);
        }
        if (ObjectUtils.isNotEmpty(tenantId)) {
            QueryCondition superQueryItem = new QueryCondition("tenantId", "input", null, QueryRuleEnum.EQ.getValue(), tenantId);
            conditions.add(superQueryItem);
        }
        try {
            // The conditions are sent as URL-encoded JSON text. UTF-8 is always available, so the
            // catch below only wraps the checked exception.
            String superQueryParams = URLEncoder.encode(JSONObject.toJSONString(conditions), "UTF-8");
            List<JSONObject> roleJsonList = sysBaseAPI.queryRoleBySuperQuery(superQueryParams, matchType.getValue());
            if (ObjectUtils.isNotEmpty(roleJsonList)) {
                // The full role records are stored under this activity's get_data key. A later
                // node that uses this node as a search or getMore source reads from this key.
                String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, activityId);
                delegateExecution.setVariable(processVariableKey, roleJsonList);

                //设置该结点有数据
                delegateExecution.setVariable("flow_has_data", 1);

                log.info("---【流程数据节点# 获取多条角色】---------角色信息存储到流程变量，processVariableKey={}, roleJsonList= {}--------------", processVariableKey, roleJsonList);

                // Only the id property of each role is returned to execute for the assignee
                // variable.
                for (JSONObject jsonObject : roleJsonList) {
                    result.add(jsonObject.getString("id"));
                }
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // 获取部门
    private List<String> getDepartList(List<String> deptIds, String tenantId) {
        List<String> result = new ArrayList<>();
        DesformSuperQuery desformSuperQuery = initFormSuperQuery();
        // The match type falls back to AND in the same way as in the role query.
        MatchTypeEnum matchType = ObjectUtils.isEmpty(desformSuperQuery.getMatchType()) ? MatchTypeEnum.AND : desformSuperQuery.getMatchType();
        List<QueryCondition> conditions = new ArrayList<>();
        for (SuperQueryItem item : desformSuperQuery.getQueryItems()) {
            QueryCondition superQueryItem = new QueryCondition(item.getField(), item.getType(), null, item.getRule().getValue(), item.getVal());
            conditions.add(superQueryItem);
        }
        if (ObjectUtils.isNotEmpty(deptIds)) {
            // Department ids are matched against the id column with an IN rule on the comma-joined
            // list.
            QueryCondition superQueryItem = new QueryCondition("id", "input", null, QueryRuleEnum.IN.getValue(), StringUtils.join(deptIds, ","));
            conditions.add(superQueryItem);
        }
        if (ObjectUtils.isNotEmpty(tenantId)) {
            QueryCondition superQueryItem = new QueryCondition("tenantId", "input", null, QueryRuleEnum.EQ.getValue(), tenantId);
            conditions.add(superQueryItem);
        }
        try {
            // The conditions are encoded the same way as in the role query before being sent to
            // the department query.
            String superQueryParams = URLEncoder.encode(JSONObject.toJSONString(conditions), "UTF-8");
            List<JSONObject> departmentJsonList = sysBaseAPI.queryDeptBySuperQuery(superQueryParams, matchType.getValue());

            if (ObjectUtils.isNotEmpty(departmentJsonList)) {
                String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, activityId);
                // The full department records are stored under this activity's get_data key for
                // later nodes to read.
                delegateExecution.setVariable(processVariableKey, departmentJsonList);

                //设置该结点有数据
                delegateExecution.setVariable("flow_has_data", 1);

                // Only department ids are collected for the assignee variable.
                for (JSONObject jsonObject : departmentJsonList) {
                    result.add(jsonObject.getString("id"));
                }
                log.info("---【流程数据节点# 获取多条部门】---------部门信息存储到流程变量，processVariableKey={}，departmentsListJson= {}", processVariableKey, departmentJsonList);
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // 获取用户
    private List<String> getUserList(List<String> userNames, List<String> userIds) {
        // Callers pass either usernames or user ids. Each non-empty list adds its own IN
        // condition.
        List<String> result = new ArrayList<>();
        DesformSuperQuery desformSuperQuery = initFormSuperQuery();
        List<QueryCondition> conditions = new ArrayList<>();
        MatchTypeEnum matchType = ObjectUtils.isEmpty(desformSuperQuery.getMatchType()) ? MatchTypeEnum.AND : desformSuperQuery.getMatchType();
        for (SuperQueryItem item : desformSuperQuery.getQueryItems()) {
            QueryCondition superQueryItem = new QueryCondition(item.getField(), item.getType(), null, item.getRule().getValue(), item.getVal());
            conditions.add(superQueryItem);
        }
        if (ObjectUtils.isNotEmpty(userNames)) {
            // Usernames come from form fields in per-form mode, for example ["alice","bob"]
            // becomes "alice,bob".
            QueryCondition superQueryItem = new QueryCondition("username", "input", null, QueryRuleEnum.IN.getValue(), StringUtils.join(userNames, ","));
            conditions.add(superQueryItem);
        }
        if (ObjectUtils.isNotEmpty(userIds)) {
            // User ids come from the tenant lookup in tenant-wide mode.
            QueryCondition superQueryItem = new QueryCondition("id", "input", null, QueryRuleEnum.IN.getValue(), StringUtils.join(userIds, ","));
            conditions.add(superQueryItem);
        }
        try {
            // The conditions are URL-encoded JSON, as in the department and role queries.
            String superQueryParams = URLEncoder.encode(JSONObject.toJSONString(conditions), "UTF-8");
            List<JSONObject> userInfoJsonList = sysBaseAPI.queryUserBySuperQuery(superQueryParams, matchType.getValue());

            if (ObjectUtils.isNotEmpty(userInfoJsonList)) {
                String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, activityId);
                // The full user records are stored under this activity's get_data key, and only
                // their ids are returned.
                delegateExecution.setVariable(processVariableKey, userInfoJsonList);

                //设置该结点有数据
                delegateExecution.setVariable("flow_has_data", 1);

                log.info("---【流程数据节点# 获取多条用户】---------用户信息存储到流程变量，processVariableKey={}，userInfoJsonList = {}", processVariableKey, userInfoJsonList);

                // Each user's id is collected, so the assignee variable holds ids even when the
                // form gave usernames.
                for (JSONObject jsonObject : userInfoJsonList) {
                    result.add(jsonObject.getString("id"));
                }
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
