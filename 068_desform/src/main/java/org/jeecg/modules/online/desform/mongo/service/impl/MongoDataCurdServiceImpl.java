/*
 * Stores, changes and removes design-form records in MongoDB, using the form code as the
 * collection name. Both insert paths parse each record's form JSON, write the entity's metadata
 * keys over it, set del_flag, and let DesformMongoUtils.setStandardField produce the id, which is
 * copied back onto the entity. Updates turn every JSON key except _id into a set on the document
 * with that _id. Each overload that takes a DesignForm only reads its form code and delegates to
 * the String-based method.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import javax.servlet.http.HttpServletRequest;

import java.util.Collection;

import org.jeecg.common.api.CommonAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.SysUserCacheInfo;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.datafactory.source.MongoDataFactory;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.util.DesformMongoUtils;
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
 * The bean exists only when the MongoDataFactory condition matches.
 */
@Conditional(MongoDataFactory.class)
@Service("dataMongoCurdServiceImpl")
public class MongoDataCurdServiceImpl implements IDataMongoCurdService {

    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * Spring injects a lazy proxy here, so the CommonAPI bean is resolved on first use rather than
     * when this service is built.
     */
    @Lazy
    @Autowired
    private CommonAPI commonApi;

    @Override
    public boolean save(String desformCode, DesignFormData designFormData) {

        // 1、获取json数据，转换为 JSONOjbect
        String jsonStr = designFormData.getDesformDataJson();
        // OrderedField keeps the JSON keys in their original order in the stored document.
        JSONObject jsonData = JSON.parseObject(jsonStr, Feature.OrderedField);
        // 2、放入表单属性信息
        jsonData.put("desform_id", designFormData.getDesformId());
        jsonData.put("desform_name", designFormData.getDesformName());
        jsonData.put("desform_version", designFormData.getDesformVersion());
        jsonData.put("online_form_code", designFormData.getOnlineFormCode());
        jsonData.put("online_form_id", designFormData.getOnlineFormDataId());
        jsonData.put("bpm_status", designFormData.getBpmStatus());
        jsonData.put("x_oa_timeout_date", designFormData.getxOaTimeoutDate());
        jsonData.put("x_oa_archive_status", designFormData.getxOaArchiveStatus());
        // Keys set from the entity overwrite same-named keys in the form JSON. A new record always
        // starts with del_flag DEFAULT_MODE.
        jsonData.put("del_flag", DesformConstants.DEFAULT_MODE);
        // 3、设置唯一ID
        String id = DesformMongoUtils.setStandardField(designFormData, jsonData);
        // The id is copied back so the caller's entity carries the id of the inserted document.
        designFormData.setId(id);

        // 设置机构编码
        SysUserCacheInfo userCacheInfo = commonApi.getCacheUser(designFormData.getCreateBy());
        // With no cached user for the creator, no sys_org_code key is added and the entity's org
        // code is left as it was.
        if (userCacheInfo != null) {
            designFormData.setSysOrgCode(userCacheInfo.getSysOrgCode());
            jsonData.put("sys_org_code", designFormData.getSysOrgCode());
        }

        // 4、保存到MongoDB
        mongoTemplate.insert(jsonData, desformCode);
        // Returns true whenever the insert call returns; a failed insert surfaces as an exception
        // from MongoTemplate instead.
        return true;
    }

    @Override
    public boolean save(DesignForm designForm, DesignFormData designFormData) {
        String desformCode = designForm.getDesformCode();
        return save(desformCode, designFormData);
    }

    @Override
    public int saveBatch(String desformCode, Collection<DesignFormData> dataList) {

        // 批量插入获取当前的用户机构编码
        HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
        // In batch inserts, the org code comes from the user in the current request's token, not
        // from each record's createBy as in save.
        String token = TokenUtils.getTokenByRequest(request);
        String userName = JwtUtil.getUsername(token);
        SysUserCacheInfo userCacheInfo = commonApi.getCacheUser(userName);
        // Stays null when no cached user is found, and that null is then set on every record in
        // the batch.
        String sysOrgCode = null;
        if (userCacheInfo != null) {
            sysOrgCode = userCacheInfo.getSysOrgCode();
        }

        // The array is presized to the batch size because it holds exactly one document per
        // record.
        JSONArray jsonArray = new JSONArray(dataList.size());
        for (DesignFormData data : dataList) {
            // 1、获取json数据，转换为 JSONOjbect
            String jsonStr = data.getDesformDataJson();
            JSONObject jsonData = JSON.parseObject(jsonStr, Feature.OrderedField);
            // 2、放入表单属性信息
            jsonData.put("desform_id", data.getDesformId());
            jsonData.put("desform_name", data.getDesformName());
            jsonData.put("desform_version", data.getDesformVersion());
            jsonData.put("online_form_code", data.getOnlineFormCode());
            jsonData.put("online_form_id", data.getOnlineFormDataId());
            jsonData.put("bpm_status", data.getBpmStatus());
            jsonData.put("x_oa_timeout_date", data.getxOaTimeoutDate());
            jsonData.put("x_oa_archive_status", data.getxOaArchiveStatus());
            // 3、状态
            jsonData.put("del_flag", DesformConstants.DEFAULT_MODE);
            // 4、设置机构编码
            data.setSysOrgCode(sysOrgCode);
            // 5、设置唯一ID
            String id = DesformMongoUtils.setStandardField(data, jsonData);
            // Each record gets its own generated id back, in the same order as the input
            // collection.
            data.setId(id);
            // All documents go to MongoDB in one insert call, and the result is the number of
            // documents that call returns.
            jsonArray.add(jsonData);
        }
        // 6、保存到MongoDB
        return mongoTemplate.insert(jsonArray, desformCode).size();
    }

