package org.jeecg.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The launcher's settings: an instance's port and Redis port are saved and read back.
 */
class ConfigTest {

    private String home;

    @BeforeEach
    void useTemporaryHome() throws Exception {
        home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("launcher-home").toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", home);
    }

    @Test
    void savesAndReloadsPorts() throws Exception {
        Path installDir = Files.createTempDirectory("launcher-install");
        Config config = Config.load(installDir.toString());
        assertEquals(800, config.getPort());

        config.setPort(8123);
        config.setRedisPort(6399);

        Config reloaded = Config.load(installDir.toString());
        assertEquals(8123, reloaded.getPort());
        assertEquals(6399, reloaded.getRedisPort());
        assertEquals(1, reloaded.getInstances().size());
    }
}
