package org.jeecg.modules.jmreport.form.service;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;

/**
 * Form lookup contract for dictionaries, users, roles, departments and popup values. Paging sizes
 * and the tableName flag are boxed types, so callers can pass null, and how null is treated rests
 * with each implementation. Only getDictList returns a plain list. Department lookup takes no
 * paging or tableName.
 */
public interface IJmFormApiService {

    /**
     * 获取字典列表
     *
     * @param code
     * @param keyword
     * @param pageNo
     * @param pageSize
     * @param tableName 是否查询表
     * @return
     */
    public List<JmDictModel> getDictList(String code, String keyword, Integer pageNo, Integer pageSize, Boolean tableName);

    /**
     * 获取用户列表
     *
     * @param code
     * @param realname
     * @param pageNo
     * @param pageSize
     * @param orgCode
     * @param keyword
     * @param tableName 是否查询表
     * @return
     */
    public Map<String, Object> getUserList(String code, String realname, Integer pageNo, Integer pageSize, String orgCode, String keyword, Boolean tableName);

    /**
     * 获取角色列表
     *
     * @param code
     * @param pageNo
     * @param pageSize
     * @param roleCode 查询字段
     * @param roleName
     * @param tableName 是否查询表
     * @return
     */
    public Map<String, Object> getRoleList(String code, Integer pageNo, Integer pageSize, String roleCode, String roleName, Boolean tableName);

    /**
     * 获取部门列表
     *
     * @param code
     * @param orgCode
     * @param departName
     * @param parentId
     * @return
     */
    public Map<String, Object> getDepartmentList(String code, String orgCode, String departName, String parentId);

    /**
     * 获取主档选择值
     *
     * @param pageNo
     * @param pageSize
     * @param code
     * @param keyword
     * @param tableName 是否查询表
     * @return
     */
    public Map<String, Object> getPopupList(Integer pageNo, Integer pageSize, String code, String keyword, Boolean tableName);

}
