/*
 * Each test gets a fresh report: `design` creates a scratch table with two records, a
 * `jimu_report` design and a `jimu_report_db` data set under one random id, and `drop` removes
 * them afterwards. Most tests first overwrite the design's `json_str`. They then call `export`,
 * which posts one export item through `exportRoute` with the admin token. The returned bytes are
 * parsed with POI or PDFBox and the rendered cells are checked. The formula test calls
 * `FunctionAnalysisUtils` directly without any request, and the batch test reads only the names of
 * the zip entries.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.util.FunctionAnalysisUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Exporting a report whose rows read a SQL data set: the .xlsx, the .docx and the .pdf hold the rendered
 * cells, one row a record, and the header cell merged over two rows; several exports come as one zip. Through
 * the designer's export route (/jmreport/exportReport) and the export service behind it.
 */
class ReportExportServiceTest extends ServerTestBase {

    /**
     * Seeds and removes the report, data set, data source and scratch-table rows directly,
     * bypassing the report API.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;
    /**
     * Supplies the upload folder, where the image test writes the picture the export must read
     * from disk.
     */
    @Autowired
    private JmReportUploadConfig uploadConfig;
    /**
     * Source of the master data source's driver, url, username and password, so a registered data
     * source reaches the same database as the test.
     */
    @Autowired
    private Environment environment;

    /**
     * A 32-character hex id with the dashes removed; used as the report's id and code and also as
     * the id of its data set row.
     */
    private String report;
    /**
     * Scratch table name built from the first 8 characters of the report id, so parallel or
     * repeated runs don't share a table.
     */
    private String table;

    /**
     * Runs before every test, so each test starts from the same two records and the same header
     * design.
     */
    @BeforeEach
    void design() {
        // A new id per test keeps one test's rows and table apart from another's.
        report = UUID.randomUUID().toString().replace("-", "");
        table = "t_export_" + report.substring(0, 8);
        jdbcTemplate.execute("CREATE TABLE " + table + " (name varchar(40), amount int)");
        // The data set orders by amount, so pear (3) renders before plum (5).
        jdbcTemplate.update("INSERT INTO " + table + " VALUES ('pear', 3), ('plum', 5)");
        // Row 0 holds the header "Fruit", spanning A1:A2 through its `merge` value and the
        // `merges` list, plus "Amount". Row 1 holds only "kg" in column 1. Row 2's `#{ds.…}`
        // expressions expand to one row per record, so pear lands in row 2 and plum in row 3.
        String json = "{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"Fruit\",\"merge\":[1,0]},\"1\":{\"text\":\"Amount\"}}},"
                + "\"1\":{\"cells\":{\"1\":{\"text\":\"kg\"}}},"
                + "\"2\":{\"cells\":{\"0\":{\"text\":\"#{ds.name}\"},\"1\":{\"text\":\"#{ds.amount}\"}}},\"len\":50},"
                + "\"cols\":{\"len\":26},\"styles\":[],\"merges\":[\"A1:A2\"]}";
        jdbcTemplate.update("INSERT INTO jimu_report (id, code, name, json_str, del_flag) VALUES (?, ?, 'fruits', ?, 0)", report, report, json);
        // The data set's db_code 'ds' is the prefix the `#{ds.name}` and `#{ds.amount}`
        // expressions use, and its SQL reads the scratch table.
        jdbcTemplate.update("INSERT INTO jimu_report_db (id, jimu_report_id, db_code, db_ch_name, db_type, db_dyn_sql, is_list, is_page) "
                + "VALUES (?, ?, 'ds', 'ds', '0', ?, '1', '0')", report, report, "select name, amount from " + table + " order by amount");
    }

    @AfterEach
    void drop() {
        // Both rows share the report id, so they are deleted by the same value before the scratch
        // table is dropped.
        jdbcTemplate.update("DELETE FROM jimu_report_db WHERE id = ?", report);
        jdbcTemplate.update("DELETE FROM jimu_report WHERE id = ?", report);
        jdbcTemplate.execute("DROP TABLE " + table);
    }

    @Test
    void excelHoldsTheRenderedRows() throws Exception {
        // The exported bytes must open as an .xlsx workbook; the first sheet holds the rendered
        // report.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(export("excel")))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("Fruit", sheet.getRow(0).getCell(0).getStringCellValue());
            // The header's A1:A2 span survives as the sheet's first merged region.
            assertEquals("A1:A2", sheet.getMergedRegion(0).formatAsString());
            assertEquals("pear", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("plum", sheet.getRow(3).getCell(0).getStringCellValue());
            // The amount may come out as a numeric cell whose text is "5.0", so ".0" is stripped
            // and both a text cell and a number pass.
            assertEquals("5", sheet.getRow(3).getCell(1).toString().replace(".0", ""));
        }
    }

