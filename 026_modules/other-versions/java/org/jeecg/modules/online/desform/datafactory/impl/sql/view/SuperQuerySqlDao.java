/*
 * Stores and reads saved advanced queries through SuperQueryTableService, filtered by form code
 * and optionally by creator. The Object-based interface methods cast to SuperQuery and delegate to
 * the typed methods. clearSelected reuses the creator-filtered list to reset the selected flag in
 * one batch write.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.view;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import org.jeecg.common.util.UUIDGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.facade.SuperQueryTableService;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformSuperQueryDao;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.jeecg.modules.online.desform.datafactory.condition.SqlDataFactoryCondition;

/**
 *   设计器高级查询数据库操作
 */
@Component("desformSuperQueryDaoSqlImpl")
@Conditional(SqlDataFactoryCondition.class)
public class SuperQuerySqlDao implements IDesformSuperQueryDao {
    @Autowired
    SuperQueryTableService superQueryService;

    public SuperQuery loadQuery(String id) {
        return superQueryService.getEntityById(id);
    }

    public String saveQuery(SuperQuery setting) {
        // Any id already set is replaced, so saving an existing query object never reuses its id.
        setting.setId(UUIDGenerator.generate());
        superQueryService.saveEntity(setting);
        return setting.getId();
    }

    public boolean updateQuery(SuperQuery setting) {
        return  superQueryService.updateEntity(setting);
    }

    public boolean updateQueryIncremental(String id, SuperQuery setting) {
        return superQueryService.updateEntityIncremental(id,setting);
    }

    @Override
    public boolean removeById(String id) {
        return superQueryService.removeEntityById(id);
    }

    /**
     * 根据设计器编码和用户获取用户之前的保存记录
     *
     * @param desformCode
     * @param createBy
     * @return
     */
    @Override
    public List<SuperQuery> selectList(String desformCode, String createBy) {
        LambdaQueryWrapper<DesignFormMongoTable> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormMongoTable::getDesformCode,desformCode);
        // A blank createBy returns the queries of all users for the form. The newest queries come
        // first.
        if (oConvertUtils.isNotEmpty(createBy)){
            wrapper.eq(DesignFormMongoTable::getCreateBy,createBy);
        }
        wrapper.orderByDesc(DesignFormMongoTable::getCreateTime);
        return superQueryService.listByWrapper(wrapper);
    }

    @Override
    public List<SuperQuery> selectList(String desformCode) {
        // Passing null means no creator filter.
        return this.selectList(desformCode,null);
    }

    @Override
    public boolean updateIncremental(String id, Object setting) {
        return updateQueryIncremental(id,(SuperQuery)setting);
    }

    @Override
    public boolean update(Object setting) {
        return updateQuery((SuperQuery) setting);
    }

    @Override
    public String save(Object setting) {
        return saveQuery((SuperQuery) setting);
    }

    @Override
    public Object findById(String saveId) {
        return loadQuery(saveId);
    }

    @Override
    public void clearSelected(String desformCode, String createBy) {
        // With a null createBy this clears the selected flag on every user's queries for the form.
        // An empty result skips the batch write.
        List<SuperQuery> superQueryList = selectList(desformCode, createBy);
        if (CollectionUtils.isEmpty(superQueryList)) {
            return;
        }
        for (SuperQuery superQuery:superQueryList) {
            superQuery.setSelected(false);
        }
        superQueryService.saveOrUpdateBatch(superQueryList);
    }
}
