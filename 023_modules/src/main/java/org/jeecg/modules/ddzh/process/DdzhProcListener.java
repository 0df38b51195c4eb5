/*
 * Keeps a DdglDdlc record in step with a Flowable process. Each method that takes a
 * DelegateExecution finds the record through the "id" or "online_form_id" variable. start stores
 * the process instance id and bpm type, sets a reviewer role for type "3", and publishes the
 * applicant's department as process variables. end clears the reviewer role and stamps a finish
 * time. The set*Depart methods overwrite the reviewer role (shrjs) between steps, and the
 * remaining public methods return a Boolean or user-name lists built from roles and departments.
 */
package org.jeecg.modules.ddzh.process;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.SysDepartModel;
import org.jeecg.modules.ddzh.entity.DdglDdlc;
import org.jeecg.modules.ddzh.mapper.DdglDdlcMapper;
import org.jeecg.modules.system.entity.SysUser;
import org.jeecg.modules.system.mapper.SysUserMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@RefreshScope
@Service("ddzhProcListener")
public class DdzhProcListener {
    private static final Logger log = LoggerFactory.getLogger(DdzhProcListener.class);

    /**
     * Names of process variables; only the first two are written, by start, holding the
     * applicant's department code and name.
     */
    private static final String SQRDWBH="sqrdwbh";
    private static final String SQRDWMC="sqrdwmc";
    private static final String SHDWBH="shdwbh";
    private static final String SHDWMC="shdwmc";
    private static final String ZRDWBH="zrdwbh";
    private static final String ZRDWMC="zrdwmc";

    //审核人角色编码
    private static final String JSLD="jsld";
    private static final String JSGZRY="jsgzry";
    private static final String SYG="syg";
    private static final String ZDGZRY="zdddzzry";
    private static final String ZDLD="zhiduilingdao";

    /**
     * start reads the applicant's account name from this variable and resolves that user's
     * department from it.
     */
    public static final String APPLY_USER_ID = "applyUserId";
    private static final String BPM_TYPE = "bpm_type";
    private static final String SQ_BPM_STATUS = "sq_bpm_status";

    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Autowired
    private DdglDdlcMapper ddglDdlcMapper;

    @Autowired
    private SysUserMapper sysUserMapper;

    /**
     * Prefers "id" and falls back to "online_form_id"; a blank value counts as absent. When both
     * are blank it returns null, and callers pass that straight to selectById.
     */
    private String getId(DelegateExecution execution) {
        String id = execution.getVariable("id", String.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("获取online表单ID:{}", id);
            return id;
        }
        id = execution.getVariable("online_form_id", String.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("从表单设计器获取online表单ID:{}", id);
            return id;
        }
        log.warn("获取ID失败。");
        return null;
    }

    /**
     * When called through the Spring proxy, this runs in its own READ_COMMITTED transaction,
     * suspending any outer one, so its update commits when start returns.
     */
    @Transactional(isolation = Isolation.READ_COMMITTED, propagation = Propagation.REQUIRES_NEW)
    public void start(DelegateExecution execution) {
        String id =getId(execution);
        String bpmType = execution.getVariable("bpm_type", String.class);
        String applyUserId = execution.getVariable(APPLY_USER_ID, String.class);
        String processInstanceId = execution.getProcessInstanceId();
        log.info("实战平台系统督导下发流程启动监听器:{}, ID:{}, variables:{}",  new Object[]{execution.getEventName(), id, execution.getVariables(),bpmType});
        DdglDdlc tabAgxtSqlcProc = ddglDdlcMapper.selectById(id);
        log.info("---------流程启动时，自动初始化/开始流程信息更新流程号-------");
        if(tabAgxtSqlcProc.getBpmType().equals("3")){
            if(tabAgxtSqlcProc.getSqdwmc().contains("总队")){
                tabAgxtSqlcProc.setShrjs("zdddld");
            }else if(tabAgxtSqlcProc.getSqdwmc().contains("支队")){
                tabAgxtSqlcProc.setShrjs(ZDLD);
            }
        }
        tabAgxtSqlcProc.setProcessInstId(processInstanceId);
        tabAgxtSqlcProc.setUpdateTime(new Date());
        tabAgxtSqlcProc.setBpmType(bpmType);
        // The department is looked up before the update, but the two variables are set only after
        // the row is written.
        SysDepartModel sqdw = getSqdwByApplyUserId(applyUserId);
        log.info("～～～～～～流程启动时，自动初始化/开始流程信息～～～～～～～～！！"+tabAgxtSqlcProc);
        ddglDdlcMapper.updateById(tabAgxtSqlcProc);
        ddglDdlcMapper.selectById(id);
        log.info("---------流程启动时，自动初始化/开始流程信息更新成功-------");
        //发起人无所属单位时不设置单位变量
        if (sqdw != null) {
            execution.setVariable(SQRDWBH, sqdw.getDepartCode());
            execution.setVariable(SQRDWMC, sqdw.getDepartName());
        }
    }

