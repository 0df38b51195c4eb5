/*
 * Maps jimu_report_data_source rows to Chat2biDatasource views and manages rows of type 'chat2bi'
 * on top of the DAO. Connecting and testing fetch a row, decrypt its stored password with
 * DbPasswordCipher and open a plain JDBC connection through DriverManager. Saving encrypts the raw
 * password and forces type 'chat2bi'. Update and delete first pass through requireDatasource,
 * which rejects unknown ids and rows of other types, and delete also refuses while data domains
 * still reference the source.
 */
package org.jeecg.modules.chat2bi.datasource.service.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jeecg.modules.drag.util.DbPasswordCipher;
import org.jeecg.modules.chat2bi.datasource.dao.Chat2biJimuDatasourceDao;
import org.jeecg.modules.chat2bi.datasource.entity.Chat2biDatasource;
import org.jeecg.modules.chat2bi.datasource.entity.JimuDataSource;
import org.jeecg.modules.chat2bi.datasource.service.IChat2biDatasourceService;
import org.jeecg.modules.chat2bi.domain.dao.Chat2biDomainDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("chat2biDatasourceServiceImpl")
public class DatasourceServiceImpl implements IChat2biDatasourceService {

    /** 积木报表 jimu_report_data_source 数据源表 */
    @Autowired
    private Chat2biJimuDatasourceDao jimuDatasourceDao;

    /** 删除数据源前校验是否被数据域引用 */
    @Autowired
    private Chat2biDomainDao chat2biDomainDao;

    @Override
    public List<Chat2biDatasource> listAll() {
        return toDatasourceList(jimuDatasourceDao.listAll());
    }

    @Override
    public List<Chat2biDatasource> listBySaas(String saasMode, Integer tenantId, String createBy) {
        return toDatasourceList(jimuDatasourceDao.listBySaas(saasMode, tenantId, createBy));
    }

    /**
     * A null list gives an empty list. Every row is reported with status "enabled", and the
     * password is not copied, so results of both list methods carry no password.
     */
    private List<Chat2biDatasource> toDatasourceList(List<JimuDataSource> list) {
        List<Chat2biDatasource> out = new ArrayList<>();
        if (list != null) {
            for (JimuDataSource j : list) {
                out.add(new Chat2biDatasource()
                        .setId(j.getId())
                        .setName(j.getName())
                        .setDbType(j.getDbType())
                        .setDriverClassName(j.getDbDriver())
                        .setUrl(j.getDbUrl())
                        .setUsername(j.getDbUsername())
                        .setStatus("enabled")
                        .setType(j.getType()));
            }
        }
        return out;
    }

    @Override
    public Connection openConnection(String datasourceId) throws Exception {
        // The caller owns the returned connection and must close it; an unknown id raises
        // IllegalArgumentException instead of returning null.
        JimuDataSource d = jimuDatasourceDao.get(datasourceId);
        if (d == null) {
            throw new IllegalArgumentException("数据源不存在：" + datasourceId);
        }
        return openJdbcConnection(d.getDbDriver(), d.getDbUrl(), d.getDbUsername(),
                DbPasswordCipher.decrypt(d.getDbPassword()));
    }

