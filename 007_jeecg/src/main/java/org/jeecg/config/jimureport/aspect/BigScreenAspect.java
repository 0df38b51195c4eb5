/*
 * Rewrites the SQL of a big-screen table-data query before it runs, replacing each #{name}
 * placeholder with a value taken from the logged-in user's cached data. The around advice takes
 * the SQL from the second argument and hands it to convertSystemVariables. That method collects
 * the placeholder names through getSqlParams, loads the user info once through getUserInfo, and
 * resolves each name with getSystemData. Any exception during conversion is logged, and the SQL is
 * returned with whatever replacements were made before the failure.
 */
package org.jeecg.config.jimureport.aspect;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.shiro.SecurityUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.SysUserCacheInfo;
import org.jeecg.common.util.oConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class BigScreenAspect {

    private static final Logger log = LoggerFactory.getLogger(BigScreenAspect.class);

    @Autowired
    private ISysBaseAPI sysBaseApi;

    /**
     * 切面需要支持大屏SQL查询，在SQL中增加用户变量。
     * 例如：select * from user where username=#{id}
     *      把其中的#{id}替换成用户的id
     */
    @Around("execution(* org.jeecg.modules.jmreport.visual.service.IJmreportBigScreenDbService.getTableData(..))")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {

        Object[] args = joinPoint.getArgs();
        // Expects the second argument to be the SQL string; a non-String argument throws
        // ClassCastException before the target runs.
        String sql = (String)args[1];
        args[1] = convertSystemVariables(sql);
        // Proceeding with the changed array passes the rewritten SQL to the target instead of the
        // original.
        return joinPoint.proceed(args);
    }

    /**
     * 转换sql中的参数，用登录用户的属性覆盖
     * @param sql
     * @return
     */
    public String convertSystemVariables(String sql) {

        try {

            Set<String> varParams = getSqlParams(sql);
            // getSqlParams returns null for empty SQL, and isNotEmpty treats null and an empty set
            // alike, so SQL without placeholders is left unchanged and no user lookup happens.
            if(CollectionUtils.isNotEmpty(varParams)){
                SysUserCacheInfo userInfo = getUserInfo();
                log.info("origin sql: {}, system variables:{}", sql, varParams);
                for(String var:varParams){
                    // Doubling single quotes turns a value like O'Brien into O''Brien inside a
                    // quoted SQL literal.
                    String tempValue = getSystemData(var, userInfo).replace("'", "''");
                    // String.replace is literal, not regex, and replaces every occurrence of the
                    // placeholder at once.
                    sql = sql.replace("#{" + var + "}", tempValue);
                }
                log.info("replaced sql: {}", sql);
            }


        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return sql;
    }


    public SysUserCacheInfo getUserInfo(){
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if(sysUser==null){
            // With no principal this returns null, and getSystemData then receives null user info.
            return null;
        }

        return sysBaseApi.getCacheUser(sysUser.getUsername());

    }


    public static Set<String> getSqlParams(String sql) {
        if(oConvertUtils.isEmpty(sql)){
            return null;
        }
        Set<String> varParams = new HashSet<String>();
        // \w+ matches only letters, digits and underscore, so #{sys_user_code} yields
        // sys_user_code, but #{user.id} is not matched and stays in the SQL.
        String regex = "\\#\\{\\w+\\}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(sql);

        while (m.find()) {
            String var = m.group();
            // Taking the text between the braces into a HashSet collapses repeated placeholders to
            // one name.
            varParams.add(var.substring(var.indexOf("{") + 1,var.indexOf("}")));
        }
        return varParams;
    }

    public static String getSystemData(String var, SysUserCacheInfo userInfo){
        String value = JwtUtil.getUserSystemData(var, userInfo);
        // An unresolved name is substituted with itself, so #{foo} becomes foo.
        return  (value!=null?value:var);
    }
}
