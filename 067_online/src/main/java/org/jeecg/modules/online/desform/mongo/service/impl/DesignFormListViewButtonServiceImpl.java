/*
 * Keeps list-view buttons for design forms in MongoDB, and keeps on each view an ordered list of
 * button ids that ties buttons to that view. Buttons live in the repository-backed collection
 * "design_form_list_view_button", while view records are read and written only through viewDao.
 * save, remove, addRelation, removeRelation and setAllView each edit a view's buttonList in memory
 * and write it back through setButtonList. queryList joins the two, and the link-record methods
 * read form definitions through the SQL mapper and patch record documents in collections named by
 * form code.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormListButtonDao;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.button.ButtonFormConfig;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewButtonService;
import org.jeecg.modules.online.desform.mongo.util.DesformMongoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 表单按钮配置服务实现类
 *
 */
@Service("designFormListViewButtonService")
public class DesignFormListViewButtonServiceImpl implements IDesignFormListViewButtonService {

    private static final Logger log = LoggerFactory.getLogger(DesignFormListViewButtonServiceImpl.class);

    /**
     * Spring Data repository for ButtonInfo documents, used for id lookups, example queries and
     * whole-document saves.
     */
    @Autowired
    private DesignFormListButtonDao designFormListButtonDao;

    /**
     * Used for updates that touch single fields, and for record documents whose collection name is
     * a form code rather than a mapped entity.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Finds the DesignForm row for a form code so that its field options can be read.
     */
    @Autowired
    private DesignFormMapper designFormMapper;

    /** The list views, where this build keeps them (SQL or MongoDB). */
    @Autowired
    private IDesformViewDao viewDao;

    /**
     * Fills in the creator, creation time, a fresh id and a process id before saving, then appends
     * the saved id to the end of the view's buttonList. If viewId names no view, the button is
     * still saved but is linked to no view. The creator comes from getUsername and is null when no
     * user is logged in.
     */
    @Override
    public ButtonInfo save(ButtonInfo buttonInfo){
        String createBy = getUsername();
        buttonInfo.setCreateBy(createBy);
        buttonInfo.setCreateTime(new Date());
        buttonInfo.setId(IdWorker.getIdStr());
        String viewId = buttonInfo.getViewId();

        //随机流水号
        String processId = randomId();
        buttonInfo.setProcessId(processId);

        ButtonInfo data = designFormListButtonDao.save(buttonInfo);
        String buttonId = data.getId();

        JSONObject json = viewDao.findById(viewId);
        if (json!=null){
            Object buttons = json.get("buttonList");
            List<String> list = new ArrayList<>();
            // A view with no buttonList yet starts from an empty list; otherwise the stored list
            // object is appended to and written back.
            if(buttons!=null){
                list = (List<String>) buttons;
            }
            list.add(buttonId);
            setButtonList(viewId, list);
        }

        return data;
    }

    /**
     * Replaces the stored document by deleting it and saving it again under the same id, keeping
     * the original creator and creation time. The method is transactional with rollback on any
     * Exception. An unknown id returns without saving anything.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void update(ButtonInfo buttonInfo){
        String id = buttonInfo.getId();
        ButtonInfo findButton = designFormListButtonDao.findById(id).orElse(null);
        if(findButton==null){
            return;
        }
        buttonInfo.setCreateTime(findButton.getCreateTime());
        buttonInfo.setCreateBy(findButton.getCreateBy());
        String updateBy = getUsername();
        buttonInfo.setUpdateBy(updateBy);
        buttonInfo.setUpdateTime(new Date());
        //删除再插入
        designFormListButtonDao.deleteById(id);
        // The re-save stores only what the incoming object holds, so a property left null by the
        // caller is null in the stored document.
        buttonInfo.setId(id);
        designFormListButtonDao.save(buttonInfo);
    }

    /**
     * Changes only the label of an existing button and ignores an unknown id; checkOnly is not
     * called here.
     */
    @Override
    public void rename(String buttonId,String newName){
        ButtonInfo findButton = designFormListButtonDao.findById(buttonId).orElse(null);
        if(findButton==null){
            return;
        }
        findButton.setLabel(newName);
        designFormListButtonDao.save(findButton);

    }

