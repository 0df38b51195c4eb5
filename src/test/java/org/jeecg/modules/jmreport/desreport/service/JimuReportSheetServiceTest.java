/*
 * Runs the sheet service on a report that has only an id and a design. It checks the order of
 * sheets against the built-in default sheet, their renaming and reordering, saving and reading one
 * sheet's design, and deleting. The multi-sheet flag is read after each change, and the names
 * helper gives the order the service returns.
 */
package org.jeecg.modules.jmreport.desreport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportSheet;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A report's sheets: added after (or, with a negative order, before) the report's own default sheet,
 * renamed, reordered around it, their designs saved and read, deleted (the default one cannot be).
 */
class JimuReportSheetServiceTest extends ServerTestBase {

    @Autowired
    private IJimuReportSheetService sheetService;

    @Test
    void addsOrdersSavesAndDeletesTheSheetsOfAReport() {
        // The report's own design, named "main", comes back later as the design of the sheet with
        // id "default".
        JimuReport report = new JimuReport().setId(UUID.randomUUID().toString().replace("-", ""));
        report.setJsonStrJson(JSONObject.parseObject("{\"name\":\"main\"}"));
        // A null order puts the sheet after the default one. An order of -1 puts the next sheet
        // before it, which gives the expected order Before, default, First.
        String first = sheetService.addSheet(report, "First", null);
        String before = sheetService.addSheet(report, "Before", -1);
        assertEquals(true, sheetService.isMultiSheet(report));
        assertEquals(Arrays.asList("Before", "默认Sheet", "First"), names(report));

        sheetService.renameSheet(report, first, "Totals");
        // "default" stands for the built-in sheet in the id list, so the sheets take the order
        // Totals, default, Before.
        sheetService.reorderSheets(report, Arrays.asList(first, "default", before));
        assertEquals(Arrays.asList("Totals", "默认Sheet", "Before"), names(report));

        // Saving a sheet's design also makes that sheet the current one, which the check on the
        // current sheet name relies on.
        sheetService.saveSheetJsonStr(report, first, JSONObject.parseObject("{\"cells\":2}"), null, null);
        assertEquals(2, sheetService.getSheetJsonStr(report, first).getIntValue("cells"));
        assertEquals("Totals", report.getCurrentSheetName());
        assertEquals("main", sheetService.getSheetJsonStr(report, "default").getString("name"));

        // The default sheet cannot be deleted and throws. The two added sheets can.
        assertThrows(JimuReportException.class, () -> sheetService.deleteSheet(report, "default"));
        sheetService.deleteSheet(report, first);
        // The report stays multi-sheet while one added sheet remains. It turns single again only
        // once both are gone.
        assertEquals(true, sheetService.isMultiSheet(report));
        sheetService.deleteSheet(report, before);
        assertEquals(false, sheetService.isMultiSheet(report));
        assertEquals(Arrays.asList("默认Sheet"), names(report));
    }

    private List<String> names(JimuReport report) {
        return sheetService.getAllSheets(report).stream().map(JimuReportSheet::getSheetName).collect(Collectors.toList());
    }
}
