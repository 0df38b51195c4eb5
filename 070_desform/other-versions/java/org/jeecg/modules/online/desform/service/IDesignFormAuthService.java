/*
 * Declares the service contract for form permission records (DesignFormAuth), built on
 * MyBatis-Plus IService so the generic CRUD methods come with it. Its methods look records up by
 * form code, component key or task, add and edit them under a permission type string, and wrap the
 * results in Result objects for callers. Other methods take a form code and user name and return
 * button permissions as JSON, or turn data permissions into filters over DesignFormData queries.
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
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;

/**
 * @Description: 表单权限设置
 */
public interface IDesignFormAuthService extends IService<DesignFormAuth> {

    /**
     * 根据表单code查询表单权限
     * @param formCode
     * @param isSuperAdmin
     * @return
     */
    List<DesignFormAuth> queryByCode(String formCode, boolean isSuperAdmin);

    /**
     * 根据表单code查询表单权限
     * @param formCode
     * @return
     */

    List<DesignFormAuth> queryByCode(String formCode);


    /**
     * Same lookup as queryByCode, with authComKey as a second key after the form code.
     */
    List<DesignFormAuth> queryByCodeAndAuthComKey(String formCode, String authComKey);

    List<DesignFormAuth> queryByTaskId(String formCode,String task);

    /**
     * 批量更新
     * @param list
     * @return
     */
    boolean updateBatch(List<DesignFormAuth> list);

    /**
     * 清除临时权限
     * @param code
     * @return
     */
    boolean deleteTempAuth(String code);

    /**
     * 根据用户名获取用户信息
     * @param username
     * @return
     */
    JSONObject getUserInfoByUsername(String username);

    /**
     * 初始化权限
     * @param auth
     * @return
     */
    boolean initialAuthInfo(DesignFormAuth auth);

    /**
     * 获取所有权限的情况
     * @return
     * @param auth
     */
    List<DesignFormAuth> parseAuths(DesignFormAuth auth);

    /**
     * 检查权限类型
     * @param permitType
     * @return
     */
    boolean checkPermissionType(String permitType);

    /**
     * Takes any MyBatis-Plus Wrapper the caller builds as the filter; pageNo and pageSize are
     * boxed Integers, so callers may pass null.
     */
    IPage<DesignFormAuth> pageList(Integer pageNo, Integer pageSize, Wrapper<DesignFormAuth> queryWrapper);

    boolean addAuthByPermissionType(DesignFormAuth auth, String permitType);

    boolean editAuthByPermissionType(DesignFormAuth auth, String permitType);


    JSONObject queryButtonsAuth(String formCode, String userName);

    /**
     * Being void, it can reach the caller only through the queryWrapper or superQuery it receives,
     * so the caller builds the wrapper first and runs the query after this returns.
     */
    void queryDataAuth(String formCode, String userName, QueryWrapper<DesignFormData> queryWrapper, DesformSuperQuery superQuery);

    /**
     * Returns the user's data filter as a DesformSuperQuery for the caller to use, rather than
     * taking a wrapper as queryDataAuth does.
     */
    DesformSuperQuery queryAuthData(String formCode, String userName);

    /**
     * Takes a task id, a record id and the raw HttpServletRequest along with the permission type,
     * and returns an untyped Result.
     */
    Result buildResultByPermissionType(String code, String permissionType, DesignFormAuth auth, String taskId, String id, HttpServletRequest request);

    Result buildDataFieldResult(QueryWrapper<DesignFormAuth> queryWrapper, String code, String desformCode, PermissionTypeEnum tempOrHis);

    Result buildButtonResult(QueryWrapper<DesignFormAuth> queryWrapper, String code, String desformCode);

    /**
     * Returns the same wrapper type it takes, so its output can be passed to buildDataFieldResult
     * or buildButtonResult with the same code and desformCode.
     */
    QueryWrapper<DesignFormAuth> spliceAuthScopeWrapper(QueryWrapper<DesignFormAuth> queryWrapper, String code, String desformCode);

    boolean removeByCode(String code);
}
