package org.jeecg.modules.online.desform.render;

import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.AbstractRenderPolicy;
import com.deepoove.poi.policy.RenderPolicy;
import com.deepoove.poi.render.RenderContext;
import com.deepoove.poi.template.ElementTemplate;
import com.deepoove.poi.template.run.RunTemplate;
import com.deepoove.poi.util.TableTools;

import java.util.Collection;
import java.util.List;

import lombok.Generated;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;

/**
 * 集合渲染为表格的渲染策略
 */
public abstract class AbstractTableRenderPolicy<T> extends AbstractRenderPolicy<T> {

    @Generated
    public String getEmptyMsg() {
        return emptyMsg;
    }

    @Generated
    public void setEmptyMsg(final String emptyMsg) {
        this.emptyMsg = emptyMsg;
    }

    @Generated
    public Configure getConfigure() {
        return configure;
    }

    @Generated
    public void setConfigure(final Configure configure) {
        this.configure = configure;
    }

    private static final boolean ENABLED = true;
    private static final EmptyTipRenderPolicy EMPTY_POLICY = new EmptyTipRenderPolicy();

    private String emptyMsg = "暂无数据";

    private Configure configure;



    protected void beforeRender(RenderContext<T> context) {
        XWPFRun run = context.getRun();
        boolean insideTable = TableTools.isInsideTable(run);
        if (!insideTable) {
            throw new JeecgBootBizTipException("标签 " + context.getTagSource() + " 必须在表格内部使用，请检查模板");
        }
    }

    /**
     * 收集数据，返回集合
     */
    protected abstract Collection<?> collectData(RenderContext<?> context);

    @Override
    public void doRender(RenderContext<T> context) {
        Collection<?> dataRows = collectData(context);
        if (CollectionUtils.isNotEmpty(dataRows)) {
            TableRenderPolicy policy = new TableRenderPolicy(ENABLED);
            policy.setConfigure(getConfigure());
            policy.render(context.getEleTemplate(), dataRows, context.getTemplate());
        } else {
            EMPTY_POLICY.render(context.getEleTemplate(), emptyMsg, context.getTemplate());
        }
    }

    /**
     * 数据为空的时候要渲染的消息
     */
    private static class EmptyTipRenderPolicy implements RenderPolicy {

        @Override
        public void render(ElementTemplate eleTemplate, Object data, XWPFTemplate template) {
            // 要渲染的消息文本
            String tipMessage = data.toString();
            // 找到当前单元格
            RunTemplate runTemplate = (RunTemplate) eleTemplate;
            XWPFRun run = runTemplate.getRun();
            // 清空占位符文字
            run.setText("", 0);
            XWPFTableCell tagCell = (XWPFTableCell) ((XWPFParagraph) run.getParent()).getBody();
            // 得到完整的表格和当前单元格所在占位行
            XWPFTable table = tagCell.getTableRow().getTable();
            int templateRowIndex = this.tagRowIndex(tagCell);
            // 在原始行下方新增一个合并行，显示提示消息
            int newRowIndex = templateRowIndex + 1;
            XWPFTableRow tipRow = table.insertNewTableRow(newRowIndex);
            XWPFTableCell tipCell = tipRow.addNewTableCell();

            CTP[] pArray = tipCell.getCTTc().getPArray();
            if(pArray!=null&&pArray.length>0){
                tipCell.getCTTc().removeP(0);
            }
            // 渲染提示消息
            CTP ctp = tipCell.getCTTc().addNewP();
            ctp.addNewPPr().addNewJc().setVal(STJc.CENTER);
            CTR ctr = ctp.addNewR();
            CTRPr rPr = ctr.addNewRPr();
            // 提示消息文字灰色
            rPr.addNewColor().setVal("999999");
            // 提示消息字号16
            String fontSize = "16";
            rPr.addNewSz().setVal(fontSize);
            rPr.addNewSzCs().setVal(fontSize);

            ctr.addNewT().setStringValue(tipMessage);

            // 新增的行要合并单元格
            int maxCellSize = maxCellCount(table);

            for (int i = 1; i < maxCellSize; i++) {
                tipRow.addNewTableCell();
            }
            // A one-column table has nothing to merge (the merge refuses a range of one column).
            if (maxCellSize > 1) {
                TableTools.mergeCellsHorizonal(table, newRowIndex, 0, maxCellSize - 1);
            }

            // 移除模板行
            table.removeRow(templateRowIndex);
        }

        /**
         * 取所有行中单元格最多的单元格，并计算合并单元格数量后的总数
         */
        private int maxCellCount(XWPFTable table) {
            int maxCellSize = 0;
            List<XWPFTableRow> rows = table.getRows();
            for (XWPFTableRow row : rows) {
                List<XWPFTableCell> cells = row.getTableCells();
                int cellSize = cells.size();

                for (XWPFTableCell cell : cells) {
                    CTTc ctTc = cell.getCTTc();
                    CTTcPr tcPr = ctTc.getTcPr();
                    if (tcPr != null) {
                        CTDecimalNumber gridSpan = tcPr.getGridSpan();
                        if (gridSpan != null) {
                            cellSize += gridSpan.getVal().intValue() - 1;
                        }
                    }
                }

                if (cellSize > maxCellSize) {
                    maxCellSize = cellSize;
                }
            }
            return maxCellSize;
        }

        private int tagRowIndex(XWPFTableCell tagCell) {
            XWPFTableRow tagRow = tagCell.getTableRow();
            return this.rowIndex(tagRow);
        }

        private int rowIndex(XWPFTableRow row) {
            List<XWPFTableRow> rows = row.getTable().getRows();
            return rows.indexOf(row);
        }
    }
}
