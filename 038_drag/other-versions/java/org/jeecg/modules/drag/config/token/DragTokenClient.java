/*
 * Connects the drag module to an optional IOnlDragTokenService, which reads the token, resolves
 * the username, verifies tokens, loads user info and supplies custom API headers. When no
 * implementation is registered, each method returns a fixed default instead of failing: an empty
 * token, the username "admin", verified true, and null user info and headers. The request-based
 * methods go through getTokenFromRequest first, so the service decides where the token is read
 * from.
 */
package org.jeecg.modules.drag.config.token;

import com.google.common.base.CaseFormat;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragTokenService;
import org.jeecg.modules.drag.util.DragAppUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

@Component("onlDragTokenClient")
public class DragTokenClient {
    private final static Logger LOG = LoggerFactory.getLogger(DragTokenClient.class);

    /**
     * Optional bean. Every method checks it for emptiness before calling it.
     */
    @Autowired(required = false)
    private IOnlDragTokenService dragTokenService;


    /**
     * 请求参数中获取token
     *
     * @param request
     * @return
     */
    public String getTokenFromRequest(HttpServletRequest request) {
        String token = "";
        if (oConvertUtils.isNotEmpty(dragTokenService)) {
            token = dragTokenService.getToken(request);
        }
        return token;
    }


    /**
     * 根据token 获取 用户名
     * @param token
     * @return
     */
    public String resolveUsername(String token) {
        // Stays "admin" when there is no service, when the token is empty, or when getUsername
        // throws, because the exception is only logged here.
        String username = "admin";
        if (oConvertUtils.isNotEmpty(dragTokenService) && oConvertUtils.isNotEmpty(token)) {
            // 异常处理
            try {
                username = dragTokenService.getUsername(token);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return username;
    }


    /**
     * 根据Request 获取 用户名
     *
     * @param request
     * @return
     */
    public String getUsernameFromRequest(HttpServletRequest request) {
        String username = "admin";
        String token = this.getTokenFromRequest(request);
        // Unlike resolveUsername, a failed lookup or an empty name raises OnlDragException here,
        // so with a service and a token present the caller never silently gets "admin".
        if (oConvertUtils.isNotEmpty(dragTokenService) && oConvertUtils.isNotEmpty(token)) {
            // 异常处理
            try {
                username = dragTokenService.getUsername(token);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                throw new OnlDragException("token无效或已过期");
            }
            if (oConvertUtils.isEmpty(username)) {
                throw new OnlDragException("IOnlDragTokenService实现类getUsername方法返回值不允许为空");
            }
        }
        return username;
    }


    /**
     * 校验TOKEN
     *
     * @param request
     * @return
     */
    public Boolean verifyRequestToken(HttpServletRequest request) {
        Boolean verified = true;
        if (oConvertUtils.isNotEmpty(dragTokenService)) {
            // The token goes to verifyToken even when it is empty. Only a missing service skips
            // the check and returns true.
            String token = getTokenFromRequest(request);
            // 返回是否有效
            verified = dragTokenService.verifyToken(token);
        }
        return verified;
    }

    /**
     * 获取用户信息
     * @param token
     * @return
     */
    public Map<String, Object> getUserInfoByToken(String token) {
        // Stays null when there is no service, when the token is empty, or when getUserInfo
        // throws.
        Map<String, Object> map = null;
        if (oConvertUtils.isNotEmpty(dragTokenService) && oConvertUtils.isNotEmpty(token)) {
            try {
                map = dragTokenService.getUserInfo(token);
                if (map == null) {
                    map = new HashMap<>(5);
                }
                //加入当前日期字符串
                Date date = new Date();
                // Keeps any sysDate and sysDateTime values the service already supplied. Missing
                // ones are filled from the same Date instance.
                if (map.get("sysDate") == null) {
                    map.put("sysDate", DragAppUtil.formatDate(date));
                }
                //加入当前时间字符串
                if (map.get("sysDateTime") == null) {
                    map.put("sysDateTime", DragAppUtil.formatDateTime(date));
                }
            } catch (Exception e) {
                LOG.error("获取用户信息异常: " + e.getMessage());
            }
            // The snake_case copies go into a separate map first, because putting into map while
            // iterating its keySet would fail. For example, realName also becomes real_name, while
            // a key that is already lowercase, such as name, maps to itself with the same value.
            if (map != null && map.size() > 0) {
                //驼峰键名额外加入下划线形式
                Map<String, Object> temp = new HashMap<>(4);
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    String key1 = CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, key);
                    temp.put(key1, map.get(key));
                }
                map.putAll(temp);
            }
        }
        return map;
    }


    /**
     * 自定义接口请求头
     * @return
     */
    public HttpHeaders getApiHeaders() {
        HttpHeaders headers = null;
        if (oConvertUtils.isNotEmpty(dragTokenService)) {
            // Whatever the service returns is passed through unchanged.
            headers = dragTokenService.customApiHeader();
        }
        return headers;
    }
}
