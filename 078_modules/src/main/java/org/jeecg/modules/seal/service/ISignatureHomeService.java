package org.jeecg.modules.seal.service;

/**
 * @Description 首页查询
 **/
public interface ISignatureHomeService {

}
