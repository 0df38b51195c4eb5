package org.jeecg.modules.binyuanActivity.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.binyuanActivity.entity.BinyuanActivity;

/**
 * @Description: 活动
 */
public interface BinyuanActivityMapper extends BaseMapper<BinyuanActivity> {

}
