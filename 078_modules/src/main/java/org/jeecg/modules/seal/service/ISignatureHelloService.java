/*
 * Service contract for SignatureHelloEntity: IService's generic CRUD plus one hello method
 * returning a String.
 */
package org.jeecg.modules.seal.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.seal.entity.SignatureHelloEntity;

public interface ISignatureHelloService extends IService<SignatureHelloEntity> {

    public String hello();

}
