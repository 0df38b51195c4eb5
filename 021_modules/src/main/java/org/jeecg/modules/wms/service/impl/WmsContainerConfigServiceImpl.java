package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsContainerConfig;
import org.jeecg.modules.wms.mapper.WmsContainerConfigMapper;
import org.jeecg.modules.wms.service.IWmsContainerConfigService;
import org.springframework.stereotype.Service;

/**
 * @Description: 容积配置
 */
@DS("wms-db")
@Service
public class WmsContainerConfigServiceImpl extends ServiceImpl<WmsContainerConfigMapper, WmsContainerConfig> implements IWmsContainerConfigService {

}
