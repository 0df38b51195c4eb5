package org.jeecg.modules.jmreport.desreport.render.strategy2;

import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.springframework.stereotype.Component;

/**
 * Render strategy of a fill-in form report (a report with {@code submitForm} 1): its cells are laid
 * out as the base strategy lays them; the service picks it by its class name.
 */
@Component("submitFormStrategy")
public class SubmitFormStrategy extends BaseRenderStrategy {

    @Override
    public boolean supports(RenderInfo ri) {
        return isMatch(SubmitFormStrategy.class, ri);
    }
}