    /**
     * Takes the button out of every view of the form, then deletes the button document.
     */
    @Override
    public void remove(String buttonId,String designFormCode){

        List<JSONObject> list = viewDao.selectList(designFormCode);
        if(list!=null && list.size()>0){
            for(JSONObject json : list){
                Object buttons = json.get("buttonList");
                if(buttons!=null){
                    List<String> buttonList = (List<String>) buttons;
                    // Removes only the first matching entry, by index, and uses findFirst().map
                    // for that side effect. For ["a","b","a"] and "a" the list becomes ["b","a"].
                    // The list is written back under the view's "_id" even when no entry matched.
                    IntStream.range(0,buttonList.size()).filter(index->buttonList.get(index).equals(buttonId))
                            .boxed().findFirst().map(index -> buttonList.remove(index.intValue()));
                    setButtonList(json.getString("_id"), buttonList);
                }
            }
        }
        designFormListButtonDao.deleteById(buttonId);
    }

    /**
     * Uses the same single-entry removal as remove, but for one view and without deleting the
     * button.
     */
    @Override
    public void removeRelation(String buttonId,String viewId){

        JSONObject json = viewDao.findById(viewId);
        if(json!=null){
            Object buttons = json.get("buttonList");
            if(buttons!=null){
                List<String> buttonList = (List<String>) buttons;
                IntStream.range(0,buttonList.size()).filter(index->buttonList.get(index).equals(buttonId))
                        .boxed().findFirst().map(index -> buttonList.remove(index.intValue()));
                setButtonList(viewId, buttonList);
            }
        }
    }

    /**
     * Appends the button's id to the view named by its viewId. Nothing checks whether the id is
     * already listed, so repeated calls add it again.
     */
    @Override
    public void addRelation(ButtonInfo buttonInfo){
        String viewId = buttonInfo.getViewId();
        String buttonId = buttonInfo.getId();
        JSONObject json = viewDao.findById(viewId);
        if(json!=null){
            Object buttons = json.get("buttonList");
            List<String> buttonList = new ArrayList<>();
            if(buttons!=null){
                buttonList = (List<String>) buttons;
            }
            buttonList.add(buttonId);
            setButtonList(viewId, buttonList);
        }
    }

    /**
     * Returns false only when the button does not exist, and returns true without writing when the
     * stored flag already equals the requested one. A null stored flag always leads to a save.
     */
    @Override
    public boolean setAllView(String buttonId, boolean isAllView) {

        ButtonInfo findButton = designFormListButtonDao.findById(buttonId).orElse(null);
        if(findButton==null){
            return false;
        }
        if (findButton.getAllView()!=null&&findButton.getAllView() == isAllView) {
            return true;
        }
        findButton.setAllView(isAllView);
        designFormListButtonDao.save(findButton);

        // Turning the flag on takes the button id out of every view list of the form through
        // removeRelation, with one lookup and one write per view. Turning it off changes no view.
        if(isAllView){
            //遍历所有视图，删除关联关系
            List<JSONObject> list = viewDao.selectList(findButton.getDesignFormCode());
            for(JSONObject view : list){
                String viewId = view.getString("_id");
                removeRelation(buttonId,viewId);
            }
        }
        return true;
    }

    /**
     * Returns the form's buttons sorted by seq, highest first. When a viewId is given and the form
     * has buttons, the result is rebuilt in the view's buttonList order and holds only listed
     * buttons. For a list ["b2","b1"] and sorted buttons [b1,b3,b2] it returns [b2,b1]. A missing
     * view or a missing list gives an empty result.
     */
    @Override
    public List<ButtonInfo> queryList(String designFormCode,String viewId) {

        ButtonInfo query = new ButtonInfo();
        query.setDesignFormCode(designFormCode);
        // Leaves seq and flowStatus out of the probe, so whatever a fresh ButtonInfo holds in
        // those two properties does not narrow the match.
        ExampleMatcher matcher = ExampleMatcher.matching().withIgnorePaths("seq","flowStatus");
        Example<ButtonInfo> example = Example.of(query,matcher);
        Sort sort = Sort.by(new Sort.Order(Sort.Direction.DESC,"seq"));
        List<ButtonInfo> list = designFormListButtonDao.findAll(example,sort);
        if(list!=null && list.size()>0 && oConvertUtils.isNotEmpty(viewId)){
            JSONObject json = viewDao.findById(viewId);
            List<ButtonInfo> viewButtonList = new ArrayList<>();
            if(json!=null){
                Object buttons = json.get("buttonList");
                if(buttons!=null){
                    List<String> buttonList = (List<String>) buttons;
                    // Each listed id is matched against all buttons, so the work grows with list
                    // length times button count. A listed id that has no button is skipped.
                    for(String buttonId : buttonList){
                        for(ButtonInfo buttonInfo : list){
                            if(buttonInfo.getId().equals(buttonId)){
                                viewButtonList.add(buttonInfo);
                            }
                        }
                    }
                }
            }
            list=viewButtonList;
        }
        return list;
    }

