/*
 * Stores business entities of type T as rows of the shared DesignFormMongoTable table, keeping
 * each service's rows apart by the table name taken from its SqlTable config. Subclasses supply
 * the two conversions, toMongoTable and toEntity, and every read, save and update passes through
 * them. Operations that take a MyBatis-Plus wrapper first get an equality condition on the table
 * name added to it, and inserts stamp the same name onto the row. When the config names a filter
 * JSON field, that field's value is copied into filterKey so rows can be found by form code plus
 * key.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.data;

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
import org.jeecg.modules.online.desform.datafactory.impl.sql.table.SqlTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.mapper.DesignFormMongoTableMapper;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.IDesignFormMongoTableBaseService;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * MongoDB 数据在关系库兼容表中的基础服务
 * @param <T> 业务实体类型
 */
public abstract class DesignFormMongoTableServiceBase<T> extends ServiceImpl<DesignFormMongoTableMapper, DesignFormMongoTable>
        implements IDesignFormMongoTableBaseService<T> {

    /**
     * Supplies the table name that partitions rows and the optional JSON field feeding filterKey;
     * it is set once and never null.
     */
    private final SqlTable tableConfig;

    /**
     * @param tableConfig 兼容表配置，不能为空
     */
    protected DesignFormMongoTableServiceBase(SqlTable tableConfig) {
        if (tableConfig == null) {
            throw new IllegalArgumentException("表名不能为空");
        }
        this.tableConfig = tableConfig;
    }

    /**
     * The table-name condition is added to the caller's own wrapper in place, so reusing that
     * wrapper carries the extra condition along.
     */
    @Override
    public long countByWrapper(Wrapper<DesignFormMongoTable> wrapper) {
        applyTableNameFilter(wrapper);
        return super.count(wrapper);
    }

    @Override
    public T getEntityById(String id) {
        LambdaQueryWrapper<DesignFormMongoTable> wrapper = new LambdaQueryWrapper<>();
        applyTableNameFilter(wrapper);
        wrapper.eq(DesignFormMongoTable::getId, id);
        // The table-name condition limits the id lookup to this service's rows, so a matching id
        // under another table name gives null.
        DesignFormMongoTable mongoTable = super.getOne(wrapper);
        if (mongoTable == null) {
            return null;
        }
        return toEntity(mongoTable);
    }

    @Override
    public boolean saveEntity(T entity) {
        DesignFormMongoTable mongoTable = toMongoTable(entity);
        fillFilterKey(mongoTable, entity);
        // Set after conversion, so the row always lands under this service's table name whatever
        // the converter filled in.
        mongoTable.setTableName(tableConfig.getTableName());
        return super.save(mongoTable);
    }

    @Override
    public boolean updateEntity(T entity) {
        DesignFormMongoTable mongoTable = toMongoTable(entity);
        fillFilterKey(mongoTable, entity);
        // The id comes from the converted row; without one there is nothing to update by, so false
        // is returned without touching the database.
        if (mongoTable.getId() == null) {
            return false;
        }
        return super.updateById(mongoTable);
    }

    /**
     * The read of the old row and the write of the merged row run in one transaction, rolled back
     * on any exception.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean updateEntityIncremental(String id, T updateEntity, Class<T> clazz) {
        T oldData = this.getEntityById(id);
        if (oldData == null) {
            return false;
        }
        JSONObject oldJson = JSONObject.parseObject(JSONObject.toJSONString(oldData));
        JSONObject newJson = JSONObject.parseObject(JSONObject.toJSONString(updateEntity));
        // Only non-null new values replace old ones; for example old {name:a, code:x} merged with
        // {name:b, code:null} gives {name:b, code:x}.
        newJson.forEach((key, value) -> {
            if (value != null) {
                oldJson.put(key, value);
            }
        });
        T newEntity = oldJson.toJavaObject(clazz);
        return this.updateEntity(newEntity);
    }

    @Override
    public boolean updateByWrapper(Wrapper<DesignFormMongoTable> wrapper) {
        applyTableNameFilter(wrapper);
        return super.update(wrapper);
    }

    @Override
    public boolean removeByWrapper(Wrapper<DesignFormMongoTable> wrapper) {
        applyTableNameFilter(wrapper);
        return super.remove(wrapper);
    }

    @Override
    public boolean removeEntityById(String id) {
        return super.removeById(id);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean saveOrUpdateBatch(List<T> list) {
        // A null or empty list returns false before any database work.
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }
        List<DesignFormMongoTable> saveList = new ArrayList<>();
        List<DesignFormMongoTable> updateList = new ArrayList<>();
        // Entities are split by whether the converted row has an id; for example three entities,
        // two without ids, give one batch insert of two and one batch update of one.
        for (T entity : list) {
            DesignFormMongoTable mongoTable = toMongoTable(entity);
            fillFilterKey(mongoTable, entity);
            if (mongoTable.getId() == null) {
                mongoTable.setTableName(tableConfig.getTableName());
                saveList.add(mongoTable);
            } else {
                updateList.add(mongoTable);
            }
        }
        if (!saveList.isEmpty()) {
            this.saveBatch(saveList);
        }
        if (!updateList.isEmpty()) {
            this.updateBatchById(updateList);
        }
        // Returns true once both batches have run, whatever the batch calls returned.
        return true;
    }

    @Override
    public List<T> listByCode(String desformCode) {
        LambdaQueryWrapper<DesignFormMongoTable> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormMongoTable::getDesformCode, desformCode);
        return this.listByWrapper(wrapper);
    }

    @Override
    public T getByCodeAndFilterKey(String desformCode, String filterKey) {
        LambdaQueryWrapper<DesignFormMongoTable> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormMongoTable::getDesformCode, desformCode);
        wrapper.eq(DesignFormMongoTable::getFilterKey, filterKey);
        // Takes the first row the query returns, or null when none match.
        return this.listByWrapper(wrapper).stream().findFirst().orElse(null);
    }

    @Override
    public List<T> listByWrapper(Wrapper<DesignFormMongoTable> wrapper) {
        applyTableNameFilter(wrapper);
        List<DesignFormMongoTable> list = baseMapper.selectList(wrapper);
        return list.stream().map(this::toEntity).collect(Collectors.toList());
    }

    /**
     * 填充过滤键
     * @param mongoTable 实体
     * @param entity 传入的实体
     */
    private void fillFilterKey(DesignFormMongoTable mongoTable, T entity) {
        // With no filter field configured, filterKey keeps whatever the converter set.
        String jsonField = this.tableConfig.getFilterJsonField();
        if (oConvertUtils.isEmpty(jsonField)) {
            return;
        }
        // The entity is serialized to JSON to read the field by name; for example field userId and
        // {"userId":"u1"} give filterKey u1, and a missing key gives null.
        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(entity));
        mongoTable.setFilterKey(jsonObject.getString(jsonField));
    }

    /**
     * 应用表名
     * @param wrapper 查询器
     */
    private void applyTableNameFilter(Wrapper<DesignFormMongoTable> wrapper) {
        // Lambda wrappers add the condition through the getter reference and string-based wrappers
        // through the table_name column name; a wrapper of any other type is left as it is.
        if (wrapper instanceof LambdaUpdateWrapper) {
            ((LambdaUpdateWrapper<DesignFormMongoTable>) wrapper).eq(DesignFormMongoTable::getTableName, tableConfig.getTableName());
        } else if (wrapper instanceof UpdateWrapper) {
            ((UpdateWrapper<DesignFormMongoTable>) wrapper).eq("table_name", tableConfig.getTableName());
        } else if (wrapper instanceof LambdaQueryWrapper) {
            ((LambdaQueryWrapper<DesignFormMongoTable>) wrapper).eq(DesignFormMongoTable::getTableName, tableConfig.getTableName());
        } else if (wrapper instanceof QueryWrapper) {
            ((QueryWrapper<DesignFormMongoTable>) wrapper).eq("table_name", tableConfig.getTableName());
        }
    }

    /**
     * 将数据库实体转换为业务实体
     * @param entity 数据库实体
     * @return 业务实体
     */
    protected abstract T toEntity(DesignFormMongoTable entity);

    /**
     * 将业务实体转换为数据库实体
     * @param entity 业务实体
     * @return 数据库实体
     */
    protected abstract DesignFormMongoTable toMongoTable(T entity);
}
