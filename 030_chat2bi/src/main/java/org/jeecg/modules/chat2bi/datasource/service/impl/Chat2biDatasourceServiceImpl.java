/*
 * Manages the data-source records of type 'chat2bi' stored as JimuDataSource rows, and opens and
 * tests connections to them. Listing maps stored rows to Chat2biDatasource views, and MongoDB rows
 * are marked available or unavailable according to the NoSQL gateway. save and update normalize
 * and check input per kind (MongoDB versus JDBC), encrypt the password with DbPasswordCipher and
 * write through the DAO; update and delete then evict the NoSQL kind cache for that id. Every JDBC
 * connection goes through openJdbcConnection, which re-runs the URL and driver checks before
 * calling DriverManager. ensureDefaultMirror reuses or registers a row describing the host
 * application's own database.
 */
package org.jeecg.modules.chat2bi.datasource.service.impl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.util.DbPasswordCipher;
import org.jeecg.modules.chat2bi.datasource.dao.Chat2biJimuDatasourceDao;
import org.jeecg.modules.chat2bi.datasource.entity.Chat2biDatasource;
import org.jeecg.modules.chat2bi.datasource.entity.JimuDataSource;
import org.jeecg.modules.chat2bi.datasource.guard.DatasourceKind;
import org.jeecg.modules.chat2bi.datasource.guard.JdbcUrlNormalizer;
import org.jeecg.modules.chat2bi.datasource.service.IChat2biDatasourceService;
import org.jeecg.modules.chat2bi.domain.dao.Chat2biDomainDao;
import org.jeecg.modules.chat2bi.mongo.MongoTarget;
import org.jeecg.modules.chat2bi.mongo.NosqlException;
import org.jeecg.modules.chat2bi.mongo.NosqlRouter;
import org.jeecg.modules.chat2bi.mongo.NosqlSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * 数据源管理服务实现 — 读写积木 JimuDataSource (type='chat2bi')，
 * DBPassword 由内置 {@link DbPasswordCipher} 加解密。
 */
@Slf4j
@Service("chat2biDatasourceServiceImpl")
public class Chat2biDatasourceServiceImpl implements IChat2biDatasourceService {

    /**
     * DAO for the JimuDataSource table; every read and write of data-source rows goes through it.
     */
    @Autowired
    private Chat2biJimuDatasourceDao jimuDatasourceDao;
    /**
     * Used only by delete, to count the data domains that still reference a data source.
     */
    @Autowired
    private Chat2biDomainDao chat2biDomainDao;
    /** NoSQL 路由：提供网关、可用性原因与 kind 缓存 */
    @Autowired
    private NosqlRouter nosqlRouter;
    /** 宿主应用的关系库连接，用于读取"应用自身库"的连接信息 */
    @Autowired
    private DataSource dataSource;
    /**
     * Source of the spring.datasource properties that ensureDefaultMirror reads to describe the
     * host's own database.
     */
    @Autowired
    private Environment env;

    /** MongoDB 数据源的限制说明，随数据源列表返回 */
    public static final String MONGO_LIMIT_NOTE = "MongoDB 首版限制：不支持按年、月、日分组的时间趋势，不支持跨集合关联；"
            + "嵌套文档和数组字段默认禁用（请 DBA 建视图展平）；字段只从集合前 100 条文档推断；日期按北京时间；单次查询最长 60 秒。";

    /**
     * Name given to the row that ensureDefaultMirror inserts when no existing row matches the host
     * database.
     */
    private static final String DEFAULT_DS_NAME = "Chat2BI应用默认库";

    @Override
    public List<Chat2biDatasource> listAll() {
        return toDatasources(jimuDatasourceDao.listAll());
    }

    @Override
    public List<Chat2biDatasource> listBySaas(String saasMode, Integer tenantId, String createBy) {
        return toDatasources(jimuDatasourceDao.listBySaas(saasMode, tenantId, createBy));
    }