    public void end(DelegateExecution execution) {
        String id = getId(execution);
        DdglDdlc tabAgxtSqlcProc = ddglDdlcMapper.selectById(id);
        tabAgxtSqlcProc.setShrjs(null);
        log.info("~~~~~~最后一个节点结束时 更改审核人员角色字段字段为null~~~~~~~~~"+tabAgxtSqlcProc);

        tabAgxtSqlcProc.setWjsj(new Date());
        ddglDdlcMapper.updateById(tabAgxtSqlcProc);
    }

    /**
     * cirCode is a comma-separated candidate list whose order sets priority, so the first
     * candidate the user holds wins. Example: cirCode "jsld,syg" and user roles [syg, jsld] give
     * role "jsld"; with spLine "jsld" the result is true. If no candidate matches, role stays
     * empty and any non-empty spLine gives false. Pieces are not trimmed, so "jsld, syg" yields "
     * syg", which never matches.
     */
    public Boolean cirConditions(String cirCode,String spLine,String username){
        //取用户角色中第一个出现在候选列表里的角色，与审批线比较
        List<String> cirCodeList = Arrays.asList(cirCode.split(","));
        List<SysUser> roleByUsername = sysUserMapper.getRoleByUsername(username);
        List<String> roleCodes = roleByUsername.stream().map(SysUser::getRoleCode).collect(Collectors.toList());

        String role = "";
        for (String code:
             cirCodeList) {
            if(roleCodes.contains(code)){
                role = code;
                break;
            }
        }
        if(role.equals(spLine)){
            return true;
        }
        return false;
    }

