// Stands in for the feign-plus client library (top.crossoverjie.feign.plus), which no registry here serves;
// written from this project's callers, handing the HTTP work on to OpenFeign.
package top.crossoverjie.feign.plus.register;

import com.fasterxml.jackson.databind.ObjectMapper;

import feign.Feign;
import feign.FeignException;
import feign.MethodMetadata;
import feign.Request;
import feign.RequestTemplate;
import feign.Response;
import feign.Target;
import feign.Util;
import feign.optionals.OptionalDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.AnnotatedParameterProcessor;
import org.springframework.cloud.openfeign.annotation.PathVariableParameterProcessor;
import org.springframework.cloud.openfeign.annotation.RequestHeaderParameterProcessor;
import org.springframework.cloud.openfeign.annotation.RequestParamParameterProcessor;
import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.cloud.openfeign.support.SpringMvcContract;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.RequestMapping;

import top.crossoverjie.feign.plus.contract.SpringQueryMap;
import top.crossoverjie.feign.plus.decoder.FeignErrorDecoder;
import top.crossoverjie.feign.plus.log.DefaultLogInterceptor;

/**
 * Builds one {@link FeignPlusClient} interface on OpenFeign with Spring MVC annotations. The address
 * is read from the settings on each request; calls go through the {@link DefaultLogInterceptor}
 * bean and error replies through the {@link FeignErrorDecoder} bean, when there are such beans.
 */
public class FeignPlusClientFactoryBean implements FactoryBean<Object>, ApplicationContextAware {

    private final Class<?> type;
    private ApplicationContext context;

    public FeignPlusClientFactoryBean(Class<?> type) {
        this.type = type;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public Class<?> getObjectType() {
        return type;
    }

    @Override
    public Object getObject() {
        FeignPlusClient client = type.getAnnotation(FeignPlusClient.class);
        ObjectFactory<HttpMessageConverters> converters = () -> context.getBean(HttpMessageConverters.class);
        Object feign = Feign.builder()
                .contract(new ClassPathContract())
                .encoder(new SpringEncoder(converters))
                .decoder(new OptionalDecoder(new ResponseEntityDecoder(new SpringDecoder(converters))))
                .errorDecoder(this::decodeError)
                .target(new SettingsTarget<>(type, client, context.getEnvironment()));
        DefaultLogInterceptor log = context.getBeanProvider(DefaultLogInterceptor.class).getIfAvailable(DefaultLogInterceptor::new);
        ObjectMapper json = new ObjectMapper();
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(feign, args);
            }
            log.request(client.name(), method.getName(), args == null ? "" : json.writeValueAsString(args));
            try {
                Object result = method.invoke(feign, args);
                log.response(client.name(), method.getName(), result);
                return result;
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof FeignException) {
                    log.exception(client.name(), method.getName(), (FeignException) e.getCause());
                }
                throw e.getCause();
            }
        });
    }

    private Exception decodeError(String methodKey, Response response) {
        try {
            byte[] body = response.body() == null ? new byte[0] : Util.toByteArray(response.body().asInputStream());
            FeignException error = FeignException.errorStatus(methodKey, response.toBuilder().body(body).build());
            FeignErrorDecoder decoder = context.getBeanProvider(FeignErrorDecoder.class).getIfAvailable();
            return decoder == null ? error : decoder.decode(methodKey, new String(body, Util.UTF_8), error);
        } catch (java.io.IOException e) {
            return e;
        }
    }

    /** The server's address from {@code url} and {@code port}, resolved against the settings per request. */
    private static class SettingsTarget<T> implements Target<T> {
        private final Class<T> type;
        private final FeignPlusClient client;
        private final Environment env;

        @SuppressWarnings("unchecked")
        SettingsTarget(Class<?> type, FeignPlusClient client, Environment env) {
            this.type = (Class<T>) type;
            this.client = client;
            this.env = env;
        }

        @Override
        public Class<T> type() {
            return type;
        }

        @Override
        public String name() {
            return client.name();
        }

        @Override
        public String url() {
            String host = env.resolveRequiredPlaceholders(client.url());
            String port = env.resolveRequiredPlaceholders(client.port());
            String base = host.startsWith("http") ? host : "http://" + host;
            return port.isEmpty() ? base : base + ":" + port;
        }

        @Override
        public Request apply(RequestTemplate input) {
            input.target(url());
            return input.request();
        }
    }

    /** Spring MVC annotations, with the interface's own {@link RequestMapping} path before each method's. */
    private static class ClassPathContract extends SpringMvcContract {
        ClassPathContract() {
            super(Arrays.asList(new PathVariableParameterProcessor(), new RequestParamParameterProcessor(),
                    new RequestHeaderParameterProcessor(), new QueryMapProcessor()));
        }

        @Override
        protected void processAnnotationOnClass(MethodMetadata data, Class<?> clz) {
            RequestMapping mapping = AnnotatedElementUtils.findMergedAnnotation(clz, RequestMapping.class);
            if (mapping != null && mapping.value().length > 0) {
                data.template().uri(mapping.value()[0].replaceAll("/+$", ""));
            }
        }
    }

    /** A {@link SpringQueryMap} parameter's fields become the query string. */
    private static class QueryMapProcessor implements AnnotatedParameterProcessor {
        @Override
        public Class<SpringQueryMap> getAnnotationType() {
            return SpringQueryMap.class;
        }

        @Override
        public boolean processArgument(AnnotatedParameterContext context, java.lang.annotation.Annotation annotation, java.lang.reflect.Method method) {
            MethodMetadata data = context.getMethodMetadata();
            if (data.queryMapIndex() == null) {
                data.queryMapIndex(context.getParameterIndex());
            }
            return true;
        }
    }
}
