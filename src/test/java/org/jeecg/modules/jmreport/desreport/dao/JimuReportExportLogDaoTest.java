/*
 * Calls the export log DAO directly, without HTTP, on one row written under a unique batch number.
 * updateStatus is keyed by batchNo, not id: the status object carries only the batch number and
 * the new fields. The reread shows the status and error changed while the download path written at
 * insert is kept. pageList is then given a %-wrapped part of the batch number as its filter.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportExportLog;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The automatic export's log: a batch written, its status set by batch number, found by it and by a
 * part of it, deleted.
 */
class JimuReportExportLogDaoTest extends ServerTestBase {

    @Autowired
    private JimuReportExportLogDao exportLogDao;

    @Test
    void writesSetsTheStatusOfFindsAndDeletesABatch() {
        // Milliseconds plus six random characters keep batch numbers apart between runs, and the
        // last six are what the page query matches.
        String batchNo = System.currentTimeMillis() + UUID.randomUUID().toString().substring(0, 6);
        JimuReportExportLog log = new JimuReportExportLog();
        log.setId(UUID.randomUUID().toString().replace("-", ""));
        log.setBatchNo(batchNo);
        log.setReportId("r1,r2");
        log.setExportChannel("java");
        log.setDownloadPath("/tmp/" + batchNo);
        log.setStatus("running");
        log.setCreateTime(new Date());
        exportLogDao.insert(log);

        JimuReportExportLog status = new JimuReportExportLog();
        status.setBatchNo(batchNo);
        status.setStatus("failed");
        status.setErrMsg("no exporter");
        status.setUpdateTime(new Date());
        exportLogDao.updateStatus(status);

        JimuReportExportLog saved = exportLogDao.getByBatchNo(batchNo);
        assertEquals("failed", saved.getStatus());
        assertEquals("no exporter", saved.getErrMsg());
        assertEquals("/tmp/" + batchNo, saved.getDownloadPath());

        JimuReportExportLog query = new JimuReportExportLog();
        // Matching on the six trailing UUID characters makes the filter specific to this run; a
        // batch ending in 'ab12cd' is queried as '%ab12cd%'.
        query.setBatchNo("%" + batchNo.substring(batchNo.length() - 6) + "%");
        MiniDaoPage<JimuReportExportLog> page = exportLogDao.pageList(query, 1, 10);
        assertEquals(1, page.getResults().size());
        assertEquals("r1,r2", page.getResults().get(0).getReportId());

        exportLogDao.deleteById(log.getId());
        // After the delete by id, the lookup by batch number returns null rather than throwing.
        assertNull(exportLogDao.getByBatchNo(batchNo));
    }
}