    /**
     * Passes the record's glyw value to a mapper query that returns a department name. The result
     * is true only when that name contains 支队; a null name gives false because
     * StringUtils.contains treats null as no match.
     */
    public Boolean judgmentZdJs(DelegateExecution execution){
        String id =getId(execution);
        DdglDdlc ddglDdlc = ddglDdlcMapper.selectById(id);
        String departName = ddglDdlcMapper.judgmentZdJs(ddglDdlc.getGlyw());
        if(StringUtils.contains(departName, "支队")){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Returns null when the user has no department. When there are several, the first id is used
     * and a warning is logged; the full department model is then loaded by that id.
     */
    private SysDepartModel getSqdwByApplyUserId(String applyUserId) {
        log.info("根据发起人所在单位自动获取下发单位。发起人账号:{}", applyUserId);
        List<String> depIds = sysBaseAPI.getDepartIdsByUsername(applyUserId);
        if (CollectionUtils.isEmpty(depIds)) {
            return null;
        }
        String depId = depIds.get(0);
        if (depIds.size() > 1) {
            log.warn("发起人所在单位不唯一:{}, 取第一个:{}, 候选部门:{}", applyUserId, depId, depIds);
        }
        return sysBaseAPI.selectAllById(depId);
    }



    /**
     * shdw appears only in the log line, so the result is every user name holding roleCode,
     * whatever their department.
     */
    public List<String> getUsersByDepartRole(String shdw, String roleCode) {
        List<String> users = sysBaseAPI.getUserNamesByRoleCode(roleCode);
        log.info("对象需求流程节点表达式。审核单位ID:{}, 角色编号:{}, users:{}", shdw, roleCode, users);
        return users;
    }


    //按申请人编号所在部门获取用户
    public List<String> getUsersByDepart(DelegateExecution execution){
        String id = getId(execution);
        log.info("流程监听！～～！～～～～～当前办结人员为督导人员"+id);
        DdglDdlc ddglDdlc = ddglDdlcMapper.selectById(id);
        // Uses the record's sqrbh value as the department key for the user lookup.
        return sysBaseAPI.getUsersByDepart(ddglDdlc.getSqrbh());
    }


    //下一步审核角色设为监所工作人员
    public void setJsgzryDepart(DelegateExecution execution){

        String id =getId(execution);
        log.info("流程监听！～～！～～～～～下一个步为监所督办人员"+id);
        DdglDdlc ddglDdlc = ddglDdlcMapper.selectById(id);
        // Each set*Depart method loads the whole record, replaces only shrjs with its fixed code
        // and writes the row back, so the latest call decides the stored role.
        ddglDdlc.setShrjs(JSGZRY);
        ddglDdlcMapper.updateById(ddglDdlc);
        log.info("流程监听！～～！～～～～～下一个步为监所督办人员调用完毕"+id);
    }

    //下一步审核角色设为监所领导
    public void setJsldDepart(DelegateExecution execution){
        log.info("流程监听！～～！～～～～～下一步为监所领导");
        String id =getId(execution);
        log.info("流程监听！～～！～～～～～下一步为监所领导调用完毕"+id);
        DdglDdlc ddglDdlc = ddglDdlcMapper.selectById(id);
        // Same read-modify-write as setJsgzryDepart, with the 监所 leader code.
        ddglDdlc.setShrjs(JSLD);
        ddglDdlcMapper.updateById(ddglDdlc);
    }

    //下一步审核角色设为收押岗人员
    public void setSygDepart(DelegateExecution execution){
        log.info("流程监听！～～！～～～～～下一步为收押岗人员");
        String id =getId(execution);
        log.info("流程监听！～～！～～～～～下一步为收押岗人员调用完毕"+id);
        DdglDdlc ddglDdlc = ddglDdlcMapper.selectById(id);
        // Same pattern, with the 收押岗 code.
        ddglDdlc.setShrjs(SYG);
        ddglDdlcMapper.updateById(ddglDdlc);
    }

    //下一步审核角色设为支队工作人员
    public void setZdgzryDepart(DelegateExecution execution){
        log.info("流程监听！～～！～～～～～下一步为支队工作人员");
        String id =getId(execution);
        log.info("流程监听！～～！～～～～～下一步为支队工作人员调用完毕"+id);
        DdglDdlc ddglDdlc = ddglDdlcMapper.selectById(id);
        // Same pattern; the stored value is "zdddzzry" even though the constant is named ZDGZRY.
        ddglDdlc.setShrjs(ZDGZRY);
        ddglDdlcMapper.updateById(ddglDdlc);
    }

    //下一步审核角色设为支队领导
    public void setZdldDepart(DelegateExecution execution){
        log.info("流程监听！～～！～～～～～下一步为支队领导");
        String id =getId(execution);
        log.info("流程监听！～～！～～～～～下一步为支队领导调用完毕"+id);
        DdglDdlc ddglDdlc = ddglDdlcMapper.selectById(id);
        // Same pattern, with the same leader code start assigns to type-3 records from a 支队 unit.
        ddglDdlc.setShrjs(ZDLD);
        ddglDdlcMapper.updateById(ddglDdlc);
    }
}
