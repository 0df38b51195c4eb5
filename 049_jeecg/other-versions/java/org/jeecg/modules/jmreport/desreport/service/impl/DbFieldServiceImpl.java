/*
 * Reads, deletes and saves the field rows of a report dataset, passing every call to one injected
 * DAO. Delete requests arrive either as a JSON array or as a comma-separated string, and both
 * become a list of string ids for one batch delete. The batch save checks each element in turn: it
 * looks the id up to choose update or insert, and it assigns a fresh snowflake id when none is
 * given.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.List;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 数据集字段实现类
 */
@Service("jmReportDbFieldServiceImpl")
public class DbFieldServiceImpl implements IJmReportDbFieldService {

	/**
	 * The only collaborator; the service keeps no state of its own beyond this DAO.
	 */
	@Autowired
	private JimuReportDbFieldDao dbFieldDao;

	/**
	 * 根据数据集ID获取
	 * 
	 * @param id
	 * @return
	 */
	@Override
	public List<JmReportDbField> getByDbId(String id) {
		return this.dbFieldDao.listByDbId(id);
	}

	/**
	 * 根据ID删除字段
	 * 
	 * @param deleteIds
	 */
	@Override
	public void deleteFieldByIds(JSONArray deleteIds) {
		// A null or empty array returns before any delete is issued, so the DAO never sees an
		// empty id list.
		if (deleteIds == null || deleteIds.size() == 0) {
			return;
		}
		StringBuilder deRowIds = new StringBuilder();
		for (int i = 0; i < deleteIds.size(); i++) {
			// Joins the elements with a trailing comma, e.g. ["a","b"] becomes "a,b,".
			deRowIds.append(deleteIds.getString(i)).append(",");
		}

		String deleteRowIds = deRowIds.toString();
		if (!"".equals(deleteRowIds)) {
			// Cuts the text after the last comma, so "a,b," becomes "a,b" and the split below
			// yields exactly [a, b].
			deleteRowIds = deleteRowIds.substring(0, deleteRowIds.lastIndexOf(","));
		}
		this.dbFieldDao.deleteBatchIds(Arrays.asList(deleteRowIds.split(",")));
	}

	/**
	 * 批量保存/更新数据
	 * 
	 * @param fieldList
	 */
	@Override
	public void saveOrUpdateBatch(List<JmReportDbField> fieldList) {
		// An id that is set but not found in storage is inserted under that same id instead of
		// being replaced.
		for (JmReportDbField dbField : fieldList) {
			if (OkConvertUtils.isNotEmpty(dbField.getId())) {
				JmReportDbField field = this.dbFieldDao.get(dbField.getId());
				if (null != field) {
					this.dbFieldDao.update(dbField);
				} else {
					this.dbFieldDao.insert(dbField);
				}
			} else {
				// The generated id is written into the caller's object, so after the call the
				// caller's list holds the stored ids.
				dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				this.dbFieldDao.insert(dbField);
			}
		}
	}

	/**
	 * 根据报表ID删除字段
	 * 
	 * @param reportId
	 */
	@Override
	public void deleteByReportId(String reportId) {
		this.dbFieldDao.deleteByReportId(reportId);
	}

	/**
	 * 根据数据集编码查询字段
	 * @param reportId
	 * @param dbCode
	 * @return
	 */
	@Override
	public List<JmReportDbField> queryFieldsByDbcode(String reportId, String dbCode) {
		return this.dbFieldDao.queryFieldsByDbcode(reportId, dbCode);
	}

	@Override
	public void deleteByIds(String ids) {
		// ids must be non-null comma-separated text; "a,b" deletes two rows and "a" deletes one.
		dbFieldDao.deleteBatchIds(Arrays.asList(ids.split(",")));
	}
}
