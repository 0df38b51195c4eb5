/*
 * Stores list-view configurations, held as JSONObject maps, in the design_form_list_view table via
 * AbstractMongoTableService. toMongoTable lifts id, form code and seq into row columns and keeps
 * the other keys as a JSON string. toListViewJson parses that string and adds the column values
 * back under snake_case keys. The overrides bind the base class's untyped hooks to these
 * conversions.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.table;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.condition.SqlDataFactoryCondition;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.base.AbstractMongoTableService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.table.DesformListViewService;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Conditional(SqlDataFactoryCondition.class)
@Service("desformTableSqlViewServiceImpl")
public class DesformListViewTableService extends AbstractMongoTableService implements DesformListViewService {

	public DesformListViewTableService() {
		super("design_form_list_view");
	}
	
	public boolean updateListView(String id, JSONObject updateEntity) {
		return super.updateEntityIncremental(id, updateEntity, JSONObject.class);
	}

	/**
	 * Column values are put after parsing, so they win over any same-named keys in the stored
	 * JSON, and _id and id both get the row id.
	 */
	protected JSONObject toListViewJson(DesignFormMongoTable mongoTable) {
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
		// Round-tripping through a JSON string yields a separate copy, so the removals below do
		// not alter the caller's entity.
		JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(entity));
		DesignFormMongoTable mongoTable = new DesignFormMongoTable();
		
		mongoTable.setId(entity.getString("_id"));
		// _id is preferred, and id is the fallback when _id is judged empty.
		if(oConvertUtils.isEmpty(mongoTable.getId())) {
			mongoTable.setId(entity.getString("id"));
		}
		mongoTable.setDesformCode(entity.getString("desform_code"));
		mongoTable.setOrderNum(entity.getInteger("seq"));
		
		// Keys held in columns and the audit keys are stripped. For example,
		// {"_id":"7","seq":3,"title":"A"} stores id 7, order 3 and JSON {"title":"A"}.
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
	protected DesignFormMongoTable toMongoTableFromObject(Object entity) {
		return this.toMongoTable((JSONObject) entity);
	}

	@Override
	protected Object toEntityObject(DesignFormMongoTable mongoTable) {
		return this.toListViewJson(mongoTable);
	}
	
	@Override
	public boolean updateEntityIncremental(String id, Object updateEntity) {
		// A non-JSONObject argument fails the cast with ClassCastException.
		return this.updateListView(id, (JSONObject)updateEntity);
	}

}
