/*
 * Builds the button permissions of a design form and checks them against a user. A fixed default
 * list of nine button auths is copied per use, saved records are merged over the copies, and
 * checkAuths decides for every default button whether the current user may use it. A button
 * without a matching auth passes; otherwise checkAuth passes when the scope is "all", or when the
 * user's username, departments or roles appear among the comma-separated scope values, checked in
 * that order.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.springframework.beans.BeanUtils;

/**
 * 表单设计授权工具类
 */
public class DesignFormAuthUtils {

    /**
     * The list and its objects are shared by every caller, and mergeAuths modifies the objects it
     * receives, so callers that merge work on copies from getNewButtonList.
     */
    public static final List<DesignFormAuth> BUTTON_AUTHS;

    static {
        // The order in which buttons are added here is the order of copied lists and of the keys
        // in checkAuths results.
        List<DesignFormAuth> buttonAuths = new ArrayList<>();
        buttonAuths.add(createAuth("add", "新增"));
        buttonAuths.add(createAuth("import", "导入"));
        buttonAuths.add(createAuth("export", "导出"));
        buttonAuths.add(createAuth("superQuery", "高级查询"));
        buttonAuths.add(createAuth("batchAction", "批量操作"));
        buttonAuths.add(createAuth("customColumn", "视图配置"));
        buttonAuths.add(createAuth("detail", "查看"));
        buttonAuths.add(createAuth("edit", "编辑"));
        buttonAuths.add(createAuth("delete", "删除"));

        BUTTON_AUTHS = buttonAuths;
    }

    /**
     * 创建基本的权限信息对象
     *
     * @param field
     * @param title
     * @return
     */
    public static DesignFormAuth createAuth(String field, String title) {
        DesignFormAuth auth = new DesignFormAuth();
        auth.setPermissionType("button");
        auth.setAuthField(field);
        auth.setAuthTitle(title);
        return auth;
    }

    /**
     * 获取一份新的权限对象列表
     *
     * @return
     */
    public static List<DesignFormAuth> getNewButtonList() {
        // Each default gets a new DesignFormAuth whose properties are copied over, so changes to
        // the copy leave BUTTON_AUTHS as it was.
        return BUTTON_AUTHS.stream().map(f -> {
            DesignFormAuth auth = new DesignFormAuth();
            BeanUtils.copyProperties(f, auth);
            return auth;
        }).collect(Collectors.toList());
    }

    /**
     * 合并数据库中保存的权限配置
     *
     * @param existedAuths 基于默认配置所返回的新权限对象
     * @param savedAuths   数据库中查询保存的权限对象
     */
    public static List<DesignFormAuth> mergeAuths(List<DesignFormAuth> existedAuths, List<DesignFormAuth> savedAuths) {
        // The first saved auth with the same field (case-sensitive) overwrites every property
        // except the title. Saved auths matching no default are dropped, and the same list is
        // returned after being modified.
        for (DesignFormAuth existedAuth : existedAuths) {
            boolean isExisted = false;
            for (DesignFormAuth savedAuth : savedAuths) {
                if (savedAuth.getAuthField().equals(existedAuth.getAuthField())) {
                    isExisted = true;
                    // 拷贝保存的配置，但保留默认的权限标题
                    String title = existedAuth.getAuthTitle();
                    BeanUtils.copyProperties(savedAuth, existedAuth);
                    existedAuth.setAuthTitle(title);
                    break;
                }
            }
            if (!isExisted) {
                // A default with no saved record gets an id such as "temp-add", scope "all" and
                // status 1, so checkAuth lets it pass.
                existedAuth.setId("temp-" + existedAuth.getAuthField());
                existedAuth.setAuthScopeIsAll("Y");
                existedAuth.setStatus(1);
            }
        }
        return existedAuths;
    }