    /**
     * Builds a view per stored row without copying the password, and a null DAO result yields an
     * empty list. Status is set to "enabled" for every row. Available starts as TRUE and is
     * overridden only for MongoDB kinds.
     */
    private List<Chat2biDatasource> toDatasources(List<JimuDataSource> list) {
        List<Chat2biDatasource> out = new ArrayList<>();
        if (list == null) {
            return out;
        }
        for (JimuDataSource row : list) {
            // 按 dbType 归类出展示用 kind
            String kind = DatasourceKind.resolveKind(row.getDbType());
            Chat2biDatasource d = new Chat2biDatasource().setId(row.getId()).setName(row.getName())
                    .setDbType(row.getDbType()).setDriverClassName(row.getDbDriver())
                    .setUrl(row.getDbUrl()).setUsername(row.getDbUsername()).setStatus("enabled")
                    .setType(row.getType())
                    .setKind(kind)
                    .setAvailable(Boolean.TRUE);
            // 可用性探测：MongoDB 数据源在 NoSQL 组件不可用时列表显示不可用 + 原因
            if (DatasourceKind.isMongo(kind)) {
                // A null reason means the gateway is usable. If the router is absent, a fixed
                // explanatory reason is used instead of querying it.
                String reason = nosqlRouter == null
                        ? "宿主未包含积木 NoSQL 组件（jimureport-nosql-starter3），MongoDB 数据源暂不可用，需要宿主升级到 nosql-starter3 2.6.0 及以上"
                        : nosqlRouter.gatewayUnavailableReason();
                // available becomes false exactly when a reason exists, and the limits note is
                // attached to every MongoDB row regardless of availability.
                d.setAvailable(reason == null).setUnavailableReason(reason).setLimitNote(MONGO_LIMIT_NOTE);
            }
            out.add(d);
        }
        return out;
    }

    @Override
    public Connection openConnection(String datasourceId) throws Exception {
        // Only rows whose dbType resolves to the kind "JDBC" can be opened here; a missing id or
        // any other kind raises IllegalArgumentException.
        JimuDataSource source = jimuDatasourceDao.get(datasourceId);
        if (source == null) {
            throw new IllegalArgumentException("数据源不存在：" + datasourceId);
        }
        if (!"JDBC".equals(DatasourceKind.resolveKind(source.getDbType()))) {
            throw new IllegalArgumentException("该数据源不是 JDBC 类型，暂不支持按 JDBC 连接打开："
                    + DatasourceKind.resolveKind(source.getDbType()));
        }
        // The stored password is ciphertext, so it is decrypted just before use and never kept on
        // the instance.
        return openJdbcConnection(source.getDbDriver(), source.getDbUrl(),
                source.getDbUsername(), DbPasswordCipher.decrypt(source.getDbPassword()));
    }

