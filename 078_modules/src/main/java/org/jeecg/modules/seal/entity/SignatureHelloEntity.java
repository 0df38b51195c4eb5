package org.jeecg.modules.seal.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * The example entity of the signature module's hello service.
 */
@Data
@TableName("signature_hello")
public class SignatureHelloEntity {
    private String id;
}
