/*
 * Declares index writes for form data: save, update and delete, each keyed either by a form code
 * string or by a DesignForm. Single-record calls return a boolean and batch calls return an int
 * count.
 */
package org.jeecg.modules.online.desform.es.service;

import java.util.Collection;

import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;

public interface IDesignFormIndexService {

    boolean save(String desformCode, DesignFormData designFormData);

    boolean save(DesignForm designForm, DesignFormData designFormData);

    int saveBatch(String desformCode, Collection<DesignFormData> designFormData);

    int saveBatch(DesignForm designForm, Collection<DesignFormData> designFormData);

    boolean update(String desformCode, DesignFormData designFormData);

    boolean update(DesignForm designForm, DesignFormData designFormData);

    int updateBatch(String desformCode, Collection<DesignFormData> designFormData);

    int updateBatch(DesignForm designForm, Collection<DesignFormData> designFormData);

    boolean delete(String desformCode);

    boolean delete(String desformCode, String dataId);

    /**
     * Takes the same arguments as the two-argument delete; the Elasticsearch implementation in
     * this document forwards straight to it.
     */
    boolean deleteKeepCreateBy(String desformCode, String dataId);
}
