/*
 * Declares create, update and delete operations for design-form data records, addressed by a table
 * code string or a DesignForm, for single records or collections.
 */
package org.jeecg.modules.online.desform.mongo.service;

import java.util.Collection;

import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;

public interface IDataMongoCurdService {
    boolean save(String tableCode, DesignFormData formData);
    boolean save(DesignForm form, DesignFormData formData);
    /**
     * Batch saves and updates return an int, while single-record calls return a boolean.
     */
    int saveBatch(String tableCode, Collection<DesignFormData> formDataList);
    int saveBatch(DesignForm form, Collection<DesignFormData> formDataList);
    boolean update(String tableCode, DesignFormData formData);
    boolean update(DesignForm form, DesignFormData formData);
    int updateBatch(String tableCode, Collection<DesignFormData> formDataList);
    int updateBatch(DesignForm form, Collection<DesignFormData> formDataList);
    /**
     * Takes only a table code, unlike the overload below, which also names one record id.
     */
    boolean delete(String tableCode);
    boolean delete(String tableCode, String dataId);
    boolean deleteBatch(String tableCode, Collection<String> dataIdList);
    /**
     * Takes any number of field names to remove from one record, chosen by table code and data id.
     */
    boolean removeField(String tableCode, String dataId, String...removeFields);
}
