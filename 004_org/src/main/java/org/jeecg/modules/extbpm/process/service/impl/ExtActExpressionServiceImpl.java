package org.jeecg.modules.extbpm.process.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.extbpm.process.entity.ExtActExpression;
import org.jeecg.modules.extbpm.process.mapper.ExtActExpressionMapper;
import org.jeecg.modules.extbpm.process.service.IExtActExpressionService;
import org.springframework.stereotype.Service;

/**
 * 流程表达式
 */
@Service
public class ExtActExpressionServiceImpl extends ServiceImpl<ExtActExpressionMapper, ExtActExpression> implements IExtActExpressionService {
}
