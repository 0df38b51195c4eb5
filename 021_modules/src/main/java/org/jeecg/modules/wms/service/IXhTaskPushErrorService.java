package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.XhTaskPushError;

/**
 * @Description: 任务信息错误记录表
 */
public interface IXhTaskPushErrorService extends IService<XhTaskPushError> {

}
