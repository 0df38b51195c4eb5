/*
 * Form variant of the base strategy: it matches on its own class, and its renderRow always returns
 * null, so buildRows never inserts sub-rows or shifts hidden rows.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONObject;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.springframework.stereotype.Component;

/**
 * @Description:  表单渲染策略
 */
@Slf4j
@Component("formRenderStrategy")
public class FormRenderStrategy extends BaseRenderStrategy {
    @Override
    public boolean supportsStrategy(RenderInfo renderInfo) {
        return isStrategyMatch(FormRenderStrategy.class, renderInfo);
    }

    @Override
    public JSONObject renderRow(RenderInfo info, JSONObject rowsJson, JSONObject rowContent, Integer row, Integer start, Boolean isNewRow) {
        return null;
    }
}
