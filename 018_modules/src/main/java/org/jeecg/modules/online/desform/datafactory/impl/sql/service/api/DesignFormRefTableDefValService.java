package org.jeecg.modules.online.desform.datafactory.impl.sql.service.api;

import org.jeecg.modules.online.desform.datafactory.impl.sql.service.IDesignFormMongoTableBaseService;
import org.jeecg.modules.online.desform.mongo.model.DesignFormRefTableDefVal;

/**
 * @Description: 表单字段引用关系默认值的兼容表存储服务
 */
public interface DesignFormRefTableDefValService extends IDesignFormMongoTableBaseService<DesignFormRefTableDefVal> {

}
