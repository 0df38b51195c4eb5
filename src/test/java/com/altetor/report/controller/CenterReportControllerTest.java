/*
 * Seeds four reports under a random business type, then calls the listing endpoint as admin for
 * platform "0", page 1, size 2. It checks that "length" is the number of matching reports and that
 * "data" holds only that page's rows.
 */
package com.altetor.report.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.altetor.report.entity.CenterReport;
import com.altetor.report.service.CenterReportService;

import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The report centre lists the reports of one platform and business type, a page at a time (page counts from 0). */
class CenterReportControllerTest extends ServerTestBase {

    @Autowired
    private CenterReportService centerReportService;

    @Test
    void listsOnePageOfTheMatchingReportsWithTheirTotal() throws Exception {
        // A random business type keeps reports from other runs in the same database out of the
        // filter.
        int businessType = ThreadLocalRandom.current().nextInt(1000, 1_000_000_000);
        // Three reports are on platform "0" and one is on "1", so the platform filter leaves
        // three.
        for (String platform : new String[] {"0", "0", "0", "1"}) {
            CenterReport report = new CenterReport();
            report.setPlatformType(platform);
            report.setBusinessType(businessType);
            report.setContent("report " + platform);
            report.setCreateTime(new Date());
            report.setDeleteFlag(0);
            centerReportService.save(report);
        }
        String body = mockMvc.perform(get("/report/center-report/getCenterReport").header("X-Access-Token", adminToken())
                        .param("page", "1").param("size", "2")
                        .param("platformType", "0").param("businessType", String.valueOf(businessType)))
                .andReturn().getResponse().getContentAsString();
        JSONObject result = JSON.parseObject(body);
        // With three matches and a size of 2, page 1 holds only the third report, so length is 3
        // and data has one row. The body is shown when the check fails.
        assertEquals(3, result.getIntValue("length"), body);
        assertEquals(1, result.getJSONArray("data").size(), body);
        assertEquals("0", result.getJSONArray("data").getJSONObject(0).getString("platformType"));
    }
}
