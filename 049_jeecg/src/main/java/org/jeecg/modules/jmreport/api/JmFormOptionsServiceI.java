/*
 * Supplies default, in-memory sample data for user, role and department pickers, so an
 * implementing class works without overriding anything. The user and role methods each rebuild a
 * fixed list of twelve items on every call. They narrow it either by comma-separated ids or by a
 * page of ten, then by an exact name match, and wrap the result in an OptionsResult. The
 * department method instead returns a small fixed tree, chosen by ids, department name or parent
 * id. No state survives between calls.
 */
package org.jeecg.modules.jmreport.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.api.vo.DeptOptionsVO;
import org.jeecg.modules.jmreport.api.vo.OptionsResult;
import org.jeecg.modules.jmreport.api.vo.RoleOptionsVO;
import org.jeecg.modules.jmreport.api.vo.UserOptionsVO;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * 报表配置远程数据接口
 */
public interface JmFormOptionsServiceI {
    /**
     * 用户列表数据
     * @param username
     * @param realname
     * @param pageNo
     * @param pageSize
     * @param ids 逗号分隔的ID列表
     * @param queryAll
     */
    default OptionsResult<UserOptionsVO> getUserList(String username, String realname, Integer pageNo, Integer pageSize, String ids, Boolean queryAll){
        // Builds the sample users with ids "0" to "11" and usernames "admin0" to "admin11".
        List<UserOptionsVO> allList = new ArrayList<UserOptionsVO>();
        for(int i=0;i<12;i++){
          UserOptionsVO optionsVO = new UserOptionsVO(); 
          optionsVO.setUsername("admin"+i);
          optionsVO.setAvatar("");
          optionsVO.setRealname("管理员"+i);
          optionsVO.setId(""+i);
          allList.add(optionsVO);
        }
        List<UserOptionsVO> selectionList;
        if(OkConvertUtils.isNotEmpty(ids)){
            // The ids are split on commas without trimming, so "1, 2" matches only "1". Duplicate
            // ids do not duplicate results, because the filter walks allList once.
            List<String> idList = Arrays.asList(ids.split(","));
            selectionList = allList.stream().filter(obj->{return idList.contains(obj.getId());}).collect(Collectors.toList());
        }else{
            // Paging always uses ten items per page, whatever pageSize says. pageNo 1 gives
            // indices 0–9, and pageNo 2 gives subList(10, min(20,12)) = items 10–11. pageNo must
            // be 1 or 2: null fails on unboxing, and 0 or 3 makes subList throw.
            selectionList = allList.subList((pageNo-1)*10, Math.min(pageNo*10, allList.size()));
        }
        List<UserOptionsVO> dataList = new ArrayList<>();
        // Username takes precedence over realname, so realname is ignored whenever username is
        // non-empty. Both are exact, case-sensitive matches.
        selectionList.forEach((Consumer<UserOptionsVO>) obj->{
            if(OkConvertUtils.isNotEmpty(username)){
                if(username.equals(obj.getUsername())){
                    dataList.add(obj);
                }
            }else if(OkConvertUtils.isNotEmpty(realname)){
                if(realname.equals(obj.getRealname())){
                    dataList.add(obj);
                }
            }else{
                dataList.add(obj);
            }
        });
        OptionsResult<UserOptionsVO> result = new OptionsResult<>();
        result.setData(dataList);
        // The total is the constant 11, whatever dataList holds after filtering.
        result.setTotal(11);
        return result;
    }


    /**
     * 角色列表
     * @param roleName
     * @param pageNo
     * @param pageSize
     * @param ids 逗号分隔的ID列表
     * @param queryAll
     */
    default OptionsResult<RoleOptionsVO> getRoleList(String roleName, Integer pageNo, Integer pageSize, String ids, Boolean queryAll){
        // Builds the sample roles with ids "0" to "11" and names "CEO0" to "CEO11".
        List<RoleOptionsVO> allList = new ArrayList<>();
        for(int i=0;i<12;i++){
            RoleOptionsVO roleOptionsVO = new RoleOptionsVO();
            roleOptionsVO.setId(""+i);
            roleOptionsVO.setRoleName("CEO"+i);
            allList.add(roleOptionsVO);
        }
        List<RoleOptionsVO> selectedItems = null;
        if(OkConvertUtils.isNotEmpty(ids)){
            List<String> idList = Arrays.asList(ids.split(","));
            selectedItems = allList.stream().filter((RoleOptionsVO obj)->{
                return idList.contains(obj.getId());
            }).collect(Collectors.toList());
        }else{
            // This uses the same fixed ten-per-page slicing as the user list, so only pageNo 1 or
            // 2 is valid here.
            selectedItems = allList.subList((pageNo-1)*10, Math.min(pageNo*10, allList.size()));
        }
        List<RoleOptionsVO> dataList = new ArrayList<>();
        selectedItems.forEach((Consumer<RoleOptionsVO>) obj->{
            // Only an exact roleName match keeps a role. An empty roleName keeps the whole
            // selection.
            if(OkConvertUtils.isNotEmpty(roleName)){
                if(roleName.equals(obj.getRoleName())){
                    dataList.add(obj);
                }
            }else{
                dataList.add(obj);
            }
        });
        OptionsResult<RoleOptionsVO> result = new OptionsResult<>();
        result.setData(dataList);
        result.setTotal(11);
        return result;
    }


