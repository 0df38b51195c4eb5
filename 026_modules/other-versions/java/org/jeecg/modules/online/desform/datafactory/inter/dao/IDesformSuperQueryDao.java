/*
 * Base CRUD for saved SuperQuery records, plus clearing a selection by code and key.
 */
package org.jeecg.modules.online.desform.datafactory.inter.dao;

import org.jeecg.modules.online.desform.mongo.model.SuperQuery;

public interface IDesformSuperQueryDao extends IDesformBaseDao<SuperQuery> {

    void clearSelected(String code, String key);
}
