package org.jeecg.config;

import lombok.Data;
import org.jeecg.config.vo.BaiduApi;
import org.jeecg.config.vo.DomainUrl;
import org.jeecg.config.vo.JeecgMinio;
import org.jeecg.config.vo.JeecgOSS;
import org.jeecg.config.vo.Path;
import org.jeecg.config.vo.WeiXinPay;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The project's settings under {@code jeecg.*}.
 */
@Data
@Component
@ConfigurationProperties(prefix = "jeecg")
public class JeecgBaseConfig {

    /** The secret of signed requests. */
    private String signatureSecret;

    /** Where uploads go: local, minio or alioss. */
    private String uploadType = "local";

    /** The address of the file preview service. */
    private String fileViewDomain;

    /** A prefix of the static resource paths. */
    private String customResourcePrefixPath;

    private Path path = new Path();

    private DomainUrl domainUrl = new DomainUrl();

    private WeiXinPay weiXinPay;

    private BaiduApi baiduApi;

    private JeecgOSS oss;

    private JeecgMinio minio;
}
