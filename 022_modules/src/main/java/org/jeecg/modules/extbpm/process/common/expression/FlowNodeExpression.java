/*
 * Resolves the user IDs of department heads for workflow tasks. The starting point is the
 * applicant's username, the sys_org_code process variable, or a department value held in a form
 * field. Each path first turns its input into one or more department IDs through sysbase, then
 * joins them with commas and passes that string to sysbase.getDeptHeadByDepId. The level 1 to 3
 * methods climb the department tree one parent step per level, and each set of parent IDs feeds
 * the next lookup. When a step yields no usable department, the method returns null rather than an
 * empty list.
 */
package org.jeecg.modules.extbpm.process.common.expression;

import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.util.BranchConditionGroupUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service("flowNodeExpression")
public class FlowNodeExpression {


    @Lazy
    @Autowired
    private ISysBaseAPI sysbase;

    @Autowired
    private BranchConditionGroupUtils branchConditionGroupUtils;

    /**
     * 获取申请人的部门负责人
     */
    public List<String> getDepartLeaders(String applyUserId) {
        log.info("getDepartLeaders called with applyUserId={}", applyUserId);
        // The raw list of the user's department IDs is joined below, so IDs d1 and d2 reach
        // getDeptHeadByDepId as "d1,d2".
        List depIds = sysbase.getDepartIdsByUsername(applyUserId);
        //判空
        if (CollectionUtils.isEmpty(depIds)) {
            // A user with no department yields null, not an empty list, so callers must handle
            // null.
            return null;
        }
        return sysbase.getDeptHeadByDepId(StringUtils.join(depIds, ","));
    }

    /**
     * 【查找当前部门负责人】流程发起变量: sys_org_code,查找部门负责人
     *
     */
    public List<String> getApplyDepartLeaders(DelegateExecution execution) {
        // oConvertUtils.getString turns the raw variable into a string before the emptiness check;
        // it is the same sys_org_code variable that ApplyInfoField maps to the applicant
        // department.
        String sys_org_code = oConvertUtils.getString(execution.getVariable("sys_org_code"));
        if (oConvertUtils.isEmpty(sys_org_code)) {
            log.warn("【查找当前部门负责人】流程发起变量: sys_org_code 为空，返回null");
            return null;
        }
        // The org code maps to a single department ID string, which is passed on as is with no
        // joining.
        String depId = sysbase.getDepartIdsByOrgCode(sys_org_code);
        log.info("【查找当前部门负责人】 called with sys_org_code={} depId={}", sys_org_code, depId);
        if (oConvertUtils.isEmpty(depId)) {
            log.warn("【查找当前部门负责人】流程发起变量 sys_org_code - 部门ID 为空，返回null");
            return null;
        }
        List users = sysbase.getDeptHeadByDepId(depId);
        log.info("【查找当前部门负责人】 called with sys_org_code={},users={}", sys_org_code, users);
        return users;
    }

    /**
     * 【查找表单部门字段的负责人】根据表单字段的部门值,查找部门负责人
     *
     */
    public List<String> getFormDepartLeaders(DelegateExecution execution, String fieldName) {
        // The value is resolved through BranchConditionGroupUtils from the execution and the field
        // name; an empty value stops here with null.
        String fieldVal = branchConditionGroupUtils.handleUnknownField(execution, fieldName);
        log.info("【查找表单部门字段的负责人】 called with fieldName={}, fieldVal={}", fieldName, fieldVal);
        if (oConvertUtils.isEmpty(fieldVal)) {
            log.warn("【查找表单部门字段的负责人】表单字段 {} - 部门为空，返回null", fieldName);
            return null;
        }
        //将字段值转换为部门ID列表
        List depIds = branchConditionGroupUtils.convertToArray(fieldVal);
        // The list from convertToArray is rejoined with commas, giving getDeptHeadByDepId the same
        // input shape the other methods use; there is no emptiness check on the list itself.
        List users = sysbase.getDeptHeadByDepId(StringUtils.join(depIds, ","));
        log.info("【查找表单部门字段的负责人】 called with fieldName={},fieldVal={} ,users={}", fieldName, fieldVal, users);
        return users;
    }

    /**
     * 获取发起人的上一级部门负责人
     */
    public List<String> getLevel1DepartLeaders(String applyUserId) {
        // The set holds the parent department IDs resolved for the username; because it is a Set,
        // a repeated parent appears only once in the join.
        Set<String> level1DepParentIds = sysbase.getDepartParentIdsByUsername(applyUserId);
        // This is a null-safe count used only for the log line.
        int deptCount = level1DepParentIds != null ? level1DepParentIds.size() : 0;
        log.info("【查找上一级部门负责人】用户: {} - 获取到 {} 个上级部门: {}", applyUserId, deptCount, level1DepParentIds);
        // Stops on a null or empty set, or when every entry is blank; a set such as {"", "A"}
        // passes and is joined as ",A" or "A," depending on set order.
        if (CollectionUtils.isEmpty(level1DepParentIds) ||
                level1DepParentIds.stream().allMatch(StringUtils::isEmpty)) {
            log.warn("【查找上一级部门负责人】用户: {} - 上级部门为空，返回null", applyUserId);
            return null;
        }
        List users = sysbase.getDeptHeadByDepId(StringUtils.join(level1DepParentIds, ","));
        int userCount = users != null ? users.size() : 0;
        log.info("【查找上一级部门负责人】用户: {} - 获取到 {} 个部门负责人: {}", applyUserId, userCount, users);
        return users;
    }