    @Override
    public int saveBatch(DesignForm designForm, Collection<DesignFormData> designFormData) {
        String desformCode = designForm.getDesformCode();
        return saveBatch(desformCode, designFormData);
    }

    @Override
    public boolean update(String desformCode, DesignFormData designFormData) {
        String id = designFormData.getId();
        String jsonStr = designFormData.getDesformDataJson();
        JSONObject jsonData;
        // A null or empty JSON string becomes an empty object, so only the keys added by
        // setStandardField can reach the update.
        if (oConvertUtils.isNotEmpty(jsonStr)) {
            jsonData = JSON.parseObject(jsonStr, Feature.OrderedField);
        } else {
            jsonData = new JSONObject();
        }
        // 设置唯一ID
        DesformMongoUtils.setStandardField(designFormData, jsonData);
        // 查询条件(_id)
        Query query = Query.query(Criteria.where("_id").is(id));
        // The Update stays null until a key other than _id is seen, which lets the method tell
        // when there is nothing to write.
        Update update = null;
        for (String key : jsonData.keySet()) {
            // _id is skipped because it is the match key, and MongoDB does not allow changing it.
            if ("_id".equals(key)) {
                continue;
            }
            if (update == null) {
                // Each key becomes a separate set, so fields missing from the JSON stay untouched.
                // For example, {"name":"a","age":3} sets only name and age.
                update = Update.update(key, jsonData.get(key));
            } else {
                update.set(key, jsonData.get(key));
            }
        }
        // If the JSON had only _id, nothing is sent and false is returned.
        if (update != null) {
            // 更新到MongoDB
            UpdateResult result = mongoTemplate.updateFirst(query, update, desformCode);
            // The modified count is 0 when no document has this id or the values were already
            // equal, so false does not always mean the record is missing.
            return result.getModifiedCount() > 0;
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
        // Sends one updateFirst per record and counts only those whose update changed a document.
        int count = 0;
        for (DesignFormData data : designFormData) {
            if (update(desformCode, data)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int updateBatch(DesignForm designForm, Collection<DesignFormData> designFormData) {
        String desformCode = designForm.getDesformCode();
        return updateBatch(desformCode, designFormData);
    }


    @Override
    public boolean delete(String desformCode) {
        // Drops the whole collection for the form code, which removes every record of that form.
        mongoTemplate.getCollection(desformCode).drop();
        return true;
    }

    @Override
    public boolean delete(String desformCode, String dataId) {
        // Removes at most the one document whose _id matches, and returns false when none was
        // found.
        Query query = Query.query(Criteria.where("_id").is(dataId));
        DeleteResult result = mongoTemplate.remove(query, desformCode);
        return result.getDeletedCount() > 0;
    }

    @Override
    public boolean deleteBatch(String desformCode, Collection<String> dataIds) {
        // Returns true as soon as at least one id was deleted, so a partial deletion also returns
        // true.
        Query query = Query.query(Criteria.where("_id").in(dataIds));
        DeleteResult result = mongoTemplate.remove(query, desformCode);
        return result.getDeletedCount() > 0;
    }

    @Override
    public boolean removeField(String desformCode, String dataId, String... fieldNames) {

        // With no field names given, it returns true without contacting MongoDB.
        if (fieldNames == null || fieldNames.length == 0) {
            return true;
        }
        Query query = Query.query(Criteria.where("_id").is(dataId));
        Update update = new Update();
        for (String field : fieldNames) {
            // _id is skipped so the document's key is never removed.
            if ("_id".equals(field)) {
                continue;
            }
            update.unset(field);
        }

        // 更新到MongoDB
        UpdateResult result = mongoTemplate.updateFirst(query, update, desformCode);
        // Returns false when no document has this id or none of the named fields existed on it.
        return result.getModifiedCount() > 0;
    }
}
