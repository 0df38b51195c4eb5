package org.jeecg.modules.binyuanEnroll.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.binyuanEnroll.entity.BinyuanEnroll;

/**
 * @Description: 报名
 */
public interface BinyuanEnrollMapper extends BaseMapper<BinyuanEnroll> {

}
