/*
 * Implements the form-data index service by passing each save, update and delete to the background
 * Elasticsearch helpers in DesformEsUtils, so every call returns before any index work runs. The
 * overloads that take only a form code build a DesignForm holding just that code, then delegate to
 * the DesignForm overloads. Save and update both use the same save-or-update helper, so they
 * behave alike. The return values report that work was queued, not that it succeeded: the booleans
 * are always true and the batch counts equal the collection size.
 */
package org.jeecg.modules.online.desform.es.service.impl;

import java.util.Collection;

import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.es.service.IDesignFormIndexService;
import org.jeecg.modules.online.desform.es.util.DesformEsUtils;
import org.springframework.stereotype.Service;

@Service("designFormIndexServiceEsImpl")
public class DesignFormIndexServiceEsImpl implements IDesignFormIndexService {

	@Override
	public boolean save(String desformCode, DesignFormData designFormData) {
		DesignForm designForm = new DesignForm();
		designForm.setDesformCode(desformCode);
		return save(designForm, designFormData);
	}

	@Override
	public boolean save(DesignForm designForm, DesignFormData designFormData){
		DesformEsUtils.asyncSaveOrUpdateEsIndex(designForm, designFormData);
        return true;
	}

	@Override
	public int saveBatch(String desformCode, Collection<DesignFormData> designFormData) {
		DesignForm designForm = new DesignForm();
		designForm.setDesformCode(desformCode);
		return saveBatch(designForm, designFormData);
	}

	@Override
	public int saveBatch(DesignForm designForm, Collection<DesignFormData> designFormData){
		// Each record is queued as its own background task; an empty collection queues nothing and
		// returns 0.
		for (DesignFormData data : designFormData) {
			DesformEsUtils.asyncSaveOrUpdateEsIndex(designForm, data);
		}
        // The count is the number of records queued, taken without waiting for any indexing
        // result.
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
		DesformEsUtils.asyncSaveOrUpdateEsIndex(designForm, designFormData);
		return true;
	}

	@Override
	public int updateBatch(String desformCode, Collection<DesignFormData> designFormData) {
		DesignForm designForm = new DesignForm();
		designForm.setDesformCode(desformCode);
		return updateBatch(designForm, designFormData);
	}

	@Override
	public int updateBatch(DesignForm designForm, Collection<DesignFormData> designFormData){
		for (DesignFormData data : designFormData) {
			DesformEsUtils.asyncSaveOrUpdateEsIndex(designForm, data);
		}
		return designFormData.size();
	}

	@Override
	public boolean delete(String desformCode) {
		// Targets the whole index named by the form code, unlike the two-argument overload, which
		// removes one record.
		DesformEsUtils.asyncRemoveEsIndex(desformCode);
        return true;
	}

	/**
	 * 删除一条ES索引数据
	 *
	 * @param desformCode 表单标识
	 * @param dataId      表单数据id
	 */
	@Override
	public boolean delete(String desformCode, String dataId) {
		// Only the id is set because the delete helper reads nothing from the record but its id.
		DesignFormData data = new DesignFormData();
		data.setId(dataId);
		DesformEsUtils.asyncDeleteEsIndex(desformCode, data);
		return true;
	}

}
