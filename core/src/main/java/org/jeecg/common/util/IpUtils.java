/*
 * Finds a client address by checking proxy headers in a fixed order, falling back to the
 * connection's peer address. Also reports this host's own address.
 */
package org.jeecg.common.util;

import javax.servlet.http.HttpServletRequest;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The client address of a request (through proxies) and this server's address.
 */
public class IpUtils {

    private static final String UNKNOWN = "unknown";

    public static String getIpAddr(HttpServletRequest request) {
        String ip = null;
        // The loop stops at the first header that is present and not "unknown". If none qualifies,
        // ip still holds X-Real-IP's value, which the next check replaces.
        for (String header : new String[]{"x-forwarded-for", "Proxy-Client-IP", "WL-Proxy-Client-IP", "X-Real-IP"}) {
            ip = request.getHeader(header);
            if (oConvertUtils.isNotEmpty(ip) && !UNKNOWN.equalsIgnoreCase(ip)) {
                break;
            }
        }
        if (oConvertUtils.isEmpty(ip) || UNKNOWN.equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        // A forwarded chain "a, b, c" lists the client first, so only the text before the first
        // comma is kept.
        int comma = ip == null ? -1 : ip.indexOf(',');
        return comma > 0 ? ip.substring(0, comma).trim() : ip;
    }

    public static String getServerIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
