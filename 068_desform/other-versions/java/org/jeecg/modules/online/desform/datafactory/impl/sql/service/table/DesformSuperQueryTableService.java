/*
 * Stores SuperQuery beans in the design_form_list_super_query table through
 * AbstractMongoTableService. The bean's code maps to the desform_code column, and id and creator
 * fields travel in their own columns both ways, while the remaining properties are kept as a JSON
 * string. The overrides bind the base class's untyped hooks to toMongoTable and toSuperQuery.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.table;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.datafactory.condition.SqlDataFactoryCondition;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.base.AbstractMongoTableService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.table.DesformSuperQueryService;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Conditional(SqlDataFactoryCondition.class)
@Service("desformTableSuperQueryServiceImpl")
public class DesformSuperQueryTableService extends AbstractMongoTableService implements DesformSuperQueryService {

	public DesformSuperQueryTableService() {
		super("design_form_list_super_query");
	}
	
	public boolean updateSuperQuery(String id, SuperQuery updateEntity) {
		return super.updateEntityIncremental(id, updateEntity, SuperQuery.class);
	}
	
	protected SuperQuery toSuperQuery(DesignFormMongoTable mongoTable) {
		JSONObject jsonObject = JSONObject.parseObject(mongoTable.getJson());
		SuperQuery entity = jsonObject.toJavaObject(SuperQuery.class);
		
		// Column values overwrite whatever the stored JSON held for these properties; update
		// fields are not filled here.
		entity.setId(mongoTable.getId());
		entity.setCode(mongoTable.getDesformCode()); 
		
		entity.setCreateBy(mongoTable.getCreateBy());
		entity.setCreateTime(mongoTable.getCreateTime());
		
		return entity;
	}
	
	protected DesignFormMongoTable toMongoTable(SuperQuery entity) {
		JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(entity));
		DesignFormMongoTable mongoTable = new DesignFormMongoTable();
		
		mongoTable.setId(entity.getId());
		mongoTable.setCreateBy(entity.getCreateBy());
		mongoTable.setCreateTime(entity.getCreateTime());
		mongoTable.setDesformCode(entity.getCode());
		
		// Keys held in columns are stripped so they are not stored twice. updateBy and updateTime
		// are removed too, though no column is set for them here.
		jsonObject.remove("id");
		jsonObject.remove("createBy");
		jsonObject.remove("createTime");
		jsonObject.remove("updateBy");
		jsonObject.remove("updateTime");
		
		// code leaves the JSON because it is already held in the desform code column.
		jsonObject.remove("code");
		
		mongoTable.setJson(jsonObject.toJSONString());
		
		return mongoTable;
	}

	@Override
	protected DesignFormMongoTable toMongoTableFromObject(Object entity) {
		return this.toMongoTable((SuperQuery) entity);
	}

	@Override
	protected Object toEntityObject(DesignFormMongoTable mongoTable) {
		return this.toSuperQuery(mongoTable);
	}
	
	@Override
	public boolean updateEntityIncremental(String id, Object updateEntity) {
		// A non-SuperQuery argument fails the cast with ClassCastException.
		return this.updateSuperQuery(id, (SuperQuery)updateEntity);
	}
}
