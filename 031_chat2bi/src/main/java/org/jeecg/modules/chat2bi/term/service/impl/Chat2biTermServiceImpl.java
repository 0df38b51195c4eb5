/*
 * Service that passes calls through to the term DAO. Only save and edit add logic: they fill the
 * id, defaults and timestamps on the given term before the DAO writes it.
 */
package org.jeecg.modules.chat2bi.term.service.impl;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jeecg.modules.chat2bi.term.dao.Chat2biTermDao;
import org.jeecg.modules.chat2bi.term.entity.Chat2biTerm;
import org.jeecg.modules.chat2bi.term.service.IChat2biTermService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("chat2biTermServiceImpl")
public class Chat2biTermServiceImpl implements IChat2biTermService {

    @Autowired
    private Chat2biTermDao chat2biTermDao;

    @Override
    public List<Chat2biTerm> listByDomain(String domainId) {
        return chat2biTermDao.listByDomain(domainId);
    }

    @Override
    public List<Chat2biTerm> listBySaas(String domainId, String saasMode, Integer tenantId, String createBy) {
        return chat2biTermDao.listBySaas(domainId, saasMode, tenantId, createBy);
    }

    @Override
    public Chat2biTerm getById(String id) {
        return chat2biTermDao.get(id);
    }

    @Override
    public Chat2biTerm save(Chat2biTerm term) {
        Date now = new Date();
        // Replaces any incoming id with a 32-character hex key, made from a 36-character random
        // UUID with its four hyphens removed.
        term.setId(UUID.randomUUID().toString().replace("-", ""));
        // A missing or empty apply kind defaults to "none", and a missing sort number defaults to
        // 0. New rows therefore always carry a sort_no for ordered listing.
        if (term.getApplyKind() == null || term.getApplyKind().isEmpty()) {
            term.setApplyKind("none");
        }
        if (term.getSortNo() == null) {
            term.setSortNo(0);
        }
        term.setCreateTime(now);
        term.setUpdateTime(now);
        chat2biTermDao.insert(term);
        return term;
    }

    @Override
    public int edit(Chat2biTerm term) {
        // The update time is refreshed on each edit, while the creation time stays as stored
        // because the update statement does not touch it.
        term.setUpdateTime(new Date());
        return chat2biTermDao.update(term);
    }

    @Override
    public int removeById(String id) {
        return chat2biTermDao.deleteById(id);
    }
}
