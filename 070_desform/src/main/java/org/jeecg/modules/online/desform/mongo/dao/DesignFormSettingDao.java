package org.jeecg.modules.online.desform.mongo.dao;

import org.jeecg.modules.online.desform.mongo.model.DesformSetting;
import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * @Description: 设置
 */
public interface DesignFormSettingDao extends MongoRepository<DesformSetting, String> {
}
