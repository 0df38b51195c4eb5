/*
 * Implements domain management on top of the domain DAO and the assistant, table, topic and term
 * DAOs. Create assigns a fresh id and defaults before inserting. Edit merges non-null fields onto
 * the stored row before a full-row update, while the single-field updates go straight to the DAO.
 * Deletion cascades in one transaction: assistants are removed one at a time through the assistant
 * service, then the domain's tables, topics and terms, then the domain row. When an UploadCleaner
 * exists, it guards each assistant removal and clears the domain's uploads at the end.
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
import org.jeecg.modules.chat2bi.report.analysis.UploadCleaner;
import org.jeecg.modules.chat2bi.table.dao.Chat2biTableDao;
import org.jeecg.modules.chat2bi.term.dao.Chat2biTermDao;
import org.jeecg.modules.chat2bi.topic.dao.Chat2biTopicDao;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("chat2biDomainServiceImpl")
public class DomainServiceImpl implements IChat2biDomainService {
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
    @Autowired
    private IChat2biAssistantService assistantService;
    /** 可选：存在时删除助理经 {@link UploadCleaner#runWithGuard} 执行，并清理数据域的上传文件。 */
    @Lazy
    @Autowired(required = false)
    private UploadCleaner uploadCleaner;
    /**
     * Used only to test whether an UploadCleaner bean exists; the calls themselves go through the
     * lazily injected field above.
     */
    @Autowired
    private ObjectProvider<UploadCleaner> uploadCleanerProvider;

    @Override
    public MiniDaoPage<Chat2biDomain> pageList(Chat2biDomain query, int pageNo, int pageSize,
                                               String saasMode, Integer tenantId, String createBy) {
        // A null query becomes an empty filter, and the tenant id is always forced onto it,
        // overriding any tenant the caller set.
        Chat2biDomain q = query == null ? new Chat2biDomain() : query;
        q.setTenantId(tenantId);
        return chat2biDomainDao.pageList(q, pageNo, pageSize, saasMode, createBy);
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
        // Any caller-supplied id is replaced: a random UUID with its dashes removed gives a
        // 32-character hex id.
        domain.setId(UUID.randomUUID().toString().replace("-", ""));
        // A null or empty status becomes enabled, a missing sort number becomes 0, and both
        // missing query limits become 50.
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
        // Returns 0 without writing when no row has the id.
        Chat2biDomain exist = chat2biDomainDao.get(domain.getId());
        if (exist == null) {
            return 0;
        }
        // Only null means keep the stored value. An empty string is non-null and overwrites, so
        // sending name "" clears the name, while omitting it keeps the stored one.
        if (domain.getName() != null) {
            exist.setName(domain.getName());
        }
        if (domain.getDescription() != null) {
            exist.setDescription(domain.getDescription());
        }
        if (domain.getDatasourceId() != null) {
            exist.setDatasourceId(domain.getDatasourceId());
        }
        if (domain.getStatus() != null) {
            exist.setStatus(domain.getStatus());
        }
        if (domain.getSortNo() != null) {
            exist.setSortNo(domain.getSortNo());
        }
        if (domain.getJoinsJson() != null) {
            exist.setJoinsJson(domain.getJoinsJson());
        }
        if (domain.getAggregateQueryLimit() != null) {
            exist.setAggregateQueryLimit(domain.getAggregateQueryLimit());
        }
        if (domain.getDetailQueryLimit() != null) {
            exist.setDetailQueryLimit(domain.getDetailQueryLimit());
        }
        // permJson is not merged here and the DAO update never writes it, so edit never changes
        // permissions.
        exist.setUpdateTime(new Date());
        return chat2biDomainDao.update(exist);
    }

    @Override
    public int changeStatus(String id, String status) {
        return chat2biDomainDao.updateStatus(id, status, new Date());
    }

    /** 记录来源，描述沿用数据域现有的描述。 */
    @Override
    public boolean markSource(String id, String source) {
        // Loading the row first settles the missing-domain case and supplies the current
        // description, because the DAO statement always rewrites description.
        Chat2biDomain d = chat2biDomainDao.get(id);
        if (d == null) {
            return false;
        }
        // Any runtime failure of the update, such as the source column being absent, is logged and
        // returned as false instead of propagating.
        try {
            // 沿用现有描述
            return chat2biDomainDao.updateSource(id, source, d.getDescription(), new Date()) > 0;
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(getClass())
                    .warn("[chat2bi] 记录数据域来源失败（是否未执行 source 字段升级 SQL？）id={}：{}", id, e.getMessage());
            return false;
        }
    }

    @Override
    public int savePerm(String id, String permJson) {
        return chat2biDomainDao.updatePerm(id, permJson, new Date());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int removeById(String id) {
        // Assistants are removed first, each through the assistant service so that service's own
        // removal logic runs per assistant, before tables, topics and terms are deleted by domain
        // id.
        List<Chat2biAssistant> assistants = chat2biAssistantDao.listByDomainAll(id);
        if (assistants != null) {
            for (Chat2biAssistant ast : assistants) {
                // When an UploadCleaner bean exists, each assistant removal runs inside
                // runWithGuard; otherwise it is called directly.
                if (uploadCleanerProvider.getIfAvailable() != null) {
                    uploadCleaner.runWithGuard(() -> assistantService.removeById(ast.getId()));
                } else {
                    assistantService.removeById(ast.getId());
                }
            }
        }
        chat2biTableDao.deleteByDomain(id);
        chat2biTopicDao.deleteByDomain(id);
        chat2biTermDao.deleteByDomain(id);
        // n counts the domain rows removed. It is 0 when the id did not exist, but the cascade
        // deletes above still ran in that case.
        int n = chat2biDomainDao.deleteById(id);
        // 清理该数据域残留的上传文件
        if (uploadCleanerProvider.getIfAvailable() != null) {
            uploadCleaner.cleanupDomain(id);
        }
        return n;
    }
}
