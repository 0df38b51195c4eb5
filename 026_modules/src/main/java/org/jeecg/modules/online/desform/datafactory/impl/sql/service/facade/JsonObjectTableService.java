/*
 * Table-service contract for records handled as raw JSONObjects, as ListViewServiceImpl does.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.facade;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.datafactory.impl.sql.service.IDesignFormMongoTableBaseService;

public interface JsonObjectTableService extends IDesignFormMongoTableBaseService<JSONObject> {
}
