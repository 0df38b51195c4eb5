package org.jeecg.modules.topicManage.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.topicManage.entity.TopicsConfig;

/** 专题配置 */
public interface ITopicsConfigService extends IService<TopicsConfig> {
}
