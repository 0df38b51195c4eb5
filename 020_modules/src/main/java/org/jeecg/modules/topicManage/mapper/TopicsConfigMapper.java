package org.jeecg.modules.topicManage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.topicManage.entity.TopicsConfig;

/** 专题配置 */
public interface TopicsConfigMapper extends BaseMapper<TopicsConfig> {
}
