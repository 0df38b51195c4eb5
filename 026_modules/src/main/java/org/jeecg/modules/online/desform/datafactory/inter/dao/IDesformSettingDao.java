/*
 * Persists DesformSetting records through the base CRUD, and adds saving or deleting a whole list
 * in one call.
 */
package org.jeecg.modules.online.desform.datafactory.inter.dao;

import java.util.List;

import org.jeecg.modules.online.desform.mongo.model.DesformSetting;

public interface IDesformSettingDao extends IDesformBaseDao<DesformSetting> {

    /**
     * 保存多个model
     * @param list 要保存的数据
     */
    boolean saveAll(List<DesformSetting> list);

    boolean deleteAll(List<DesformSetting> list);
}
