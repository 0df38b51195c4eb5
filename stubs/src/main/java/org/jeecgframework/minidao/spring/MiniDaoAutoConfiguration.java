// Stand-in for the outside library org.jeecgframework.minidao, written from this project's callers only.
package org.jeecgframework.minidao.spring;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jeecgframework.minidao.annotation.Arguments;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.MergedAnnotation;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.stereotype.Repository;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Makes every DAO interface of the program a bean: an interface annotated {@link Repository} or
 * standing in a {@code dao} package, whose methods carry {@link Sql}, {@link ResultType},
 * {@link Arguments} or {@link Param}, under the packages the application scans. Each bean is a
 * JDK proxy that runs the methods' SQL ({@link MiniDaoHandler}).
 */
@AutoConfiguration
@Import(MiniDaoAutoConfiguration.Registrar.class)
public class MiniDaoAutoConfiguration {

    static class Registrar implements ImportBeanDefinitionRegistrar, BeanFactoryAware, EnvironmentAware {

        private ListableBeanFactory beanFactory;
        private Environment environment;

        @Override
        public void setBeanFactory(BeanFactory beanFactory) {
            this.beanFactory = (ListableBeanFactory) beanFactory;
        }

        @Override
        public void setEnvironment(Environment environment) {
            this.environment = environment;
        }

        @Override
        public void registerBeanDefinitions(AnnotationMetadata importing, BeanDefinitionRegistry registry) {
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false, environment) {
                @Override
                protected boolean isCandidateComponent(AnnotatedBeanDefinition definition) {
                    AnnotationMetadata metadata = definition.getMetadata();
                    return metadata.isInterface() && (metadata.hasAnnotation(Repository.class.getName())
                            || metadata.getClassName().contains(".dao."));
                }
            };
            scanner.addIncludeFilter((reader, factory) -> reader.getClassMetadata().isInterface());
            for (String basePackage : basePackages(registry)) {
                for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
                    Class<?> dao = ClassUtils.resolveClassName(candidate.getBeanClassName(), getClass().getClassLoader());
                    if (isDao(dao)) {
                        register(dao, registry);
                    }
                }
            }
        }

        /** The packages of the application's component scan (the start class's own by default). */
        private Set<String> basePackages(BeanDefinitionRegistry registry) {
            Set<String> packages = new LinkedHashSet<>();
            for (String name : registry.getBeanDefinitionNames()) {
                BeanDefinition definition = registry.getBeanDefinition(name);
                if (definition instanceof AnnotatedBeanDefinition) {
                    AnnotationMetadata metadata = ((AnnotatedBeanDefinition) definition).getMetadata();
                    MergedAnnotation<SpringBootApplication> app = metadata.getAnnotations().get(SpringBootApplication.class);
                    if (app.isPresent()) {
                        packages.addAll(Arrays.asList(app.getStringArray("scanBasePackages")));
                    }
                }
            }
            if (packages.isEmpty()) {
                packages.addAll(AutoConfigurationPackages.get(beanFactory));
            }
            return packages;
        }

        private static boolean isDao(Class<?> type) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Sql.class) || method.isAnnotationPresent(ResultType.class)
                        || method.isAnnotationPresent(Arguments.class)) {
                    return true;
                }
                for (Parameter parameter : method.getParameters()) {
                    if (parameter.isAnnotationPresent(Param.class)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void register(Class<?> dao, BeanDefinitionRegistry registry) {
            Repository repository = dao.getAnnotation(Repository.class);
            String name = repository != null && StringUtils.hasText(repository.value()) ? repository.value()
                    : Introspector.decapitalize(dao.getSimpleName());
            if (registry.containsBeanDefinition(name)) {
                name = dao.getName();
            }
            registry.registerBeanDefinition(name, new RootBeanDefinition((Class) dao,
                    () -> MiniDaoHandler.proxy(dao, beanFactory)));
        }
    }
}
