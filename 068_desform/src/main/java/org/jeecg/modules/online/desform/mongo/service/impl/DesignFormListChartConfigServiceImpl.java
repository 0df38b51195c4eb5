/*
 * Keeps per-form chart configurations in a MongoDB collection. It uses both a Spring Data
 * repository and direct MongoTemplate queries against the same collection name. Inserted records
 * get a seq one above the highest existing seq for the same form code and type, via nextSeq. They
 * also get an IdWorker id string when none is set, via ensureId. queryList returns the current
 * user's private configs plus all public ones for a form. resetOrder overwrites seq values sent by
 * the client.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormListChartConfigDao;
import org.jeecg.modules.online.desform.mongo.model.DesignFormListChartConfig;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListChartConfigService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("designFormListChartConfigService")
@Slf4j
public class DesignFormListChartConfigServiceImpl implements IDesignFormListChartConfigService {

    @Autowired
    private DesignFormListChartConfigDao designFormListChartConfigDao;

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * MongoTemplate calls, including nextSeq, address the collection by this name, while dao calls
     * rely on the repository's mapping of the entity.
     */
    static final String collectionName = "design_form_list_chart_config";

    /**
     * 自动生成列表图形配置ID
     * @param entity
     */
    private void ensureId(DesignFormListChartConfig entity) {
        // A non-empty existing id is kept, and a null entity is skipped. Only a null or empty id
        // is replaced.
        if (entity != null && oConvertUtils.isEmpty(entity.getId())) {
            String standardID = IdWorker.getIdStr();
            entity.setId(standardID);
        }
    }

    @Override
    public void save(DesignFormListChartConfig designFormListChartConfig) {
        // 查询同一个表单配置下的设置的最大值+1
        Integer seq = nextSeq(designFormListChartConfig.getDesignFormCode(), designFormListChartConfig.getType());
        // Example: if the highest seq for this code and type is 4, the new record gets 5.
        designFormListChartConfig.setSeq(seq);
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String username = sysUser.getUsername();
        designFormListChartConfig.setCreateBy(username);
        designFormListChartConfig.setCreateTime(new Date());
        // The id is generated last, after seq and creator are set, and only if the caller supplied
        // none.
        ensureId(designFormListChartConfig);
        designFormListChartConfigDao.insert(designFormListChartConfig);
    }

    @Override
    public void saveMulti(DesignFormListChartConfig designFormListChartConfig) {
        List<String> multiChart = designFormListChartConfig.getMultiChart();
        // A null or empty chart list saves nothing.
        if(multiChart!=null && multiChart.size()>0){
            // 查询同一个表单配置下的设置的最大值+1
            Integer seq = nextSeq(designFormListChartConfig.getDesignFormCode(), designFormListChartConfig.getType());
            LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            String username = sysUser.getUsername();
            designFormListChartConfig.setCreateBy(username);
            // The same object is inserted on every pass. After the first insert it still carries
            // the previous id, so later passes must reset it before ensureId can produce a fresh
            // one.
            for (int i = 0; i < multiChart.size(); i++) {
                if (i > 0) {
                    // 每个图形单独生成ID
                    designFormListChartConfig.setId(null);
                }
                designFormListChartConfig.setSeq(seq+i);
                designFormListChartConfig.setChartId(multiChart.get(i));
                ensureId(designFormListChartConfig);
                designFormListChartConfigDao.insert(designFormListChartConfig);
            }
        }
    }

    @Override
    public List<DesignFormListChartConfig> queryList(String designFormCode) {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String username = sysUser.getUsername();
        // First branch: private configs for this form created by the current user.
        List<Criteria> criteriaList1 = new ArrayList<>();
        criteriaList1.add(new Criteria("designFormCode").is(designFormCode));
        criteriaList1.add(new Criteria("createBy").is(username));
        criteriaList1.add(new Criteria("type").is("private"));
        Criteria criteria1 = new Criteria().andOperator(criteriaList1);

        // Second branch: public configs for this form, whoever created them.
        List<Criteria> criteriaList2 = new ArrayList<>();
        criteriaList2.add(new Criteria("designFormCode").is(designFormCode));
        criteriaList2.add(new Criteria("type").is("public"));
        Criteria criteria2 = new Criteria().andOperator(criteriaList2);

        List<Criteria> criteriaList = new ArrayList<>();
        criteriaList.add(criteria1);
        criteriaList.add(criteria2);
        
        // The two branches are OR'ed. For user alice, the result is her private configs plus
        // everyone's public ones for the same form code.
        Query query = new Query(new Criteria().orOperator(criteriaList));
        return mongoTemplate.find(query, DesignFormListChartConfig.class, collectionName);
    }

    @Override
    public void updateType(DesignFormListChartConfig designFormListChartConfig) {
        // 接收type参数
        String type = designFormListChartConfig.getType();
        String id = designFormListChartConfig.getId();
        // An unknown id does nothing. Only the type field is changed before the whole record is
        // saved back.
        DesignFormListChartConfig data = designFormListChartConfigDao.findById(id).orElse(null);
        if (data != null) {
            data.setType(type);
            designFormListChartConfigDao.save(data);
        }
    }

    @Override
    public void copy(String id) {
        DesignFormListChartConfig data = designFormListChartConfigDao.findById(id).orElse(null);
        if (data != null) {
            LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            if (sysUser == null) {
                log.error("表单设计器操作高级查询数据，获取用户信息为空!");
                return;
            }
            String username = sysUser.getUsername();
            data.setCreateBy(username);
            data.setCreateTime(new Date());
            // Clearing the id makes ensureId assign a new one, so insert creates a separate
            // document rather than clashing with the source.
            data.setId(null);
            // 获取最大序号
            Integer seq = nextSeq(data.getDesignFormCode(), data.getType());
            data.setSeq(seq);
            ensureId(data);
            designFormListChartConfigDao.insert(data);
        }
    }

    @Override
    public void remove(String id) {
        designFormListChartConfigDao.deleteById(id);
    }

    @Override
    public void resetOrder(JSONObject jsonObject) {
        // The input is expected to look like {"list":[{"id":"...","seq":2}]}. A missing or empty
        // list changes nothing.
        JSONArray array = jsonObject.getJSONArray("list");
        if (array != null && array.size() > 0) {
            Query query=null;
            // One Update object is shared across iterations. Its seq value is overwritten before
            // each updateFirst, and each call matches only the document whose _id equals that
            // entry's id.
            Update update = new Update();
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = array.getJSONObject(i);
                String id = json.getString("id");
                query = Query.query(Criteria.where("_id").is(id));
                update.set("seq", json.getInteger("seq"));
                mongoTemplate.updateFirst(query,update, collectionName);
            }
        }
    }

    @Override
    public List<DesignFormListChartConfig> queryChartListByFormCode(List<String> designFormCodeList) {
        // Unlike queryList, this does not filter by user or type and returns every config for the
        // given form codes.
        Query query = Query.query(Criteria.where("designFormCode").in(designFormCodeList));
        return mongoTemplate.find(query, DesignFormListChartConfig.class, collectionName);
    }

    @Override
    public void batchSave(List<DesignFormListChartConfig> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Ids are filled in before saveAll, so each element is written under its own id. Elements
        // that already carry an id are saved under that existing id.
        list.forEach(this::ensureId);
        designFormListChartConfigDao.saveAll(list);
    }

    /**
     * 获取最大序号
     * @param code
     * @param type
     * @return
     */
    private Integer nextSeq(String code, String type) {
        // Matches documents with the same form code and type, sorted by seq descending, so the
        // first result holds the highest seq.
        Query query = new Query();
        query.addCriteria(Criteria.where("designFormCode").is(code)
                .and("type").is(type));
        // 按照seq进行降序
        Sort sort = Sort.by(new Sort.Order(Sort.Direction.DESC, "seq"));
        query.with(sort);
        List<JSONObject> list = mongoTemplate.find(query, JSONObject.class, collectionName);
        if (list == null || list.size() == 0) {
            // Without any matching document, numbering starts at 1.
            return 1;
        }
        // 最大值序号+1
        Integer seq = list.get(0).getInteger("seq");
        seq = seq + 1;
        return seq;
    }

}
