/*
 * Stores form settings as rows of the SETTING table through the generic table base service. On
 * read, the JSON text becomes a DesformSetting, and the id, form code and create/update audit
 * fields are then filled from the row's columns. On write, the id and form code are copied into
 * columns, and the id keys, form code and audit keys are stripped from the JSON text. toEntity and
 * updateEntityIncremental send the base class's hooks to these converters.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.tables;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.table.SqlTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.api.DesformSettingService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.data.DesignFormMongoTableServiceBase;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 表单相关设置表 服务实现类
 * </p>
 */
@Conditional(SqlDataFactory.class)
@Service("desformTableSettingServiceImpl")
public class SettingMongoService extends DesignFormMongoTableServiceBase<DesformSetting> implements DesformSettingService {

    /**
     * Selects the SETTING table for every base-class operation this service makes.
     */
    protected SettingMongoService() {
        super(SqlTable.SETTING);
    }

    public boolean updateSetting(String id, DesformSetting updateEntity) {
        return super.updateEntityIncremental(id, updateEntity, DesformSetting.class);
    }

    protected DesformSetting toSetting(DesignFormMongoTable mongoTable) {
        JSONObject jsonObject = JSONObject.parseObject(mongoTable.getJson());
        DesformSetting entity = jsonObject.toJavaObject(DesformSetting.class);
        // This entity carries its identifier in the _id field, not in id.
        entity.set_id(mongoTable.getId());
        entity.setDesformCode(mongoTable.getDesformCode());
        entity.setCreateBy(mongoTable.getCreateBy());
        entity.setCreateTime(mongoTable.getCreateTime());
        entity.setUpdateBy(mongoTable.getUpdateBy());
        entity.setUpdateTime(mongoTable.getUpdateTime());
        return entity;
    }

    /**
     * The JSON copy is built from a serialized snapshot, so removing keys does not change the
     * entity.
     */
    protected DesignFormMongoTable toMongoTable(DesformSetting entity) {
        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(entity));
        DesignFormMongoTable mongoTable = new DesignFormMongoTable();
        mongoTable.setId(entity.get_id());
        mongoTable.setDesformCode(entity.getDesformCode());

        // Both "id" and "_id" are dropped, so neither spelling ends up duplicated in the JSON
        // text.
        jsonObject.remove("id");
        jsonObject.remove("_id");
        jsonObject.remove("desformCode");
        jsonObject.remove("createBy");
        jsonObject.remove("createTime");
        jsonObject.remove("updateBy");
        jsonObject.remove("updateTime");
        mongoTable.setJson(jsonObject.toJSONString());
        return mongoTable;
    }

    /**
     * Base-class reads go through toSetting, so every loaded setting gets its column values.
     */
    @Override
    protected DesformSetting toEntity(DesignFormMongoTable mongoTable) {
        return this.toSetting(mongoTable);
    }

    @Override
    public boolean updateEntityIncremental(String id, DesformSetting updateEntity) {
        return this.updateSetting(id, updateEntity);
    }
}
