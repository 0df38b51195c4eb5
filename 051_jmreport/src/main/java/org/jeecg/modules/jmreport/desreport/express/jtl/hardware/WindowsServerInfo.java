package org.jeecg.modules.jmreport.desreport.express.jtl.hardware;

/**
 * The CPU and board serial lookups of a Windows host (wmic, header line skipped), for the machine code.
 */
public class WindowsServerInfo extends HardwareInfoProvider {
    @Override
    protected String getCPUSerial() throws Exception {
        return execCommand("cmd", "/c", "wmic cpu get processorid | more +1");
    }

    @Override
    protected String getMainBoardSerial() throws Exception {
        return execCommand("cmd", "/c", "wmic baseboard get serialnumber | more +1");
    }
}
