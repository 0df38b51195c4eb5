/*
 * Generic CRUD contract for one model type: find, save, full or keyed incremental update, remove
 * and key-based list selection.
 */
package org.jeecg.modules.online.desform.datafactory.inter.dao;

import java.util.List;

public interface IDesformBaseDao<T> {
    T findById(String id);

    String save(T t);

    boolean update(T t);

    boolean updateIncremental(String key, T t);

    boolean removeById(String id);

    List<T> selectList(String key, String val);

    List<T> selectList(String key);
}
