/*
 * Logs a startup banner: an ASCII logo, the version and a tagline, as one info message. The
 * version is resolved once, when the class is initialised, from the package's implementation
 * version, and is "DEV" when none is available.
 */
package org.jeecg.modules.jmreport.config.init;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 打印启动标识和版本号
 */
public class LogoPrinter {
    /**
     * 版本号
     */
    private static final String VERSION_NO = getVersion();
    /**
     * VERSION_NO is set before this logger, which is safe because getVersion does not log.
     */
    private static final Logger log = LoggerFactory.getLogger(LogoPrinter.class);
    
    public static void print() {
        String banner = "\n" +
                "================================================================================================\n" +
                "            _ _ __  __       ____                       _   \n" +
                "           | (_)  \\/  |_   _|  _ \\ ___ _ __   ___  _ __| |_ \n" +
                "        _  | | | |\\/| | | | | |_) / _ \\ '_ \\ / _ \\| '__| __|\n" +
                "       | |_| | | |  | | |_| |  _ <  __/ |_) | (_) | |  | |_ \n" +
                "        \\___/|_|_|  |_|\\__,_|_| \\_\\___| .__/ \\___/|_|   \\__|\n" +
                "                                      |_|                   \n" +
                "\t\tVersion: " + VERSION_NO + "\n" +
                "\t\t打造 “简单|智能|专业 ” 的数据可视化报表。\n" +
                "\t\t官网：https://www.product.example\n" +
                "================================================================================================\n";
        log.info(banner);
    }
    
    /**
     * 获取版本号，取不到时为DEV
     */
    private static String getVersion() {
        // The package can be null and its implementation version absent, for example when running
        // from unpacked classes without a manifest entry. Either case falls through to "DEV".
        return Optional.ofNullable(LogoPrinter.class.getPackage()).map(Package::getImplementationVersion).orElse("DEV");
    }
}
