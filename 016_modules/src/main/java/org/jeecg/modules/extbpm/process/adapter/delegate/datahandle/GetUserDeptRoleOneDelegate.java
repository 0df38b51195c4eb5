/*
 * Implements a Flowable service-task delegate that finds one user, department or role and stores
 * the first match as a JSON process variable. execute reads the node configuration from the
 * inherited childAttr and chooses between two paths. For selectType 1 to 3 it collects form record
 * ids from a previous node and reads user names, department ids or role codes from the configured
 * fields of those records. For selectType 4 to 6 it searches across the whole tenant. Each lookup
 * builds a super-query and calls ISysBaseAPI, then sets flow_has_data to 1 on a hit; if nothing is
 * found, execute sets it to 0 and calls noDataExecute.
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
import org.jeecg.common.system.vo.SysDepartModel;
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
 * 【自定义流程节点：流程数据节点# 获取单个用户/角色/部门】
 */
@Slf4j
@Scope("prototype")
@Component("getUserDeptRoleOneDelegate")
public class GetUserDeptRoleOneDelegate extends BaseDataDelegate implements JavaDelegate {

    /**
     * Source of all user, department and role queries and of department membership lookups.
     */
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    /**
     * Entry point called by the engine; every failure, including runtime errors from the helpers,
     * is logged and passed to handleException instead of propagating to the engine.
     */
    @Override
    public void execute(DelegateExecution delegateExecution) {
        log.info("---------进入【流程数据节点# 获取单个用户/角色/部门】 GetUserDeptRoleOneDelegate-----------");
        try {
            // When init returns false nothing below runs, so neither flow_has_data nor
            // noDataExecute is touched on that path.
            boolean init = super.init(delegateExecution);
            if (init) {
                // Starts as an empty mutable list; the getMore branch may replace it with a cached
                // or stored list, which can be null in the from_db case.
                List<String> dataIds = new ArrayList<>();
                String formTableSourceTaskId = childAttr.getFormTableSourceTaskId();
                String formTableSourceNodeType = childAttr.getFormTableSourceNodeType();
                // A missing selectType is treated as 1, so the node looks up a user from form data
                // by default.
                Integer selectType = oConvertUtils.getInt(childAttr.getSelectType(), 1);
                String tenantId = childAttr.getTenantId();

                // Only a successful getXxxList call sets this to true, so every unmatched case
                // below ends on the no-data route.
                Boolean hasData = false;
                // 如果选择从表单数据获取
                if (StringUtils.isNotEmpty(formTableSourceNodeType) && (selectType.equals(1) || selectType.equals(2) || selectType.equals(3))) {
                    // ========================获取表数据===========================
                    if (FormTableTypeEnums.table.name().equals(formTableSourceNodeType)) {
                        // A table source uses the data id bound to the whole process rather than a
                        // per-task key.
                        String dataId = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                        if (StringUtils.isNotEmpty(dataId)) {
                            dataIds.add(dataId);
                        }
                    } else if (FormTableTypeEnums.plus.name().equals(formTableSourceNodeType)) {
                        // ========================新增表单数据===========================
                        // 从流程变量中获取dataId
                        String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                        // The key combines the process instance and the source task, so two form
                        // nodes in the same process do not overwrite each other's ids.
                        String dataId = delegateExecution.getVariable(formDataSourceKey, String.class);
                        if (StringUtils.isNotEmpty(dataId)) {
                            dataIds.add(dataId);
                        }
                    } else if (FormTableTypeEnums.search.name().equals(formTableSourceNodeType)) {
                        // ========================查询表单数据===========================
                        // 从流程变量中获取dataId
                        String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                        // Search nodes publish their record id under the get_data key of the
                        // source task, the same key shape this delegate uses for its own output.
                        String dataId = delegateExecution.getVariable(formDataSourceKey, String.class);
                        if (StringUtils.isNotEmpty(dataId)) {
                            dataIds.add(dataId);
                        }
                    } else if (FormTableTypeEnums.getMore.name().equals(formTableSourceNodeType)) {
                        // ========================获取多行表单数据===========================
                        Integer getDataType = childAttr.getFormTableSourceGetDataType();
                        // The same variable means different things depending on getDataType: a
                        // cache key pointing to a list of records, or the list of ids itself.
                        String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                        // ========================1、从缓存中获取===========================
                        if (GetDataTypeEnums.from_redis.getType().equals(getDataType)) {
                            // 从流程变量中获取
                            String dataKey = delegateExecution.getVariable(formDataSourceKey, String.class);
                            if (StringUtils.isNotEmpty(dataKey)) {
                                // The cached value is cast without a type check, so it must have
                                // been stored as a List of DesignFormData by the source node.
                                List<DesignFormData> records = (List<DesignFormData>) redisUtil.get(dataKey);
                                if (ObjectUtils.isNotEmpty(records)) {
                                    // Example: two cached records with ids r1 and r2 give dataIds
                                    // [r1, r2], replacing the empty starting list.
                                    dataIds = records.stream().map(DesignFormData::getId).collect(Collectors.toList());
                                }
                            }
                        }
                        // ========================2、从数据库中获取===========================
                        if(GetDataTypeEnums.from_db.getType().equals(getDataType)){
                            // This overwrites dataIds entirely; a missing variable leaves it null,
                            // which the isNotEmpty check below treats as no data.
                            dataIds = (List<String>) delegateExecution.getVariable(formDataSourceKey, List.class);
                        }
                    } else if (FormTableTypeEnums.subEvent.name().equals(formTableSourceNodeType)) { // 事件子表，使用流程绑定的数据ID
                        // An event sub-table node reads the same process-bound data id as a plain
                        // table source.
                        String dataId = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                        if (StringUtils.isNotEmpty(dataId)) {
                            dataIds.add(dataId);
                        }
                    }

                    // 如果有数据
                    if (ObjectUtils.isNotEmpty(dataIds)) {
                        // All collected ids are looked up in this one form table, whichever source
                        // node type produced them.
                        String formTableCode = childAttr.getFormTableCode();
                        // Only one of these three branches can run, since the enclosing condition
                        // restricts selectType to 1, 2 or 3.
                        if (selectType.equals(1)) {
                            hasData = getUserData(formTableCode, dataIds);
                        }
                        if (selectType.equals(2)) {
                            hasData = getDeptData(formTableCode, dataIds, tenantId);
                        }
                        if (selectType.equals(3)) {
                            hasData = getRoleData(formTableCode, dataIds, tenantId);
                        }
                    }
                } else {
                    // 如果选择租户下用户
                    if (selectType.equals(4)) {
                        // A configured source node type sends selectTypes 4 to 6 here as well,
                        // because the form branch only accepts 1 to 3.
                        hasData = getUserData(tenantId);
                    }
                    // 如果选择租户下部门
                    if (selectType.equals(5)) {
                        // A null id list means no id condition, so the first department that
                        // matches the tenant and the super-query is taken.
                        hasData = getDepartList(null, tenantId);
                    }
                    // 如果选择租户下角色
                    if (selectType.equals(6)) {
                        // With null role codes only the super-query items and, if present, the
                        // tenant filter restrict the roles.
                        hasData = getRoleList(null, tenantId);
                    }
                }

                // 如果为无数据
                if (!hasData) {
                    // Also reached when the source node type is unrecognised or empty for
                    // selectType 1 to 3, because dataIds stays empty.
                    log.info("---【流程数据节点# 获取单个用户/角色/部门】---------未获取到数据--------------");
                    // 增加流程变量来控制走某条线相关代码.即无数据走当前节点配置的无数据走向
                    delegateExecution.setVariable("flow_has_data", 0);
                    // Runs after the variable is set, so any routing done inside can already see
                    // flow_has_data equal to 0.
                    noDataExecute();
                }
            }
        } catch (Exception exception) {
            // Exceptions are caught here rather than rethrown; handleException decides how the
            // process continues.
            log.error("流程错误", exception);
            super.handleException(exception);
        }
    }

