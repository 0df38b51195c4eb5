package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.extbpm.process.entity.ExtActBpmFile;

/**
 * 审批附件
 */
public interface IExtActBpmFileService extends IService<ExtActBpmFile> {
}
