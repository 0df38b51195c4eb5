package org.jeecg.modules.drag.config.sign;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @Description: 添加该注解的方法，需要校验接口签名
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SignatureValidation {
}
