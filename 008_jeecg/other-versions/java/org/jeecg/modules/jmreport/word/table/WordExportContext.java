/*
 * Holds the state that one Word export shares across its steps: the sheet's row, column and style
 * JSON, size defaults, merge ranges, layer data, per-column left offsets and the current row
 * index. Lombok generates the accessors and constructors and a builder. Builder-made instances
 * skip the field initializers, because none is marked @Builder.Default, so their lists and maps
 * start null and paperHeightOffset starts at 0 instead of 4.
 */
package org.jeecg.modules.jmreport.word.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jeecg.modules.jmreport.desreport.model.Background;
import org.jeecg.modules.jmreport.desreport.model.CellRange;
import org.jeecg.modules.jmreport.desreport.model.Layer;

/**
 * <p>
 * 导出word上下文，封装一次导出过程，导出过程中各个对象的数据
 * </p>
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class WordExportContext {

    /**
     * 行信息
     */
    private JSONObject rows;

    /**
     * 列信息
     */
    private JSONObject cols;

    /**
     * 样式
     */
    private JSONArray styles;

    /**
     * 显示配置
     */
    private JSONObject displayConfig;

    /**
     * 默认列宽
     */
    private int defaultColWidth;

    /**
     * 默认行高
     */
    private int defaultRowHeight;

    /**
     * 设备 px比率（像素）
     */
    private int dpi;

    /**
     * 合并项
     */
    private List<CellRange> mergesIndex = new ArrayList<>();

    /**
     * 整个表格的范围
     */
    private CellRange allRange;

    /**
     * 打印配置
     */
    private PrintConfig printConfig;

    /**
     * 上一个文本项的top
     */
    private int lastTop;

    /**
     * 图层信息
     */
    private Map<String, Layer> layerMap;

    /**
     * 记录单元格存放的位置距离左边距的值，key 列下标
     */
    private Map<Integer, Float> columnLeftMap = new HashMap<>(5);
    /**
     * 存放此次导出动态取数保存的值
     */
    private Map<String, String> layerData;

    /**
     * 虚拟单元格，key col_row value 值
     */
    private Map<String, Integer> virtualCellMap;

    /**
     * Keyed by string, each value a JSONObject; this class only stores it and exposes it through
     * the generated accessors.
     */
    private Map<String, JSONObject> fixedPrintHeadMap;

    private Map<String, JSONObject> fixedPrintTailMap;

    private List<String> fixedPrintFooterVirtual;

    /**
     * 列宽
     */
    private List<Integer> columnsWidth;

    /**
     * 页面合并的单元格
     */
    private Map<String, JSONObject> mergeCellMap = new HashMap<>(5);

    /**
     * 存放未跨行的合并项
     */
    private List<CellRange> nowTableMergesIndex = new ArrayList<>();

    /**
     * 存放跨行的合并项
     */
    private List<CellRange> beyondRowMergesIndex = new ArrayList<>();

    /**
     * 当前处理的行下标
     */
    private int nowRowIndex = 0;

    /**
     * 表背景
     */
    private Background background;

    /**
     * 页面高度偏移值
     */
    private int paperHeightOffset = 4;

    /**
     * 某个表不设置固定高度，用内容计算高度方式
     */
    private Boolean izHeightPaper;

    public void putColumnLeft(int column, float left) {
        // The map can be null when the context came from the builder or from a setter call with
        // null, so it is created here on first use.
        if (null == columnLeftMap) {
            columnLeftMap = new HashMap<>();
        }
        // A later call for the same column replaces the earlier value. For example,
        // putColumnLeft(2, 36.5f) followed by putColumnLeft(2, 40f) leaves 40f.
        columnLeftMap.put(column, left);
    }

}
