/*
 * A Quartz job that permanently removes soft-deleted form data from MongoDB. It reads every
 * DesignForm's code and, for each Mongo collection named after one, loads the documents flagged as
 * deleted. getDeleteIdList keeps only those whose delete_time is more than MAX_DIFF (60 days of
 * milliseconds) in the past. Those documents are then removed by _id. Collections that match no
 * form code are never read or changed.
 */
package org.jeecg.modules.online.desform.job;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.entity.DesignForm;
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

/**
 * 表单回收站垃圾数据清空 定时任务
 *
 */
public class DesignFormDataClearJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(DesignFormDataClearJob.class);

    /**
     * 相隔2个月 删除记录
     */
    private static long MAX_DIFF = 5184000000L;

    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private DesignFormMapper designFormMapper;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.info("------------------------回收站数据清空 定时任务开始---------------------- ");
        // 1. 查询已删除数据的条件
        Query query = Query.query(Criteria.where("del_flag").is(DesformConstant.DATA_DELETE));

        //表码列表
        List<DesignForm> formList = designFormMapper.selectList(new QueryWrapper<DesignForm>());
        // The form codes are collected from every DesignForm row, because only collections named
        // after a form code are swept.
        List<String> tableNameList = formList.stream().map(i -> i.getDesformCode()).collect(Collectors.toList());

        Set<String> collectionNames = mongoTemplate.getCollectionNames();
        //3. 遍历过滤全部已删除数据
        for (String table : collectionNames) {
            // The match is an exact, case-sensitive string comparison against the code list.
            if (tableNameList.indexOf(table) >= 0) {
                // Every deleted document in the collection is loaded in full, including recent
                // ones that getDeleteIdList will skip.
                List<JSONObject> dataList = mongoTemplate.find(query, JSONObject.class, table);
                //4. 获取删除记录超过 n时长-返参：ID列表
                List<String> deleteIdList = getDeleteIdList(dataList);

                // getDeleteIdList returns null when there are no deleted documents and an empty
                // list when none are old enough; both cases skip the remove call.
                if (deleteIdList == null || deleteIdList.size() == 0) {
                    continue;
                }
                log.info("获取删除表：{}, 删除ID: {} ", table, deleteIdList.toString());
                //5. 根据删除ID 清理垃圾数据
                Query deleteQuery = Query.query(Criteria.where("_id").in(deleteIdList));
                // One remove per collection deletes all expired documents at once by matching _id
                // against the collected id strings.
                mongoTemplate.remove(deleteQuery, table);
            }
        }
        log.info("------------------------回收站数据清空 定时任务结束---------------------- ");
    }

    /**获取2个月前删除记录
     * [2个月：5184000000]
     *
     * @param dataList
     * @return
     */
    private List<String> getDeleteIdList(List<JSONObject> dataList) {
        // delete_time (a date, or epoch milliseconds) is compared with System.currentTimeMillis.
        // Documents without it are always kept. The comparison is strict, so a
        // document deleted exactly 60 days ago stays until a later run.
        if (dataList == null || dataList.size() <= 0) {
            // null rather than an empty list, which the caller checks for explicitly.
            return null;
        }
        long now = System.currentTimeMillis();
        List<String> deleteIdList = new ArrayList<>();

        for (JSONObject json: dataList) {
            Date timestamp = json.getDate("delete_time");
            if (timestamp == null) {
                continue;
            }
            // For example, a document deleted 61 days ago gives diff 5270400000, above MAX_DIFF
            // 5184000000, so its id is collected.
            long diff = now - timestamp.getTime();
            if (diff > MAX_DIFF) {
                // _id is read back as a string, and that string is what the delete query matches
                // against.
                deleteIdList.add(json.getString("_id"));
            }
        }
        return deleteIdList;
    }
}
