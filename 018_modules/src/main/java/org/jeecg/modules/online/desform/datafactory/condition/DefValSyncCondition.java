package org.jeecg.modules.online.desform.datafactory.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when the form data is kept in MongoDB ({@code jeecg.desform.data-factory.active=mongo}, the default).
 */
public class DefValSyncCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return "mongo".equalsIgnoreCase(context.getEnvironment().getProperty("jeecg.desform.data-factory.active", "mongo"));
    }
}
