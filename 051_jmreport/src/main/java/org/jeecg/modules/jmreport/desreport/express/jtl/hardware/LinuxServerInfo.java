package org.jeecg.modules.jmreport.desreport.express.jtl.hardware;

/**
 * The CPU and board serial lookups of a Linux host (dmidecode), for the machine code.
 */
public class LinuxServerInfo extends HardwareInfoProvider {
    @Override
    protected String getCPUSerial() throws Exception {
        return execCommand("/bin/bash", "-c", "dmidecode -t processor | grep 'ID' | awk -F ':' '{print $2}' | head -n 1");
    }

    @Override
    protected String getMainBoardSerial() throws Exception {
        return execCommand("/bin/bash", "-c", "dmidecode -t baseboard | grep 'Serial Number' | awk -F ':' '{print $2}' | head -n 1");
    }
}
