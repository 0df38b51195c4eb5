/*
 * Checks that the open report list filters by a fragment of the report name, leaves out deleted
 * and template reports, and attaches each dataset's parameters. Three reports share a random tag,
 * and only one of them is live and not a template. A dataset and a parameter are hung under that
 * report through the DAOs. The list route is then called with the tag as the name filter. The
 * inserted rows are not removed afterwards, and their random ids and tag keep them out of other
 * runs' results.
 */
package org.jeecg.modules.jmreport.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The open report list: reports found by a part of their name, each with its datasets'
 * parameters; deleted reports and templates are left out.
 */
class JimuReportOpenControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private JimuReportDbDao reportDbDao;
    @Autowired
    private JimuReportDbParamDao paramDao;

    @Test
    void listsTheReportsWithTheirParameters() throws Exception {
        // Ten characters of a fresh UUID make the name fragment unique to this run, so only the
        // three reports below can match it.
        String tag = id().substring(0, 10);
        String reportId = report("sales " + tag, 0, 0);
        // del_flag 1 marks this report deleted, so it must not be listed.
        report("old sales " + tag, 1, 0);
        report("sales template " + tag, 0, 1);
        String dbId = id();
        reportDbDao.insert(new JmReportDb().setId(dbId).setJimuReportId(reportId).setDbCode("orders"));
        // The parameter points at the dataset through jimuReportHeadId, which is how it ends up
        // under the report in the list reply.
        paramDao.insert(new JmReportDbParam().setId(id()).setJimuReportHeadId(dbId).setParamName("month").setOrderNum(1));

        String body = mockMvc.perform(get("/jmreport/open/list").param("name", tag).header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString();
        JSONObject page = JSONObject.parseObject(body).getJSONObject("result");
        JSONArray records = page.getJSONArray("records");
        // One record, not three: the deleted report and the template are filtered out although
        // their names contain the tag.
        assertEquals(1, records.size(), body);
        assertEquals(reportId, records.getJSONObject(0).getString("id"));
        assertEquals("month", records.getJSONObject(0).getJSONArray("params").getJSONObject(0).getString("paramName"));
        assertEquals(1, page.getIntValue("total"));
    }

    /**
     * Inserts a report row straight through SQL with the given deletion and template flags, and
     * returns its new id.
     */
    private String report(String name, int delFlag, int template) {
        String id = id();
        jdbcTemplate.update("INSERT INTO jimu_report (id, name, type, del_flag, template, create_time) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
                id, name, "datainfo", delFlag, template);
        return id;
    }

    /**
     * A UUID without its dashes, 32 hex characters.
     */
    private static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
