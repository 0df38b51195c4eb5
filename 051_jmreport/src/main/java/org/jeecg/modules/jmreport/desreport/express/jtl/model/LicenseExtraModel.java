/*
 * Carries host details for license checking: the OS name, IP and MAC lists, and the CPU and
 * mainboard serials. Its toString prints them as comma-separated name=value pairs, for example
 * osName=Linux,ipAddress=[...].
 */
package org.jeecg.modules.jmreport.desreport.express.jtl.model;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 扩展 License 效验模型参数
 */
@Data
public class LicenseExtraModel implements Serializable {
    private static final long serialVersionUID = 8600137500316662317L;
    /**
     * 当前操作系统名
     */
    private String osName;
    /**
     * 操作系统的ip列表
     */
    private List<String> ipAddress;
    /**
     * 操作系统的mac列表
     */
    private List<String> macAddress;
    /**
     * cpu序列号
     */
    private String cpuSerial;

    /**
     * 主板序列号
     */
    private String mainBoardSerial;


    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        info.append("osName=").append(osName);
        info.append(",ipAddress=").append(ipAddress);
        info.append(",macAddress=").append(macAddress);
        info.append(",cpuSerial=").append(cpuSerial);
        info.append(",mainBoardSerial=").append(mainBoardSerial);
        return info.toString();
    }
}
