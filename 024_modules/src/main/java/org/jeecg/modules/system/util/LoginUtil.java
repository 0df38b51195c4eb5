package org.jeecg.modules.system.util;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;

/**
 * The user of the current request, as the log-in put it into the Shiro subject.
 */
public class LoginUtil {

    public static LoginUser getLoginUser() {
        return (LoginUser) SecurityUtils.getSubject().getPrincipal();
    }

    public static String getLoginUserId() {
        return getLoginUser().getId();
    }

    public static String getLoginUserOrgCode() {
        return getLoginUser().getOrgCode();
    }
}
