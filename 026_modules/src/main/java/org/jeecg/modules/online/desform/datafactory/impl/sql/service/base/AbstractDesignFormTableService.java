/*
 * Base for services that keep several kinds of records in one MyBatis-Plus table
 * (DesignFormMongoTable), telling them apart by a tableName value fixed per subclass. Subclasses
 * supply toEntity and toTable. Reads go from row to toEntity, and writes go from entity to toTable
 * and then the mapper. Wrapper-based queries and updates add a tableName condition, and inserts
 * set tableName, so a subclass sees only its own rows. Id-based updates and deletes do not add
 * that condition.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.base;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.mapper.DesignFormMongoTableMapper;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.IDesignFormMongoTableBaseService;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

public abstract class AbstractDesignFormTableService<T> extends ServiceImpl<DesignFormMongoTableMapper, DesignFormMongoTable> implements IDesignFormMongoTableBaseService<T> {
    /**
     * Discriminator value written on insert and matched by every wrapper-based query. It is set
     * once in the constructor.
     */
    final String tableName;

    protected AbstractDesignFormTableService(String tableName) {
        if (oConvertUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException("表名不能为空");
        }
        this.tableName = tableName;
    }

    @Override
    public T getEntityById(String _id) {
        LambdaQueryWrapper<DesignFormMongoTable> qw = new LambdaQueryWrapper<>();
        // The lookup is limited to this subclass's rows, so an id that belongs to another kind
        // returns null.
        applyTableFilter(qw);
        qw.eq(DesignFormMongoTable::getId, _id);
        DesignFormMongoTable one = super.getOne(qw);
        if (one == null) {
            return null;
        }
        return toEntity(one);
    }

    @Override
    public boolean saveEntity(T entity) {
        DesignFormMongoTable table = toTable(entity);
        // tableName is set here on insert, so toTable does not need to set it.
        table.setTableName(tableName);
        return super.save(table);
    }

    @Override
    public boolean updateEntity(T entity) {
        DesignFormMongoTable table = toTable(entity);
        // Without an id there is no row to target. The method returns false and does not touch the
        // database.
        if (table.getId() == null) {
            return false;
        }
        return super.updateById(table);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateEntityIncremental(String id, T updateEntity, Class<T> clazz) {
        T entityById = this.getEntityById(id);
        if (entityById == null) {
            return false;
        }
        // Both objects become JSON maps, and only non-null values from the update replace stored
        // ones. Example: stored {name:"A", seq:1} merged with update {name:"B", seq:null} gives
        // {name:"B", seq:1}. A field therefore cannot be cleared to null this way.
        JSONObject merged = JSONObject.parseObject(JSONObject.toJSONString(entityById));
        JSONObject
                .parseObject(JSONObject.toJSONString(updateEntity))
                .forEach((key, value) -> {
                    if (value != null) {
                        merged.put(key, value);
                    }
                });
        // The row written is the one whose id ends up in the merged object. If the update carries
        // its own non-null id, that id replaces the looked-up one. The read and the write share
        // one transaction that rolls back on any exception.
        return this.updateEntity(merged.toJavaObject(clazz));
    }

    @Override
    public boolean updateByWrapper(Wrapper<DesignFormMongoTable> updateWrapped) {
        // This changes the caller's wrapper by adding the tableName condition. Wrapper types not
        // handled in applyTableFilter get no condition.
        applyTableFilter(updateWrapped);
        return super.update(updateWrapped);
    }

    @Override
    public boolean removeEntityById(String id) {
        // No tableName check is made, so any row with this id is removed.
        return super.removeById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean saveOrUpdateBatch(List<T> list) {
        // A null or empty list returns false without a database call. Otherwise the method returns
        // true whatever the batch calls report.
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }
        List<DesignFormMongoTable> saveList = new ArrayList<>();
        List<DesignFormMongoTable> updateList = new ArrayList<>();
        for (T entity : list) {
            DesignFormMongoTable table = toTable(entity);
            // 以id为区分，无id则新增，有id则修改
            if (table.getId() == null) {
                // Only new rows get tableName. Updated rows keep their stored value.
                table.setTableName(tableName);
                saveList.add(table);
            } else {
                updateList.add(table);
            }
        }
        if (!saveList.isEmpty()) {
            // Inserts run before updates, inside the same transaction.
            saveBatch(saveList);
        }
        if (!updateList.isEmpty()) {
            updateBatchById(updateList);
        }
        return true;
    }

    @Override
    public List<T> listByCode(String desformCode) {
        LambdaQueryWrapper<DesignFormMongoTable> queryWrapper = new LambdaQueryWrapper<>();
        // The tableName condition is added by listByWrapper.
        queryWrapper.eq(DesignFormMongoTable::getDesformCode, desformCode);
        return this.listByWrapper(queryWrapper);
    }

    @Override
    public List<T> listByWrapper(Wrapper<DesignFormMongoTable> queryWrapper) {
        applyTableFilter(queryWrapper);
        // Each row is converted through toEntity. No matching rows gives an empty list.
        return baseMapper.selectList(queryWrapper).stream().map(this::toEntity).collect(Collectors.toList());
    }

    /**
     * Lambda wrappers get the condition through the getter, and string-based wrappers through the
     * column name "table_name". Any other Wrapper type is left unchanged.
     */
    private void applyTableFilter(Wrapper<DesignFormMongoTable> queryWrapper) {
        if (queryWrapper instanceof LambdaUpdateWrapper) {
            ((LambdaUpdateWrapper<DesignFormMongoTable>)queryWrapper).eq(DesignFormMongoTable::getTableName, this.tableName);
        } else if (queryWrapper instanceof UpdateWrapper) {
            ((UpdateWrapper<DesignFormMongoTable>)queryWrapper).eq("table_name", this.tableName);
        } else if (queryWrapper instanceof LambdaQueryWrapper) {
            ((LambdaQueryWrapper<DesignFormMongoTable>)queryWrapper).eq(DesignFormMongoTable::getTableName, this.tableName);
        } else if (queryWrapper instanceof QueryWrapper) {
            ((QueryWrapper<DesignFormMongoTable>)queryWrapper).eq("table_name", this.tableName);
        }
    }

    /**
     * Converts a row back to the domain type. It must restore the fields that toTable moved into
     * columns.
     */
    protected abstract T toEntity(DesignFormMongoTable table);

    /**
     * Converts an entity to a row. A null id marks a new record for saveOrUpdateBatch and makes
     * updateEntity return false.
     */
    protected abstract DesignFormMongoTable toTable(T t);
}