    /**
     * Returns false when another button of the same form already has this label. With no id, as
     * for a new button, any match fails. With an id, only the first match is compared, so the
     * check passes when that match is the button itself.
     */
    @Override
    public boolean checkOnly(ButtonInfo buttonInfo) {
        String designFormCode = buttonInfo.getDesignFormCode();
        String label = buttonInfo.getLabel();
        String id = buttonInfo.getId();

        ButtonInfo query = new ButtonInfo();
        query.setDesignFormCode(designFormCode);
        query.setLabel(label);
        ExampleMatcher matcher = ExampleMatcher.matching().withIgnorePaths("seq","flowStatus");
        Example<ButtonInfo> example = Example.of(query,matcher);
        //同一表单编码下已有同名按钮，说明重复了
        if(oConvertUtils.isEmpty(id)){
            long count = designFormListButtonDao.count(example);
            if(count>0){
                return false;
            }
        } else {
            List<ButtonInfo> list = designFormListButtonDao.findAll(example);
            if(list!=null && list.size()>0){
                if(!id.equals(list.get(0).getId())){
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ButtonInfo queryById(String id){
        return designFormListButtonDao.findById(id).orElse(null);
    }

    /**
     * Each array element carries "id" and "seq", and each element's seq goes to its button in its
     * own updateFirst. One Update object serves every pass; set replaces its "seq" entry each
     * time, so each write carries only the current element's value.
     */
    @Override
    public void resetSequence(JSONArray array){
        Query query = null;
        Update update = new Update();
        for(int i=0;i<array.size();i++){
            JSONObject json = array.getJSONObject(i);
            String id = json.getString("id");
            query = Query.query(Criteria.where("_id").is(id));
            update.set("seq",json.getInteger("seq"));
            mongoTemplate.updateFirst(query,update,"design_form_list_view_button");
        }
    }

    /**
     * Reads buttonId, currentRecordId, designFormCode and linkRecordDataId from the request and
     * acts only for buttons whose form type is "create". It appends linkRecordDataId to the
     * configured field of record currentRecordId. That record is in the current form's collection
     * when formTable is "current", and otherwise in the linkRecordTable collection. A missing
     * button, form, field option or record ends the call without change.
     */
    @Override
    public void addLinkRecordRelationData(JSONObject json){
        String buttonId = json.getString("buttonId");
        ButtonInfo buttonInfo = this.queryById(buttonId);
        if(buttonInfo!=null){
            ButtonFormConfig buttonFormConfig = buttonInfo.getButtonFormConfig();
            if("create".equals(buttonFormConfig.getFormType())){
                //新增表单,在关联记录中保存关联记录的ID
                String recordId = json.getString("currentRecordId");
                String designFormCode = null;
                //当前记录表
                if("current".equals(buttonFormConfig.getFormTable())){
                    designFormCode = json.getString("designFormCode");
                } else {
                    designFormCode = buttonFormConfig.getLinkRecordTable();
                }
                LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
                queryWrapper.eq(DesignForm::getDesformCode,designFormCode);
                DesignForm designForm = designFormMapper.selectOne(queryWrapper);
                if(designForm!=null){
                    String key = buttonFormConfig.getCreateFormField();
                    FieldOption fieldOption = DesformMongoUtils.getFieldOptionsFromJson(designForm,key);
                    if(fieldOption!=null){
                        Boolean multi = fieldOption.getMulti();
                        String field = fieldOption.getField();
                        // The form code also serves as the MongoDB collection name for the form's
                        // records.
                        JSONObject record = mongoTemplate.findById(recordId, JSONObject.class, designFormCode);
                        if(record!=null){
                            String linkRecordDataId = json.getString("linkRecordDataId");
                            Object data = record.get(field);
                            //判断是否多选,如果否，判断追加值是否存在
                            if(hasData(data) && !multi){
                                throw new JeecgBootException("已存在关联记录不可新增,请尝试编辑！");
                            }
                            Query query = Query.query(Criteria.where("_id").is(recordId));
                            Update update = new Update();
                            List<String> list = new ArrayList<>();
                            // A null or blank-string value counts as no data, so the field gets a
                            // new one-element list.
                            if(data!=null && !"".equals(data.toString())){
                                list = (List<String>) data;
                            }

                            list.add(linkRecordDataId);
                            update.set(field,list);
                            // The whole list is written back and replaces the field.
                            mongoTemplate.updateFirst(query,update,designFormCode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports whether a "create" button that targets a link-record table may add another link. It
     * returns true when the field is null or prints as an empty string, or when the field option
     * allows multiple values. A missing button, record, form or field option, or any other config,
     * gives false.
     */
    @Override
    public boolean checkAddable(String buttonId,String linkRecordId){
        ButtonInfo buttonInfo = this.queryById(buttonId);
        if(buttonInfo!=null){
            ButtonFormConfig buttonFormConfig = buttonInfo.getButtonFormConfig();
            //新增表单,在关联记录中有值，则不允许再新增
            if("create".equals(buttonFormConfig.getFormType()) && "link-record".equals(buttonFormConfig.getFormTable())){
                String table = buttonFormConfig.getLinkRecordTable();
                JSONObject record = mongoTemplate.findById(linkRecordId,JSONObject.class,table);
                if(record!=null){
                    LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
                    queryWrapper.eq(DesignForm::getDesformCode,table);
                    DesignForm designForm = designFormMapper.selectOne(queryWrapper);
                    if(designForm!=null){
                        String key = buttonFormConfig.getCreateFormField();
                        FieldOption fieldOption = DesformMongoUtils.getFieldOptionsFromJson(designForm,key);
                        if(fieldOption!=null){
                            Boolean multi = fieldOption.getMulti();
                            String field = fieldOption.getField();
                            Object data = record.get(field);
                            // Unlike hasData, this test sees an empty list as a value, because it
                            // prints as "[]".
                            if(data==null || "".equals(data.toString())){
                                return true;
                            }
                            if(!multi){
                                return false;
                            } else {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches each button whose designFormCode is in the given list; an empty list matches none.
     */
    @Override
    public List<ButtonInfo> queryButtonByCode(List<String> formCodeList) {
        Query query = Query.query(Criteria.where("designFormCode").in(formCodeList));
        return mongoTemplate.find(query,ButtonInfo.class,"design_form_list_view_button");
    }

    /**
     * Sets only processId on the button with this id; an unknown id matches no document, so
     * nothing is written.
     */
    @Override
    public void updateProcessId(String id, String processId) {
        Query query = Query.query(Criteria.where("_id").is(id));
        Update update = new Update().set("processId", processId);
        mongoTemplate.updateFirst(query, update, "design_form_list_view_button");

    }

    /** Writes a view's button ids back where the view is kept. */
    private void setButtonList(String viewId, List<String> buttonList) {
        // The update carries just the buttonList key with the full list, so the stored array
        // becomes exactly this list.
        JSONObject update = new JSONObject();
        update.put("buttonList", buttonList);
        viewDao.updateIncremental(viewId, update);
    }

    /**
     * Treats null, an empty ArrayList and a value whose string form is empty as no data. Any other
     * value, including a list that is not an ArrayList, is judged by its string form.
     */
    private boolean hasData(Object data){
        if(data!=null){
            if(data instanceof ArrayList){
                ArrayList list = (ArrayList) data;
                return list.size()>0;
            } else{
                return !"".equals(data.toString());
            }
        }
        return false;
    }

    /**
     * Reads the current Shiro subject's principal as a LoginUser. With no principal it logs an
     * error and returns null, which the callers store as the creator or updater.
     */
    private String getUsername(){
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if (sysUser == null) {
            log.error("表单设计器操作高级查询数据，获取用户信息为空!");
            return null;
        }
        return sysUser.getUsername();
    }

    /**
     * 生成流水 雪花算法
     * @return
     */
    private String randomId(){
        // Returns a MyBatis-Plus IdWorker long as a decimal string, used as a new button's process
        // id.
        long id =IdWorker.getId();
        return String.valueOf(id);
    }
}
