/*
 * Decides whether an outbound URL may be called and throws OnlDragException when it may not.
 * checkUrlAccess first reads three configuration switches to decide whether to check at all. It
 * then builds an IpWhitelist once and tests the URL in a fixed order: whitelisted hostname, a
 * request to this application itself, and a host:port entry matching the port and resolved IPs.
 * Otherwise it rejects link-local, any-local and 0.x targets, and any reserved address not
 * whitelisted by IP literal or CIDR. The JmReportBaseConfig bean and the IpWhitelist are static
 * fields set on first use and shared by all callers.
 */
package org.jeecg.modules.drag.util;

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

import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.oss.dto.Firewall;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;

/**
 * 接口参数调用过程中，防火墙校验
 */
@Slf4j
public class UrlFirewall {

    /**
     * Set on the first checkUrlAccess call. isSelfRequest also reads it and treats null as having
     * no apiBasePath.
     */
    private static JmReportBaseConfig config;

    /**
     * 缓存已初始化的IP白名单，避免每次请求重新构建。
     * 当运行期白名单动态变化时需重启服务刷新。
     */
    private static IpWhitelist ipWhitelist;

    private UrlFirewall() {}

    public static void checkUrlAccess(String urlStr) {
        if (null == config) {
            config = DragSpringContextUtils.getBeanByType(JmReportBaseConfig.class);
        }
        Firewall firewall = config.getFirewall();
        // 1. 判断是否需要进行 IP 检测
        // 可以通过配置或其他逻辑来决定是否需要进行内网IP限制检测
        boolean ipCheck = firewall!=null &&  Boolean.TRUE.equals(firewall.getApiDsIpCheck())
                || Boolean.FALSE.equals(getBooleanProperty("jeecg.jmreport.firewall.allow-local-address"))
                || isLocalAddressAllowed();

        // Because && binds tighter than ||, checking is on when Firewall.apiDsIpCheck is TRUE,
        // when jeecg.jmreport.firewall.allow-local-address is explicitly false, or when
        // jeecg.firewall.allow-local-address is explicitly false. With no Firewall object and
        // neither property set, the URL is accepted without any check.
        if (!ipCheck) {
            // 如果不需要检测，则直接返回
            return;
        }
        // 2. 构建白名单列表并解析（统一使用 [地址:端口] 配置，支持域名或IP）
        List<String> apiDsIpWhite = new ArrayList<>();
        apiDsIpWhite.addAll(getListProperty("jeecg.jmreport.firewall.local-address-white-list"));
        if (firewall!=null && firewall.getApiDsIpWhite() != null) {
            apiDsIpWhite.addAll(firewall.getApiDsIpWhite());
        }
        // 2.1 向下兼容：追加 jeecg.firewall.local-address-white-list
        apiDsIpWhite.addAll(getJeecgLocalAddressWhiteList());
        // The whitelist is built only on the first call that finds entries and is not rebuilt.
        // While it stays null, every whitelist test below treats it as no match.
        if(DragCommonUtil.isNotEmpty(apiDsIpWhite) && ipWhitelist==null){
            ipWhitelist = new IpWhitelist(apiDsIpWhite);
        }
        try {
            // 3. 解析URL，获取主机名（可能是IP或域名）
            URL url = new URL(urlStr);
            String host = url.getHost();
            log.debug("域名或IP地址: {}", host);
            // 4. 白名单：主机名（域名或IP字面量）直接放行
            //    注意：host 可能是域名，不能仅按 IP 字面量匹配，否则会被误拦截
            if (null != ipWhitelist && ipWhitelist.containsHost(host)) {
                // 解析后的地址仍不允许是链路本地/任意地址
                checkNotLocalAddresses(InetAddress.getAllByName(host), urlStr);
                return;
            }
            // 4.1 跳过自身应用的请求
            //     目标是自身 apiBasePath / 自身服务端口时静默放行（无白名单条目、无任何开关）。
            //     放在白名单检查之后，确保显式放行仍优先生效。
            if (isSelfRequest(url)) {
                // This returns before any address check, so a loopback URL to this service's own
                // port is accepted even with no whitelist.
                return;
            }
            // 5. 非白名单：解析 DNS 得到目标 IP 列表，用于后续是否允许标记
            InetAddress[] addresses = InetAddress.getAllByName(host);
            // host 配置 + URL 端口 + 已解析IP 构成三元 [地址,端口,IP] 精确校验
            int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            if (null != ipWhitelist && ipWhitelist.matchesHostPort(addresses, port)) {
                checkNotLocalAddresses(addresses, urlStr);
                return;
            }

            // 6. 安全模式下，无论是否白名单均拒绝链路本地/任意地址
            checkNotLocalAddresses(addresses, urlStr);

            // 7. 检查目标IP是否在保留地址范围（覆盖 CGNAT/2002:/64:ff9b 等）
            for (InetAddress address : addresses) {
                // Only reserved addresses need an IP-literal or CIDR entry. A public address falls
                // through this loop and the method returns normally.
                if (isReservedAddress(address)) {
                    boolean allowed = null != ipWhitelist && ipWhitelist.containsIp(address.getHostAddress());
                    if (!allowed) {
                        // 返回 URL 验证失败，抛出异常
                        throw new OnlDragException("安全模式下,不允许调用白名单外的内网/保留地址接口："+ urlStr + "。如需放行，请在 jeecg.jmreport.firewall.localAddressWhiteList 中配置 地址:端口（如 "+host+":"+port+"）");
                    }
                }
            }
        } catch (MalformedURLException e) {
            // 记录异常，并在错误日志中包含URL信息
            log.error("无效的URL: {}", urlStr, e);
            throw new OnlDragException("接口地址无效，已拒绝调用："+ urlStr);
        } catch (UnknownHostException e) {
            // 记录异常，并在错误日志中包含URL信息
            log.error("无法解析主机: {}", e.getMessage(), e);
            throw new OnlDragException("接口地址无法解析，已拒绝调用："+ urlStr);
        }
    }

