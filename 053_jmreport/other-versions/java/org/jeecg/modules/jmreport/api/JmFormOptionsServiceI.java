/*
 * Supplies default in-memory sample data for the user, role and department pickers of the form
 * designer, and implementers may override any of the three methods. The user and role methods each
 * build twelve fixed records. They narrow the records either by a comma-separated id list or by a
 * page of ten, then filter by name and wrap the result in a PageResult. The department method
 * serves a small tree in one of three ways: echoing saved ids, answering a name search, or loading
 * level by level by parentId. No state is kept between calls.
 */
package org.jeecg.modules.jmreport.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.api.vo.DeptOption;
import org.jeecg.modules.jmreport.api.vo.PageResult;
import org.jeecg.modules.jmreport.api.vo.RoleOption;
import org.jeecg.modules.jmreport.api.vo.UserOption;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * 表单设计获取列表数据
 */
public interface JmFormOptionsServiceI {

    /**
     * 取用户列表的方法
     * 支持条件查询?username=admin&realname=小明&pageNo=1&pageSize=10
     * 支持ids条件查询?ids=xxxx,xxxx
     */
    default PageResult<UserOption> getUserList(String username, String realname, Integer pageNo, Integer pageSize, String ids, Boolean queryAll) {
        // mock示例数据
        List<UserOption> list = new ArrayList<>();
        // Builds ids "0" to "11" with usernames admin0 to admin11 and real names ending in the
        // same index, so an id and its name suffix always agree.
        for (int i = 0; i < 12; i++) {
            UserOption user = new UserOption();
            user.setUsername("admin" + i);
            user.setAvatar("");
            user.setRealname("管理员" + i);
            user.setId(i + "");
            list.add(user);
        }
        // An id list takes priority over paging: when ids are given, every matching record is
        // returned whatever pageNo holds.
        if (OkConvertUtils.isNotEmpty(ids)) {
            String[] idArr = ids.split(",");
            // Ids are compared as exact strings against the generated ids, so "3,5" keeps the
            // records with ids "3" and "5", and unknown ids are simply dropped.
            List idList = Arrays.asList(idArr);
            list = list.stream().filter(obj -> idList.contains(obj.getId())).collect(Collectors.toList());
        } else {
            // 分页截取时不超出列表长度
            int fromIndex = Math.min((pageNo - 1) * 10, list.size());
            // Pages are ten records wide, and clamping both ends to the list size keeps subList in
            // range. For example, pageNo 2 gives subList(10, 12) with ids "10" and "11", and
            // pageNo 3 gives subList(12, 12), an empty page. pageNo must be at least 1, because 0
            // gives a negative start index and subList throws.
            list = list.subList(fromIndex, Math.min(pageNo * 10, list.size()));
        }
        //模拟用户名查询
        List<UserOption> list1 = new ArrayList<>();
        // Name filtering runs on the records already chosen by ids or paging. An exact username
        // match takes precedence over realname, and when neither is set the whole selection is
        // kept.
        list.forEach(item -> {
            if (OkConvertUtils.isNotEmpty(username)) {
                if (username.equals(item.getUsername())) {
                    list1.add(item);
                }
            } else if (OkConvertUtils.isNotEmpty(realname)) {
                if (realname.equals(item.getRealname())) {
                    list1.add(item);
                }
            } else {
                list1.add(item);
            }
        });
        // 最终返回分页数据
        PageResult<UserOption> mapList = new PageResult<UserOption>();
        mapList.setData(list1);
        //填写真实总条数
        mapList.setTotal(11);
        return mapList;

    }

    /**
     * 取角色列表的方法
     * 支持条件查询?roleName=CEO&pageNo=1&pageSize=10
     * 支持ids条件查询?ids=1,2
     */
    default PageResult<RoleOption> getRoleList(String roleName, Integer pageNo, Integer pageSize, String ids, Boolean queryAll) {
        // mock示例数据
        List<RoleOption> list = new ArrayList<>();
        // Same scheme as the user list: ids "0" to "11", named CEO0 to CEO11.
        for (int i = 0; i < 12; i++) {
            RoleOption role = new RoleOption();
            role.setId(i + "");
            role.setRoleName("CEO" + i);
            list.add(role);
        }
        if (OkConvertUtils.isNotEmpty(ids)) {
            String[] idArr = ids.split(",");
            List idList = Arrays.asList(idArr);
            list = list.stream().filter(obj -> idList.contains(obj.getId())).collect(Collectors.toList());
        } else {
            // 分页截取时不超出列表长度
            int fromIndex = Math.min((pageNo - 1) * 10, list.size());
            list = list.subList(fromIndex, Math.min(pageNo * 10, list.size()));
        }
        //模拟角色名查询
        List<RoleOption> list1 = new ArrayList<>();
        // Only an exact roleName match filters; with no name, every record of the current
        // selection is returned.
        list.forEach(item -> {
            if (OkConvertUtils.isNotEmpty(roleName)) {
                if (roleName.equals(item.getRoleName())) {
                    list1.add(item);
                }
            } else {
                list1.add(item);
            }
        });
        // 最终返回分页数据
        PageResult<RoleOption> resp = new PageResult<RoleOption>();
        resp.setData(list1);
        //填写真实总条数
        resp.setTotal(11);

        return resp;
    }

