/*
 * Reads, saves and deletes a report dataset's field definitions through one DAO. Saving is an
 * upsert per field, and deletes accept either a JSON array or a comma-separated string of ids.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("jmReportDbFieldServiceImpl")
public class JmReportDbFieldServiceImpl implements IJmReportDbFieldService {

	@Autowired
	private JimuReportDbFieldDao dbFieldDao;


	/**
	 * 根据db id获取数据
	 * @param id
	 * @return
	 */
	@Override
	public List<JmReportDbField> getByDbId(String id) {
		return dbFieldDao.listByDbId(id);
	}

	@Override
	public void deleteFieldByIds(JSONArray deleteIds) {
		if (deleteIds == null || deleteIds.size() == 0) {
			return;
		}
		String ids = "";
		// The ids are joined with a trailing comma, the last comma is cut and the string is split
		// again: [a, b] becomes "a,b," then "a,b" then [a, b]. An id that itself holds a comma
		// ends up as two ids.
		for(int i= 0;i<deleteIds.size();i++){
			ids += deleteIds.getString(i)+",";
		}
		if(!"".equals(ids)){
			ids = ids.substring(0,ids.lastIndexOf(","));
		}
		dbFieldDao.deleteBatchIds(Arrays.asList(ids.split(",")));
	}

	@Override
	public void saveOrUpdateBatch(List<JmReportDbField> fieldList) {
		for (JmReportDbField field : fieldList) {
			// A caller-supplied id is kept: it updates the row if one exists and otherwise inserts
			// under that id. Only an empty id gets a new snowflake id.
			if (StringUtils.isNotEmpty(field.getId())) {
				JmReportDbField jimuReportDbField = dbFieldDao.get(field.getId());
				if (null == jimuReportDbField) {
					dbFieldDao.insert(field);
				} else {
					dbFieldDao.update(field);
				}
			} else {
				field.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				dbFieldDao.insert(field);
			}
		}
	}

	/**
	 * 根据report Id 删除
	 * @param reportId
	 */
	@Override
	public void deleteByReportId(String reportId) {
		dbFieldDao.deleteByReportId(reportId);
	}

	/**
	 * 根据多个id 删除
	 * @param ids
	 */
	@Override
	public void deleteByIds(String ids) {
		dbFieldDao.deleteBatchIds(Arrays.asList(ids.split(",")));
	}
}
