/*
 * Builds and evaluates button permissions for design forms. A static list of eleven default button
 * definitions serves as the template: getNewButtonList hands out copies, mergeAuths overlays
 * stored configuration onto such a list by authField, and buildButtonPermissions maps each default
 * button code to a boolean through hasAuth. hasAuth grants access when the scope is open to all or
 * when the user's name, one of the departments or one of the roles is listed.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.online.desform.constant.PermissionTypeEnum;
import org.jeecg.modules.online.desform.constant.DesignFormConstants;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.springframework.beans.BeanUtils;

/**
 * 表单权限工具类
 */
public class DesignFormAuthUtil {
    /** 加载默认按钮权限配置 */
    public static final List<DesignFormAuth> defaultButtons;

    static {
        // Each entry comes from createAuth, so all are button-type auths with only field and title
        // set.
        List<DesignFormAuth> list = new ArrayList<>();
        list.add(createAuth("add", "新增"));
        list.add(createAuth("import", "导入"));
        list.add(createAuth("export", "导出"));
        list.add(createAuth("superQuery", "高级筛选"));
        list.add(createAuth("batchAction", "批量操作"));
        list.add(createAuth("customColumn", "视图配置"));
        list.add(createAuth("detail", "查看"));
        list.add(createAuth("edit", "编辑"));
        list.add(createAuth("delete", "删除"));
        list.add(createAuth("recycleBin", "回收站"));
        list.add(createAuth("addView", "新增视图"));
        defaultButtons = list;
    }

    /**
     * 构造按钮对象
     *
     * @param authField 按钮权限标识
     * @param authTitle 按钮权限名称
     * @return 按钮对象
     */
    public static DesignFormAuth createAuth(String authField, String authTitle) {
        DesignFormAuth auth = new DesignFormAuth();
        auth.setPermissionType(PermissionTypeEnum.BUTTON.getValue());
        auth.setAuthField(authField);
        auth.setAuthTitle(authTitle);
        return auth;
    }

    /**
     * 拷贝一份全新的按钮权限对象
     *
     * @return 按钮权限对象
     */
    public static List<DesignFormAuth> getNewButtonList() {
        // Each element is property-copied into a new object, so callers such as mergeAuths can
        // change the returned auths without altering the shared defaults.
        return defaultButtons.stream()
                .map(auth -> {
                    DesignFormAuth authCopy = new DesignFormAuth();
                    BeanUtils.copyProperties(auth, authCopy);
                    return authCopy;
                })
                .collect(Collectors.toList());
    }

    /**
     * 将表单真实的按钮与数库中的按钮权限列表做合并
     *
     * @param target 表单真实的按钮
     * @param source 数据库中获取的按钮权限对象
     */
    public static List<DesignFormAuth> mergeAuths(List<DesignFormAuth> target, List<DesignFormAuth> source) {
        /**
         * 如果按钮在数据库中没有对应的权限配置，
         * 则使用 "temp-" 拼接按钮标识作为临时 id，且不对所有人开放
         */
        for (DesignFormAuth auth : target) {
            boolean findIt = false;
            for (DesignFormAuth dbAuth : source) {
                // Matching is exact and case-sensitive on authField; the first stored row that
                // matches wins.
                if (!dbAuth.getAuthField().equals(auth.getAuthField())) {
                    continue;
                }
                findIt = true;
                // copyProperties overwrites every property, id and title included, so the form's
                // own title is saved first and restored afterwards.
                String title = auth.getAuthTitle();
                BeanUtils.copyProperties(dbAuth, auth);
                auth.setAuthTitle(title);
                break;
            }
            // Besides the temporary id and closed scope, status is set to STATE_ZERO; target is
            // changed in place and the same list is returned.
            if (!findIt) {
                auth.setId("temp-" + auth.getAuthField());
                auth.setAuthScopeIsAll("N");
                auth.setStatus(DesignFormConstants.STATE_ZERO);
            }
        }
        return target;
    }

