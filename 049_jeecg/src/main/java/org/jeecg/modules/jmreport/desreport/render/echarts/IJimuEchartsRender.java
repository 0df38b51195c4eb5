/*
 * Declares a single chart render call that turns the given parameters into a string, which may be
 * null.
 */
package org.jeecg.modules.jmreport.desreport.render.echarts;

import javax.annotation.Nullable;

import org.jeecg.modules.jmreport.desreport.render.echarts.model.JimuEchartsRenderParams;

public interface IJimuEchartsRender {

    /**
     * echarts渲染接口
     */
    @Nullable
    String render(JimuEchartsRenderParams renderParams);

}