    /**
     * 验证传入的权限字段列表，返回基于现有用户验证后的结果
     *
     * @param authFields  权限字段列表
     * @param currentUser 用户信息
     */
    public static JSONObject checkAuths(List<DesignFormAuth> authFields, JSONObject currentUser) {
        JSONObject result = new JSONObject();
        // Result keys come only from the defaults, and fields are compared case-insensitively; the
        // first matching auth decides. With an empty authFields every one of the nine buttons is
        // true.
        for (DesignFormAuth button : BUTTON_AUTHS) {
            String authField = button.getAuthField();
            boolean isPass = true;
            for (DesignFormAuth auth : authFields) {
                if (authField.equalsIgnoreCase(auth.getAuthField())) {
                    isPass = checkAuth(auth, currentUser);
                    break;
                }
            }
            result.put(authField, isPass);
        }
        return result;
    }

    /**
     * 验证单个权限信息的授权范围
     *
     * @param auth
     * @param currentUser
     * @return
     */
    public static boolean checkAuth(DesignFormAuth auth, JSONObject currentUser) {
        boolean pass = false;
        // 如果授权范围是全部，则直接认为权限校验通过
        if ("Y".equalsIgnoreCase(auth.getAuthScopeIsAll())) {
            pass = true;
        }
        // 验证用户范围
        if (!pass) {
            // Each scope check returns the incoming false when it reaches no decision, so an auth
            // that is not "all" and matches no scope fails.
            pass = checkUserScope(auth, currentUser, pass);
        }
        // 验证部门范围
        if (!pass) {
            pass = checkDepartScope(auth, currentUser, pass);
        }
        // 验证角色范围
        if (!pass) {
            pass = checkRoleScope(auth, currentUser, pass);
        }
        return pass;
    }

    /**
     * 验证角色权限范围
     *
     * @param auth
     * @param currentUser
     * @param pass
     */
    private static boolean checkRoleScope(DesignFormAuth auth, JSONObject currentUser, boolean pass) {
        // A missing "roles" array becomes empty, which makes matchValues give no decision.
        JSONArray currentUserRoles = currentUser.getJSONArray("roles");
        if (currentUserRoles == null) {
            currentUserRoles = new JSONArray();
        }
        Boolean match = matchValues(auth.getAuthScopeRolesVal(), currentUserRoles);
        if (match != null) {
            pass = match;
        }
        return pass;
    }

    /**
     * 验证部门权限范围
     *
     * @param auth
     * @param currentUser
     * @param pass
     */
    private static boolean checkDepartScope(DesignFormAuth auth, JSONObject currentUser, boolean pass) {
        JSONArray currentUserDeparts = currentUser.getJSONArray("departs");
        if (currentUserDeparts == null) {
            currentUserDeparts = new JSONArray();
        }
        Boolean match = matchValues(auth.getAuthScopeDepartsVal(), currentUserDeparts);
        if (match != null) {
            pass = match;
        }
        return pass;
    }

    /**
     * 验证用户权限范围
     *
     * @param auth
     * @param currentUser
     * @param pass
     */
    private static boolean checkUserScope(DesignFormAuth auth, JSONObject currentUser, boolean pass) {
        // currentUser must contain "userInfo"; the single username is wrapped in an array so that
        // it goes through the same matcher as departments and roles.
        JSONObject userInfo = currentUser.getJSONObject("userInfo");
        JSONArray currentUsername = new JSONArray();
        currentUsername.add(userInfo.getString("username"));
        Boolean match = matchValues(auth.getAuthScopeUsersVal(), currentUsername);
        if (match != null) {
            pass = match;
        }
        return pass;
    }

    /**
     * 验证两个值列表是否匹配
     *
     * @param authValues   权限值列表
     * @param currentValue 当前用户的值列表
     * @return 有任一值匹配时返回true，否则返回null，表示无判定结果
     */
    private static Boolean matchValues(String authValues, JSONArray currentValue) {
        // Scope values are split on commas but not trimmed, and matched case-sensitively against
        // each value's toString. For example, users "a,b" match username "b", but "a, b" yields "
        // b", which does not match "b".
        if (StringUtils.isNotBlank(authValues) && currentValue.size() >= 1) {
            String[] permissionValueArray = authValues.split(",");
            for (String permission : permissionValueArray) {
                for (Object value : currentValue) {
                    if (permission.equals(value.toString())) {
                        return true;
                    }
                }
            }
        }
        // 无匹配时返回null，表示无判定结果
        return null;
    }

}
