/*
 * Defines how the report engine gets the logged-in user from the host application: the request
 * token, user name, roles, permissions, tenant, dictionary items and role and user lists. Only
 * getUsername and verifyToken are abstract. getUserInfo builds on getUsername, and the no-argument
 * getToken and getTenantId read the current request through JimuSpringContextUtils. The default
 * role, permission, dictionary and list methods return an empty array or null, and most of them
 * log a warning, so an implementation must override them before they return any data. The
 * constants are the keys of the system variables, and getUserInfo fills two of them.
 */
package org.jeecg.modules.jmreport.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.JmRoleModel;
import org.jeecg.modules.jmreport.common.vo.JmUserModel;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

/**
 * @Description: 组件接口
 */
public interface JmReportTokenServiceI {

    /**
     * 日志控制台
     */
    public final static Logger log = LoggerFactory.getLogger(JmReportTokenServiceI.class);

    /**
     * 系统变量-用户账号
     */
    public final static String SYS_USER_CODE="sysUserCode";

    /**
     * 系统变量-用户名称
     */
    public final static String sysUserName="sysUserName";

    /**
     * 系统变量-用户所在机构
     */
    public final static String SYS_ORG_CODE="sysOrgCode";

    /**
     * 系统变量-当前日期
     */
    public final static String SYS_DATE="sysDate";

    /**
     * 系统变量-当前时间
     */
    public final static String SYS_DATE_TIME="sysDateTime";

    /**
     * 获取请求 Token
     * @param request
     * @return
     */
    public default String getToken(HttpServletRequest request) {
        // A null request yields null. The "token" query parameter wins, and the X-Access-Token
        // header is read only when that parameter is absent.
        if(request!=null){
            String token = request.getParameter("token");
            if(token == null){
                token = request.getHeader("X-Access-Token");
            }
            return token;
        }
        return null;
    }

    /**
     * 从当前请求上下文获取 Token
     * @return
     */
    public default String getToken() {
        HttpServletRequest request = null;
        // Any failure to get the current request, such as a call outside a web request, is
        // swallowed, so request stays null and getToken(null) returns null.
        try{
            request = JimuSpringContextUtils.getHttpServletRequest();
        }catch (Exception e){}
        return getToken(request);
    }

    /**
     * 根据Token 获取当前登录用户信息 账号
     * @param token
     * @return
     */
    public String getUsername(String token);

    /**
     * 根据Token 获取当前登录用户信息 账号拥有的角色
     * @param token
     * @return
     */
    public default String[] getRoles(String token) {
        // Returns an empty array rather than null, so callers that loop over the roles see none.
        log.warn(" warn:: 请实现 JmReportTokenServiceI.getRoles 方法，否则存在漏洞攻击风险!");
        return new String[]{};
    }

    /**
     * 验证Token正确性
     * @param token
     * @return Boolean
     */
    public Boolean verifyToken(String token);


    /**
     * 获取用户信息
     * @param token
     * @return sysUserCode用户账号、sysOrgCode用户所在机构编码
     */
    public default Map<String, Object> getUserInfo(String token){
        // Only sysUserCode and sysOrgCode are filled: the code is the abstract getUsername's
        // result for the token, and the org code is an empty string. sysUserName is not put in the
        // map.
        Map<String,Object> map = new HashMap<>(5);
        map.put(SYS_USER_CODE, this.getUsername(token));
        map.put(SYS_ORG_CODE, "");
        return map;
    }

    /**
     * 自定义API，动态获取请求头
     * @return
     */
    public default HttpHeaders customApiHeader(){
        // Null means custom API calls get no extra headers.
        return null;
    }

    /**
     * 获取当前租户
     * @return
     */
    public default String getTenantId(){
        // The JmReport-Tenant-Id header comes first, and the tenantId parameter is tried only when
        // the header is empty. No request, or any exception, leaves the result null.
        String headerTenantId = null;
        try{
            HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
            if(request != null){
                headerTenantId = request.getHeader("JmReport-Tenant-Id");
                if(OkConvertUtils.isEmpty(headerTenantId)){
                    headerTenantId = request.getParameter("tenantId");
                }
            }
        }catch(Exception e){

        }
        return headerTenantId;
    }

    /**
     * 获取当前用户拥有的权限标识符数组
     */
    public default String[] getPermissions(String token) {
        // Like getRoles, this returns an empty array, so by default no permission identifier is
        // granted.
        log.warn(" warn:: 请实现 JmReportTokenServiceI.getPermissions 方法，否则存在漏洞攻击风险!");
        return new String[]{};
    }

    /**
     * 根据dictCode获取字典项
     * @param dictCode
     * @return
     */
    public default List<JmDictModel> getDictItems(String dictCode) {
        // Returns null, not an empty list, so callers must handle null when the host has not
        // overridden this.
        log.info("默认对外扩展接口方法getDictItems");
        return null;
    }

    /**
     * 获取用户角色列表
     * @param token
     * @param keyword 搜索关键字
     * @param pageNo 分页页码
     * @param pageSize 每页大小
     * @return
     */
    public default JmPage<JmRoleModel> getRoleList(String token, String keyword, Integer pageNo, Integer pageSize) {
        // Both list methods return null by default, so a caller cannot tell an empty page from an
        // unimplemented lookup.
        log.warn(" warn:: 请实现 JmReportTokenServiceI.getRoleList 方法，否则无法获取角色列表!");
        return null;
    }

    /**
     * 获取用户账号列表
     * @param token
     * @param keyword 搜索关键字
     * @param pageNo 分页页码
     * @param pageSize 每页大小
     * @return
     */
    public default JmPage<JmUserModel> getUserList(String token, String keyword, Integer pageNo, Integer pageSize) {
        log.warn(" warn:: 请实现 JmReportTokenServiceI.getUserList 方法，否则无法获取用户列表!");
        return null;
    }
}
