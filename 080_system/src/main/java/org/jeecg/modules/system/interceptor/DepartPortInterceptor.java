/*
 * Spring MVC interceptor that, before a handler runs, limits users of non-root departments to the
 * server ports set on their departments. It reads the JWT from the X-Access-Token header, gets the
 * username, loads the user and their departments, and then compares the request's server port with
 * each child department's memo field. Requests with no token, no username, the "admin" username or
 * an unknown user pass unchecked. Only the two injected services are shared; the interceptor keeps
 * no per-request state.
 */
package org.jeecg.modules.system.interceptor;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.system.entity.SysDepart;
import org.jeecg.modules.system.service.ISysDepartService;
import org.jeecg.modules.system.service.impl.SysBaseApiImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Slf4j
@Component
public class DepartPortInterceptor implements HandlerInterceptor {

    @Autowired
    private SysBaseApiImpl sysBaseApi;

    @Autowired
    private ISysDepartService sysDepartService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String token = request.getHeader("X-Access-Token");
        if (StringUtils.isEmpty(token)) {
            return true;
        }
        
        String username = JwtUtil.getUsername(token);
        // A token that yields no username is let through rather than rejected.
        if (username == null || username.equals("admin")) {
            // System admin or no username (public/other request) can pass freely
            return true;
        }
        
        LoginUser loginUser = sysBaseApi.getUserByName(username);
        if (loginUser == null) {
            return true;
        }

        // 获取当前用户的所有部门
        List<SysDepart> sysDepartList = sysDepartService.queryDepartsByUsername(username);
        // This path rejects without writing a response body, unlike the port-mismatch path below.
        if (sysDepartList == null || sysDepartList.isEmpty()) {
            // 用户没有所属部门时拒绝访问
            return false;
        }
        
        // 获取当前请求的端口号
        String requestPort = String.valueOf(request.getServerPort());
        
        boolean isAllRootDepart = true;
        boolean hasMatchedPort = false;
        
        // Example: parents "0" and "d1", memo " 8081 ", request on 8081, so the trimmed memo
        // matches and the request passes. On 8080 nothing matches and the request is blocked. With
        // only "0" or empty parents, isAllRootDepart stays true.
        for (SysDepart depart : sysDepartList) {
            // 有父级的才算普通品牌部门。顶级根目录(父节点为0)不匹配端口
            if (StringUtils.isNotEmpty(depart.getParentId()) && !"0".equals(depart.getParentId())) {
                isAllRootDepart = false;
                
                // 校验端口：memo 字段存放该部门允许的端口号
                String allowedPort = depart.getMemo();
                // The trimmed memo must equal the port as one whole value.
                if (StringUtils.isNotEmpty(allowedPort) && allowedPort.trim().equals(requestPort)) {
                    hasMatchedPort = true;
                    // The first match is enough; isAllRootDepart is already false here.
                    break;
                }
            }
        }
        
        // 如果用户只属于顶级部门，则允许通行，不拦截
        if (isAllRootDepart) {
            return true;
        }
        
        // 如果用户有普通品牌部门，但访问的端口在他的所有部门配置中都不匹配，则拦截！
        if (!hasMatchedPort) {
            log.warn("\u7528\u6237 [{}] \u5c1d\u8bd5\u4ece\u975e\u6cd5\u7aef\u53e3 [{}] \u8bbf\u95ee\u7cfb\u7edf\uff0c\u6240\u5c5e\u90e8\u95e8\u672a\u6388\u6743\u8be5\u7aef\u53e3", username, requestPort);
            // Writes a JSON error and then returns false, so the handler never runs.
            responseError(response, "\u975e\u6cd5\u8bbf\u95ee\uff1a\u5f53\u524d\u7aef\u53e3\u4e0e\u60a8\u6240\u5c5e\u7684\u54c1\u724c(\u90e8\u95e8)\u4e0d\u5339\u914d\uff01");
            return false;
        }
        
        return true;
    }

    /**
     * 阻断请求，返回错误提示
     */
    private void responseError(HttpServletResponse response, String message) throws IOException {
        // Encoding and content type are set before getWriter so the writer encodes as UTF-8.
        // Closing the writer commits the response. The 500 code goes in the body only; the HTTP
        // status is left as it is.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        PrintWriter out = response.getWriter();
        JSONObject res = new JSONObject();
        res.put("code", CommonConstant.SC_INTERNAL_SERVER_ERROR_500);
        res.put("success", false);
        res.put("message", message);
        out.println(res.toJSONString());
        out.flush();
        out.close();
    }
}
