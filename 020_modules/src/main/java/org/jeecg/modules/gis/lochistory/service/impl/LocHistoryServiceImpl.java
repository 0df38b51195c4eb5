package org.jeecg.modules.gis.lochistory.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.gis.lochistory.entity.LocHistory;
import org.jeecg.modules.gis.lochistory.mapper.LocHistoryMapper;
import org.jeecg.modules.gis.lochistory.service.ILocHistoryService;
import org.springframework.stereotype.Service;

/**
 * @Description: 定位信息表
 */
@Service
public class LocHistoryServiceImpl extends ServiceImpl<LocHistoryMapper, LocHistory> implements ILocHistoryService {

}
