/*
 * Data access for workflow process definitions. Besides BaseMapper CRUD on ExtActProcess, it reads
 * system users, roles, departments and positions for the BPM side. It declares cleanup calls that
 * take no key, a tenant id or a role code. It also reads, updates or deletes rows of any table
 * named at call time. Several lookups skip the MyBatis-Plus tenant-line condition so they see
 * every tenant. Paged queries take an IPage or Page first, which the MyBatis-Plus pagination
 * plugin fills with the total count.
 */
package org.jeecg.modules.extbpm.process.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.bpm.dto.ProcessHisDTO;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.pojo.DepInfo;
import org.jeecg.modules.extbpm.process.pojo.ExtActProcessDTO;
import org.jeecg.modules.extbpm.process.pojo.PositionInfo;
import org.jeecg.modules.extbpm.process.pojo.RoleInfo;
import org.jeecg.modules.extbpm.process.pojo.UserInfo;
import org.jeecgframework.designer.vo.ProcessTypeVo;

/**
 * Generic CRUD comes from BaseMapper<ExtActProcess>; the methods below add custom queries
 * alongside it.
 */
public interface ExtActProcessMapper extends BaseMapper<ExtActProcess> {

    /**
     * 获取BPM流程用户数据
     * @return
     */
    List<UserInfo> getBpmUsers();

    /**
     * 获取BPM流程角色数据
     * @return
     */
    List<RoleInfo> getBpmRoles(@Param("tenantId") Integer tenantId, @Param("roleCode")String roleCode, @Param("roleName")String roleName);

    /**
     * 获取中间bpm用户角色名称
     * @return
     */
    List<RoleInfo> getBpmRoleNames(@Param("roleCodes") List<String> roleCodes);
    /**
     * 清除中间表成员数据
     */
    void cleanBpmActIdMembership();

    /**
     * 清除中间表成员数据 by roleCode
     */
    void cleanBpmActIdMembershipByRoleCode(@Param("roleCode") String roleCode);

    /**
     * 清除中间表成员组数据 by roleCode
     */
    void cleanBpmActIdGroupByRoleCode(@Param("roleCode") String roleCode);

    /**
     * 清除中间表成员数据
     */
    void cleanBpmActIdMembershipByTenantId(@Param("tenantId") String tenantId);

    /**
     * 清除中间表成员用户数据
     */
    void cleanBpmActIdUserByTenantId(@Param("tenantId") String tenantId);


    /**
     * 清除中间表成员用户数据
     */
    void cleanBpmActIdUser();

    /**
     * 清除中间表成员组数据
     */
    void cleanBpmActIdGroup();
    /**
     * 获取用户信息
     * @return
     */
    List<UserInfo> getSysUsers();

    /**
     * Takes tenantId as a String, while getBpmRoles and getPageBpmUsers take an Integer tenantId.
     */
    List<UserInfo> getSysUsersByTenantId(@Param("tenantId")String tenantId);
    /**
     * 查询用户角色
     * @return
     */
    @InterceptorIgnore(tenantLine = "true")
    List<RoleInfo> getSysRolesByUserId(@Param("userId")String userId);

    /**
     * 查询用户所属部门
     * @return
     * @param userId
     */
    @InterceptorIgnore(tenantLine = "true")
    List<DepInfo> getSysDepsByUserId(@Param("userId")String userId);

    /**
     * 查询用户所属部门岗位
     * @return
     * @param userId
     */
    @InterceptorIgnore(tenantLine = "true")
    List<DepInfo> getOtherDepPostByUserId(@Param("userId")String userId);


    /**
     * 根据部门ID查询部门信息
     * @return
     * @param id
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("SELECT id, depart_name, org_code, org_category FROM sys_depart WHERE id = #{id}")
    DepInfo getDepInfoById(@Param("id") String id);

    /**
     * 查询用户岗位
     * @return
     * @param userId
     */
    @InterceptorIgnore(tenantLine = "true")
    List<PositionInfo> getSysPositionsByUserId(@Param("userId") String userId);

    /**获取字段字典**/
    @Select("select item_value id,item_text typename from sys_dict_item where dict_id = (select id from sys_dict where dict_code=#{code}) order by sort_order asc")
    List<ProcessTypeVo> getDictItems(@Param("code")String code);

    /**
     * 根据表名和表单主键获取数据
     * @param tableName
     * @param id
     * @return
     */
    @Select("select * from ${tableName} where ID = #{id}")
    @ResultType(Map.class)
    Map<String, Object> getDataById(@Param("tableName")String tableName, @Param("id")String id);

    /**
     * 更新数据表bpm状态
     * @param tableName
     * @param id
     * @return
     */
    @Update("update ${tableName} set ${col} = #{value}  where ID = #{id}")
    int updateBpmStatusById(@Param("tableName") String tableName, @Param("id") String id, @Param("col") String col, @Param("value") String value);

    /**
     * Deletes by the ID column of a table whose name is substituted into the SQL text through ${}.
     * As with getDataById and updateBpmStatusById, only id is bound. The return value is the
     * number of deleted rows, 0 when none matched.
     */
    @Delete("delete from ${tableName} where ID = #{id}")
    int deleteBpmFormDataById(@Param("tableName") String tableName, @Param("id") String id);

    /**
     * 通过流程名称获取流程主键
     * @param processName 流程名称
     * @return 列表型流程编码
     */
    @Select("select process_key from ext_act_process where process_name like concat(concat('%',#{processName}),'%')")
    List<String> getProcessKeysByProcessName(@Param("processName") String processName);

    /**
     * Resolves a list of table names into DictModel entries; the online variant below takes the
     * same input.
     */
    List<DictModel> getDesignFormTableNames(@Param("tableNames") List<String> tableNames);

    List<DictModel> getOnlineFormTableNames(@Param("tableNames") List<String> tableNames);

    List<ExtActProcessDTO> getPageExtActProcess(IPage<ExtActProcessDTO> page,
                                            @Param("flowCode") String flowCode,
                                            @Param("processDesginType") String processDesginType,
                                            @Param("formTableName") String formTableName,
                                                @Param("ew")QueryWrapper<ExtActProcess> queryWrapper);

    /**
     * Same "ew" wrapper binding as getPageExtActProcess but with no page argument, so the result
     * is not paged.
     */
    List<ExtActProcessDTO> listBtProcess(@Param("ew")QueryWrapper<ExtActProcess> queryWrapper);

    /**
     * Paged user search in which account, name, tenantId, orgCode and departPostId each arrive as
     * a separate named parameter.
     */
    List<UserInfo> getPageBpmUsers(IPage<UserInfo> page,
                                  @Param("account") String account,
                                  @Param("name") String name,
                                  @Param("tenantId") Integer tenantId,
                                  @Param("orgCode") String orgCode,
                                  @Param("departPostId") String departPostId);

    /**
     * Paged history lookup over several org codes at once. The Set carries each code once, and the
     * title, process name, definition key and archive-status filters arrive as separate named
     * parameters.
     */
    List<ProcessHisDTO> queryHisProcInstByOrgCodes(Page<ProcessHisDTO> page,
                                                   @Param("orgCodes") Set<String> orgCodes,
                                                   @Param("bpmBizTitle") String bpmBizTitle,
                                                   @Param("processName") String processName,
                                                   @Param("processDefinitionKey") String processDefinitionKey,
                                                   @Param("xOaArchiveStatus") Integer xOaArchiveStatus);
}
