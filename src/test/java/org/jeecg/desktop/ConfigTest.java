package org.jeecg.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The launcher's settings: an instance's port and Redis port are saved and read back, and the
 * current instance survives the removal of another.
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

    @Test
    void instancesKeepTheirCountAndCurrentOneAfterARemoval() throws Exception {
        Path installDir = Files.createTempDirectory("launcher-install");
        Config config = Config.load(installDir.toString());
        for (String name : new String[]{"a", "b,c", "d"}) {
            InstanceConfig instance = new InstanceConfig();
            instance.setName(name);
            instance.setPort(config.getNextAvailablePort());
            config.addInstance(instance);
        }
        config.setCurrentInstanceIndex(2);
        config.removeInstance(1);

        Config reloaded = Config.load(installDir.toString());
        assertEquals(3, reloaded.getInstances().size(), "a comma in a name makes no extra instance");
        assertEquals("b,c", reloaded.getCurrentInstance().getName(), "the current instance stays current");
    }
}
