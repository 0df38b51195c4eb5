/*
 * Reads and writes saved advanced query configurations per form through SuperQueryService.
 * selectList filters by form code, adds a creator filter when a username is given, and sorts
 * newest first. clearSelected reuses that list to reset the selected flag of the matching entries
 * in one batch write. The interface methods delegate to the typed load, insert, update and patch
 * methods.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.query;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.util.List;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.api.SuperQueryService;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformSuperQueryDao;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 基于SQL存储的高级查询配置读写
 */
@Conditional(SqlDataFactory.class)
@Component("desformSuperQueryDaoSqlImpl")
public class DesformSuperQuerySqlDao implements IDesformSuperQueryDao {
    @Autowired
    SuperQueryService superQueryService;

    public SuperQuery loadSuperQuery(String id) {
        return superQueryService.getEntityById(id);
    }

    /**
     * idFormater runs on the object before saveEntity, and the returned id is read from the object
     * after the save.
     */
    public String insertSuperQuery(SuperQuery superQuery) {
        this.idFormater(superQuery);
        superQueryService.saveEntity(superQuery);
        return superQuery.getId();
    }

    public boolean updateSuperQuery(SuperQuery superQuery) {
        return superQueryService.updateEntity(superQuery);
    }

    public boolean patchSuperQuery(String id, SuperQuery updateEntity) {
        return superQueryService.updateEntityIncremental(id, updateEntity);
    }

    @Override
    public boolean removeById(String id) {
        return superQueryService.removeEntityById(id);
    }

    /**
     * An empty or null username drops the creator filter, so every user's entries for the form are
     * listed. Entries are sorted by create time, newest first.
     */
    @Override
    public List<SuperQuery> selectList(String desformCode, String username) {
        LambdaQueryWrapper<DesignFormMongoTable> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormMongoTable::getDesformCode, desformCode);
        if (oConvertUtils.isNotEmpty(username)) {
            queryWrapper.eq(DesignFormMongoTable::getCreateBy, username);
        }
        queryWrapper.orderByDesc(DesignFormMongoTable::getCreateTime);
        return superQueryService.listByWrapper(queryWrapper);
    }

    /**
     * Passes a null username, so the list holds all creators' entries.
     */
    @Override
    public List<SuperQuery> selectList(String desformCode) {
        return this.selectList(desformCode, null);
    }

    /**
     * Loads the entries for the form and user, or for all users when the username is empty, and
     * sets selected to false on each. All of them are written back with one saveOrUpdateBatch
     * call; when none are found, nothing is written.
     */
    @Override
    public void clearSelected(String desformCode, String username) {
        List<SuperQuery> list = this.selectList(desformCode, username);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        for (SuperQuery item : list) {
            item.setSelected(false);
        }
        superQueryService.saveOrUpdateBatch(list);
    }

    @Override
    public boolean updateIncremental(String id, SuperQuery updateEntity) {
        return this.patchSuperQuery(id, (SuperQuery) updateEntity);
    }

    @Override
    public boolean update(SuperQuery superQuery) {
        return this.updateSuperQuery((SuperQuery) superQuery);
    }

    @Override
    public String save(SuperQuery superQuery) {
        return this.insertSuperQuery((SuperQuery) superQuery);
    }

    @Override
    public SuperQuery findById(String id) {
        return this.loadSuperQuery(id);
    }
}
