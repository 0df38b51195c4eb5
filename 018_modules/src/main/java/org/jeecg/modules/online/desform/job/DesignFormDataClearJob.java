/*
 * Quartz job that empties the recycle bin by hard-deleting old records. It loads every form code,
 * then visits only the MongoDB collections whose names match a code. In each one it finds
 * documents whose del_flag equals DesformConstants.ALT_MODE and removes, by _id, those whose
 * delete_time is more than 60 days old.
 */
package org.jeecg.modules.online.desform.job;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 表单设计器-回收站数据自动删除定时任务
 */
@Slf4j
public class DesignFormDataClearJob implements Job {

    /**
     * Sixty days in milliseconds is 5,184,000,000. The leading 60L keeps the product in long
     * arithmetic, since it overflows int.
     */
    private static long MAX_DIFF = 60L * 24L * 60L * 60L * 1000L;

    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private DesignFormMapper designFormMapper;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.info("------------------------回收站数据清空 定时任务开始---------------------- ");
        //标记删除条件
        Query query = Query.query(Criteria.where("del_flag").is(DesformConstants.ALT_MODE));
        //获取所有表单
        List<DesignForm> formList = designFormMapper.selectList(new QueryWrapper<>());
        // The codes are reloaded on every run, so forms added since the last run are included.
        List<String> tableNameList = formList.stream().map(i -> i.getDesformCode()).collect(Collectors.toList());
        //只处理与表单编码同名的mongoDB集合
        Set<String> collectionNames = mongoTemplate.getCollectionNames();
        // Collections named after no form code are skipped.
        for (String table : collectionNames) {
            if (tableNameList.indexOf(table) >= 0) {
                // Fetches every marked document in full, so that delete_time and _id can be read.
                List<JSONObject> dataList = mongoTemplate.find(query, JSONObject.class, table);
                List<String> deleteIdList = getDeleteIdList(dataList);
                // getDeleteIdList returns null when nothing is marked, and may return an empty
                // list when nothing is old enough.
                if(deleteIdList != null && deleteIdList.size() != 0) {
                    log.info("获取删除表：{}, 删除ID: {} ", table, deleteIdList.toString());
                    //根据ID删除表单数据
                    Query deleteQuery = Query.query(Criteria.where("_id").in(deleteIdList));
                    mongoTemplate.remove(deleteQuery, table);
                }
            }
        }
        log.info("------------------------回收站数据清空 定时任务结束---------------------- ");
    }

    /**
     * Returns null for null or empty input, otherwise the IDs of documents past the cutoff.
     */
    private List<String> getDeleteIdList(List<JSONObject> dataList) {
        if(dataList != null && dataList.size() > 0) {
            long now = System.currentTimeMillis();
            List<String> deleteIdList = new ArrayList<>();
            for (JSONObject json : dataList) {
                Date timestamp = json.getDate("delete_time");
                // A marked document with no delete_time is never hard-deleted.
                if(timestamp != null) {
                    long diff = now - timestamp.getTime();
                    //超过60天硬删除
                    if (diff > MAX_DIFF) {
                        deleteIdList.add(json.getString("_id"));
                    }
                }
            }
            return deleteIdList;
        }
        return null;
    }
}
