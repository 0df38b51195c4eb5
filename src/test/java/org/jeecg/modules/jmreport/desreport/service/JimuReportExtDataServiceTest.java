/*
 * Runs the report-group service against the test database through one record's whole life: saved
 * new, found again by a name pattern, updated by a second save that carries only its id and a new
 * name, and deleted. Later steps reuse the id that the first save fills in on the record.
 */
package org.jeecg.modules.jmreport.desreport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportExtData;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The report groups' records (the extension table): saved new (status 1), listed by a part of the
 * name, saved again under the same id as an edit, deleted.
 */
class JimuReportExtDataServiceTest extends ServerTestBase {

    @Autowired
    private IJimuReportExtDataService extDataService;

    @Test
    void savesListsEditsAndDeletesAReportGroup() {
        // A random word makes the name unique, so the listing below matches only this run's record
        // and its count of one holds.
        String word = UUID.randomUUID().toString().replace("-", "");
        JimuReportExtData group = new JimuReportExtData();
        group.setBizType("report_group");
        group.setName("Quarter " + word);
        group.setDataValue("[{\"reportId\":\"r1\"}]");
        extDataService.save(group);

        JimuReportExtData query = new JimuReportExtData();
        query.setBizType("report_group");
        // Percent signs on both sides let the listing match the word inside "Quarter <word>".
        query.setName("%" + word + "%");
        JmPage<JimuReportExtData> page = extDataService.pageList(query, 1, 10);
        assertEquals(1, page.getRecords().size());
        // No status was set on the new record, yet it lists with status 1.
        assertEquals(Integer.valueOf(1), page.getRecords().get(0).getStatus());

        JimuReportExtData edit = new JimuReportExtData();
        edit.setId(group.getId());
        edit.setName("Year " + word);
        // The edit sets no data value, and the check below expects the stored value to survive. So
        // a save that carries an existing id updates only the fields it gives.
        extDataService.save(edit);
        JimuReportExtData saved = extDataService.getById(group.getId());
        assertEquals("Year " + word, saved.getName());
        assertEquals("[{\"reportId\":\"r1\"}]", saved.getDataValue());

        extDataService.deleteById(group.getId());
        // After deleting, a lookup by the same id returns null rather than throwing.
        assertNull(extDataService.getById(group.getId()));
    }
}
