/*
 * Builds and evaluates button permissions for a design form. A static list holds eleven default
 * button permissions. getNewButtonList hands out copies of them, and mergeAuths overlays saved
 * settings onto such a list. buildAuthMap produces a per-button true/false map for one user via
 * isAuthorized. isAuthorized grants access if the scope is "all", or else if the user, department
 * or role scope matches, checked in that order.
 */
package org.jeecg.modules.online.desform.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.springframework.beans.BeanUtils;

/**
 * 表单权限控制工具类
 */
public class DesignFormAuthUtils {
    /**
     * 默认的按钮权限列表
     */
    public static final List<DesignFormAuth> defaultButtonAuths;
    static {
        // Shared, mutable and static: callers that need to edit entries should use
        // getNewButtonList so that these defaults stay unchanged.
        defaultButtonAuths = new ArrayList<>();
        defaultButtonAuths.add(createButtonAuth("add", "新增"));
        defaultButtonAuths.add(createButtonAuth("import", "导入"));
        defaultButtonAuths.add(createButtonAuth("export", "导出"));
        defaultButtonAuths.add(createButtonAuth("superQuery", "高级查询"));
        defaultButtonAuths.add(createButtonAuth("batchAction", "批量操作"));
        defaultButtonAuths.add(createButtonAuth("customColumn", "自定义列"));
        defaultButtonAuths.add(createButtonAuth("detail", "查看"));
        defaultButtonAuths.add(createButtonAuth("edit", "编辑"));
        defaultButtonAuths.add(createButtonAuth("delete", "删除"));
        defaultButtonAuths.add(createButtonAuth("getUrl", "获取编辑地址"));
        defaultButtonAuths.add(createButtonAuth("startProcess", "发起流程"));
    }

    /**
     * 创建新的按扭权限
     */
    public static DesignFormAuth createButtonAuth(String field, String title){
        // Only the type, field and title are set; id, status and the scope values are left unset.
        DesignFormAuth auth = new DesignFormAuth();
        auth.setPermissionType("button");
        auth.setAuthField(field);
        auth.setAuthTitle(title);
        return auth;
    }

    /**
     * 获取新的按扭权限列表，避免浅拷贝
     * @return 新的按扭权限列表
     */
    public static List<DesignFormAuth> getNewButtonList(){
        return defaultButtonAuths.stream().
                map(buttonAuth -> {
                    DesignFormAuth auth = new DesignFormAuth();
                    // Each default is copied property by property into a new object, so editing
                    // the result does not touch defaultButtonAuths.
                    BeanUtils.copyProperties(buttonAuth, auth);
                    return auth;
                })
                .collect(Collectors.toList());
    }

    /**
     * 将权限合并到列表中
     * @param sourceList 源按扭权限列表
     * @param buttonAuths 需要合并的权限
     * @return 合并后的权限列表
     */
    public static List<DesignFormAuth> mergeAuths(List<DesignFormAuth> sourceList, List<DesignFormAuth> buttonAuths){
        // Mutates the elements of sourceList in place and returns that same list. Fields are
        // compared with case-sensitive equals.
        for(DesignFormAuth sourceAuth:sourceList){
            boolean found = false;
            for(DesignFormAuth buttonAuth:buttonAuths){
                if(buttonAuth.getAuthField().equals(sourceAuth.getAuthField())){
                    found = true;
                    // 保留标题属性
                    String title = sourceAuth.getAuthTitle();
                    // copyProperties also overwrites the title, which is why the title is saved
                    // first and restored afterwards.
                    BeanUtils.copyProperties(buttonAuth,sourceAuth);
                    sourceAuth.setAuthTitle(title);
                    break;
                }
            }

            // For a button with no saved setting, for example "export", the id becomes
            // "temp-export", the scope becomes all ("Y") and the status becomes 1.
            if(!found){
                // 标识为未生成权限
                sourceAuth.setId("temp-" + sourceAuth.getAuthField());
                // 默认权限为全部开放
                sourceAuth.setAuthScopeIsAll("Y");
                sourceAuth.setStatus(1);
            }
        }

        return sourceList;
    }

    /**
     * 构建权限控制的Map结构
     * @param auths 当前按扭权限
     * @param userInfo 用户信息
     * @return 用户权限的Map结构
     */
    public static JSONObject buildAuthMap(List<DesignFormAuth> auths, JSONObject userInfo) {
        // 转存用户权限Map
        JSONObject authMap = new JSONObject();

        // 遍历默认按扭权限，校验是否具有权限
        for(DesignFormAuth auth:DesignFormAuthUtils.defaultButtonAuths){
            // Iterates the defaults, not the given list, so only default button fields appear in
            // the map. A field absent from auths maps to true.
            String field = auth.getAuthField();

            // 是否具有相应的权限，默认为有
            boolean hasAuth = true;

            // 遍历权限列表，查找指定权限项
            for(DesignFormAuth authItem:auths){
                // 如果找到指定权限项就根据相关权限设置判断用户权限
                if(field.equalsIgnoreCase(authItem.getAuthField())){
                    // 判断是否有该权限
                    hasAuth = isAuthorized(authItem,userInfo);
                    // The match here ignores case, unlike mergeAuths. The first matching item
                    // decides, and later duplicates are ignored.
                    break;
                }
            }

            authMap.put(field, hasAuth);
        }

        return authMap;
    }

