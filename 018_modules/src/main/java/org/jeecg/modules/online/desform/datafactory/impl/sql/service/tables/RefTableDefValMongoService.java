/*
 * Stores default-value settings as rows of the REF_TABLE_DEF_VAL table through the generic table
 * base service, converting in both directions. On write, the id and form code go into row columns,
 * and the remaining properties are serialized into the row's JSON text. On read, the JSON is
 * parsed back into the entity, and the id, form code and widget key are restored from the row's
 * id, desformCode and filterKey columns. The toEntity and updateEntityIncremental overrides
 * connect the base class's hooks to these converters.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.tables;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.table.SqlTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.api.DesignFormRefTableDefValService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.data.DesignFormMongoTableServiceBase;
import org.jeecg.modules.online.desform.mongo.model.DesignFormRefTableDefVal;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 默认值表单关联配置表 服务实现类
 * </p>
 */
@Conditional(SqlDataFactory.class)
@Service("desformTableRefTableDefValServiceImpl")
public class RefTableDefValMongoService extends DesignFormMongoTableServiceBase<DesignFormRefTableDefVal> implements DesignFormRefTableDefValService {

    public RefTableDefValMongoService() {
        // Tells the base service which table this service works on.
        super(SqlTable.REF_TABLE_DEF_VAL);
    }

    public boolean updateRefTableDefVal(String id, DesignFormRefTableDefVal updateEntity) {
        // Passes the concrete class so the base can handle the typed entity.
        return super.updateEntityIncremental(id, updateEntity, DesignFormRefTableDefVal.class);
    }

    protected DesignFormRefTableDefVal toRefTableDefVal(DesignFormMongoTable mongoTable) {
        // The JSON is parsed first and the column values are set afterwards, so columns win over
        // any same-named keys in the JSON.
        JSONObject jsonObject = JSONObject.parseObject(mongoTable.getJson());
        DesignFormRefTableDefVal entity = jsonObject.toJavaObject(DesignFormRefTableDefVal.class);
        entity.setId(mongoTable.getId());
        entity.setDesformCode(mongoTable.getDesformCode());
        entity.setWidgetKey(mongoTable.getFilterKey());
        return entity;
    }

    protected DesignFormMongoTable toMongoTable(DesignFormRefTableDefVal entity) {
        // Serializing and reparsing gives a separate, mutable map of the entity's properties; the
        // removals below do not touch the entity.
        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(entity));
        DesignFormMongoTable mongoTable = new DesignFormMongoTable();
        mongoTable.setId(entity.getId());
        mongoTable.setDesformCode(entity.getDesformCode());
        // These keys are held in row columns, so they are kept out of the JSON text.
        jsonObject.remove("id");
        jsonObject.remove("desformCode");
        jsonObject.remove("filterKey");
        mongoTable.setJson(jsonObject.toJSONString());
        return mongoTable;
    }

    @Override
    protected DesignFormRefTableDefVal toEntity(DesignFormMongoTable mongoTable) {
        return this.toRefTableDefVal(mongoTable);
    }

    @Override
    public boolean updateEntityIncremental(String id, DesignFormRefTableDefVal updateEntity) {
        return this.updateRefTableDefVal(id, updateEntity);
    }
}
