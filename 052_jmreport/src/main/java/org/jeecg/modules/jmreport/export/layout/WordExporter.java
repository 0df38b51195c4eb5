package org.jeecg.modules.jmreport.export.layout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.pdf.Range;
import org.jeecg.modules.jmreport.export.word.layout.LayoutBuilder;
import org.jeecg.modules.jmreport.export.word.layout.measure.TextMeasure;
import org.jeecg.modules.jmreport.export.writer.ExportHandler;
import org.jeecg.modules.jmreport.print.config.WordExportContext;
import org.jeecg.modules.jmreport.print.config.WordTableCell;
import org.jeecg.modules.jmreport.print.config.WordTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

/**
 * Word export of a rendered report: the layout builder measures the design, the row builder makes
 * each row's cells with their styles, and POI's XWPF writes them as one table of a .docx.
 */
public class WordExporter implements ExportHandler {

    private static final String DOCX = ".docx";

    /**
     * These four values go unchanged to LayoutBuilder.build on every export, and dpi also turns
     * pixel heights and widths into twips.
     */
    private final JimuReport report;
    private final int dpi;
    private final JSONArray layerData;
    private final JSONObject queryParam;

    public WordExporter(JimuReport report, int dpi, JSONArray layerData, JSONObject queryParam) {
        this.report = report;
        this.dpi = dpi;
        this.layerData = layerData;
        this.queryParam = queryParam;
    }

    @Override
    public void export(HttpServletResponse response, String id) throws IOException {
        byte[] bytes = toDocx();
        // A null or empty id falls back to the report's name for the download name.
        String name = (id == null || id.isEmpty()) ? report.getName() : id;
        response.setCharacterEncoding("utf-8");
        response.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        // The name is URL-encoded so that non-ASCII names survive in the header; "a b" becomes
        // "a+b.docx".
        response.addHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(name + DOCX, "UTF-8"));
        OutputStream out = response.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    @Override
    public void export(String filePath, String id) throws IOException {
        File folder = new File(filePath);
        // If the folder can't be created, Files.write below fails with an IOException.
        folder.mkdirs();
        // The file is named from id, not from the report name, and an existing file of that name
        // is overwritten.
        Files.write(new File(folder, id + DOCX).toPath(), toDocx());
    }

