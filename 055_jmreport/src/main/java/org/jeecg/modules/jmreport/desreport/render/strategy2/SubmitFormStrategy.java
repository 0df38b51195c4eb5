package org.jeecg.modules.jmreport.desreport.render.strategy2;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.springframework.stereotype.Component;

/**
 * Render strategy of a fill-in form report (a report with {@code submitForm} 1; 049's and 052's
 * {@code FormRenderStrategy} are other versions of it): its cells are laid out as the base strategy
 * lays them, its rows are not expanded by the data sets; the service picks it by its class name.
 */
@Component("submitFormStrategy")
public class SubmitFormStrategy extends BaseRenderStrategy {

    @Override
    public boolean supports(RenderInfo ri) {
        return isMatch(SubmitFormStrategy.class, ri);
    }

    /**
     * A form's rows are not expanded by the data sets: every row renders as a plain row.
     */
    @Override
    public JSONObject applyRowHandlers(RenderInfo ri, JSONObject rows, JSONObject currRow, Integer oldRow, Integer newRow, Boolean handlerDynamic) {
        return null;
    }
}
