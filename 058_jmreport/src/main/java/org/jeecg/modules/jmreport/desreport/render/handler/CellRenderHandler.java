package org.jeecg.modules.jmreport.desreport.render.handler;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;

/**
 * 单元格渲染处理
 */
public interface CellRenderHandler {
    /**
     * 判断当前行是否可以执行相关单元格处理
     *
     * @param renderInfo 当前自定义报表类型
     * @param row        工作表中的行对象
     * @return boolean
     */
    boolean accepts(RenderInfo renderInfo, JSONObject row);

    /**
     * 处理前的数据准备
     *
     * @param renderInfo 当前自定义报表类型
     * @param rows       单元格对象数组
     * @return 返回单元格对象数组
     */
    default JSONObject prepareRows(RenderInfo renderInfo, JSONObject rows) {
        return rows;
    }

    /**
     * 处理行数据
     *
     * @param renderInfo     当前自定义报表类型
     * @param rows           单元格数组
     * @param currentRowData 当前行数据
     * @param lastCellIndex  单元格的索引值
     * @return
     */
    default JSONObject handleRow(RenderInfo renderInfo, JSONObject rows, JSONObject currentRowData, Integer lastCellIndex) {
        return null;
    }

    /**
     * 处理单元格数据
     *
     * @param renderInfo 当前自定义报表类型
     * @param row        单元格具体值
     * @param rowData    单元格具体数据
     * @param rowIndex   总行数（包含转置）
     * @param rowKey     对应转置列数组下标
     * @return
     */
    JSONObject processRow(RenderInfo renderInfo, JSONObject row, JSONObject rowData, Integer rowIndex, Integer rowKey);

    /**
     * 单元格值渲染
     *
     * @param str       单元格值
     * @param rowIndex  总行数（包含转置）
     * @param rowKey    对应转置列数组下标
     * @param rowData   单元格rowData对象
     * @param dataCount 最大行数（不包含转置）
     * @return
     */
    String formatValue(String str, Integer rowIndex, String rowKey, JSONObject rowData, JSONObject dataCount);

    /**
     * 获取数据
     *
     * @param renderInfo 渲染配置信息
     * @param dbInfo     数据库扩展信息
     * @return Object
     */
    Object loadData(RenderInfo renderInfo, ReportDbInfo dbInfo);

    /**
     * 去除分组排序字段信息
     *
     * @param k 原字段名称
     * @return String
     */
    default String stripIndex(String k) {
        String itemK = RegexMatches.extractGroup(k, 1);
        if (OkConvertUtils.isNotEmpty(itemK)) {
            if (itemK.contains("_index")) {
                itemK = itemK.substring(0, itemK.indexOf("_index"));
            }
        }
        return itemK;
    }

    /**
     * 处理组合单元格数据
     *
     * @param renderInfo
     * @param rows
     * @param rowData
     * @param rowIndex
     * @return com.alibaba.fastjson.JSONObject
     */
    default JSONObject handleDynamicRow(RenderInfo renderInfo, JSONObject rows, JSONObject rowData, Integer rowIndex) {
        return rowData;
    }
}
