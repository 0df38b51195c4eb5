/*
 * Contract for table records of a domain: listing by domain or with SaaS filters, lookup by id,
 * creation, update and deletion.
 */
package org.jeecg.modules.chat2bi.table.service;

import java.util.List;

import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;

public interface IChat2biTableService {
    List<Chat2biTable> listByDomain(String domainId);

    List<Chat2biTable> listBySaas(String domainId, String saasMode, Integer tenantId, String createBy);

    Chat2biTable getById(String id);

    Chat2biTable save(Chat2biTable table);

    int edit(Chat2biTable table);

    int removeById(String id);
}
