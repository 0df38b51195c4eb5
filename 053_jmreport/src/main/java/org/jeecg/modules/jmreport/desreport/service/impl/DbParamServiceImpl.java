/*
 * Persists the parameters parsed from report dataset SQL through JimuReportDbParamDao, and updates
 * the dataset's dynamic SQL on JimuReportDbDao. The combined delete-and-update method runs in one
 * Spring transaction, so the parameter deletion is rolled back if the SQL update throws. Batch
 * saves use the same rule as the field service: update when the id exists, insert otherwise.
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
 * 数据集参数数据服务接口实现类
 */
@Service("jmReportDbParamServiceImpl")
public class DbParamServiceImpl implements IJmReportDbParamService {

    @Autowired
    private JimuReportDbDao reportDbDao;

    @Autowired
    private JimuReportDbParamDao reportDbParamDao;

    /**
     * 根据ids删除解析的参数
     * @param deleteIds
     */
    @Override
    public void deleteParamByIds(JSONArray deleteIds) {
        // A null or empty array returns early, so no batch delete is issued with an empty list.
        if (deleteIds == null || deleteIds.size() == 0) {
            return;
        }
        List list = new ArrayList();
        for (int i = 0; i < deleteIds.size(); i++) {
            list.add(deleteIds.getString(i));
            
        }
        reportDbParamDao.deleteBatchIds(list);
    }

    /**
     * 根据ids删除解析的参数,更新dynsql
     * @param ids
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteParamByIdsAndUpdateDbSql(JSONArray ids, String dbId, String dbDynSql) {
        // This call goes through this rather than the Spring proxy, so it runs inside the
        // transaction opened for this method.
        deleteParamByIds(ids);
        // 更新 dbDynSql
        JmReportDb reportDb = new JmReportDb();
        reportDb.setId(dbId);
        reportDb.setDbDynSql(dbDynSql);
        reportDbDao.update(reportDb);
    }

    @Override
    public void deleteByReportId(String reportId) {
        reportDbParamDao.deleteByReportId(reportId);
    }

    @Override
    public void saveOrUpdateBatch(List<JmReportDbParam> paramList) {
    	for(JmReportDbParam param : paramList) {
    		// An id that is not found is inserted as given, keeping client-created ids. A blank id
    		// gets a new snowflake id.
    		if (OkConvertUtils.isNotEmpty(param.getId())) {
    			JmReportDbParam dbParam = reportDbParamDao.get(param.getId());
    			if(null != dbParam) {
    				reportDbParamDao.update(param);
    			}else {
    				reportDbParamDao.insert(param);
    			}
    		}else {
    			param.setId(String.valueOf(SnowflakeIdWorker.generateId()));
    			reportDbParamDao.insert(param);
    		}
    	}
    }

    @Override
    public List<JmReportDbParam> list(String jimuReportHeadId) {
        return reportDbParamDao.list(jimuReportHeadId);
    }

    @Override
    public List<JmReportDbParam> queryParamByDbcode(String reportId, String dbCode) {
        return reportDbParamDao.queryParamByDbcode(reportId, dbCode);
        
    }

}
