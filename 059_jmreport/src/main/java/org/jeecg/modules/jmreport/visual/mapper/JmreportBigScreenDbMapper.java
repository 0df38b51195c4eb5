package org.jeecg.modules.jmreport.visual.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jmreport.visual.entity.JmreportBigScreenDb;

/**
 * 大屏数据源
 */
public interface JmreportBigScreenDbMapper extends BaseMapper<JmreportBigScreenDb> {
}
