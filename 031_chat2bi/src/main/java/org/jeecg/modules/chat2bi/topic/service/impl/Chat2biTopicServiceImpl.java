/*
 * Implements the topic service over the DAO, passing reads and deletes straight through. Writes
 * stamp audit times first, and creation also assigns the id and defaults.
 */
package org.jeecg.modules.chat2bi.topic.service.impl;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jeecg.modules.chat2bi.topic.dao.Chat2biTopicDao;
import org.jeecg.modules.chat2bi.topic.entity.Chat2biTopic;
import org.jeecg.modules.chat2bi.topic.service.IChat2biTopicService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("chat2biTopicServiceImpl")
public class Chat2biTopicServiceImpl implements IChat2biTopicService {

    @Autowired
    private Chat2biTopicDao chat2biTopicDao;

    @Override
    public List<Chat2biTopic> listByDomain(String domainId) {
        return chat2biTopicDao.listByDomain(domainId);
    }

    @Override
    public List<Chat2biTopic> listBySaas(String domainId, String saasMode, Integer tenantId, String createBy) {
        return chat2biTopicDao.listBySaas(domainId, saasMode, tenantId, createBy);
    }

    @Override
    public Chat2biTopic getById(String id) {
        return chat2biTopicDao.get(id);
    }

    @Override
    public Chat2biTopic save(Chat2biTopic topic) {
        Date now = new Date();
        // Every save generates a new 32-character hex id (36 minus 4 hyphens), overwriting any id
        // the caller set.
        topic.setId(UUID.randomUUID().toString().replace("-", ""));
        // A null or empty status becomes "published" and a null sort number becomes 0, so inserts
        // never bind null for these.
        if (topic.getStatus() == null || topic.getStatus().isEmpty()) {
            topic.setStatus("published");
        }
        if (topic.getSortNo() == null) topic.setSortNo(0);
        // Both timestamps share one Date, so a new row starts with equal create and update times.
        topic.setCreateTime(now);
        topic.setUpdateTime(now);
        chat2biTopicDao.insert(topic);
        return topic;
    }

    @Override
    public int edit(Chat2biTopic topic) {
        // Only update_time is filled in here, and the UPDATE writes every content column from
        // whatever the topic holds.
        topic.setUpdateTime(new Date());
        return chat2biTopicDao.update(topic);
    }

    @Override
    public int removeById(String id) {
        return chat2biTopicDao.deleteById(id);
    }
}
