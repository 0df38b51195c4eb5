/*
 * Manages list-view buttons in MongoDB and keeps views linked to them. Each view document in
 * "design_form_list_view" holds a "buttonList" array of button ids. save, remove, removeRelation,
 * addRelation and setAllView keep that array in step by reading the view, editing the list in
 * memory and writing the whole array back with updateFirst. Button documents go through
 * DesignFormListButtonDao or directly to "design_form_list_view_button". queryList narrows a
 * form's buttons to one view's buttonList. addLinkRecordRelationData and checkAddable serve
 * "create" pop-up buttons: they resolve the target form through DesignFormMapper and the link
 * field through DesformDataIdGenerator, and follow that field's multi flag.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformButtonDao;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.mongo.util.DesformDataIdGenerator;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormListButtonDao;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.button.ButtonFormConfig;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewButtonService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("designFormListViewButtonService")
public class DesignFormListViewButtonServiceImpl implements IDesignFormListViewButtonService {

    private static final Logger logger = LoggerFactory.getLogger(DesignFormListViewButtonServiceImpl.class);

    @Autowired
    private DesignFormListButtonDao designFormListButtonDao;

    @Autowired
    private IDesformButtonDao buttonDao;

    @Autowired
    private IDesformViewDao viewDao;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private DesignFormMapper designFormMapper;

    @Override
    public ButtonInfo save(ButtonInfo buttonInfo) {
        //buttonInfo基础数据设置
        buttonInfo.setCreateBy(getUsername());
        // Audit fields are set on the server, ignoring anything the client sent.
        buttonInfo.setCreateTime(new Date());
        // A new IdWorker string id replaces any incoming id, so save always inserts a new button.
        buttonInfo.setId(IdWorker.getIdStr());
        String viewId = buttonInfo.getViewId();
        //生成processId
        String processId = generateProcessId();
        // processId is a second, separate IdWorker number, kept on the button.
        buttonInfo.setProcessId(processId);
        //保存按钮到按钮表
        ButtonInfo button = designFormListButtonDao.save(buttonInfo);
        // The id of the saved document is what gets linked into the view.
        String saveId = button.getId();
        //视图关联按钮
        JSONObject view = mongoTemplate.findById(viewId, JSONObject.class, "design_form_list_view");
        // If the view id is unknown, the button is still saved but belongs to no view.
        if (view != null) {
            Object buttonList = view.get("buttonList");
            List<String> list = new ArrayList<>();
            if (buttonList != null) {
                // The stored array is read back as a list of id strings and is extended in place.
                list = (ArrayList<String>) buttonList;
            }
            list.add(saveId);
            Query query = Query.query(Criteria.where("_id").is(viewId));
            Update update = new Update();
            // The whole buttonList array is replaced with the updated list, not pushed to.
            update.set("buttonList", list);
            mongoTemplate.updateFirst(query, update, "design_form_list_view");
        }
        return button;
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(ButtonInfo buttonInfo) {
        String id = buttonInfo.getId();
        Optional<ButtonInfo> byId = designFormListButtonDao.findById(id);
        ButtonInfo buttonInfoDb = byId.orElse(null);
        // An unknown id is silently ignored.
        if (buttonInfoDb == null) {
            return;
        }
        //获取旧数据的创建人属性和创建时间,赋值到新数据
        buttonInfo.setCreateTime(buttonInfoDb.getCreateTime());
        // The original creator and creation time carry over, so the audit trail survives the
        // replacement below.
        buttonInfo.setCreateBy(buttonInfoDb.getCreateBy());
        buttonInfo.setUpdateBy(getUsername());
        buttonInfo.setUpdateTime(new Date());

        // The old document is deleted and the incoming object is saved under the same id, so
        // fields left out of the request are not kept from the old document.
        designFormListButtonDao.deleteById(id);
        //与原按钮一致
        buttonInfo.setId(id);

        designFormListButtonDao.save(buttonInfo);
    }

    @Override
    public void rename(String buttonId, String newName) {
        ButtonInfo buttonInfo = designFormListButtonDao.findById(buttonId).orElse(null);
        if (buttonInfo == null) {
            return;
        }
        // Only the label changes; the full loaded document is saved back.
        buttonInfo.setLabel(newName);
        designFormListButtonDao.save(buttonInfo);
    }

    @Override
    public void remove(String buttonId, String designFormCode) {
        //操作mongo视图集合,将关联该按钮的字段去除
        Query query = Query.query(Criteria.where("desform_code").is(designFormCode));
        List<JSONObject> views = mongoTemplate.find(query, JSONObject.class, "design_form_list_view");
        // With no views the method goes straight to deleting the button.
        if(views != null && views.size() > 0) {
            for (JSONObject view : views) {
                Object buttonList = view.get("buttonList");
                if(buttonList != null){
                    List<String> list = (ArrayList<String>) buttonList;
                    //找到buttonId在list中的下标
                    IntStream.range(0, list.size())
                            .filter(i -> list.get(i).equals(buttonId)).boxed()
                            .findFirst()
                            .map(index -> list.remove(index.intValue()));
                    // Each view that has a buttonList is written back, even when this button was
                    // not in it.
                    String viewId = view.getString("_id");
                    Query query1 = Query.query(Criteria.where("_id").is(viewId));
                    Update update = new Update();
                    update.set("buttonList", list);
                    mongoTemplate.updateFirst(query1, update, "design_form_list_view");
                }
            }
        }
        //按钮删除
        designFormListButtonDao.deleteById(buttonId);
    }

    @Override
    public void removeRelation(String buttonId, String viewId) {
        // A missing view, or one without buttonList, means nothing is written.
        JSONObject view = mongoTemplate.findById(viewId, JSONObject.class, "design_form_list_view");
        if(view != null) {
            Object buttonList = view.get("buttonList");
            if(buttonList != null){
                // Only the first matching position is removed, and intValue makes this list.remove
                // act by index rather than by value. For example, [a, b, a] without a becomes [b,
                // a].
                List<String> list = (ArrayList<String>) buttonList;
                //找到buttonId在list中的下标
                IntStream.range(0, list.size())
                        .filter(i -> list.get(i).equals(buttonId)).boxed()
                        .findFirst()
                        .map(index -> list.remove(index.intValue()));
                Update update = new Update();
                update.set("buttonList", list);
                Query query = Query.query(Criteria.where("_id").is(viewId));
                mongoTemplate.updateFirst(query, update, "design_form_list_view");
            }
        }
    }

    @Override
    public void addRelation(ButtonInfo buttonInfo) {
        // The button id and view id come straight from the argument; the button's existence is not
        // checked.
        String viewId = buttonInfo.getViewId();
        String buttonId = buttonInfo.getId();
        JSONObject view = mongoTemplate.findById(viewId, JSONObject.class, "design_form_list_view");
        if(view != null) {
            Object buttonList = view.get("buttonList");
            // A view without buttonList gets a new one-element list.
            List<String> list = new ArrayList<>();
            if(buttonList != null){
                list = (ArrayList<String>) buttonList;
            }
            list.add(buttonId);
            Update update = new Update();
            update.set("buttonList",list);
            Query query = Query.query(Criteria.where("_id").is(viewId));
            mongoTemplate.updateFirst(query, update, "design_form_list_view");
        }
    }

    @Override
    public boolean setAllView(String buttonId, boolean isAllView) {

        Optional<ButtonInfo> btIn = designFormListButtonDao.findById(buttonId);
        ButtonInfo info = btIn.orElse(null);
        // False only means the button was not found; every other path returns true.
        if(info == null){
            return false;
        }
        Boolean bt = info.getAllView();
        // If the stored flag already equals the request, nothing is written. A null stored flag
        // counts as different, so null with false is still saved.
        if(bt != null && bt == isAllView){
            return true;
        }
        //直接设置属性,更新
        info.setAllView(isAllView);
        // The flag is saved before links are removed.
        designFormListButtonDao.save(info);
        //若设置全视图true,就将其他视图的按钮字段去除关联
        if(isAllView){
            //获取所有关联表单视图
            String designCode = info.getDesignFormCode();
            // Turning the flag on unlinks the button from every view of its form through
            // removeRelation, which re-reads each view by id; turning it off adds no links back.
            Query query = Query.query(Criteria.where("desform_code").is(designCode));
            //获取所有视图
            List<JSONObject> views = mongoTemplate.find(query, JSONObject.class, "design_form_list_view");
            for(JSONObject view : views){
                String viewId = view.getString("_id");
                removeRelation(buttonId, viewId);
            }
        }
        return true;
    }

    @Override
    public List<ButtonInfo> queryList(String designFormCode, String viewId) {

        // This lists all buttons of the form; with no view id the list is returned unfiltered.
        List<ButtonInfo> buttonList = buttonDao.selectList(designFormCode);
        //设置视图id,若buttonList不为空,则进行过滤
        if(buttonList == null || buttonList.size() <= 0 || oConvertUtils.isEmpty(viewId) ){
            return buttonList;
        }

        // A missing view, or one without buttonList, yields an empty list rather than all buttons.
        JSONObject view = viewDao.findById(viewId);
        List<ButtonInfo> filterButton = new ArrayList<>();
        if(view != null){
            Object buttonIdList = view.get("buttonList");
            if(buttonIdList != null){
                // The order follows the view's buttonList, and ids with no matching button are
                // skipped. For example, buttonList [b2, b1] returns b2 then b1.
                for(String buttonId : (ArrayList<String>) buttonIdList){
                    for(ButtonInfo button : buttonList){
                        if(button.getId().equals(buttonId)){
                            filterButton.add(button);
                        }
                    }
                }
            }
        }
        return filterButton;
    }

    @Override
    public boolean checkOnly(ButtonInfo buttonInfo) {
        // The label must be unique within a form.
        String designFormCode = buttonInfo.getDesignFormCode();
        String label = buttonInfo.getLabel();
        String buttonId = buttonInfo.getId();

        ButtonInfo condition = new ButtonInfo();
        condition.setDesignFormCode(designFormCode);
        condition.setLabel(label);
        // Matching is on designFormCode and label. seq and flowStatus are ignored so that values a
        // fresh probe object holds in them do not become match conditions.
        Example example = Example.of(condition, ExampleMatcher.matching().withIgnorePaths("seq","flowStatus"));

        // A new button, one without an id, fails on any existing match.
        if(oConvertUtils.isEmpty(buttonId)){
            long count = designFormListButtonDao.count(example);
            if(count > 0){
                return false;
            }
        } else {
            // For an existing button only the first match is compared; if its id is this button's
            // own, the label counts as unique.
            List<ButtonInfo> buttons = designFormListButtonDao.findAll(example);
            if(buttons != null && buttons.size() > 0){
                if(!buttonId.equals(buttons.get(0).getId())){
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ButtonInfo queryById(String buttonId) {
        return designFormListButtonDao.findById(buttonId).orElse(null);
    }

    @Override
    public void resetSequence(JSONArray seqArray) {
        // One Update is reused; each set replaces the "seq" entry, so each write carries only the
        // current element's seq. For example, [{id:x,seq:1},{id:y,seq:2}] sets x to 1, then y to
        // 2.
        Query query = null;
        Update update = new Update();
        for (int i = 0; i < seqArray.size(); i++) {
            JSONObject json = seqArray.getJSONObject(i);
            String buttonId = json.getString("id");
            query = Query.query(Criteria.where("_id").is(buttonId));
            update.set("seq", json.getInteger("seq"));
            mongoTemplate.updateFirst(query, update, "design_form_list_view_button");
        }
    }

    @Override
    public void addLinkRecordRelationData(JSONObject jsonObject) {
        // The JSON is expected to carry buttonId, currentRecordId, designFormCode and
        // linkRecordDataId.
        String buttonId = jsonObject.getString("buttonId");
        ButtonInfo buttonInfo = queryById(buttonId);
        if (buttonInfo == null) {
            return;
        }
        ButtonFormConfig buttonFormConfig = buttonInfo.getButtonFormConfig();
        //只处理弹出创建表单
        if (!"create".equals(buttonFormConfig.getFormType())) {
            return;
        }
        String currentRecordId = jsonObject.getString("currentRecordId");
        String linkTableCode;
        // "current" targets the current form's own collection; otherwise the configured
        // link-record table is used. The collection name is the form code.
        if ("current".equals(buttonFormConfig.getFormTable())) {
            linkTableCode = jsonObject.getString("designFormCode");
        } else {
            linkTableCode = buttonFormConfig.getLinkRecordTable();
        }

        LambdaQueryWrapper<DesignForm> condition = new LambdaQueryWrapper<>();
        condition.eq(DesignForm::getDesformCode, linkTableCode);
        // The form definition is looked up in the relational table by code to find the
        // create-field option.
        DesignForm bind = designFormMapper.selectOne(condition);
        if (bind == null) {
            return;
        }
        FieldOption fieldOption = DesformDataIdGenerator.getFieldOption(bind, buttonFormConfig.getCreateFormField());
        if (fieldOption == null) {
            return;
        }
        Boolean multi = fieldOption.getMulti();
        String createField = fieldOption.getField();
        // The record is read from the collection named by linkTableCode, using currentRecordId.
        JSONObject data = mongoTemplate.findById(currentRecordId, JSONObject.class, linkTableCode);
        if (data == null) {
            return;
        }
        String linkRecordDataId = jsonObject.getString("linkRecordDataId");
        Object linkRecords = data.get(createField);

        // A single-value field that already holds a value rejects the addition with an exception.
        if (hasValue(linkRecords) && !multi) {
            throw new JeecgBootException("已存在关联记录不可新增,请尝试编辑！");
        }

        Query query = Query.query(Criteria.where("_id").is(currentRecordId));
        Update update = new Update();
        List<String> recordsString = new ArrayList<>();
        // Any stored value is taken as a list of ids and the new id is appended. For example,
        // ["r1"] plus "r2" is written as ["r1", "r2"].
        if (linkRecords != null && !"".equals(linkRecords.toString())) {
            recordsString = (ArrayList<String>)linkRecords;
        }
        recordsString.add(linkRecordDataId);
        update.set(createField, recordsString);
        mongoTemplate.updateFirst(query, update, linkTableCode);
    }

    @Override
    public boolean checkAddable(String buttonId, String linkRecordId) {
        ButtonInfo buttonInfo = queryById(buttonId);
        if (buttonInfo == null) {
            return false;
        }
        ButtonFormConfig buttonFormConfig = buttonInfo.getButtonFormConfig();
        //只处理弹出创建表单
        if (!"create".equals(buttonFormConfig.getFormType())) {
            return false;
        }
        //只有关联记录有该校验
        if (!"link-record".equals(buttonFormConfig.getFormTable())) {
            return false;
        }
        String linkTableCode = buttonFormConfig.getLinkRecordTable();

        // Here the record is looked up by linkRecordId in the link-record table itself.
        JSONObject data = mongoTemplate.findById(linkRecordId, JSONObject.class, linkTableCode);
        if (data == null) {
            return false;
        }

        LambdaQueryWrapper<DesignForm> condition = new LambdaQueryWrapper<>();
        condition.eq(DesignForm::getDesformCode, linkTableCode);
        DesignForm bind = designFormMapper.selectOne(condition);
        if (bind == null) {
            return false;
        }
        FieldOption fieldOption = DesformDataIdGenerator.getFieldOption(bind, buttonFormConfig.getCreateFormField());
        if (fieldOption == null) {
            return false;
        }
        Boolean multi = fieldOption.getMulti();
        String createField = fieldOption.getField();
        Object linkRecords = data.get(createField);

        // An empty field always allows adding.
        if (linkRecords == null || "".equals(linkRecords.toString())) {
            return true;
        }
        // A filled field allows adding only when it is multi-valued.
        if (multi) {
            return true;
        }
        return false;
    }

    @Override
    public List<ButtonInfo> queryButtonByCode(List<String> formCodeList) {
        // Buttons are matched on designFormCode across all the given codes in one query.
        Query query = Query.query(Criteria.where("designFormCode").in(formCodeList));
        return mongoTemplate.find(query, ButtonInfo.class, "design_form_list_view_button");
    }

    @Override
    public void updateProcessId(String buttonId, String processId) {
        Query query = Query.query(Criteria.where("_id").is(buttonId));
        // Only processId is set, and all other fields are left as stored.
        Update update = new Update().set("processId", processId);
        mongoTemplate.updateFirst(query, update, "design_form_list_view_button");
    }


    /**
     * Null, an empty list and "" count as no value. For example, ["r1"] or "r1" count as a value.
     */
    private boolean hasValue(Object data) {
        if (data == null) {
            return false;
        }
        if (data instanceof ArrayList) {
            List<String> ids = (ArrayList<String>) data;
            return ids.size() > 0;
        }
        return !"".equals(data.toString());
    }

    /**
     * Reads the Shiro principal as LoginUser and returns its username.
     */
    private String getUsername() {
        //获取后台当前登录用户
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if(user == null){
            logger.error("表单设计器操作高级查询数据，获取用户信息为空!");
        }
        return user.getUsername();
    }

    private String generateProcessId() {
        // Returns IdWorker's numeric id as a decimal string.
        long processId = IdWorker.getId();
        return String.valueOf(processId);
    }

}
