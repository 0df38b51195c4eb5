/*
 * Stores DesformSetting beans in the design_form_setting table through AbstractMongoTableService.
 * toMongoTable serializes the bean, moves the id and form code into row columns and keeps the rest
 * as JSON. toSettingEntity rebuilds the bean from that JSON and sets id, form code and audit
 * fields from the row. The overrides bind the base class's untyped hooks to these typed
 * conversions.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.table;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.datafactory.condition.SqlDataFactoryCondition;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.base.AbstractMongoTableService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.table.DesformSettingService;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Conditional(SqlDataFactoryCondition.class)
@Service("desformTableSettingServiceImpl")
public class DesformSettingTableService extends AbstractMongoTableService implements DesformSettingService {
	
	protected DesformSettingTableService() {
		super("design_form_setting");
	}

	public boolean updateSettingEntity(String id, DesformSetting updateEntity) {
		return super.updateEntityIncremental(id, updateEntity, DesformSetting.class);
	}
	
	/**
	 * Bean fields come from the stored JSON first, and then the column values are set over them.
	 */
	protected DesformSetting toSettingEntity(DesignFormMongoTable mongoTable) {
		JSONObject jsonObject = JSONObject.parseObject(mongoTable.getJson());
		DesformSetting entity = jsonObject.toJavaObject(DesformSetting.class);
		
		entity.set_id(mongoTable.getId());
		entity.setDesformCode(mongoTable.getDesformCode());
		
		entity.setCreateBy(mongoTable.getCreateBy());
		entity.setCreateTime(mongoTable.getCreateTime());
		entity.setUpdateBy(mongoTable.getUpdateBy());
		entity.setUpdateTime(mongoTable.getUpdateTime());
		
		return entity;
	}
	
	protected DesignFormMongoTable toMongoTable(DesformSetting entity) {
		// The bean is serialized to fresh JSON so its property names become keys, which is why the
		// removals below use camelCase names.
		JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(entity));
		DesignFormMongoTable mongoTable = new DesignFormMongoTable();
		
		// Only id and form code are copied to columns here; the audit keys are removed from the
		// JSON and not set on the row.
		mongoTable.setId(entity.get_id());
		mongoTable.setDesformCode(entity.getDesformCode());
		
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

	@Override
	protected DesignFormMongoTable toMongoTableFromObject(Object entity) {
		return this.toMongoTable((DesformSetting) entity);
	}

	@Override
	protected Object toEntityObject(DesignFormMongoTable mongoTable) {
		return this.toSettingEntity(mongoTable);
	}
	
	/**
	 * 部分更新放入修改，没有任何逻辑
	 */
	@Override
	public boolean updateEntityIncremental(String id, Object updateEntity) {
		return this.updateSettingEntity(id, (DesformSetting)updateEntity);
	}

}
