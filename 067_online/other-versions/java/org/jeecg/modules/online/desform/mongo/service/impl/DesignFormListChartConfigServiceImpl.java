/*
 * Stores the list-page chart configurations of forms through a repository DAO and through
 * MongoTemplate queries on the design_form_list_chart_config collection. save, saveMulti and copy
 * give each new entry a fresh UUID, the current Shiro user as creator, and a seq one past the
 * highest seq already used for the same form code and type, found by getNextSeq. queryList returns
 * the current user's private charts plus all public charts of the form. resetOrder rewrites seq
 * values from a list sent by the client.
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

/**
 * 列表统计图表
 *
 */
@Service("designFormListChartConfigService")
public class DesignFormListChartConfigServiceImpl implements IDesignFormListChartConfigService {

    private static final Logger log = LoggerFactory.getLogger(DesignFormListChartConfigServiceImpl.class);

    /**
     * The repository handles lookups, inserts, saves and deletes by id; the MongoTemplate below
     * runs criteria queries and partial updates.
     */
    @Autowired
    private DesignFormListChartConfigDao designFormListChartConfigDao;

    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * Collection name used by every MongoTemplate call in this class, including getNextSeq.
     */
    final static String collectionName = "design_form_list_chart_config";

    @Override
    public void save(DesignFormListChartConfig designFormListChartConfig) {
        // 查询自定义seq
        Integer seq = getNextSeq(designFormListChartConfig.getDesignFormCode(), designFormListChartConfig.getType());
        // seq is counted per form code and type, so a form's private and public charts are
        // numbered separately.
        designFormListChartConfig.setSeq(seq);
        // 设置初始值
        designFormListChartConfig.setId(UUIDGenerator.generate());

        // Requires a logged-in Shiro subject whose principal is a LoginUser.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String username = sysUser.getUsername();
        designFormListChartConfig.setCreateBy(username);

        designFormListChartConfigDao.insert(designFormListChartConfig);
    }

    @Override
    public void saveMulti(DesignFormListChartConfig designFormListChartConfig) {
        List<String> multiChart = designFormListChartConfig.getMultiChart();
        // A null or empty chart list returns without writing anything.
        if (multiChart == null || multiChart.size() <= 0) {
            return;
        }
        // 查询自定义seq
        Integer seq = getNextSeq(designFormListChartConfig.getDesignFormCode(), designFormListChartConfig.getType());

        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String username = sysUser.getUsername();
        designFormListChartConfig.setCreateBy(username);
        // Inserts one document per chart id with consecutive seq values: if the next seq is 4 and
        // multiChart holds three ids, they get 4, 5 and 6. The same object is reused, so a new
        // UUID must be set before each insert.
        for (int i = 0; i < multiChart.size(); i++) {
            // 设置初始值
            designFormListChartConfig.setSeq(seq + i);
            designFormListChartConfig.setChartId(multiChart.get(i));
            designFormListChartConfig.setId(UUIDGenerator.generate());
            designFormListChartConfigDao.insert(designFormListChartConfig);
        }
    }

    @Override
    public List<DesignFormListChartConfig> queryList(String designFormCode) {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String username = sysUser.getUsername();

        // 个人统计图表
        List<Criteria> criteriaList1 = new ArrayList<>();
        criteriaList1.add(new Criteria("designFormCode").is(designFormCode));
        criteriaList1.add(new Criteria("createBy").is(username));
        criteriaList1.add(new Criteria("type").is("private"));
        // Private clause: this form, created by the current user, with type "private".
        Criteria criteria1 = new Criteria().andOperator(criteriaList1);

        // 公有统计图表
        List<Criteria> criteriaList2 = new ArrayList<>();
        criteriaList2.add(new Criteria("designFormCode").is(designFormCode));
        criteriaList2.add(new Criteria("type").is("public"));
        Criteria criteria2 = new Criteria().andOperator(criteriaList2);

        List<Criteria> criteriaList = new ArrayList<>();
        criteriaList.add(criteria1);
        criteriaList.add(criteria2);
        // A document matches if it meets either clause, so other users' private charts are left
        // out and every public chart of the form is included.
        Query query = new Query(new Criteria().orOperator(criteriaList));
        List<DesignFormListChartConfig> list = mongoTemplate.find(query, DesignFormListChartConfig.class, collectionName);

        return list;
    }

