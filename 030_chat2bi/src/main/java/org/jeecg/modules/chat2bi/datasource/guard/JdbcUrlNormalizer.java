package org.jeecg.modules.chat2bi.datasource.guard;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.chat2bi.mongo.MongoTarget;

/**
 * 连接串归一，用于判断两个数据源配置是否指向同一连接——<b>宁可不识别，绝不错放</b>。
 *
 *   口径（按连接串形式分支）：
 *     - mongodb                 非 jdbc: 开头时先经 MongoTarget.parse 解析，归一为
 *                               "M:{host:port,...}|{database}|{authSource}|{authMechanism}|{replicaSet}|{tls}"；
 *                               解析失败则继续按其它形式处理。
 *     - oracle                  thin: / oci*: 形式归一为 "O:{host}:{port}|{sid|service}|{name}"；
 *                               descriptor / TNS 别名 / 含 @、?、空白的形式不在此解析。
 *     - "jdbc:{type}://hosts/db?..."  类型、主机列表、库名及影响路由的参数参与归一，
 *                               只影响连接过程的参数被剔除。
 *     - 主机部分含 "@" 或无法匹配  → 按原串比较（"RAW:" + url）。
 */
public final class JdbcUrlNormalizer {

    private JdbcUrlNormalizer() {}

    /** 用户名一致且两个 URL 归一结果相同（且可识别）时视为同一连接。 */
    public static boolean isSameConnection(String oldUrl, String oldUser, String newUrl, String newUser) {
        // Usernames are compared trimmed and case-sensitive; null and "" count as equal.
        if (!sameUser(oldUser, newUser)) {
            return false;
        }
        String a = normalize(oldUrl);
        String b = normalize(newUrl);
        // Two blank URLs both normalise to null and are reported as different connections.
        return a != null && a.equals(b);
    }

    /** 归一串；为 null 表示「为空或无法识别，按不同处理」。 */
    static String normalize(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String u = url.trim();
        if (!u.toLowerCase(Locale.ROOT).startsWith("jdbc:")) {
            String mk = normalizeMongo(u);
            if (mk != null) {
                return mk;
            }
        }
        String ok = normalizeOracle(u);
        if (ok != null) {
            return ok;
        }
        Matcher m = URL_PATTERN.matcher(u);
        // If the URL does not match, or its host part holds '@', no parsing is attempted and only
        // the exact trimmed text can match.
        if (!m.matches() || m.group(2).contains("@")) {
            return "RAW:" + u;            // 无法解析（含 "user@host/db" 内嵌用户名密码）→ 完全按原串比
        }
        StringBuilder sb = new StringBuilder("T:")
                .append(m.group(1).toLowerCase(Locale.ROOT)).append("|");
        // The limit -1 keeps empty host entries, so "a,,b" and "a,b" produce different keys. Host
        // order is preserved, so a reordered host list counts as a different connection.
        for (String hp : m.group(2).split(",", -1)) {
            sb.append(normalizeHost(hp)).append(",");
        }
        sb.append("|")
                .append(m.group(3) == null ? "" : m.group(3).trim().toLowerCase(Locale.ROOT))
                .append("|");
        // query 与分号属性：路由相关或未知的参数参与比对，已知的连接过程参数剔除
        Map<String, String> routing = new TreeMap<>();
        String rest = m.group(4) == null ? "" : m.group(4);
        // Query and semicolon properties are split alike. For example,
        // "?useSSL=true&currentSchema=a" leaves only {currentschema=a}.
        for (String kv : rest.split("[?&;]")) {
            if (kv.isEmpty()) {
                continue;
            }
            int eq = kv.indexOf('=');
            String k = (eq < 0 ? kv : kv.substring(0, eq)).trim().toLowerCase(Locale.ROOT);
            String v = eq < 0 ? "" : kv.substring(eq + 1).trim().toLowerCase(Locale.ROOT);
            // Routing-style keys are always kept; any other key is kept unless it is in
            // IGNORED_PARAMS. Keys and values are lower-cased and a key without '=' gets an empty
            // value. A repeated key keeps its last value.
            if (HOST_KEY_PATTERN.matcher(k).matches() || !IGNORED_PARAMS.contains(k)) {
                routing.put(k, v);
            }
        }
        // TreeMap sorts keys, so parameter order in the URL does not affect the result.
        sb.append(routing);
        return sb.toString();
    }

