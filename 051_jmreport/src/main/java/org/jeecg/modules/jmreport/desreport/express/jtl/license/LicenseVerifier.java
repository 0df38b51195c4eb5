/*
 * Extends the TrueLicense LicenseManager so that installing or verifying a license also binds it
 * to this machine. install and verify both turn the key into a certificate, have the notary verify
 * it, decode its XML body with XMLDecoder into LicenseContent, and run validate. validate adds a
 * check that the license's extra value equals MachineCode.getMachineCode() for the current host.
 */
package org.jeecg.modules.jmreport.desreport.express.jtl.license;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseNotary;
import de.schlichtherle.license.LicenseParam;
import de.schlichtherle.license.NoLicenseInstalledException;
import de.schlichtherle.xml.GenericCertificate;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.jeecg.modules.jmreport.desreport.express.jtl.hardware.MachineCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseVerifier extends LicenseManager {

    private static final Logger log = LoggerFactory.getLogger(LicenseVerifier.class);

    public LicenseVerifier(LicenseParam param) {
        super(param);
    }

    //重写install方法，校验证书后用XMLDecoder解析License内容并校验
    @Override
    protected synchronized LicenseContent install(byte[] key, LicenseNotary notary) throws Exception {
        final GenericCertificate certificate = getPrivacyGuard().key2cert(key);
        notary.verify(certificate);
        final LicenseContent content = (LicenseContent) this.xmlToObject(certificate.getEncoded());
        this.validate(content);
        // The key and certificate are stored only after validate passes, so a rejected license
        // does not become the installed one.
        setLicenseKey(key);
        setCertificate(certificate);
        return content;
    }

    //重写verify方法，校验已安装的License
    @Override
    protected synchronized LicenseContent verify(LicenseNotary notary) throws Exception {
        final byte[] key = getLicenseKey();
        // With no installed key there is nothing to check, so the library's no-license exception
        // is raised with the configured subject.
        if (null == key) {
            throw new NoLicenseInstalledException(getLicenseParam().getSubject());
        }
        GenericCertificate certificate = getPrivacyGuard().key2cert(key);
        notary.verify(certificate);
        final LicenseContent content = (LicenseContent) this.xmlToObject(certificate.getEncoded());
        this.validate(content);
        // Only the certificate is refreshed here; the stored key stays as it was installed.
        setCertificate(certificate);
        return content;
    }

    //重写校验方法，增加检验程序运行机器硬件信息的校验
    @Override
    protected synchronized void validate(LicenseContent content) throws LicenseContentException {
        //1. 首先调用父类的validate方法
        super.validate(content);
        //2. 然后校验自定义的License参数
        //License中记录的机器码
        String expectMachineCode = (String) content.getExtra();
        //当前服务器的机器码
        String actualMachineCode = MachineCode.getMachineCode();
        // The extra value is cast to String, so a license whose extra holds another type fails
        // with ClassCastException. Any change in the hardware data, the OS name included, yields a
        // different code and rejects the license.
        if (!expectMachineCode.equals(actualMachineCode)) {
            throw new LicenseContentException("Make sure you use the correct license");
        }
    }

    //XMLDecoder解码XML，创建并且返回对象
    private Object xmlToObject(String xml) {
        // Returns null when UTF-8 encoding is unavailable. The finally block closes the decoder
        // and the stream and discards any close errors.
        BufferedInputStream inputStream = null;
        XMLDecoder decoder = null;
        try {
            inputStream = new BufferedInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            decoder = new XMLDecoder(new BufferedInputStream(inputStream, 8192), null, null);
            return decoder.readObject();
        } catch (UnsupportedEncodingException e) {
            return null;
        } finally {
            try {
                if (decoder != null) {
                    decoder.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
