/*
 * Registers a Spring bean named formRenderStrategy whose supports check hands this class and the
 * render info to the base class's matches method, while its row rendering returns null instead of
 * a rows object, leaving the rows unchanged.
 */
package org.jeecg.modules.jmreport.desreport.render.loop.strategy;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description: 表单渲染策略
 */
@Component(value = "formRenderStrategy")
public class FormRenderStrategy extends BaseRenderStrategy {
    private static final Logger log = LoggerFactory.getLogger(FormRenderStrategy.class);

    @Override
    public boolean supports(RenderInfo renderInfo) {
        return matches(FormRenderStrategy.class, renderInfo);
    }

    @Override
    public JSONObject renderRows(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow,
                                 Integer rowIndex, Integer dynamicRowEndIndex, Boolean firstRender) {
        return null;
    }

}
