/*
 * Declares the lookups that feed form option lists: dictionary items, rows from a table named
 * inside a comma-separated dict code, users, roles, a department tree and popup data. Most calls
 * take paging values plus a queryAll flag. The user, role, department and popup calls also take an
 * apiUrl and an ids string.
 */
package org.jeecg.modules.jmreport.form.service;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.api.vo.DeptOptionsVO;
import org.jeecg.modules.jmreport.api.vo.OptionsResult;
import org.jeecg.modules.jmreport.api.vo.RoleOptionsVO;
import org.jeecg.modules.jmreport.api.vo.UserOptionsVO;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;

public interface IJimuFormApiService {

    List<JmDictModel> getDictList(String dictCode, String searchText, Integer pageNo, Integer pageSize, Boolean queryAll);

    List<Map<String, Object>> getTableDictList(String dictCode, String searchSql, Integer pageNo, Integer pageSize, Boolean queryAll);

    OptionsResult<UserOptionsVO> getUserList(String username, String realname, Integer pageNo, Integer pageSize, String apiUrl, String ids, Boolean queryAll);

    OptionsResult<RoleOptionsVO> getRoleList(String roleName, Integer pageNo, Integer pageSize, String apiUrl, String ids, Boolean queryAll);

    OptionsResult<DeptOptionsVO> getDepartmentList(String departName, String parentId, String apiUrl, String ids);

    Map<String, Object> getPopupList(Integer pageNo, Integer pageSize, String apiUrl, String ids, Boolean queryAll);
}
