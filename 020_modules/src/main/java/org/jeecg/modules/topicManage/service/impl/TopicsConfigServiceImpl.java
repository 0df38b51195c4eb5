package org.jeecg.modules.topicManage.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.topicManage.entity.TopicsConfig;
import org.jeecg.modules.topicManage.mapper.TopicsConfigMapper;
import org.jeecg.modules.topicManage.service.ITopicsConfigService;
import org.springframework.stereotype.Service;

/** 专题配置 */
@Service
public class TopicsConfigServiceImpl extends ServiceImpl<TopicsConfigMapper, TopicsConfig> implements ITopicsConfigService {
}
