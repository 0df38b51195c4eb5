package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.CbaReporter;

/**
 * @Description: 报告方
 */
public interface CbaReporterMapper extends BaseMapper<CbaReporter> {

}
