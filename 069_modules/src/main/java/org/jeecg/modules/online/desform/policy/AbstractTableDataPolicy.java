/*
 * Render policy for a table tag in a Word template. beforeRender refuses tags outside a table, and
 * doRender then asks the subclass for rows through fetchData. Rows go to a fresh
 * TableRenderPolicy; with no rows, the template row is replaced by a single merged row showing
 * emptyMsg. Subclasses only supply fetchData, and configure, set from outside, is passed on to the
 * table renderer.
 */
package org.jeecg.modules.online.desform.policy;

import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.AbstractRenderPolicy;
import com.deepoove.poi.policy.RenderPolicy;
import org.jeecg.modules.online.desform.render.TableRenderPolicy;
import com.deepoove.poi.render.RenderContext;
import com.deepoove.poi.template.ElementTemplate;
import com.deepoove.poi.template.run.RunTemplate;
import com.deepoove.poi.util.TableTools;

import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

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
 * 渲染表格数据的策略
 *
 */
public abstract class AbstractTableDataPolicy<T> extends AbstractRenderPolicy<T> {
    private static final boolean mergeRows = true;

    /**
     * One instance is shared by every policy object, since its render method keeps nothing between
     * calls.
     */
    private static final EmptyTipPolicy emptyPolicy = new EmptyTipPolicy();

    /**
     * This is the text shown in the empty-table row. EmptyTipPolicy calls toString() on it, so it
     * must stay non-null.
     */
    @Setter
    @Getter
    private String emptyMsg = "暂无数据";

    @Setter
    @Getter
    private Configure configure;


    @Override
    protected void beforeRender(RenderContext<T> context) {
        XWPFRun run = context.getRun();
        if (!TableTools.isInsideTable(run)) {
            throw new JeecgBootBizTipException("标签 " + context.getTagSource() + " 必须在表格内部使用，请检查模板");
        }
    }

    /**
     * 获取数据行信息
     */
    protected abstract Collection<?> fetchData(RenderContext<?> context);

    @Override
    public void doRender(RenderContext<T> context) {
        Collection<?> dataRows = fetchData(context);
        // CollectionUtils.isNotEmpty is false for both null and an empty collection, so either one
        // leads to the empty-tip branch.
        if (CollectionUtils.isNotEmpty(dataRows)) {
            // A new renderer is built on every call and given this policy's configure and the
            // mergeRows flag.
            TableRenderPolicy policy = new TableRenderPolicy(mergeRows);
            policy.setConfigure(getConfigure());
            policy.render(context.getEleTemplate(), dataRows, context.getTemplate());
        } else {
            emptyPolicy.render(context.getEleTemplate(), emptyMsg, context.getTemplate());
        }
    }

    /**
     * 表格为空时的提示策略
     */
    private static class EmptyTipPolicy implements RenderPolicy {
        @Override
        public void render(ElementTemplate eleTemplate, Object data, XWPFTemplate template) {
            String tipMessage = data.toString();

            RunTemplate runTemplate = (RunTemplate) eleTemplate;
            // clear placeholder text
            XWPFRun run = runTemplate.getRun();
            run.setText("", 0);

            // These casts rely on the tag run sitting in a paragraph inside a table cell, which
            // beforeRender has already checked.
            XWPFTableCell tagCell = (XWPFTableCell) ((XWPFParagraph) run.getParent()).getBody();
            XWPFTable table = tagCell.getTableRow().getTable();
            int templateRowIndex = indexOfCellRow(tagCell);

            // The tip row goes directly below the template row, so the template row keeps
            // templateRowIndex. The final removeRow(templateRowIndex) therefore deletes the
            // template row, not the tip row.
            int newRowIndex = templateRowIndex + 1;
            XWPFTableRow tipRow = table.insertNewTableRow(newRowIndex);
            XWPFTableCell tipCell = tipRow.addNewTableCell();
            // A new cell can come with a default empty paragraph, and removing it leaves the tip
            // paragraph as the cell's only content.
            CTP[] pArray = tipCell.getCTTc().getPArray();
            if (pArray != null && pArray.length > 0) {
                // delete first default paragraph
                tipCell.getCTTc().removeP(0);
            }
            CTP ctp = tipCell.getCTTc().addNewP();
            ctp.addNewPPr().addNewJc().setVal(STJc.CENTER);
            CTR ctr = ctp.addNewR();
            CTRPr rPr = ctr.addNewRPr();
            rPr.addNewColor().setVal("999999");
            String fontSize = "16";
            // Word sizes are in half-points, so 16 means an 8-point font, and the complex-script
            // size is set to match.
            rPr.addNewSz().setVal(fontSize);
            rPr.addNewSzCs().setVal(fontSize);
            ctr.addNewT().setStringValue(tipMessage);

            // merge cells in the row
            int maxCellSize = countMaxCells(table);
            // Merge before removing the template row. Removing it first would shift the tip row up
            // one and leave newRowIndex pointing past it. A one-column table has nothing to merge.
            if (maxCellSize > 1) {
                // Spreads the single tip cell across columns 0 to maxCellSize-1. For a widest row
                // of 4 grid columns, this merges columns 0 through 3.
                TableTools.mergeCellsHorizonal(table, newRowIndex, 0, maxCellSize - 1);
            }
            // delete template row
            table.removeRow(templateRowIndex);
        }

        /**
         * Returns the width of the widest row in grid columns, where each cell counts as one plus
         * its gridSpan minus one. For example, a row of 3 cells in which one has gridSpan 2 counts
         * 3 + 1 = 4.
         */
        private int countMaxCells(XWPFTable table) {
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

        private int indexOfCellRow(XWPFTableCell tagCell) {
            XWPFTableRow tagRow = tagCell.getTableRow();
            return indexOfRow(tagRow);
        }

        private int indexOfRow(XWPFTableRow row) {
            XWPFTable table = row.getTable();
            List<XWPFTableRow> rows = table.getRows();
            return rows.indexOf(row);
        }
    }

}
