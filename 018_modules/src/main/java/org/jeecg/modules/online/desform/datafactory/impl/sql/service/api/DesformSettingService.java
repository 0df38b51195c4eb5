package org.jeecg.modules.online.desform.datafactory.impl.sql.service.api;

import org.jeecg.modules.online.desform.datafactory.impl.sql.service.IDesignFormMongoTableBaseService;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;

/**
 * 表单设置的兼容表存储服务
 */
public interface DesformSettingService extends IDesignFormMongoTableBaseService<DesformSetting>{

}
