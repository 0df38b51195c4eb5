package org.jeecg.modules.jmreport.desreport.render.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.jeecg.modules.jmreport.desreport.model.RenderInfo;

/**
 * 行渲染处理
 */
public interface RowRenderHandler {

    /**
     * 当前行是否可以执行相关处理
     *
     * @param reportMeta 当前自定义报表类型
     * @param row        工作表中的行对象
     * @return boolean
     */
    boolean accepts(JSONObject reportMeta, String row);

    /**
     * 行渲染
     *
     * @param renderInfo    渲染配置信息
     * @param row           渲染单元格生产的JSONObject对象
     * @param transferIndex 分组转置索引值
     */
    void render(RenderInfo renderInfo, JSONObject row, String transferIndex);

    /**
     * 收集分组信息
     * @param renderInfo 渲染配置信息
     * @param row 当前行对象
     * @param rowKey 行号
     * @param cells 最终输出json数据
     * @param nextRow 下一行对象
     * @param transferIndex 分组转置索引值
     * @param text 当前单元格文本
     */
    default Map collectGroups(RenderInfo renderInfo, JSONObject row, Integer rowKey, JSONObject cells, JSONObject nextRow, String transferIndex, String text, Map groupData) {
        return null;
    }
}
