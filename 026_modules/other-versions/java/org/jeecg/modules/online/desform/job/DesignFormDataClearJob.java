/*
 * Quartz job that purges recycle-bin form data from MongoDB. It loads every form code from the
 * form table and walks all Mongo collection names. In each collection named after a form, it finds
 * documents whose del_flag equals DesformConstants.INDEX_ONE, keeps those whose delete_time is
 * older than MAX_DIFF, and removes them by _id. Both dependencies are field-injected and must be
 * set before execute runs.
 */
package org.jeecg.modules.online.desform.job;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class DesignFormDataClearJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(DesignFormDataClearJob.class);
    //表单删除数据 最大保存时间 默认60天
    private static long MAX_DIFF = (long)(24 * 60 * 60 * 1000) * 60;

    /**
     * Mongo
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private DesignFormMapper designFormMapper;


    /**
     * 定时删除 回收站表单数据
     */
    @Override
    public void execute(JobExecutionContext jobContext) throws JobExecutionException {
        log.info("------------------------回收站数据清空 定时任务开始---------------------- ");

        //1 已删除查询
        Query query = Query.query(Criteria.where("del_flag").is(DesformConstants.INDEX_ONE));

        //2 查询所有的表单编码
        List<String> codeList = designFormMapper.selectList(new QueryWrapper<>()).stream()
                .map(form -> form.getDesformCode()).collect(Collectors.toList());

        //3 循环处理每个表单
        Set<String> dbTables =  mongoTemplate.getCollectionNames();

        // Only collections whose name exactly matches a form code are touched; indexOf is a linear
        // scan, so the cost grows with forms times collections.
        for(String collectionName: dbTables){

            //检查表名是否有效
            if(codeList.indexOf(collectionName) < 0){
                continue;
            }

            // All flagged documents are loaded in full; the age test happens in Java, not in the
            // query.
            List<JSONObject> dataList = mongoTemplate.find(query, JSONObject.class, collectionName);
            List<String> deleteIdList = this.getDeleteIdList(dataList);
            if(deleteIdList == null || deleteIdList.size() == 0 ){
                continue;
            }
            log.info("获取删除表：{}, 删除ID: {} ", collectionName, deleteIdList.toString());
            Query queryObj = Query.query(Criteria.where("_id").in(deleteIdList));
            // Deletion happens per collection, so a failure partway through leaves earlier
            // collections already purged.
            mongoTemplate.remove(queryObj, collectionName);
        }
        log.info("------------------------回收站数据清空 定时任务结束---------------------- ");
    }

    /**
     * 过滤出需要删除的id
     * @param dataList
     * @return
     */
    private List<String> getDeleteIdList(List<JSONObject> dataList){
        if(dataList == null || dataList.size() <= 0){
            // Returns null rather than an empty list, which is why the caller checks both.
            return null;
        }
        long currentTime = System.currentTimeMillis();
        List<String> deleteIdList = new ArrayList<>();
        for(JSONObject data :dataList){
            Date deleteTime = data.getDate("delete_time");
            // Documents without delete_time are always kept. MAX_DIFF is 86,400,000 × 60 =
            // 5,184,000,000 ms, so a record deleted 61 days ago is removed, while one deleted
            // exactly 60 days ago is kept because the test is strict.
            if(deleteTime != null && currentTime - deleteTime.getTime() > MAX_DIFF){
                // _id is read back as a string, and the removal query matches on those string
                // values.
                deleteIdList.add(data.getString("_id"));
            }
        }
        return deleteIdList;
    }
}