    /**
     * 读取布尔型配置，读取失败时返回 null
     */
    private static Boolean getBooleanProperty(String name) {
        try {
            Environment env = DragSpringContextUtils.getBeanByType(Environment.class);
            // Null stands for an unset or unreadable property and never equals FALSE, so on its
            // own it cannot switch checking on.
            return Binder.get(env).bind(name, Boolean.class).orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 读取字符串列表配置
     */
    private static List<String> getListProperty(String name) {
        try {
            Environment env = DragSpringContextUtils.getBeanByType(Environment.class);
            return Binder.get(env)
                    .bind(name, Bindable.listOf(String.class))
                    .orElse(Collections.emptyList());
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * 向下兼容：读取 jeecg.firewall.allow-local-address 开关，
     * 仅当其显式配置为 false 时返回 true（即需要进行本地地址检测）
     */
    private static boolean isLocalAddressAllowed() {
        try {
            Environment env = DragSpringContextUtils.getBeanByType(Environment.class);
            // Only an explicit false yields true; unset, true or a binding error all yield false.
            return Binder.get(env).bind("jeecg.firewall.allow-local-address", Boolean.class)
                    .map(Boolean.FALSE::equals).orElse(false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 向下兼容：读取 jeecg.firewall.local-address-white-list 本地地址白名单
     */
    private static List<String> getJeecgLocalAddressWhiteList() {
        try {
            Environment env = DragSpringContextUtils.getBeanByType(Environment.class);
            return Binder.get(env)
                    .bind("jeecg.firewall.local-address-white-list", Bindable.listOf(String.class))
                    .orElse(Collections.emptyList());
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * 拒绝链路本地地址（如 169.254.0.0/16 云厂商元数据）、任意本地地址（0.0.0.0）、0.0.0.0/8 的 IPv4 地址。
     * 安全模式下无论是否在白名单都不允许放行。
     */
    private static void checkNotLocalAddresses(InetAddress[] addresses, String urlStr) {
        for (InetAddress address : addresses) {
            byte[] bytes = address.getAddress();
            if (address.isLinkLocalAddress()
                    || address.isAnyLocalAddress()
                    || (bytes.length == 4 && bytes[0] == 0)) {
                throw new OnlDragException("安全模式下,不允许调用链路本地或任意地址接口："+ urlStr);
            }
        }
    }

    /**
     * 判定该 URL 是否指向当前应用自身：
     * <ul>
     *   <li>主机与端口均与 {@code apiBasePath} 一致</li>
     *   <li>或端口 == 当前服务端口，且主机解析出的全部地址都是本机地址（回环 / 本机网卡）</li>
     * </ul>
     * 无需任何开关，默认生效；白名单条目仍优先，不会被本逻辑覆盖。
     */
    private static boolean isSelfRequest(URL url) {
        // 显式端口（无端口时取协议默认端口）
        int targetPort = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        String apiBasePath = (config == null) ? null : config.getApiBasePath();
        if (DragCommonUtil.isNotEmpty(apiBasePath)) {
            try {
                URL base = new URL(apiBasePath.trim());
                int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
                if (base.getHost().equalsIgnoreCase(url.getHost()) && basePort == targetPort) {
                    return true;
                }
            } catch (MalformedURLException e) {
                log.warn("apiBasePath 配置格式不正确: {}", apiBasePath);
            }
        }
        // 端口回退：当前服务端口。IP 须全部是本机地址，排除对外部 IP 的误判。
        Integer selfPort = getSelfServerPort();
        // A matching port is not enough: every resolved address must be local, and the first
        // non-local address returns false, which rules out an external host that uses the same
        // port number.
        if (selfPort != null && selfPort == targetPort) {
            try {
                InetAddress[] addresses = InetAddress.getAllByName(url.getHost());
                for (InetAddress address : addresses) {
                    if (!isLocalInterfaceAddress(address)) {
                        return false;
                    }
                }
                return addresses.length > 0;
            } catch (UnknownHostException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 判断地址是否为本机地址：回环 / 已绑定到某个网卡。
     */
    private static boolean isLocalInterfaceAddress(InetAddress address) {
        if (address.isLoopbackAddress()) {
            return true;
        }
        if (address.isAnyLocalAddress() || address.isMulticastAddress()) {
            return false;
        }
        try {
            // A non-null result means some network interface has this address bound; any lookup
            // error counts as not local.
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取当前服务端口：优先取当前 HTTP 请求的本地端口，其次 Environment 中的 server.port（默认 8080）。
     */
    private static Integer getSelfServerPort() {
        HttpServletRequest request = DragSpringContextUtils.getHttpServletRequest();
        if (request != null) {
            // Inside a request, the port the request arrived on is used. Outside a request,
            // server.port is used, or 8080 if unset. An error yields null, which turns off the
            // port fallback in isSelfRequest.
            return request.getLocalPort();
        }
        try {
            Environment env = DragSpringContextUtils.getBeanByType(Environment.class);
            return env.getProperty("server.port", Integer.class, 8080);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 判定地址是否属于内网或特殊用途地址，
     * 防止通过保留地址（如 CGNAT、6to4 等）绕过内网校验。
     */
    private static boolean isReservedAddress(InetAddress address) {
        if (address.isLoopbackAddress()
                || address.isLinkLocalAddress()
                || address.isSiteLocalAddress()
                || address.isAnyLocalAddress()
                || address.isMulticastAddress()) {
            return true;
        }
        byte[] addr = address.getAddress();
        if (addr.length == 4) {
            // IPv4：0.0.0.0/8 / 100.64.0.0/10（CGNAT）
            return (addr[0] == 0) || ((addr[0] & 0xFF) == 100 && (addr[1] & 0xC0) == 64);
        }
        // IPv6 ULA fc00::/7
        if ((addr[0] & 0xFE) == 0xFC) {
            // The 0xFE mask keeps the top seven bits, so first bytes 0xFC and 0xFD both match.
            return true;
        }
        // IPv6 中嵌入的 IPv4：递归复用 isReservedAddress 判定
        for (InetAddress embedded : extractEmbeddedIpv4(addr)) {
            // Embedded addresses are 4 bytes long, so the recursive call ends in the IPv4 branch
            // and goes no deeper.
            if (isReservedAddress(embedded)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 提取 IPv6 中嵌入的目标 IPv4 地址：
     * <ul>
     *   <li>IPv4-compatible IPv6（::/96）：bytes[12..15] = IPv4</li>
     *   <li>IPv4-mapped IPv6（::ffff:/96）：bytes[12..15] = IPv4</li>
     *   <li>NAT64 prefix（64:ff9b::/96）：bytes[12..15] = IPv4</li>
     *   <li>6to4（2002::/16）：bytes[2..5] = IPv4</li>
     *   <li>Teredo（2001:0000::/32）：bytes[4..7] = 服务器 IPv4，bytes[12..15] 异或 0xFF = 客户端 IPv4</li>
     * </ul>
     * 避免 ::ffff:10.x.x.x 等伪装绕过。
     */
    private static List<InetAddress> extractEmbeddedIpv4(byte[] bytes) {
        List<InetAddress> result = new ArrayList<>();
        try {
            boolean first10Zero = true;
            for (int i = 0; i < 10; i++) {
                if (bytes[i] != 0) {
                    first10Zero = false;
                    break;
                }
            }
            // Both forms need bytes 0–9 to be zero; bytes 10–11 then select ::/96 (0000) or
            // ::ffff:/96 (ffff). Loopback and unspecified addresses were already returned by the
            // flag checks in isReservedAddress.
            boolean compatOrMapped = first10Zero
                    && ((bytes[10] == 0 && bytes[11] == 0)
                        || (bytes[10] == (byte) 0xFF && bytes[11] == (byte) 0xFF));
            boolean nat64 = bytes[0] == 0x00 && bytes[1] == 0x64
                    && bytes[2] == (byte) 0xFF && bytes[3] == (byte) 0x9B;
            if (compatOrMapped || nat64) {
                result.add(InetAddress.getByAddress(Arrays.copyOfRange(bytes, 12, 16)));
                return result;
            }
            if (bytes[0] == 0x20 && bytes[1] == 0x02) {
                result.add(InetAddress.getByAddress(Arrays.copyOfRange(bytes, 2, 6)));
                return result;
            }
            // Teredo client bytes are stored inverted; for example, F5 FF FF FE XOR 0xFF gives
            // 10.0.0.1. Both the server and the client address are returned, and either one being
            // reserved marks the whole address reserved.
            if (bytes[0] == 0x20 && bytes[1] == 0x01 && bytes[2] == 0 && bytes[3] == 0) {
                result.add(InetAddress.getByAddress(Arrays.copyOfRange(bytes, 4, 8)));
                byte[] client = Arrays.copyOfRange(bytes, 12, 16);
                for (int i = 0; i < client.length; i++) {
                    client[i] = (byte) (client[i] ^ 0xFF);
                }
                result.add(InetAddress.getByAddress(client));
            }
        } catch (UnknownHostException ignored) {
            // 输入均为 4 字节数组，不会触发
        }
        // Any other IPv6 address yields an empty list, so the caller's loop finds nothing.
        return result;
    }

    /**
     * IP 白名单：支持以下配置形式
     * <ul>
     *   <li>「主机:端口」或「[主机]:端口」：主机解析出的地址须包含目标全部 IP，且端口一致</li>
     *   <li>CIDR 段（如 192.168.0.0/24）：段内匹配</li>
     *   <li>裸 IPv4/IPv6 字面量：完全匹配</li>
     *   <li>主机名：仅当 URL 的 host 与该主机名字面相等（忽略大小写）才放行</li>
     * </ul>
     */
    static class IpWhitelist {
        private final Set<String> ipLiterals = new HashSet<>();
        private final Set<String> cidrs = new HashSet<>();
        private final Set<String> hostNames = new HashSet<>();
        private final List<String[]> hostPorts = new ArrayList<>(); // [host, port]

        public IpWhitelist(List<String> ipWhitelist) {
            for (String entry : ipWhitelist) {
                if (DragCommonUtil.isEmpty(entry)) {
                    continue;
                }
                entry = entry.trim();
                // [host]:port 或 host:port 格式
                String[] hostPort = parseHostPort(entry);
                if (hostPort != null) {
                    hostPorts.add(hostPort);
                } else if (entry.contains("/")) {
                    // 假设这是一个CIDR段（如192.168.0.0/24）
                    cidrs.add(entry);
                } else if (isIpLiteral(entry)) {
                    // 判断是否为 IPv4 或 IPv6 裸字面量
                    ipLiterals.add(entry);
                } else {
                    // 其余均按主机名登记，仅字面匹配 host，不走 DNS 反向查
                    hostNames.add(entry.toLowerCase());
                }
            }
        }

        /**
         * 检查是否为 IP 字面量:
         *   1。判断 IPv4（例如 192.168.1.1）：使用正则表达式匹配 4 组以点分隔的 1~3 位数字。
         *   2。判断 IPv6（例如 2001:0db8:85a3:0000:0000:8a2e:0370:7334）：只要包含冒号即视为 IPv6。
         *   3。返回判断：如果是 IPv4 或 IPv6，则返回 true，否则返回 false。
         */
        private boolean isIpLiteral(String s) {
            // 使用正则表达式检查 IPv4 地址（例如 192.168.1.1）
            return s.matches("^\\d{1,3}(\\.\\d{1,3}){3}$") || s.contains(":");  // IPv6 地址简单包含冒号
        }

        /**
         * 仅当 host 字面相等（忽略大小写）才放行，防止别名域名骗过白名单
         */
        public boolean containsHost(String host) {
            return host != null && hostNames.contains(host.toLowerCase());
        }

        /**
         * 三元校验：URL 端口与配置端口一致，且目标解析出的全部 IP 都包含在配置主机解析出的地址中。
         * 防止通过 DNS 漂移绕过 host 单维校验。
         */
        public boolean matchesHostPort(InetAddress[] addresses, int port) {
            if (addresses == null || addresses.length == 0) return false;
            for (String[] hostPort : hostPorts) {
                try {
                    // A port that is not a number throws and lands in the catch, which logs the
                    // entry and skips it.
                    if (Integer.parseInt(hostPort[1]) != port) continue;
                    // The configured host is resolved by DNS on every call. InetAddress.equals
                    // compares address bytes, so the check is by resolved IP, not by name.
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

        /**
         * 解析 "[host]:port" 或 "host:port"（host 不含冒号）格式
         */
        static String[] parseHostPort(String item) {
            if (item.startsWith("[")) {
                // [IPv6]:port 或 [domain]:port
                int end = item.indexOf("]:");
                if (end > 0 && item.substring(end + 2).matches("\\d{1,5}")) {
                    // For example, [::1]:8080 gives {"::1", "8080"}; a bracketed entry without
                    // ":port" right after "]" gives null.
                    return new String[]{item.substring(1, end), item.substring(end + 2)};
                }
                return null;
            }
            // IPv4:port 或 domain:port（host 不含冒号，仅一个冒号分隔）
            int idx = item.indexOf(':');
            if (idx > 0 && idx == item.lastIndexOf(':') && !item.contains("/")
                    && item.substring(idx + 1).matches("\\d{1,5}")) {
                return new String[]{item.substring(0, idx), item.substring(idx + 1)};
            }
            return null;
        }

        public boolean containsIp(String ipAddress) {
            // Literal entries are compared as strings, so an entry must be written exactly as
            // getHostAddress() prints the address.
            if (ipLiterals.contains(ipAddress)) {
                return true;
            }

            // 检查IP是否在某个CIDR段中
            for (String cidr : cidrs) {
                if (inCidr(ipAddress, cidr)) {
                    return true;
                }
            }
            return false;
        }

        private boolean inCidr(String ipAddress, String cidr) {
            String[] parts = cidr.split("/");
            String ip = parts[0];
            int prefixLength = Integer.parseInt(parts[1]);

            byte[] ipAddr = ipToBytes(ipAddress);
            byte[] cidrAddr = ipToBytes(ip);
            if (ipAddr == null || cidrAddr == null || ipAddr.length != cidrAddr.length) return false;
            for (int i = 0; i < ipAddr.length && prefixLength > 0; i++, prefixLength -= 8) {
                int mask = prefixLength >= 8 ? 0xFF : (0xFF << (8 - prefixLength)) & 0xFF;
                if ((ipAddr[i] & mask) != (cidrAddr[i] & mask)) return false;
            }
            return true;
        }

        /** IPv4 为 4 字节、IPv6 为 16 字节；不是 IP 字面量时返回 null */
        private byte[] ipToBytes(String ipAddress) {
            if (!isIpLiteral(ipAddress)) return null;
            try {
                return InetAddress.getByName(ipAddress).getAddress();
            } catch (UnknownHostException e) {
                return null;
            }
        }
    }

}