    @Override
    public String testConnection(String datasourceId) {
        JimuDataSource d = jimuDatasourceDao.get(datasourceId);
        if (d == null) {
            return "数据源不存在";
        }
        try (Connection conn = openJdbcConnection(d.getDbDriver(), d.getDbUrl(), d.getDbUsername(),
                DbPasswordCipher.decrypt(d.getDbPassword()))) {
            // isValid waits at most 5 seconds. Null means success, and any other string is a
            // reason to show the user. Failures in decryption, driver loading or connecting are
            // reduced to the exception message.
            return conn.isValid(5) ? null : "连接无效";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Override
    public String testParams(Chat2biDatasource ds, String password) {
        try {
            String testPassword = password;
            // If the password is blank and an id is given, the stored password is used, so an edit
            // form can be tested without retyping it. For example, password "" with id "abc" tests
            // the form's URL and user with row abc's decrypted password. If no row matches, the
            // test runs with the empty or null password.
            if ((testPassword == null || testPassword.isEmpty()) && !isBlank(ds.getId())) {
                JimuDataSource source = jimuDatasourceDao.get(ds.getId());
                if (source != null) {
                    testPassword = DbPasswordCipher.decrypt(source.getDbPassword());
                }
            }
            try (Connection conn = openJdbcConnection(ds.getDriverClassName(), ds.getUrl(),
                    ds.getUsername(), testPassword)) {
                return conn.isValid(5) ? null : "连接无效";
            }
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Override
    public String save(Chat2biDatasource ds, String rawPassword, String operator, String tenantId) {
        JimuDataSource j = new JimuDataSource();
        // A random UUID with its hyphens removed (32 hex characters) becomes the primary key, and
        // it is returned so the controller can send it back.
        j.setId(UUID.randomUUID().toString().replace("-", ""));
        j.setName(ds.getName());
        j.setDbType(ds.getDbType());
        j.setDbDriver(ds.getDriverClassName());
        j.setDbUrl(ds.getUrl());
        j.setDbUsername(ds.getUsername());
        j.setDbPassword(DbPasswordCipher.encrypt(rawPassword));
        // This type is what requireDatasource and the DAO's update and delete filter on, so only
        // rows created here can later be changed or removed.
        j.setType("chat2bi");
        j.setTenantId(tenantId);
        jimuDatasourceDao.insert(j, operator);
        return j.getId();
    }

    @Override
    public void update(Chat2biDatasource ds, String rawPassword, String operator) {
        // Throws before any write if the id is unknown or the row belongs to the report tool, so
        // only 'chat2bi' rows reach the update.
        JimuDataSource exist = requireDatasource(ds.getId());
        JimuDataSource j = new JimuDataSource();
        j.setId(exist.getId());
        j.setName(ds.getName());
        j.setDbType(ds.getDbType());
        j.setDbDriver(ds.getDriverClassName());
        j.setDbUrl(ds.getUrl());
        j.setDbUsername(ds.getUsername());
        // 密码留空时保留原密文，避免被清空
        j.setDbPassword(isBlank(rawPassword) ? exist.getDbPassword()
                : DbPasswordCipher.encrypt(rawPassword));
        jimuDatasourceDao.update(j, operator);
    }

    @Override
    public void delete(String id) {
        requireDatasource(id);
        // This runs after requireDatasource, so a non-chat2bi row is reported as such before any
        // reference count is taken. With, for example, 2 referencing domains the message names 2
        // and nothing is deleted.
        int refCount = chat2biDomainDao.countByDatasource(id);
        if (refCount > 0) {
            throw new IllegalArgumentException("该数据源正被 " + refCount + " 个数据域引用，"
                    + "请先解除绑定后再删除");
        }
        jimuDatasourceDao.deleteById(id);
    }

    /** 校验数据源存在且为 chat2bi 类型；否则抛 IllegalArgumentException */
    private JimuDataSource requireDatasource(String id) {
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
     * A string made only of whitespace counts as blank, as does null.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * 建连：先用 driverClassName 显式加载驱动，再走 DriverManager。
     */
    private Connection openJdbcConnection(String driver, String url, String username, String password) throws Exception {
        // A blank driver skips loading and leaves the choice of driver to DriverManager, based on
        // the URL.
        if (driver != null && !driver.trim().isEmpty()) {
            // The class is first loaded without initialising it, only to check that it implements
            // java.sql.Driver. Only then does the second forName initialise it, which runs the
            // driver's static registration with DriverManager.
            if (!java.sql.Driver.class.isAssignableFrom(Class.forName(driver.trim(), false, DatasourceServiceImpl.class.getClassLoader()))) {
                throw new IllegalArgumentException("驱动类无效: " + driver);
            }
            Class.forName(driver.trim());
        }
        return DriverManager.getConnection(url, username, password);
    }

}
