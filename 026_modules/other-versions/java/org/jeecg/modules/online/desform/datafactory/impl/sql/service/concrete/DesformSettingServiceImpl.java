/*
 * Stores DesformSetting objects as rows of the shared DesignFormMongoTable entity under the table
 * name "design_form_setting", and is registered only when SqlDataFactoryCondition matches. toTable
 * moves the setting's id and desformCode into their own columns and keeps every other field as
 * JSON text. toSetting reverses this. The base class runs all reads and writes and calls these two
 * converters through toEntity and toTable.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.concrete;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.datafactory.condition.SqlDataFactoryCondition;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.base.AbstractDesignFormTableService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.facade.DesformSettingService;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service("desformTableSettingServiceImpl")
@Conditional(SqlDataFactoryCondition.class)
public class DesformSettingServiceImpl extends AbstractDesignFormTableService<DesformSetting> implements DesformSettingService {

    protected DesformSettingServiceImpl() {
        super("design_form_setting");
    }

    /**
     * Passes DesformSetting.class so the base merge can rebuild a setting from the merged JSON.
     * Returns false when no row with this id exists under this table name.
     */
    public boolean updateSettingIncremental(String id, DesformSetting updateSetting) {
        return super.updateEntityIncremental(id, updateSetting, DesformSetting.class);
    }

    protected DesformSetting toSetting(DesignFormMongoTable table) {
        // Values from the columns are applied after parsing, so they replace any id or desformCode
        // left inside the JSON text.
        DesformSetting desformSetting = JSONObject.parseObject(table.getJson()).toJavaObject(DesformSetting.class);
        desformSetting.set_id(table.getId());
        desformSetting.setDesformCode(table.getDesformCode());
        return desformSetting;
    }

    @Override
    protected DesignFormMongoTable toTable(DesformSetting desformSetting) {
        // Serializing and re-parsing gives a separate map of the setting's fields, so keys can be
        // removed without changing the setting passed in.
        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(desformSetting));
        DesignFormMongoTable table = new DesignFormMongoTable();
        table.setId(desformSetting.get_id());
        table.setDesformCode(desformSetting.getDesformCode());
        // Both "id" and "_id" are dropped because the id is stored in its own column. Removing
        // desformCode also means the JSON text never holds a second copy of a column value.
        jsonObject.remove("id");
        jsonObject.remove("_id");
        jsonObject.remove("desformCode");
        table.setJson(jsonObject.toJSONString());
        return table;
    }

    @Override
    protected DesformSetting toEntity(DesignFormMongoTable table) {
        return this.toSetting(table);
    }

    /**
     * Routes the interface's two-argument form to the typed merge, so callers need not pass the
     * class.
     */
    @Override
    public boolean updateEntityIncremental(String id, DesformSetting updateEntity) {
        return this.updateSettingIncremental(id, updateEntity);
    }
}
