/*
 * Installs and checks a license through a TrueLicense LicenseManager, using the settings that
 * LicenseLoader reads from a store directory. The manager is a static field shared by all
 * instances. The first installLicense call creates it, removes any earlier license, and installs
 * the file. Later calls on any instance return at once. verify is static, and it reports false
 * until a manager exists or whenever the manager's check throws.
 */
package org.jeecg.modules.jmreport.desreport.express.jtl;

import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.prefs.Preferences;

import org.jeecg.modules.jmreport.desreport.express.jtl.license.LicenseVerifier;
import org.jeecg.modules.jmreport.desreport.express.jtl.model.LicenseKeyStoreParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class  LicenseVerify {
	
	private static final Logger log = LoggerFactory.getLogger(LicenseVerify.class);

    private String subject;

    private String publicAlias;

    private String storePass;

    private String licensePath;

    private String publicKeysStorePath;

    private static LicenseManager licenseManager;

    private boolean installSuccess;

    /**
     * Only IOException is caught here. When it occurs, every setting stays null and installLicense
     * later builds its parameters from those nulls.
     */
    public LicenseVerify(String licPath) {

        try {
            LicenseLoader.LicInfo licinfo = LicenseLoader.loadLicense(licPath);

            this.subject = licinfo.getSubject();
            this.publicAlias = licinfo.getPublicAlias();
            this.storePass = licinfo.getStorePass();
            this.licensePath = licinfo.getLicensePath();
            this.publicKeysStorePath = licinfo.getPublicKeysStorePath();

        } catch (IOException e) {
			System.out.println("------------------------------- 授权文件不存在 -------------------------------");
        }

    }

    /**
     * 安装证书
     */
    public void installLicense() {
        try {
            // Once any instance has set the manager, installLicense does nothing, even on a new
            // instance with other paths.
            if (null == licenseManager) {
                Preferences pre = Preferences.userNodeForPackage(LicenseVerify.class);
                DefaultCipherParam cipherParam = new DefaultCipherParam(this.storePass);

                LicenseKeyStoreParam publicStoreParam = new LicenseKeyStoreParam(
						LicenseVerify.class,
						this.publicKeysStorePath,
						this.publicAlias,
						this.storePass,
						null
                );

                DefaultLicenseParam licenseParam = new DefaultLicenseParam(
                        this.subject,
                        pre,
                        publicStoreParam,
                        cipherParam
                );

                licenseManager = new LicenseVerifier(licenseParam);
            } else {
                return;
            }

            //先卸载以前的证书
            licenseManager.uninstall();
            //安装证书
            LicenseContent c = licenseManager.install(new File(this.licensePath));

            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // This flag is set only after install returns. unInstallLicense depends on it.
            this.installSuccess = true;
			System.out.println("------------------------------- Certificate installed successfully -------------------------------");
			System.out.println(MessageFormat.format("The validity period of the certificate is：{0} - {1}", format.format(c.getNotBefore()),format.format(c.getNotAfter())));

        } catch (Exception e) {
            // If the failure came after the manager was created, the static field stays set, so
            // later installLicense calls return early and do not retry.
            this.installSuccess = false;
			System.out.println("------------------------------- Certificate installation failed -------------------------------");
            if(e instanceof LicenseContentException) {
            		System.out.println("------------------------------- "+e.getMessage()+" -------------------------------");
            }
        }
    }

    /**
     * 卸装证书
     */
    public void unInstallLicense() {
        // Only the instance whose install succeeded uninstalls. Errors from uninstall are ignored.
        if (this.installSuccess) {
            try {
                licenseManager.uninstall();
            } catch (Exception e) {
            }

        }
    }

    /**
     * 证书校验
     */
    public static boolean verify() {
        try {
            if (null == licenseManager) {
                return false;
            }

            // Any exception from the manager's check, such as an expired or missing license, is
            // turned into false below.
            licenseManager.verify();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
