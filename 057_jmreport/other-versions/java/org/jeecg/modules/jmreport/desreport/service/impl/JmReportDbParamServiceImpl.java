/*
 * Maintains the query parameters of a report dataset through its own DAO and, for one operation,
 * through the dataset service. deleteParamByIdsAndUpdateDbSql removes parameters and rewrites the
 * dataset's SQL in one transaction. The other methods delegate to the DAO, with saveOrUpdateBatch
 * upserting each parameter by id.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbParamService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("jmReportDbParamServiceImpl")
public class JmReportDbParamServiceImpl implements IJmReportDbParamService {

    @Autowired
    @Lazy
    private IJmReportDbService jmReportDbService;

    @Autowired
    private JimuReportDbParamDao reportDbParamDao;


    @Override
    public void deleteParamByIds(JSONArray deleteIds) {
        if(deleteIds==null || deleteIds.size()==0){
            return;
        }
        // Each JSON element is read as a string, in order. A null or empty array returns before
        // any DAO call.
        List<String> ids = new ArrayList<>();
        for(int i= 0;i<deleteIds.size();i++){
            ids.add(deleteIds.getString(i));
        }
        reportDbParamDao.deleteBatchIds(ids);
    }

    /**
     * 删除多个id 并且更新主sql
     * @param deleteIds
     * @param id
     * @param masterSql
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteParamByIdsAndUpdateDbSql(JSONArray deleteIds, String id, String masterSql) {
        // An empty deleteIds deletes nothing, but the SQL is still updated. rollbackFor =
        // Exception makes checked exceptions roll back both steps, not only runtime ones.
        deleteParamByIds(deleteIds);
        // Only the id and the dynamic SQL are set on the dataset object passed to updateById.
        JmReportDb jimuReportDb = new JmReportDb();
        jimuReportDb.setId(id);
        jimuReportDb.setDbDynSql(masterSql);
        jmReportDbService.updateById(jimuReportDb);
    }

    @Override
    public void deleteByReportId(String deleteReportHeadId) {
        reportDbParamDao.deleteByReportId(deleteReportHeadId);
    }

    @Override
    public void saveOrUpdateBatch(List<JmReportDbParam> paramList) {
        for (JmReportDbParam param : paramList) {
            // A non-empty id updates an existing row or inserts under that id; an empty id gets a
            // fresh snowflake id first.
            if(StringUtils.isNotEmpty(param.getId())){
                JmReportDbParam jimuReportDbParam = this.reportDbParamDao.get(param.getId());
                if (null == jimuReportDbParam) {
                    this.reportDbParamDao.insert(param);
                }else{
                    this.reportDbParamDao.update(param);
                }
            }else{
                //雪花算法
                param.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                this.reportDbParamDao.insert(param);
            }
        }
    }

    @Override
    public List<JmReportDbParam> list(String header) {
        return this.reportDbParamDao.list(header);
    }
}
