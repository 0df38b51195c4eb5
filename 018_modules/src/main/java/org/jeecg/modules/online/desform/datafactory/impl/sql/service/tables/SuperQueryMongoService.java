/*
 * Stores saved super-query definitions as rows of the SUPER_QUERY table through the generic table
 * base service. The entity's code maps to the row's desformCode and its createDate to the row's
 * createTime. The id, creator, create date and code go into columns, and the rest is serialized
 * into the row's JSON text. On read, the JSON is parsed into a SuperQuery, and these four values
 * are restored from the columns. toEntity and updateEntityIncremental point the base hooks at
 * these converters.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.tables;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.table.SqlTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.api.SuperQueryService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.data.DesignFormMongoTableServiceBase;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 高级查询 服务实现类
 * </p>
 */
@Conditional(SqlDataFactory.class)
@Service("desformTableSuperQueryServiceImpl")
public class SuperQueryMongoService extends DesignFormMongoTableServiceBase<SuperQuery> implements SuperQueryService {
    public SuperQueryMongoService() {
        // Selects the SUPER_QUERY table for the base service.
        super(SqlTable.SUPER_QUERY);
    }

    public boolean updateSuperQuery(String id, SuperQuery updateEntity) {
        return super.updateEntityIncremental(id, updateEntity, SuperQuery.class);
    }

    protected SuperQuery toSuperQuery(DesignFormMongoTable mongoTable) {
        JSONObject jsonObject = JSONObject.parseObject(mongoTable.getJson());
        SuperQuery entity = jsonObject.toJavaObject(SuperQuery.class);
        entity.setId(mongoTable.getId());
        // The row's form-code column is stored back in the entity's code field.
        entity.setCode(mongoTable.getDesformCode());
        entity.setCreateBy(mongoTable.getCreateBy());
        entity.setCreateDate(mongoTable.getCreateTime());
        return entity;
    }

    protected DesignFormMongoTable toMongoTable(SuperQuery entity) {
        // Uses a serialized snapshot so the key removals below do not affect the entity.
        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(entity));
        DesignFormMongoTable mongoTable = new DesignFormMongoTable();
        mongoTable.setId(entity.getId());
        mongoTable.setCreateBy(entity.getCreateBy());
        mongoTable.setCreateTime(entity.getCreateDate());
        mongoTable.setDesformCode(entity.getCode());
        // The listed keys are removed so that values held in columns, or handled as audit data,
        // stay out of the JSON text.
        jsonObject.remove("id");
        jsonObject.remove("createBy");
        jsonObject.remove("createTime");
        jsonObject.remove("updateBy");
        jsonObject.remove("updateTime");
        jsonObject.remove("code");

        mongoTable.setJson(jsonObject.toJSONString());
        return mongoTable;
    }

    @Override
    protected SuperQuery toEntity(DesignFormMongoTable mongoTable) {
        return this.toSuperQuery(mongoTable);
    }

    @Override
    public boolean updateEntityIncremental(String id, SuperQuery updateEntity) {
        return this.updateSuperQuery(id, updateEntity);
    }
}
