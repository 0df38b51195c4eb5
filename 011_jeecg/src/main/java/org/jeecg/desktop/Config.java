/*
 * Keeps the desktop launcher's settings in a properties file under the user's home folder and
 * turns them into JVM arguments for starting the server jar. load builds the object, reads the
 * file and makes sure at least one instance entry exists. Most setters change the current
 * InstanceConfig and then call save, which rewrites the whole file. Per-instance values (video
 * folder, ports, auto-start, version) live in the instances list, chosen by currentInstanceIndex,
 * while the install flags are global. The path helpers prefer binaries bundled in the install
 * directory, then OS-dependent fallbacks, and toJavaArgs combines them into system properties.
 */
package org.jeecg.desktop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class Config {
    /**
     * Shared by all Config objects and filled only when getInstallDir is called, so
     * getCachedInstallDir returns null until then.
     */
    private static String cachedInstallDir;
    private String installDir;
    private String configFilePath;
    private boolean installed = false;
    private int installStep = 0;
    /**
     * Ordered per-instance settings; a list position is the N used in the instance.N. keys that
     * save writes, so reordering changes which keys each entry gets. After load it is never empty.
     */
    private List<InstanceConfig> instances = new ArrayList<>();
    /**
     * Picks the instance that the per-instance getters and setters act on; load,
     * setCurrentInstanceIndex and removeInstance keep it inside the list bounds.
     */
    private int currentInstanceIndex = 0;

    /**
     * Set once from os.name: "win" marks Windows and "mac" marks macOS; when neither matches, the
     * non-mac branches with Unix binary names are used.
     */
    private final boolean isWindows;
    private final boolean isMac;

    /**
     * Private so that objects come only from load, which then fills the fields from disk.
     */
    private Config(String installDir) {
        this.installDir = installDir;
        this.configFilePath = getConfigPath();
        String os = System.getProperty("os.name").toLowerCase();
        this.isWindows = os.contains("win");
        this.isMac = os.contains("mac");
    }

    /**
     * Creates the .youeden folder in the user's home folder as a side effect of construction and
     * returns the absolute path of config.properties inside it; the result of mkdirs is not
     * checked.
     */
    private String getConfigPath() {
        String userHome = System.getProperty("user.home");
        File configDir = new File(userHome, ".youeden");
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        return new File(configDir, "config.properties").getAbsolutePath();
    }

    /**
     * Any read or parse failure is printed and leaves whatever was set so far. For example, a
     * non-numeric install.step leaves installed set but loads no instances. If no instance came
     * out of the file, one default entry on port 800 with Redis port 6301 is added and written
     * back at once, so the first launch creates the file.
     */
    public static Config load(String installDir) {
        Config config = new Config(installDir);
        File file = new File(config.configFilePath);

        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                Properties props = new Properties();
                props.load(is);
                config.installed = Boolean.parseBoolean(props.getProperty("installed", "false"));
                config.installStep = Integer.parseInt(props.getProperty("install.step", "0"));
                config.loadInstances(props);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (config.instances.isEmpty()) {
            InstanceConfig defaultInstance = new InstanceConfig();
            defaultInstance.setName("默认");
            defaultInstance.setPort(800);
            defaultInstance.setRedisPort(6301);
            defaultInstance.setAutoStartEnabled(false);
            defaultInstance.setVideoDir("");
            config.instances.add(defaultInstance);
            config.currentInstanceIndex = 0;
            config.save();
        }
        return config;
    }

    /**
     * The number of comma-separated entries in instance.names sets how many instances are read.
     * Entry i is read from instance.i. keys, and the listed name is used only when instance.i.name
     * is missing.
     */
    private void loadInstances(Properties props) {
        String namesStr = props.getProperty("instance.names", "");
        if (namesStr != null && !namesStr.trim().isEmpty()) {
            String[] names = namesStr.split(",");
            for (int i = 0; i < names.length; i++) {
                String prefix = "instance." + i + ".";
                String name = props.getProperty(prefix + "name", names[i].trim());
                String videoDir = props.getProperty(prefix + "video.dir", "");
                // Missing ports default to 800+i and 6301+i, so index 2 with no port keys gets
                // port 802 and Redis port 6303. A non-numeric value throws NumberFormatException,
                // which is caught in load and leaves the list partly filled.
                int port = Integer.parseInt(props.getProperty(prefix + "port", String.valueOf(800 + i)));
                int redisPort = Integer.parseInt(props.getProperty(prefix + "redis.port", String.valueOf(6301 + i)));
                boolean autoStart = Boolean.parseBoolean(props.getProperty(prefix + "auto.start", "false"));
                String appVersion = props.getProperty(prefix + "app.version", "");

                InstanceConfig instance = new InstanceConfig();
                instance.setName(name);
                instance.setVideoDir(videoDir);
                instance.setPort(port);
                instance.setRedisPort(redisPort);
                instance.setAutoStartEnabled(autoStart);
                instance.setAppVersion(appVersion);
                instances.add(instance);
            }

            // An unparsable or out-of-range current index falls back to 0; for example,
            // instance.current=5 with three names gives 0.
            String currentStr = props.getProperty("instance.current", "0");
            try {
                currentInstanceIndex = Integer.parseInt(currentStr);
                if (currentInstanceIndex < 0 || currentInstanceIndex >= instances.size()) {
                    currentInstanceIndex = 0;
                }
            } catch (NumberFormatException e) {
                currentInstanceIndex = 0;
            }
            return;
        }

        // Fall back to the flat single-instance keys
        String videoDir = props.getProperty("video.dir", "");
        props.getProperty("data.dir", "");
        int port = Integer.parseInt(props.getProperty("port", "800"));
        int redisPort = Integer.parseInt(props.getProperty("redis.port", "6301"));
        boolean autoStart = Boolean.parseBoolean(props.getProperty("auto.start.enabled", "false"));
        String appVersion = props.getProperty("app.version", "");
        // The flat layout produces an instance only when video.dir is non-empty; otherwise nothing
        // is added and load supplies its default entry.
        if (!videoDir.isEmpty()) {
            InstanceConfig instance = new InstanceConfig();
            instance.setName("默认");
            instance.setVideoDir(videoDir);
            instance.setPort(port);
            instance.setRedisPort(redisPort);
            instance.setAutoStartEnabled(autoStart);
            instance.setAppVersion(appVersion);
            instances.add(instance);
        }
    }

    /**
     * Builds a fresh Properties object from memory on every call, so any key not written here,
     * such as the flat single-instance keys, is dropped from the file. Write failures are printed,
     * not thrown.
     */
    public void save() {
        File configFile = new File(configFilePath);
        File parentDir = configFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        Properties props = new Properties();
        props.setProperty("installed", String.valueOf(installed));
        props.setProperty("install.step", String.valueOf(installStep));

        StringBuilder namesBuilder = new StringBuilder();
        for (int i = 0; i < instances.size(); i++) {
            if (i > 0) {
                namesBuilder.append(",");
            }
            // Commas become spaces so that the names list splits back into the same count on load;
            // the exact name is still stored under instance.i.name.
            namesBuilder.append(instances.get(i).getName().replace(",", " "));
        }
        props.setProperty("instance.names", namesBuilder.toString());
        props.setProperty("instance.current", String.valueOf(currentInstanceIndex));

        for (int i = 0; i < instances.size(); i++) {
            InstanceConfig inst = instances.get(i);
            String prefix = "instance." + i + ".";
            props.setProperty(prefix + "name", inst.getName());
            props.setProperty(prefix + "video.dir", inst.getVideoDir());
            props.setProperty(prefix + "port", String.valueOf(inst.getPort()));
            props.setProperty(prefix + "redis.port", String.valueOf(inst.getRedisPort()));
            props.setProperty(prefix + "auto.start", String.valueOf(inst.isAutoStartEnabled()));
            // An empty version is left out, and on reload the missing key reads back as an empty
            // string.
            if (inst.getAppVersion() != null && !inst.getAppVersion().isEmpty()) {
                props.setProperty(prefix + "app.version", inst.getAppVersion());
            }
        }

        try (OutputStream os = new FileOutputStream(configFile)) {
            props.store(os, "YOUEDEN.TV Configuration");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<InstanceConfig> getInstances() {
        return instances;
    }

    /**
     * Falls back to the first entry when the index is out of range, and returns null only for an
     * empty list; the delegates below treat null as a reason to return their defaults.
     */
    public InstanceConfig getCurrentInstance() {
        if (currentInstanceIndex >= 0 && currentInstanceIndex < instances.size()) {
            return instances.get(currentInstanceIndex);
        }
        return instances.isEmpty() ? null : instances.get(0);
    }

    public int getCurrentInstanceIndex() {
        return currentInstanceIndex;
    }

    /**
     * An out-of-range index is ignored and nothing is saved.
     */
    public void setCurrentInstanceIndex(int index) {
        if (index >= 0 && index < instances.size()) {
            currentInstanceIndex = index;
            save();
        }
    }

    /**
     * The added instance becomes current, and the file is saved right away.
     */
    public void addInstance(InstanceConfig instance) {
        instances.add(instance);
        currentInstanceIndex = instances.size() - 1;
        save();
    }

    /**
     * Index 0 is never removed, so this method cannot empty the list. The current index shifts so
     * it keeps pointing at the same instance. If the removed entry was current, the entry that
     * moves into its slot becomes current, or the last one if it was at the end. With current 2 of
     * 3, removing 1 gives current 1, and removing 2 clamps current to 1.
     */
    public void removeInstance(int index) {
        if (index > 0 && index < instances.size()) {
            instances.remove(index);
            if (index < currentInstanceIndex) {
                currentInstanceIndex--;
            }
            if (currentInstanceIndex >= instances.size()) {
                currentInstanceIndex = instances.size() - 1;
            }
            if (currentInstanceIndex < 0) {
                currentInstanceIndex = 0;
            }
            save();
        }
    }

    /**
     * Scans upward from 800 past the ports stored in instances, so with 800, 801 and 803 taken it
     * returns 802. It checks only this list, not whether the port is open on the machine.
     */
    public int getNextAvailablePort() {
        Set<Integer> usedPorts = new HashSet<>();
        for (InstanceConfig inst : instances) {
            usedPorts.add(inst.getPort());
        }
        int port = 800;
        while (usedPorts.contains(port)) {
            port++;
        }
        return port;
    }

    /**
     * Same upward scan over the stored Redis ports, starting at 6301.
     */
    public int getNextAvailableRedisPort() {
        Set<Integer> usedPorts = new HashSet<>();
        for (InstanceConfig inst : instances) {
            usedPorts.add(inst.getRedisPort());
        }
        int port = 6301;
        while (usedPorts.contains(port)) {
            port++;
        }
        return port;
    }

    /**
     * These delegates read from the current instance, and the setters write to it and then save,
     * so each change reaches disk at once. The fallback values (empty string, 800, 6301, false)
     * apply only when there is no instance.
     */
    public String getVideoDir() {
        InstanceConfig inst = getCurrentInstance();
        return inst != null ? inst.getVideoDir() : "";
    }

    public void setVideoDir(String videoDir) {
        InstanceConfig inst = getCurrentInstance();
        if (inst != null) {
            inst.setVideoDir(videoDir);
            save();
        }
    }

    public int getPort() {
        InstanceConfig inst = getCurrentInstance();
        return inst != null ? inst.getPort() : 800;
    }

    public void setPort(int port) {
        InstanceConfig inst = getCurrentInstance();
        if (inst != null) {
            inst.setPort(port);
            save();
        }
    }

    public int getRedisPort() {
        InstanceConfig inst = getCurrentInstance();
        return inst != null ? inst.getRedisPort() : 6301;
    }

    public void setRedisPort(int redisPort) {
        InstanceConfig inst = getCurrentInstance();
        if (inst != null) {
            inst.setRedisPort(redisPort);
            save();
        }
    }

    public boolean isAutoStartEnabled() {
        InstanceConfig inst = getCurrentInstance();
        return inst != null && inst.isAutoStartEnabled();
    }

    public void setAutoStartEnabled(boolean autoStartEnabled) {
        InstanceConfig inst = getCurrentInstance();
        if (inst != null) {
            inst.setAutoStartEnabled(autoStartEnabled);
            save();
        }
    }

    public String getDataDir() {
        InstanceConfig inst = getCurrentInstance();
        return inst != null ? inst.getDataDir() : "";
    }

    /**
     * Resolved by InstanceConfig.getDataDirPath, which prefers a folder inside the video
     * directory.
     */
    public String getDataDirPath() {
        InstanceConfig inst = getCurrentInstance();
        return inst != null ? inst.getDataDirPath() : "";
    }

    public void setDataDir(String dataDir) {
        InstanceConfig inst = getCurrentInstance();
        if (inst != null) {
            inst.setDataDir(dataDir);
            save();
        }
    }

    public String getAppVersion() {
        InstanceConfig inst = getCurrentInstance();
        return inst != null ? inst.getAppVersion() : "";
    }

    public void setAppVersion(String appVersion) {
        InstanceConfig inst = getCurrentInstance();
        if (inst != null) {
            inst.setAppVersion(appVersion);
            save();
        }
    }

    public boolean isInstalled() {
        return installed;
    }

    /**
     * Install flags are not saved here; a caller must call save to persist them.
     */
    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public int getInstallStep() {
        return installStep;
    }

    public void setInstallStep(int installStep) {
        this.installStep = installStep;
    }

    /**
     * Besides returning the value, copies it into the static cache read by getCachedInstallDir;
     * setInstallDir alone does not update that cache.
     */
    public String getInstallDir() {
        cachedInstallDir = installDir;
        return installDir;
    }

    public static String getCachedInstallDir() {
        return cachedInstallDir;
    }

    public void setInstallDir(String installDir) {
        this.installDir = installDir;
    }

    public String getServerUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * On macOS the jar in the bundle's Contents/Resources is preferred over the one in
     * Contents/app. Other systems, or a bundle that has neither, get app/youeden.jar under the
     * install directory, and that path is returned even when the file is missing.
     */
    public String getMainJarPath() {
        if (isMac) {
            File resourcesJar = new File(installDir + "/Contents/Resources/youeden.jar");
            if (resourcesJar.exists()) {
                return resourcesJar.getAbsolutePath();
            }
            File bundleJar = new File(installDir + "/Contents/app/youeden.jar");
            if (bundleJar.exists()) {
                return bundleJar.getAbsolutePath();
            }
        }

        File appJar = new File(installDir + File.separator + "app" + File.separator + "youeden.jar");
        if (appJar.exists()) {
            return appJar.getAbsolutePath();
        }

        return installDir + File.separator + "app" + File.separator + "youeden.jar";
    }

    /**
     * On macOS only the bundled runtime is tried before falling back to java on the PATH.
     * Elsewhere the bundled runtime file is named java.exe, so a non-Windows, non-mac system gets
     * java unless such a file exists.
     */
    public String getJavaPath() {
        if (isMac) {
            File bundleJava = new File(installDir + "/Contents/Java/runtime/bin/java");
            if (bundleJava.exists()) {
                return bundleJava.getAbsolutePath();
            }
            return "java";
        }

        File runtimeJava = new File(installDir + File.separator + "runtime" + File.separator + "bin" + File.separator + "java.exe");
        if (runtimeJava.exists()) {
            return runtimeJava.getAbsolutePath();
        }

        return "java";
    }

    /**
     * macOS reuses getJavaPath. Otherwise the order is the bundled javaw.exe, then a javaw.exe
     * beside whatever getJavaPath returned, then javaw on the PATH. When getJavaPath returns the
     * bare name java, its parent is null and that middle step is skipped.
     */
    public String getJavaWPath() {
        if (isMac) {
            return getJavaPath();
        }

        File runtimeJavaW = new File(installDir + File.separator + "runtime" + File.separator + "bin" + File.separator + "javaw.exe");
        if (runtimeJavaW.exists()) {
            return runtimeJavaW.getAbsolutePath();
        }

        File javaPath = new File(getJavaPath());
        File parentDir = javaPath.getParentFile();
        if (parentDir != null) {
            File javawFile = new File(parentDir, "javaw.exe");
            if (javawFile.exists()) {
                return javawFile.getAbsolutePath();
            }
        }

        return "javaw";
    }

    /**
     * The port suffix keeps the scripts of different instances apart; port 801 gives
     * start_app_801.vbs on Windows and Contents/MacOS/start_801.sh on macOS.
     */
    public String getStartupScriptPath() {
        InstanceConfig inst = getCurrentInstance();
        String suffix = inst != null ? "_" + inst.getPort() : "";
        if (isMac) {
            return installDir + "/Contents/MacOS/start" + suffix + ".sh";
        }
        return installDir + File.separator + "start_app" + suffix + ".vbs";
    }

    /**
     * Looks for a binary bundled under the install directory first. If none is found, Windows gets
     * the bare name, and other systems check two fixed install locations before falling back to
     * the bare name for a PATH lookup. getFfprobePath and getTesseractPath use the same order.
     */
    public String getFfmpegPath() {
        String binName = isWindows ? "ffmpeg.exe" : "ffmpeg";
        File bundled = new File(installDir, (isMac ? "Contents/MacOS/ffmpeg/bin/" : "ffmpeg/bin/") + binName);
        if (bundled.exists()) {
            return bundled.getAbsolutePath();
        }

        if (isWindows) {
            return "ffmpeg";
        }

        File brewFfmpeg = new File("/opt/homebrew/bin/ffmpeg");
        if (brewFfmpeg.exists()) {
            return brewFfmpeg.getAbsolutePath();
        }

        File usrFfmpeg = new File("/usr/local/bin/ffmpeg");
        if (usrFfmpeg.exists()) {
            return usrFfmpeg.getAbsolutePath();
        }

        return "ffmpeg";
    }

    public String getFfprobePath() {
        String binName = isWindows ? "ffprobe.exe" : "ffprobe";
        File bundled = new File(installDir, (isMac ? "Contents/MacOS/ffmpeg/bin/" : "ffmpeg/bin/") + binName);
        if (bundled.exists()) {
            return bundled.getAbsolutePath();
        }

        if (isWindows) {
            return "ffprobe";
        }

        File brewFfprobe = new File("/opt/homebrew/bin/ffprobe");
        if (brewFfprobe.exists()) {
            return brewFfprobe.getAbsolutePath();
        }

        File usrFfprobe = new File("/usr/local/bin/ffprobe");
        if (usrFfprobe.exists()) {
            return usrFfprobe.getAbsolutePath();
        }

        return "ffprobe";
    }

    public String getTesseractPath() {
        String binName = isWindows ? "tesseract.exe" : "tesseract";
        // Outside macOS the bundled tesseract sits directly in tesseract/, not in a bin subfolder.
        File bundled = new File(installDir, (isMac ? "Contents/MacOS/tesseract/bin/" : "tesseract/") + binName);
        if (bundled.exists()) {
            return bundled.getAbsolutePath();
        }

        if (isWindows) {
            return "tesseract";
        }

        File brewTess = new File("/opt/homebrew/bin/tesseract");
        if (brewTess.exists()) {
            return brewTess.getAbsolutePath();
        }

        File usrTess = new File("/usr/local/bin/tesseract");
        if (usrTess.exists()) {
            return usrTess.getAbsolutePath();
        }

        return "tesseract";
    }

    /**
     * Returns null when no tessdata directory exists, which makes toJavaArgs leave out the
     * tessdata property. The second check differs from the first only on macOS, where it tries the
     * non-bundle layout.
     */
    public String getTessdataPath() {
        File bundled = new File(installDir, isMac ? "Contents/MacOS/tesseract/tessdata" : "tesseract/tessdata");
        if (bundled.exists() && bundled.isDirectory()) {
            return bundled.getAbsolutePath();
        }

        File altBundled = new File(installDir + File.separator + "tesseract" + File.separator + "tessdata");
        if (altBundled.exists() && altBundled.isDirectory()) {
            return altBundled.getAbsolutePath();
        }

        return null;
    }

    /**
     * The per-instance plist name carries the port, so port 800 adds _800 before .plist.
     */
    public String getLaunchAgentPlistPath() {
        InstanceConfig inst = getCurrentInstance();
        String suffix = inst != null ? "_" + inst.getPort() : "";
        String userHome = System.getProperty("user.home");
        return userHome + "/Library/LaunchAgents/com.youeden.tv" + suffix + ".plist";
    }

    public String getMacAppSupportDir() {
        String userHome = System.getProperty("user.home");
        return userHome + "/Library/Application Support/YOUEDEN.TV";
    }

    /**
     * Creates the data folder and its db, logs and ffmpeg-temp subfolders, which toJavaArgs points
     * the server at; the results of mkdirs are not checked.
     */
    public void ensureDirectories(String dataDirPath) {
        File dataDir = new File(dataDirPath);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        File dbDir = new File(dataDirPath + File.separator + "db");
        if (!dbDir.exists()) {
            dbDir.mkdirs();
        }

        File logsDir = new File(dataDirPath + File.separator + "logs");
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }

        File ffmpegTemp = new File(dataDirPath + File.separator + "ffmpeg-temp");
        if (!ffmpegTemp.exists()) {
            ffmpegTemp.mkdirs();
        }
    }

    /**
     * Builds the -D system properties for launching the server jar for the current instance,
     * creating the data folders first.
     */
    public String[] toJavaArgs() {
        String dataDirPath = getDataDirPath();
        ensureDirectories(dataDirPath);

        String dbFilePath = dataDirPath + File.separator + "db" + File.separator + "youeden_prod.db";
        // The SQLite connection waits up to 30000 ms on a locked database and uses write-ahead
        // logging; with data folder D the database file is D/db/youeden_prod.db.
        String dbUrl = "jdbc:sqlite:" + dbFilePath + "?busy_timeout=30000&journal_mode=WAL";

        String ffmpegPath = getFfmpegPath();
        String ffprobePath = getFfprobePath();
        String tesseractPath = getTesseractPath();
        String tessdataPath = getTessdataPath();

        String videoDir = getVideoDir();
        // Without a configured video folder, the monitored root is the user's Movies folder on
        // macOS and the Videos folder elsewhere, written with a Windows backslash.
        if (videoDir == null || videoDir.isEmpty()) {
            if (isMac) {
                videoDir = System.getProperty("user.home") + "/Movies";
            } else {
                videoDir = System.getProperty("user.home") + "\\Videos";
            }
        }

        List<String> args = new ArrayList<>();
        args.add("-Dspring.profiles.active=desktop");
        args.add("-Dserver.port=" + getPort());
        // Static files are served from the data folder first, then from the jar's classpath.
        args.add("-Dspring.web.resources.static-locations=file:" + dataDirPath + "/static/,classpath:/static/");
        args.add("-Dspring.datasource.dynamic.primary=sqlite");
        args.add("-Dspring.datasource.dynamic.datasource.sqlite.url=" + dbUrl);
        args.add("-Dcache.mode=memory");
        // The Redis switch is off and the cache is in memory, but the Redis port property is still
        // passed on.
        args.add("-Djeecg.redis.enabled=false");
        args.add("-Dredis.port=" + getRedisPort());
        args.add("-Duser.data.dir=" + dataDirPath);
        args.add("-Dmonitor.root.dir=" + videoDir);
        args.add("-Dlogging.file.path=" + dataDirPath + File.separator + "logs");
        args.add("-Djava.awt.headless=true");
        args.add("-Dffmpeg.path=" + ffmpegPath);
        args.add("-Dffmpeg.ffprobe-path=" + ffprobePath);
        args.add("-Dffmpeg.temp-dir=" + dataDirPath + File.separator + "ffmpeg-temp");

        // The tesseract path is passed only when lookup found a concrete file, not when it fell
        // back to the bare PATH name.
        if (tesseractPath != null && !tesseractPath.equals("tesseract") && !tesseractPath.equals("tesseract.exe")) {
            args.add("-Dtesseract.path=" + tesseractPath);
        }
        if (tessdataPath != null) {
            args.add("-Dtesseract.tessdata-path=" + tessdataPath);
        }

        return args.toArray(new String[0]);
    }

    public boolean migrateDataDirIfNeeded() {
        return true;
    }

    /**
     * Recursively copies source into target, creating target if needed and overwriting existing
     * files in 8192-byte chunks. listFiles returns null for a non-directory or unreadable source,
     * and that branch ends without error.
     */
    private void copyDirectory(File source, File target) throws IOException {
        if (!target.exists()) {
            target.mkdirs();
        }

        File[] files = source.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            File destFile = new File(target, file.getName());
            if (file.isDirectory()) {
                copyDirectory(file, destFile);
            } else {
                try (FileInputStream fis = new FileInputStream(file);
                     FileOutputStream fos = new FileOutputStream(destFile)) {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        fos.write(buffer, 0, length);
                    }
                }
            }
        }
    }

    /**
     * Treats a port as taken when a TCP connect to localhost succeeds within 500 ms; any failure,
     * including refusal or timeout, counts as free.
     */
    public boolean isPortInUse(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Probes up to 100 consecutive ports starting at the stored Redis port; if 6301 and 6302 are
     * busy it returns 6303. A port other than the stored one is written to the current instance
     * and saved. When all 100 ports are busy, a RuntimeException is thrown.
     */
    public int findAvailableRedisPort() {
        int portToCheck = getRedisPort();
        int maxAttempts = 100;

        for (int i = 0; i < maxAttempts; i++) {
            if (!isPortInUse(portToCheck)) {
                if (portToCheck != getRedisPort()) {
                    setRedisPort(portToCheck);
                    save();
                }
                return portToCheck;
            }
            portToCheck++;
        }
        throw new RuntimeException("无法找到可用的 Redis 端口");
    }
}
