/*
 * Keeps list-view definitions as plain JSONObjects in rows tagged "design_form_list_view". Four
 * keys map to columns: "_id" and "id" both map to the row id, "desform_code" to the code column
 * and "seq" to the order number. All other keys travel as JSON text. On read, toJsonObject puts
 * the column values back, so an object survives a round trip through the table.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.concrete;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.condition.SqlDataFactoryCondition;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.base.AbstractDesignFormTableService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.facade.JsonObjectTableService;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service("desformTableSqlViewServiceImpl")
@Conditional(SqlDataFactoryCondition.class)
public class ListViewServiceImpl extends AbstractDesignFormTableService<JSONObject> implements JsonObjectTableService {

    public ListViewServiceImpl() {
        super("design_form_list_view");
    }

    /**
     * Passes JSONObject.class so the base merge returns a JSONObject. Returns false when no row
     * with this id exists under this table name.
     */
    public boolean updateViewIncremental(String id, JSONObject updateView) {
        return super.updateEntityIncremental(id, updateView, JSONObject.class);
    }

    protected JSONObject toJsonObject(DesignFormMongoTable table) {
        JSONObject jsonObject = JSONObject.parseObject(table.getJson());
        jsonObject.put("_id", table.getId());
        // The id is written under both "_id" and "id", so callers can read either key.
        jsonObject.put("id", table.getId());
        jsonObject.put("desform_code", table.getDesformCode());
        jsonObject.put("seq", table.getOrderNum());
        return jsonObject;
    }

    @Override
    protected DesignFormMongoTable toTable(JSONObject updateView) {
        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(updateView));
        DesignFormMongoTable table = new DesignFormMongoTable();
        // "_id" wins, and "id" is used only when "_id" is missing or empty. For example,
        // {"id":"a1"} becomes row id "a1", and the row is then treated as an update rather than an
        // insert.
        table.setId(updateView.getString("_id"));
        if (oConvertUtils.isEmpty(table.getId())) {
            table.setId(updateView.getString("id"));
        }
        table.setDesformCode(updateView.getString("desform_code"));
        // getInteger yields null when "seq" is absent, so the order number is left unset.
        table.setOrderNum(updateView.getInteger("seq"));
        // These keys are removed from the JSON text because toJsonObject rebuilds them from the
        // columns.
        jsonObject.remove("_id");
        jsonObject.remove("id");
        jsonObject.remove("desform_code");
        jsonObject.remove("seq");
        table.setJson(jsonObject.toJSONString());
        return table;
    }

    @Override
    protected JSONObject toEntity(DesignFormMongoTable table) {
        return this.toJsonObject(table);
    }

    @Override
    public boolean updateEntityIncremental(String id, JSONObject updateEntity) {
        return this.updateViewIncremental(id, updateEntity);
    }
}
