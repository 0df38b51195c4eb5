/*
 * Collects host identity data into a LicenseExtraModel: non-loopback IP addresses, the MAC
 * addresses of the interfaces that own them, and two serial numbers that subclasses supply for
 * each operating system. getServerInfos drives the flow. It calls getLocalAllInetAddress once for
 * the IP list and again for the MAC list, then calls the two abstract serial hooks. Subclasses can
 * build those hooks on execCommand, which returns only the first trimmed output line of a process.
 */
package org.jeecg.modules.jmreport.desreport.express.jtl.hardware;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.desreport.express.jtl.model.LicenseExtraModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HardwareInfoProvider {

    private static final Logger log = LoggerFactory.getLogger(HardwareInfoProvider.class);

    /**
     * 获取服务硬件信息
     *
     * @return LicenseExtraModel
     */
    public LicenseExtraModel getServerInfos() {
        // The four setters share one try block in the order IP, MAC, CPU, board, so a failure
        // stops at that step. For example, if getCPUSerial throws, the board serial stays unset
        // and the partly filled model is still returned instead of an exception.
        LicenseExtraModel model = new LicenseExtraModel();
        try {
            //获取网卡，获取地址
            model.setIpAddress(getIpAddress());
            model.setMacAddress(getMacAddress());
            model.setCpuSerial(getCPUSerial());
            model.setMainBoardSerial(getMainBoardSerial());
        } catch (Exception e) {
            log.error("获取服务器硬件信息失败", e);
        }
        return model;
    }

    /**
     * 获取去重后的IP地址
     *
     * @return List<String>
     * @throws Exception Ex
     */
    protected List<String> getIpAddress() throws Exception {
        // Stays null when no address passes the filter, because getLocalAllInetAddress returns an
        // empty list rather than null; callers therefore receive null, not an empty list.
        List<String> result = null;
        List<InetAddress> inetAddresses = getLocalAllInetAddress();
        if (inetAddresses != null && !inetAddresses.isEmpty()) {
            result = inetAddresses.stream().map(InetAddress::getHostAddress).distinct().map(String::toLowerCase).collect(Collectors.toList());
        }
        return result;
    }

    /**
     * 获取去重后的MAC地址
     *
     * @return List<String>
     * @throws Exception Ex
     */
    protected List<String> getMacAddress() throws Exception {
        List<String> result = null;
        List<InetAddress> inetAddresses = getLocalAllInetAddress();
        // Each address is mapped to the MAC of the interface that owns it, so two IPs on one
        // network card give the same string and distinct keeps only one. An address whose lookup
        // throws SocketException adds a null entry.
        if (inetAddresses != null && !inetAddresses.isEmpty()) {
            /**
             * formatHardwareAddress：格式化硬件地址，并去重
             */
            result = inetAddresses.stream().map(this::formatHardwareAddress).distinct().collect(Collectors.toList());
        }
        return result;
    }

    /**
     * 获取CPU序列
     *
     * @return String
     * @throws Exception Ex
     */
    protected abstract String getCPUSerial() throws Exception;

    /**
     * 获取主板序列
     *
     * @return String
     * @throws Exception Ex
     */
    protected abstract String getMainBoardSerial() throws Exception;

    //执行Shell命令，并返回结果
    protected String execCommand(String... command) throws IOException {
        //执行command
        Process process = Runtime.getRuntime().exec(command);
        //关闭输出流
        process.getOutputStream().close();
        // Only the first output line is read, and the process is not waited on. A line that is
        // blank after trimming yields the empty string, so callers get "" instead of whitespace.
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        //读取命令输出的第一行
        String line = reader.readLine().trim();
        String result = "";
        if (!line.isEmpty()) {
            result = line;
        }
        reader.close();
        return result;
    }

    //获取当前机器的所有InetAddress
    protected List<InetAddress> getLocalAllInetAddress() throws Exception {
        /**
         * ArrayList(4)表示容量为4的ArrayList
         */
        List<InetAddress> addresses = new ArrayList<>(4);
        //获取机器上的所有接口
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        // Keeps the addresses of every interface except loopback, link-local and multicast ones,
        // IPv4 and IPv6 alike. The list is rebuilt on each call, so the IP lookup and the MAC
        // lookup each enumerate the interfaces afresh.
        while (networkInterfaces.hasMoreElements()) {
            //获取接口的地址
            Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                //获取下一个IP地址
                InetAddress inetAddress = inetAddresses.nextElement();
                //筛选出符合条件的IP地址
                if (!inetAddress.isLoopbackAddress()
                        && !inetAddress.isLinkLocalAddress()
                        && !inetAddress.isMulticastAddress()) {
                    addresses.add(inetAddress);
                }
            }
        }
        return addresses;
    }

    protected String formatHardwareAddress(InetAddress address) {
        try {
            //根据本地IP，获取到网络接口
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
            //以字节数组形式获取MAC地址
            byte[] hardwareAddress = networkInterface.getHardwareAddress();
            // Builds dash-separated hex pairs: for the bytes 0x00, 0x1A, 0x0B the loop yields
            // "00-1a-0b", and toUpperCase turns it into "00-1A-0B".
            StringBuilder stringBuilder = new StringBuilder();
            //格式化MAC地址
            for (int index = 0; index < hardwareAddress.length; index++) {
                if (index != 0) {
                    stringBuilder.append("-");
                }
                //“&0xFF”把字节转为无符号值，再转成十六进制
                String partHexString = Integer.toHexString(hardwareAddress[index] & 0xFF);
                //不足两位时补0
                if (partHexString.length() == 1) {
                    stringBuilder.append("0").append(partHexString);
                } else {
                    stringBuilder.append(partHexString);
                }
            }
            return stringBuilder.toString().toUpperCase();
        } catch (SocketException e) {
            log.error(e.getMessage(), e);
            // A failed lookup is logged and mapped to null, so it does not abort the whole MAC
            // list.
            return null;
        }
    }
}