    private byte[] toDocx() throws IOException {
        WordExportContext context = new LayoutBuilder().build(report.getJsonStrJson(), dpi, layerData, queryParam);
        RowBuilder rowBuilder = new RowBuilder(context);
        List<WordTableRow> tableRows = new ArrayList<>();
        JSONObject rows = context.getRows();
        for (String rIndex : rows.keySet()) {
            JSONObject row = rows.getJSONObject(rIndex);
            // Rows that are null, have no cells, or have a negative key are left out; a key that
            // isn't an integer makes parseInt throw.
            if (row == null || row.getJSONObject("cells") == null || Integer.parseInt(rIndex) < 0) {
                continue;
            }
            // merges are recorded in the rows of this one table, without page breaks
            context.setNowRowIndex(tableRows.size());
            tableRows.add(rowBuilder.buildRow(rIndex, row, 0, Integer.MAX_VALUE / 2, false));
        }
        // the context comes from a builder, which leaves the list null until a row records a merge
        List<Range> merges = context.getNowTableMergesIndex() == null ? new ArrayList<>() : context.getNowTableMergesIndex();
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // createTable starts with one row; removing it makes insertNewTableRow(r) place row r
            // at index r.
            XWPFTable table = document.createTable();
            table.removeRow(0);
            for (int r = 0; r < tableRows.size(); r++) {
                WordTableRow wordRow = tableRows.get(r);
                XWPFTableRow rowOut = table.insertNewTableRow(r);
                rowOut.setHeight(TextMeasure.toTwipsFromPx(wordRow.getRealRowHeight(), dpi));
                // Keyed by column index, so cells come out in column order and a merge can drop or
                // replace a column by its index.
                TreeMap<Integer, Object> line = new TreeMap<>();
                for (WordTableCell cell : wordRow.getCellList()) {
                    line.put(cell.getCellIndex(), cell);
                }
                // Take a merge over rows 2–4 and columns 1–3. Row 2 keeps cell 1 and drops cells 2
                // and 3. Rows 3 and 4 drop cells 2 and 3 and put the Range at column 1 as a
                // continuation marker.
                for (Range merge : merges) {
                    if (merge.getSri() <= r && r <= merge.getEri()) {
                        for (int c = merge.getSci() + 1; c <= merge.getEci(); c++) {
                            line.remove(c);
                        }
                        if (merge.getSri() < r) {
                            line.put(merge.getSci(), merge);
                        }
                    }
                }
                for (Object item : line.values()) {
                    XWPFTableCell target = rowOut.addNewTableCell();
                    if (item instanceof Range) {
                        // a cell below the first row of a merge continues it
                        Range merge = (Range) item;
                        // A continuation cell has no cell data, so its width is the sum of the
                        // merged columns' widths.
                        target.setWidth(String.valueOf(TextMeasure.toTwipsFromPx(width(context, merge), dpi)));
                        vMerge(target, STMerge.CONTINUE);
                    } else {
                        WordTableCell cell = (WordTableCell) item;
                        // Only a merge that reaches a lower row gets RESTART; a merge within one
                        // row adds no vMerge.
                        if (startsRowMerge(merges, r, cell.getCellIndex())) {
                            vMerge(target, STMerge.RESTART);
                        }
                        writeCell(target, cell);
                    }
                }
            }
            document.write(out);
            return out.toByteArray();
        }
    }

    private static void vMerge(XWPFTableCell target, STMerge.Enum value) {
        // Reuses the cell's existing properties element if there is one, so vMerge sits beside any
        // width already set.
        CTTcPr tcPr = target.getCTTc().isSetTcPr() ? target.getCTTc().getTcPr() : target.getCTTc().addNewTcPr();
        tcPr.addNewVMerge().setVal(value);
    }

    /**
     * True when a merge starts at row r and column ci and ends on a later row.
     */
    private static boolean startsRowMerge(List<Range> merges, int r, int ci) {
        for (Range merge : merges) {
            if (merge.getSri() == r && merge.getSci() == ci && merge.getEri() > r) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums column widths from sci to eci and stops at the end of the list: with widths [100, 80,
     * 60], columns 1–3 give 80 + 60 = 140.
     */
    private static int width(WordExportContext context, Range merge) {
        List<Integer> widths = context.getColumnsWidth();
        int width = 0;
        for (int c = merge.getSci(); c <= merge.getEci() && c < widths.size(); c++) {
            width += widths.get(c);
        }
        return width;
    }

    private void writeCell(XWPFTableCell target, WordTableCell cell) throws IOException {
        target.setWidth(String.valueOf(TextMeasure.toTwipsFromPx(cell.getWidth(), dpi)));
        // A new POI cell may already hold a paragraph; reusing it avoids an empty paragraph above
        // the content.
        XWPFParagraph paragraph = target.getParagraphs().isEmpty() ? target.addParagraph() : target.getParagraphs().get(0);
        if (cell.getImage() != null) {
            try {
                // The picture is drawn square, with its width and its height both taken from the
                // cell width in pixels (9525 EMU per pixel), and its bytes are declared as PNG.
                paragraph.createRun().addPicture(new ByteArrayInputStream(cell.getImage()), Document.PICTURE_TYPE_PNG, "image.png",
                        Units.pixelToEMU(cell.getWidth()), Units.pixelToEMU(cell.getWidth()));
            } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
                // Wrapped so that callers of export see only IOException.
                throw new IOException(e);
            }
        } else {
            String text = cell.getDataFormatText();
            // Null text is written as an empty run, so the cell still has a run.
            paragraph.createRun().setText(text == null ? "" : text);
        }
        // Without a style the cell keeps POI's default look.
        if (cell.getWordStyle() != null) {
            cell.getWordStyle().applyCellStyle(target);
            cell.getWordStyle().applyParagraphStyle(target);
        }
    }
}
