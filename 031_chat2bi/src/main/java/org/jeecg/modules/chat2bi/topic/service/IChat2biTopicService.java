/*
 * Service operations on topics: listing by domain or by tenant scope, fetching by id, and
 * creating, editing and deleting.
 */
package org.jeecg.modules.chat2bi.topic.service;

import java.util.List;

import org.jeecg.modules.chat2bi.topic.entity.Chat2biTopic;

public interface IChat2biTopicService {

    List<Chat2biTopic> listByDomain(String domainId);

    List<Chat2biTopic> listBySaas(String domainId, String saasMode, Integer tenantId, String createBy);

    Chat2biTopic getById(String id);

    Chat2biTopic save(Chat2biTopic topic);

    int edit(Chat2biTopic topic);

    int removeById(String id);
}
