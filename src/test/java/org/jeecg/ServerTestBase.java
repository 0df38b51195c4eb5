package org.jeecg;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.RedisUtil;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.test.web.servlet.MockMvc;

/**
 * One context for every test: the whole program on a random port, against the MariaDB and Redis
 * that scripts/services.sh starts. Tests extend this class so that Spring caches one context.
 * The scheduler holds the parts' jobs but does not start: no trigger fires into a test's data.
 */
@SpringBootTest(classes = YouedenApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"mongo.stand-in.enabled=true", "spring.quartz.auto-startup=false"})
@AutoConfigureMockMvc
public abstract class ServerTestBase {

    /** The seeded admin user (sql/core_system.sql). */
    protected static final String ADMIN = "admin";

    @Autowired
    protected MockMvc mockMvc;

    @LocalServerPort
    protected int port;

    @Autowired
    protected ISysBaseAPI sysBaseAPI;

    @Autowired
    protected RedisUtil redisUtil;

    @Autowired
    private Scheduler scheduler;

    @Autowired
    private ApplicationContext context;

    /** A valid X-Access-Token of the seeded admin, signed with the program's JwtUtil and cached as a log-in does. */
    protected String adminToken() {
        return cacheToken(JwtUtil.sign(ADMIN, sysBaseAPI.getUserByName(ADMIN).getPassword()));
    }

    /** Puts a token where the realm looks for it. */
    protected String cacheToken(String token) {
        redisUtil.set(TokenUtils.PREFIX_USER_TOKEN + token, token, JwtUtil.EXPIRE_TIME * 2 / 1000);
        return token;
    }

    /** Runs now the job that the server's scheduler holds under this key, made as its job factory makes it. */
    protected void runScheduledJob(JobKey key) throws Exception {
        context.getAutowireCapableBeanFactory().createBean(scheduler.getJobDetail(key).getJobClass()).execute(null);
    }
}
