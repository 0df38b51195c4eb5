package org.jeecg.modules.online.desform.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import javax.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.List;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.constant.PermissionTypeEnum;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.DesformAuthGroupVo;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;

/**
 * Auth rules of a form, keyed mostly by desformCode. This extends MyBatis-Plus IService, so the
 * standard CRUD operations on DesignFormAuth are inherited. The queryByCode overloads differ in
 * whether default auths are merged in and whether the isETL check applies.
 */
public interface IDesignFormAuthService extends IService<DesignFormAuth> {

    /**
     * 根据表单编码获取权限列表，同时插入默认权限原始数据
     *
     * @param desformCode 表单编码
     * @param isETL       开启数据处理管道getEfficientFieldsByCode判别
     *
     * @return 包含默认权限的权限列表
     */
    List<DesignFormAuth> queryByCode(String desformCode, boolean isETL);

    /**
     * 根据表单编码、权限编码获取权限原始数据列表
     *
     * @param desformCode 表单编码
     * @param permission  权限编码
     * @param isDefault   是否需要过滤默认权限
     * @param isETL       开启数据处理管道getEfficientFieldsByCode判别
     *
     * @return 包含默认权限的权限列表
     */
    List<DesignFormAuth> queryByCode(String desformCode, String permission, boolean isDefault, boolean isETL);

    /**
     * 获取权限列表，同时插入默认权限，并合并相同控件的多条数据
     *
     * @param desformCode 表单表名
     */
    List<DesformAuthGroupVo> queryByCodeMerge(String desformCode);

    /**
     * 根据表单编码获取权限列表
     *
     * @param desformCode 表单编码
     *
     * @return 权限列表
     */
    List<DesignFormAuth> queryByCode(String desformCode);

    /**
     * desformCode，authComKey 确定数据行
     *
     * @return
     */
    List<DesignFormAuth> queryByCodeAndAuthComKey(String desformCode, String authComKey);

    /**
     * 根据流程实例id，获取当前可访问的表单字段，按钮权限
     *
     * @param procInstId 归属的流程实例id
     * @param userId     用户id
     *
     * @return 字段及按钮权限
     */
    List<DesignFormAuth> queryByTaskId(String procInstId, String userId);

    /**
     * 批量更新权限数据
     *
     * @param auths
     *
     * @return
     */
    boolean updateBatch(List<DesignFormAuth> auths);

    /**
     * 删除暂存在表单权限表的权限数据
     *
     * @param desformCode
     *
     * @return
     */
    boolean deleteTempAuth(String desformCode);

    /**
     * 根据用户名获取用户相关信息
     *
     * @param usernames
     *
     * @return
     */
    JSONObject getUserInfoByUsername(String usernames);

    /**
     * 初始化权限信息
     *
     * @param auth
     */
    boolean initialAuthInfo(DesignFormAuth auth);

    /**
     * 批量初始化权限信息
     *
     * @param auths
     */
    void initialAuthInfoBatch(List<DesignFormAuth> auths);

    /**
     * 将authKey转换为字段编码与按钮编码，并设置在同一权限中
     * 权限key分为 控件key与自定义key
     * 自定义key固定，控件key作为动态前后缀决定控件类型 自定义key前加"f_" 为字段权限，需要截取控件key
     * 按钮控件key不变 如原key="add_1" 则截取为 "add"
     *
     * @param auth
     *
     * @return
     */
    List<DesignFormAuth> parseAuths(DesignFormAuth auth);

    /**
     * 查询权限类型，返回为合法类型 则通过，为空或不合法 则拒绝
     *
     * @param type
     *
     * @return
     */
    boolean checkPermissionType(String type);

    /**
     * 分页查询权限数据
     *
     * @param pageNo   页码
     * @param pageSize 页面大小
     * @param query    查询条件
     *
     * @return
     */
    IPage<DesignFormAuth> pageList(Integer pageNo, Integer pageSize, Wrapper<DesignFormAuth> query);

    /**
     * 根据权限类型，分别保存权限
     *
     * @param scope          设置范围
     * @param permissionType 新增或编辑状态
     *
     * @return
     */
    boolean addAuthByPermissionType(DesignFormAuth scope, String permissionType);

    /**
     * 根据权限类型，分别编辑权限
     *
     * @param scope          设置范围
     * @param permissionType 新增或编辑状态
     *
     * @return
     */
    boolean editAuthByPermissionType(DesignFormAuth scope, String permissionType);

    /**
     * 查询可用的按钮权限
     *
     * @param desformCode 表单标识
     * @param username    用户名
     *
     * @return
     */
    JSONObject queryButtonsAuth(String desformCode, String username);

    /**
     * 为查询添加数据权限条件
     *
     * @param desformCode 表单标识
     * @param username    用户名
     */
    void queryDataAuth(String desformCode, String username, QueryWrapper<DesignFormData> wrapper, DesformSuperQuery superQueryParamList);

    /**
     * 获取部门权限
     *
     * @param desformCode
     * @param username
     *
     * @return
     */
    DesformSuperQuery queryAuthData(String desformCode, String username);

    /**
     * 根据权限类型，返回不同的查询结果
     *
     * @param desformCode    表单标识
     * @param permissionType 权限类型
     * @param unionTableSql  字段权限联表SQL
     * @param authRules      数据权限规则
     * @param bywork         是否为待办查询
     * @param request        HTTP请求
     *
     * @return
     */
    Result<?> buildResultByPermissionType(String desformCode, String permissionType, DesignFormAuth unionTableSql, String authRules, String bywork, HttpServletRequest request);

    /**
     * 字段权限
     *
     * @param queryConditionWrapper
     * @param desformCode
     * @param byWork
     * @param targetType
     *
     * @return
     */
    Result<?> buildDataFieldResult(QueryWrapper<DesignFormAuth> queryConditionWrapper, String desformCode, String byWork, PermissionTypeEnum targetType);

    /**
     * 按钮权限
     *
     * @param queryConditionWrapper
     * @param desformCode
     * @param byWork
     *
     * @return
     */
    Result<?> buildButtonResult(QueryWrapper<DesignFormAuth> queryConditionWrapper, String desformCode, String byWork);

    /**
     * 拼接字段权限条件并规范化数据
     *
     * @param authWrapper 查询
     * @param desformCode 表单标识
     * @param byWork      是否待办查询
     */
    QueryWrapper<DesignFormAuth> spliceAuthScopeWrapper(QueryWrapper<DesignFormAuth> authWrapper, String desformCode, String byWork);

    /**
     * 根据desformCode删除数据
     *
     * @param desformCode
     *
     * @return
     */
    boolean removeByCode(String desformCode);

    /**
     * 根据多个desformCode删除数据
     *
     * @param desformCodes
     *
     * @return
     */
    boolean removeByCodes(Collection<String> desformCodes);

    /**
     * 清理权限表的无效数据
     *
     * @param desformCode 表名
     *
     * @return
     */
    int cleanAuthData(String desformCode);
}