    /**
     * 更新统计图表数据类型
     *
     * @param designFormListChartConfig
     */
    @Override
    public void updateType(DesignFormListChartConfig designFormListChartConfig) {
        String type = designFormListChartConfig.getType();
        String id = designFormListChartConfig.getId();
        // An unknown id is ignored. Only the type is taken from the argument; the stored document
        // keeps all its other fields.
        DesignFormListChartConfig data = designFormListChartConfigDao.findById(id).orElse(null);
        if (data != null) {
            data.setType(type);
            designFormListChartConfigDao.save(data);
        }
    }

    @Override
    public void copy(String id) {
        // The loaded object is reused: a new id makes the insert create a separate document and
        // leaves the source unchanged.
        DesignFormListChartConfig data = designFormListChartConfigDao.findById(id).orElse(null);
        if (data != null) {
            LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            // Without a user the copy is skipped and only an error is logged.
            if (sysUser == null) {
                log.error("表单设计器操作高级查询数据，获取用户信息为空!");
                return;
            }
            String username = sysUser.getUsername();
            data.setCreateBy(username);
            data.setCreateTime(new Date());
            data.setId(UUIDGenerator.generate());
            // 查询自定义seq
            Integer seq = getNextSeq(data.getDesignFormCode(), data.getType());
            data.setSeq(seq);
            designFormListChartConfigDao.insert(data);
        }
    }

    @Override
    public void remove(String id) {
        designFormListChartConfigDao.deleteById(id);
    }

    @Override
    public void resetOrder(JSONObject jsonObject) {
        // Expects {"list":[{"id":..,"seq":..},...]}; a missing or empty list changes nothing.
        JSONArray array = jsonObject.getJSONArray("list");
        if (array != null && array.size() > 0) {
            Query query = null;
            // One Update is reused; each set replaces the seq value, so every updateFirst writes
            // that entry's own seq to the document with its _id.
            Update update = new Update();
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = array.getJSONObject(i);
                String id = json.getString("id");
                query = Query.query(Criteria.where("_id").is(id));
                update.set("seq", json.getInteger("seq"));
                mongoTemplate.updateFirst(query, update, collectionName);
            }
        }
    }

    @Override
    public List<DesignFormListChartConfig> queryChartListByFormCode(List<String> designFormCodeList) {
        // Returns charts of all types and creators for the given form codes.
        Query query = Query.query(Criteria.where("designFormCode").in(designFormCodeList));
        return mongoTemplate.find(query, DesignFormListChartConfig.class, collectionName);
    }

    @Override
    public void batchSave(List<DesignFormListChartConfig> list) {
        // The repository's saveAll writes each entity by its id, inserting new ones and replacing
        // existing ones.
        designFormListChartConfigDao.saveAll(list);
    }

    /**
     * 先查询排序，提取最后一个seq
     *
     * @param code
     * @param type
     * @return
     */

    private Integer getNextSeq(String code, String type) {
        // Sorts matching configs by seq, highest first, and adds one to the first; e.g. stored
        // seqs 2, 7 and 3 give 8, and no match gives 1.
        Query query = new Query();
        query.addCriteria(Criteria.where("designFormCode").is(code).and("type").is(type));

        //1：设置排序规则
        Sort sort = Sort.by(
          new Sort.Order(Sort.Direction.DESC, "seq")
        );
        //2：设置排序
        query.with(sort);
        //3：封装数据
        List<JSONObject> list = mongoTemplate.find(query, JSONObject.class, collectionName);
        if (list != null && list.size() != 0) {
            Integer seq = list.get(0).getInteger("seq");
            return ++seq;
        } else {
            return 1;
        }
    }

}
