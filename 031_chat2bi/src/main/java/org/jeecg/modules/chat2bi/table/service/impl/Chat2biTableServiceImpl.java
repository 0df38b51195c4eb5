/*
 * Service over the table DAO in which reads and deletes pass straight through, while save and edit
 * stamp fields on the given entity before handing it to the DAO.
 */
package org.jeecg.modules.chat2bi.table.service.impl;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jeecg.modules.chat2bi.table.dao.Chat2biTableDao;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.chat2bi.table.service.IChat2biTableService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("chat2biTableServiceImpl")
public class Chat2biTableServiceImpl implements IChat2biTableService {

    @Autowired
    private Chat2biTableDao chat2biTableDao;

    @Override
    public List<Chat2biTable> listByDomain(String domainId) {
        return chat2biTableDao.listByDomain(domainId);
    }

    @Override
    public List<Chat2biTable> listBySaas(String domainId, String saasMode, Integer tenantId, String createBy) {
        return chat2biTableDao.listBySaas(domainId, saasMode, tenantId, createBy);
    }

    @Override
    public Chat2biTable getById(String id) {
        return chat2biTableDao.get(id);
    }

    @Override
    public Chat2biTable save(Chat2biTable table) {
        // One Date instance feeds both timestamps, so a new row's create and update times are
        // identical.
        Date now = new Date();
        // Any id the caller sent is overwritten. A random UUID's 36 characters minus its four
        // hyphens leave a 32-character hex key, and the returned entity carries that key.
        table.setId(UUID.randomUUID().toString().replace("-", ""));
        // Only a null or empty mode falls back to "table"; a whitespace-only value is kept as is.
        if (table.getMode() == null || table.getMode().isEmpty()) {
            table.setMode("table");
        }
        if (table.getSortNo() == null) {
            table.setSortNo(0);
        }
        table.setCreateTime(now);
        table.setUpdateTime(now);
        chat2biTableDao.insert(table);
        return table;
    }

    @Override
    public int edit(Chat2biTable table) {
        table.setUpdateTime(new Date());
        return chat2biTableDao.update(table);
    }

    @Override
    public int removeById(String id) {
        return chat2biTableDao.deleteById(id);
    }
}
