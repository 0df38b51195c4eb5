package org.jeecg.modules.htvideo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.htvideo.entity.HtMonitorRecord;
import org.jeecg.modules.htvideo.mapper.HtMonitorRecordMapper;
import org.jeecg.modules.htvideo.service.IHtMonitorRecordService;
import org.springframework.stereotype.Service;

/**
 * @Description: ht_monitor_record
 */
@Service
public class HtMonitorRecordServiceImpl extends ServiceImpl<HtMonitorRecordMapper, HtMonitorRecord> implements IHtMonitorRecordService {

}
