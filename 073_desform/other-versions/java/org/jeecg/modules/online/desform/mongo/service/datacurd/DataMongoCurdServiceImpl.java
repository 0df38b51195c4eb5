/*
 * Stores design-form records as MongoDB documents, one collection per form code. Each write parses
 * the record's JSON with field order kept, adds metadata keys and base info from
 * DesformHelper.fillSaveInfo, then inserts or updates by _id. The DesignForm overloads only take
 * the form code and delegate.
 */
package org.jeecg.modules.online.desform.mongo.service.datacurd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Collection;

import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.idgen.DesformHelper;
import org.jeecg.modules.online.desform.mongo.service.IDataMongoCurdService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Mongo表单数据的curd操作类
 *
 */
@Service("dataMongoCurdServiceImpl")
public class DataMongoCurdServiceImpl implements IDataMongoCurdService {

    /**
     * Every method passes the form code as the collection name, so each form's records sit in
     * their own collection.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * 保存数据
     *
     * @param desformCode    表单code
     * @param designFormData 表单数据
     * @return 方法执行结果
     */
    @Override
    public boolean save(String desformCode, DesignFormData designFormData) {
        //保持顺序性
        JSONObject jsonObject = JSON.parseObject(designFormData.getDesformDataJson(), Feature.OrderedField);

        //填充
        jsonObject.put("desform_id", designFormData.getDesformId());
        // These keys are put after parsing, so they replace any same-named keys the form JSON
        // already had, and del_flag always starts at the normal constant.
        jsonObject.put("desform_name", designFormData.getDesformName());
        jsonObject.put("online_form_code", designFormData.getOnlineFormCode());
        jsonObject.put("online_form_id", designFormData.getOnlineFormDataId());
        jsonObject.put("bpm_status", designFormData.getBpmStatus());
        jsonObject.put("del_flag", DesformConstants.DEL_FLAG_NORMAL);

        //填充基础信息，得到数据ID
        designFormData.setId(DesformHelper.fillSaveInfo(designFormData, jsonObject));

        //json文档插入
        mongoTemplate.insert(jsonObject, desformCode);

        // The result is always true, so a failed insert is not reported through the return value.
        return true;
    }

    @Override
    public boolean save(DesignForm designForm, DesignFormData designFormData) {
        return save(designForm.getDesformCode(), designFormData);
    }

    /**
     * 批量保存数据
     *
     * @param desformCode 表单code
     * @param dataList    数据集合
     * @return 成功的数量
     */
    @Override
    public int saveBatch(String desformCode, Collection<DesignFormData> dataList) {

        //准备批量数据
        JSONArray jsonDataArray = new JSONArray(dataList.size());

        //遍历处理
        for (DesignFormData data : dataList) {
            //转为json
            JSONObject jsonObject = JSON.parseObject(data.getDesformDataJson(), Feature.OrderedField);
            //填充
            jsonObject.put("desform_id", data.getDesformId());
            // Same metadata filling as the single save, done for every record before any write
            // happens; each record's id is copied back as it is filled.
            jsonObject.put("desform_name", data.getDesformName());
            jsonObject.put("online_form_code", data.getOnlineFormCode());
            jsonObject.put("online_form_id", data.getOnlineFormDataId());
            jsonObject.put("bpm_status", data.getBpmStatus());
            jsonObject.put("del_flag", DesformConstants.DEL_FLAG_NORMAL);
            //填充基础信息，得到数据ID
            data.setId(DesformHelper.fillSaveInfo(data, jsonObject));

            //追加到一起
            jsonDataArray.add(jsonObject);
        }

        // All documents go to the database in one insert call, and the count is the size of the
        // collection that mongoTemplate returns.
        return mongoTemplate.insert(jsonDataArray, desformCode).size();
    }

    @Override
    public int saveBatch(DesignForm designForm, Collection<DesignFormData> dataList) {
        return saveBatch(designForm.getDesformCode(), dataList);
    }

