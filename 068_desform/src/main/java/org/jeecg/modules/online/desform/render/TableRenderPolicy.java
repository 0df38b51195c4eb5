/*
 * Used by poi-tl as the policy of one tag inside a Word table, it clears the tag, deep-copies the
 * template row once per collection item and inserts the copies in item order above it. It then
 * renders each copy's cells with bracket-delimited tags, then deletes the template row. The
 * configure field, when set, supplies the policies used inside rows; otherwise the template's own
 * configuration is copied.
 */
package org.jeecg.modules.online.desform.render;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.RenderPolicy;
import com.deepoove.poi.render.compute.EnvModel;
import com.deepoove.poi.render.compute.RenderDataCompute;
import com.deepoove.poi.render.processor.EnvIterator;
import com.deepoove.poi.resolver.TemplateResolver;
import com.deepoove.poi.template.ElementTemplate;
import com.deepoove.poi.template.run.RunTemplate;

import java.util.Iterator;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlException;
import org.jeecg.modules.online.desform.render.visitor.RenderVisitor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;

/**
 * Renders a collection as table rows: the template row (the tag's own row when onSameLine, else the
 * row below it) is repeated once per item, and each copy's [field] tags are rendered with the item
 * through the policies bound in this policy's configure.
 */
public class TableRenderPolicy implements RenderPolicy {

    /**
     * True when the tag's own row is the template row, false when the row just below it is.
     */
    private final boolean onSameLine;
    private Configure configure;

    public TableRenderPolicy(boolean onSameLine) {
        this.onSameLine = onSameLine;
    }

    public void setConfigure(Configure configure) {
        this.configure = configure;
    }

    @Override
    public void render(ElementTemplate eleTemplate, Object data, XWPFTemplate template) {
        // The tag must sit in a paragraph of a table cell; these casts fail on any other
        // placement.
        XWPFRun run = ((RunTemplate) eleTemplate).getRun();
        XWPFTableCell tagCell = (XWPFTableCell) ((XWPFParagraph) run.getParent()).getBody();
        XWPFTable table = tagCell.getTableRow().getTable();
        // Clearing the tag text first means the tag row shows nothing even when data is not a
        // collection and the method returns early.
        run.setText("", 0);
        // Example: the tag sits in row 2 (zero-based); with onSameLine false the template row is
        // 3, with true it is 2.
        int templateRowIndex = table.getRows().indexOf(tagCell.getTableRow()) + (onSameLine ? 0 : 1);
        // Non-iterable data leaves the template row in place unrendered.
        if (!(data instanceof Iterable)) {
            return;
        }
        Configure rowConfig;
        try {
            // A copy is switched to [ and ] delimiters so row tags like [name] are resolved per
            // item without altering the shared configuration.
            rowConfig = (configure == null ? template.getConfig() : configure).copy("[", "]");
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        TemplateResolver resolver = new TemplateResolver(rowConfig);
        XWPFTableRow templateRow = table.getRow(templateRowIndex);
        // Each copy goes in at insertPosition, pushing the template row down. Example with the
        // template at 3 and two items: copies land at 3 and 4, the template moves to 5, and
        // insertPosition ends at 5.
        int insertPosition = templateRowIndex;
        int index = 0;
        Iterator<?> iterator = ((Iterable<?>) data).iterator();
        while (iterator.hasNext()) {
            Object root = iterator.next();
            // Read before building the environment so the last item is marked as having no
            // successor.
            boolean hasNext = iterator.hasNext();
            XWPFTableRow nextRow;
            try {
                // Parsing the template row's XML yields an independent copy; the template itself
                // is never rendered, so every copy starts from the raw tags.
                CTRow ctRow = CTRow.Factory.parse(templateRow.getCtRow().newInputStream());
                nextRow = new XWPFTableRow(ctRow, table);
            } catch (XmlException | java.io.IOException e) {
                throw new IllegalStateException("复制表格行失败", e);
            }
            table.addRow(nextRow, insertPosition++);
            // The item is the root of its row's data, with its zero-based position and whether
            // more follow.
            EnvModel envModel = EnvModel.of(root, EnvIterator.makeEnv(index++, hasNext));
            RenderDataCompute dataCompute = rowConfig.getRenderDataComputeFactory().newCompute(envModel);
            for (XWPFTableCell cell : nextRow.getTableCells()) {
                new RenderVisitor(template, resolver, dataCompute, envModel, rowConfig)
                        .process(resolver.resolveBodyElements(cell.getBodyElements()));
            }
        }
        // insertPosition now points at the template row, so it is removed; with an empty
        // collection no copies are added and only the template row disappears.
        table.removeRow(insertPosition);
    }
}