    /** A row that holds only a height (a resized empty row) keeps its height in Excel. */
    @Test
    void excelOfADesignWithARowOfOnlyAHeight() throws Exception {
        // The data expression in row 0 expands into rows 0 and 1, which pushes the height-only
        // design row 1 down to sheet row 2.
        jdbcTemplate.update("UPDATE jimu_report SET json_str = ? WHERE id = ?", "{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"#{ds.name}\"}}},"
                + "\"1\":{\"height\":40},\"len\":50},\"cols\":{\"len\":26},\"styles\":[]}", report);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(export("excel")))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("plum", sheet.getRow(1).getCell(0).getStringCellValue());
            // below the data set's rows
            assertEquals(30, sheet.getRow(2).getHeightInPoints());
        }
    }

    /** A diagonal header cell whose text has one label before its bar exports as a picture. */
    @Test
    void excelOfADiagonalHeaderWithOneLabel() throws Exception {
        // Header cell text "Fruit|" with a `lineStart` of "lefttop"; the data row is row 1.
        jdbcTemplate.update("UPDATE jimu_report SET json_str = ? WHERE id = ?", "{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"Fruit|\",\"lineStart\":\"lefttop\"}}},"
                + "\"1\":{\"cells\":{\"0\":{\"text\":\"#{ds.name}\"}}},\"len\":50},\"cols\":{\"len\":26},\"styles\":[]}", report);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(export("excel")))) {
            // Exactly one embedded picture, the rendered diagonal header.
            assertEquals(1, workbook.getAllPictures().size());
            // The expression in row 1 expands to rows 1 and 2, so plum, the second record, sits at
            // row 2.
            assertEquals("plum", workbook.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
        }
    }

    /**
     * Image cells, a filled-in image and a picture: an upload of this server is read from its folder; an address on this
     * machine is not fetched, by the Excel, PDF or Word export.
     */
    @Test
    void exportsReadUploadedImagesButFetchNoAddressOfThisMachine() throws Exception {
        // A 1×1 PNG; the same bytes are written to the upload folder and served by the local
        // server.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", png);
        // The subfolder "t" plus 8 id characters matches the `/jmreport/img/t…/dot.png` path used
        // in the design below.
        Path uploaded = Path.of(uploadConfig.getPath().getUpload(), "t" + report.substring(0, 8), "dot.png");
        Files.createDirectories(uploaded.getParent());
        Files.write(uploaded, png.toByteArray());
        // Counts requests that reach the local image server; the test needs it to stay at 0.
        AtomicInteger fetched = new AtomicInteger();
        // Port 0 lets the system pick a free port on the loopback address; the real port is read
        // back for the address.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/dot.png", exchange -> {
            fetched.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        // the filled-in image is read from the table through a registered data source
        String dataSource = "ds" + report.substring(0, 12);
        // Registered data source pointing at the master database, named by the submit handler's
        // `dbSource`, with `connect_times` starting at 0.
        jdbcTemplate.update("INSERT INTO jimu_report_data_source (id, name, code, db_type, db_driver, db_url, db_username, db_password, connect_times)"
                + " VALUES (?, ?, ?, 'MYSQL', ?, ?, ?, ?, 0)", dataSource, "test", dataSource,
                environment.getProperty("spring.datasource.dynamic.datasource.master.driver-class-name"),
                environment.getProperty("spring.datasource.dynamic.datasource.master.url"),
                environment.getProperty("spring.datasource.dynamic.datasource.master.username"),
                environment.getProperty("spring.datasource.dynamic.datasource.master.password"));
        // The `finally` block removes the data source, stops the server and deletes the file
        // before its folder, because the folder must be empty to delete.
        try {
            String internal = "http://127.0.0.1:" + images.getAddress().getPort() + "/dot.png";
            // A third record whose name is the internal address; the fill-in image cell is bound
            // to `name`, so it would read this address.
            jdbcTemplate.update("INSERT INTO " + table + " VALUES (?, 1)", internal);
            // Cell 0 shows an image at the internal address, cell 1 the uploaded file, and cell 2
            // a `JUploadImage` fill-in bound to `name`. `imgList` adds a floating picture at the
            // internal address. `submit_form` = 1 with a submit handler and query form keyed on
            // `amount` makes the export treat the report as a form.
            jdbcTemplate.update("UPDATE jimu_report SET submit_form = 1, json_str = ? WHERE id = ?", "{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"" + internal + "\",\"display\":\"img\"},"
                    + "\"1\":{\"text\":\"/jmreport/img/t" + report.substring(0, 8) + "/dot.png\",\"display\":\"img\"},\"2\":{\"text\":\" \",\"fillForm\":{\"component\":\"JUploadImage\","
                    + "\"componentFlag\":\"JUploadImage\",\"field\":\"pic\",\"dbFieldBind\":[{\"dbTable\":\"" + table + "\",\"dbField\":\"name\"}]}}}},\"len\":50},\"cols\":{\"len\":26},\"styles\":[],"
                    + "\"imgList\":[{\"src\":\"" + internal + "\",\"layer_id\":\"p1\",\"row\":3,\"col\":1,\"width\":\"20\",\"height\":\"20\"}],"
                    + "\"submitHandlers\":[{\"type\":\"sql\",\"isMain\":true,\"dbTable\":\"" + table + "\",\"dbSource\":\"" + dataSource + "\",\"idField\":\"amount\"}],"
                    + "\"queryFormSetting\":{\"useQueryForm\":true,\"dbKey\":\"ds\",\"idField\":\"amount\"}}", report);
            try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(export("excel")))) {
                // Only the uploaded file is embedded; none of the three images at the internal
                // address is.
                assertEquals(1, workbook.getAllPictures().size());
            }
            // the uploaded image alone
            assertEquals(1, new String(export("pdf"), StandardCharsets.ISO_8859_1).split("/Subtype/Image", -1).length - 1);
            // The Word export only has to finish; what matters is that it makes no request either.
            export("word");
            // Checked after all three exports, so any fetch by the Excel, PDF or Word export would
            // show here.
            assertEquals(0, fetched.get());
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report_data_source WHERE id = ?", dataSource);
            images.stop(0);
            Files.delete(uploaded);
            Files.delete(uploaded.getParent());
        }
    }

    @Test
    void wordHoldsTheRenderedRowsInATable() throws Exception {
        // The Word export holds the report as its first table, one table row per rendered row.
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(export("word")))) {
            XWPFTable table = document.getTables().get(0);
            assertEquals("Fruit", table.getRow(0).getCell(0).getText());
            // the header's first cell runs on over the second row, whose own cell stays in the second column
            assertEquals(STMerge.CONTINUE, table.getRow(1).getCell(0).getCTTc().getTcPr().getVMerge().getVal());
            // "kg" stays in column 1 of row 1 and is not shifted left by the continued merge cell.
            assertEquals("kg", table.getRow(1).getCell(1).getText());
            assertEquals("pear", table.getRow(2).getCell(0).getText());
            // Row 3 is plum's row; its amount comes out as plain "5".
            assertEquals("5", table.getRow(3).getCell(1).getText());
        }
    }

    /** A design without merged cells exports to Word too. */
    @Test
    void wordOfADesignWithoutMerges() throws Exception {
        // A single data expression with no `merges` key at all; its second record, plum, lands in
        // table row 1.
        jdbcTemplate.update("UPDATE jimu_report SET json_str = ? WHERE id = ?", "{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"#{ds.name}\"}}},"
                + "\"len\":50},\"cols\":{\"len\":26},\"styles\":[]}", report);
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(export("word")))) {
            assertEquals("plum", document.getTables().get(0).getRow(1).getCell(0).getText());
        }
    }

    /** A percent cell whose text is no number (a dash) keeps its text in Word. */
    @Test
    void wordKeepsThePercentCellThatHoldsNoNumber() throws Exception {
        // `style` 0 points at the first entry of `styles`, the percent format, and the dash is not
        // a number that format could render.
        jdbcTemplate.update("UPDATE jimu_report SET json_str = ? WHERE id = ?", "{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"-\",\"style\":0}}},"
                + "\"1\":{\"cells\":{\"0\":{\"text\":\"#{ds.name}\"}}},\"len\":50},\"cols\":{\"len\":26},\"styles\":[{\"format\":\"percent\"}]}", report);
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(export("word")))) {
            assertEquals("-", document.getTables().get(0).getRow(0).getCell(0).getText());
        }
    }

    /** A fill-in date cell without a format of its own is written as a date in the format its date type names. */
    @Test
    void excelWritesAFillInDateAsADate() throws Exception {
        // A `DatePicker` fill-in whose `dateShowType` is "date" and whose style sets no format of
        // its own.
        jdbcTemplate.update("UPDATE jimu_report SET json_str = ? WHERE id = ?", "{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"2024-05-01\","
                + "\"fillForm\":{\"component\":\"DatePicker\",\"dateShowType\":\"date\",\"value\":\"2024-05-01\"}}}},"
                + "\"1\":{\"cells\":{\"0\":{\"text\":\"#{ds.name}\"}}},\"len\":50},\"cols\":{\"len\":26},\"styles\":[]}", report);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(export("excel")))) {
            Cell cell = workbook.getSheetAt(0).getRow(0).getCell(0);
            // The format comes from the date type, not from the cell's text.
            assertEquals("yyyy-MM-dd", cell.getCellStyle().getDataFormatString());
            // Stored as a real date value at midnight rather than as the text "2024-05-01".
            assertEquals(LocalDateTime.of(2024, 5, 1, 0, 0), cell.getLocalDateTimeCellValue());
        }
    }

    /** A cell's font is named in Word as designed, though this host has no such font. */
    @Test
    void wordNamesTheDesignedFont() throws Exception {
        // Style 0 names the font "SimSun", which the test host does not need to have installed.
        jdbcTemplate.update("UPDATE jimu_report SET json_str = ? WHERE id = ?", "{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"Fruit\",\"style\":0}}},"
                + "\"1\":{\"cells\":{\"0\":{\"text\":\"#{ds.name}\"}}},\"len\":50},\"cols\":{\"len\":26},\"styles\":[{\"font\":{\"name\":\"SimSun\"}}]}", report);
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(export("word")))) {
            // The first run of the cell's first paragraph carries the designed family name.
            assertEquals("SimSun", document.getTables().get(0).getRow(0).getCell(0).getParagraphs().get(0).getRuns().get(0).getFontFamily());
        }
    }

    @Test
    void pdfHoldsTheRenderedText() throws Exception {
        // the default font (SONG_TI) is the font collection shipped under jmreport/font/
        try (PDDocument document = PDDocument.load(export("pdf"))) {
            // All text extracted from the PDF; the assertion message prints it when a word is
            // missing.
            String text = new PDFTextStripper().getText(document);
            assertTrue(text.contains("pear") && text.contains("plum") && text.contains("Amount"), text);
        }
    }

    /**
     * The pdf's formula cells: a range reads every column between its ends and skips an empty cell; MAX of negatives;
     * a list of two cells in other rows and columns reads those two alone.
     */
    @Test
    void pdfFormulaRangeReadsEveryColumnAndMaxOfNegatives() {
        // Row 0 holds 1, 2 and 3 in A, B and C; row 1 holds -4 in A and -6 in C, and B2 is empty.
        JSONObject rows = JSONObject.parseObject("{\"0\":{\"cells\":{\"0\":{\"text\":\"1\"},\"1\":{\"text\":\"2\"},\"2\":{\"text\":\"3\"}}},"
                + "\"1\":{\"cells\":{\"0\":{\"text\":\"-4\"},\"2\":{\"text\":\"-6\"}}}}");
        // 1 + 2 + 3 + (-4) + (-6) = -4; results come back as text with a decimal ".0".
        assertEquals("-4.0", FunctionAnalysisUtils.evaluateFormula("=SUM(A1:C2)", rows));
        // MAX(-4, -6) = -4; reading the empty B2 as 0 would make it 0.
        assertEquals("-4.0", FunctionAnalysisUtils.evaluateFormula("=MAX(A2:C2)", rows));
        // A1 + C2 = 1 + (-6) = -5; the cells between the two are not read.
        assertEquals("-5.0", FunctionAnalysisUtils.evaluateFormula("=SUM(A1,C2)", rows));
    }

    @Test
    void severalExportsComeAsOneZipOfNumberedFiles() throws Exception {
        // Two Excel items and one Word item in this order: the first and last carry their own
        // names, and the Word item has no `fileName`.
        String params = "[" + item("excel", "fruits") + "," + item("word", null) + "," + item("excel", "7-sales") + "]";
        MockHttpServletResponse response = exportRoute(params, "batch");
        Set<String> names = new TreeSet<>();
        // Batch exports answer with a zip; only the entry names are collected, in a sorted set so
        // the comparison ignores order.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        // numbered in request order; a name that carries its own number keeps it; no name takes the report's
        assertEquals(new TreeSet<>(Arrays.asList("1_fruits.xlsx", "2_fruits.docx", "7-sales.xlsx")), names);
        // The `zipName` sent with the request names the download.
        assertTrue(response.getHeader("Content-Disposition").contains("batch.zip"));
    }

    /**
     * One export item in JSON form; `fileName` is left out entirely when null, not sent as null.
     */
    private String item(String type, String fileName) {
        return "{\"reportId\":\"" + report + "\",\"exportType\":\"" + type + "\"" + (fileName == null ? "" : ",\"fileName\":\"" + fileName + "\"") + "}";
    }

    /**
     * A one-item batch without `zipName`; its response body is the single exported file itself.
     */
    private byte[] export(String type) throws Exception {
        return exportRoute("[" + item(type, "fruits") + "]", null).getContentAsByteArray();
    }

    private MockHttpServletResponse exportRoute(String params, String zipName) throws Exception {
        // The JSON array is URL-encoded before being set as the `exportParams` parameter.
        MockHttpServletRequestBuilder request = get("/jmreport/exportReport").param("exportParams", URLEncoder.encode(params, "UTF-8"));
        // `zipName` is sent only for the zip test.
        if (zipName != null) {
            request.param("zipName", zipName);
        }
        // Every export runs as the admin user through `adminToken()`.
        return mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse();
    }
}
