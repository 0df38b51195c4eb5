package org.jeecg.modules.htvideo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.htvideo.entity.HtMonitorRecord;

/**
 * @Description: ht_monitor_record
 */
public interface IHtMonitorRecordService extends IService<HtMonitorRecord> {

}
