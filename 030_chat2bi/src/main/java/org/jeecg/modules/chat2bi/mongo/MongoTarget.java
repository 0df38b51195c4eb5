package org.jeecg.modules.chat2bi.mongo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MongoDB 连接地址解析。
 *
 * <p>地址只接受 {@code [mongodb://]主机:端口[,主机:端口...]/库名[?选项]}，账号密码走独立字段，
 * 地址里带 userinfo（含 {@code @}）直接拒绝。解析时对长度、字符、主机、库名和选项做白名单校验。</p>
 */
public final class MongoTarget {

    private static final int MAX_URL_LENGTH = 512;
    private static final int MAX_HOSTS = 5;
    // 单个 host[:port]。host 段允许：字母数字 . - _，或方括号里的 IPv6 字面量
    private static final Pattern HOST_PORT_PATTERN =
        Pattern.compile("^(?<h>[A-Za-z0-9](?:[A-Za-z0-9._-]{0,251}[A-Za-z0-9])?|\\[[0-9A-Fa-f:.]{2,45}\\])(?::(?<p>\\d{1,5}))?$");
    private static final Pattern DB_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");
    // 查询参数值的字符白名单
    private static final Pattern OPTION_VALUE_PATTERN = Pattern.compile("^[A-Za-z0-9_.-]{1,64}$");
    // 允许出现但不处理的选项
    private static final Set<String> IGNORED_OPTIONS =
        Collections.unmodifiableSet(new HashSet<>(Arrays.asList("retrywrites", "w")));

    public static final String SCRAM_SHA_1 = "SCRAM-SHA-1";
    public static final String SCRAM_SHA_256 = "SCRAM-SHA-256";

    private final List<String> hosts;
    private final List<Integer> ports;
    private final String database;
    private final String authSource;
    private final String authMechanism;
    private final String replicaSet;
    private final boolean tls;
    private final String username;
    private final String password;

    private MongoTarget(List<String> hosts, List<Integer> ports, String database, String authSource,
                        String authMechanism, String replicaSet, boolean tls,
                        String username, String password) {
        this.hosts = Collections.unmodifiableList(hosts);
        this.ports = Collections.unmodifiableList(ports);
        this.database = database;
        this.authSource = authSource;
        this.authMechanism = authMechanism;
        this.replicaSet = replicaSet;
        this.tls = tls;
        this.username = username;
        this.password = password;
    }

    private static NosqlException configError(String msg) {
        return new NosqlException(NosqlException.ErrorCode.CONFIG, msg);
    }

    public static MongoTarget parse(String rawUrl, String rawUsername, String rawPassword) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            throw configError("MongoDB 连接地址不能为空");
        }
        String url = rawUrl.trim();
        if (url.length() > MAX_URL_LENGTH) {
            throw configError("MongoDB 连接地址过长");
        }
        // 拒绝空白和控制字符
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c <= 0x20 || c == 0x7F) {
                // 不把原字符回显进错误信息
                throw configError("MongoDB 连接地址含空白或控制字符");
            }
        }

        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("mongodb://")) {
            url = url.substring("mongodb://".length());
        } else if (lower.contains("://")) {
            throw configError("MongoDB 连接地址只支持 mongodb://（不支持 mongodb+srv 等其它协议）");
        }

        // 账号密码只能走独立字段
        if (url.indexOf('@') >= 0) {
            throw configError("MongoDB 连接地址里不能带账号密码，请在账号、密码栏填写");
        }

        String query = null;
        int questionMark = url.indexOf('?');
        if (questionMark >= 0) {
            query = url.substring(questionMark + 1);
            url = url.substring(0, questionMark);
        }
        int slash = url.indexOf('/');
        if (slash <= 0 || slash == url.length() - 1 || url.indexOf('/', slash + 1) >= 0) {
            // 无 '/'、空 host 段、无库名、或出现第二个 '/'
            throw configError("MongoDB 连接地址格式应为 主机:端口/库名[?authSource=库名]");
        }
        String hostPart = url.substring(0, slash);
        String database = url.substring(slash + 1);

        if (!DB_NAME_PATTERN.matcher(database).matches()) {
            throw configError("MongoDB 库名只能包含字母、数字、下划线和短横线");
        }

        List<String> hosts = new ArrayList<>();
        List<Integer> ports = new ArrayList<>();
        String[] hostEntries = hostPart.split(",", -1);
        if (hostEntries.length > MAX_HOSTS) {
            throw configError("MongoDB 主机数量过多");
        }
        for (String hostEntry : hostEntries) {
            Matcher matcher = HOST_PORT_PATTERN.matcher(hostEntry);
            if (!matcher.matches()) {
                throw configError("MongoDB 主机地址格式不正确");
            }
            int port = 27017;
            if (matcher.group("p") != null) {
                port = Integer.parseInt(matcher.group("p"));
                if (port < 1 || port > 65535) {
                    throw configError("MongoDB 端口超出范围");
                }
            }
            String host = matcher.group("h");
            if (host.startsWith("[")) {
                host = host.substring(1, host.length() - 1);
            }
            hosts.add(host);
            ports.add(port);
        }

        String authSource = null;
        String authMechanism = null;
        String replicaSet = null;
        boolean tls = false;
        Set<String> optionSeen = new HashSet<>();
        if (query != null && !query.isEmpty()) {
            for (String option : query.split("&", -1)) {
                int eq = option.indexOf('=');
                if (eq <= 0 || eq == option.length() - 1) {
                    throw configError("MongoDB 连接选项格式不正确");
                }
                String key = option.substring(0, eq).toLowerCase(Locale.ROOT);
                String value = option.substring(eq + 1);
                if (!optionSeen.add(key)) {
                    throw configError("MongoDB 连接选项重复");
                }
                if (!OPTION_VALUE_PATTERN.matcher(value).matches()) {
                    throw configError("MongoDB 连接选项的值含不允许的字符");
                }
                switch (key) {
                    case "authsource":
                        if (!DB_NAME_PATTERN.matcher(value).matches()) {
                            throw configError("MongoDB authSource 不合法");
                        }
                        authSource = value;
                        break;
                    case "authmechanism":
                        String upper = value.toUpperCase(Locale.ROOT);
                        if (!SCRAM_SHA_1.equals(upper) && !SCRAM_SHA_256.equals(upper)) {
                            throw configError("MongoDB 认证方式只支持 SCRAM-SHA-1 / SCRAM-SHA-256");
                        }
                        authMechanism = upper;
                        break;
                    case "replicaset":
                        replicaSet = value;
                        break;
                    case "tls":
                    case "ssl":
                        if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                            throw configError("MongoDB tls 选项只能是 true 或 false");
                        }
                        tls = "true".equalsIgnoreCase(value);
                        break;
                    default:
                        if (!IGNORED_OPTIONS.contains(key)) {
                            throw configError("MongoDB 连接地址里不支持该选项（只支持 authSource、authMechanism、replicaSet、tls）");
                        }
                        break;
                }
            }
        }

        String uiName = rawUsername == null ? null : rawUsername.trim();
        if (uiName != null && uiName.isEmpty()) {
            uiName = null;
        }
        String resolvedPassword = rawPassword;
        if (uiName != null) {
            if (uiName.length() > 128 || hasControlChars(uiName)) {
                throw configError("MongoDB 账号不合法");
            }
            if (resolvedPassword == null || resolvedPassword.isEmpty()) {
                throw configError("MongoDB 已填写账号，请同时填写密码");
            }
            // 未指定 authSource 时按连接的库认证
            if (authSource == null) {
                authSource = database;
            }
        } else {
            // 没有账号：不认证，密码和认证方式一并忽略
            resolvedPassword = null;
            authMechanism = null;
        }
        return new MongoTarget(hosts, ports, database, authSource, authMechanism, replicaSet, tls, uiName, resolvedPassword);
    }

    private static boolean hasControlChars(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public List<Integer> getPorts() {
        return ports;
    }

    public String getDatabase() {
        return database;
    }

    public String getAuthSource() {
        return authSource;
    }

    public String getAuthMechanism() {
        return authMechanism;
    }

    public String getReplicaSet() {
        return replicaSet;
    }

    public boolean isTls() {
        return tls;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /** 全部连接参数（含账号密码）的 SHA-256 十六进制指纹。 */
    public String fingerprint() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hosts.size(); i++) {
            sb.append(hosts.get(i)).append(':').append(ports.get(i)).append(',');
        }
        sb.append('\u0000').append(database)
            .append('\u0000').append(authSource)
            .append('\u0000').append(authMechanism)
            .append('\u0000').append(replicaSet)
            .append('\u0000').append(tls)
            .append('\u0000').append(username)
            .append('\u0000').append(password);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Chat2biMongoTarget{hosts=" + hosts + ", db=" + database + "}";
    }
}
