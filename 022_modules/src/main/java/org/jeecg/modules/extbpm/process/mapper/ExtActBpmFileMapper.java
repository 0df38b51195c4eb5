package org.jeecg.modules.extbpm.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.extbpm.process.entity.ExtActBpmFile;

/**
 * 审批附件
 */
public interface ExtActBpmFileMapper extends BaseMapper<ExtActBpmFile> {
}
