/*
 * Stores design-form records as MongoDB documents in a collection named after the form code.
 * Saving parses the record's JSON, adds the form's metadata fields, takes the id from
 * FieldOptionFinder.generateId and writes that id back to the entity before inserting. Updating
 * turns every JSON key except _id into a field set on the document with the entity's id. Deleting
 * either drops the whole collection or removes documents by _id. Each overload that takes a
 * DesignForm only reads its code and delegates.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;

import org.bson.Document;
import org.jeecg.common.api.CommonAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.SysUserCacheInfo;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.datafactory.condition.DefValSyncCondition;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.util.FieldOptionFinder;
import org.jeecg.modules.online.desform.mongo.service.IDataMongoCurdService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * The bean is registered only when DefValSyncCondition matches.
 */
@Conditional(DefValSyncCondition.class)
@Service("dataMongoCurdServiceImpl")
public class DataMongoCurdServiceImpl implements IDataMongoCurdService {

    @Autowired
    private MongoTemplate mongoTemplate;
    
	/**
	 * Injected lazily, so the actual CommonAPI bean is resolved on first use rather than at
	 * startup.
	 */
	@Lazy
    @Autowired
	private CommonAPI commonApi;

    @Override
    public boolean save(String desformCode, DesignFormData designFormData) {
        String jsonStr = designFormData.getDesformDataJson();
        // OrderedField keeps keys in the JSON's own order, so the stored document's fields follow
        // the form data's order.
        JSONObject jsonData = JSON.parseObject(jsonStr, Feature.OrderedField);
        jsonData.put("desform_id", designFormData.getDesformId());
        jsonData.put("desform_name", designFormData.getDesformName());
        jsonData.put("desform_version", designFormData.getDesformVersion());
        jsonData.put("online_form_code", designFormData.getOnlineFormCode());
        jsonData.put("online_form_id", designFormData.getOnlineFormDataId());
        jsonData.put("bpm_status", designFormData.getBpmStatus());
        jsonData.put("x_oa_timeout_date", designFormData.getxOaTimeoutDate());
        jsonData.put("x_oa_archive_status", designFormData.getxOaArchiveStatus());
        // These puts overwrite any same-named keys already present in the form JSON.
        jsonData.put("del_flag", DesformConstants.DEFAULT_MODE);

        // The returned id is copied onto the entity so the caller can see the stored record's id.
        String id = FieldOptionFinder.generateId(designFormData, jsonData);
        // 赋值表单保存后的id
        designFormData.setId(id);

        // 新增更新上报部门字段内容
        SysUserCacheInfo userCacheInfo = commonApi.getCacheUser(designFormData.getCreateBy());
        // The org code comes from the record's creator. With no cached user, sys_org_code stays
        // out of the document and the entity's org code is left as it was.
        if (userCacheInfo != null) {
            designFormData.setSysOrgCode(userCacheInfo.getSysOrgCode());
            jsonData.put("sys_org_code", designFormData.getSysOrgCode());
        }
        // The method returns true whenever insert does not throw, so a failed write shows up only
        // as an exception.
        mongoTemplate.insert(jsonData, desformCode);
        return true;
    }

    @Override
    public boolean save(DesignForm designForm, DesignFormData designFormData) {
        String desformCode = designForm.getDesformCode();
        return this.save(desformCode, designFormData);
    }

    @Override
    public int saveBatch(String desformCode, Collection<DesignFormData> dataList) {

        // The org code is resolved once from the current request's token, not from each record's
        // creator, and is then applied to every record in the batch.
        String sysOrgCode;
        HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
        String token = TokenUtils.getTokenByRequest(request);
        String userName = JwtUtil.getUsername(token);
        SysUserCacheInfo userCacheInfo = commonApi.getCacheUser(userName);
        if (userCacheInfo != null) {
            sysOrgCode = userCacheInfo.getSysOrgCode();
        } else {
            sysOrgCode = null;
        }
        JSONArray jsonArray = new JSONArray(dataList.size());
        for (DesignFormData data : dataList) {
            String jsonStr = data.getDesformDataJson();
            JSONObject jsonData = JSON.parseObject(jsonStr, Feature.OrderedField);
            jsonData.put("desform_id", data.getDesformId());
            jsonData.put("desform_name", data.getDesformName());
            jsonData.put("desform_version", data.getDesformVersion());

            jsonData.put("online_form_code", data.getOnlineFormCode());
            jsonData.put("online_form_id", data.getOnlineFormDataId());
            jsonData.put("bpm_status", data.getBpmStatus());
            jsonData.put("x_oa_timeout_date", data.getxOaTimeoutDate());
            jsonData.put("x_oa_archive_status", data.getxOaArchiveStatus());
            jsonData.put("del_flag", DesformConstants.DEFAULT_MODE);
            // Unlike save, the entity's org code is overwritten even with null when no cached user
            // exists, while the document key is added only when a user was found.
            data.setSysOrgCode(sysOrgCode);
            String id = FieldOptionFinder.generateId(data, jsonData);
            data.setId(id);
            if (userCacheInfo != null) {
                jsonData.put("sys_org_code", sysOrgCode);
            }

            jsonArray.add(jsonData);
        }
        // The returned count is the size of the list that insert hands back, one entry per record
        // in dataList.
        return mongoTemplate.insert(jsonArray, desformCode).size();
    }

