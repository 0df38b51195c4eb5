/*
 * Strategy for rendering a report: support lets a caller pick an implementation for a given
 * RenderInfo, beforeRender is a preparation step, and render returns the report wrapped in a
 * Result.
 */
package org.jeecg.modules.jmreport.desreport.render.handler;

import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;

public interface RenderHandler {

    /**
     * 是否支持渲染
     */
    boolean support(RenderInfo renderInfo);

    /**
     * 渲染内容
     */
    Result<JimuReport> render(RenderInfo renderInfo);

    /**
     * 渲染前置处理
     */
    void beforeRender(RenderInfo render);
}
