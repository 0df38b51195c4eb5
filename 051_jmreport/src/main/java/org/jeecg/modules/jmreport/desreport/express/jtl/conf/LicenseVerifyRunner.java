/*
 * Runs once Spring Boot has finished starting. It asks LicenseVerify to verify, and if verify
 * returns false it closes the application context through the shutdown handler. Both collaborators
 * come from the constructor, and the field injection then assigns them again.
 */
package org.jeecg.modules.jmreport.desreport.express.jtl.conf;

import org.jeecg.modules.jmreport.desreport.express.jtl.LicenseVerify;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

public class LicenseVerifyRunner implements ApplicationRunner {
    @Autowired
    ContextShutdownHandler shutdownContext;

    @Autowired
    LicenseVerify licenseVerify;

    public LicenseVerifyRunner(ContextShutdownHandler shutdownContext, LicenseVerify licenseVerify) {
        this.shutdownContext = shutdownContext;
        this.licenseVerify = licenseVerify;
    }

    @Override
    public void run(ApplicationArguments args)  {
        // 在spring boot启动后校验license
         if(!licenseVerify.verify()){
         	 // 关闭服务
             shutdownContext.shutdown();
         }
    }
}
