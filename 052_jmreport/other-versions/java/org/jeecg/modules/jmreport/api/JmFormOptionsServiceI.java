/*
 * Supplies built-in sample option data for form dictionary pickers: users, roles and a department
 * tree. Each default method builds a fixed in-memory list on every call. It then either keeps the
 * entries whose ids appear in a comma-separated ids string, so already chosen values can be shown
 * again, or narrows the list by page or by parent. The result is wrapped in a PageResult. No state
 * is kept between calls, and an implementing class can override any of these defaults.
 */
package org.jeecg.modules.jmreport.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.api.model.Department;
import org.jeecg.modules.jmreport.api.model.PageResult;
import org.jeecg.modules.jmreport.api.model.Role;
import org.jeecg.modules.jmreport.api.model.User;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * 为表单[字典配置]提供的选项接口
 *
 */
public interface JmFormOptionsServiceI {
    /**
     * 用户列表
     * @param username 过滤字段
     * @param realname 过滤字段
     * @param pageNo 页码
     * @param pageSize 每页条数
     * @param ids 选择过的id
     * @param queryAll 是否是获取全量数据
     */
    default PageResult<User> getUserList(String username, String realname, Integer pageNo, Integer pageSize, String ids, Boolean queryAll) {
        // Builds twelve sample users with ids "0" to "11" and usernames admin0 to admin11,
        // recreated on each call.
        List<User> list = new ArrayList<>();
        for(int i = 0; i <12; i ++) {
            User user = new User();
            user.setUsername("admin"+i);
            user.setAvatar("");
            user.setRealname("管理员"+i);
            user.setId(i+"");
            list.add(user);
        }
        // Ids take priority over paging: "1,3" keeps users 1 and 3 by exact id match. Otherwise
        // pages are fixed at 10 rows whatever pageSize says. pageNo 1 gives indexes 0-9, pageNo 2
        // gives 10-11, and pageNo 3 gives an empty list because both bounds clamp to 12. A null
        // pageNo here fails when it is unboxed.
        if(OkConvertUtils.isNotEmpty(ids)) {
            // 反显
            String[] arr = ids.split(",");
            List<String> idArr = Arrays.asList(arr);
            list = list.stream().filter(o -> idArr.contains(o.getId())).collect(Collectors.toList());
        }else {
            // 分页，每页10条
            list = list.subList(Math.min((pageNo - 1) * 10, list.size()), Math.min(pageNo * 10, list.size()));
        }
        List<User> userList = new ArrayList<>();
        // The name filters run only on the rows already chosen by ids or page. They use exact
        // equality. When username is given, realname is ignored.
        list.forEach(r -> {
            if(OkConvertUtils.isNotEmpty(username)) {
                if(username.equals(r.getUsername())) {
                    userList.add(r);
                }
            } else if(OkConvertUtils.isNotEmpty(realname)){
                if(realname.equals(r.getRealname())){
                    userList.add(r);
                }
            }else {
                userList.add(r);
            }
        });
        PageResult<User> mapList = new PageResult<>();
        mapList.setData(userList);
        // The total is always set to 11, whatever number of rows is returned.
        mapList.setTotal(11);
        return mapList;
    }

    /**
     * 角色列表
     * @param roleName 过滤字段
     * @param pageNo 页码
     * @param pageSize 每页条数
     * @param ids 选择过的id
     * @param queryAll 是否是获取全量数据
     */
     default PageResult<Role> getRoleList(String roleName, Integer pageNo, Integer pageSize, String ids, Boolean queryAll) {
        // Twelve sample roles with ids "0" to "11" and names CEO0 to CEO11. Selection by ids and
        // by page works the same as for users.
        List<Role> list = new ArrayList<>();
        for(int i = 0; i <12; i ++){
            Role dictModel = new Role();
            dictModel.setId(i+"");
            dictModel.setRoleName("CEO"+i);
            list.add(dictModel);
        }
        if(OkConvertUtils.isNotEmpty(ids)) {
            // 反显
            String[] arr = ids.split(",");
            List<String> idArr = Arrays.asList(arr);
            list = list.stream().filter(o -> idArr.contains(o.getId())).collect(Collectors.toList());
        }else {
            // 分页，每页10条
            list = list.subList(Math.min((pageNo - 1) * 10, list.size()), Math.min(pageNo * 10, list.size()));
        }
        List<Role> dataList = new ArrayList<>();
        // roleName must match exactly, and it only filters the current page or the id-selected
        // rows.
        list.forEach(r -> {
            if(OkConvertUtils.isNotEmpty(roleName)){
                if(roleName.equals(r.getRoleName())){
                    dataList.add(r);
                }
            }else {
                dataList.add(r);
            }
        });
        PageResult<Role> resp = new PageResult<>();
        resp.setData(dataList);
        resp.setTotal(11);
        return resp;
    }

