package org.jeecg.modules.online.desform.mongo.dao;

import org.jeecg.modules.online.desform.mongo.model.DesignFormListChartConfig;
import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * @Description: 视图统计图表
 */
public interface DesignFormListChartConfigDao extends MongoRepository<DesignFormListChartConfig, String> {
}
