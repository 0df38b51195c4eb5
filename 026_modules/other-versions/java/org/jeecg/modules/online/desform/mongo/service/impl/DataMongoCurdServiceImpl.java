/*
 * Stores, updates and deletes design-form data records as MongoDB documents, with the form code
 * used as the collection name. Saving parses each record's JSON with its field order kept and
 * stamps form metadata and a zero del_flag onto it. It then asks DesformDataIdGenerator for an id,
 * writes that id back onto the DesignFormData and inserts the document. Updates and deletes
 * address documents by _id and report success from Mongo's modified or deleted counts, so no match
 * yields false. The DesignForm overloads only pass getDesformCode() on, and the bean exists only
 * when MongoDbCondition matches.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.Collection;
import java.util.Set;

import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.datafactory.condition.MongoDbCondition;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.util.DesformDataIdGenerator;
import org.jeecg.modules.online.desform.mongo.service.IDataMongoCurdService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Conditional({MongoDbCondition.class})
@Service("dataMongoCurdServiceImpl")
public class DataMongoCurdServiceImpl implements IDataMongoCurdService {

    @Autowired
    private MongoTemplate mongoTemplate;


    @Override
    public boolean save(String formCode, DesignFormData designFormData) {
        // Feature.OrderedField keeps the form's field order in the stored document; the metadata
        // puts below overwrite any same-named keys already in the form JSON.
        JSONObject jsonObject = JSON.parseObject(designFormData.getDesformDataJson(), Feature.OrderedField);
        jsonObject.put("desform_id", designFormData.getDesformId());
        jsonObject.put("desform_name", designFormData.getDesformName());
        jsonObject.put("online_form_code", designFormData.getOnlineFormCode());
        jsonObject.put("online_form_id", designFormData.getOnlineFormDataId());
        jsonObject.put("bpm_status", designFormData.getBpmStatus());
        jsonObject.put("del_flag", DesformConstants.INDEX_ZERO);
        // The id is generated after the metadata is added, and it is set on the caller's object so
        // the caller learns the stored id.
        designFormData.setId(DesformDataIdGenerator.generate(designFormData, jsonObject));
        mongoTemplate.insert(jsonObject, formCode);
        return true;
    }

    @Override
    public boolean save(DesignForm designForm, DesignFormData designFormData) {
        return save(designForm.getDesformCode(), designFormData);
    }

    @Override
    public int saveBatch(String formCode, Collection<DesignFormData> designFormData) {
        // Builds each document exactly as save() does but sends them all in one insert call; ids
        // are set on every DesignFormData before anything is written.
        JSONArray array = new JSONArray(designFormData.size());
        for (DesignFormData data : designFormData) {
            JSONObject jsonObject = JSON.parseObject(data.getDesformDataJson(), Feature.OrderedField);
            jsonObject.put("desform_id", data.getDesformId());
            jsonObject.put("desform_name", data.getDesformName());
            jsonObject.put("online_form_code", data.getOnlineFormCode());
            jsonObject.put("online_form_id", data.getOnlineFormDataId());
            jsonObject.put("bpm_status", data.getBpmStatus());
            jsonObject.put("del_flag", DesformConstants.INDEX_ZERO);
            String dataId = DesformDataIdGenerator.generate(data, jsonObject);
            data.setId(dataId);
            array.add(jsonObject);
        }
        Collection<?> inserted = mongoTemplate.insert(array, formCode);
        return inserted.size();
    }

    @Override
    public int saveBatch(DesignForm designForm, Collection<DesignFormData> designFormData) {
        return saveBatch(designForm.getDesformCode(), designFormData);
    }

    @Override
    public boolean update(String formCode, DesignFormData designFormData) {
        String dataId = designFormData.getId();
        JSONObject jsonObject = JSON.parseObject(designFormData.getDesformDataJson(), Feature.OrderedField);
        // The generator's return value is not used; the document is matched by the id already on
        // designFormData, and metadata fields are not re-stamped.
        DesformDataIdGenerator.generate(designFormData, jsonObject);

        Query query = Query.query(Criteria.where("_id").is(dataId));
        Update update = null;
        // Each top-level key becomes a $set, so keys absent from the JSON keep their stored
        // values; e.g. {"_id":"a","name":"x"} yields only $set name.
        Set<String> fields = jsonObject.keySet();
        for (String field : fields) {
            if ("_id".equals(field)) {
                // 不允许编辑 _id 主键！
                continue;
            }
            if (update == null) {
                update = Update.update(field, jsonObject.get(field));
            } else {
                update.set(field, jsonObject.get(field));
            }
        }
        // update stays null when the JSON holds no key besides _id, and then nothing is sent.
        // modifiedCount is 0 when no document matches or all values equal the stored ones, giving
        // false.
        if (update != null) {
            UpdateResult result = mongoTemplate.updateFirst(query, update, formCode);
            return result.getModifiedCount() > 0;
        }
        return false;
    }

    @Override
    public boolean update(DesignForm designForm, DesignFormData designFormData) {
        return update(designForm.getDesformCode(), designFormData);
    }

    @Override
    public int updateBatch(String formCode, Collection<DesignFormData> designFormData) {
        int updateCount = 0;
        for (DesignFormData data : designFormData) {
            if (update(formCode, data)) {
                updateCount++;
            }
        }
        return updateCount;
    }

    @Override
    public int updateBatch(DesignForm designForm, Collection<DesignFormData> designFormData) {
        return updateBatch(designForm.getDesformCode(), designFormData);
    }

    @Override
    public boolean delete(String formCode) {
        // Drops the whole collection for the form, removing every data record at once rather than
        // one document.
        MongoCollection collection = mongoTemplate.getCollection(formCode);
        collection.drop();
        return true;
    }

    @Override
    public boolean delete(String formCode, String dataId) {
        Query query = Query.query(Criteria.where("_id").is(dataId));
        DeleteResult result = mongoTemplate.remove(query, formCode);
        return result.getDeletedCount() > 0;
    }

    @Override
    public boolean deleteBatch(String formCode, Collection<String> dataId) {
        // $in on _id; true if at least one id was removed, so a partial match still returns true.
        Query query = Query.query(Criteria.where("_id").in(dataId));
        DeleteResult result = mongoTemplate.remove(query, formCode);
        return result.getDeletedCount() > 0;
    }

    @Override
    public boolean removeField(String formCode, String id, String... field) {
        // No field names means nothing to remove, reported as success without contacting the
        // database.
        if (field == null || field.length == 0) {
            return true;
        }
        Query query = Query.query(Criteria.where("_id").is(id));
        Update update = new Update();
        for (String f : field) {
            if ("_id".equals(f)) {
                // 注意：不允许移除 _id 主键！
                continue;
            }
            update.unset(f);
        }
        // $unset of an absent field does not modify the document, so false comes back when none of
        // the named fields existed or the id matched nothing.
        UpdateResult result = mongoTemplate.updateFirst(query, update, formCode);
        return result.getModifiedCount() > 0;
    }
}
