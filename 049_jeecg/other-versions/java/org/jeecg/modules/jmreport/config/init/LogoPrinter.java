/*
 * Builds and logs a startup banner with ASCII art, the library version and a tagline.
 */
package org.jeecg.modules.jmreport.config.init;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LogoPrinter {

    /**
     * Resolved once, when the class is initialised, from the package's manifest
     * Implementation-Version.
     */
    private static final String VERSION_NO = getVersion();

    public static void print() {
        String BANNER = ""
                + "\n================================================================================================"
                + "\n            _ _ __  __       ____                       _   "
                + "\n           | (_)  \\/  |_   _|  _ \\ ___ _ __   ___  _ __| |_ "
                + "\n        _  | | | |\\/| | | | | |_) / _ \\ '_ \\ / _ \\| '__| __|"
                + "\n       | |_| | | |  | | |_| |  _ <  __/ |_) | (_) | |  | |_ "
                + "\n        \\___/|_|_|  |_|\\__,_|_| \\_\\___| .__/ \\___/|_|   \\__|"
                + "\n                                      |_|                   "
                + "\n\t\tVersion: " + VERSION_NO
                + "\n\t\t打造 “简单|智能|专业 ” 的数据可视化报表。"
                + "\n\t\t官网：https://www.product.example"
                + "\n================================================================================================"
                + "\n";
        // The whole banner goes out as one multi-line info message.
        log.info(BANNER);
    }

    private static String getVersion() {
        // Falls back to "DEV" when either the package or its implementation version is null, as
        // when classes are not loaded from a jar with a manifest.
        return Optional.ofNullable(LogoPrinter.class.getPackage())
                .map(Package::getImplementationVersion)
                .orElse("DEV");
    }

}