    /**
     * Resolves user names from form fields and returns true only if getUserList finds a matching
     * user.
     */
    private Boolean getUserData(String formTableCode, List<String> dataIds) {
        // Stays false when no user fields are configured, so the form records are not even loaded
        // in that case.
        Boolean hasData = false;
        //----------------- 获取用户文本域-----------
        String[] userFormTableField = childAttr.getUserFormTableField();
        List<String> userNames = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(userFormTableField)) {
            for (String dataId : dataIds) {
                // A record that is missing for an id is skipped silently, and the remaining ids
                // are still processed.
                DesignFormData designFormData = designFormDataService.getById(formTableCode, dataId);
                if (ObjectUtils.isNotEmpty(designFormData)) {
                    JSONObject jsonObject = designFormData.getDesformData();
                    for (String field : userFormTableField) {
                        Object object = jsonObject.get(field);
                        // Multi-select fields hold JSON arrays and are flattened, while any other
                        // non-null value, such as a single text field, is added as one name by
                        // toString.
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
                // Example: fields giving [alice, bob] and alice collapse to [alice, bob] before
                // being joined into the IN condition.
                userNames = userNames.stream().distinct().collect(Collectors.toList());
                // Passes names only, so the query matches on username rather than on user id.
                hasData = getUserList(userNames, null);
            }
        }
        return hasData;
    }

    /**
     * Works like the user variant, but its result is filtered by tenant through getDepartList.
     */
    private Boolean getDeptData(String formTableCode, List<String> dataIds, String tenantId) {
        Boolean hasData = false;
        //------------------ 从表单文本框字段中获取部门数据-----------------------
        String[] deptFormTableField = childAttr.getDeptFormTableField();
        List<String> deptIds = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(deptFormTableField)) {
            for (String dataId : dataIds) {
                // The record is loaded once per field set, and all configured department fields of
                // each record are merged.
                DesignFormData designFormData = designFormDataService.getById(formTableCode, dataId);
                if (ObjectUtils.isNotEmpty(designFormData)) {
                    JSONObject jsonObject = designFormData.getDesformData();
                    for (String field : deptFormTableField) {
                        Object object = jsonObject.get(field);
                        // Only array values are collected here; a plain string value in a
                        // department field contributes nothing.
                        if (object instanceof JSONArray) {
                            JSONArray jsonArray = (JSONArray) object;
                            List<String> ids = jsonArray.toJavaList(String.class);
                            deptIds.addAll(ids);
                        }
                    }
                }
            }

            if (ObjectUtils.isNotEmpty(deptIds)) {
                // Removing duplicates keeps the IN list short when several records point to the
                // same department.
                deptIds = deptIds.stream().distinct().collect(Collectors.toList());
                hasData = getDepartList(deptIds, tenantId);
            }
        }
        return hasData;
    }

