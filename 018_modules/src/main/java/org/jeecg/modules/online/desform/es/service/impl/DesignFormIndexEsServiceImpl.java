/*
 * Elasticsearch-backed IDesignFormIndexService, registered as the bean
 * designFormIndexServiceEsImpl. Every method hands off to DesignFormEsSync. The form-code
 * overloads first wrap the code in a new DesignForm that carries nothing else. DesignFormEsSync
 * swallows errors, so single calls always return true and batch calls return the collection size
 * whatever the index outcome.
 */
package org.jeecg.modules.online.desform.es.service.impl;

import java.util.Collection;

import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.es.index.DesignFormEsSync;
import org.jeecg.modules.online.desform.es.service.IDesignFormIndexService;
import org.springframework.stereotype.Service;

@Service("designFormIndexServiceEsImpl")
public class DesignFormIndexEsServiceImpl implements IDesignFormIndexService {

    @Override
    public boolean save(String desformCode, DesignFormData designFormData) {
        DesignForm designForm = new DesignForm();
        designForm.setDesformCode(desformCode);
        return save(designForm, designFormData);
    }

    @Override
    public boolean save(DesignForm designForm, DesignFormData designFormData) {
        DesignFormEsSync.saveOrUpdateAsync(designForm, designFormData);
        return true;
    }

    @Override
    public int saveBatch(String desformCode, Collection<DesignFormData> designFormData) {
        DesignForm designForm = new DesignForm();
        designForm.setDesformCode(desformCode);
        return saveBatch(designForm, designFormData);
    }

    @Override
    public int saveBatch(DesignForm designForm, Collection<DesignFormData> designFormData) {
        for (DesignFormData data : designFormData) {
            DesignFormEsSync.saveOrUpdateAsync(designForm, data);
        }
        return designFormData.size();
    }

    @Override
    public boolean update(String desformCode, DesignFormData designFormData) {
        DesignForm designForm = new DesignForm();
        designForm.setDesformCode(desformCode);
        return update(designForm, designFormData);
    }

    @Override
    public boolean update(DesignForm designForm, DesignFormData designFormData) {
        DesignFormEsSync.saveOrUpdateAsync(designForm, designFormData);
        return true;
    }

    @Override
    public int updateBatch(String desformCode, Collection<DesignFormData> designFormData) {
        DesignForm designForm = new DesignForm();
        designForm.setDesformCode(desformCode);
        return updateBatch(designForm, designFormData);
    }

    @Override
    public int updateBatch(DesignForm designForm, Collection<DesignFormData> designFormData) {
        for (DesignFormData data : designFormData) {
            DesignFormEsSync.saveOrUpdateAsync(designForm, data);
        }
        return designFormData.size();
    }

    @Override
    public boolean delete(String desformCode) {
        DesignFormEsSync.removeIndex2(desformCode);
        return true;
    }

    @Override
    public boolean delete(String desformCode, String dataId) {
        // Builds a stub holding only the id, since deleteAsync reads nothing else from it.
        DesignFormData data = new DesignFormData();
        data.setId(dataId);
        DesignFormEsSync.deleteAsync(desformCode, data);
        return true;
    }

    @Override
    public boolean deleteKeepCreateBy(String desformCode, String dataId) {
        return delete(desformCode, dataId);
    }

}
