/*
 * Runs the two Quartz jobs directly, fetched as beans from the application context, with a mocked
 * JobExecutionContext. Each test first seeds the data the job reads through the services, or
 * through MonitorUtils at the monitor. It then checks the job's effect in the written config file
 * or the stored record, and finally removes what it seeded.
 */
package org.jeecg.modules.htvideo.quartz.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.htvideo.controller.monitor.MonitorUtils;
import org.jeecg.modules.htvideo.entity.HostSslReplaceRecord;
import org.jeecg.modules.htvideo.entity.HtMonitorRecord;
import org.jeecg.modules.htvideo.service.IHostSslReplaceRecordService;
import org.jeecg.modules.htvideo.service.IHtMonitorRecordService;
import org.junit.jupiter.api.Test;
import org.mockito.Answers;
import org.mockito.Mockito;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;

import com.alibaba.fastjson.JSONObject;

/**
 * The scheduled jobs of 048_htvideo: the domain configuration file is written from the jump
 * domains and certificates, and the monitor's state is synced into the monitored records.
 */
class HtVideoJobsTest extends ServerTestBase {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private IHostSslReplaceRecordService sslService;
    @Autowired
    private IHtMonitorRecordService monitorRecordService;
    @Autowired
    private MonitorUtils monitorUtils;
    @Value("${jeecg.path.upload}")
    private String uploadPath;

    /**
     * Deep stubs make chained getters on the context return mocks instead of null, so jobs that
     * read job details or data maps do not fail on them.
     */
    private final JobExecutionContext jobContext = Mockito.mock(JobExecutionContext.class, Answers.RETURNS_DEEP_STUBS);

    @Test
    void jumpDomainsJobWritesTheCertificatesIntoTheDomainConfiguration() throws Exception {
        // A certificate record with a random host and a fullchain. The job must copy both into the
        // config file.
        HostSslReplaceRecord cert = new HostSslReplaceRecord();
        cert.setHost(UUID.randomUUID().toString().substring(0, 8) + ".example");
        cert.setSslFullchain("-----FULLCHAIN-----");
        cert.setPrivateKey("-----KEY-----");
        sslService.save(cert);

        // The job bean is taken from the context so that its injected services are in place.
        // execute runs once, synchronously, before the file is read.
        context.getAutowireCapableBeanFactory().getBean(JumpDomainsJob.class).execute(jobContext);

        String config = new String(Files.readAllBytes(new File(uploadPath, "conf/domains_config.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(config.contains(cert.getHost()) && config.contains("-----FULLCHAIN-----"), config);
        sslService.removeById(cert.getId());
    }

    @Test
    void asyncMonitorDomainsJobTakesTheMonitorsState() throws Exception {
        String url = "https://" + UUID.randomUUID().toString().substring(0, 8) + ".example";
        JSONObject domain = new JSONObject();
        domain.put("groupName", "site");
        domain.put("domainName", url);
        // The URL is registered at the monitor in group "site", and a local record with the same
        // url and gid is saved. The job matches the two by these values.
        monitorUtils.domainSave(domain);
        HtMonitorRecord record = new HtMonitorRecord();
        record.setUrl(url);
        record.setGid("site");
        monitorRecordService.save(record);

        // After one run the record carries the monitor's httpStatus "200" and a node available
        // count of 1.
        context.getAutowireCapableBeanFactory().getBean(AsyncMonitorDomainsJob.class).execute(jobContext);

        HtMonitorRecord synced = monitorRecordService.getById(record.getId());
        assertEquals("200", synced.getHttpStatus());
        assertEquals(1, synced.getNodeAvailableCount());
        // Cleans up at the monitor and in the local table.
        monitorUtils.domainDel(domain);
        monitorRecordService.removeById(record.getId());
    }
}
