/*
 * Writes a startup banner with the library version to the log at info level. The version is read
 * once, from the Implementation-Version of the class's package, and falls back to DEV when none is
 * available.
 */
package org.jeecg.modules.jmreport.config.init;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoPrinter {

    private static final Logger log = LoggerFactory.getLogger(LogoPrinter.class);

    /**
     * Computed once when the class loads, so every print call shows the same value.
     */
    private static final String VERSION_NO = getVersion();

    public static void print() {
        String startPromptLanguage = "\n" +
                "================================================================================================\n" +
                "            _ _ __  __       ____                       _   \n" +
                "           | (_)  \\/  |_   _|  _ \\ ___ _ __   ___  _ __| |_ \n" +
                "        _  | | | |\\/| | | | | |_) / _ \\ '_ \\ / _ \\| '__| __|\n" +
                "       | |_| | | |  | | |_| |  _ <  __/ |_) | (_) | |  | |_ \n" +
                "        \\___/|_|_|  |_|\\__,_|_| \\_\\___| .__/ \\___/|_|   \\__|\n" +
                "                                      |_|                   \n" +
                "\t\tVersion: " + VERSION_NO + "\n" +
                "\t\t打造 “简单|智能|专业 ” 的数据可视化报表。\n" +
                "\t\t官网：https://reporting.example\n" +
                "================================================================================================\n";
        log.info(startPromptLanguage);
    }

    private static String getVersion() {
        // getPackage can return null, and getImplementationVersion is null when the manifest has
        // no version entry; either case gives DEV.
        return Optional.ofNullable(LogoPrinter.class.getPackage())
                .map(Package::getImplementationVersion)
                .orElse("DEV");
    }
}
