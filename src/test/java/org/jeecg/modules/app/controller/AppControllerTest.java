/*
 * Checks the app upgrade route. Two android releases of a fresh app type are inserted a minute
 * apart. The route must offer the newer one to a client on the older version, nothing to a client
 * already on it, and nothing for a platform with no releases of that type.
 */
package org.jeecg.modules.app.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Date;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.app.entity.TabAppUpgrade;
import org.jeecg.modules.app.mapper.TabAppUpgradeMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AppControllerTest extends ServerTestBase {

    @Autowired
    private TabAppUpgradeMapper tabAppUpgradeMapper;

    @Test
    void offersTheNewestOtherVersionOfThatPlatformAndType() throws Exception {
        // A random app type keeps rows from other runs out of the comparison, so newest is decided
        // between these two releases only.
        String appType = "t" + UUID.randomUUID().toString().substring(0, 8);
        // 1.0.0 is a minute older than 1.1.0, so 1.1.0 is the newest both by creation time and by
        // version.
        TabAppUpgrade older = release(appType, "1.0.0", new Date(System.currentTimeMillis() - 60_000));
        TabAppUpgrade newer = release(appType, "1.1.0", new Date());
        tabAppUpgradeMapper.insert(older);
        tabAppUpgradeMapper.insert(newer);

        // A client on 1.0.0 gets upgrade Y with 1.1.0's version and download address.
        mockMvc.perform(get("/sys/app/upgrade").header("X-Access-Token", adminToken())
                        .param("platform", "android").param("appType", appType).param("version", "1.0.0"))
                .andExpect(jsonPath("$.result.upgrade").value("Y"))
                .andExpect(jsonPath("$.result.appVersion").value("1.1.0"))
                .andExpect(jsonPath("$.result.apkUrl").value("http://127.0.0.1/app-1.1.0.apk"));
        // the newest release is the version the client already has: nothing to upgrade to
        mockMvc.perform(get("/sys/app/upgrade").header("X-Access-Token", adminToken())
                        .param("platform", "android").param("appType", appType).param("version", "1.1.0"))
                .andExpect(jsonPath("$.result.upgrade").value("N"));
        // There are no ios releases of this type, so an ios client is offered nothing, even on the
        // old version.
        mockMvc.perform(get("/sys/app/upgrade").header("X-Access-Token", adminToken())
                        .param("platform", "ios").param("appType", appType).param("version", "1.0.0"))
                .andExpect(jsonPath("$.result.upgrade").value("N"));
    }

    private static TabAppUpgrade release(String appType, String version, Date createTime) {
        TabAppUpgrade u = new TabAppUpgrade();
        u.setPlatform("android");
        u.setAppType(appType);
        u.setAppName("app");
        u.setAppVersion(version);
        u.setApkUrl("http://127.0.0.1/app-" + version + ".apk");
        u.setForceUpgrade("N");
        u.setCreateTime(createTime);
        return u;
    }
}
