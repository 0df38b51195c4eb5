package org.jeecg.modules.jmreport.form.service;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.api.model.JmFormDepart;
import org.jeecg.modules.jmreport.api.model.JmFormPageResult;
import org.jeecg.modules.jmreport.api.model.JmFormRole;
import org.jeecg.modules.jmreport.api.model.JmFormUser;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;

/**
 * <p>
 * 积木报表填报 - 接口
 *
 */
public interface IJimuFormApiService {

    /**
     * 根据字典编码获取字典
     * @param dictCode
     * @param searchText
     * @param searchValue
     * @param pageNo
     * @param pageSize
     * @param isList
     * @return
     */
    List<JmDictModel> getDictList(String dictCode, String searchText, String searchValue, Integer pageNo, Integer pageSize, Boolean isList);

    /**
     * 根据字典表编码获取字典
     * @param dictCode dictCode = `dbKey`,`table`,`code`,`txt`
     * @param searchSql
     * @param searchText
     * @param searchValue
     * @param pageNo
     * @param pageSize
     * @param isList
     * @return
     */
    List<Map<String, Object>> getTableDictList(String dictCode, String searchSql, String searchText, String searchValue, Integer pageNo, Integer pageSize, Boolean isList);

    /**
     * 根据搜索条件 获取用户列表
     * @param username
     * @param realname
     * @param pageNo
     * @param pageSize
     * @param isList
     * @return
     */
    JmFormPageResult<JmFormUser> getUserList(String username, String realname, Integer pageNo, Integer pageSize, String api, String ids, Boolean isList);

    /**
     * 获取系统角色列表
     *
     * @return
     */
    JmFormPageResult<JmFormRole> getRoleList(String roleName, Integer pageNo, Integer pageSize, String api, String ids, Boolean isList);

    /**
     * 获取部门列表（返回树结构）
     * @param departName
     * @param parentId
     * @param api
     * @return
     */
    JmFormPageResult<JmFormDepart> getDepartmentList(String departName, String parentId, String api, String ids);

    /**
     * 获取popup数据
     *
     * @param pageNo
     * @param pageSize
     * @return
     */
    Map<String,Object> getPopupList(Integer pageNo, Integer pageSize, String api, String ids, Boolean all);


}
