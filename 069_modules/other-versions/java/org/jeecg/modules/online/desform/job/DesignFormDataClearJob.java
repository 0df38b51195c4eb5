/*
 * Deletes, on a Quartz schedule, MongoDB records that were soft-deleted more than sixty days ago.
 * The form codes from the design-form table say which collections to scan. In each matching
 * collection, the documents whose del_flag marks them deleted are loaded. getDeleteIdList then
 * keeps the ids whose delete_time is older than the limit, and those ids are removed in one call
 * per collection.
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
 * 表单设计器实现定时清空 销毁+废弃数据项
 */
@Slf4j
public class DesignFormDataClearJob implements Job {


    /**
     * Sixty days in milliseconds: 1000 × 60 × 60 × 24 × 60 = 5,184,000,000, which is why the first
     * factor is a long literal.
     */
    private static long MAX_DIFF = 1000L * 60 * 60 * 24 * 60; //60天


    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private DesignFormMapper designFormMapper;


    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info("------------------------回收站数据清空 定时任务开始---------------------- ");
        // The same filter is reused for every collection, so only documents already flagged as
        // deleted are candidates.
        Query query = Query.query(
                Criteria.where("del_flag").is(DesformConstants.DEL_FLAG_DELETED)
        );
        // The empty wrapper loads every form definition, and each form's code is taken as the name
        // of its data collection.
        List<DesignForm> formList = designFormMapper.selectList(new QueryWrapper<>());
        List<String> tableNameList = formList.stream().map(i -> i.getDesformCode()).collect(Collectors.toList());

        MongoTemplate template = mongoTemplate;
        Set<String> collectionNames = template.getCollectionNames();
        for (String table : collectionNames) {
            // Collections that match no form code are never touched.
            if (tableNameList.indexOf(table) >= 0) {
                List<JSONObject> dataList = template.find(query, JSONObject.class, table);
                List<String> deleteIdList = getDeleteIdList(dataList);
                // getDeleteIdList returns null when nothing is flagged deleted, and an empty list
                // when nothing is old enough, so both cases skip the remove.
                if (deleteIdList == null || deleteIdList.size() == 0) {
                    continue;
                }
                log.info("获取删除表：{}, 删除ID: {} ", table, deleteIdList.toString());

                Query deleteQuery = Query.query(Criteria.where("_id").in(deleteIdList));
                template.remove(deleteQuery, table);
            }
        }
        log.info("------------------------回收站数据清空 定时任务结束---------------------- ");
    }

    /**
     * 获取要删除的集合
     */
    private List<String> getDeleteIdList(List<JSONObject> result) {
        if (result == null || result.size() <= 0) {
            return null;
        }
        // Time is read once, so every document in this batch is compared against the same moment.
        long now = System.currentTimeMillis();
        List<String> deleteIdList = new ArrayList<>();
        for (JSONObject json : result) {
            Date timestamp = json.getDate("delete_time");
            // Documents with no delete_time are never purged, however long they have been flagged.
            if (timestamp != null) {
                long diff = now - timestamp.getTime();
                // The comparison is strict, so a document deleted exactly sixty days ago survives
                // until a later run.
                if (diff > MAX_DIFF) {
                    deleteIdList.add(json.getString("_id"));
                }
            }
        }
        return deleteIdList;
    }

}
