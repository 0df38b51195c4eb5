package org.jeecg.modules.online.desform.datafactory.impl.sql.service.api;

import org.jeecg.modules.online.desform.datafactory.impl.sql.service.IDesignFormMongoTableBaseService;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;

/**
 * 表单高级查询设置的兼容表存储服务
 */
public interface SuperQueryService extends IDesignFormMongoTableBaseService<SuperQuery> {
    
}
