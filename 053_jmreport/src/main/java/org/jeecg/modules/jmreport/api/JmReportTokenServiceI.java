/*
 * Defines how the report engine learns who is calling. Implementers must supply getUsername and
 * verifyToken, while every other method has a default. Token and tenant lookups read the current
 * servlet request from JimuSpringContextUtils and return null when it cannot be reached.
 * getUserInfo builds on getUsername. The role, permission, dictionary and lookup hooks return
 * empty or null results, several of them with a log warning, until overridden.
 */
package org.jeecg.modules.jmreport.api;

import javax.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.JmRoleModel;
import org.jeecg.modules.jmreport.common.vo.JmSysDictModel;
import org.jeecg.modules.jmreport.common.vo.JmUserModel;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

/**
 * 积木报表token服务接口
 */
public interface JmReportTokenServiceI {

    /**
     * Interface fields are implicitly public static final, so this one logger is shared by every
     * default method and every implementation.
     */
    static final Logger log = LoggerFactory.getLogger(JmReportTokenServiceI.class);

    /**
     * Map keys used by getUserInfo; the default fills sysUserCode and sysOrgCode but not the two
     * date keys.
     */
    static final String SYS_USER_CODE = "sysUserCode";
    static final String SYS_ORG_CODE = "sysOrgCode";
    static final String SYS_DATE = "sysDate";
    static final String SYS_DATE_TIME = "sysDateTime";

    /**
     * 积木传递token的参数名 默认叫 token，取不到时从请求头 X-Access-Token 获取
     *
     * @Param request
     * @return java.lang.String
     */
    default String getToken(HttpServletRequest request) {
        if (request != null) {
            // The query parameter wins, and the header is read only when the parameter is absent,
            // so an empty token parameter is returned as is without falling back.
            String token = request.getParameter("token");
            if (token == null) {
                token = request.getHeader("X-Access-Token");
            }
            return token;
        }
        return null;
    }

    /**
     * 获取请求token
     */
    default String getToken() {
        HttpServletRequest request = null;
        // Any exception while fetching the current request is swallowed, and getToken(null) then
        // returns null.
        try {
            request = JimuSpringContextUtils.getHttpServletRequest();
        } catch (Exception e) {
        }
        return this.getToken(request);
    }

    /**
     * 根据请求token获取用户账号
     */
    String getUsername(String token);

    /**
     * 获取角色
     */
    default String[] getRoles(String token) {
        log.warn(" warn:: 请实现 JmReportTokenServiceI.getRoles 方法，否则存在漏洞攻击风险!");
        // Returns an empty array rather than null, and logs a warning on every call until
        // overridden.
        return new String[]{};
    }

    /**
     * 校验token的有效性
     */
    Boolean verifyToken(String token);

    /**
     * 获取用户数据，返回用户数据Map。可包含以下属性值：
     * sysUserCode  页面用户账号(必有)
     * sysOrgCode   页面用户所属部门(必有)
     * sysDate      页面所属日期格式为yyyy-MM-dd (非必有)
     * sysDateTime  页面所属日期格式为yyyy-MM-dd HH:mm:ss (非必有)
     *
     * @param token 令牌
     * @return Map<String   ,   Object>
     */
    default Map<String, Object> getUserInfo(String token) {
        Map<String, Object> map = new HashMap<String, Object>(5);
        // Only the user code comes from the token, via getUsername. The org code is an empty
        // string rather than missing, so both keys are always present.
        map.put(SYS_USER_CODE, this.getUsername(token));
        map.put(SYS_ORG_CODE, "");
        return map;
    }

    /**
     * 自定义api的请求头，默认返回null
     */
    default HttpHeaders customApiHeader(){
        // A null result means no extra headers are supplied.
        return null;
    }

    /**
     * 获取租户 ID：从请求头的 JmReport-Tenant-Id 里拿，
     * 拿不到再试试请求参数的 tenantId，
     * 出错或者有问题就返回 null
     */
    default String getTenantId() {
        String headerTenantId = null;
        try {
            HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
            if (request != null) {
                // The header is checked first; unlike getToken, an empty header value also
                // triggers the tenantId parameter fallback.
                headerTenantId = request.getHeader("JmReport-Tenant-Id");
                if (OkConvertUtils.isEmpty(headerTenantId)) {
                    headerTenantId = request.getParameter("tenantId");
                }
            }
        } catch (Exception e) {
        }
        // Null when no request is available, when neither source is set, or when an exception
        // occurred.
        return headerTenantId;
    }

    /**
     * 获取权限标识集合
     */
    default String[] getPermissions(String token) {
        log.warn(" warn:: 请实现 JmReportTokenServiceI.getPermissions 方法，否则存在漏洞攻击风险!");
        return new String[]{};
    }

    /**
     * 从字典中取数据
     */
    default List<JmDictModel> getDictItems(String dictCode) {
        log.info("默认对外扩展接口方法getDictItems");
        // Callers get null, not an empty list, from this default.
        return null;
    }

    /**
     * 分页获取系统字典
     */
    default JmPage<JmSysDictModel> getDictList(String token, String dictName, String dictCode, Integer pageNo, Integer pageSize) {
        log.warn(" warn:: 请实现 JmReportTokenServiceI.getDictList 方法，否则填报控件无法选择系统字典!");
        return null;
    }

    default JmPage<JmRoleModel> getRoleList(String token, String roleName, Integer pageNo, Integer pageSize) {
        log.warn(" warn:: 请实现 JmReportTokenServiceI.getRoleList 方法，否则无法选择系统角色!");
        return null;
    }

    default JmPage<JmUserModel> getUserList(String token, String username, Integer pageNo, Integer pageSize) {
        log.warn(" warn:: 请实现 JmReportTokenServiceI.getUserList 方法，否则无法选择系统用户!");
        return null;
    }

    /**
     * The real names of the given accounts (account to real name), shown in the report list; none by default.
     */
    default Map<String, String> getRealnameByUsernames(List<String> usernames) {
        // A new, empty, mutable map is returned on each call.
        return new java.util.HashMap<>(0);
    }

    /** Records one AI call's usage; nothing by default. */
    default void recordAiUsage(org.jeecg.modules.jmreport.common.vo.JmAiUsageModel usage) {
    }
}
