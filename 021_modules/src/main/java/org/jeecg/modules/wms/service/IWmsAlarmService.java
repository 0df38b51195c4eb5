package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.WmsAlarm;

/**
 * @description: wms告警
 */
public interface IWmsAlarmService extends IService<WmsAlarm> {

}
