/*
 * Manages saved advanced-query definitions in MongoDB per form code and user. save and
 * updateSelected first call clearSelected, which sets selected to false on all of the user's
 * queries for that code, so a newly saved or selected query becomes the only selected one for that
 * user and code. The other edits load the stored document by id, change a few fields and save it
 * back, and do nothing for an unknown id. The current user comes from the Shiro subject; save and
 * copy return null when there is none.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.UUIDGenerator;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormListSuperQueryDao;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListSuperQueryService;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * 高级查询service
 *
 */
@Service("designFormListSuperQueryService")
public class DesignFormListSuperQueryServiceImpl implements IDesignFormListSuperQueryService {

    private static final Logger log = LoggerFactory.getLogger(DesignFormListSuperQueryServiceImpl.class);

    @Autowired
    private DesignFormListSuperQueryDao designFormListSuperQueryDao;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public String save(SuperQuery superQuery) {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if (sysUser == null) {
            log.error("表单设计器操作高级查询数据，获取用户信息为空!");
            return null;
        }
        String username = sysUser.getUsername();
        // Clearing runs before the save, so the new query is not affected and keeps the selected
        // value it arrived with.
        clearSelected(superQuery.getCode(), username);
        superQuery.setCreateBy(username);
        superQuery.setId(UUIDGenerator.generate());
        // The id is generated here, not by MongoDB, and the saved entity's id is returned.
        superQuery = designFormListSuperQueryDao.save(superQuery);
        return superQuery.getId();
    }


    @Override
    public void update(@NotNull SuperQuery superQuery) {
        // Copies only title, conditions, conditions group and condition type; creator, code and
        // selection stay as stored.
        SuperQuery data = designFormListSuperQueryDao.findById(superQuery.getId()).orElse(null);
        if (data != null) {
            data.setTitle(superQuery.getTitle());
            data.setConditions(superQuery.getConditions());
            data.setConditionsGroup(superQuery.getConditionsGroup());
            data.setConditionType(superQuery.getConditionType());
            designFormListSuperQueryDao.save(data);
        }
    }

    @Override
    public void remove(String id) {
        designFormListSuperQueryDao.deleteById(id);
    }

    @Override
    public String copy(String id, String title) {
        SuperQuery data = designFormListSuperQueryDao.findById(id).orElse(null);
        if (data != null) {
            LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            if (sysUser == null) {
                log.error("表单设计器操作高级查询数据，获取用户信息为空!");
                return null;
            }
            String username = sysUser.getUsername();
            data.setCreateBy(username);
            data.setTitle(title);
            data.setId(UUIDGenerator.generate());
            // A copy is never selected, so copying cannot leave two selected queries.
            data.setSelected(false);
            // Because the id is new, the insert adds a document and the source keeps its own id
            // and title.
            SuperQuery newObj = designFormListSuperQueryDao.insert(data);
            return newObj.getId();
        }
        return null;
    }

    @Override
    public void rename(String id, String title) {
        SuperQuery data = designFormListSuperQueryDao.findById(id).orElse(null);
        if (data != null) {
            data.setTitle(title);
            designFormListSuperQueryDao.save(data);
        }
    }

    @Override
    public void updateSelected(SuperQuery superQuery) {
        String id = superQuery.getId();
        SuperQuery data = designFormListSuperQueryDao.findById(id).orElse(null);
        if (data != null) {
            boolean selected = superQuery.isSelected();
            // Only selecting clears the others; deselecting updates just this query. The code used
            // for clearing comes from the argument, not the stored document.
            if (selected) {
                String code = superQuery.getCode();
                LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
                String username = sysUser.getUsername();
                clearSelected(code, username);
            }
            data.setSelected(selected);
            designFormListSuperQueryDao.save(data);
        }
    }
 
    /**
     * 清除当前用户该编码下所有查询的选中状态
     * @param code
     * @param createBy
     */
    @Override
    public void clearSelected(String code, String createBy) {
        Query query = new Query();
        // Matches every query with this code by this creator, whatever its selected state.
        Criteria criteria = new Criteria().and("code").is(code).and("createBy").is(createBy);
        query.addCriteria(criteria);
        Update update = new Update();
        update.set("selected", false);
        // updateMulti changes all matches in one call, in the collection mapped to SuperQuery.
        mongoTemplate.updateMulti(query, update, SuperQuery.class);
    }

    @Override
    public List<SuperQuery> queryList(String code) {
        // Reads the current user from Shiro; only that user's own queries are listed.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String username = sysUser.getUsername();
        // 个人查询
        SuperQuery query = new SuperQuery();
        query.setCreateBy(username);
        query.setCode(code);
        // Ignoring selected and myself keeps whatever defaults those fields hold on the new probe
        // object from narrowing the match, so only createBy and code are compared.
        ExampleMatcher matcher = ExampleMatcher.matching().withIgnorePaths("selected", "myself");
        Example<SuperQuery> example = Example.of(query, matcher);

        //1：设置排序规则
        Sort sort = Sort.by(
                new Sort.Order(Sort.Direction.DESC, "createDate")
        );
        // Results come back newest first by createDate.
        return designFormListSuperQueryDao.findAll(example, sort);
    }

}
