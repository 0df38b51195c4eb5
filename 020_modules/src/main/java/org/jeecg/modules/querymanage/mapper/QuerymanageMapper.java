package org.jeecg.modules.querymanage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.querymanage.entity.Querymanage;

/**
 * @Description: querymanage
 */
public interface QuerymanageMapper extends BaseMapper<Querymanage> {
}
