/*
 * Guards outbound API data-set calls. checkUrl decides whether address checking is on, builds a
 * cached IpWhitelist from several configured lists, then runs a fixed sequence of exits and
 * refusals on the URL host. Host-name entries and requests back to this service end the check
 * early, and host:port entries are matched against DNS results. Link-local and wildcard targets
 * are always refused, and any other private or reserved address must match an exact-IP or CIDR
 * entry. isPrivateAddress unwraps IPv4 addresses embedded in IPv6 forms so they are judged by the
 * same rules.
 */
package org.jeecg.modules.jmreport.desreport.util;

import javax.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.oss.dto.Firewall;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;

@Slf4j
public class AddressFirewall {

    /**
     * Fetched from the Spring context on the first checkUrl call and then reused. isSelfRequest
     * treats null here as having no apiBasePath.
     */
    private static JmReportBaseConfig baseConfig = null;

    /**
     * Built only on the first checkUrl call whose merged list is non-empty; later calls reuse it
     * without rebuilding.
     */
    private static IpWhitelist whitelist = null;

    private AddressFirewall() {}

    public static void checkUrl(String urlStr) {
        if (null == baseConfig) {
            baseConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
        }
        Firewall firewall = baseConfig.getFirewall();
        // 是否开启地址校验
        boolean ipCheck = firewall != null && (Boolean.FALSE.equals(firewall.getAllowLocalAddress()) || Boolean.TRUE.equals(firewall.getApiDsIpCheck())) || isLocalAccessAllowed();
        // Checking runs when the firewall config explicitly disallows local addresses or enables
        // apiDsIpCheck, or when jeecg.firewall.allow-local-address binds to false. Because &&
        // binds tighter than ||, that property alone turns checking on, even when getFirewall() is
        // null.
        if (!ipCheck) {
            return;
        }

        // 构建白名单：localAddressWhiteList（系统级通用） + apiDsIpWhite（API 数据集专用）
        List<String> apiDsIpWhite = new ArrayList<>();
        // Entries from the three sources are concatenated without de-duplication; IpWhitelist then
        // sorts each entry into its own bucket.
        if (firewall != null && firewall.getLocalAddressWhiteList() != null) {
            apiDsIpWhite.addAll(firewall.getLocalAddressWhiteList());
        }
        if (firewall != null && firewall.getApiDsIpWhite() != null) {
            apiDsIpWhite.addAll(firewall.getApiDsIpWhite());
        }
        // 追加 jeecg.firewall.local-address-white-list 配置
        apiDsIpWhite.addAll(getJeecgLocalAddressWhiteList());
        if (OkConvertUtils.isNotEmpty(apiDsIpWhite) && whitelist == null) {
            whitelist = new IpWhitelist(apiDsIpWhite);
        }
        try {
            URL url = new URL(urlStr);
            String host = url.getHost();
            log.debug("域名或IP地址: {}", host);
            // 1. 短路白名单：host 字面量直接精确匹配
            if (null != whitelist && whitelist.containsHost(host)) {
                // 白名单仅跳过私网拦截，链路本地/0.0.0.0 仍禁止
                InetAddress[] dnsAddresses = InetAddress.getAllByName(host);
                checkLinkLocalAddresses(dnsAddresses, urlStr);
                return;
            }
            // 2. SSRF 自请求豁免：URL 指向当前 JMReport 服务自身（拼写 localhost:port 等）一律放行
            if (isSelfRequest(url)) {
                // A self-request returns before any link-local or private-address check.
                return;
            }
            // DNS 解析
            InetAddress[] addresses = InetAddress.getAllByName(host);
            // 3. host:port 白名单：IP:PORT 需端口匹配 + 全部 IP 在 host 解析集合内
            int port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
            if (null != whitelist && whitelist.matchesHostPort(addresses, port)) {
                // 白名单仅跳过私网拦截，链路本地/0.0.0.0 仍禁止
                checkLinkLocalAddresses(addresses, urlStr);
                return;
            }
            // 4. 链路本地 / 0.0.0.0 / 0.x.x.x / :: 始终禁止（含白名单，公有云元数据防护）
            checkLinkLocalAddresses(addresses, urlStr);
            // 5. 内网/保留地址必须在 IP 白名单内
            for (InetAddress addr : addresses) {
                // Every resolved address is checked. A name that resolves to one public and one
                // private address is refused unless the private one is whitelisted.
                if (isPrivateAddress(addr)) {
                    boolean allowed = null != whitelist && whitelist.containsAddress(addr.getHostAddress());
                    if (!allowed) {
                        // The message offers host:port as the entry to add, built from the URL
                        // host and the port computed above.
                        throw new JimuReportException(JimuI18nUtils.getAndReplace(
                                "jm.api.localAddrDenied",
                                "安全模式下,不允许调用白名单外的内网/保留地址接口：{0}。如需放行，请在 jeecg.jmreport.firewall.localAddressWhiteList 中配置 地址:端口（如 {1}）", urlStr, host + ":" + port));
                    }
                }
            }
        } catch (MalformedURLException e) {
            log.error("无效的URL: {}", urlStr, e);
            throw new JimuReportException(JimuI18nUtils.getAndReplace("jm.api.apiUrlInvalid", "接口地址无效，已拒绝调用：{0}", urlStr));
        } catch (UnknownHostException e) {
            log.error("无法解析主机: {}", e.getMessage(), e);
            throw new JimuReportException(JimuI18nUtils.getAndReplace("jm.api.apiUrlUnresolved", "接口地址无法解析，已拒绝调用：{0}", urlStr));
        }
    }

