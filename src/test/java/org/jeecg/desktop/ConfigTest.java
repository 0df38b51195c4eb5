/*
 * Points user.home at a new temporary folder around each test, so whatever Config keeps under the
 * user's home lands there, and puts the old value back afterwards. Each test loads a Config for a
 * fresh install folder, changes it through its setters and instance methods, and then loads it
 * again to see what was stored. The last test starts two server processes from a fake javaw script
 * and stops one of them through ServiceManager.
 */
package org.jeecg.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The launcher's settings: an instance's port and Redis port are saved and read back, and the
 * current instance survives the removal of another. Stopping one instance leaves the server of
 * another running.
 */
class ConfigTest {

    private String home;

    @BeforeEach
    void useTemporaryHome() throws Exception {
        // The real home is saved first, so restoreHome can put it back even when a test fails.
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
        // A fresh install folder loads with port 800 and a single instance.
        assertEquals(800, config.getPort());

        // The setters alone persist the values: the reload sees 8123 and 6399 without any separate
        // save call.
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
        // The name b,c contains a comma, yet the reload must still count three instances, not
        // four.
        for (String name : new String[]{"a", "b,c", "d"}) {
            InstanceConfig instance = new InstanceConfig();
            instance.setName(name);
            instance.setPort(config.getNextAvailablePort());
            config.addInstance(instance);
        }
        // The loaded instance plus a, b,c and d make four instances at indexes 0 to 3, and index 2
        // is b,c.
        config.setCurrentInstanceIndex(2);
        // Removing a at index 1 sits before the current instance, so the current index must shift
        // to 1 for b,c to stay current after the reload.
        config.removeInstance(1);

        Config reloaded = Config.load(installDir.toString());
        assertEquals(3, reloaded.getInstances().size(), "a comma in a name makes no extra instance");
        assertEquals("b,c", reloaded.getCurrentInstance().getName(), "the current instance stays current");
    }

    @Test
    void stoppingOneInstanceLeavesTheOtherRunning() throws Exception {
        Path installDir = Files.createTempDirectory("launcher-install");
        // the start command runs the install folder's javaw, here a process that stays up until stopped
        Path javaw = Files.createDirectories(installDir.resolve("runtime/bin")).resolve("javaw.exe");
        // The script replaces itself with sleep 60, so each started process stays alive until it
        // is stopped or a minute passes.
        Files.writeString(javaw, "#!/bin/sh\nexec sleep 60\n");
        assertTrue(javaw.toFile().setExecutable(true));
        // An empty file is placed where the install folder's app jar is expected.
        Files.createFile(Files.createDirectories(installDir.resolve("app")).resolve("youeden.jar"));
        Config config = Config.load(installDir.toString());
        // The two instances get neighbouring fixed ports, 9458 and 9459.
        config.setPort(9458);
        InstanceConfig second = new InstanceConfig();
        second.setPort(9459);
        config.addInstance(second);
        ServiceManager manager = new ServiceManager(installDir.toString());
        // Setting the current index before each startApp picks the instance that run uses: first
        // 9458, then 9459.
        config.setCurrentInstanceIndex(0);
        manager.startApp(config);
        config.setCurrentInstanceIndex(1);
        manager.startApp(config);

        // setInstancePort selects the instance that stopAll and isAppRunning act on. Stopping 9458
        // must leave the 9459 process up.
        manager.setInstancePort(9458);
        manager.stopAll();
        assertFalse(manager.isAppRunning());
        manager.setInstancePort(9459);
        assertTrue(manager.isAppRunning(), "the other instance's server keeps running");
        // The second stopAll ends the 9459 process, so no sleep process outlives the test.
        manager.stopAll();
    }
}
