package org.jeecg.modules.extbpm.process.adapter.job;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * The date-field trigger job, created as the scheduler's job factory creates it: its first step asks the
 * hidden start type (the project's encrypted class d.e, not part of this code base) and stops there.
 */
class DateFieldTriggerProcessJobTest extends ServerTestBase {

    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    @Test
    void stopsAtTheHiddenStartType() {
        DateFieldTriggerProcessJob job = beanFactory.createBean(DateFieldTriggerProcessJob.class);
        Throwable stop = assertThrows(Throwable.class, () -> job.execute(null));
        assertTrue((stop + " " + stop.getCause()).contains("d.e"));
    }
}
