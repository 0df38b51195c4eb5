/*
 * Quartz job that purges soft-deleted form data from MongoDB. It reads every DesignForm row to
 * collect the form codes, then walks the Mongo collection names. For each collection whose name
 * matches a code, it loads the documents whose del_flag equals DesformConstants.MODE_ONE.
 * getDeleteIdList keeps only the ids of those whose delete_time is older than MAX_DIFF, and
 * execute removes exactly those ids from that collection.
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
 * @Description: MongoDB 数据清理任务
 */

@Slf4j
public class DesignFormDataClearJob implements Job {

    /***
     * 回收站数据保留时长（60天），超过后删除
     */
    private static long MAX_DIFF = (long) 1440 * 60 * 60 * 1000;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private DesignFormMapper designFormMapper;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.info("------------------------回收站数据清空 定时任务开始---------------------- ");

        // 查询数据库是否存在该表
        Query query = Query.query(Criteria.where("del_flag").is(DesformConstants.MODE_ONE));
        // An empty QueryWrapper has no conditions, so every form row is read; only desformCode is
        // used, to decide which collections belong to forms.
        List<DesignForm> formList = designFormMapper.selectList(new QueryWrapper<>());
        List<String> tableNameList = formList.stream().map(i -> i.getDesformCode()).collect(Collectors.toList());
        Set<String> collectionNames = mongoTemplate.getCollectionNames();
        // Collections whose name matches no form code are skipped, so other data in the same
        // database is left alone.
        for (String table : collectionNames) {
            if (tableNameList.indexOf(table) >= 0) {
                // 读取被删除的数据
                List<JSONObject> dataList = mongoTemplate.find(query, JSONObject.class, table);
                List<String> deleteIdList = getDeleteIdList(dataList);
                // A null list means nothing was flagged; an empty list means flagged rows exist
                // but none has aged past MAX_DIFF.
                if (deleteIdList == null || (deleteIdList.size() == 0)) {
                    continue;
                }
                log.info("获取删除表：{}, 删除ID: {} ", table, deleteIdList.toString());
                // The removal uses only the ids gathered from the find above, so a row flagged
                // after that find waits for a later run.
                Query deleteQuery = Query.query(Criteria.where("_id").in(deleteIdList));
                mongoTemplate.remove(deleteQuery, table);
            }
        }
        log.info("------------------------回收站数据清空 定时任务结束---------------------- ");
    }

    /**
     * 获取可删除ID
     */
    private List<String> getDeleteIdList(List<JSONObject> dataList) {
        // Compares the age of delete_time in milliseconds against MAX_DIFF: 1440 h × 3,600,000 ms =
        // 5,184,000,000 ms, which is 60 days. The long cast comes before the multiplication
        // because the product is larger than Integer.MAX_VALUE.
        if (dataList == null || dataList.size() <= 0) {
            return null;
        }
        long now = System.currentTimeMillis();
        List<String> deleteIdList = new ArrayList<>();
        for (JSONObject json : dataList) {
            Date timestamp = json.getDate("delete_time");
            // A flagged document without delete_time never qualifies and stays in the collection.
            if (timestamp == null) {
                continue;
            }
            long diff = now - timestamp.getTime();
            // The comparison is strictly greater, so a row exactly MAX_DIFF old is kept until the
            // next run.
            if (diff > MAX_DIFF) {
                deleteIdList.add(json.getString("_id"));
            }
        }
        return deleteIdList;
    }
}
