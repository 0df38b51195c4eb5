package org.jeecg.modules.online.desform.mongo.dao;

import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * @Description: 视图高级查询
 */
public interface DesignFormListSuperQueryDao extends MongoRepository<SuperQuery, String> {
}
