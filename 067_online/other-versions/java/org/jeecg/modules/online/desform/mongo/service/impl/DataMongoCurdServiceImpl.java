/*
 * Writes, updates and deletes form data documents in MongoDB, using the form code as the
 * collection name. Inserts parse each record's JSON with field order kept and add desform_id,
 * desform_name, the online form code and id, bpm_status and the existence del_flag. The result
 * goes through DesformMongoUtils.setStandardField, and the id that call returns is written back
 * onto the DesignFormData before the insert. The DesignForm overloads only take the form code and
 * delegate. Updates match on _id and set each field, and batch updates loop over the single
 * update.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.Collection;

import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.service.IDataMongoCurdService;
import org.jeecg.modules.online.desform.mongo.util.DesformMongoUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * @Description: mongodb数据crud实现类
 */
@Service("dataMongoCurdServiceImpl")
public class DataMongoCurdServiceImpl implements IDataMongoCurdService {

	/**
	 * Every method here runs its operation on the collection named by the desformCode argument.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * 保存/新增数据
	 * 注意：
	 * 1.将设计表单部分数据作为该数据的附属，混入到同一条mongo数据中
	 * 2.设置新增的desformDataId，从数据id记录到designFormData对象中去
	 * 3.设置del_flag字段为DesformConstant.DATA_EXIST
	 */
	@Override
	public boolean save(String desformCode, DesignFormData designFormData) {
		//按照有序的规则进行解析，若不按照顺序，将可能出现看起来来乱序问题
		String jsonStr = designFormData.getDesformDataJson();
		JSONObject jsonData = JSON.parseObject(jsonStr, Feature.OrderedField);
		jsonData.put("desform_id", designFormData.getDesformId());
		jsonData.put("desform_name", designFormData.getDesformName());
		jsonData.put("online_form_code", designFormData.getOnlineFormCode());
		jsonData.put("online_form_id", designFormData.getOnlineFormDataId());
		jsonData.put("bpm_status", designFormData.getBpmStatus());
		jsonData.put("del_flag", DesformConstant.DATA_EXIST);

		//插入数据
		String id = DesformMongoUtils.setStandardField(designFormData, jsonData);
		// After this the caller's object carries the same id as the stored document, so later
		// update or delete calls by id can use it.
		designFormData.setId(id);
		// Insert does not overwrite: a document whose _id already exists in the collection makes
		// the call fail.
		mongoTemplate.insert(jsonData, desformCode);
		return true;
	}

	@Override
	public boolean save(DesignForm designForm, DesignFormData designFormData) {
		String desformCode = designForm.getDesformCode();
		return save(desformCode, designFormData);
	}

	@Override
	public int saveBatch(String desformCode, Collection<DesignFormData> dataList) {
		// Sized to the input count; an empty collection produces an empty array and inserts
		// nothing.
		JSONArray jsonArray = new JSONArray(dataList.size());

		//进行批处理前数据字段补全
		for(DesignFormData data : dataList){
			String jsonStr = data.getDesformDataJson();
			JSONObject jsonData = JSON.parseObject(jsonStr, Feature.OrderedField);
			jsonData.put("desform_id", data.getDesformId());
			jsonData.put("desform_name", data.getDesformName());
			jsonData.put("online_form_code", data.getOnlineFormCode());
			jsonData.put("online_form_id", data.getOnlineFormDataId());
			jsonData.put("bpm_status", data.getBpmStatus());
			jsonData.put("del_flag", DesformConstant.DATA_EXIST);

			//插入数据
			String id = DesformMongoUtils.setStandardField(data, jsonData);
			data.setId(id);

			jsonArray.add(jsonData);
		}

		//批处理插入数据
		return mongoTemplate.insert(jsonArray, desformCode).size();
	}

	@Override
	public int saveBatch(DesignForm designForm, Collection<DesignFormData> designFormData) {
		String desformCode = designForm.getDesformCode();
		return saveBatch(desformCode, designFormData);
	}

