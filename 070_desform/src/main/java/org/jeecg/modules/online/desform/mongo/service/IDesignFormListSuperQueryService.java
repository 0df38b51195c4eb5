/*
 * Declares calls for stored SuperQuery entries. Save returns a String, copy needs the id and a
 * form code, and rename sets a new description. Selection is set per query and cleared per form
 * code and username.
 */
package org.jeecg.modules.online.desform.mongo.service;

import java.util.List;

import org.jeecg.modules.online.desform.mongo.model.SuperQuery;

/**
 * @Description: 自定义查询视图
 *
 */
public interface IDesignFormListSuperQueryService {

    String save(SuperQuery superQuery);

    void update(SuperQuery superQuery);

    void remove(String id);

    String copy(String id, String formCode);

    void rename(String id, String desc);

    void updateSelected(SuperQuery superQuery);

    void clearSelected(String formCode, String username);

    List<SuperQuery> queryList(String formCode);
}
