/*
 * Supplies the key-store parameters that the TrueLicense manager reads: the alias, the store
 * password, the key password, and the key-store bytes. The stream is opened from a filesystem path
 * instead of a classpath resource.
 */
package org.jeecg.modules.jmreport.desreport.express.jtl.model;

import de.schlichtherle.license.AbstractKeyStoreParam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * 证书的密钥库参数类,证书路径,秘钥，别名
 *
 */
public class LicenseKeyStoreParam extends AbstractKeyStoreParam {

    private final String path;
    // 别名
    private final String alias;
    // 密钥库访问密码
    private final String storePwd;

    /**
     * The password for the private key entry, as opposed to the store password.
     */
    private final String keyPwd;

    public LicenseKeyStoreParam(Class clazz, String path, String alias,
                               String storePwd, String keyPwd) {
        // The same path is also passed to the base class, and getStream below reads it from the
        // filesystem.
        super(clazz, path);
        this.path = path;
        this.alias = alias;
        this.storePwd = storePwd;
        this.keyPwd = keyPwd;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getStorePwd() {
        return storePwd;
    }

    @Override
    public String getKeyPwd() {
        return keyPwd;
    }

    @Override
    public InputStream getStream() throws IOException {
        // Opens a new stream on every call, and the caller must close it. Throws IOException if
        // the file at path cannot be read.
        return Files.newInputStream(new File(path).toPath());
    }
}
