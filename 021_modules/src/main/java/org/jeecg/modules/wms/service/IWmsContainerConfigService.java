package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsContainerConfig;

/**
 * @Description: 容器配置
 */
public interface IWmsContainerConfigService extends IService<WmsContainerConfig> {

}