    /**
     * 部门树
     * @param departName 过滤字段
     * @param parentId 父级编码
     * @param ids 选择过的id
     */
    default PageResult<Department>getDepartmentList(String departName, String parentId, String ids){
        // 赋空值
        departName = OkConvertUtils.isEmpty(departName) ? null: departName;
        // Blank inputs are turned into null, so the branches below treat empty and null the same
        // way.
        parentId = OkConvertUtils.isEmpty(parentId) ? null : parentId;
        ids = OkConvertUtils.isEmpty(ids) ? null : ids;

        List<Department> list = new ArrayList<>();
        // 反显
        if(ids != null && !ids.isEmpty()){
            // The id test is a substring check on the raw string, not a split list. For example,
            // ids "12" contains both "1" and "2", so departments 1 and 2 are returned, but not 3.
            if(ids.contains("1")) {
                Department dept = new Department();
                dept.setId("1");
                dept.setDepartName("积木报表团队");
                dept.setParentId("");
                dept.setIzLeaf(0);
                list.add(dept);
            }
            if(ids.contains("2")) {
                Department dept = new Department();
                dept.setId("2");
                dept.setDepartName("研发部");
                dept.setParentId("1");
                dept.setIzLeaf(1);
                list.add(dept);
            }
            if(ids.contains("3")) {
                Department dept = new Department();
                dept.setId(String.valueOf(3));
                dept.setDepartName("财务部" + 1);
                dept.setParentId("1");
                dept.setIzLeaf(1);
                list.add(dept);
            }
        }else {
            // 假如是搜索名称带树节点时， 会把树节点的列表带出来
            if(OkConvertUtils.isNotEmpty(departName) && "研发部".equals(departName)){
                // Only an exact search for "研发部" is recognised. It returns root department 1 with
                // that department nested in its children. Any other name falls through to the
                // branches below only when it is empty.
                Department dept = new Department();
                dept.setId("1");
                dept.setDepartName("积木报表团队");
                dept.setParentId("");
                dept.setIzLeaf(0);
                List<Department> children = new ArrayList<>();
                Department childDept = new Department();
                childDept.setId("2");
                childDept.setDepartName("研发部");
                childDept.setParentId("1");
                childDept.setIzLeaf(1);
                children.add(childDept);
                dept.setChildren(children);
                list.add(dept);
            } else if(OkConvertUtils.isEmpty(parentId)){
                // 构造顶级部门
                Department dept = new Department();
                // With no parentId, only root department "1" is returned, with izLeaf 0 so the
                // picker can expand it.
                dept.setId("1");
                dept.setDepartName("积木报表团队");
                dept.setParentId("");
                dept.setIzLeaf(0);
                list.add(dept);
            }else {
                // 构造顶级部门下的部门列表
                if("1".equals(parentId)){
                    // For parent "1", the loop produces ids "2" and "3" from i + 2, both marked as
                    // leaves. Any other parentId leaves the list empty.
                    for(int i = 0; i <2; i ++) {
                        Department dept = new Department();
                        if(i == 0) {
                            dept.setId(String.valueOf(i + 2));
                            dept.setDepartName("研发部");
                            dept.setParentId("1");
                            dept.setIzLeaf(1);
                            list.add(dept);
                        }else{
                            dept.setId(String.valueOf(i + 2));
                            dept.setDepartName("财务部" + i);
                            dept.setParentId("1");
                            dept.setIzLeaf(1);
                            list.add(dept);
                        }
                    }
                }
            }
        }
        // Unlike the user and role lists, no total is set on the department result.
        PageResult<Department> resp = new PageResult<>();
        resp.setData(list);
        return resp;
    }
}
