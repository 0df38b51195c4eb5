/*
 * Carries the connection settings of one MongoDB data source into NosqlGateway calls;
 * NosqlRouter.loadSource builds it with the password already decrypted.
 */
package org.jeecg.modules.chat2bi.mongo;

/**
 * NoSQL 数据源运行时连接参数（密码已解密）。
 */
public class NosqlSource {

    private String id;
    private String dbType;
    private String dbUrl;
    private String username;
    /** 已解密（由 {@link NosqlRouter#loadSource} 解密后传入） */
    private String password;

    public NosqlSource() {}

    /**
     * Values are stored exactly as given with no checks, so any of them may be null.
     */
    public NosqlSource(String id, String dbType, String dbUrl, String username, String password) {
        this.id = id;
        this.dbType = dbType;
        this.dbUrl = dbUrl;
        this.username = username;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // Prints only id and dbType; the URL, username and password stay out of the returned
        // string.
        return "Chat2biNosqlSource{id=" + id + ", dbType=" + dbType + "}";
    }
}