    /**
     * 检测 jeecg.firewall.allow-local-address 是否显式设为 false。
     * 走 Spring Environment 绑定，兼容 kebab-case / camelCase / SCREAMING_SNAKE_CASE 等多种写法。
     * 仅当显式 = false 时返回 true；未配置或配置为 true 返回 false。
     */
    private static boolean isLocalAccessAllowed() {
        // Returns true only when the property binds to false. An absent property, a missing Spring
        // context or a binding error all give false.
        try {
            Environment env = JimuSpringContextUtils.getBean(Environment.class);
            return Binder.get(env).bind("jeecg.firewall.allow-local-address", Boolean.class)
                .map(Boolean.FALSE::equals).orElse(false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 读取 jeecg.firewall.local-address-white-list 配置。
     */
    private static List<String> getJeecgLocalAddressWhiteList() {
        try {
            Environment env = JimuSpringContextUtils.getBean(Environment.class);
            // An absent property or any failure gives an empty list, so the merged list then comes
            // only from the firewall fields.
            return Binder.get(env).bind("jeecg.firewall.local-address-white-list", Bindable.listOf(String.class))
                    .orElse(Collections.emptyList());
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * 链路本地 / 0.0.0.0 / 0.x.x.x / :: 是 SSRF 高发目标（公有云元数据 169.254.169.254 等），
     * 始终禁止访问，不允许任何白名单放行。
     */
    private static void checkLinkLocalAddresses(InetAddress[] addresses, String urlStr) {
        for (InetAddress addr : addresses) {
            byte[] b = addr.getAddress();
            // isLinkLocalAddress: 169.254.x.x、fe80::...；isAnyLocalAddress: 0.0.0.0、::；
            // IPv4 0.x.x.x：Java 未覆盖，按保留地址处理
            if (addr.isLinkLocalAddress() || addr.isAnyLocalAddress()
                    || (b.length == 4 && b[0] == 0)) {
                throw new JimuReportException(JimuI18nUtils.getAndReplace(
                        "jm.api.linkLocalDenied", "安全模式下,不允许调用链路本地或任意地址接口：{0}", urlStr));
            }
        }
    }

    /**
     * SSRF 自请求豁免：URL 指向当前 JMReport 服务自身（含 localhost / 127.0.0.1 / 本机 IP）一律放行。
     * 端口匹配 + 目标地址为本机网卡地址 即视为自请求：
     *   1. 优先使用配置的 apiBasePath（精确匹配 host + port）
     *   2. 其次比对服务自身监听端口 + 目标 host 解析出的地址全部是本机网卡地址
     */
    private static boolean isSelfRequest(URL url) {
        int targetPort = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
        // 1. apiBasePath 精确匹配
        String apiBasePath = baseConfig == null ? null : baseConfig.getApiBasePath();
        if (OkConvertUtils.isNotEmpty(apiBasePath)) {
            try {
                URL base = new URL(apiBasePath.trim());
                int basePort = (base.getPort() == -1) ? base.getDefaultPort() : base.getPort();
                if (base.getHost().equalsIgnoreCase(url.getHost()) && basePort == targetPort) {
                    return true;
                }
            } catch (MalformedURLException e) {
                log.warn("apiBasePath 配置格式不正确: {}", apiBasePath);
            }
        }
        // 2. 本机服务端口 + 本机地址（精确，端口号 + host 都对得上）
        Integer selfPort = getSelfServerPort();
        // The null test comes before unboxing, so a missing service port simply fails this branch.
        if (selfPort != null && selfPort == targetPort) {
            try {
                InetAddress[] addresses = InetAddress.getAllByName(url.getHost());
                for (InetAddress addr : addresses) {
                    if (!isLocalInterfaceAddress(addr)) {
                        return false;
                    }
                }
                // Reached only when every address is a local interface address; any non-local
                // address has already returned false.
                return addresses.length > 0;
            } catch (UnknownHostException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 是否本机网卡地址（127.0.0.0/8、::1、绑定到任一本机网卡的 IP 都算）
     */
    private static boolean isLocalInterfaceAddress(InetAddress addr) {
        if (addr.isLoopbackAddress()) return true;
        if (addr.isAnyLocalAddress() || addr.isMulticastAddress()) return false;
        try {
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取当前 HTTP 请求绑定的服务器端口（即 JMReport 服务自身对外监听的端口）
     */
    private static Integer getSelfServerPort() {
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        if (request != null) {
            // The connector port on which the current request arrived.
            return request.getLocalPort();
        }
        // 异步/非请求上下文兜底：读 Environment 的 server.port 配置
        try {
            Environment env = JimuSpringContextUtils.getBean(Environment.class);
            // Outside a request this reads server.port, defaulting to 8080 when unset. It returns
            // null only when the lookup throws.
            return env.getProperty("server.port", Integer.class, 8080);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 内网/保留地址判定（受白名单影响）：
     * 覆盖 RFC 1918、127.0.0.0/8 loopback、链路本地、fc00::/7 (ULA, RFC 4193)、
     * ::ffff:x.x.x.x/::x.x.x.x (v4-mapped/compat)、2002::/16 (6to4)、
     * 64:ff9b::/32 (NAT64, RFC 6052)、
     * 2001::/32 (Teredo，含客户端地址在 byte 12-15)、
     * 0.0.0.0/8、100.64.0.0/10 (CGNAT, RFC 6598)、multicast。
     */
    private static boolean isPrivateAddress(InetAddress address) {
        // isSiteLocalAddress covers 10/8, 172.16/12 and 192.168/16; the byte tests below add
        // ranges these methods miss.
        if (address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isAnyLocalAddress()
                || address.isMulticastAddress()) {
            return true;
        }
        byte[] addr = address.getAddress();
        if (addr.length == 4) {
            // 0.0.0.0/8 保留地址
            if (addr[0] == 0) return true;
            // CGNAT 100.64.0.0/10 (RFC 6598)：ISP 共享网段
            return (addr[0] & 0xFF) == 100 && (addr[1] & 0xC0) == 64;
        }
        // IPv6 ULA fc00::/7 (RFC 4193)：Java 未覆盖
        if ((addr[0] & 0xFE) == 0xFC) return true;
        // IPv6 内嵌的 IPv4（mapped/compat、NAT64、6to4、Teredo）逐个递归校验
        for (InetAddress embedded : extractEmbeddedAddresses(addr)) {
            // Recursion stops after one level because every extracted address is 4 bytes and takes
            // the IPv4 branch. The ULA test above clears the lowest bit of the first byte, so both
            // fc and fd prefixes match 0xFC.
            if (isPrivateAddress(embedded)) return true;
        }
        return false;
    }

    /**
     * 从 IPv6 字面里抽出可能的内嵌 IPv4（用于统一校验）。
     * 覆盖 IPv4-mapped/compat、6to4、Teredo、NAT64。
     */
    private static List<InetAddress> extractEmbeddedAddresses(byte[] addr) {
        List<InetAddress> result = new ArrayList<>();
        try {
            // IPv4-mapped/compatible ::x.x.x.x / ::ffff:x.x.x.x
            boolean first10Zero = true;
            for (int i = 0; i < 10; i++) if (addr[i] != 0) { first10Zero = false; break; }
            if (first10Zero
                    && ((addr[10] == 0 && addr[11] == 0) || (addr[10] == (byte) 0xFF && addr[11] == (byte) 0xFF))) {
                result.add(InetAddress.getByAddress(Arrays.copyOfRange(addr, 12, 16)));
                return result;
            }
            // NAT64 64:ff9b::/32 嵌 IPv4 在 byte 12-15
            if (addr[0] == 0 && addr[1] == 0x64 && addr[2] == (byte) 0xFF && addr[3] == (byte) 0x9B) {
                result.add(InetAddress.getByAddress(Arrays.copyOfRange(addr, 12, 16)));
                return result;
            }
            // 6to4 2002::/16 嵌 IPv4 在 byte 2-5
            if (addr[0] == 0x20 && addr[1] == 0x02) {
                // 6to4 carries the IPv4 address right after the 2002 prefix, so 2002:0a00:0001::
                // yields 10.0.0.1.
                result.add(InetAddress.getByAddress(Arrays.copyOfRange(addr, 2, 6)));
                return result;
            }
            // Teredo 2001::/32 含两个 IPv4：服务器地址 byte 4-7 + 客户端地址 byte 12-15（位取反）
            if (addr[0] == 0x20 && addr[1] == 0x01 && addr[2] == 0 && addr[3] == 0) {
                result.add(InetAddress.getByAddress(Arrays.copyOfRange(addr, 4, 8)));
                byte[] client = Arrays.copyOfRange(addr, 12, 16);
                // The Teredo client address is stored inverted, so each byte is flipped back; a
                // stored 0xF5 becomes 0x0A. Both Teredo addresses are returned, and any other IPv6
                // address gives an empty list.
                for (int i = 0; i < client.length; i++) client[i] = (byte) ~client[i];
                result.add(InetAddress.getByAddress(client));
            }
        } catch (UnknownHostException ignore) {
            /* 长度固定 4，不会发生 */
        }
        return result;
    }

    /**
     * 白名单匹配器：预解析配置条目（host:port / 精确 IP / CIDR / 主机字面量），精确 IP 走 Set 查询。
     */
    static class IpWhitelist {
        /**
         * Exact entries are compared as strings with getHostAddress(), so an IPv6 entry matches
         * only in Java's format, such as 0:0:0:0:0:0:0:1.
         */
        private final Set<String> exactIps = new HashSet<>();
        private final Set<String> cidrs = new HashSet<>();
        private final Set<String> hostNames = new HashSet<>();
        /** 已解析的 host:port 条目 [host, port]，供 matchesHostPort 遍历匹配 */
        private final List<String[]> hostPorts = new ArrayList<>();

        public IpWhitelist(List<String> ipWhitelist) {
            for (String ip : ipWhitelist) {
                if (OkConvertUtils.isEmpty(ip)) continue;
                ip = ip.trim();
                // host:port / [ipv6]:port：需要端口判定
                String[] hostPort = parseHostPort(ip);
                if (hostPort != null) {
                    hostPorts.add(hostPort);
                } else if (ip.contains("/")) {
                    // CIDR：精确字符串（如 "10.10.0.0/24"）
                    cidrs.add(ip);
                } else if (isIpLiteral(ip)) {
                    // IP 字面量（IPv4 / IPv6）：直接精确匹配
                    exactIps.add(ip);
                } else {
                    // 非 IP 字面量（域名等）：用 URL host 判定（短路跳过 DNS）
                    hostNames.add(ip.toLowerCase());
                }
            }
        }

        /** 是否为合法 IP 字面量（IPv4 点分 / IPv6 含冒号），其余视为域名 */
        private boolean isIpLiteral(String s) {
            return s.matches("^\\d{1,3}(\\.\\d{1,3}){3}$") || s.contains(":");
        }

        /** 供 URL.host 判定：短路白名单 */
        public boolean containsHost(String host) {
            // Only entries stored as host names can match here; IP entries never do.
            return host != null && hostNames.contains(host.toLowerCase());
        }

        /**
         * host:port 白名单判定：端口必须匹配，且目标全部 IP 都落在白名单域名/IP 的解析集合内。
         * DNS 解析失败按未匹配处理，不抛异常——后续仍会走内网地址拦截。
         */
        public boolean matchesHostPort(InetAddress[] addresses, int port) {
            if (addresses == null || addresses.length == 0) return false;
            for (String[] hostPort : hostPorts) {
                try {
                    // Each entry with the target port is resolved afresh on every call and matches
                    // only if its resolved set contains every target address. An unparseable port
                    // or an unresolvable host is logged and skipped.
                    if (Integer.parseInt(hostPort[1]) != port) continue;
                    List<InetAddress> allowed = Arrays.asList(InetAddress.getAllByName(hostPort[0]));
                    boolean all = true;
                    for (InetAddress address : addresses) {
                        if (!allowed.contains(address)) { all = false; break; }
                    }
                    if (all) return true;
                } catch (Exception e) {
                    log.warn("apiDsIpWhite 白名单配置无法解析，已忽略: {}:{}", hostPort[0], hostPort[1]);
                }
            }
            return false;
        }

        /** 解析 host:port / [ipv6]:port 格式；非此格式返回 null */
        static String[] parseHostPort(String item) {
            if (item.startsWith("[")) {
                // [ipv6]:port
                int end = item.indexOf("]:");
                // The bracketed form needs ']:' followed by 1 to 5 digits. [::1]:8080 gives {::1,
                // 8080}, while a bare [::1] returns null.
                if (end > 0 && item.substring(end + 2).matches("\\d{1,5}")) {
                    return new String[]{item.substring(1, end), item.substring(end + 2)};
                }
                return null;
            }
            // IPv4 / 域名 host:port：仅一个冒号才是 host:port（两个或以上是 IPv6 裸格式）
            int idx = item.indexOf(':');
            // 冒号后必须是数字
            if (idx > 0 && idx == item.lastIndexOf(':') && !item.contains("/")
                    && item.substring(idx + 1).matches("\\d{1,5}")) {
                return new String[]{item.substring(0, idx), item.substring(idx + 1)};
            }
            return null;
        }

        /**
         * 先查精确 IP Set，再遍历 CIDR。
         */
        public boolean containsAddress(String ipAddress) {
            // ipAddress arrives in getHostAddress() form. The exact set is a hash lookup, while
            // the CIDRs are scanned one by one.
            if (exactIps.contains(ipAddress)) return true;
            for (String cidr : cidrs) {
                if (matchesCidr(ipAddress, cidr)) return true;
            }
            return false;
        }

        /** CIDR 前缀位运算匹配：CIDR 格式：10.10.0.0/24 */
        private boolean matchesCidr(String ipAddress, String cidr) {
            String[] parts = cidr.split("/");
            String ip = parts[0];
            int prefixLength = Integer.parseInt(parts[1]);
            byte[] ipAddr = ipToBytes(ipAddress);
            byte[] cidrAddr = ipToBytes(ip);
            // Address families must agree, so IPv4 never matches an IPv6 CIDR. A /0 prefix skips
            // the loop and matches every address of the same family.
            if (ipAddr == null || cidrAddr == null || ipAddr.length != cidrAddr.length) return false;
            for (int i = 0; i < ipAddr.length && prefixLength > 0; i++, prefixLength -= 8) {
                int mask = prefixLength >= 8 ? 0xFF : (0xFF << (8 - prefixLength)) & 0xFF;
                if ((ipAddr[i] & mask) != (cidrAddr[i] & mask)) return false;
            }
            return true;
        }

        /** 将IP字面量转换为字节数组（IPv4 4 字节 / IPv6 16 字节），无法解析时返回 null */
        private byte[] ipToBytes(String ipAddress) {
            if (!isIpLiteral(ipAddress)) return null;
            try {
                // Only strings that pass isIpLiteral reach getByName, so no DNS lookup is made for
                // host names.
                return InetAddress.getByName(ipAddress).getAddress();
            } catch (UnknownHostException e) {
                return null;
            }
        }
    }

}
