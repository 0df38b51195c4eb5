package org.jeecg.modules.online.desform.service;

import org.jeecg.common.api.vo.Result;

/**
 *<p>
 * 智能生成表单
 * </p>
 *
 */
public interface IDesignFormAiService {

    //根据描述生成表单schema
    Result<?> genSchema4Modules(String modules);

}
