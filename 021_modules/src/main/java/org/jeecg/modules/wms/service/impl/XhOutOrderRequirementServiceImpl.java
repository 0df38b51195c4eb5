/*
 * Header service for outbound requirements on the wms-db data source. It deletes a requirement
 * together with its detail rows in one transaction: details first through the item mapper, then
 * the header itself. Batch deletion repeats the single-row path for each id.
 */
package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.util.Collection;

import org.jeecg.modules.wms.entity.XhOutOrderRequirement;
import org.jeecg.modules.wms.mapper.XhOutOrderRequirementItemMapper;
import org.jeecg.modules.wms.mapper.XhOutOrderRequirementMapper;
import org.jeecg.modules.wms.service.IXhOutOrderRequirementService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 出库需求单; deleting one also deletes its detail rows.
 */
@DS("wms-db")
@Service
public class XhOutOrderRequirementServiceImpl extends ServiceImpl<XhOutOrderRequirementMapper, XhOutOrderRequirement> implements IXhOutOrderRequirementService {

	/**
	 * Only used to clear the detail rows before their header is removed.
	 */
	@Autowired
	private XhOutOrderRequirementItemMapper xhOutOrderRequirementItemMapper;

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void delMain(String id) {
		// Details go first, so a rollback or failure never leaves detail rows pointing at a header
		// that has already been deleted.
		xhOutOrderRequirementItemMapper.deleteByMainId(id);
		removeById(id);
	}

	/**
	 * The internal call to delMain bypasses Spring's proxy, so every deletion runs inside this
	 * method's one transaction. Any exception on a later id also undoes the ids deleted before it.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void delBatchMain(Collection<? extends Serializable> idList) {
		for (Serializable id : idList) {
			delMain(id.toString());
		}
	}
}
