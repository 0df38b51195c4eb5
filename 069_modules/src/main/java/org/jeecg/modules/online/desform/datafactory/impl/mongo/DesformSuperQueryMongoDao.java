/*
 * Stores SuperQuery records in MongoDB. A Spring Data repository handles single-record work, and a
 * MongoTemplate handles the bulk update in clearSelected. Lists come from a query-by-example on
 * the form code and, optionally, the creator, with the newest first. updateIncremental loads the
 * stored record, copies the argument over it and saves it. The bean exists only when the
 * MongoDataFactory condition matches.
 */
package org.jeecg.modules.online.desform.datafactory.impl.mongo;

import java.util.List;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.source.MongoDataFactory;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformSuperQueryDao;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormListSuperQueryDao;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Conditional(MongoDataFactory.class)
@Component("desformSuperQueryMongoDao")
public class DesformSuperQueryMongoDao implements IDesformSuperQueryDao {
    @Autowired
    private DesignFormListSuperQueryDao designFormListSuperQueryDao;

    @Autowired
    private MongoTemplate mongoTemplate;

    public SuperQuery loadById(String pk) {
        return this.designFormListSuperQueryDao.findById(pk).orElse(null);
    }

    public String insert(SuperQuery superQuery) {
        // idFormater runs on the entity before the save, and the id is read from the entity that
        // save returns.
        idFormater(superQuery);
        superQuery = this.designFormListSuperQueryDao.save(superQuery);
        return superQuery.getId();
    }

    public boolean saveEntity(SuperQuery superQuery) {
        this.designFormListSuperQueryDao.save(superQuery);
        return true;
    }

    /**
     * Returns false when no record has pk; every property except id is copied, so null fields in
     * the argument overwrite stored values.
     */
    public boolean mergeUpdate(String pk, SuperQuery superQuery) {
        SuperQuery find = this.loadById(pk);
        if (find == null) return false;
        BeanUtils.copyProperties(superQuery,find,"id");
        return this.saveEntity(find);
    }

    @Override
    public boolean removeById(String pk) {
        this.designFormListSuperQueryDao.deleteById(pk);
        return true;
    }

    @Override
    public List<SuperQuery> selectList(String designFormCode, String userName) {
        SuperQuery superQuery = new SuperQuery();
        if(oConvertUtils.isNotEmpty(userName)){
            superQuery.setCreateBy(userName);
        }
        superQuery.setCode(designFormCode);
        ExampleMatcher matching = ExampleMatcher.matching().withIgnorePaths("selected","myself");
        Example<SuperQuery> example = Example.of(superQuery, matching);
        Sort sort = Sort.by(new Sort.Order(Sort.Direction.DESC, "createDate"));
        return this.designFormListSuperQueryDao.findAll(example,sort);
    }

    @Override
    public List<SuperQuery> selectList(String designFormCode) {
        // Passes null, so no creator filter applies.
        return this.selectList(designFormCode, null);
    }

    @Override
    public void clearSelected(String designFormCode,String createBy) {
        Query query = new Query();
        Criteria criteria = new Criteria().and("code").is(designFormCode).and("createBy").is(createBy);
        query.addCriteria(criteria);

        Update update = new Update();
        update.set("selected",false);

        mongoTemplate.updateMulti(query,update, SuperQuery.class);
    }

    @Override
    public boolean updateIncremental(String pk, SuperQuery object) {
        return mergeUpdate(pk, (SuperQuery) object);
    }

    @Override
    public boolean update(SuperQuery object) {
        return saveEntity((SuperQuery) object);
    }

    @Override
    public String save(SuperQuery object) {
        return insert((SuperQuery) object);
    }

    @Override
    public SuperQuery findById(String pk) {
        // Returns null when no record has pk.
        return loadById(pk);
    }
}
