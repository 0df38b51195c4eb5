/*
 * Writes a startup banner to the log that shows the version from the jar manifest. The version is
 * resolved once, when the class is initialised, and reused for every print() call.
 */
package org.jeecg.modules.jmreport.config.init;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoPrinter {

    private static final Logger log = LoggerFactory.getLogger(LogoPrinter.class);

    /**
     * 版本号
     */
    private static final String VERSION_NO = getVersion();

    /**
     * 打印logo
     */
    public static void print(){
        // The banner is rebuilt on each call, but VERSION_NO was computed during class
        // initialisation.
        String startPromptLanguage = "\n" +
                "================================================================================================\n" +
                "            _ _ __  __       ____                       _   \n" +
                "           | (_)  \\/  |_   _|  _ \\ ___ _ __   ___  _ __| |_ \n" +
                "        _  | | | |\\/| | | | | |_) / _ \\ '_ \\ / _ \\| '__| __|\n" +
                "       | |_| | | |  | | |_| |  _ <  __/ |_) | (_) | |  | |_ \n" +
                "        \\___/|_|_|  |_|\\__,_|_| \\_\\___| .__/ \\___/|_|   \\__|\n" +
                "                                      |_|                   \n" +
                "\t\tVersion: "+VERSION_NO+"\n" +
                "\t\t打造 “简单 | 智能 | 专业” 的 AI 数据可视化报表。\n" +
                "\t\t官网：https://report.example\n" +
                "================================================================================================";
        log.info(startPromptLanguage);
    }

    /**
     * getPackage() can return null and the manifest may have no implementation version. Either
     * case leaves the Optional empty, which falls through to the default.
     */
    private static String getVersion() {
        //从jar包清单中读取实现版本，读取不到时为DEV
        return Optional.ofNullable(LogoPrinter.class.getPackage())
                .map(Package::getImplementationVersion)
                .orElse("DEV");
    }
}
