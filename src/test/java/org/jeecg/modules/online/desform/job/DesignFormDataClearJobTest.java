package org.jeecg.modules.online.desform.job;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

/** The recycle bin job deletes a form's records that were deleted more than 60 days ago, and keeps the rest. */
class DesignFormDataClearJobTest extends ServerTestBase {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private DesignFormMapper designFormMapper;

    @Test
    void deletesRecordsDeletedLongAgo() throws Exception {
        DesignForm form = new DesignForm();
        form.setDesformCode("clr" + UUID.randomUUID().toString().substring(0, 8));
        designFormMapper.insert(form);
        String code = form.getDesformCode();
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        mongoTemplate.insert(record("old", 1, now - 61 * day), code);
        mongoTemplate.insert(record("recent", 1, now - 59 * day), code);
        mongoTemplate.insert(record("live", 0, now - 61 * day), code);
        // the recycle bin stores its delete_time as a date
        mongoTemplate.insert(record("binned", 1, new Date(now - 61 * day)), code);
        String other = "other" + code;
        mongoTemplate.insert(record("old", 1, now - 61 * day), other);

        // The scheduler makes the job through Spring's job factory, which injects its beans.
        context.getAutowireCapableBeanFactory().createBean(DesignFormDataClearJob.class).execute(null);

        assertThat(mongoTemplate.findAll(JSONObject.class, code).stream().map(r -> r.getString("_id")))
                .containsExactlyInAnyOrder("recent", "live");
        // a collection that is no form's is left alone
        assertThat(mongoTemplate.findAll(JSONObject.class, other)).hasSize(1);
    }

    private static JSONObject record(String id, int delFlag, Object deleteTime) {
        JSONObject record = new JSONObject();
        record.put("_id", id);
        record.put("del_flag", delFlag);
        record.put("delete_time", deleteTime);
        return record;
    }
}
