/*
 * Sets out what a host application supplies so the report module can read the caller's token,
 * check it and name the user. getToken(request) reads the token from the request; the no-argument
 * form takes the current request from JimuSpringContextUtils. getUserInfo builds its map from
 * getUsername, so implementers must provide getUsername and verifyToken and may override the rest.
 */
package org.jeecg.modules.jmreport.api;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.springframework.http.HttpHeaders;

public interface JmReportTokenServiceI {

    String SYS_USER_CODE="sysUserCode";
    String SYS_ORG_CODE="sysOrgCode";

    /**
     * 后端：如何获取当前登录人TOKEN值
     * @param request
     * @return
     */
    default String getToken(HttpServletRequest request) {
        String token = request.getParameter(JmConst.URL_TOKEN_KEY);
        // The URL parameter wins; the header is read only when the parameter is absent (null), so
        // an empty parameter value is still returned as the token.
        if (token == null) {
            token = request.getHeader(JmConst.HEADER_TOKEN_KEY);
        }
        return token;
    }

    /**
     * 后端：如何获取当前登录人TOKEN值（后端使用）
     * @return
     */
    default String getToken() {
        return this.getToken(JimuSpringContextUtils.getHttpServletRequest());
    }

    /**
     * 后端：如何获取当前登录人用户名
     * @param token
     * @return
     */
    String getUsername(String token);

    /**
     * 后端：验证token
     * @param token
     * @return
     */
    Boolean verifyToken(String token);

    /**
     * 后端：如何获取当前登录人的用户信息
     * 返回map集合，需要包含登陆用户Code：sysUserCode
     * @param token
     * @return
     */
    default Map<String, Object> getUserInfo(String token) {
        Map<String, Object> temp = new HashMap<>();
        temp.put(SYS_USER_CODE,getUsername(token));
        // The org code defaults to an empty string; implementers that have one override this
        // method.
        temp.put(SYS_ORG_CODE,"");
        return temp;
    }

    /**
     * api请求header头自定义参数
     * @return
     */
    default HttpHeaders customApiHeader(){
        return null;
    }
}
