package org.jeecg.modules.online.desform.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.jeecg.ServerTestBase;
import org.jeecg.common.util.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;

/** The form designer's clean-up job keeps today's folder of imported Excel files and deletes the others. */
class DesignFormExcelClearJobTest extends ServerTestBase {

    @Value("${jeecg.path.upload}")
    private String uploadPath;

    @Autowired
    private ApplicationContext context;

    @Test
    void deletesOlderImportFolders() throws Exception {
        File base = new File(uploadPath, "designFormExcel");
        File old = new File(base, "19990101");
        File today = new File(base, DateUtils.timestamptoStr(null));
        assertTrue((old.isDirectory() || old.mkdirs()) && (today.isDirectory() || today.mkdirs()));
        assertTrue(new File(old, "a.xlsx").createNewFile() || new File(old, "a.xlsx").exists());

        // The scheduler makes the job through Spring's job factory, which injects its settings.
        context.getAutowireCapableBeanFactory().createBean(DesignFormExcelClearJob.class).execute(null);

        assertFalse(old.exists());
        assertTrue(today.isDirectory());
    }
}
