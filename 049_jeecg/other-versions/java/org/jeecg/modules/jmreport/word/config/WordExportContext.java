/*
 * Holds the shared, mutable state for one Word export of a report sheet. It carries the sheet's
 * JSON rows, columns, styles and display config, along with default sizes, dpi and page settings.
 * It also tracks merge ranges, layers, fixed head and tail rows, column widths and the running row
 * index, which callers read and update as they lay out the document. Lombok generates the
 * accessors, the builder and both constructors. The one hand-written method records where each
 * column starts horizontally.
 */
package org.jeecg.modules.jmreport.word.config;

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

import org.jeecg.modules.jmreport.desreport.pdf.Background;
import org.jeecg.modules.jmreport.desreport.pdf.CellRange;
import org.jeecg.modules.jmreport.desreport.pdf.Layer;

/**
 * 导出WORD上下文对象
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WordExportContext {
    /**
     * Row - 表格行数据
     */
    private JSONObject rows;

    /**
     * Col - 列信息数据
     */
    private JSONObject cols;

    /**
     * Style - 样式信息
     */
    private JSONArray styles;

    /**
     * Config - 展示配置参数
     */
    private JSONObject displayConfig;

    /**
     * DefaultColWidth 默认列宽度
     */
    private int defaultColWidth;

    /**
     * DefaultRowHeight 默认行高度
     */
    private int defaultRowHeight;

    /**
     * Dpi
     */
    private int dpi;

    /**
     * mergesIndex - 合并单元格索引
     */
    private List<CellRange> mergesIndex = new ArrayList<>();

    /**
     * allRange - 整体单元格范围
     */
    private CellRange allRange;

    /**
     * printConfig - 页面配置
     */
    private WordPrintConfig printConfig;

    /**
     * 真实的每一页最大页面高度
     */
    private int lastTop;

    /**
     * layerMap - layer数据
     */
    private Map<String, Layer> layerMap;

    /**
     * columnLeft - 列左定位对象
     */
    private Map<Integer, Float> columnLeftMap = new HashMap<>(5);

    /**
     * layer数据对象
     */
    private Map<String, String> layerData;

    /**
     * 虚拟单元格对象
     */
    private Map<String, Integer> virtualCellMap;

    /**
     * 头部固定打印的对象
     */
    private Map<String, JSONObject> fixedPrintHeadMap;

    /**
     * 尾部固定打印的对象
     */
    private Map<String, JSONObject> fixedPrintTailMap;

    /**
     * 固定打印的尾部虚拟合并单元格坐标值
     */
    private List<String> fixedPrintFooterVirtual;

    /**
     * 列宽度集合
     */
    private List<Integer> columnsWidth;

    /**
     * 合并单元格对象
     */
    private Map<String, JSONObject> mergeCellMap = new HashMap<>(5);

    /**
     * 当前表格的所有合并坐标集合
     */
    private List<CellRange> nowTableMergesIndex = new ArrayList<>();

    /**
     * 表格开始位置单元格值超过合并单元格
     */
    private List<CellRange> beyondRowMergesIndex = new ArrayList<>();

    /**
     * 当前行索引
     */
    private int nowRowIndex = 0;

    /**
     * 设置背景色背景图片之类的
     */
    private Background background;

    /**
     * 纸张高度偏移量
     */
    private int paperHeightOffset = 4;

    /**
     * 是否打印全高
     */
    private Boolean izHeightPaper;

    private JSONObject queryParam;

    /**
     * Records the left offset of a column, keyed by column index, in columnLeftMap. A later call
     * for the same column replaces the earlier value, because a HashMap keeps only one entry per
     * key.
     */
    public void putColumnLeft(int column,float left){
        // The map can be null here. Lombok's builder ignores field initializers that lack
        // @Builder.Default, and the generated setter also accepts null. The map is therefore
        // created on first use so that callers never have to check it.
        if(null==columnLeftMap){
            columnLeftMap = new HashMap<>();
        }
        columnLeftMap.put(column,left);
    }
}
