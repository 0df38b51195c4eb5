package org.jeecg.modules.seal.service;

/**
 * @Description 签署管理
 **/
public interface ISignatureSignService {
}
