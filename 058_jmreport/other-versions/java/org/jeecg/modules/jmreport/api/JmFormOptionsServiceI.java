/*
 * Supplies built-in demo option data (users, roles and departments) for cascading dropdowns in the
 * form designer, as default methods that an implementation can override. The user and role methods
 * build a fixed list of twelve entries. They narrow it either by a comma-separated ids list (to
 * redisplay saved values) or by a page of ten, then apply an exact-name filter. Departments are
 * served as a small fixed tree chosen by ids, name or parentId.
 */
package org.jeecg.modules.jmreport.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.api.model.DepartmentInfo;
import org.jeecg.modules.jmreport.api.model.PageResult;
import org.jeecg.modules.jmreport.api.model.RoleInfo;
import org.jeecg.modules.jmreport.api.model.UserInfo;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * 表单设计器 【高级】 配置时，级联部门，下拉字典接口默认内置实现类
 * 第三方可以实现JmFormOptionsServiceI接口实现自己的逻辑
 */
public interface JmFormOptionsServiceI {

    /**
     * 用户列表获取，下拉字段级联使用
     */
    default PageResult<UserInfo> getUserList(String username, String realname, Integer pageNo, Integer pageSize, String ids, Boolean queryAll) {
        //==================第三方用户体系替换此处逻辑======================================
        //模拟12个用户
        List<UserInfo> list = new ArrayList<>();
        // Creates twelve users, ids "0" to "11", with usernames admin0 to admin11.
        for (int i=0; i<12; i++){
            UserInfo user = new UserInfo();
            user.setUsername("admin"+i);
            user.setAvatar("");
            user.setRealname("管理员"+i);
            user.setId(""+i);
            list.add(user);
        }

        // The ids path skips paging; ids "1,3" returns users 1 and 3. Matching is exact, so "1, 3"
        // with a space only finds user 1.
        if (OkConvertUtils.isNotEmpty(ids))
        {
            String[] idArr = ids.split(",");
            List<String> idList = Arrays.asList(idArr);
            list = list.stream().filter(item -> idList.contains(item.getId())).collect(Collectors.toList());
        }else{
            // The page size is fixed at 10 here. pageNo 1 gives items 0-9, 2 gives 10-11, and 3
            // gives an empty list. pageNo must be non-null and at least 1: 0 gives fromIndex -10
            // and subList throws.
            list=list.subList(Math.min((pageNo-1)*10,list.size()), Math.min(pageNo*10,list.size()));
        }
        List<UserInfo> list1 = new ArrayList<>();
        list.forEach((Consumer<UserInfo>) item->{
            // username takes precedence over realname; both are exact, case-sensitive comparisons
            // against the current page only.
            if(OkConvertUtils.isNotEmpty(username)){
                if(username.equals(item.getUsername())){
                    list1.add(item);
                }
            }else if(OkConvertUtils.isNotEmpty(realname)){
                if(realname.equals(item.getRealname())){
                    list1.add(item);
                }
            }else {
                list1.add(item);
            }
        });

        PageResult mapList = new PageResult<>();
        mapList.setData(list1);
        // Total is always 12, whatever the filters removed.
        mapList.setTotal(12);
        return mapList;
        //==================第三方用户体系替换此处逻辑======================================
    }

    /**
     * 角色列表获取，下拉字段级联使用
     *
     * @param roleName
     *            角色名称
     * @param pageNo
     *            页号
     * @param pageSize
     *            页大小
     * @param ids
     *            角色id（编辑模式,回填显示）
     */
    default PageResult<RoleInfo> getRoleList(String roleName,Integer pageNo, Integer pageSize,String ids,Boolean queryAll){
        //==================第三方用户体系替换此处逻辑======================================
        //模拟角色数据
        List<RoleInfo> list = new ArrayList<>();
        // Twelve roles, ids "0" to "11", named CEO0 to CEO11.
        for(int i=0; i<12; i++){
            RoleInfo roleInfo = new RoleInfo();
            roleInfo.setId(""+i);
            roleInfo.setRoleName("CEO"+i);
            list.add(roleInfo);
        }

        if (OkConvertUtils.isNotEmpty(ids))
        {
            String[] idArr = ids.split(",");
            List<String> idList = Arrays.asList(idArr);
            list = list.stream().filter(item -> idList.contains(item.getId())).collect(Collectors.toList());
        }else{
            // Same fixed ten-per-page slicing as for users, with the same pageNo precondition.
            list = list.subList(Math.min((pageNo-1)*10,list.size()), Math.min(pageNo*10,list.size()));
        }

        List<RoleInfo> list1 = new ArrayList<>();
        list.forEach((Consumer<RoleInfo>) item->{
            // The roleName filter is an exact match applied after paging, so "CEO11" is only found
            // on page 2.
            if(OkConvertUtils.isNotEmpty(roleName)){
                if(roleName.equals(item.getRoleName()))
                    list1.add(item);
            }else{
                list1.add(item);
            }
        });

        PageResult<RoleInfo> resp = new PageResult<>();
        resp.setData(list1);
        // Total is always 12, like the user list.
        resp.setTotal(12);
        return resp;
        //==================第三方用户体系替换此处逻辑======================================
    }

