package org.jeecg.modules.extbpm.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.extbpm.process.entity.ExtActExpression;

/**
 * 流程表达式
 */
public interface ExtActExpressionMapper extends BaseMapper<ExtActExpression> {
}
