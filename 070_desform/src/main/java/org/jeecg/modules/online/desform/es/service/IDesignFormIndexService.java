package org.jeecg.modules.online.desform.es.service;

import java.util.Collection;

import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;

/**
 * Code-only overloads identify the form by its code alone. The DesignForm overloads pass the whole
 * form. Batch methods return a count, and the single methods return a flag. delete with only a
 * code targets the whole form's data, while delete with an id targets one record.
 */
public interface IDesignFormIndexService {
    /**
     * 新增es数据
     *
     * @param desformCode
     * @param desformData
     * @return
     */
    public boolean save(String desformCode, DesignFormData desformData);

    /**
     * 新增es数据
     *
     * @param designForm
     * @param desformData
     * @return
     */
    public boolean save(DesignForm designForm, DesignFormData desformData);

    /**
     * 批量新增es数据
     *
     * @param desformCode
     * @param desformData
     * @return
     */
    public int saveBatch(String desformCode, Collection<DesignFormData> desformData);

    /**
     * 批量新增es数据
     *
     * @param designForm
     * @param desformData
     * @return
     */
    public int saveBatch(DesignForm designForm, Collection<DesignFormData> desformData);

    /**
     * 更新es数据
     *
     * @param desformCode
     * @param desformData
     * @return
     */
    public boolean update(String desformCode, DesignFormData desformData);

    /**
     * 更新es数据
     *
     * @param designForm
     * @param desformData
     * @return
     */
    public boolean update(DesignForm designForm, DesignFormData desformData);

    /**
     * 批量更新es数据
     *
     * @param desformCode
     * @param desformData
     * @return
     */
    public int updateBatch(String desformCode, Collection<DesignFormData> desformData);

    /**
     * 批量更新es数据
     *
     * @param designForm
     * @param desformData
     * @return
     */
    public int updateBatch(DesignForm designForm, Collection<DesignFormData> desformData);

    /**
     * 删除es数据
     *
     * @param desformCode
     * @return
     */
    public boolean delete(String desformCode);

    /**
     * 删除es数据
     *
     * @param desformCode
     * @param dataId
     * @return
     */
    public boolean delete(String desformCode, String dataId);

    /**
     * Deletes the index of a record but keeps its creator (a record replaced in place).
     */
    public boolean deleteKeepCreateBy(String desformCode, String dataId);
}
