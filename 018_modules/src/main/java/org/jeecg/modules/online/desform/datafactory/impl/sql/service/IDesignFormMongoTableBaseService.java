/*
 * Declares storage operations for entities of type T. Single records are saved, read, replaced,
 * incrementally updated or removed by id. Counting, bulk update, removal and listing go through
 * MyBatis-Plus wrappers typed on DesignFormMongoTable. Records can also be listed by code or
 * fetched by code plus a filter key.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;

import java.util.List;

import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;

public interface IDesignFormMongoTableBaseService<T> {

    long countByWrapper(Wrapper<DesignFormMongoTable> wrapper);

    T getEntityById(String id);

    boolean saveEntity(T entity);

    boolean updateEntity(T t);

    boolean updateEntityIncremental(String id, T t);

    boolean updateEntityIncremental(String id, T t, Class<T> clazz);

    boolean updateByWrapper(Wrapper<DesignFormMongoTable> wrapper);

    boolean removeByWrapper(Wrapper<DesignFormMongoTable> wrapper);

    boolean removeEntityById(String id);

    boolean saveOrUpdateBatch(List<T> dataList);

    List<T> listByCode(String code);

    T getByCodeAndFilterKey(String code, String filterKey);

    List<T> listByWrapper(Wrapper<DesignFormMongoTable> wrapper);

}
