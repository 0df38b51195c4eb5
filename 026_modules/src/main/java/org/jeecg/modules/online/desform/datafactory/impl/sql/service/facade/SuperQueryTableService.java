/*
 * Types the shared table-service contract to SuperQuery. It is implemented by
 * SuperQueryServiceImpl over the shared table.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.facade;

import org.jeecg.modules.online.desform.datafactory.impl.sql.service.IDesignFormMongoTableBaseService;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;

public interface SuperQueryTableService extends IDesignFormMongoTableBaseService<SuperQuery> {
}
