/*
 * Spring configuration for license checking that builds a Digest from a configured path and a
 * ShutdownContext, then passes both to a LicenseVerifier.
 */
package org.jeecg.common.util.codec.conf;

import org.jeecg.common.util.codec.Digest;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 授权验证摘要入口
 */
@Configuration
public class DigestAutoConfiguration {

    /**
     * Defaults to /opt/license when the property is unset.
     */
    @Value("${jeecg.lic-path:/opt/license}")
    private String licPath;

    @Bean(destroyMethod = "unInstall")
    public Digest digest() {
        try {
            Digest digest = new Digest(licPath);
            return digest;
        } catch (Exception e) {
            // Any construction failure is swallowed here, so the verifier may be injected with no
            // Digest.
            return null;
        }
    }

    @Bean
    public ShutdownContext shutdownContext() {
        return new ShutdownContext();
    }

    @Bean
    public LicenseVerifier verifyAfterAppRun(ShutdownContext shutdownContext, Digest digest) {
        return new LicenseVerifier(shutdownContext, digest);
    }
}