    @Override
    public String testConnection(String datasourceId) {
        // Returns null on success and a message otherwise, so callers test for null rather than
        // catching exceptions.
        JimuDataSource source = jimuDatasourceDao.get(datasourceId);
        if (source == null) {
            return "数据源不存在";
        }
        // MongoDB 数据源经网关测试连接
        if (DatasourceKind.isMongo(DatasourceKind.resolveKind(source.getDbType()))) {
            // The MongoDB path goes through the gateway and never reaches DriverManager.
            return checkNosqlSource(new NosqlSource(source.getId(), source.getDbType(),
                    source.getDbUrl(), source.getDbUsername(), DbPasswordCipher.decrypt(source.getDbPassword())));
        }
        try (Connection conn = openJdbcConnection(source.getDbDriver(), source.getDbUrl(),
                source.getDbUsername(), DbPasswordCipher.decrypt(source.getDbPassword()))) {
            // isValid waits at most 5 seconds; try-with-resources closes the test connection
            // whether or not it is valid.
            return conn.isValid(5) ? null : "连接无效";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Override
    public String testParams(Chat2biDatasource ds, String password) {
        try {
            // A null password is treated as an empty one. The stored password is substituted only
            // when the password is empty, an id is given, the stored row is of type 'chat2bi', and
            // URL and username denote the same connection per JdbcUrlNormalizer. For example,
            // editing only the name of a saved source can be tested without retyping the password,
            // whereas changing the host requires a new one.
            String testPassword = password == null ? "" : password;
            if (testPassword.isEmpty() && !isBlank(ds.getId())) {
                JimuDataSource source = jimuDatasourceDao.get(ds.getId());
                if (source != null && "chat2bi".equals(source.getType())
                        && JdbcUrlNormalizer.isSameConnection(source.getDbUrl(), source.getDbUsername(),
                        ds.getUrl(), ds.getUsername())) {
                    testPassword = DbPasswordCipher.decrypt(source.getDbPassword());
                }
            }
            // MongoDB 数据源经网关测试（与 testConnection 一致）
            if (DatasourceKind.isMongo(DatasourceKind.resolveKind(ds.getDbType()))) {
                // A null id marks this as an unsaved source; the password resolved above is used
                // for MongoDB as well.
                return checkNosqlSource(new NosqlSource(null, ds.getDbType(),
                        ds.getUrl(), ds.getUsername(), testPassword));
            }
            try (Connection conn = openJdbcConnection(ds.getDriverClassName(), ds.getUrl(),
                    ds.getUsername(), testPassword)) {
                return conn.isValid(5) ? null : "连接无效";
            }
        } catch (Exception e) {
            // Any failure, including a driver or URL check failure inside openJdbcConnection, is
            // returned as its message text.
            return e.getMessage();
        }
    }

    /** 改/删积木数据源后清除该数据源的 NoSQL kind 缓存 */
    private void invalidateNosqlCache(String id) {
        // Skipped when no router is present; otherwise the cached kind for this id is dropped so
        // the next lookup reloads the changed or deleted row.
        if (nosqlRouter != null) {
            nosqlRouter.evictKind(id);
        }
    }

    /** 经网关测试 NoSQL 连接；返回 null=连接成功，否则为原因文案 */
    private String checkNosqlSource(NosqlSource source) {
        try {
            // requireGateway is called without a null check on nosqlRouter; only NosqlException is
            // converted into a message.
            nosqlRouter.requireGateway().testConnection(source);
            return null;
        } catch (NosqlException e) {
            return e.getMessage();
        }
    }

    /** 校验 MongoDB 连接参数，不通过时转为 IllegalArgumentException */
    private void verifyNosqlCredentials(Chat2biDatasource ds, String password) {
        try {
            // The parse result is discarded; the call only validates that URL, username and
            // password form a parsable MongoDB target.
            MongoTarget.parse(ds.getUrl(), ds.getUsername(), password);
        } catch (NosqlException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * 统一 MongoDB 数据源的存储形态：dbType 取 kind 的小写，dbDriver 置空，
     * dbUrl 去掉 mongodb:// 前缀。
     */
    private void normalizeNosqlDatasource(Chat2biDatasource ds) {
        ds.setDbType(DatasourceKind.resolveKind(ds.getDbType()).toLowerCase(Locale.ROOT));
        ds.setDriverClassName("");
        String u = ds.getUrl() == null ? "" : ds.getUrl().trim();
        if (u.toLowerCase(Locale.ROOT).startsWith("mongodb://")) {
            u = u.substring("mongodb://".length());
        }
        ds.setUrl(u);
    }

    @Override
    public String save(Chat2biDatasource ds, String rawPassword, String operator, String tenantId) {
        // MongoDB 数据源：规范化并校验连接参数后入库，不走 JDBC URL/驱动校验
        if (DatasourceKind.isMongo(DatasourceKind.resolveKind(ds.getDbType()))) {
            normalizeNosqlDatasource(ds);
            verifyNosqlCredentials(ds, rawPassword);
            return insertDatasource(ds, rawPassword, operator, tenantId);
        }
        // 保存前校验 JDBC URL 与驱动
        try {
            // Checked exceptions from the checks are rethrown as IllegalArgumentException so
            // callers get one unchecked type carrying the original message.
            validateJdbcUrl(ds.getUrl());
            validateDriverClass(ds.getDriverClassName());
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return insertDatasource(ds, rawPassword, operator, tenantId);
    }

    /** 把积木 JimuDataSource 记录落表（save/ensureDefaultMirror 共用）。dbType/dbDriver/dbUrl 由调用方已规范化 */
    private String insertDatasource(Chat2biDatasource ds, String rawPassword, String operator, String tenantId) {
        JimuDataSource record = new JimuDataSource();
        // A random UUID with its dashes removed gives a 32-character hex id.
        record.setId(UUID.randomUUID().toString().replace("-", ""));
        record.setName(ds.getName());
        record.setDbType(ds.getDbType());
        record.setDbDriver(ds.getDriverClassName());
        record.setDbUrl(ds.getUrl());
        record.setDbUsername(ds.getUsername());
        // The raw password is encrypted here; ensureDefaultMirror may pass an empty string, which
        // is encrypted like any other value.
        record.setDbPassword(DbPasswordCipher.encrypt(rawPassword));
        record.setType("chat2bi");
        record.setTenantId(tenantId);
        jimuDatasourceDao.insert(record, operator);
        return record.getId();
    }

    @Override
    public void update(Chat2biDatasource ds, String rawPassword, String operator) {
        // Throws if the row is missing or is not of type 'chat2bi', so rows owned by the report
        // module are never overwritten here.
        JimuDataSource exist = requireChat2biDatasource(ds.getId());
        // 先把 ds 规范化成目标形态（Mongo 时收敛 dbType/去 URL 前缀），关联判定才按规范化后的 URL 比对
        boolean nosql = DatasourceKind.isMongo(DatasourceKind.resolveKind(ds.getDbType()));
        // Switching between MongoDB and a JDBC kind is refused, but changing between two JDBC
        // database types passes this check.
        if (nosql != DatasourceKind.isMongo(DatasourceKind.resolveKind(exist.getDbType()))) {
            throw new IllegalArgumentException("数据源类型不能修改，请新建数据源");
        }
        if (nosql) {
            // Normalizing before the password rule below makes the same-connection comparison use
            // the stripped URL, matching the stored form.
            normalizeNosqlDatasource(ds);
        } else {
            try {
                validateJdbcUrl(ds.getUrl());
                validateDriverClass(ds.getDriverClassName());
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        JimuDataSource record = new JimuDataSource();
        record.setId(exist.getId());
        record.setName(ds.getName());
        record.setDbType(ds.getDbType());
        record.setDbDriver(ds.getDriverClassName());
        record.setDbUrl(ds.getUrl());
        record.setDbUsername(ds.getUsername());
        // 密码为空视为"不修改"：连接参数未变时复用库内密文，变了则要求重新填写密码
        if (isBlank(rawPassword)) {
            if (!JdbcUrlNormalizer.isSameConnection(exist.getDbUrl(), exist.getDbUsername(),
                    ds.getUrl(), ds.getUsername())) {
                throw new IllegalArgumentException("连接地址、端口、库名、用户名或代理类连接参数已修改，请重新填写密码");
            }
            record.setDbPassword(exist.getDbPassword());
        } else {
            record.setDbPassword(DbPasswordCipher.encrypt(rawPassword));
        }
        // MongoDB 数据源：与 save 一致校验连接参数，未填密码时使用库内密码
        if (nosql) {
            // This runs after the password decision, so an unchanged MongoDB source is verified
            // with its decrypted stored password.
            verifyNosqlCredentials(ds, isBlank(rawPassword)
                    ? DbPasswordCipher.decrypt(exist.getDbPassword()) : rawPassword);
        }
        jimuDatasourceDao.update(record, operator);
        // The cache is evicted only after the DAO update returns; an exception earlier leaves the
        // cache untouched.
        invalidateNosqlCache(ds.getId());
    }

    @Override
    public void delete(String id) {
        // The type check runs before the reference count, so deleting a non-'chat2bi' row fails
        // with the ownership message even if it is unreferenced.
        requireChat2biDatasource(id);
        // 被数据域引用的数据源拒绝删除
        int refCount = chat2biDomainDao.countByDatasource(id);
        if (refCount > 0) {
            throw new IllegalArgumentException("该数据源正被 " + refCount + " 个数据域引用，请先解除绑定后再删除");
        }
        jimuDatasourceDao.deleteById(id);
        invalidateNosqlCache(id);
    }

    /** 幂等确保"应用自身库"作为一条积木数据源可被登记转入获取：有现成记录复用，没有才登记。 */
    @Override
    public synchronized String ensureDefaultMirror(String operator, String tenantId) {
        // The dynamic-datasource primary name defaults to "master", giving property keys such as
        // spring.datasource.dynamic.datasource.master.url.
        String primary = env.getProperty("spring.datasource.dynamic.primary", "master");
        String prefix = "spring.datasource.dynamic.datasource." + primary + ".";
        // Dynamic-datasource keys take precedence, then plain spring.datasource, then the druid
        // variants; values are trimmed by firstNonBlank.
        String url = firstNonBlank(env.getProperty(prefix + "url"),
                env.getProperty("spring.datasource.url"),
                env.getProperty("spring.datasource.druid.url"));
        String username = firstNonBlank(env.getProperty(prefix + "username"),
                env.getProperty("spring.datasource.username"),
                env.getProperty("spring.datasource.druid.username"));

        String metaUrl = null;
        String metaUser = null;
        String product = null;
        // URL, user and product name are also read from live connection metadata; if that fails,
        // they stay null and only the configured values are tried.
        try (Connection conn = dataSource.getConnection()) {
            DatabaseMetaData md = conn.getMetaData();
            metaUrl = md.getURL();
            metaUser = md.getUserName();
            product = md.getDatabaseProductName();
        } catch (Exception e) {
            log.warn("[chat2bi] 读取应用默认库连接信息失败：{}", e.getMessage());
        }

        // Up to four URL/user pairs are tried, configured and metadata values crossed, skipping
        // blanks and repeats. The key joins URL and user with a newline; if metadata matches the
        // config exactly, only one DAO query is made.
        Set<String> tried = new HashSet<>();
        for (String u : new String[]{url, metaUrl}) {
            for (String n : new String[]{username, metaUser}) {
                if (isBlank(u) || isBlank(n) || !tried.add(u + "\n" + n)) {
                    continue;
                }
                JimuDataSource hit = pickPreferredDatasource(jimuDatasourceDao.listByUrlAndUser(u, n));
                if (hit != null) {
                    return hit.getId();
                }
            }
        }

        // 取不到可复用记录：把"应用自身库"本身作为积木数据源登记
        String password = firstNonNull(env.getProperty(prefix + "password"),
                env.getProperty("spring.datasource.password"),
                env.getProperty("spring.datasource.druid.password"));
        // Configured values are preferred over metadata when creating the row. The password uses
        // firstNonNull, so an empty configured password still allows registration while a missing
        // one does not.
        String createUrl = firstNonBlank(url, metaUrl);
        String createUser = firstNonBlank(username, metaUser);
        if (!isBlank(createUrl) && !isBlank(createUser) && password != null) {
            // Both kebab-case and camelCase driver keys are read for the dynamic datasource.
            String driver = firstNonBlank(
                    env.getProperty(prefix + "driver-class-name"),
                    env.getProperty(prefix + "driverClassName"),
                    env.getProperty("spring.datasource.driver-class-name"),
                    env.getProperty("spring.datasource.druid.driver-class-name"));
            // Without a configured driver, the class of whichever registered driver accepts the
            // URL is used; on failure the driver stays null and the row is inserted without one.
            if (isBlank(driver)) {
                try {
                    driver = DriverManager.getDriver(createUrl).getClass().getName();
                } catch (Exception e) {
                    log.warn("[chat2bi] 按 URL 识别应用默认库驱动失败：{}", e.getMessage());
                }
            }
            // insertDatasource is called directly, so the URL and driver checks used by save are
            // not applied to this row.
            Chat2biDatasource ds = new Chat2biDatasource()
                    .setName(DEFAULT_DS_NAME)
                    .setDbType(detectDbType(product, createUrl))
                    .setDriverClassName(driver)
                    .setUrl(createUrl)
                    .setUsername(createUser);
            String id = insertDatasource(ds, password, operator, tenantId);
            log.info("[chat2bi] 已为应用默认库登记积木BI可引用的数据源：{}（{}）", id, createUrl);
            return id;
        }
        // 取不到宿主连接信息时抛出异常，由调用方提示用户手动处理
        throw new IllegalStateException("无法从宿主配置读取应用默认库的连接信息，不能自动登记到积木BI，"
                + "请在语义建模中把该数据域改绑到已登记的数据源后再转入");
    }

    /** 多条同连接数据源取优先：drag 优先于 chat2bi，都没有时取第一条 */
    private static JimuDataSource pickPreferredDatasource(List<JimuDataSource> list) {
        // Returns null for an empty list. For types [chat2bi, drag] it returns the drag row; with
        // neither type present, the first row is returned.
        if (list == null || list.isEmpty()) {
            return null;
        }
        for (String type : new String[]{"drag", "chat2bi"}) {
            for (JimuDataSource d : list) {
                if (type.equals(d.getType())) {
                    return d;
                }
            }
        }
        return list.get(0);
    }

    /** 由宿主库产品名 / JDBC URL 识别积木支持的 dbType */
    private static String detectDbType(String product, String url) {
        // Product-name checks are uppercase substring tests, tried in order; MariaDB is tested
        // before MySQL, so a name containing both maps to "MARIADB". An unmatched product such as
        // "H2" is returned as-is, and a missing product with an unmatched URL yields "MYSQL5.7".
        String p = product == null ? "" : product.toUpperCase();
        String u = url == null ? "" : url.toLowerCase();
        if (p.contains("MARIADB") || u.startsWith("jdbc:mariadb:")) return "MARIADB";
        if (p.contains("MYSQL")) return "MYSQL5.7";
        if (p.contains("ORACLE")) return "ORACLE";
        if (p.contains("SQL SERVER")) return "SQLSERVER";
        if (p.contains("POSTGRES")) return "POSTGRESQL";
        // The DM test is a prefix test on the product name, not a substring test as for the other
        // product names.
        if (p.startsWith("DM") || u.startsWith("jdbc:dm:")) return "dm";
        if (p.contains("KINGBASE") || u.startsWith("jdbc:kingbase")) return "kingbase8";
        if (p.contains("OSCAR") || u.startsWith("jdbc:oscar:")) return "oscar";
        if (p.contains("DB2")) return "DB2";
        return p.isEmpty() ? "MYSQL5.7" : p;
    }

    /**
     * Returns the trimmed first value that is non-null and not just whitespace, or null if none is
     * found.
     */
    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (!isBlank(v)) {
                return v.trim();
            }
        }
        return null;
    }

    /**
     * Unlike firstNonBlank, an empty or whitespace value counts as present and is returned
     * untrimmed.
     */
    private static String firstNonNull(String... values) {
        for (String v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** 取积木数据源并校验类型（防止误删/误改非 chat2bi 的数据源） */
    private JimuDataSource requireChat2biDatasource(String id) {
        JimuDataSource d = jimuDatasourceDao.get(id);
        if (d == null) {
            throw new IllegalArgumentException("数据源不存在：" + id);
        }
        if (!"chat2bi".equals(d.getType())) {
            throw new IllegalArgumentException("该数据源由积木报表维护，请在「积木报表 · 数据源管理」中操作");
        }
        return d;
    }

    /**
     * Whitespace-only strings count as blank.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ===== JDBC 连接安全校验：拒绝含危险参数的 URL 与被封禁的驱动 =====

    /** 危险 JDBC URL 参数（小写匹配） */
    private static final String[] DANGEROUS_URL_PARAMS = new String[]{
            "allowloadlocalinfile", "allowurlinlocalinfile", "allowloadlocalinfileinpath",
            "autodeserialize", "queryinterceptors", "statementinterceptors",
            "detectcustomcollations", "maxallowedpacket", "socketfactory", "socketfactoryarg",
            "sslfactory", "sslhostnameverifier", "sslpasswordcallback", "init", "runscript",
            "createproperties", "trace", "javaobjectserializer", "forbid_creation",
            "access_mode_data", "socksproxy", "propertiestransform",
            "connectionlifecycleinterceptors", "exceptioninterceptors", "authenticationplugins"
    };

    /** 被封禁的驱动类全名（小写） */
    private static final String[] BLOCKED_DRIVERS = new String[]{
            "org.apache.calcite.jdbc.driver",
            "org.apache.calcite.jdbc.calcitedriver"
    };

    /** 被封禁的驱动类包前缀 */
    private static final String[] CALCITE_PACKAGE_PREFIXES = new String[]{
            "org.apache.calcite."
    };

    /** 被拒绝的 Calcite/Avatica URL 协议前缀 */
    private static final String[] CALCITE_URL_PREFIXES = new String[]{
            "jdbc:calcite:", "jdbc:avatica:"
    };

    /**
     * 校验 JDBC URL：非法（含危险连接串参数 / Calcite Avatica 协议 / 空）→ 抛出包含参数名或协议前缀的异常。
     */
    private void validateJdbcUrl(String url) throws Exception {
        // Matching is a plain substring test on the whole lowercased URL. Any occurrence is
        // rejected, including inside a host, database or parameter value, e.g. "initTimeout"
        // matches "init". The first matching entry is named in the message.
        if (url == null || url.trim().isEmpty()) {
            throw new Exception("JDBC URL 不能为空");
        }
        String lower = url.toLowerCase(Locale.ROOT);
        for (String p : DANGEROUS_URL_PARAMS) {
            if (lower.contains(p)) {
                throw new Exception("连接地址包含不安全参数【" + p + "】，已拒绝");
            }
        }
        for (String prefix : CALCITE_URL_PREFIXES) {
            // The Calcite and Avatica prefixes are searched anywhere in the URL, not only at its
            // start.
            if (lower.contains(prefix)) {
                throw new Exception("连接地址包含不安全协议/参数【" + prefix + "】，已拒绝");
            }
        }
    }

    /**
     * 校验 JDBC 驱动类：命中 Calcite 及包前缀 → 抛出异常。
     */
    private void validateDriverClass(String driver) throws Exception {
        // A blank driver is accepted because DriverManager then picks a driver from the URL.
        if (driver == null || driver.trim().isEmpty()) {
            return; // 空驱动允许，由 JDBC URL 自动路由
        }
        String lower = driver.trim().toLowerCase();
        for (String bad : BLOCKED_DRIVERS) {
            if (lower.equals(bad)) {
                throw new Exception("不支持的数据库驱动【" + driver.trim() + "】，已拒绝");
            }
        }
        for (String prefix : CALCITE_PACKAGE_PREFIXES) {
            if (lower.startsWith(prefix)) {
                throw new Exception("不支持的数据库驱动【" + driver.trim() + "】，已拒绝");
            }
        }
    }

    private Connection openJdbcConnection(String driver, String url, String username, String password) throws Exception {
        // The checks run on every open, so URLs from testParams and from stored rows are checked
        // even when they did not pass through save.
        validateJdbcUrl(url);
        validateDriverClass(driver);
        if (driver != null && !driver.trim().isEmpty()) {
            // The class is loaded without initialization and confirmed to implement
            // java.sql.Driver before any static initializer runs; a non-driver class is rejected
            // at this point.
            if (!java.sql.Driver.class.isAssignableFrom(Class.forName(driver.trim(), false, Chat2biDatasourceServiceImpl.class.getClassLoader()))) {
                throw new IllegalArgumentException("驱动类无效: " + driver);
            }
            // This second load initializes the class, which lets a JDBC driver register itself
            // with DriverManager before the connection is requested.
            Class.forName(driver.trim());
        }
        return DriverManager.getConnection(url, username, password);
    }
}