    @Override
    public int saveBatch(DesignForm designForm, Collection<DesignFormData> designFormData) {
        String desformCode = designForm.getDesformCode();
        return this.saveBatch(desformCode, designFormData);
    }

    @Override
    public boolean update(String desformCode, DesignFormData designFormData) {

        String id = designFormData.getId();
        String jsonStr = designFormData.getDesformDataJson();
        JSONObject jsonData;
        // An empty JSON string starts an empty object. With a null version as well, no key may be
        // added, and then the method returns false without touching the database.
        if (oConvertUtils.isNotEmpty(jsonStr)) {
            jsonData = JSON.parseObject(jsonStr, Feature.OrderedField);
        } else {
            jsonData = new JSONObject();
        }
        if (null != designFormData.getDesformVersion()) {
            jsonData.put("desform_version", designFormData.getDesformVersion());
        }

        FieldOptionFinder.generateId(designFormData, jsonData);

        // The match uses the id read from the entity before generateId runs.
        Query query = Query.query(Criteria.where("_id").is(id));
        Update update = null;
        // Each key becomes its own field set, so nested objects are replaced whole. Keys missing
        // from the JSON keep their stored values, which means fields cannot be cleared here;
        // removeField exists for that.
        for (String key : jsonData.keySet()) {
            if ("_id".equals(key)) {
                // 不修改"_id"
                continue;
            }
            if (update == null) {
                update = Update.update(key, jsonData.get(key));
            } else {
                update.set(key, jsonData.get(key));
            }
        }

        if (update != null) {
            UpdateResult result = mongoTemplate.updateFirst(query, update, desformCode);
            // Modified count ignores documents that matched but already held identical values.
            // Such an update therefore returns false even though the record exists.
            return result.getModifiedCount() > 0;
        } else {
            return false;
        }
    }

    @Override
    public boolean update(DesignForm designForm, DesignFormData designFormData) {
        String desformCode = designForm.getDesformCode();
        return this.update(desformCode, designFormData);
    }

    @Override
    public int updateBatch(String desformCode, Collection<DesignFormData> designFormData) {
        // Records are updated one at a time with a separate database call each, and nothing is
        // rolled back if one fails. The count includes only records whose update returned true.
        int count = 0;
        for (DesignFormData data : designFormData) {
            if (this.update(desformCode, data)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int updateBatch(DesignForm designForm, Collection<DesignFormData> designFormData) {
        String desformCode = designForm.getDesformCode();
        return this.updateBatch(desformCode, designFormData);
    }

    @Override
    public boolean delete(String desformCode) {
        // Drops the entire collection, all records and its indexes included, and reports true
        // without checking the outcome.
        MongoCollection<Document> mc = mongoTemplate.getCollection(desformCode);
        mc.drop();
        return true;
    }

    @Override
    public boolean delete(String desformCode, String dataId) {
        Query query = Query.query(Criteria.where("_id").is(dataId));
        DeleteResult result = mongoTemplate.remove(query, desformCode);
        return result.getDeletedCount() > 0;
    }

    @Override
    public boolean deleteBatch(String desformCode, Collection<String> dataIds) {
        // A single remove with an in-list on _id. It returns true if at least one document was
        // deleted, so an empty id list gives false.
        Query query = Query.query(Criteria.where("_id").in(dataIds));
        DeleteResult result = mongoTemplate.remove(query, desformCode);
        return result.getDeletedCount() > 0;
    }

    @Override
    public boolean removeField(String desformCode, String dataId, String... fieldNames) {
        // With no field names nothing is sent to the database, and the call counts as a success.
        if (fieldNames == null || fieldNames.length == 0) {
            return true;
        }
        Query query = Query.query(Criteria.where("_id").is(dataId));
        Update update = new Update();
        for (String field : fieldNames) {
            // MongoDB does not allow _id to be modified, so it is never unset.
            if ("_id".equals(field)) {
                continue;
            }
            update.unset(field);
        }
        UpdateResult result = mongoTemplate.updateFirst(query, update, desformCode);
        return result.getModifiedCount() > 0;
    }
}
