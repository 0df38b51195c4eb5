/*
 * Supplies the macOS serial hooks by running shell pipelines through bash, reading the platform
 * serial from ioreg and the hardware serial from system_profiler.
 */
package org.jeecg.modules.jmreport.desreport.express.jtl.hardware;

public class MacServerInfo extends HardwareInfoProvider {
    @Override
    protected String getCPUSerial() throws Exception {
        String command = "ioreg -l | grep IOPlatformSerialNumber";
        String result = "";
        // awk keeps the text after '=' and execCommand trims it; the quotes are then stripped, so
        // ` "ABC123"` becomes `ABC123`.
        String s = execCommand("/bin/bash", "-c", command + " | awk -F '=' '{print $2}' | head -n 1");
        if (null != s && !s.isEmpty() && !s.trim().isEmpty()) {
            result = s.replaceAll("\"", "");
        }
        return result;
    }

    @Override
    protected String getMainBoardSerial() throws Exception {
        return execCommand("/bin/bash", "-c", "system_profiler SPHardwareDataType |grep 'Serial Number' | awk -F ':' '{print $2}' | head -n 1");
    }
}
