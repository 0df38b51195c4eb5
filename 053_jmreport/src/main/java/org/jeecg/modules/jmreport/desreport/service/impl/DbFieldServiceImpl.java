/*
 * Persists and deletes the field definitions of report datasets through JimuReportDbFieldDao.
 * Batch saves decide per field between update and insert by checking whether the id already
 * exists. Deletes take either a JSON array or a comma-separated string, and both are turned into a
 * list of ids for one batch delete.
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
 * 数据集字段数据服务接口实现类
 */
@Service("jmReportDbFieldServiceImpl")
public class DbFieldServiceImpl implements IJmReportDbFieldService {

    @Autowired
    private JimuReportDbFieldDao dbFieldDao;

    /**
     * 根据dbId查询
     * @param id
     * @return
     */
    @Override
    public List<JmReportDbField> getByDbId(String id) {
        return dbFieldDao.listByDbId(id);
    }

    /**
     * 前端删除数据后，后端删除
     * @param deleteIds
     */
    @Override
    public void deleteFieldByIds(JSONArray deleteIds) {
        // A null or empty array returns early, so no batch delete is issued with an empty id list.
        if (deleteIds == null || deleteIds.size() == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // The ids are joined with commas, the trailing comma is removed, and the string is split
        // again; for example ["a","b"] becomes "a,b," then "a,b" and finally [a, b]. An id that
        // itself contains a comma would be split into several ids.
        for (int i = 0; i < deleteIds.size(); i++) {
           sb.append(deleteIds.getString(i)).append(",");
        }
        String ids = sb.toString();
        if (!"".equals(ids)) {
            ids = ids.substring(0, ids.lastIndexOf(","));
        }
        dbFieldDao.deleteBatchIds(Arrays.asList(ids.split(",")));
    }

    /**
     * 批量更新添加数据
     * @param fieldList
     */
    @Override
    public void saveOrUpdateBatch(List<JmReportDbField> fieldList) {
    	for(JmReportDbField dbField : fieldList) {
    		// A caller-supplied id that is not yet stored is inserted under that same id, so ids
    		// created on the client are kept. Only fields without an id get a snowflake id.
    		if (OkConvertUtils.isNotEmpty(dbField.getId())) {
    			JmReportDbField field = dbFieldDao.get(dbField.getId());
    			if(null != field) {
    				dbFieldDao.update(dbField);
    			}else {
    				dbFieldDao.insert(dbField);
    			}
	        } else {
            	dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            	dbFieldDao.insert(dbField);
	        }
    	}
    }

    /**
     * 根据reportId删除字段
     * @param reportId
     */
	@Override
	public void deleteByReportId(String reportId) {
		dbFieldDao.deleteByReportId(reportId);
	}

    /**
     * 根据dbcode查询字段
     * @param reportId
     * @param dbCode
     * @return
     */
    @Override
    public List<JmReportDbField> queryFieldsByDbcode(String reportId, String dbCode) {
        return dbFieldDao.queryFieldsByDbcode(reportId, dbCode);
    }

    /**
     * 根据ids删除字段
     * @param ids
     */
    @Override
    public void deleteByIds(String ids) {
        // ids must be non-null; each comma-separated piece becomes one id for the batch delete.
        dbFieldDao.deleteBatchIds(Arrays.asList(ids.split(",")));
    }

}
