package org.jeecg.modules.htvideo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.htvideo.entity.HtMonitorGroup;

/**
 * @Description: ht_monitor_group
 */
public interface IHtMonitorGroupService extends IService<HtMonitorGroup> {

}