    /**
     * 取部门列表的方法
     * 支持树状结构 获取父类id
     */
    default PageResult<DeptOption> getDepartmentList(String departName, String parentId,String ids) {
        // Empty strings become null so each later branch only needs a null check;
        // OkConvertUtils.isEmpty decides what counts as empty.
        departName=OkConvertUtils.isEmpty(departName)?null:departName;
        parentId=OkConvertUtils.isEmpty(parentId)?null:parentId;
        ids=OkConvertUtils.isEmpty(ids)?null:ids;
        // Exactly one of three modes fills this list: echoing saved ids, searching by name, or
        // lazy loading by parentId.
        List<DeptOption> list = new ArrayList<>();
        // 回显
        if(ids!=null && !ids.isEmpty()){
            // id部门
            if(ids.contains("1")){
                // Root record: an empty parentId and izLeaf 0 mark it as the top node, which has
                // children.
                DeptOption dept = new DeptOption();
                dept.setId("1");
                dept.setDepartName("积木报表团队");
                dept.setParentId("");
                dept.setIzLeaf(0);
                list.add(dept);
            }
            if(ids.contains("2")){
                DeptOption dept = new DeptOption();
                dept.setId("2");
                dept.setDepartName("研发部");
                dept.setParentId("1");
                dept.setIzLeaf(1);
                list.add(dept);
            }
            if(ids.contains("3")){
                DeptOption dept = new DeptOption();
                dept.setId(String.valueOf(3));
                // Department 3 gets the same label the lazy-load branch gives it, 财务部 followed by
                // 1, so echo and tree show the same name.
                dept.setDepartName("财务部"+1);
                dept.setParentId("1");
                dept.setIzLeaf(1);
                list.add(dept);
            }
        }else{
            // 搜索部门
            if(OkConvertUtils.isNotEmpty(departName) && "研发部".equals(departName)){
              // 模拟返回一个子部门
                DeptOption dept = new DeptOption();
                // A search for exactly 研发部 returns the root with the match nested under children,
                // so the tree shows the path to the hit. Any other name falls through to lazy
                // loading.
                dept.setId("1");
                dept.setDepartName("积木报表团队");
                dept.setParentId("");
                dept.setIzLeaf(0);
                List<DeptOption> children = new ArrayList<>();
                DeptOption deptChildren = new DeptOption();
                deptChildren.setId("2");
                deptChildren.setDepartName("研发部");
                deptChildren.setParentId("1");
                deptChildren.setIzLeaf(1);
                children.add(deptChildren);
                dept.setChildren(children);
                list.add(dept);
            }else{
                //不带条件查询 模拟延迟加载部门 只取1级部门 *
                // 积木报表团队
                if(OkConvertUtils.isEmpty(parentId)){
                    // Without a parentId only the top level is returned; expanding the root is
                    // served by the parentId "1" branch.
                    DeptOption dept = new DeptOption();
                    dept.setId("1");
                    dept.setDepartName("积木报表团队");
                    dept.setParentId("");
                    dept.setIzLeaf(0);
                    list.add(dept);
                }else if ("1".equals(parentId)){
                    // id部门
                    for(int i=0;i<2;i++){
                        // Two passes build the children of the root: i = 0 gives id "2" 研发部 and i
                        // = 1 gives id "3" 财务部1, both leaves. Any other parentId leaves the list
                        // empty.
                        DeptOption dept = new DeptOption();
                        if(i==0){
                            dept.setId(String.valueOf(i + 2));
                            dept.setDepartName("研发部");
                            dept.setParentId("1");
                            dept.setIzLeaf(1);
                            list.add(dept);
                        }else{
                            dept.setId(String.valueOf(i + 2));
                            dept.setDepartName("财务部"+i);
                            dept.setParentId("1");
                            dept.setIzLeaf(1);
                            list.add(dept);
                        }
                    }

                }
            }

        }


        // 最终返回分页数据
        PageResult<DeptOption> resp = new PageResult<DeptOption>();
        // No total is set here, unlike the user and role lists.
        resp.setData(list);
        return resp;
    }

}
