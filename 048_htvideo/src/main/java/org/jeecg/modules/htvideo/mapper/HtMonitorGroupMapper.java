package org.jeecg.modules.htvideo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.htvideo.entity.HtMonitorGroup;

/**
 * @Description: 跳转域名透视 - 域名组

 */
public interface HtMonitorGroupMapper extends BaseMapper<HtMonitorGroup> {

}
