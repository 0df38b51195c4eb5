/*
 * Runs after any method matching the pointcut returns. When the return value is a Result, its
 * message has the MinIO base URL replaced with a slash. Any other return value is left untouched.
 */
package org.jeecg.config.jimureport.aspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.jeecg.common.util.MinioUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 将上传返回结果中的minio地址替换为相对路径
 */

@Aspect
@Component
public class JimuUploadAspect {

    private static final Logger log = LoggerFactory.getLogger(JimuUploadAspect.class);

    @AfterReturning(
            pointcut = "execution(* org.jeecg.modules.jmreport.desreport.a.a.d(..))",
            returning = "result")
    public void modifyResponse(JoinPoint joinPoint, Object result) {
        if (result instanceof Result) {

            String originUrl = ((Result<String>) result).getMessage();
            // Replaces every occurrence of the string from MinioUtil.getMinioUrl() with a single
            // slash; a null message throws NullPointerException.
            String resultUrl = originUrl.replace(MinioUtil.getMinioUrl(), "/");

            ((Result<String>) result).setMessage(resultUrl);
        }
    }
}