    /**
     * 按钮权限处理
     *
     * @param auths 表单真实的按钮权限
     * @param authUserInfo 所有的配置信息
     */
    public static JSONObject buildButtonPermissions(List<DesignFormAuth> auths, JSONObject authUserInfo) {
        JSONObject buttons = new JSONObject();
        // Iterates the defaults, not auths, so the result holds only the eleven default codes and
        // auths for other fields are ignored; matching here ignores case, unlike mergeAuths.
        for (DesignFormAuth buttonAuth : DesignFormAuthUtil.defaultButtons) {
            String buttonCode = buttonAuth.getAuthField();
            boolean pass = true;
            /**
             * 按钮权限设置、默认为 true
             * 如果管理员配置了按钮权限，则判断当前用户、角色、部门是否满足其中一个权限
             */
            for (DesignFormAuth auth : auths) {
                // Example: auths holding "EDIT" with scope N and no listed user, department or
                // role of this user give edit false, while every other default button stays true.
                if (buttonCode.equalsIgnoreCase(auth.getAuthField())) {
                    pass = DesignFormAuthUtil.hasAuth(auth, authUserInfo);
                    break;
                }
            }
            buttons.put(buttonCode, pass);
        }
        return buttons;
    }

    /**
     * 检查用户/角色/部门填充工作
     *
     * @param auth 权限对象
     * @param authUserInfo 授权用户信息
     * @return true 通过授权，false 未通过授权
     */
    public static boolean hasAuth(DesignFormAuth auth, JSONObject authUserInfo) {
        // Checks run in order, open to all, user, department, role, and stop at the first grant;
        // each helper returns only true or the false passed in, so no check can revoke access.
        boolean userHasAuth = false;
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

    /**
     * 授权用户信填充工作
     */
    private static boolean checkUserAuth(DesignFormAuth auth, JSONObject authUserInfo, boolean userHasAuth) {
        // The username becomes a one-element array so the same matchScope serves users,
        // departments and roles.
        JSONObject userInfo = authUserInfo.getJSONObject("userInfo");
        JSONArray values = new JSONArray();
        values.add(userInfo.getString("username"));
        Boolean matched = matchScope(auth.getAuthScopeUsersVal(), values);
        return Optional.ofNullable(matched).orElse(userHasAuth);
    }

    /**
     * 授权用户部门批量设置
     */
    private static boolean checkDepartAuth(DesignFormAuth auth, JSONObject authUserInfo, boolean userHasAuth) {
        // Missing departments become an empty array, which matchScope answers with null, keeping
        // the result false.
        JSONArray departs = authUserInfo.getJSONArray("departs");
        if (departs == null) {
            departs = new JSONArray();
        }
        Boolean matched = matchScope(auth.getAuthScopeDepartsVal(), departs);
        return Optional.ofNullable(matched).orElse(userHasAuth);
    }

    /**
     * 授权用户角色批量设置
     */
    private static boolean checkRoleAuth(DesignFormAuth auth, JSONObject authUserInfo, boolean userHasAuth) {
        JSONArray roles = authUserInfo.getJSONArray("roles");
        if (roles == null) {
            roles = new JSONArray();
        }
        Boolean matched = matchScope(auth.getAuthScopeRolesVal(), roles);
        return Optional.ofNullable(matched).orElse(userHasAuth);
    }

    /**
     * 匹配权限
     *
     * @param authItem 授权条目
     * @param values 值
     * @return Boolean , true 匹配（有权限），null 未处理（移交给下一个条目处理）
     */
    private static Boolean matchScope(String authItem, JSONArray values) {
        // Example: "admin,hr" against ["hr"] returns true; scopes are not trimmed, so "admin, hr"
        // holds " hr", which does not equal "hr". A blank item or empty values give null.
        if (StringUtils.isNotBlank(authItem) && values.size() >= 1) {
            String[] scopes = authItem.split(",");
            for (String scope : scopes) {
                for (Object value : values) {
                    if (scope.equals(value.toString())) {
                        return true;
                    }
                }
            }
        }
        return null;
    }
}
