package org.jeecg.modules.htvideo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.htvideo.entity.HtMonitorRecord;

/**
 * @Description: 跳转域名监控

 */
public interface HtMonitorRecordMapper extends BaseMapper<HtMonitorRecord> {

}
