package org.jeecg.modules.gis.lochistory.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.gis.lochistory.entity.LocHistory;

/**
 * @Description: 定位信息表
 */
public interface LocHistoryMapper extends BaseMapper<LocHistory> {

}
