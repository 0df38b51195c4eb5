/*
 * Types the shared table-service contract to DesformSetting. Its implementation here is
 * DesformSettingServiceImpl.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.facade;

import org.jeecg.modules.online.desform.datafactory.impl.sql.service.IDesignFormMongoTableBaseService;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;

public interface DesformSettingService extends IDesignFormMongoTableBaseService<DesformSetting> {
}