    /**
     * 判断用户是否具有指定权限
     * @param auth 指定权限
     * @param userInfo 用户信息
     * @return 是否具有该权限
     */
    public static boolean isAuthorized(DesignFormAuth auth, JSONObject userInfo){
        // Starts as false, and each check runs only while access is still denied. Because
        // matchScope returns true or null, never false, a check can only grant access. For
        // example, with scope-all "N", user scope "u1,u2" and username "u2", access is granted at
        // the user check and the department and role checks are skipped.
        boolean hasAuth = false;
        // 判断授权范围是否是所有人，但凡有一个满足的话就算有权限
        if("Y".equalsIgnoreCase(auth.getAuthScopeIsAll())){
            hasAuth = true;
        }

        if(!hasAuth) {
            hasAuth = checkUserScope(auth,userInfo,hasAuth);
        }

        if(!hasAuth) {
            hasAuth = checkDepartScope(auth,userInfo,hasAuth);
        }

        if(!hasAuth) {
            hasAuth = checkRoleScope(auth,userInfo,hasAuth);
        }

        return hasAuth;
    }

    /**
     * 检查用户是否满足指定的指定范围值
     * @param auth 指定权限
     * @param userInfo 用户信息
     * @param hasAuth 是否有权限（判断基本）
     * @return 当前权限判断下的是否有权限
     */
    private static boolean checkUserScope(DesignFormAuth auth, JSONObject userInfo, boolean hasAuth) {
        JSONArray userScopes = new JSONArray();
        // Requires userInfo to contain a nested "userInfo" object. Only its username is matched
        // against the user scope.
        userScopes.add(userInfo.getJSONObject("userInfo").getString("username"));

        Boolean isAuthorized = matchScope(auth.getAuthScopeUsersVal(),userScopes);
        if(isAuthorized != null){
            hasAuth = isAuthorized;
        }

        return hasAuth;
    }

    /**
     * 检查用户是否满足指定的指定部门范围
     * @param auth 指定权限
     * @param userInfo 用户信息
     * @param hasAuth 是否有权限（判断基本）
     * @return 当前权限判断下的是否有权限
     */
    private static boolean checkDepartScope(DesignFormAuth auth, JSONObject userInfo, boolean hasAuth) {
        // A missing "departs" array becomes empty, which makes matchScope return null and leaves
        // hasAuth unchanged.
        JSONArray departScopes = userInfo.getJSONArray("departs");
        if(departScopes == null){
            departScopes = new JSONArray();
        }

        Boolean isAuthorized = matchScope(auth.getAuthScopeDepartsVal(),departScopes);
        if(isAuthorized != null){
            hasAuth = isAuthorized;
        }

        return hasAuth;
    }

    /**
     * 检查用户是否满足指定的指定角色范围
     * @param auth 指定权限
     * @param userInfo 用户信息
     * @param hasAuth 是否有权限（判断基本）
     * @return 当前权限判断下的是否有权限
     */
    private static boolean checkRoleScope(DesignFormAuth auth, JSONObject userInfo, boolean hasAuth) {
        // Roles follow the same rule as departments: a missing array counts as no roles.
        JSONArray roleScopes = userInfo.getJSONArray("roles");
        if(roleScopes == null){
            roleScopes = new JSONArray();
        }

        Boolean isAuthorized = matchScope(auth.getAuthScopeRolesVal(),roleScopes);
        if(isAuthorized != null){
            hasAuth = isAuthorized;
        }

        return hasAuth;
    }

    /**
     * 匹配指定的指定范围值
     * @param match 权限设置的范围值（逗号分隔）
     * @param given 用户拥有的权限值
     * @return 根据权限值判断是否有权限
     */
    private static Boolean matchScope(String match,JSONArray given){
        // 判断用户权限值是否匹配用户指定的权限值
        if(StringUtils.isNotBlank(match) && given.size() >= 1) {
            // 分割用户指定的权限值
            String[] matches = match.split(",");
            // 遍历匹配给定的权限值
            for(String m:matches){
                // 遍历用户所拥有的权限值
                for(Object g:given){
                    // 如果匹配则判断为用户有权限
                    if(m.equals(g.toString())){
                        // The configured value is split on commas without trimming, and each part
                        // is compared exactly, case-sensitively, with every given value's
                        // toString. For example, "r1,r2" with given ["r2"] returns true, but "r1,
                        // r2" does not match "r2". A blank configured value, an empty given list
                        // or no match returns null.
                        return true;
                    }
                }
            }
        }

        // 如果没有匹配值则返回null
        return null;
    }
}
