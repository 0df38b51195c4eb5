// Stand-in for the outside library org.jeecgframework.minidao, written from this project's callers only.
package org.jeecgframework.minidao.spring;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import org.jeecgframework.minidao.annotation.Arguments;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.annotation.id.TableId;
import org.jeecgframework.minidao.aspect.EmptyInterceptor;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SimpleFormat;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.namedparam.AbstractSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.StreamUtils;

/**
 * Runs a DAO method. Its SQL is the method's {@link Sql} text or, without one, the classpath file
 * {@code <dao package as path>/sql/<DaoName>_<methodName>.sql}. The SQL is a FreeMarker template over
 * the method's named arguments ({@link Param}, {@link Arguments} or the parameter names) and
 * {@code DaoFormat}; {@code :name} and {@code :name.property} in the rendered text are bound as JDBC
 * parameters on the program's DataSource. Queries map rows to the return type or {@link ResultType}
 * (entity by column name to camelCase property, Map, single value); a {@link MiniDaoPage} result is
 * one page by the arguments {@code page} and {@code rows}. Before an INSERT or UPDATE each entity
 * argument passes the {@link EmptyInterceptor} beans, and an INSERT fills its empty {@link TableId}.
 */
public class MiniDaoHandler implements InvocationHandler {

    private static final Configuration FREEMARKER = new Configuration(Configuration.VERSION_2_3_32);

    static {
        FREEMARKER.setNumberFormat("computer");
        FREEMARKER.setBooleanFormat("c");
    }

    private final Class<?> dao;
    private final ListableBeanFactory beanFactory;
    private final Map<Method, Template> templates = new ConcurrentHashMap<>();
    private volatile NamedParameterJdbcTemplate jdbc;

    private MiniDaoHandler(Class<?> dao, ListableBeanFactory beanFactory) {
        this.dao = dao;
        this.beanFactory = beanFactory;
    }

