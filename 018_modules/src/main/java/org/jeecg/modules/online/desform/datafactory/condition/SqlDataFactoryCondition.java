package org.jeecg.modules.online.desform.datafactory.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when the form data is kept in the SQL tables ({@code jeecg.desform.data-factory.active=sql}).
 */
public class SqlDataFactoryCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return "sql".equalsIgnoreCase(context.getEnvironment().getProperty("jeecg.desform.data-factory.active", "mongo"));
    }
}
