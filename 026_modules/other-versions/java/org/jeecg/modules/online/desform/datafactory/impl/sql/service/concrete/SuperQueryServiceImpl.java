/*
 * Persists saved advanced-query definitions (SuperQuery) in rows tagged
 * "design_form_list_super_query". The id, code, creator and creation date live in columns, and
 * every other field is kept as JSON text. Two names differ between object and row: code maps to
 * desformCode, and createDate maps to createTime. toSuperQuery and toTable apply the same mapping
 * in opposite directions.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.concrete;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.datafactory.condition.SqlDataFactoryCondition;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.base.AbstractDesignFormTableService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.facade.SuperQueryTableService;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service("desformTableSuperQueryServiceImpl")
@Conditional(SqlDataFactoryCondition.class)
public class SuperQueryServiceImpl extends AbstractDesignFormTableService<SuperQuery> implements SuperQueryTableService {

    public SuperQueryServiceImpl() {
        super("design_form_list_super_query");
    }

    /**
     * Passes SuperQuery.class so the base merge rebuilds a SuperQuery. Returns false when no row
     * with this id exists under this table name.
     */
    public boolean updateQueryIncremental(String id, SuperQuery updateQuery) {
        return super.updateEntityIncremental(id, updateQuery, SuperQuery.class);
    }

    protected SuperQuery toSuperQuery(DesignFormMongoTable table) {
        SuperQuery superQuery = JSONObject.parseObject(table.getJson()).toJavaObject(SuperQuery.class);
        superQuery.setId(table.getId());
        superQuery.setCode(table.getDesformCode());
        superQuery.setCreateBy(table.getCreateBy());
        // The query's createDate comes from the row's createTime column, not from the JSON text.
        superQuery.setCreateDate(table.getCreateTime());
        return superQuery;
    }

    @Override
    protected DesignFormMongoTable toTable(SuperQuery superQuery) {
        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(superQuery));
        DesignFormMongoTable table = new DesignFormMongoTable();
        table.setId(superQuery.getId());
        table.setCreateBy(superQuery.getCreateBy());
        table.setCreateTime(superQuery.getCreateDate());
        table.setDesformCode(superQuery.getCode());
        // These are the serialized property names of the four column-backed fields. They are
        // removed so the JSON text holds only the remaining fields.
        jsonObject.remove("id");
        jsonObject.remove("createBy");
        jsonObject.remove("createDate");
        jsonObject.remove("code");
        table.setJson(jsonObject.toJSONString());
        return table;
    }

    @Override
    protected SuperQuery toEntity(DesignFormMongoTable table) {
        return this.toSuperQuery(table);
    }

    @Override
    public boolean updateEntityIncremental(String id, SuperQuery updateEntity) {
        return this.updateQueryIncremental(id, updateEntity);
    }
}
