/*
 * Passes each index operation to DesformEsSync, which runs the work through DesformUtil.runAsync
 * inside a try/catch that only logs failures. The true or count returned therefore says the work
 * was handed off, not that Elasticsearch stored it. Each overload that takes a form code builds a
 * DesignForm carrying only that code and delegates to the DesignForm overload. Save and update,
 * single or batch, end in the same saveFormData call.
 */
package org.jeecg.modules.online.desform.es.service.impl;

import java.util.Collection;

import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.es.service.IDesignFormIndexService;
import org.jeecg.modules.online.desform.es.sync.DesformEsSync;
import org.springframework.stereotype.Service;

/**
 * ES数据索引存储的实现
 *
 */

@Service("designFormIndexServiceEsImpl")
public class DesignFormIndexServiceEsImpl implements IDesignFormIndexService {
    @Override
    public boolean save(String desformCode, DesignFormData designFormData) {
        // Only the code is set; saveFormData takes the index name from it.
        DesignForm designForm = new DesignForm();
        designForm.setDesformCode(desformCode);
        return save(designForm, designFormData);
    }

    @Override
    public boolean save(DesignForm designForm, DesignFormData designFormData) {
        DesformEsSync.saveFormData(designForm, designFormData);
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
        // Each record is dispatched on its own, one saveFormData call per element; no bulk request
        // is made.
        for (DesignFormData data : designFormData) {
            DesformEsSync.saveFormData(designForm, data);
        }
        // The count is the number of records dispatched, not of confirmed writes. An empty
        // collection gives 0, and a null one throws at the loop.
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
        // Identical to save, because saveFormData writes through saveOrUpdate keyed by record id.
        DesformEsSync.saveFormData(designForm, designFormData);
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
            DesformEsSync.saveFormData(designForm, data);
        }
        return designFormData.size();
    }

    @Override
    public boolean delete(String desformCode) {
        // Removes the whole index named by the form code, not single records.
        DesformEsSync.removeEsIndex(desformCode);
        return true;
    }

    @Override
    public boolean delete(String desformCode, String dataId) {
        // deleteFormData reads only the id, so a bare record holding just the id is enough.
        DesignFormData designFormData = new DesignFormData();
        designFormData.setId(dataId);
        DesformEsSync.deleteFormData(desformCode, designFormData);
        return true;
    }
}
