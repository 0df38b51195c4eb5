/*
 * Carries the mutable state shared while one report sheet is laid out for Word export: the sheet's
 * row, column and style JSON, default sizes and dpi, merged-cell ranges, fixed header and footer
 * content, column widths and left offsets, and the current row index. Apart from Lombok accessors
 * and setColumnLeft it has no logic, so callers fill and read its fields in the order their layout
 * pass needs.
 */
package org.jeecg.modules.jmreport.print.config;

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
import org.jeecg.modules.jmreport.desreport.pdf.Layer;
import org.jeecg.modules.jmreport.desreport.pdf.Range;

/**
 * Lombok generates getters, setters, a builder and both constructors; the no-args constructor
 * applies the field initializers below.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class WordExportContext {

    //行
    private JSONObject rows;

    //列
    private JSONObject cols;

    private JSONArray styles;

    private JSONObject displayConfig;

    //默认列宽
    private int defaultColWidth;

    //默认行高
    private int defaultRowHeight;

    //dpi
    private int dpi;

    //合并单元格
    private List<Range> mergesIndex = new ArrayList<>();

    private Range allRange;

    //打印配置
    private WordPrintConfig printConfig;

    private int lastTop;

    private Map<String, Layer> layerMap;

    /**
     * Maps a column index to that column's left offset, filled through setColumnLeft.
     */
    private Map<Integer, Float> columnLeftMap = new HashMap<>(5);

    private Map<String, String> layerData;

    //虚拟单元格
    private Map<String, Integer> virtualCellMap;

    //固定区域表头
    private Map<String, JSONObject> fixedPrintHeadMap;

    //固定页尾固定表格
    private Map<String, JSONObject> fixedPrintTailMap;

    //固定页尾悬浮内容
    private List<String> fixedPrintFooterVirtual;

    //列宽
    private List<Integer> columnsWidth;

    //合并表格
    private Map<String, JSONObject> mergeCellMap = new HashMap<>(5);

    //当前表格合并单元格
    private List<Range> nowTableMergesIndex = new ArrayList<>();

    private List<Range> beyondRowMergesIndex = new ArrayList<>();

    //当前行index
    private int nowRowIndex = 0;

    private Background background;

    //页面总高度偏移量
    private int paperHeightOffset = 4;

    //纸张是否自定义高度
    private Boolean izHeightPaper;

    //参数
    private JSONObject queryParam;

    /** Whether the table gets default borders (the layout builder sets it). */
    private boolean withBorder;

    /**
     * Stores the left offset for column index current, replacing any earlier value for the same
     * index.
     */
    public void setColumnLeft(int current, float value) {
        // The map is null when the builder skipped the initializer or setColumnLeftMap(null) was
        // called, so it is created on first use.
        if (null == columnLeftMap) {
            columnLeftMap = new HashMap<>();
        }

        columnLeftMap.put(current, value);
    }

}