    /**
     * Collects role codes from the role fields, not ids, because getRoleList filters on roleCode.
     */
    private Boolean getRoleData(String formTableCode, List<String> dataIds, String tenantId) {
        Boolean hasData = false;
        //------------------ 从表单文本框字段中获取角色数据-----------------------
        String[] deptFormTableField = childAttr.getRoleFormTableField();
        List<String> roleCodes = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(deptFormTableField)) {
            for (String dataId : dataIds) {
                DesignFormData designFormData = designFormDataService.getById(formTableCode, dataId);
                if (ObjectUtils.isNotEmpty(designFormData)) {
                    JSONObject jsonObject = designFormData.getDesformData();
                    for (String field : deptFormTableField) {
                        Object object = jsonObject.get(field);
                        // As with departments, only array-valued fields yield role codes; scalar
                        // values are ignored.
                        if (object instanceof JSONArray) {
                            JSONArray jsonArray = (JSONArray) object;
                            List<String> ids = jsonArray.toJavaList(String.class);
                            roleCodes.addAll(ids);
                        }
                    }
                }
            }

            if (ObjectUtils.isNotEmpty(roleCodes)) {
                // Example: [admin, hr, admin] becomes [admin, hr], which is sent as the IN value
                // "admin,hr".
                roleCodes = roleCodes.stream().distinct().collect(Collectors.toList());
                hasData = getRoleList(roleCodes, tenantId);
            }
        }
        return hasData;
    }

    /**
     * 获取租户下所有用户
     *
     * @param tenantId
     * @return
     */
    private Boolean getUserData(String tenantId) {
        // The tenant's user ids become an id IN filter; if the list is empty, no id condition is
        // added in getUserList.
        List<String> userIds = sysBaseAPI.selectUserIdByTenantId(tenantId);
        return getUserList(null, userIds);
    }

    /**
     * 根据roleCodes和租户ID获取对应角色信息
     *
     * @param roleCodes 角色编码
     * @param tenantId  租户ID
     * @return
     */
    private Boolean getRoleList(List<String> roleCodes, String tenantId) {
        // Returns true only when the query returns at least one role; the route variables are set
        // only in that case.
        boolean hasData = false;
        // 初始化超级查询条件
        DesformSuperQuery desformSuperQuery = initFormSuperQuery();

        // 获取匹配类型
        MatchTypeEnum matchType = ObjectUtils.isEmpty(desformSuperQuery.getMatchType()) ? MatchTypeEnum.AND : desformSuperQuery.getMatchType();

        List<QueryCondition> conditions = new ArrayList<>();
        for (SuperQueryItem item : desformSuperQuery.getQueryItems()) {
            // Each configured super-query item becomes a condition with the same field, type, rule
            // and value; the dictionary slot is left null.
            QueryCondition superQueryItem = new QueryCondition(item.getField(), item.getType(), null, item.getRule().getValue(), item.getVal());
            conditions.add(superQueryItem);
        }
        if (ObjectUtils.isNotEmpty(roleCodes)) {
            // Codes are sent as one comma-joined string with the IN rule, so a code containing a
            // comma would be split into two values.
            QueryCondition superQueryItem = new QueryCondition("roleCode", "input", null, QueryRuleEnum.IN.getValue(), StringUtils.join(roleCodes, ","));
            conditions.add(superQueryItem);
        }
        // The tenant condition is optional here, whereas getDepartList always adds it.
        if (ObjectUtils.isNotEmpty(tenantId)) {
            QueryCondition superQueryItem = new QueryCondition("tenantId", "input", null, QueryRuleEnum.EQ.getValue(), tenantId);
            conditions.add(superQueryItem);
        }

        try {
            // The conditions are serialised to JSON and URL-encoded in UTF-8, the form the query
            // API receives them in.
            String superQueryParams = URLEncoder.encode(JSONObject.toJSONString(conditions), "UTF-8");
            // The match type decides whether the conditions are combined with AND or OR.
            List<JSONObject> list = sysBaseAPI.queryRoleBySuperQuery(superQueryParams, matchType.getValue());
            if (ObjectUtils.isNotEmpty(list)) {
                hasData = true;
                // 获取第一条数据
                JSONObject roleJSON = list.get(0);
                //----------------------------------------------------
                // 将角色信息存储到流程变量
                String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, activityId);
                // Stored under this node's own activityId, so later nodes read the result with the
                // same get_data key pattern used for search sources.
                delegateExecution.setVariable(processVariableKey, roleJSON);
                // 增加流程变量来控制走某条线相关代码.即有数据走当前节点配置的有数据走向
                delegateExecution.setVariable("flow_has_data", 1);
                log.info("---【流程数据节点# 获取单个角色】---------角色信息存储到流程变量，processVariableKey={}，roleJSON={} ", processVariableKey, roleJSON);
            }
            return hasData;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this wrap exists only to satisfy the
            // checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据部门ID获取对应部门信息
     *
     * @param deptIds  部门IDs
     * @param tenantId 租户ID
     * @return
     */
    private Boolean getDepartList(List<String> deptIds, String tenantId) {
        // Builds the same kind of query as getRoleList, but filters by department id, and the
        // chosen department is enriched with member lists before storing.
        boolean hasData = false;
        // 初始化超级查询条件
        DesformSuperQuery desformSuperQuery = initFormSuperQuery();

        // 获取匹配类型
        MatchTypeEnum matchType = ObjectUtils.isEmpty(desformSuperQuery.getMatchType()) ? MatchTypeEnum.AND : desformSuperQuery.getMatchType();

        List<QueryCondition> conditions = new ArrayList<>();
        for (SuperQueryItem item : desformSuperQuery.getQueryItems()) {
            QueryCondition superQueryItem = new QueryCondition(item.getField(), item.getType(), null, item.getRule().getValue(), item.getVal());
            conditions.add(superQueryItem);
        }
        // Without ids, as in the tenant-wide case, any department that matches the other
        // conditions can be returned first.
        if (ObjectUtils.isNotEmpty(deptIds)) {
            QueryCondition superQueryItem = new QueryCondition("id", "input", null, QueryRuleEnum.IN.getValue(), StringUtils.join(deptIds, ","));
            conditions.add(superQueryItem);
        }

        // Added even when tenantId is null, so the tenant EQ condition is always part of the
        // department query.
        QueryCondition superQueryItem = new QueryCondition("tenantId", "input", null, QueryRuleEnum.EQ.getValue(), tenantId);
        conditions.add(superQueryItem);
        try {
            String superQueryParams = URLEncoder.encode(JSONObject.toJSONString(conditions), "UTF-8");
            List<JSONObject> list = sysBaseAPI.queryDeptBySuperQuery(superQueryParams, matchType.getValue());
            if (ObjectUtils.isNotEmpty(list)) {
                hasData = true;
                // 获取第一条数据
                JSONObject departamentJSON = list.get(0);
                //----------------------------------------------------
                this.addDepartUsers(departamentJSON);
                //----------------------------------------------------
                // 将部门信息存储到流程变量
                String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, activityId);
                // Stores the whole enriched department object; later nodes can read the orgPerson,
                // departHeaders and orgAndSubPerson keys from it.
                delegateExecution.setVariable(processVariableKey, departamentJSON);
                // 增加流程变量来控制走某条线相关代码.即有数据走当前节点配置的有数据走向
                delegateExecution.setVariable("flow_has_data", 1);
                log.info("---【流程数据节点# 获取单个部门】---------部门信息存储流程变量，processVariableKey={}，departamentJSON={}", processVariableKey, departamentJSON);
            }
            return hasData;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 填充部门信息用户
     *
     * @param departamentJSON
     */
    private void addDepartUsers(JSONObject departamentJSON) {
        // Enrichment requires an id; a department JSON without one is stored unchanged.
        String orgId = departamentJSON.getString("id");
        if (oConvertUtils.isNotEmpty(orgId)) {
            // 部门人员
            List<String> orgIdList = new ArrayList<>();
            orgIdList.add(orgId);
            // Direct members are found by user id first and then resolved to full user records,
            // because the variable keeps usernames.
            List<String> userIdList = sysBaseAPI.queryUserIdsByDeptIds(orgIdList);
            // orgPerson is set only when the department has users whose records resolve; otherwise
            // the key stays absent.
            if (userIdList != null && userIdList.size() > 0) {
                String userIds = String.join(",", userIdList);
                List<JSONObject> userList = sysBaseAPI.queryUsersByIds(userIds);
                if (userList != null && userList.size() > 0) {
                    // Example: members with usernames u1 and u2 give orgPerson [u1, u2].
                    List<String> orgPerson = userList.stream().map(item -> item.getString("username")).collect(Collectors.toList());
                    departamentJSON.put("orgPerson", orgPerson);
                }
            }

            // 部门负责人
            List<String> deptHeaderUserNames = sysBaseAPI.getDeptHeadByDepId(orgId);
            // Unlike orgPerson, departHeaders is always put, even when the lookup returns nothing.
            departamentJSON.put("departHeaders", deptHeaderUserNames);

            // 部门及下级部门所有人员
            SysDepartModel sysDepartModel = sysBaseAPI.selectAllById(orgId);
            if (sysDepartModel != null) {
                // Uses the department's orgCode to include users of sub-departments as well,
                // separate from the direct members in orgPerson.
                List<String> orgAndSubPerson = sysBaseAPI.getUserAccountsByDepCode(sysDepartModel.getOrgCode());
                departamentJSON.put("orgAndSubPerson", orgAndSubPerson);
            }
        }
    }

    /**
     * 根据用户名或用户ID获取对应用户信息
     *
     * @param userNames 用户名列表
     * @param userIds   用户ID列表
     * @return
     */
    private Boolean getUserList(List<String> userNames, List<String> userIds) {
        // Receives either names from form fields or ids from a tenant, never both in the calls
        // above.
        boolean hasData = false;
        // 初始化超级查询条件
        DesformSuperQuery desformSuperQuery = initFormSuperQuery();

        List<QueryCondition> conditions = new ArrayList<>();

        // 获取匹配类型
        MatchTypeEnum matchType = ObjectUtils.isEmpty(desformSuperQuery.getMatchType()) ? MatchTypeEnum.AND : desformSuperQuery.getMatchType();
        // Configured super-query items are applied first, then the name or id filters are added to
        // the same list.
        for (SuperQueryItem item : desformSuperQuery.getQueryItems()) {
            QueryCondition superQueryItem = new QueryCondition(item.getField(), item.getType(), null, item.getRule().getValue(), item.getVal());
            conditions.add(superQueryItem);
        }
        if (ObjectUtils.isNotEmpty(userNames)) {
            // Names are joined with commas into a single IN value against the username column.
            QueryCondition superQueryItem = new QueryCondition("username", "input", null, QueryRuleEnum.IN.getValue(), StringUtils.join(userNames, ","));
            conditions.add(superQueryItem);
        }

        // When the tenant has no users this block is skipped, and the query relies on the
        // configured super-query items alone.
        if (ObjectUtils.isNotEmpty(userIds)) {
            QueryCondition superQueryItem = new QueryCondition("id", "input", null, QueryRuleEnum.IN.getValue(), StringUtils.join(userIds, ","));
            conditions.add(superQueryItem);
        }

        try {
            String superQueryParams = URLEncoder.encode(JSONObject.toJSONString(conditions), "UTF-8");
            // The match type also applies to the added name or id conditions, so with OR any
            // single condition can select a user.
            List<JSONObject> list = sysBaseAPI.queryUserBySuperQuery(superQueryParams, matchType.getValue());

            if (ObjectUtils.isNotEmpty(list)) {
                hasData = true;
                // 获取第一条数据
                JSONObject userInfoJSON = list.get(0);
                //----------------------------------------------------
                // 将用户信息存储到流程变量
                String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, activityId);
                // Only the first returned user is kept; if several match, which one comes first
                // depends on the query API's ordering.
                delegateExecution.setVariable(processVariableKey, userInfoJSON);
                // 增加流程变量来控制走某条线相关代码.即有数据走当前节点配置的有数据走向
                delegateExecution.setVariable("flow_has_data", 1);
                log.info("---【流程数据节点# 获取单个用户】---------用户信息存储到流程变量，processVariableKey={}，userInfoJSON = {}", processVariableKey, userInfoJSON);
            }
            return hasData;
        } catch (UnsupportedEncodingException e) {
            // Practically unreachable, because UTF-8 encoding is always available in Java.
            throw new RuntimeException(e);
        }
    }
}
