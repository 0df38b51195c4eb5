/*
 * Holds one server instance's settings as a plain mutable bean, with defaults of port 800, Redis
 * port 6301, auto-start off and an empty version. The video-folder and version getters turn null
 * into an empty string. getDataDirPath works out the data folder, preferring one inside the video
 * folder over an explicit dataDir.
 */
package org.jeecg.desktop;

import java.io.File;

public class InstanceConfig {
    private String name;
    private String videoDir;
    private int port;
    private int redisPort;
    private boolean autoStartEnabled;
    private String appVersion;
    private String dataDir;

    public InstanceConfig() {
        this.name = "默认";
        this.port = 800;
        this.redisPort = 6301;
        this.autoStartEnabled = false;
        this.appVersion = "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVideoDir() {
        return videoDir != null ? videoDir : "";
    }

    public void setVideoDir(String videoDir) {
        this.videoDir = videoDir;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getRedisPort() {
        return redisPort;
    }

    public void setRedisPort(int redisPort) {
        this.redisPort = redisPort;
    }

    public boolean isAutoStartEnabled() {
        return autoStartEnabled;
    }

    public void setAutoStartEnabled(boolean autoStartEnabled) {
        this.autoStartEnabled = autoStartEnabled;
    }

    public String getAppVersion() {
        return appVersion != null ? appVersion : "";
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * A non-empty video folder V gives V, the separator and .YOUEDEN.TV_DATA. Without one the
     * explicit dataDir is used, and with neither the result is an empty string.
     */
    public String getDataDirPath() {
        if (videoDir != null && !videoDir.isEmpty()) {
            return videoDir + File.separator + ".YOUEDEN.TV_DATA";
        }
        if (dataDir != null && !dataDir.isEmpty()) {
            return dataDir;
        }
        return "";
    }

    public String getServerUrl() {
        return "http://127.0.0.1:" + port;
    }

    /**
     * Joins name and port, so name A on port 801 shows as A:801; toString returns the same text.
     */
    public String getDisplayName() {
        return name + ":" + port;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
