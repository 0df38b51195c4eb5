package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsAlarm;
import org.jeecg.modules.wms.mapper.WmsAlarmMapper;
import org.jeecg.modules.wms.service.IWmsAlarmService;
import org.springframework.stereotype.Service;

/**
 * @Description: 反馈异常表
 */
@DS("wms-db")
@Service
public class WmsAlarmServiceImpl extends ServiceImpl<WmsAlarmMapper, WmsAlarm> implements IWmsAlarmService {

}
