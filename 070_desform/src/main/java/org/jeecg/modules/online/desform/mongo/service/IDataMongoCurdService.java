/*
 * Declares save, update and delete calls for DesignFormData records. Most come as two overloads,
 * one naming the table by string and one by DesignForm. Single save and update return a boolean,
 * while saveBatch and updateBatch return an int.
 */
package org.jeecg.modules.online.desform.mongo.service;

import java.util.Collection;

import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;

public interface IDataMongoCurdService {

    boolean save(String tableName, DesignFormData data);

    boolean save(DesignForm designForm, DesignFormData data);

    int saveBatch(String tableName, Collection<DesignFormData> collection);

    int saveBatch(DesignForm designForm, Collection<DesignFormData> collection);

    boolean update(String tableName, DesignFormData data);

    boolean update(DesignForm designForm, DesignFormData data);

    int updateBatch(String tableName, Collection<DesignFormData> collection);

    int updateBatch(DesignForm designForm, Collection<DesignFormData> collection);

    boolean delete(String id);

    boolean delete(String tableName, String id);

    /**
     * keys is varargs, so one call can name several fields of the record found by tableName and
     * id. A call with no keys passes a zero-length array.
     */
    boolean removeField(String tableName, String id, String... keys);


    /** deletes the records of the given ids */
    boolean deleteBatch(String tableName, Collection<String> ids);
}
