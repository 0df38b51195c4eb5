/*
 * Stores and reads saved super-query definitions through SuperQueryEntityService, and is
 * registered as a bean only when the SqlDataFactory condition matches. The Object-typed interface
 * methods cast their argument to SuperQuery and call the typed methods, which delegate to the
 * service. Listing filters by form code and, optionally, creator, newest first. clearSelected
 * builds on that same listing.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.dao.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.impl.SuperQueryEntityService;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformSuperQueryDao;
import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 超级查询
 */
@Conditional(SqlDataFactory.class)
@Component("desformSuperQueryDaoSqlImpl")
public class SqlSuperQueryDao implements IDesformSuperQueryDao {

    /**
     * Every read and write in this DAO goes through this service.
     */
    @Autowired
    SuperQueryEntityService superQueryService;

    public SuperQuery getSuperQueryById(String id) {
        return superQueryService.getEntityById(id);
    }

    public String saveSuperQuery(SuperQuery superQueryModel) {
        // idFormater runs on the model before the save, so the id returned below is whatever the
        // model holds after both calls.
        idFormater(superQueryModel);
        superQueryService.saveEntity(superQueryModel);
        return superQueryModel.getId();
    }

    public boolean updateSuperQuery(SuperQuery superQueryModel) {
        return superQueryService.updateEntity(superQueryModel);
    }

    public boolean updateSuperQueryIncremental(String id, SuperQuery superQueryModel) {
        return superQueryService.updateEntityIncremental(id, superQueryModel);
    }

    @Override
    public boolean removeById(String superQueryId) {
        return superQueryService.removeEntityById(superQueryId);
    }

    @Override
    public List<SuperQuery> selectList(String desformCode, String username) {
        // Conditions are written against DesignFormMongoTable columns, while listByWrapper hands
        // back SuperQuery objects.
        LambdaQueryWrapper<DesignFormMongoTable> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormMongoTable::getDesformCode, desformCode);
        // A null or empty username adds no creator condition, so the list covers every user's
        // saved queries for the form.
        if (oConvertUtils.isNotEmpty(username)) {
            queryWrapper.eq(DesignFormMongoTable::getCreateBy, username);
        }
        queryWrapper.orderByDesc(DesignFormMongoTable::getCreateTime);
        return superQueryService.listByWrapper(queryWrapper);
    }

    @Override
    public List<SuperQuery> selectList(String desformCode) {
        // Passing null skips the creator filter and returns all saved queries for the form.
        return selectList(desformCode, null);
    }

    @Override
    public void clearSelected(String desformCode, String username) {
        // The list comes from the same filter as selectList, so an empty username clears the
        // selected flag for every user on this form.
        List<SuperQuery> list = selectList(desformCode, username);
        if (CollectionUtils.isEmpty(list)) {
            // 无数据
            return;
        }
        for (SuperQuery superQueryDO : list) {
            superQueryDO.setSelected(false);
        }
        // Flags are changed in memory first, then written back in one batch call.
        superQueryService.saveOrUpdateBatch(list);
    }

    @Override
    public boolean updateIncremental(String id, Object dataModel) {
        // The cast throws ClassCastException if the caller passes anything other than a
        // SuperQuery.
        return updateSuperQueryIncremental(id, (SuperQuery) dataModel);
    }

    @Override
    public boolean update(Object dataModel) {
        return updateSuperQuery((SuperQuery) dataModel);
    }

    @Override
    public String save(Object dataModel) {
        return saveSuperQuery((SuperQuery) dataModel);
    }

    @Override
    public Object findById(String id) {
        return getSuperQueryById(id);
    }
}
