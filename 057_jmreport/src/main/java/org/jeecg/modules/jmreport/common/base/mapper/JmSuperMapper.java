package org.jeecg.modules.jmreport.common.base.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * @description: 主mapper
 */
public interface JmSuperMapper<T> extends BaseMapper<T> {
}