    /**
     * 更新数据
     *
     * @param desformCode    表单code
     * @param designFormData 数据
     * @return true：更新成功
     */
    @Override
    public boolean update(String desformCode, DesignFormData designFormData) {
        //获取id
        String dataId = designFormData.getId();

        //json数据字符串转json对象
        JSONObject jsonObject = JSON.parseObject(designFormData.getDesformDataJson(), Feature.OrderedField);

        //填充基础信息
        DesformHelper.fillSaveInfo(designFormData, jsonObject);

        //得到query对象
        Query query = Query.query(Criteria.where("_id").is(dataId));

        //准备更新对象
        Update update = null;

        //除_id外的字段都加入更新
        for (String jsonDataKey : jsonObject.keySet()) {
            // _id is only used to find the document and is left out of the $set.
            if ("_id".equals(jsonDataKey)) {
                continue;
            }
            // The first key creates the Update and later keys are added to it, so
            // {"_id":"a","x":1,"y":2} yields $set {x:1, y:2}; update stays null when no key other
            // than _id is present.
            if(update == null){
                update =Update.update(jsonDataKey, jsonObject.get(jsonDataKey));
            }else{
                update.set(jsonDataKey, jsonObject.get(jsonDataKey));
            }
        }


        // Only the listed keys are set, so stored fields missing from the new JSON keep their old
        // values; modifiedCount counts documents actually changed, so writing identical values or
        // matching no id returns false.
        if (update != null) {
            // 执行更新操作
            return mongoTemplate.updateFirst(query, update, desformCode).getModifiedCount() > 0;
        }

        return false;
    }

    //修改数据
    @Override
    public boolean update(DesignForm designForm, DesignFormData designFormData) {
        return update(designForm.getDesformCode(), designFormData);
    }

    /**
     * 批量更新
     *
     * @param designFormData 表单数据集合
     * @return 成功的数量
     */
    @Override
    public int updateBatch(String desformCode, Collection<DesignFormData> designFormData) {
        // Each record gets its own updateFirst call, so earlier updates stay applied when a later
        // one returns false, and only true results are counted.
        int success = 0;
        for (DesignFormData data : designFormData) {
            if (update(desformCode, data)) {
                success++;
            }
        }
        return success;
    }

    @Override
    public int updateBatch(DesignForm designForm, Collection<DesignFormData> designFormData) {
        return updateBatch(designForm.getDesformCode(), designFormData);
    }

    /**
     * 删除表
     *
     * @param desformCode 表单code
     * @return 删除结果
     */
    @Override
    public boolean delete(String desformCode) {
        // Drops the whole collection, removing every record of this form rather than one document;
        // the result is always true.
        mongoTemplate.getCollection(desformCode).drop();
        return true;
    }

    /**
     * 根据id删除数据
     *
     * @param desformCode desformCode
     * @param dataId      数据id
     * @return true：删除成功
     */
    @Override
    public boolean delete(String desformCode, String dataId) {
        Query query = Query.query(Criteria.where("_id").is(dataId));
        return mongoTemplate.remove(query, desformCode).getDeletedCount() > 0;
    }

    /**
     * 删除多行数据
     *
     * @param desformCode desformCode
     * @param dataIds     数据id集合
     * @return true：删除成功
     */
    @Override
    public boolean deleteBatch(String desformCode, Collection<String> dataIds) {
        // $in matches any listed id, so the result is true once at least one document is removed,
        // even if other ids were not found.
        Query query = Query.query(Criteria.where("_id").in(dataIds));
        return mongoTemplate.remove(query, desformCode).getDeletedCount() > 0;
    }

    @Override
    public boolean removeField(String desformCode, String dataId, String... removeFields) {
        // Nothing to remove counts as success and skips the database call.
        if (removeFields == null || removeFields.length == 0) {
            return true;
        }

        // 构建查询条件，根据dataId查找要删除字段的那条数据
        Query query = Query.query(Criteria.where("_id").is(dataId));

        Update update = new Update();
        for (String oneField : removeFields) {
            // _id is never unset, so a request naming it still removes only the other fields.
            if ("_id".equals(oneField)) {
                continue;
            }
            // Each field gets a $unset; the result is false when the id matches nothing or the
            // document had none of the fields, since modifiedCount is then zero.
            update.unset(oneField);
        }

        // 执行删除字段操作
        return mongoTemplate.updateFirst(query, update, desformCode).getModifiedCount() > 0;
    }
}
