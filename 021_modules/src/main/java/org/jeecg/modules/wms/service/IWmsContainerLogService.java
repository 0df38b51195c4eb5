package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsContainerLog;

/**
 * @Description: 容器日志
 */
public interface IWmsContainerLogService extends IService<WmsContainerLog> {

}