    static Object proxy(Class<?> dao, ListableBeanFactory beanFactory) {
        return Proxy.newProxyInstance(dao.getClassLoader(), new Class<?>[]{dao}, new MiniDaoHandler(dao, beanFactory));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return dao.getName() + " (SQL proxy)";
            }
        }
        Map<String, Object> params = arguments(method, args);
        // the entities are filled first (their verb read from a first rendering), then the SQL is rendered over them
        prepareEntities(render(method, params).split("[\\s(]", 2)[0].toLowerCase(), params);
        return execute(method, render(method, params), params);
    }

    private String render(Method method, Map<String, Object> params) {
        Map<String, Object> model = new HashMap<>(params);
        model.put("DaoFormat", new BoundFormat(params));
        StringWriter sql = new StringWriter();
        try {
            templates.computeIfAbsent(method, this::template).process(model, sql);
        } catch (TemplateException | IOException e) {
            throw new IllegalArgumentException("SQL template of " + dao.getName() + "." + method.getName() + ": " + e.getMessage(), e);
        }
        return sql.toString().trim();
    }

    private static Map<String, Object> arguments(Method method, Object[] args) {
        Map<String, Object> params = new HashMap<>();
        Arguments names = method.getAnnotation(Arguments.class);
        java.lang.reflect.Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            Param param = parameters[i].getAnnotation(Param.class);
            String name = param != null ? param.value()
                    : names != null && i < names.value().length ? names.value()[i] : parameters[i].getName();
            params.put(name, args[i]);
        }
        return params;
    }

    private Template template(Method method) {
        String name = dao.getSimpleName() + "_" + method.getName() + ".sql";
        try {
            Sql sql = method.getAnnotation(Sql.class);
            if (sql != null) {
                return new Template(name, sql.value(), FREEMARKER);
            }
            ClassPathResource file = new ClassPathResource(dao.getPackage().getName().replace('.', '/') + "/sql/" + name);
            if (!file.exists()) {
                throw new IllegalStateException("No SQL for " + dao.getName() + "." + method.getName()
                        + ": neither @Sql nor classpath:" + file.getPath());
            }
            return new Template(name, StreamUtils.copyToString(file.getInputStream(), StandardCharsets.UTF_8), FREEMARKER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object execute(Method method, String sql, Map<String, Object> params) {
        String verb = sql.split("[\\s(]", 2)[0].toLowerCase();
        Parameters source = new Parameters(params);
        Class<?> returnType = method.getReturnType();
        if (!verb.matches("select|with|show|desc|describe|explain|")) {
            int count = jdbc().update(sql, source);
            return returnType == void.class ? null : returnType == boolean.class || returnType == Boolean.class
                    ? (Object) (count > 0) : returnType == long.class || returnType == Long.class ? (Object) (long) count : count;
        }
        Class<?> rowType = rowType(method);
        if (returnType == MiniDaoPage.class) {
            return page(sql, source, params, rowType);
        }
        if (Collection.class.isAssignableFrom(returnType)) {
            return jdbc().query(sql, source, rowMapper(rowType));
        }
        List<?> rows = jdbc().query(sql, source, rowMapper(returnType));
        Object first = rows.isEmpty() ? null : rows.get(0);
        return first == null && returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : first;
    }

    private MiniDaoPage<Object> page(String sql, Parameters source, Map<String, Object> params, Class<?> rowType) {
        MiniDaoPage<Object> page = new MiniDaoPage<>();
        if (!params.containsKey("page") && !params.containsKey("rows")) {
            page.setResults(jdbc().query(sql, source, rowMapper(rowType)));
            page.setPage(1);
            page.setRows(page.getResults().size());
            page.setTotal(page.getRows());
            page.setPages(1);
            return page;
        }
        int number = params.get("page") == null ? 1 : Math.max(((Number) params.get("page")).intValue(), 1);
        int rows = params.get("rows") == null ? 10 : ((Number) params.get("rows")).intValue();
        Integer total = jdbc().queryForObject("SELECT COUNT(1) FROM (" + sql + ") count_", source, Integer.class);
        String url = jdbc().getJdbcTemplate().execute((ConnectionCallback<String>) c -> c.getMetaData().getURL());
        page.setPage(number);
        page.setRows(rows);
        page.setTotal(total == null ? 0 : total);
        page.setPages(rows > 0 ? (page.getTotal() + rows - 1) / rows : 0);
        page.setResults(jdbc().query(MiniDaoUtil.createPageSql(url, sql, number, rows), source, rowMapper(rowType)));
        return page;
    }

    /** The row type of a list or page: {@link ResultType}, else the return type's type argument. */
    private static Class<?> rowType(Method method) {
        ResultType resultType = method.getAnnotation(ResultType.class);
        if (resultType != null) {
            return resultType.value();
        }
        Type type = method.getGenericReturnType();
        if (type instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (argument instanceof ParameterizedType) {
                argument = ((ParameterizedType) argument).getRawType();
            }
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
        }
        return Map.class;
    }

    @SuppressWarnings("unchecked")
    private static RowMapper<Object> rowMapper(Class<?> type) {
        if (Map.class.isAssignableFrom(type) || type == Object.class) {
            return (RowMapper<Object>) (RowMapper<?>) new ColumnMapRowMapper();
        }
        if (BeanUtils.isSimpleValueType(type)) {
            return new SingleColumnRowMapper<>((Class<Object>) type);
        }
        BeanPropertyRowMapper<Object> mapper = new BeanPropertyRowMapper<>((Class<Object>) type);
        mapper.setPrimitivesDefaultedForNullValue(true);
        return mapper;
    }

    /** Entity arguments of an INSERT or UPDATE pass the interceptors; an INSERT fills an empty key. */
    private void prepareEntities(String verb, Map<String, Object> params) {
        if (!verb.equals("insert") && !verb.equals("update")) {
            return;
        }
        Collection<EmptyInterceptor> interceptors = beanFactory.getBeansOfType(EmptyInterceptor.class).values();
        for (Object entity : params.values()) {
            if (entity == null || entity.getClass().getName().startsWith("java.") || entity instanceof Map
                    || entity instanceof Collection || entity.getClass().isArray() || entity.getClass().isEnum()) {
                continue;
            }
            Field[] fields = entity.getClass().getDeclaredFields();
            for (EmptyInterceptor interceptor : interceptors) {
                if (verb.equals("insert")) {
                    interceptor.onInsert(fields, entity);
                } else {
                    interceptor.onUpdate(fields, entity);
                }
            }
            if (verb.equals("insert")) {
                fillKey(entity, fields);
            }
        }
    }

    private static void fillKey(Object entity, Field[] fields) {
        for (Field field : fields) {
            if (field.isAnnotationPresent(TableId.class)) {
                BeanWrapperImpl bean = new BeanWrapperImpl(entity);
                if (bean.getPropertyValue(field.getName()) == null) {
                    Long id = SnowflakeIdWorker.generateId();
                    bean.setPropertyValue(field.getName(), field.getType() == String.class ? id.toString() : id);
                }
            }
        }
    }

    private NamedParameterJdbcTemplate jdbc() {
        if (jdbc == null) {
            jdbc = new NamedParameterJdbcTemplate(beanFactory.getBean(DataSource.class));
        }
        return jdbc;
    }

    /** Values of {@code :name} and {@code :name.property.property} (Map keys or bean properties). */
    private static class Parameters extends AbstractSqlParameterSource {

        private final Map<String, Object> params;

        Parameters(Map<String, Object> params) {
            this.params = params;
        }

        @Override
        public boolean hasValue(String name) {
            return params.containsKey(name.split("\\.")[0]);
        }

        @Override
        public Object getValue(String name) {
            if (!hasValue(name)) {
                throw new IllegalArgumentException("No value for :" + name);
            }
            String[] path = name.split("\\.");
            Object value = params.get(path[0]);
            for (int i = 1; i < path.length && value != null; i++) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(path[i]) : new BeanWrapperImpl(value).getPropertyValue(path[i]);
            }
            return value;
        }
    }

    /** {@code DaoFormat} of a DAO's SQL: {@code getInStrs} binds each value as a parameter. */
    public static class BoundFormat extends SimpleFormat {

        private final Map<String, Object> params;

        BoundFormat(Map<String, Object> params) {
            this.params = params;
        }

        /**
         * Unlike the library's SimpleFormat, which writes the values into the SQL text as quoted
         * literals, this binds each value as its own parameter. For example, with two entries
         * already in params, the values [a, b] are added as in_2 and in_3, and the method returns
         * :in_2,:in_3. No values give NULL.
         */
        @Override
        public String getInStrs(Object values) {
            StringBuilder names = new StringBuilder();
            for (Object value : asList(values)) {
                String name = "in_" + params.size();
                params.put(name, value);
                names.append(names.length() > 0 ? "," : "").append(':').append(name);
            }
            return names.length() > 0 ? names.toString() : "NULL";
        }
    }
}
