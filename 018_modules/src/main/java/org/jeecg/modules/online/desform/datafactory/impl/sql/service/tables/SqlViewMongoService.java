/*
 * Stores SQL view definitions as plain JSONObjects in the VIEW table through the generic table
 * base service, with snake_case keys for row columns. On read, the row JSON is parsed and the
 * column values are added under "_id" and "id" (both the same id), "desform_code", "seq" (the
 * order number) and the audit keys. On write, the id is taken from "_id", or from "id" when that
 * is empty. For example, {"id":"42","seq":3,"name":"v"} gives id "42", orderNum 3 and JSON
 * {"name":"v"}.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.tables;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.table.SqlTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.api.DesignFormJsonObjectService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.data.DesignFormMongoTableServiceBase;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * <p>
 * SQL视图查询 服务实现类
 * </p>
 */
@Conditional(SqlDataFactory.class)
@Service("desformTableSqlViewServiceImpl")
public class SqlViewMongoService extends DesignFormMongoTableServiceBase<JSONObject> implements DesignFormJsonObjectService {

    public SqlViewMongoService() {
        // Selects the VIEW table for the base service.
        super(SqlTable.VIEW);
    }

    public boolean updateSqlView(String id, JSONObject updateEntity) {
        return super.updateEntityIncremental(id, updateEntity, JSONObject.class);
    }

    protected JSONObject toSqlView(DesignFormMongoTable mongoTable) {
        // Column values are added after parsing, so they replace any same-named keys stored in the
        // JSON.
        JSONObject entity = JSONObject.parseObject(mongoTable.getJson());
        entity.put("_id", mongoTable.getId());
        entity.put("id", mongoTable.getId());
        entity.put("desform_code", mongoTable.getDesformCode());
        entity.put("seq", mongoTable.getOrderNum());
        entity.put("create_by", mongoTable.getCreateBy());
        entity.put("create_time", mongoTable.getCreateTime());
        entity.put("update_by", mongoTable.getUpdateBy());
        entity.put("update_time", mongoTable.getUpdateTime());
        return entity;
    }

    protected DesignFormMongoTable toMongoTable(JSONObject entity) {
        // A copy is made so the removals below leave the caller's object unchanged.
        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(entity));
        DesignFormMongoTable mongoTable = new DesignFormMongoTable();
        mongoTable.setId(entity.getString("_id"));
        // Objects built by toSqlView have both keys; objects from callers may carry only "id".
        if(oConvertUtils.isEmpty(mongoTable.getId())) {
            mongoTable.setId(entity.getString("id"));
        }
        mongoTable.setDesformCode(entity.getString("desform_code"));
        // getInteger gives null when "seq" is absent, which leaves the order number unset.
        mongoTable.setOrderNum(entity.getInteger("seq"));


        // Every key that toSqlView adds from columns is removed, so one round trip does not copy
        // them into the JSON text.
        jsonObject.remove("_id");
        jsonObject.remove("id");
        jsonObject.remove("desform_code");
        jsonObject.remove("seq");
        jsonObject.remove("create_by");
        jsonObject.remove("create_time");
        jsonObject.remove("update_by");
        jsonObject.remove("update_time");
        mongoTable.setJson(jsonObject.toJSONString());
        return mongoTable;
    }

    @Override
    protected JSONObject toEntity(DesignFormMongoTable mongoTable) {
        return this.toSqlView(mongoTable);
    }

    @Override
    public boolean updateEntityIncremental(String id, JSONObject updateEntity) {
        return this.updateSqlView(id, updateEntity);
    }
}
