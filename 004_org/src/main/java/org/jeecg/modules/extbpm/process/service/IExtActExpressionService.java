package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.extbpm.process.entity.ExtActExpression;

/**
 * 流程表达式
 */
public interface IExtActExpressionService extends IService<ExtActExpression> {
}
