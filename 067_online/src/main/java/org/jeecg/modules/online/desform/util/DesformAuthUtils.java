/*
 * Manages per-button permissions for designed forms. A fixed template of nine button codes can be
 * copied, merged with saved permission records, and evaluated against one user's info. Evaluation
 * returns a JSON object mapping each template button code to a boolean. A rule grants access if
 * its scope is "all", or if the user's username, one of their departments or one of their roles is
 * listed in the matching comma-separated scope. Buttons with no saved rule default to allowed.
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

public class DesformAuthUtils {
    /**
     * Shared template that every method here reads. Callers that need to modify entries should use
     * getNewButtonList, which returns new bean instances rather than the template's own objects.
     */
    public static final List<DesignFormAuth> BUTTON_AUTH_LIST;
    static {
        List<DesignFormAuth> list = new ArrayList<>();
        list.add(newButtonAuth("add", "新增"));
        list.add(newButtonAuth("import", "导入"));
        list.add(newButtonAuth("export", "导出"));
        list.add(newButtonAuth("superQuery", "高级查询"));
        list.add(newButtonAuth("batchAction", "批量操作"));
        list.add(newButtonAuth("customColumn", "视图配置"));
        list.add(newButtonAuth("detail", "查看"));
        list.add(newButtonAuth("edit", "编辑"));
        list.add(newButtonAuth("delete", "删除"));
        BUTTON_AUTH_LIST = list;
    }
    public static DesignFormAuth newButtonAuth(String authField, String authTitle) {
        DesignFormAuth auth = new DesignFormAuth();
        auth.setPermissionType("button");
        auth.setAuthField(authField);
        auth.setAuthTitle(authTitle);
        return auth;
    }
    public static List<DesignFormAuth> getNewButtonList() {
        return BUTTON_AUTH_LIST.stream().map(auth -> {
            DesignFormAuth authCopy = new DesignFormAuth();
            BeanUtils.copyProperties(auth, authCopy);
            return authCopy;
        }).collect(Collectors.toList());
    }

    /**
     *
     * @param target 目标值
     * @param source 使用的值
     */
    public static List<DesignFormAuth> assignButtonList(List<DesignFormAuth> target, List<DesignFormAuth> source) {
        // Each target entry takes all properties from the first source entry with the same
        // authField, but keeps its own title. Entries with no saved match get a "temp-" id, scope
        // "all" and status 1, so they grant access until a real rule replaces them.
        for (DesignFormAuth auth: target) {
            boolean findIt = false;
            for (DesignFormAuth dbAuth: source) {
                if (dbAuth.getAuthField().equals(auth.getAuthField())) {
                    findIt = true;
                    String title = auth.getAuthTitle();
                    BeanUtils.copyProperties(dbAuth, auth);
                    auth.setAuthTitle(title);
                    break;
                }
            }
            if (!findIt) {
                auth.setId("temp-" + auth.getAuthField());
                auth.setAuthScopeIsAll("Y");
                auth.setStatus(1);
            }
        }
        return target;
    }

    public static JSONObject checkButtonsAuth(List<DesignFormAuth> auths, JSONObject authUserInfo) {
        JSONObject buttons = new JSONObject();
        for (DesignFormAuth buttonAuth : BUTTON_AUTH_LIST) {
            String buttonCode = buttonAuth.getAuthField();
            // 按钮权限默认有权限
            boolean pass = true;
            for (DesignFormAuth auth : auths) {
                // Codes are matched case-insensitively, and only the first matching rule counts.
                if (buttonCode.equalsIgnoreCase(auth.getAuthField())) {
                    pass = checkOneDesformAuth(auth, authUserInfo);
                    break;
                }
            }
            buttons.put(buttonCode, pass);
        }
        return buttons;
    }

    // 检查auth中的值，是否有一样的匹配，有返回true
    public static boolean checkOneDesformAuth(DesignFormAuth auth, JSONObject authUserInfo) {
        boolean userHasAuth = false;
        // The checks run in this order: scope-all flag, then user, then department, then role. The
        // first one that grants access stops the rest.
        if ("Y".equalsIgnoreCase(auth.getAuthScopeIsAll())) {
            userHasAuth = true;
        }
        if (!userHasAuth) {
            userHasAuth = checkUserAuth(auth, authUserInfo, userHasAuth);
        }
        if (!userHasAuth) {
            userHasAuth = checkDepartAuth(auth, authUserInfo, userHasAuth);
        }
        if (!userHasAuth) {
            userHasAuth = checkRoleAuth(auth, authUserInfo, userHasAuth);
        }

        return userHasAuth;
    }

    private static boolean checkUserAuth(DesignFormAuth auth, JSONObject authUserInfo, boolean userHasAuth) {
        JSONObject userInfo = authUserInfo.getJSONObject("userInfo");
        JSONArray values = new JSONArray();
        values.add(userInfo.getString("username"));
        // hasValue yields only true or null, never false. A null result keeps the incoming flag,
        // so these helpers can grant access but never revoke it.
        Boolean matched = hasValue(auth.getAuthScopeUsersVal(), values);
        return matched == null ? userHasAuth : matched;
    }

    private static boolean checkDepartAuth(DesignFormAuth auth, JSONObject authUserInfo, boolean userHasAuth) {
        JSONArray departs = authUserInfo.getJSONArray("departs");
        // A missing departments array counts as empty, so hasValue returns null and the previous
        // result stands.
        if (departs == null) {
            departs = new JSONArray();
        }
        Boolean matched = hasValue(auth.getAuthScopeDepartsVal(), departs);
        return matched == null ? userHasAuth : matched;
    }
    private static boolean checkRoleAuth(DesignFormAuth auth, JSONObject authUserInfo, boolean userHasAuth) {
        JSONArray roles = authUserInfo.getJSONArray("roles");
        if (roles == null) {
            roles = new JSONArray();
        }

        Boolean matched = hasValue(auth.getAuthScopeRolesVal(), roles);
        return matched == null ? userHasAuth : matched;
    }

    private static Boolean hasValue(String authItem, JSONArray values) {
        // A blank scope string or an empty value list gives null, meaning "no decision".
        if (StringUtils.isNotBlank(authItem) && values.size() >= 1) {
            String[] scopes = authItem.split(",");
            for (String scope : scopes) {
                for (Object value : values) {
                    // The comparison is exact and case-sensitive against each value's toString.
                    // For example, scope "r1,r2" with roles ["r2"] returns true, while ["R2"]
                    // falls through to null.
                    if (scope.equals(value.toString())) {
                        return true;
                    }
                }
            }
        }
        return null;
    }
}
