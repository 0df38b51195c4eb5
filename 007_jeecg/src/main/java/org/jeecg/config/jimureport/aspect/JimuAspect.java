/*
 * Intercepts report list queries and logs the SQL and the parameters. When the parameter map has
 * an orgCodes entry and the SQL mentions :sqlParamsMap.orgCodes, it pastes that entry's string
 * form straight into the SQL text before proceeding. The result is logged and returned unchanged.
 */
package org.jeecg.config.jimureport.aspect;

import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class JimuAspect {

    private static final Logger log = LoggerFactory.getLogger(JimuAspect.class);

    @Around("execution(* org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao.selectListBySql(..))")
    public Object aroundAdvice(ProceedingJoinPoint joinPoint) throws Throwable {

        Object[] args = joinPoint.getArgs();
        String sql = (String)args[0];
        // The map must be non-null, or containsKey throws NullPointerException.
        Map<String,Object> params = (Map<String,Object>)args[1];
        log.info("sql: {}, params:{}", sql, params);
        if(params.containsKey("orgCodes") && sql.contains(":sqlParamsMap.orgCodes")){
            // The value's toString is inserted verbatim, e.g. 'A01','A02' turns in
            // (:sqlParamsMap.orgCodes) into in ('A01','A02'). A null value throws
            // NullPointerException.
            sql = sql.replace(":sqlParamsMap.orgCodes", params.get("orgCodes").toString());
            log.info("sql: {}", sql);
            args[0] = sql;
        }

        log.info("args: {}", args);

        Object result = joinPoint.proceed(args);

        log.info("result: {}", result);

        return result;
    }

}
