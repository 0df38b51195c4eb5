/*
 * Works out which user accounts should receive an approval step, using the applicant's main
 * position, a chosen target position and the department tree, and reads all of it through the
 * injected mapper. The main entry classifies both positions as staff or leader through
 * PositionLevelEnum and takes one of four branches. Staff-to-staff searches the applicant's own
 * org code. Staff-to-leader and leader-to-leader first climb to the nearest department of category
 * 1, 3 or 4 and search that scope, while leader-to-staff yields nothing. Smaller public methods
 * pass the applicant straight to mapper queries for users one, two or three position levels up.
 */
package org.jeecg.modules.extbpm.process.common.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.constant.enums.PositionLevelEnum;
import org.jeecg.modules.extbpm.process.mapper.ExtSystemOaMapper;
import org.jeecg.modules.extbpm.process.pojo.OaDepInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Registered as a Spring bean named oaFlowExpression; apart from the mapper it keeps no state, so
 * one shared instance can serve every caller.
 */
@Slf4j
@Service("oaFlowExpression")
public class OaFlowExpression {


    /**
     * Sole data source for positions, department records and users by position.
     */
    @Autowired
    private ExtSystemOaMapper extSystemOaMapper;


    /**
     * Returns accounts holding the target position's name in a scope chosen by rule; applyUserId
     * is looked up as a username, and the result is never null because each branch assigns a
     * helper's list or a new list.
     */
    public List<String> getApplyUserDeptPositionLevel(String applySysOrgCode, String applyUserId, String targetPositionId) {
        log.info("getApplyUserDeptPositionLevel called with applySysOrgCode={}, applyUserId={}, targetPositionId={}",applySysOrgCode,applyUserId,targetPositionId);
        List<String> result = new ArrayList<>();


        // A blank org code, user or target position ends the call with the empty list before any
        // query runs.
        if (StringUtils.isEmpty(targetPositionId) || StringUtils.isEmpty(applyUserId) || StringUtils.isEmpty(applySysOrgCode)) {
            return result;
        }

        // Any exception in the lookups is printed and swallowed, so the caller gets whatever
        // result held at that moment, usually the initial empty list.
        try {
            // 1. 获取发起人的职级
            // 我们需要发起人主岗位的具体职级名称，而不是组织机构
            //提交申请的人主岗位的名称
            String initiatorPositionName = extSystemOaMapper.getUserMainPositionNameByUsername(applyUserId);
            if(StringUtils.isEmpty(initiatorPositionName)){
                log.warn("发起人主岗位的职级，是空的 ==> applyUserId={}", applyUserId);
                return result;
            }

            // 2 获取用户选择的目标岗位名称
            String targetPositionName = extSystemOaMapper.getPositionNameById(targetPositionId);
            if(StringUtils.isEmpty(targetPositionName)){
                log.warn("用户节点选择的职级，是空的 ==> targetPositionId={}", targetPositionId);
                return result;
            }

            // 3. 将岗位名称转换为 PositionLevelEnum
            PositionLevelEnum initiatorPosition = PositionLevelEnum.getByName(initiatorPositionName);
            PositionLevelEnum targetPosition = PositionLevelEnum.getByName(targetPositionName);

            // 4. 验证枚举有效性
            if (initiatorPosition == null || targetPosition == null) {
                // A null enum from either name lookup ends the call with the empty list.
                return result;
            }
            // 5. 判断发起人和目标岗位是否是职员或管理层
            boolean initiatorIsStaff = initiatorPosition.getType() == PositionLevelEnum.PositionType.STAFF;
            boolean initiatorIsLeader = initiatorPosition.getType() == PositionLevelEnum.PositionType.LEADER;
            boolean targetIsStaff = targetPosition.getType() == PositionLevelEnum.PositionType.STAFF;
            boolean targetIsLeader = targetPosition.getType() == PositionLevelEnum.PositionType.LEADER;

            // 规则1: 发起人是职员层级，目标也是职员层级
            if (initiatorIsStaff && targetIsStaff) {
                // 查找发起人所在部门中目标职级的人员
                result = getUsersInCurrentDept(applySysOrgCode,Collections.singletonList(targetPositionName));
                // The staff-to-staff search looks only at applySysOrgCode itself; there is no
                // upward climb in this rule.
                if (result.isEmpty()) {
                    log.warn("规则1: 发起人是职员层级，目标也是职员层级，查找发起人所在部门,但是没有找到对应职级人员 ==> applySysOrgCode={}, initiatorPositionName={}",applySysOrgCode,initiatorPositionName);
                } else {
                    log.info("规则1: 发起人是职员层级，目标也是职员层级，查找发起人所在部门,找到对应职级人员 ==> applySysOrgCode={}, initiatorPositionName={}, result={}", applySysOrgCode, initiatorPositionName, result);
                }
            }
            // 规则2: 发起人是职员层级，目标是领导层级
            else if (initiatorIsStaff && targetIsLeader) {
                // 在最近的特殊部门（分类 1、3 或 4）中查找目标职级的领导
                String nearestCompanySysOrgCode = null;
                // The org code is mapped to a department id; when one is found, the scope becomes
                // the org code of the nearest ancestor of category 1, 3 or 4, otherwise the
                // applicant's own org code is used.
                String depId = extSystemOaMapper.getDepId(applySysOrgCode);
                if(StringUtils.isNotEmpty(depId)){
                    log.warn("发起人所在部门没有上级部门，无法继续查找 ==> applySysOrgCode={}",applySysOrgCode);
                    OaDepInfo oaDepInfo = this.findNearestSpecialDepart(depId);
                    nearestCompanySysOrgCode = oaDepInfo.getOrgCode();
                }else{
                    nearestCompanySysOrgCode = applySysOrgCode;
                }
                // The single-element list holds only the target position's name, so only holders
                // of that exact position are returned.
                result = getCompanyLeaders(nearestCompanySysOrgCode,Collections.singletonList(targetPositionName));
                if (result.isEmpty()) {
                    log.warn("规则2: 发起人是职员层级，目标是领导层级，查找董事长、总经理、副总经理,但是没有找到对应职级人员 ==> applySysOrgCode={}, nearestCompanySysOrgCode={}, targetPositionName={}",applySysOrgCode, nearestCompanySysOrgCode,targetPositionName);
                } else {
                    log.info("规则2: 发起人是职员层级，目标是领导层级，查找董事长、总经理、副总经理,找到对应职级人员 ==> applySysOrgCode={}, nearestCompanySysOrgCode={}, targetPositionName={}, result={}",applySysOrgCode, nearestCompanySysOrgCode,targetPositionName, result);
                }
            }
            // 规则3: 发起人是领导层级，目标是职员层级
            else if (initiatorIsLeader && targetIsStaff) {
                // 返回空
                result = new ArrayList<>();
                // Leader applicants are never routed to staff-level targets; the list is empty by
                // design.
                log.warn("规则3: 发起人是领导层级，目标是职员层级，返回空 ==> applyUserId={}, applySysOrgCode={}, targetPositionId={}",applyUserId, applySysOrgCode, targetPositionId);
            }
            // 规则4: 发起人是领导层级，目标也是领导层级
            else if (initiatorIsLeader && targetIsLeader) {
                // 在最近的特殊部门（分类 1、3 或 4）中查找目标职级的领导
                String nearestCompanySysOrgCode = null;
                // Same scope resolution as rule 2, duplicated here, so a change to how the scope
                // is found must be made in both branches.
                String depId = extSystemOaMapper.getDepId(applySysOrgCode);
                if(StringUtils.isNotEmpty(depId)){
                    log.warn("发起人所在部门没有上级部门，无法继续查找 ==> applySysOrgCode={}",applySysOrgCode);
                    OaDepInfo oaDepInfo = this.findNearestSpecialDepart(depId);
                    nearestCompanySysOrgCode = oaDepInfo.getOrgCode();
                }else{
                    nearestCompanySysOrgCode = applySysOrgCode;
                }
                result = getCompanyLeaders(nearestCompanySysOrgCode,Collections.singletonList(targetPositionName));
                if (result.isEmpty()) {
                    log.warn("规则4: 发起人是领导层级，目标也是领导层级,但是没有找到对应职级人员 ==> applyUserSysOrgCode={}, nearestCompanySysOrgCode={}, targetPositionName={}",applySysOrgCode, nearestCompanySysOrgCode,targetPositionName);
                } else {
                    log.info("规则4: 发起人是领导层级，目标也是领导层级,找到对应职级人员 ==> applyUserSysOrgCode={}, nearestCompanySysOrgCode={}, targetPositionName={}, result={}",applySysOrgCode, nearestCompanySysOrgCode,targetPositionName, result);
                }
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 根据申请人获取申请人直接上一级岗位的用户账号
     */
    public List<String> getUserSuperPositionLevel1(String applyUserId) {
        // The second query argument is passed as null, and the mapper's list is returned as is,
        // with no empty-list substitution.
        List<String> list = extSystemOaMapper.getApplyUserSuperPositionLevel1Users(applyUserId,null);
        log.info("getUserSuperPositionLevel1 called with applyUserId={}, result={}",applyUserId,list);
        return list;
    }


    /**
     * 根据申请人获取申请人直接上一级岗位的用户账号（按主岗查）
     */
    public List<String> getUserSuperPositionLevel1ByMainPost(String applyUserId) {
        // Variant that resolves the level above from the applicant's main post only; it takes no
        // second argument.
        List<String> list = extSystemOaMapper.getApplyUserSuperPositionLevel1UsersByMainPost(applyUserId);
        log.info("getUserSuperPositionLevel1ByMainPost called with applyUserId={}, result={}",applyUserId,list);
        return list;
    }

    /**
     * 根据申请人获取申请人直接上二级岗位的用户账号
     */
    public List<String> getUserSuperPositionLevel2(String applyUserId) {
        // Two levels up; like level 1, null is passed as the second argument and the list is
        // returned unchanged.
        List<String> list = extSystemOaMapper.getApplyUserSuperPositionLevel2Users(applyUserId,null);
        log.info("getUserSuperPositionLevel2 called with applyUserId={}, result={}",applyUserId,list);
        return list;
    }

    /**
     * 根据申请人获取申请人直接上三级岗位的用户账号
     */
    public List<String> getUserSuperPositionLevel3(String applyUserId) {
        // Three levels up, same calling pattern as levels 1 and 2.
        List<String> list = extSystemOaMapper.getApplyUserSuperPositionLevel3Users(applyUserId,null);
        log.info("getUserSuperPositionLevel3 called with applyUserId={}, result={}",applyUserId,list);
        return list;
    }


    /**
     * 查找发起人所在部门的用户账号
     */
    private List<String> getUsersInCurrentDept(String orgCode, List<String> positionNames) {
        try {
            // An empty or null position list skips the query entirely.
            if (CollectionUtils.isEmpty(positionNames)) {
                return new ArrayList<>();
            }

            Set<String> users = extSystemOaMapper.getUsernamesByOrgCodeAndPosition(orgCode, positionNames);
            // Stream.toList gives an unmodifiable list whose order follows the Set's iteration
            // order, so callers must not add to it.
            return CollectionUtils.isEmpty(users)? new ArrayList<>(): users.stream().toList();
        } catch (Exception e) {
            // Query failures are printed and turned into an empty list, so the caller cannot tell
            // an error from "no one found".
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * 查找父部门中指定岗位的用户
     */
    private List<String> getCompanyLeaders(String orgCode, List<String> positionNames) {
        try {
            if (CollectionUtils.isEmpty(positionNames)) {
                return new ArrayList<>();
            }

            // The org code's department id and the org code itself both go to the parent-scoped
            // query, which filters by the given position names.
            String parentDepartId = extSystemOaMapper.getDepId(orgCode);

            Set<String> leaders = extSystemOaMapper.getUsernamesByParentOrgCodeAndPosition(parentDepartId, orgCode, positionNames);

            // A null or empty set becomes a fresh empty list, keeping the caller's isEmpty checks
            // safe.
            return CollectionUtils.isEmpty(leaders)? new ArrayList<>() : leaders.stream().toList();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * 根据传入的departId，一直递归向上查找，找到最近的分类是 1、3 或 4 的部门；
     * 然后把这个部门对象返回
     */
    public OaDepInfo findNearestSpecialDepart(String departId){
        // 查看当前部门信息
        OaDepInfo depart = extSystemOaMapper.getDepInfoById(departId);

        // Logged on every level of the climb, so one line appears per department visited.
        log.info(" 递归查找最近的特殊部门（公司、子公司、集团）==> called with departId={}, depart={}",departId, depart);
        // 如果部门为空，则返回 null
        if (depart == null) {
            // An unknown id ends the climb with null.
            return null;
        }

        // 如果当前部门的分类是 1、3 或 4，则返回当前部门
        if ("1".equals(depart.getOrgCategory()) || "3".equals(depart.getOrgCategory()) || "4".equals(depart.getOrgCategory())) {
            // Categories are compared as strings, so only the exact values "1", "3" and "4" stop
            // the climb.
            return depart;
        } else {
            // 否则递归向上查找父部门
            if (depart.getParentId() != null) {
                // Each level costs one query. For example, a department of another category whose
                // parent has category 3 returns that parent after two queries, and a root with a
                // non-matching category returns null.
                return this.findNearestSpecialDepart(depart.getParentId());
            } else {
                // 如果没有父部门，则返回 null
                return null;
            }
        }
    }


}
