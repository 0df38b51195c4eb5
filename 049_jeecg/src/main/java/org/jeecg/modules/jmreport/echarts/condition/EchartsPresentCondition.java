/*
 * Spring condition that matches only when the class top.magicpotato.EchartsUtil can be loaded, so
 * beans guarded by it are registered only when that library is on the classpath.
 */
package org.jeecg.modules.jmreport.echarts.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class EchartsPresentCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        try {
            Class.forName("top.magicpotato.EchartsUtil");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
