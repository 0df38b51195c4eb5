package org.jeecg.modules.seal.service;

/**
 * @Description   印章查询管理
 *
 **/
public interface ISignatureSealService {

}