	/**
	 * 更新Mongo数据
	 * 注意：
	 * 需去除_id字段，否则因与updateFirst函数执行后提示：Performing an update on the path '_id' would modify the immutable field '_id'
	 */
	@Override
	public boolean update(String desformCode, DesignFormData designFormData) {
		String id = designFormData.getId();
		//按照有序的规则进行解析，若不按照顺序，将可能出现看起来来乱序问题
		String jsonStr = designFormData.getDesformDataJson();
		JSONObject jsonData = JSON.parseObject(jsonStr, Feature.OrderedField);
		// The returned id is ignored here; the match uses designFormData.getId(), so the id must
		// already be set.
		DesformMongoUtils.setStandardField(designFormData, jsonData);
		Query query = Query.query(Criteria.where("_id").is(id));
		Update update = null;
		// The first key other than _id creates the Update and later keys add set entries; e.g.
		// {"_id":"a","name":"x","age":3} sets only name and age.
		for(String key : jsonData.keySet()){
			if ("_id".equals(key)) continue;
			if(update == null){
				update = Update.update(key, jsonData.get(key));
			}else{
				update.set(key, jsonData.get(key));
			}
		}
		//若存在值进行更新，若无法无需进行更新
		if(update != null){
			UpdateResult result = mongoTemplate.updateFirst(query, update, desformCode);
			// MongoDB counts a document as modified only when a value actually changes, so
			// resubmitting identical data returns false even though the _id matched.
			return result.getModifiedCount()>0;
		}
		return false;
	}

	@Override
	public boolean update(DesignForm designForm, DesignFormData designFormData) {
		String desformCode = designForm.getDesformCode();
		return update(desformCode, designFormData);
	}

	@Override
	public int updateBatch(String desformCode, Collection<DesignFormData> designFormData) {
		//批处理更新数据-逐条更新
		int count = 0;
		for(DesignFormData data : designFormData){
			// Each record is a separate round trip, and the count includes only records whose
			// update changed something.
			if(update(desformCode, data)) count++;
		}
		return count;
	}

	@Override
	public int updateBatch(DesignForm designForm, Collection<DesignFormData> designFormData) {
		String desformCode = designForm.getDesformCode();
		return updateBatch(desformCode, designFormData);
	}

	/**
	 * 删除集合
	 */
	@Override
	public boolean delete(String desformCode) {
		// Drops the whole collection for the form, every document with it, and reports true in
		// every case.
		mongoTemplate.getCollection(desformCode).drop();
		return true;
	}

	/**
	 * 删除Mongo数据
	 */
	@Override
	public boolean delete(String desformCode, String dataId) {
		Query query = Query.query(Criteria.where("_id").is(dataId));
		DeleteResult result = mongoTemplate.remove(query, desformCode);
		// False when no document has that _id.
		return result.getDeletedCount() > 0;
	}

	/**
	 * 批量删除集合数据
	 */
	@Override
	public boolean deleteBatch(String desformCode, Collection<String> dataIds) {
		// One $in remove covers all ids; the result is true if at least one was deleted, even if
		// others were not found.
		Query query = Query.query(Criteria.where("_id").in(dataIds));
		DeleteResult result = mongoTemplate.remove(query, desformCode);
		return result.getDeletedCount() > 0;
	}

	/**
	 * 删除单个字段
	 * 注意：需去除_id字段，否则因与updateFirst函数执行后提示：Performing an update on the path '_id' would modify the immutable field '_id'
	 */
	@Override
	public boolean removeField(String desformCode, String dataId, String... fieldNames) {
		// A null or empty field list skips the database call and counts as success.
		if(fieldNames != null && fieldNames.length != 0){
			Query query = Query.query(Criteria.where("_id").is(dataId));
			Update update = new Update();
			for(String field : fieldNames){
				// _id cannot be unset, so it is left out of the update.
				if("_id".equals(field)) continue;
				update.unset(field);
			}
			UpdateResult result = mongoTemplate.updateFirst(query, update, desformCode);
			return result.getModifiedCount() > 0;
		}
		return true;
	}

}
