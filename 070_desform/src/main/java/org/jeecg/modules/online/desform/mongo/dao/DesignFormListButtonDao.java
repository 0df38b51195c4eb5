package org.jeecg.modules.online.desform.mongo.dao;

import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * @Description: 自定义按钮
 */
public interface DesignFormListButtonDao extends MongoRepository<ButtonInfo, String> {
}
