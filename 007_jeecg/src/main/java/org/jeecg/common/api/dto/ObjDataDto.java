package org.jeecg.common.api.dto;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import lombok.Data;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * The data rule of a route's request (see {@code @DataPermission}): the SQL condition, whose
 * values are MyBatis parameters {@code #{dp.name}} of {@link #currentParams()}.
 */
@Data
public class ObjDataDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The request attribute that holds the condition's values. */
    public static final String PARAMS_ATTRIBUTE = ObjDataDto.class.getName() + ".params";

    /** The condition, e.g. {@code (dep.id IN (#{dp.departIds[0]}) OR xwjl.CREATE_USER = #{dp.username})}. */
    private String sql;

    /** The condition's values, by name. */
    private Map<String, Object> params;

    /** The values of the current request's data rule (a mapper binds them as {@code dp}). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> currentParams() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        Object params = attributes == null ? null : attributes.getAttribute(PARAMS_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        return params == null ? Collections.emptyMap() : (Map<String, Object>) params;
    }
}
