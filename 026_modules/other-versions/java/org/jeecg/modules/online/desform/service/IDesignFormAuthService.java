/*
 * Declares the service for form authorization rules kept as DesignFormAuth rows. Extending
 * MyBatis-Plus IService brings generic CRUD methods for them. The methods look rules up by form
 * code, task id or component key, update them in bulk, build query wrappers and Result objects for
 * a user's data, field and button rights, and remove a form's rules.
 */
package org.jeecg.modules.online.desform.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.constant.PermissionTypeEnum;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.DesformAuthGroupVo;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;

/**
 * @Description: 表单授权规则
 */
public interface IDesignFormAuthService extends IService<DesignFormAuth> {

    /**
     * 根据表单Id 获取权限设置
     *
     * @param code 表单Id
     * @param isSuperAdmin 是否是超级管理员
     * @return
     */
    List<DesignFormAuth> queryByCode(String code, boolean isSuperAdmin);

    /**
     * 获取权限列表
     *
     * @param code     code
     * @param userId   userId
     * @param isAdmin  是否显示管理员
     * @param showSelf 是否显示创建者
     * @return
     */
    List<DesignFormAuth> queryByCode(String code, String userId, boolean isAdmin, boolean showSelf);

    /**
     * 获取权限合并列表
     *
     * @param code
     * @return
     */
    List<DesformAuthGroupVo> queryByCodeMerge(String code);

    /**
     * 获取某表单权限列表
     *
     * @param code 表单ID
     * @return 权限列表
     */
    List<DesignFormAuth> queryByCode(String code);

    /**
     * 根据code查组件授权配置
     *
     * @param code
     * @param authComKey
     * @return
     */
    List<DesignFormAuth> queryByCodeAndAuthComKey(String code, String authComKey);

    /**
     * 根据taskId查询
     *
     * @param taskId
     * @param code
     * @return
     */
    List<DesignFormAuth> queryByTaskId(String taskId, String code);

    /**
     * 批量更新权限
     *
     * @param designFormAuthList
     * @return
     */
    boolean updateBatch(List<DesignFormAuth> designFormAuthList);

    /**
     * 删除临时权限
     *
     * @return
     */
    boolean deleteTempAuth(String desformId);

    /**
     * Returns a fastjson JSONObject rather than a typed model, so callers read its fields by key.
     */
    JSONObject getUserInfoByUsername(String username);

    boolean initialAuthInfo(DesignFormAuth auth);

    /**
     * Takes a single rule and returns a list of rules.
     */
    List<DesignFormAuth> parseAuths(DesignFormAuth auth);

    boolean checkPermissionType(String authScope);

    /**
     * pageNo and pageSize are boxed Integer, so null can be passed. The filter is the generic
     * Wrapper, not QueryWrapper.
     */
    IPage<DesignFormAuth> pageList(Integer pageNo, Integer pageSize, Wrapper<DesignFormAuth> queryWrapper);

    /**
     * permissionType is a plain String here and in the edit variant, while buildDataFieldResult
     * takes PermissionTypeEnum.
     */
    boolean addAuthByPermissionType(DesignFormAuth auth, String permissionType);

    boolean editAuthByPermissionType(DesignFormAuth auth, String permissionType);

    JSONObject queryButtonsAuth(String code, String userId);

    /**
     * Returns nothing, so any result reaches the caller through the passed queryWrapper or
     * superQuery, or through other side effects.
     */
    void queryDataAuth(String code, String userId, QueryWrapper<DesignFormData> queryWrapper, DesformSuperQuery superQuery);

    /**
     * Returns a DesformSuperQuery for the code and user instead of taking one in, unlike
     * queryDataAuth.
     */
    DesformSuperQuery queryAuthData(String code, String userId);

    /**
     * Callers must pass the current HttpServletRequest. type and groupCode are plain Strings.
     */
    Result<?> buildResultByPermissionType(String code, String userId, DesignFormAuth auth, String type, String groupCode, HttpServletRequest request);

    Result<?> buildDataFieldResult(QueryWrapper<DesignFormAuth> queryWrapper, String code, String userId, PermissionTypeEnum permissionType);

    Result<?> buildButtonResult(QueryWrapper<DesignFormAuth> queryWrapper, String code, String userId);

    /**
     * Takes and returns a QueryWrapper of the same type, so calls can be chained.
     */
    QueryWrapper<DesignFormAuth> spliceAuthScopeWrapper(QueryWrapper<DesignFormAuth> queryWrapper, String code, String userId);

    boolean removeByCode(String code);
}
