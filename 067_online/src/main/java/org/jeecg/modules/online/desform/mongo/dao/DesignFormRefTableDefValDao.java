package org.jeecg.modules.online.desform.mongo.dao;

import org.jeecg.modules.online.desform.mongo.model.DesignFormRefTableDefVal;
import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * @Description: 关联表默认值
 */
public interface DesignFormRefTableDefValDao extends MongoRepository<DesignFormRefTableDefVal, String> {

}
