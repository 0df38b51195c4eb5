package org.jeecg.modules.jmreport.desreport.render.handler;

import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;

/**
 * Report-level strategy: support decides from the whole RenderInfo whether this handler applies,
 * unlike the cell and row handlers that test one cell or row.
 */
public interface BaseRenderHandler {
    /**
     * 解析数据列表，判断是否符合规则
     *
     * @param renderInfo 渲染信息
     * @return true:命中当前渲染策略，false:未命中
     */
    boolean support(RenderInfo renderInfo);

    /**
     * 对模板进行处理
     *
     * @param request 渲染信息
     */
    void beforeRender(RenderInfo request);

    /**
     * 渲染表格数据
     *
     * @param renderInfo 渲染信息
     * @return 渲染后的表格数据
     */
    Result<JimuReport> render(RenderInfo renderInfo);
}
