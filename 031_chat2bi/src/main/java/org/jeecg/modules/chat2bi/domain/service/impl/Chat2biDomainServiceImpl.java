/*
 * Manages domains on top of Chat2biDomainDao, adding defaults on create, merge-on-edit and
 * cascaded removal. Reads and lists pass straight to the DAO, except that paging copies the tenant
 * id into the query object. Removal runs in one transaction: each assistant of the domain is
 * deleted through the assistant service, then the domain's tables, topics and terms through their
 * DAOs, and the domain row last, so an exception rolls back the whole cascade. Status, permission
 * and source updates write only their own columns plus update_time.
 */
package org.jeecg.modules.chat2bi.domain.service.impl;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jeecg.modules.chat2bi.assistant.dao.Chat2biAssistantDao;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.domain.dao.Chat2biDomainDao;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.chat2bi.table.dao.Chat2biTableDao;
import org.jeecg.modules.chat2bi.term.dao.Chat2biTermDao;
import org.jeecg.modules.chat2bi.topic.dao.Chat2biTopicDao;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 指标体系领域 Service 实现
 */
@Service("chat2biDomainServiceImpl")
public class Chat2biDomainServiceImpl implements IChat2biDomainService {

    @Autowired
    private Chat2biDomainDao chat2biDomainDao;

    @Autowired
    private Chat2biAssistantDao chat2biAssistantDao;

    @Autowired
    private Chat2biTableDao chat2biTableDao;

    @Autowired
    private Chat2biTopicDao chat2biTopicDao;

    @Autowired
    private Chat2biTermDao chat2biTermDao;

    /**
     * Assistants are removed through this service rather than chat2biAssistantDao, so whatever the
     * service deletes along with each assistant goes too; the DAO is used only to list them.
     */
    @Autowired
    private IChat2biAssistantService assistantService;

    @Override
    public MiniDaoPage<Chat2biDomain> pageList(Chat2biDomain query, int page, int rows,
                                               String saasMode, Integer tenantId, String createBy) {
        // A null query becomes an empty one, so paging then has no field filters except the
        // tenant.
        Chat2biDomain q = query == null ? new Chat2biDomain() : query;
        // The tenant is written onto the query object itself, so a caller-supplied query is
        // modified and any tenantId already on it is replaced, even with null.
        q.setTenantId(tenantId);
        return chat2biDomainDao.pageList(q, page, rows, saasMode, createBy);
    }

    @Override
    public List<Chat2biDomain> listAll(String saasMode, Integer tenantId, String createBy) {
        return chat2biDomainDao.listAll(saasMode, tenantId, createBy);
    }

    @Override
    public List<Chat2biDomain> listEnabled(String saasMode, Integer tenantId, String createBy) {
        return chat2biDomainDao.listEnabled(saasMode, tenantId, createBy);
    }

    @Override
    public Chat2biDomain getById(String id) {
        return chat2biDomainDao.get(id);
    }

    @Override
    public Chat2biDomain save(Chat2biDomain domain) {
        Date now = new Date();
        // A new 32-character id from a random UUID with hyphens removed; any id on the input is
        // discarded, so save always inserts a new row.
        domain.setId(UUID.randomUUID().toString().replace("-", ""));
        // Defaults replace only missing values: a null or empty status becomes enabled, a null
        // sort becomes 0 and null query limits become 50; a limit of 0 stays 0.
        if (domain.getStatus() == null || domain.getStatus().isEmpty()) {
            domain.setStatus("enabled");
        }
        if (domain.getSortNo() == null) {
            domain.setSortNo(0);
        }
        if (domain.getAggregateQueryLimit() == null) {
            domain.setAggregateQueryLimit(50);
        }
        if (domain.getDetailQueryLimit() == null) {
            domain.setDetailQueryLimit(50);
        }
        domain.setCreateTime(now);
        domain.setUpdateTime(now);
        chat2biDomainDao.insert(domain);
        return domain;
    }

    @Override
    public int edit(Chat2biDomain domain) {
        // Partial update: the stored row is loaded and only non-null input fields are copied onto
        // it, because the UPDATE writes every listed column and would otherwise null out omitted
        // ones. An unknown id returns 0 without writing.
        Chat2biDomain exist = chat2biDomainDao.get(domain.getId());
        if (exist == null) {
            return 0;
        }
        if (domain.getName() != null)
            exist.setName(domain.getName());
        if (domain.getDescription() != null)
            exist.setDescription(domain.getDescription());
        if (domain.getDatasourceId() != null)
            exist.setDatasourceId(domain.getDatasourceId());
        if (domain.getStatus() != null)
            exist.setStatus(domain.getStatus());
        if (domain.getSortNo() != null)
            exist.setSortNo(domain.getSortNo());
        if (domain.getJoinsJson() != null)
            exist.setJoinsJson(domain.getJoinsJson());
        if (domain.getAggregateQueryLimit() != null)
            exist.setAggregateQueryLimit(domain.getAggregateQueryLimit());
        if (domain.getDetailQueryLimit() != null)
            exist.setDetailQueryLimit(domain.getDetailQueryLimit());
        exist.setUpdateTime(new Date());
        // Returns the row count from the UPDATE keyed on the stored row's id.
        return chat2biDomainDao.update(exist);
    }

    @Override
    public int changeStatus(String id, String status) {
        // The status string is stored as given; save uses enabled as its default. Returns 0 when
        // the id matches no row.
        return chat2biDomainDao.updateStatus(id, status, new Date());
    }

    @Override
    public int savePerm(String id, String permJson) {
        // Replaces perm_json as a whole; edit does not carry perm_json, so permission changes must
        // come through here.
        return chat2biDomainDao.updatePerm(id, permJson, new Date());
    }

    /**
     * Rolls back on any exception, including checked ones, so a failed step leaves the domain and
     * all its children in place.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int removeById(String id) {
        // 1. 级联删除该领域下的所有助手（及其关联数据）
        List<Chat2biAssistant> assistants = chat2biAssistantDao.listByDomainAll(id);
        // A null assistant list skips that step instead of failing.
        if (assistants != null) {
            for (Chat2biAssistant ast : assistants) {
                // Each assistant is removed one by one through the service while the domain row
                // still exists.
                assistantService.removeById(ast.getId());
            }
        }

        // 2. 级联删除该领域下的表、主题、术语
        chat2biTableDao.deleteByDomain(id);
        // Topics and terms are bulk-deleted by domain id, like tables above, before the domain row
        // goes.
        chat2biTopicDao.deleteByDomain(id);
        chat2biTermDao.deleteByDomain(id);

        // 3. 删除领域
        return chat2biDomainDao.deleteById(id);
    }

    /** 记录来源，描述沿用数据域现有的描述。 */
    @Override
    public boolean markSource(String id, String source) {
        // The current row is read first so its description can be written back unchanged, since
        // updateSource always sets description too. A missing domain returns false with no update.
        Chat2biDomain d = chat2biDomainDao.get(id);
        if (d == null) {
            return false;
        }
        // A failing update is logged and reported as false instead of propagated.
        try {
            // True only when at least one row changed; a row deleted between the get and this
            // update gives 0 and so false.
            return chat2biDomainDao.updateSource(id, source, d.getDescription(), new Date()) > 0;
        } catch (RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(getClass())
                    .warn("[chat2bi] 记录数据域来源失败 id={}：{}", id, e.getMessage());
            return false;
        }
    }
}
