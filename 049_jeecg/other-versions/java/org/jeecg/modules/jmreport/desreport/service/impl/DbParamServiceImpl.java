/*
 * Manages the parameters of report datasets through a parameter DAO, and updates the dataset's
 * dynamic SQL through a dataset DAO. Deletion takes a JSON array of ids and turns it into one
 * batch delete. One transactional method pairs that deletion with a rewrite of the dataset's SQL,
 * so both happen together or not at all. Saving works per element: an update when the id already
 * exists, otherwise an insert, with a snowflake id generated for rows that have none.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbParamService;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 数据集参数实现类
 */
@Service("jmReportDbParamServiceImpl")
public class DbParamServiceImpl implements IJmReportDbParamService {

	/**
	 * Used only by deleteParamByIdsAndUpdateDbSql to write the new dynamic SQL onto the dataset
	 * row.
	 */
	@Autowired
	private JimuReportDbDao reportDbDao;

	@Autowired
	private JimuReportDbParamDao reportDbParamDao;

	/**
	 * 删除参数
	 * 
	 * @param deleteIds
	 */
	@Override
	public void deleteParamByIds(JSONArray deleteIds) {
		// Null or empty input is a no-op, so no batch delete with an empty list is sent.
		if (deleteIds == null || deleteIds.size() == 0) {
			return;
		}
		List<String> deRowIds = new ArrayList<String>();
		for (int i = 0; i < deleteIds.size(); i++) {
			deRowIds.add(deleteIds.getString(i));
		}
		this.reportDbParamDao.deleteBatchIds(deRowIds);
	}

	/**
	 * rollbackFor Exception also rolls back on checked exceptions, so a failed SQL update undoes
	 * the parameter deletions made just before it in the same transaction.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteParamByIdsAndUpdateDbSql(JSONArray ids, String dbId, String dbDynSql) {

		this.deleteParamByIds(ids);
		// A fresh entity carries only the dataset id and the new SQL; no existing row is read
		// first.
		JmReportDb reportDb = new JmReportDb();
		reportDb.setId(dbId);
		reportDb.setDbDynSql(dbDynSql);
		this.reportDbDao.update(reportDb);
	}

	/**
	 * 根据报表ID删除参数
	 * 
	 * @param reportId
	 */
	@Override
	public void deleteByReportId(String reportId) {
		this.reportDbParamDao.deleteByReportId(reportId);
	}

	@Override
	public void saveOrUpdateBatch(List<JmReportDbParam> paramList) {
		// A known id is updated, an unknown but present id is inserted as given, and a missing id
		// gets a generated snowflake id that is written back into the caller's object.
		for (JmReportDbParam reportDbParam : paramList) {
			if (OkConvertUtils.isNotEmpty(reportDbParam.getId())) {
				// 修改参数
				JmReportDbParam dbParam = this.reportDbParamDao.get(reportDbParam.getId());
				if (null != dbParam) {
					this.reportDbParamDao.update(reportDbParam);
				} else {
					this.reportDbParamDao.insert(reportDbParam);
				}
			} else {
				// 新增参数
				reportDbParam.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				this.reportDbParamDao.insert(reportDbParam);
			}
		}
	}

	@Override
	public List<JmReportDbParam> list(String jimuReportHeadId) {
		// Lists the parameters that belong to the given report head id.
		return this.reportDbParamDao.list(jimuReportHeadId);
	}

	@Override
	public List<JmReportDbParam> queryParamByDbcode(String reportId, String dbCode) {
		return this.reportDbParamDao.queryParamByDbcode(reportId, dbCode);
	}
}
