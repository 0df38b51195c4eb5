package org.jeecg;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.web.servlet.MockMvc;

/**
 * One context for every test: the whole program on a random port, against the MariaDB and Redis
 * that scripts/services.sh starts. Tests extend this class so that Spring caches one context.
 */
@SpringBootTest(classes = YouedenApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class ServerTestBase {

    @Autowired
    protected MockMvc mockMvc;

    @LocalServerPort
    protected int port;
}
