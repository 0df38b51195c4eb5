/*
 * Holds the state passed around while a report sheet is laid out for Word export: the sheet's row,
 * column and style JSON, default cell sizes and dpi, merge ranges, print settings, generated
 * layers, and fixed header and footer data. Lombok generates the accessors, an all-arguments
 * constructor, a no-argument constructor and a builder. The one hand-written method fills the
 * column left-offset map.
 */
package org.jeecg.modules.jmreport.print.page;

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
 * The no-argument constructor applies the field initializers below, but the builder does not, so
 * lists and maps in a builder-made instance start as null.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WordExportContext {

    private JSONObject rows;
    private JSONObject cols;
    private JSONArray  styles;
    private JSONObject displayConfig;
    private int        defaultColWidth;
    private int        defaultRowHeight;
    private int        dpi;
    private List<Range>            mergesIndex = new ArrayList<>();
    /**
     * 最大区域
     */
    private Range              allRange;
    /**
     * 打印设置
     */
    private PageConfig         printConfig;
    /**
     * top
     */
    private int                lastTop;
    /**
     * 生成的layer
     */
    private Map<String, Layer> layerMap;
    /**
     * 单元格left值
     */
    private Map<Integer, Float> columnLeftMap = new HashMap<>(5);
    /**
     * layer 数据
     */
    private Map<String, String>         layerData;
    /**
     * 虚拟合并单元格
     */
    private Map<String, Integer>        virtualCellMap;
    /**
     * 固定打印 头部数据
     */
    private Map<String, JSONObject>     fixedPrintHeadMap;
    /**
     * 固定打印 尾部数据
     */
    private Map<String, JSONObject>     fixedPrintTailMap;
    /**
     * 固定打印 尾部虚拟单元格
     */
    private List<String>                fixedPrintFooterVirtual;

    /**
     * 列宽
     */
    private List<Integer> columnsWidth;

    /**
     * 合并单元格
     */
    private Map<String, JSONObject> mergeCellMap = new HashMap<>(5);

    /**
     * 当前表格合并单元格
     */
    private List<Range> nowTableMergesIndex = new ArrayList<>();

    /**
     * 超过区域的行合并单元格
     */
    private List<Range> beyondRowMergesIndex = new ArrayList<>();

    /**
     * 当前行数
     */
    private int nowRowIndex = 0;

    /**
     * 背景
     */
    private Background background;

    /**
     * 纸张高度偏差
     */
    private int paperHeightOffset = 4;

    /**
     * 是否是自定义高度纸张
     */
    private Boolean izHeightPaper;

    //打印参数
    private JSONObject queryParam;

    /**
     * Stores the left position for a column index; a second call with the same index replaces the
     * earlier value.
     */
    public void putColumnLeft(int col, float width) {
        // Recreates the map when it is null, as in a builder-made instance or after
        // setColumnLeftMap(null).
        if (null == columnLeftMap){
            columnLeftMap = new HashMap<>();
        }
        columnLeftMap.put(col, width);
    }
}
