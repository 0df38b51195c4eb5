/*
 * Indexes form records by handing every write and delete to DesformEsIndexer, which runs each of
 * them in the background. Overloads that take only a form code build a bare DesignForm carrying
 * that code and delegate to the DesignForm overload. Save and update make the same call: a
 * save-or-update of each record, keyed by its id. Return values report what was submitted, not
 * what the index accepted: single calls return true and batch calls return the collection size.
 */
package org.jeecg.modules.online.desform.es.service.impl;

import java.util.Collection;

import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.es.index.DesformEsIndexer;
import org.jeecg.modules.online.desform.es.service.IDesignFormIndexService;
import org.springframework.stereotype.Service;

/**
 * 表单设计器索引服务：ElasticSearch 实现
 *
 */
@Service("designFormIndexServiceEsImpl")
public class DesignFormIndexServiceEsImpl implements IDesignFormIndexService {

    @Override
    public boolean save(String desformCode, DesignFormData designFormData) {
        // The new DesignForm carries only the code; saveOrUpdateIndex reads that code and also
        // passes the object to DesformUtils.getWidgetList.
        DesignForm designForm = new DesignForm();
        designForm.setDesformCode(desformCode);
        return save(designForm, designFormData);
    }

    @Override
    public boolean save(DesignForm designForm, DesignFormData designFormData) {
        // Returns true at once because indexing runs in the background and its failures are only
        // logged.
        DesformEsIndexer.saveOrUpdateIndex(designForm, designFormData);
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
        // Each record is queued as its own background save, so an empty collection queues nothing
        // and returns 0, and a null collection throws.
        for (DesignFormData data : designFormData) {
            DesformEsIndexer.saveOrUpdateIndex(designForm, data);
        }
        // The count is the number submitted: three records give 3 even if some of them later fail
        // to index.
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
        // Same call as save, so the index makes no distinction between insert and update.
        DesformEsIndexer.saveOrUpdateIndex(designForm, designFormData);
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
            DesformEsIndexer.saveOrUpdateIndex(designForm, data);
        }
        return designFormData.size();
    }

    @Override
    public boolean delete(String desformCode) {
        // Removes the whole index for this form code, not single records.
        DesformEsIndexer.removeIndex2(desformCode);
        return true;
    }

    @Override
    public boolean delete(String desformCode, String dataId) {
        // Only the id is set because deleteIndexData reads nothing else from the record.
        DesignFormData data = new DesignFormData();
        data.setId(dataId);
        DesformEsIndexer.deleteIndexData(desformCode, data);
        return true;
    }



}
