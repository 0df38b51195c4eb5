/*
 * Contract for domain terms: listing by domain or with SaaS filters, lookup by id, creation,
 * update and deletion.
 */
package org.jeecg.modules.chat2bi.term.service;

import java.util.List;

import org.jeecg.modules.chat2bi.term.entity.Chat2biTerm;

public interface IChat2biTermService {
    List<Chat2biTerm> listByDomain(String domainId);

    List<Chat2biTerm> listBySaas(String domainId, String saasMode, Integer tenantId, String createBy);

    Chat2biTerm getById(String id);

    Chat2biTerm save(Chat2biTerm term);

    int edit(Chat2biTerm term);

    int removeById(String id);
}
