package org.jeecg.modules.htvideo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.htvideo.entity.HtMonitorGroup;
import org.jeecg.modules.htvideo.mapper.HtMonitorGroupMapper;
import org.jeecg.modules.htvideo.service.IHtMonitorGroupService;
import org.springframework.stereotype.Service;

/**
 * @Description: ht_monitor_group
 */
@Service
public class HtMonitorGroupServiceImpl extends ServiceImpl<HtMonitorGroupMapper, HtMonitorGroup> implements IHtMonitorGroupService {

}
