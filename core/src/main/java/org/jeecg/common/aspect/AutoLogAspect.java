/*
 * Around each @AutoLog method, it times the call, lets it run, then builds a LogDTO from the
 * annotation, the method signature, the current HTTP request if there is one, and the arguments,
 * and passes it to BaseCommonService.addLog. The row is written only after the method returns
 * normally; an exception from the method passes straight through and nothing is logged.
 */
package org.jeecg.common.aspect;

import com.alibaba.fastjson.JSON;
import lombok.extern.slf4j.Slf4j;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.jeecg.common.api.dto.LogDTO;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.IpUtils;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.base.service.BaseCommonService;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

import javax.annotation.Resource;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes one sys_log row for each call of a method annotated with {@link AutoLog}: what was
 * done, by whom, from where, with which parameters and how long it took.
 */
@Slf4j
@Aspect
@Component
public class AutoLogAspect {

    /**
     * Longer parameter JSON is cut, e.g. 2500 characters keep the first 2000.
     */
    private static final int MAX_PARAM_LENGTH = 2000;

    @Resource
    private BaseCommonService baseCommonService;

    /**
     * The pointcut binds the annotation to the autoLog parameter, so its value, logType and
     * operateType are read directly.
     */
    @Around("@annotation(autoLog)")
    public Object around(ProceedingJoinPoint point, AutoLog autoLog) throws Throwable {
        long begin = System.currentTimeMillis();
        Object result = point.proceed();
        saveLog(point, autoLog, System.currentTimeMillis() - begin);
        return result;
    }

    private void saveLog(ProceedingJoinPoint point, AutoLog autoLog, long cost) {
        MethodSignature signature = (MethodSignature) point.getSignature();
        LogDTO dto = new LogDTO();
        dto.setLogContent(autoLog.value());
        dto.setLogType(autoLog.logType());
        dto.setOperateType(autoLog.operateType() != 0 ? autoLog.operateType() : operateType(signature.getName()));
        dto.setMethod(signature.getDeclaringTypeName() + "." + signature.getName() + "()");
        dto.setCostTime(cost);
        // When no request is available, ip, URL, request type and username stay null in the row.
        HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
        if (request != null) {
            dto.setIp(IpUtils.getIpAddr(request));
            dto.setRequestUrl(request.getRequestURI());
            dto.setRequestType(request.getMethod());
            // The username is read from the request's token, not from the method's arguments.
            dto.setUsername(JwtUtil.getUserNameByToken(request));
        }
        dto.setRequestParam(params(point.getArgs()));
        baseCommonService.addLog(dto);
    }

    /** The arguments as JSON, leaving out the request, the response and uploaded files. */
    private static String params(Object[] args) {
        List<Object> kept = new ArrayList<>();
        // Arguments keep their order; servlet requests, responses and uploaded files are dropped
        // and never reach the JSON.
        for (Object arg : args) {
            if (!(arg instanceof ServletRequest || arg instanceof ServletResponse || arg instanceof MultipartFile)) {
                kept.add(arg);
            }
        }
        try {
            String json = JSON.toJSONString(kept);
            return json.length() > MAX_PARAM_LENGTH ? json.substring(0, MAX_PARAM_LENGTH) : json;
        } catch (Exception e) {
            return null;
        }
    }

    /** 1 query, 2 add, 3 edit, 4 delete, 5 import, 6 export, from the method's name. */
    private static int operateType(String methodName) {
        // Groups are tried in order and the first matching prefix wins; its index plus one is the
        // type. For example, "updateUser" gives 3, "exportXls" gives 6, and a name with no listed
        // prefix, such as "handle", gives 1. Matching is case-sensitive.
        String[][] prefixes = {{"list", "query", "get"}, {"add", "save"}, {"edit", "update"}, {"delete", "remove"},
                {"import"}, {"export"}};
        for (int i = 0; i < prefixes.length; i++) {
            for (String p : prefixes[i]) {
                if (methodName.startsWith(p)) {
                    return i + 1;
                }
            }
        }
        return 1;
    }
}
