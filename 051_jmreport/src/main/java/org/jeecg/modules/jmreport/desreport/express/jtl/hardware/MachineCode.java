/*
 * Turns the current host's hardware data into a fixed-length code. The provider is chosen by the
 * prefix of the lowercased os.name, and the model it returns is stamped with that OS name. The
 * model's string form is then hashed with MD5 twice, giving a 32-character uppercase hex machine
 * code.
 */
package org.jeecg.modules.jmreport.desreport.express.jtl.hardware;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jeecg.modules.jmreport.desreport.express.jtl.model.LicenseExtraModel;

public class MachineCode {

    private static final WindowsServerInfo WINDOWS_INFO = new WindowsServerInfo();

    private static final LinuxServerInfo LINUX_INFO = new LinuxServerInfo();

    private static final MacServerInfo MAC_INFO = new MacServerInfo();

    /**
     * 获取硬件信息
     *
     * @return LicenseExtraModel
     */
    public static LicenseExtraModel getServerInfo() {
        String osName = System.getProperty("os.name").toLowerCase();
        HardwareInfoProvider provider;
        if (osName.startsWith("windows")) {
            provider = WINDOWS_INFO;
        } else if (osName.startsWith("linux")) {
            provider = LINUX_INFO;
        } else if (osName.startsWith("mac os")) {
            provider = MAC_INFO;
        } else {
            // Any OS name that does not start with windows, linux or mac os falls back to the
            // Linux provider.
            provider = LINUX_INFO;
        }
        LicenseExtraModel serverInfo = provider.getServerInfos();
        serverInfo.setOsName(osName);
        return serverInfo;
    }

    /**
     * 获取机器码
     *
     * @return String
     */
    public static String getMachineCode() {
        // The code depends entirely on the model's toString, so any field that differs between
        // runs, such as an added IP address, changes the machine code.
        return computeDigest(getServerInfo().toString());
    }

    //计算MD5
    private static String computeDigest(String targetString) {
        // Hashes the input joined with its own hash: for input s the result is md5Hex(s +
        // md5Hex(s)).
        return md5Hex(targetString + md5Hex(targetString));
    }

    //MD5, 并且16进制编码
    private static String md5Hex(String targetString) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(targetString.getBytes(Charset.defaultCharset()));
            byte[] messageDigest = digest.digest();
            char[] sign = new char[]{
                    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                    'A', 'B', 'C', 'D', 'E', 'F'};

            char[] result = new char[32];
            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte b = messageDigest[i];
                // b is widened to int with sign extension before the unsigned shift, and the 0xf
                // mask removes the extended bits. For byte 0xAB (-85), the int 0xFFFFFFAB shifts
                // to 0x0FFFFFFA and masks to 0xA, so the loop writes 'A' and then 'B'.
                result[k++] = sign[b >>> 4 & 0xf];
                result[k++] = sign[b & 0xf];
            }
            return new String(result);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