    /**
     * 部门列表
     * @param departName
     * @param parentId
     * @param ids 逗号分隔的ID列表
     */
    default OptionsResult<DeptOptionsVO> getDepartmentList(String departName, String parentId, String ids){
        // Empty values are turned into null so that the later branches treat empty and missing
        // input the same way.
        departName = OkConvertUtils.isEmpty(departName)? null : departName;
        parentId = OkConvertUtils.isEmpty(parentId)? null : parentId;
        ids = OkConvertUtils.isEmpty(ids) ? null : ids;
        List<DeptOptionsVO> dataList =  new ArrayList<>();
        if(ids!=null && !ids.isEmpty()){
            // contains is a substring test on the whole string. For example, "12" selects
            // departments 1 and 2, and "31" selects 1 and 3. Output order is always 1, 2, 3,
            // whatever order the ids are in.
            if(ids.contains("1")){
                DeptOptionsVO jimuOptionsVO = new DeptOptionsVO();
                jimuOptionsVO.setId("1");
                jimuOptionsVO.setDepartName("演示团队");
                jimuOptionsVO.setParentId("");
                jimuOptionsVO.setIzLeaf(0);
                dataList.add(jimuOptionsVO);
            }
            if(ids.contains("2")){
                DeptOptionsVO jimuOptionsVO2 = new DeptOptionsVO();
                jimuOptionsVO2.setId("2");
                jimuOptionsVO2.setDepartName("研发部");
                jimuOptionsVO2.setParentId("1");
                jimuOptionsVO2.setIzLeaf(1);
                dataList.add(jimuOptionsVO2);
            }
            if(ids.contains("3")){
                DeptOptionsVO jimuOptionsVO3 = new DeptOptionsVO();
                jimuOptionsVO3.setId(String.valueOf(3));
                jimuOptionsVO3.setDepartName("财务部1");
                jimuOptionsVO3.setParentId("1");
                jimuOptionsVO3.setIzLeaf(1);
                dataList.add(jimuOptionsVO3);
            }
        }else{
            // Only the exact name "研发部" gives the root with that department nested as its child.
            // Any other name falls through to the parentId branches.
            if(OkConvertUtils.isNotEmpty(departName)&& "研发部".equals(departName)){
                DeptOptionsVO jimuOptionsVO = new DeptOptionsVO();
                jimuOptionsVO.setId("1");
                jimuOptionsVO.setDepartName("演示团队");
                jimuOptionsVO.setParentId("");
                jimuOptionsVO.setIzLeaf(0);
                List<DeptOptionsVO> children = new ArrayList<>();
                DeptOptionsVO jimuOptionsVO2 = new DeptOptionsVO();
                jimuOptionsVO2.setId("2");
                jimuOptionsVO2.setDepartName("研发部");
                jimuOptionsVO2.setParentId("1");
                jimuOptionsVO2.setIzLeaf(1);
                children.add(jimuOptionsVO2);
                jimuOptionsVO.setChildren(children);
                dataList.add(jimuOptionsVO);
            }else if(OkConvertUtils.isEmpty(parentId)){
                DeptOptionsVO jimuOptionsVO = new DeptOptionsVO();
                jimuOptionsVO.setId("1");
                jimuOptionsVO.setDepartName("演示团队");
                jimuOptionsVO.setParentId("");
                jimuOptionsVO.setIzLeaf(0);
                dataList.add(jimuOptionsVO);
            }else if("1".equals(parentId)){
                for(int i=0;i<2;i++){
                    DeptOptionsVO jimuOptionsVO = new DeptOptionsVO();
                    if(i==0){
                        jimuOptionsVO.setId(String.valueOf(i+2));
                        jimuOptionsVO.setDepartName("研发部");
                        jimuOptionsVO.setParentId("1");
                        jimuOptionsVO.setIzLeaf(1);
                        dataList.add(jimuOptionsVO);
                    }else{
                        jimuOptionsVO.setId(String.valueOf(i+2));
                        jimuOptionsVO.setDepartName("财务部"+i);
                        jimuOptionsVO.setParentId("1");
                        jimuOptionsVO.setIzLeaf(1);
                        dataList.add(jimuOptionsVO);
                    }
                }
            }
        }
        // Unlike the user and role lists, no total is set here.
        OptionsResult<DeptOptionsVO> result = new OptionsResult<>();
        result.setData(dataList);
        return result;
    }

}
