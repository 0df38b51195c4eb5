package org.jeecg.common.aspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.dto.ObjDataDto;
import org.jeecg.common.aspect.annotation.DataPermission;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Fills a {@link DataPermission} argument with the logged-in user's data rule: the rows of his
 * departments (the system API's departments of the user), of the objects whose case he handles
 * (the case's handlers, as the object listeners read them) and the rows he created, joined with
 * OR. The values are bound as parameters: they stay in the request ({@link ObjDataDto#currentParams()}).
 * A rule that asks for nothing lets every row through; a user without any matching scope sees none.
 */
@Component
public class DataPermissionArgumentResolver implements HandlerMethodArgumentResolver, WebMvcConfigurer {

    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(this);
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.hasParameterAnnotation(DataPermission.class) && ObjDataDto.class.equals(parameter.getParameterType());
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
        DataPermission rule = parameter.getParameterAnnotation(DataPermission.class);
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String username = user == null ? null : user.getUsername();
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        List<String> scopes = new ArrayList<>();
        if (rule.orgAuth() && oConvertUtils.isNotEmpty(rule.depAilas())) {
            List<String> departIds = username == null ? new ArrayList<>() : sysBaseAPI.getDepartIdsByUsername(username);
            params.put("departIds", departIds);
            List<String> marks = new ArrayList<>();
            for (int i = 0; i < departIds.size(); i++) {
                marks.add("#{dp.departIds[" + i + "]}");
            }
            scopes.add(marks.isEmpty() ? "1 = 0" : rule.depAilas() + " IN (" + String.join(", ", marks) + ")");
        }
        if (rule.dataAuth() && oConvertUtils.isNotEmpty(rule.dxbhAilas())) {
            scopes.add(rule.dxbhAilas() + " IN (select dx.DXBH from tab_xkzd_dxxx dx join tab_zhlz_tyyw_ajry ry on ry.AJID = dx.AJID"
                    + " where ry.BARYBH = #{dp.username})");
        }
        if (oConvertUtils.isNotEmpty(rule.creatAilas())) {
            scopes.add(rule.creatAilas() + " = #{dp.username}");
        }
        boolean asked = rule.orgAuth() || rule.dataAuth() || oConvertUtils.isNotEmpty(rule.creatAilas());
        ObjDataDto dto = new ObjDataDto();
        dto.setSql(!asked ? "1 = 1" : scopes.isEmpty() || username == null ? "1 = 0" : "(" + String.join(" OR ", scopes) + ")");
        dto.setParams(params);
        webRequest.setAttribute(ObjDataDto.PARAMS_ATTRIBUTE, params, RequestAttributes.SCOPE_REQUEST);
        return dto;
    }
}
