package org.jeecg.modules.online.desform.datafactory.source.base;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when the form data store named by the subclass ("sql", "mongo", "es") is the active one
 * ({@code jeecg.desform.data-factory.active}, "mongo" when unset).
 */
public abstract class DataFactoryCondition implements Condition {

    private final String name;

    protected DataFactoryCondition(String name) {
        this.name = name;
    }

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return name.equalsIgnoreCase(context.getEnvironment().getProperty("jeecg.desform.data-factory.active", "mongo"));
    }
}