    /**
     * 获取发起人的上二级部门负责人
     */
    public List<String> getLevel2DepartLeaders(String applyUserId) {
        Set<String> level1DepParentIds = sysbase.getDepartParentIdsByUsername(applyUserId);
        int level1Count = level1DepParentIds != null ? level1DepParentIds.size() : 0;
        log.info("【查找上二级部门负责人】用户: {} - 获取到 {} 个上一级部门: {}", applyUserId, level1Count, level1DepParentIds);
        if (CollectionUtils.isEmpty(level1DepParentIds) ||
                level1DepParentIds.stream().allMatch(StringUtils::isEmpty)) {
            log.warn("【查找上二级部门负责人】用户: {} - 上一级部门为空，返回null", applyUserId);
            return null;
        }
        // Climbs one more level: the parents of the level-1 parents become the level-2 set, and
        // the same emptiness rule applies before the head lookup.
        Set<String> level2DepParentIds = sysbase.getDepartParentIdsByDepIds(level1DepParentIds);
        int level2Count = level2DepParentIds != null ? level2DepParentIds.size() : 0;
        log.info("【查找上二级部门负责人】用户: {} - 获取到 {} 个上二级部门: {}", applyUserId, level2Count, level2DepParentIds);
        if (CollectionUtils.isEmpty(level2DepParentIds) ||
                level2DepParentIds.stream().allMatch(StringUtils::isEmpty)) {
            log.warn("【查找上二级部门负责人】用户: {} - 上二级部门为空，返回null", applyUserId);
            return null;
        }
        List users = sysbase.getDeptHeadByDepId(StringUtils.join(level2DepParentIds, ","));
        int userCount = users != null ? users.size() : 0;
        log.info("【查找上二级部门负责人】用户: {} - 获取到 {} 个部门负责人: {}", applyUserId, userCount, users);
        return users;
    }

    /**
     * 获取发起人的上三级部门负责人
     */
    public List<String> getLevel3DepartLeaders(String applyUserId) {
        // Repeats the level-2 walk and adds a third getDepartParentIdsByDepIds step; an empty
        // result at any of the three levels ends the method with null.
        Set<String> level1DepParentIds = sysbase.getDepartParentIdsByUsername(applyUserId);
        int level1Count = level1DepParentIds != null ? level1DepParentIds.size() : 0;
        log.info("【查找上三级部门负责人】用户: {} - 获取到 {} 个上一级部门: {}", applyUserId, level1Count, level1DepParentIds);
        if (CollectionUtils.isEmpty(level1DepParentIds) ||
                level1DepParentIds.stream().allMatch(StringUtils::isEmpty)) {
            log.warn("【查找上三级部门负责人】用户: {} - 上一级部门为空，返回null", applyUserId);
            return null;
        }
        Set<String> level2DepParentIds = sysbase.getDepartParentIdsByDepIds(level1DepParentIds);
        int level2Count = level2DepParentIds != null ? level2DepParentIds.size() : 0;
        log.info("【查找上三级部门负责人】用户: {} - 获取到 {} 个上二级部门: {}", applyUserId, level2Count, level2DepParentIds);
        if (CollectionUtils.isEmpty(level2DepParentIds) ||
                level2DepParentIds.stream().allMatch(StringUtils::isEmpty)) {
            log.warn("【查找上三级部门负责人】用户: {} - 上二级部门为空，返回null", applyUserId);
            return null;
        }
        Set<String> level3DepParentIds = sysbase.getDepartParentIdsByDepIds(level2DepParentIds);
        int level3Count = level3DepParentIds != null ? level3DepParentIds.size() : 0;
        log.info("【查找上三级部门负责人】用户: {} - 获取到 {} 个上三级部门: {}", applyUserId, level3Count, level3DepParentIds);
        if (CollectionUtils.isEmpty(level3DepParentIds) ||
                level3DepParentIds.stream().allMatch(StringUtils::isEmpty)) {
            log.warn("【查找上三级部门负责人】用户: {} - 上三级部门为空，返回null", applyUserId);
            return null;
        }
        // Only the level-3 set goes to the head lookup; the lower sets serve just as input for the
        // next climb.
        List users = sysbase.getDeptHeadByDepId(StringUtils.join(level3DepParentIds, ","));
        int userCount = users != null ? users.size() : 0;
        log.info("【查找上三级部门负责人】用户: {} - 获取到 {} 个部门负责人: {}", applyUserId, userCount, users);
        return users;
    }
}
