package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsContainerLog;
import org.jeecg.modules.wms.mapper.WmsContainerLogMapper;
import org.jeecg.modules.wms.service.IWmsContainerLogService;
import org.springframework.stereotype.Service;

/**
 * @Description: 货位使用变更记录
 */
@DS("wms-db")
@Service
public class WmsContainerLogServiceImpl extends ServiceImpl<WmsContainerLogMapper, WmsContainerLog> implements IWmsContainerLogService {

}
