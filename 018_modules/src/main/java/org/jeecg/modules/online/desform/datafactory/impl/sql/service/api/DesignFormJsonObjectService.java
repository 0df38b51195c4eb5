package org.jeecg.modules.online.desform.datafactory.impl.sql.service.api;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.datafactory.impl.sql.service.IDesignFormMongoTableBaseService;

/**
 * JSONObject类型的兼容表存储服务
 */
public interface DesignFormJsonObjectService extends IDesignFormMongoTableBaseService<JSONObject> {

}
