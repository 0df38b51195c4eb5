package org.jeecg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

/**
 * Names beans as Spring does (callers look some up by those names), except that a second class
 * with the same name, another part's class of the same simple name, is named by its full class name.
 */
public class UniqueBeanNameGenerator extends AnnotationBeanNameGenerator {

    private final Map<String, String> classOfName = new ConcurrentHashMap<>();

    @Override
    public String generateBeanName(BeanDefinition definition, BeanDefinitionRegistry registry) {
        String name = super.generateBeanName(definition, registry);
        String className = definition.getBeanClassName();
        String first = classOfName.putIfAbsent(name, String.valueOf(className));
        return first == null || first.equals(className) ? name : className;
    }
}
