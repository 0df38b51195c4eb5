package org.jeecg.modules.online.desform.interceptor;

import com.alibaba.fastjson.JSON;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Collections;
import java.util.regex.Matcher;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.dto.OnlineAuthDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.springframework.http.HttpHeaders;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 表单设计器权限保护
 */
@Slf4j
@RequiredArgsConstructor
public class DesformAuthInterceptor implements HandlerInterceptor {

    private static final String DESFORM_MENU_URL = "/online/desform";
    private static final String DESFORM_LIST_URL_PREFIX = "/online/desform/list/";

    private final ISysBaseAPI sysBaseAPI;
    private final IDesignFormService designFormService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // 请求中带有低代码应用ID时不拦截
        if (oConvertUtils.isNotEmpty(TokenUtils.getLowAppIdByRequest(request))) {
            return true;
        }
        String desformCode = request.getParameter("desformCode");
        if (oConvertUtils.isEmpty(desformCode)) {
            desformCode = request.getParameter("code");
        }
        if (oConvertUtils.isEmpty(desformCode)) {
            return true;
        }
        String username = JwtUtil.getUserNameByToken(request);
        if (this.isExternalLinkRecordRequest(request, username, desformCode) || this.hasDesformPermission(username, desformCode)) {
            return true;
        }
        log.info("表单设计器请求无菜单权限({})：{}，表单编码：{}", request.getMethod(), request.getRequestURI(), desformCode);
        writePermissionError(response);
        return false;
    }

    boolean isExternalLinkRecordRequest(HttpServletRequest request, String username, String targetCode) {
        if (!DesformWidgetUtil.isMockUser(username)) {
            return false;
        }
        IdOrCodeParam externalForm = getExternalForm(request.getHeader(HttpHeaders.REFERER));
        return externalForm != null && designFormService.hasExternalLinkRecord(externalForm, targetCode);
    }

    private IdOrCodeParam getExternalForm(String referer) {
        if (oConvertUtils.isEmpty(referer)) {
            return null;
        }
        try {
            Matcher matcher = DesformConstants.EXT_PUB_URL_PATTERN.matcher(URI.create(referer).getPath());
            if (!matcher.find()) {
                return null;
            }
            String formKey = matcher.group(2);
            return "pub".equals(matcher.group(1)) ? new IdOrCodeParam(formKey, null) : new IdOrCodeParam(null, formKey);
        } catch (IllegalArgumentException exception) {
            log.debug("解析表单设计器外链来源失败：{}", referer);
            return null;
        }
    }

    boolean hasDesformPermission(String username, String desformCode) {
        String formUrl = DESFORM_LIST_URL_PREFIX + desformCode;
        OnlineAuthDTO authDTO = new OnlineAuthDTO(username, Collections.singletonList(formUrl), DESFORM_MENU_URL);
        authDTO.setOnlineWorkOrderUrl(DESFORM_MENU_URL);
        return sysBaseAPI.hasOnlineAuth(authDTO);
    }

    private void writePermissionError(HttpServletResponse response) {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        response.setHeader("auth", "fail");

        try (PrintWriter writer = response.getWriter()) {
            writer.print(JSON.toJSON(Result.noauth("无权限访问(操作)")));
        } catch (IOException exception) {
            log.error("返回表单设计器无权限提示失败", exception);
        }
    }
}
