/*
 * Manages chart configuration entries attached to a design form's list, stored in the
 * design_form_list_chart_config Mongo collection. Inserts, saves and id lookups go through
 * DesignFormListChartConfigDao, while filtered reads and seq updates use MongoTemplate against the
 * collection name. Each entry carries a form code, a type, a creator and a seq. New or copied
 * entries get a UUID and the next seq within the same form code and type, taken from nextSeq.
 * queryList recognises the types "private" and "public" and returns the current user's private
 * entries plus every public entry for a form.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.UUIDGenerator;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormListChartConfigDao;
import org.jeecg.modules.online.desform.mongo.model.DesignFormListChartConfig;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListChartConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service("designFormListChartConfigService")
public class DesignFormListChartConfigServiceImpl implements IDesignFormListChartConfigService {

    private static final Logger logger = LoggerFactory.getLogger(DesignFormListChartConfigServiceImpl.class);

    @Autowired
    private DesignFormListChartConfigDao designFormListChartConfigDao;

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Collection used by every MongoTemplate call in this class.
     */
    static final String collectionName = "design_form_list_chart_config";


    @Override
    public void save(DesignFormListChartConfig designFormListChartConfig) {
        // Seq is computed before insert from existing entries of the same form and type; the
        // current Shiro subject's principal supplies createBy.
        Integer sortVal = nextSeq(designFormListChartConfig.getDesignFormCode(), designFormListChartConfig.getType());
        designFormListChartConfig.setSeq(sortVal);
        designFormListChartConfig.setId(UUIDGenerator.generate());
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        designFormListChartConfig.setCreateBy(loginUser.getUsername());
        designFormListChartConfigDao.insert(designFormListChartConfig);
    }

    @Override
    public void saveMulti(DesignFormListChartConfig designFormListChartConfig) {
        List<String> multiChartId = designFormListChartConfig.getMultiChart();
        // A null or empty chart list inserts nothing and skips the seq query.
        if (multiChartId == null || multiChartId.size() <= 0) {
            return;
        }
        Integer sortVal = nextSeq(designFormListChartConfig.getDesignFormCode(), designFormListChartConfig.getType());
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        designFormListChartConfig.setCreateBy(loginUser.getUsername());
        // The same object is mutated and inserted once per chart id with a fresh UUID each time,
        // so every chart becomes its own document. Seqs run on from one nextSeq call, e.g. next
        // seq 4 with three charts gives 4, 5 and 6.
        for (int i = 0; i < multiChartId.size(); i++) {
            designFormListChartConfig.setSeq(sortVal + i);
            designFormListChartConfig.setChartId(multiChartId.get(i));
            designFormListChartConfig.setId(UUIDGenerator.generate());
            designFormListChartConfigDao.insert(designFormListChartConfig);
        }
    }

    @Override
    public List<DesignFormListChartConfig> queryList(String designFormCode) {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String username = loginUser.getUsername();
        List<Criteria> privateCriteriaList = new ArrayList<>();
        privateCriteriaList.add(new Criteria("designFormCode").is(designFormCode));
        privateCriteriaList.add(new Criteria("createBy").is(username));
        privateCriteriaList.add(new Criteria("type").is("private"));
        Criteria privateCriteria = new Criteria().andOperator(privateCriteriaList);

        List<Criteria> publicCriteriaList = new ArrayList<>();
        publicCriteriaList.add(new Criteria("designFormCode").is(designFormCode));
        publicCriteriaList.add(new Criteria("type").is("public"));
        Criteria publicCriteria = new Criteria().andOperator(publicCriteriaList);

        List<Criteria> allCriteriaList = new ArrayList<>();
        allCriteriaList.add(privateCriteria);
        allCriteriaList.add(publicCriteria);
        // Matches (this form AND createBy is the current user AND type private) OR (this form AND
        // type public), so other users' private entries are never returned.
        Query query = new Query(new Criteria().orOperator(allCriteriaList));
        List<DesignFormListChartConfig> list = mongoTemplate.find(query, DesignFormListChartConfig.class, collectionName);
        return list;
    }

    @Override
    public void updateType(DesignFormListChartConfig designFormListChartConfig) {
        String type = designFormListChartConfig.getType();
        String id = designFormListChartConfig.getId();
        // An unknown id is ignored silently; only type is taken from the argument, and the other
        // fields keep their stored values.
        DesignFormListChartConfig currentConfig = designFormListChartConfigDao.findById(id).orElse(null);
        if (currentConfig != null) {
            currentConfig.setType(type);
            designFormListChartConfigDao.save(currentConfig);
        }
    }

    @Override
    public void copy(String id) {
        // The loaded entry gets a new UUID before insert, so a new document is written and the
        // source entry stays as it was; seq follows the last entry of the source's form and type.
        DesignFormListChartConfig config = designFormListChartConfigDao.findById(id).orElse(null);
        if (config != null) {
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            if (loginUser == null) {
                logger.error("表单设计器操作高级查询数据，获取用户信息为空!");
                return;
            }
            config.setCreateBy(loginUser.getUsername());
            config.setCreateTime(new Date());
            config.setId(UUIDGenerator.generate());
            config.setSeq(nextSeq(config.getDesignFormCode(), config.getType()));
            designFormListChartConfigDao.insert(config);
        }
    }

    @Override
    public void remove(String id) {
        designFormListChartConfigDao.deleteById(id);
    }

    @Override
    public void resetOrder(JSONObject jsonObject) {
        // Expects {"list":[{"id":...,"seq":...}]}; a missing or empty list is a no-op.
        JSONArray objects = jsonObject.getJSONArray("list");
        if (objects == null || objects.size() <= 0) {
            return;
        }
        Query query = null;
        // One Update is reused for all entries; set replaces the seq value on each pass, so each
        // updateFirst writes only that entry's seq.
        Update update = new Update();
        for (int i = 0; i < objects.size(); i++) {
            JSONObject eleConf = objects.getJSONObject(i);
            String _id = eleConf.getString("id");
            query = Query.query(Criteria.where("_id").is(_id));
            update.set("seq", eleConf.getInteger("seq"));
            mongoTemplate.updateFirst(query, update, collectionName);
        }
    }

    @Override
    public List<DesignFormListChartConfig> queryChartListByFormCode(List<String> codes) {
        // Returns entries of every type and creator for the listed form codes, unlike queryList.
        Query query = Query.query(Criteria.where("designFormCode").in(codes));
        List<DesignFormListChartConfig> chartList = mongoTemplate.find(query, DesignFormListChartConfig.class, collectionName);
        return chartList;
    }

    @Override
    public void batchSave(List<DesignFormListChartConfig> list) {
        designFormListChartConfigDao.saveAll(list);
    }

    /**
     * Sorts the form's entries of the given type by seq descending and returns the top seq plus
     * one, or 1 when none exist; e.g. stored seqs 1, 2 and 5 give 6, and gaps are left as they
     * are.
     */
    private Integer nextSeq(String designFormCode, String type) {
        Query query = new Query();
        query.addCriteria(Criteria.where("designFormCode").is(designFormCode)
                .and("type").is(type));
        query.with(Sort.by(new Sort.Order(Sort.Direction.DESC, "seq")));
        List<JSONObject> result = mongoTemplate.find(query, JSONObject.class, collectionName);
        if (result == null || result.size() == 0) {
            return 1;
        }
        JSONObject lastRecord = result.get(0);
        Integer lastSeq = lastRecord.getInteger("seq");
        return ++lastSeq;
    }
}