    /**
     * 部门列表获取，下拉字段级联使用
     *
     * @param departName
     *            部门名称
     * @param parentId
     *            父级id（当前默认传当前级联的父级ID，拉下级）
     * @param ids
     *            部门id（编辑模式,回填显示）
     */
    default PageResult<DepartmentInfo> getDepartmentList(String departName, String parentId, String ids) {
        // Empty inputs are normalised to null, so the later branches only need null checks.
        departName = OkConvertUtils.isEmpty(departName) ?  null : departName;
        parentId = OkConvertUtils.isEmpty(parentId) ?  null : parentId;
        ids = OkConvertUtils.isEmpty(ids) ?  null : ids;

        //==================第三方用户体系替换此处逻辑======================================
        //模拟部门数据
        List<DepartmentInfo> list = new ArrayList<>();
        if(null != ids && !ids.isEmpty()){
            // contains is a substring test: ids "12" contains both "1" and "2", so it returns
            // departments 1 and 2.
            if(ids.contains("1")){
                DepartmentInfo departmentInfo = new DepartmentInfo();
                departmentInfo.setId("1");
                departmentInfo.setDepartName("积木报表团队");
                departmentInfo.setParentId("");
                departmentInfo.setIzLeaf(0);
                list.add(departmentInfo);
            }
            if(ids.contains("2")){
                DepartmentInfo departmentInfo = new DepartmentInfo();
                departmentInfo.setId("2");
                departmentInfo.setDepartName("研发部");
                departmentInfo.setParentId("1");
                departmentInfo.setIzLeaf(1);
                list.add(departmentInfo);
            }
            if(ids.contains("3")){
                DepartmentInfo departmentInfo = new DepartmentInfo();
                departmentInfo.setId(String.valueOf(3));
                departmentInfo.setDepartName("财务部1");
                departmentInfo.setParentId("1");
                departmentInfo.setIzLeaf(1);
                list.add(departmentInfo);
            }
        }else if(OkConvertUtils.isNotEmpty(departName) && "研发部".equals(departName)){//带条件查询 部门名称为特定
            DepartmentInfo departmentInfo = new DepartmentInfo();
            departmentInfo.setId("1");
            departmentInfo.setDepartName("积木报表团队");
            departmentInfo.setParentId("");
            departmentInfo.setIzLeaf(0);

            List<DepartmentInfo> list1 = new ArrayList<>();
            DepartmentInfo departmentInfo1 = new DepartmentInfo();
            departmentInfo1.setId("2");
            departmentInfo1.setDepartName("研发部");
            departmentInfo1.setParentId("1");
            departmentInfo1.setIzLeaf(1);
            list1.add(departmentInfo1);
            departmentInfo.setChildren(list1);

            list.add(departmentInfo);
        } else if(OkConvertUtils.isEmpty(parentId)){//没有父节点
            DepartmentInfo departmentInfo = new DepartmentInfo();
            departmentInfo.setId("1");
            departmentInfo.setDepartName("积木报表团队");
            departmentInfo.setParentId("");
            departmentInfo.setIzLeaf(0);
            list.add(departmentInfo);
        }else if("1".equals(parentId)){//积木报表团队下只有2个子节点
            // i=0 produces id "2" (研发部) and i=1 produces id "3" (财务部1), both with izLeaf 1.
            for(int i=0; i<2; i++){
                DepartmentInfo departmentInfo = new DepartmentInfo();
                if(i == 0){
                    departmentInfo.setId(String.valueOf(i+2));
                    departmentInfo.setDepartName("研发部");
                    departmentInfo.setParentId("1");
                    departmentInfo.setIzLeaf(1);
                    list.add(departmentInfo);
                }else{
                    departmentInfo.setId(String.valueOf(i+2));
                    departmentInfo.setDepartName("财务部"+i);
                    departmentInfo.setParentId("1");
                    departmentInfo.setIzLeaf(1);
                    list.add(departmentInfo);
                }
            }
        }

        // Unlike the user and role lists, no total is set on this result.
        PageResult<DepartmentInfo> resp = new PageResult<>();

        resp.setData(list);
        return resp;
        //==================第三方用户体系替换此处逻辑======================================
    }

}
