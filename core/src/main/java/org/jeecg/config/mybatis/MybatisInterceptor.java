package org.jeecg.config.mybatis;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.springframework.stereotype.Component;

/**
 * Fills a record's createBy, createTime and sysOrgCode when it is added, where the caller has left
 * them empty, and sets its updateBy and updateTime when it is edited, from the logged-in user and the
 * clock (every entity that has those fields, whether its mapper is MyBatis-Plus' or its own).
 */
@Component
@Intercepts(@Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}))
public class MybatisInterceptor implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        SqlCommandType type = ((MappedStatement) invocation.getArgs()[0]).getSqlCommandType();
        Object record = invocation.getArgs()[1];
        if (record instanceof Map) {
            // MyBatis-Plus' updateById and update(entity, wrapper) hand the entity in as "et"
            record = ((Map<?, ?>) record).containsKey("et") ? ((Map<?, ?>) record).get("et") : null;
        }
        if (record != null && !(record instanceof Map) && (type == SqlCommandType.INSERT || type == SqlCommandType.UPDATE)) {
            MetaObject fields = SystemMetaObject.forObject(record);
            LoginUser user = loginUser();
            String prefix = type == SqlCommandType.INSERT ? "create" : "update";
            fill(fields, prefix + "By", user == null ? null : user.getUsername());
            fill(fields, prefix + "Time", new Date());
            if (type == SqlCommandType.INSERT) {
                fill(fields, "sysOrgCode", user == null ? null : user.getOrgCode());
            }
        }
        return invocation.proceed();
    }

    private static void fill(MetaObject fields, String name, Object value) {
        if (value == null || !fields.hasSetter(name) || !fields.hasGetter(name) || fields.getValue(name) != null && !name.startsWith("update")) {
            return;
        }
        Class<?> type = fields.getSetterType(name);
        if (type == String.class) {
            fields.setValue(name, value instanceof Date ? DateUtils.now() : value);
        } else if (type.isInstance(value)) {
            fields.setValue(name, value);
        } else if (type == LocalDateTime.class) {
            fields.setValue(name, LocalDateTime.now());
        }
    }

    private static LoginUser loginUser() {
        try {
            Object principal = SecurityUtils.getSubject().getPrincipal();
            return principal instanceof LoginUser ? (LoginUser) principal : null;
        } catch (RuntimeException noSubject) {
            return null;
        }
    }
}