    private static final Pattern ORACLE_URL_PATTERN = Pattern.compile(
            "^jdbc:oracle:(thin|oci\\d*):@(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * 非 jdbc:oracle 形式返回 null；解析成功返回归一串；
     * 解析不出（descriptor / 别名 / URL 带用户名密码前缀等）同样返回 null，交由通用分支处理。
     */
    private static String normalizeOracle(String u) {
        Matcher m = ORACLE_URL_PATTERN.matcher(u);
        if (!m.matches()) {
            return null;
        }
        String rest = m.group(2).trim();
        // Any '(', '@', '?' or whitespace after the "@" makes the Oracle branch give up. The
        // generic pattern then cannot match either, because it needs "://" right after the type,
        // so the URL ends up as RAW.
        if (rest.isEmpty() || rest.indexOf('(') >= 0 || rest.indexOf('@') >= 0
                || rest.indexOf('?') >= 0 || rest.matches(".*\\s.*")) {
            return null;             // descriptor / TNS alias / URL 带用户名密码 / OCI 网络服务名 → 未识别
        }
        String host, port = "", name = "", kind = "sid";
        // In the "//host:port/service" form the port is taken after the last colon of the host
        // part. For example, "jdbc:oracle:thin:@//H:1521/Svc" becomes "O:h:1521|service|svc".
        if (rest.startsWith("//")) {
            kind = "service";
            rest = rest.substring(2);
            int slash = rest.indexOf('/');
            String hp = slash < 0 ? rest : rest.substring(0, slash);
            name = slash < 0 ? "" : rest.substring(slash + 1);
            int c = hp.lastIndexOf(':');
            host = c < 0 ? hp : hp.substring(0, c);
            port = c < 0 ? "" : hp.substring(c + 1);
        } else {
            int slash = rest.indexOf('/');                 // host:port/SERVICE
            if (slash >= 0) {
                kind = "service";
                name = rest.substring(slash + 1);
                rest = rest.substring(0, slash);
            }
            // Without "//", "Host:1521:ORCL" splits into three parts and becomes
            // "O:host:1521|sid|orcl". A slash switches the kind to service before the split.
            String[] parts = rest.split(":", -1);          // host[:port[:SID]]
            if (parts.length > 3) {                        // 超过三段 → 按未识别
                return null;
            }
            host = parts[0];
            port = parts.length > 1 ? parts[1] : "";
            if (parts.length > 2) {
                name = parts[2];
            }
        }
        // Names with further slashes, such as "h:1521/a/b", are left unrecognised.
        if (host.isEmpty() || name.indexOf('/') >= 0) {
            return null;
        }
        return "O:" + host.toLowerCase(Locale.ROOT) + ":" + port + "|" + kind + "|" + name.toLowerCase(Locale.ROOT);
    }

    private static String normalizeMongo(String url) {
        try {
            // Any RuntimeException from parsing or from reading the parsed fields yields null, so
            // the string falls through to the Oracle and generic branches.
            MongoTarget t = MongoTarget.parse(url, null, null);
            StringBuilder sb = new StringBuilder("M:");
            // Hosts are lower-cased and paired with the port at the same index, and their order is
            // kept.
            for (int i = 0; i < t.getHosts().size(); i++) {
                sb.append(t.getHosts().get(i).toLowerCase(Locale.ROOT)).append(':')
                        .append(t.getPorts().get(i)).append(',');
            }
            return sb.append('|').append(t.getDatabase())
                    .append('|').append(t.getAuthSource())
                    .append('|').append(t.getAuthMechanism())
                    .append('|').append(t.getReplicaSet())
                    .append('|').append(t.isTls())
                    .toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** 主机:端口 归一（小写、去尾部 ":"）。 */
    private static String normalizeHost(String hp) {
        String s = hp.trim().toLowerCase(Locale.ROOT);
        // Only one trailing colon is removed, so "Host:" and "host" compare equal.
        if (s.endsWith(":")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    private static boolean sameUser(String a, String b) {
        String x = a == null ? "" : a.trim();
        String y = b == null ? "" : b.trim();
        return x.equals(y);
    }

    /** jdbc:{type}://{hosts}/{db}{其余参数} */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^jdbc:([a-z0-9_.:-]+?)://([^/?;]*)(?:/([^?;]*))?(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** 影响连接路由的参数名，始终参与比对。 */
    private static final Pattern HOST_KEY_PATTERN = Pattern.compile(
            "^(host|hosts|hostname|port|server|servername|serveraddress|serverport|address|addr" +
            "|database\\w*|db\\w*|instance\\w*|sid|service\\w*|failover\\w*|loadbalance\\w*|replica\\w*" +
            "|path|url|socket\\w*|protocol|catalog|schema)$");

    /** 属性值只影响连接过程、对归属无影响：剔除（mysql / pg / mssql 常见项）。 */
    private static final Set<String> IGNORED_PARAMS = new HashSet<>(Arrays.asList(
            "characterencoding", "useunicode", "servertimezone", "zerodatetimebehavior",
            "uselegacydatetimecode", "autoreconnect", "connecttimeout", "sockettimeout",
            "tinyint1isbit", "rewritebatchedstatements", "useinformationschema", "remarks",
            "reportsremarks", "nullcatalogmeanscurrent", "usessl", "requiressl",
            "verifyservercertificate", "ssl", "sslmode", "encrypt", "trustservercertificate",
            "allowpublickeyretrieval", "logintimeout", "applicationname", "tcpkeepalive",
            "cacheprepstmts", "useserverprepstmts"));
}
