/*
 * Manages custom buttons for form-design list views. Each button is stored as its own document,
 * and its id is listed in the "buttonList" array of view documents in "design_form_list_view".
 * Creating a button saves it and appends its id to its view. Removing a button, detaching it, or
 * switching it to all views strips that id from the affected arrays, and queryList uses the array
 * order to pick and order a view's buttons. The link-record methods read a button's form config,
 * find the target form's field option, then check or append ids in that field of a stored record.
 * Creator and updater names come from the current Shiro login user.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformButtonDao;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.mongo.util.FieldOptionFinder;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormListButtonDao;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.button.ButtonFormConfig;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewButtonService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: design_form_list_view_button
 */
@Slf4j
@Service("designFormListViewButtonService")
public class DesignFormListViewButtonServiceImpl implements IDesignFormListViewButtonService {

	/**
	 * Repository for button documents, used for reads by id, queries by example, saves and
	 * deletes.
	 */
	@Autowired
	private DesignFormListButtonDao designFormListButtonDao;

    /**
     * Used only by queryList to list all buttons of a form.
     */
    @Autowired
    private IDesformButtonDao buttonDao;

    /**
     * Used only by queryList to load the view whose buttonList selects and orders the result.
     */
    @Autowired
    private IDesformViewDao viewDao;

	/**
	 * Raw document access to the view collection, the button collection and record collections
	 * named by form code.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Looks up the DesignForm row by form code so the field option of a link field can be
	 * resolved.
	 */
	@Autowired
	private DesignFormMapper designFormMapper;
	
	/**
	 * Assigns a fresh button id and a separate numeric process id, records creator and time, saves
	 * the button, then appends its id to the view's buttonList. If the view id finds no view, the
	 * button is still saved but linked to no view.
	 */
	@Override
	public ButtonInfo save(ButtonInfo buttonInfo) {
		// 生成按钮ID
		buttonInfo.setId(IdWorker.getIdStr());
		String viewId = buttonInfo.getViewId();

		// 设置自定义按钮标识
		String processId = nextId();
		buttonInfo.setProcessId(processId);

		String createBy = this.getUsername();
		buttonInfo.setCreateBy(createBy);
		buttonInfo.setCreateTime(new Date());

		ButtonInfo data = designFormListButtonDao.save(buttonInfo);
		String buttonId = data.getId();

		JSONObject json = mongoTemplate.findById(viewId, JSONObject.class, "design_form_list_view");
		if (json != null) {
			Object buttons = json.get("buttonList");
			// A view without buttonList starts a new list, so its first button is written as a
			// one-element array.
			List<String> list = new ArrayList<>();
			if (buttons != null) {
				list = (ArrayList<String>) buttons;
			}
			list.add(buttonId);

			Query query = Query.query(Criteria.where("_id").is(viewId));
			Update update = new Update();
			update.set("buttonList", list);
            mongoTemplate.updateFirst(query, update, "design_form_list_view");
		}
		return data;
	}

	
	/**
	 * Replaces the stored button with the incoming object but keeps the original creator and
	 * creation time. An unknown id is ignored.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void update(ButtonInfo buttonInfo) {
        String id = buttonInfo.getId();
		ButtonInfo findButton = designFormListButtonDao.findById(id).orElse(null);
		if (findButton == null) {
			return;
		}
		buttonInfo.setCreateTime(findButton.getCreateTime());
		buttonInfo.setCreateBy(findButton.getCreateBy());
		String updateBy = this.getUsername();
		buttonInfo.setUpdateBy(updateBy);
		buttonInfo.setUpdateTime(new Date());
        // The button is deleted and then saved under the same id, so fields missing from the
        // incoming object are not kept from the old document.
        designFormListButtonDao.deleteById(id);
		buttonInfo.setId(id);
		designFormListButtonDao.save(buttonInfo);
	}

	/**
	 * Changes only the label. An unknown button id is ignored.
	 */
	@Override
	public void rename(String buttonId, String newName) {
		ButtonInfo findButton = designFormListButtonDao.findById(buttonId).orElse(null);
		if (findButton == null) {
			return;
		}
		findButton.setLabel(newName);
		designFormListButtonDao.save(findButton);
	}

	/**
	 * Strips the button id from every view of the given form, then deletes the button document.
	 * Views without a buttonList are left untouched, and only the first occurrence of the id in
	 * each list is removed.
	 */
	@Override
	public void remove(String buttonId, String designFormCode) {
		// 删除关联关系
		Query query = Query.query(Criteria.where("desform_code").is(designFormCode));
		List<JSONObject> list = mongoTemplate.find(query, JSONObject.class, "design_form_list_view");
		if (list != null && list.size() > 0) {
			for (JSONObject json : list) {
				Object buttons = json.get("buttonList");
				if (buttons != null) {
					List<String> buttonList = (ArrayList<String>) buttons;
					// Finds the first index holding the id and removes by index; the int cast
					// selects List.remove(int) rather than remove(Object). Example: [a, b, c] with
					// b removed becomes [a, c].
					IntStream.range(0, buttonList.size())
					        .filter(i -> buttonList.get(i).equals(buttonId))
					        .boxed()
					        .findFirst()
					        .map(i -> buttonList.remove((int) i));

                    // Each view that has a list is written back even when the id was absent, which
                    // leaves that list unchanged.
                    String id = json.getString("_id");
                    Query query2 = Query.query(Criteria.where("_id").is(id));
                    Update update = new Update();
                    update.set("buttonList", buttonList);
                    mongoTemplate.updateFirst(query2, update, "design_form_list_view");
				}
			}
		}

        // The button document is deleted only after all view links have been cleared.
        designFormListButtonDao.deleteById(buttonId);
	}

	/**
	 * Detaches the button from one view and leaves the button document in place. Does nothing when
	 * the view or its list is missing.
	 */
	@Override
	public void removeRelation(String buttonId, String viewId) {
		JSONObject json = mongoTemplate.findById(viewId, JSONObject.class, "design_form_list_view");
		if (json != null) {
			Object buttons = json.get("buttonList");
			if (buttons != null) {
				List<String> buttonList = (ArrayList<String>) buttons;
				IntStream.range(0, buttonList.size())
				        .filter(i -> buttonList.get(i).equals(buttonId))
				        .boxed()
				        .findFirst()
				        .map(i -> buttonList.remove((int) i));
				Update update = new Update();
				update.set("buttonList", buttonList);
				Query query = Query.query(Criteria.where("_id").is(viewId));
                mongoTemplate.updateFirst(query, update, "design_form_list_view");
			}
		}
	}

	/**
	 * Appends the button's id to its view's list without checking for an existing entry, so
	 * calling this twice lists the id twice.
	 */
	@Override
	public void addRelation(ButtonInfo buttonInfo) {
		// 添加关联关系到视图
		String viewId = buttonInfo.getViewId();
		String buttonId = buttonInfo.getId();
		
		JSONObject json = mongoTemplate.findById(viewId, JSONObject.class, "design_form_list_view");
		if (json != null) {
			Object buttons = json.get("buttonList");
			List<String> buttonList = new ArrayList<>();
			if (buttons != null) {
				buttonList = (ArrayList<String>) buttons;
			}
			buttonList.add(buttonId);
			Update update = new Update();
			update.set("buttonList", buttonList);
			Query query = Query.query(Criteria.where("_id").is(viewId));
            mongoTemplate.updateFirst(query, update, "design_form_list_view");
		}
	}

	/**
	 * Returns false only for an unknown button; an unchanged flag returns true without writing.
	 * Turning the flag on also detaches the button from every view of its form; turning it off
	 * adds no links back.
	 */
	@Override
	public boolean setAllView(String buttonId, boolean isAllView) {
		ButtonInfo findButton = designFormListButtonDao.findById(buttonId).orElse(null);
		if (findButton == null) {
			return false;
		}
		// A null stored flag never equals the requested value, so the first call on such a button
		// always saves.
		if (findButton.getAllView() != null && findButton.getAllView() == isAllView) {
			return true;
		}
		findButton.setAllView(isAllView);
		designFormListButtonDao.save(findButton);
		if (isAllView) {
			// 删除关联视图中的此按钮
			Query query = Query.query(Criteria.where("desform_code").is(findButton.getDesignFormCode()));
			List<JSONObject> list = mongoTemplate.find(query, JSONObject.class, "design_form_list_view");
			for (JSONObject view : list) {
				String viewId = view.getString("_id");
				this.removeRelation(buttonId, viewId);
			}
		}
		return true;
	}

    /**
     * Returns all of the form's buttons when no view id is given or the form has none. With a view
     * id, it returns only the buttons listed in that view, in the view's buttonList order. Listed
     * ids that match no form button are skipped, and a missing view gives an empty list.
     */
    @Override
    public List<ButtonInfo> queryList(String designFormCode, String viewId) {
        List<ButtonInfo> list = buttonDao.selectList(designFormCode);
        if (list != null && list.size() > 0 && oConvertUtils.isNotEmpty(viewId)) {
            JSONObject json = viewDao.findById(viewId);
            List<ButtonInfo> viewButtonList = new ArrayList<>();
            if (json != null) {
                Object buttons = json.get("buttonList");
                if (buttons != null) {
                    List<String> buttonList = (ArrayList<String>) buttons;
                    for (String buttonId : buttonList) {
                        for (ButtonInfo buttonInfo : list) {
                            // An id listed twice in the view appears twice in the result.
                            if (buttonInfo.getId().equals(buttonId)) {
                                viewButtonList.add(buttonInfo);
                            }
                        }
                    }
                }
            }
            return viewButtonList;
        }
        return list;
    }


    /**
     * Checks that a label is unique within a form. For a new button (empty id), any match fails.
     * For an existing button, only a first match with a different id fails, so re-saving a button
     * under its own label passes.
     */
    @Override
    public boolean checkOnly(ButtonInfo buttonInfo) {
        String designFormCode = buttonInfo.getDesignFormCode();
        String label = buttonInfo.getLabel();
        String id = buttonInfo.getId();

        ButtonInfo query = new ButtonInfo();
        query.setDesignFormCode(designFormCode);
        query.setLabel(label);
        // seq and flowStatus are excluded so values those fields hold in the probe object do not
        // narrow the match; other null fields are skipped by the matcher's defaults.
        ExampleMatcher matcher = ExampleMatcher.matching().withIgnorePaths("seq", "flowStatus");
        Example example = Example.of(query, matcher);

        if (oConvertUtils.isEmpty(id)) {
            long count = designFormListButtonDao.count(example);
            if (count > 0) {
                return false;
            }
        } else {
            List<ButtonInfo> list = designFormListButtonDao.findAll(example);
            if (list != null && list.size() > 0) {
                if (!id.equals(list.get(0).getId())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ButtonInfo queryById(String id) {
        ButtonInfo buttonInfo = designFormListButtonDao.findById(id).orElse(null);
        return buttonInfo;
    }

    @Override
    public void resetSequence(JSONArray array) {
        Query query = null;
        Update update = new Update();
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            String id = json.getString("id");
            query = Query.query(Criteria.where("_id").is(id));
            update.set("seq", json.getInteger("seq"));
            mongoTemplate.updateFirst(query, update, "design_form_list_view_button");
        }
    }

    @Override
    public void addLinkRecordRelationData(JSONObject json) {
        String buttonId = json.getString("buttonId");
        ButtonInfo buttonInfo = queryById(buttonId);
        if (buttonInfo != null) {
            ButtonFormConfig buttonFormConfig = buttonInfo.getButtonFormConfig();
            if ("create".equals(buttonFormConfig.getFormType())) {
                String recordId = json.getString("currentRecordId");
                String designFormCode;
                if ("current".equals(buttonFormConfig.getFormTable())) {
                    designFormCode = json.getString("designFormCode");
                } else {
                    // 关联表单
                    designFormCode = buttonFormConfig.getLinkRecordTable();
                }
                LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
                queryWrapper.eq(DesignForm::getDesformCode, designFormCode);
                DesignForm designForm = designFormMapper.selectOne(queryWrapper);
                if (designForm != null) {
                    String key = buttonFormConfig.getCreateFormField();
                    FieldOption fieldOption = FieldOptionFinder.findFieldOption(designForm, key);
                    if (fieldOption != null) {
                        Boolean multi = fieldOption.getMulti();
                        String field = fieldOption.getField();
                        JSONObject record = mongoTemplate.findById(recordId, JSONObject.class, designFormCode);
                        if (record != null) {
                            String linkRecordDataId = json.getString("linkRecordDataId");
                            Object data = record.get(field);
                            // hasValue counts an empty collection as empty, so a single-value
                            // field holding [] still accepts the new id.
                            if (this.hasValue(data) && !multi) {
                                throw new JeecgBootException("已存在关联记录不可新增,请尝试编辑！");
                            } else {
                                Query query = Query.query(Criteria.where("_id").is(recordId));
                                Update update = new Update();
                                List<String> list = new ArrayList<>();
                                // An existing value becomes the list that is appended to. Example:
                                // a field holding [r1] plus id r2 gives [r1, r2].
                                if (data != null && !"".equals(data.toString())) {
                                    list = (ArrayList<String>) data;
                                }
                                list.add(linkRecordDataId);
                                update.set(field, list);
                                mongoTemplate.updateFirst(query, update, designFormCode);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断关联数据是否可用于新增或者编辑，如果单选字段已存在数据,则仅支持进行编辑
     */
    @Override
    public boolean checkAddable(String buttonId, String linkRecordId) {
        // Unlike addLinkRecordRelationData, only null and the empty string count as empty here, so
        // a single-value field holding [] returns false. Any missing link along the chain also
        // returns false.
        ButtonInfo buttonInfo = queryById(buttonId);
        if (buttonInfo != null) {
            ButtonFormConfig buttonFormConfig = buttonInfo.getButtonFormConfig();
            if ("create".equals(buttonFormConfig.getFormType()) && "link-record".equals(buttonFormConfig.getFormTable())) {
                String table = buttonFormConfig.getLinkRecordTable();
                JSONObject record = mongoTemplate.findById(linkRecordId, JSONObject.class, table);
                // 存在记录
                if (record != null) {
                    // 判断关联字段是否单选或多选
                    LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
                    queryWrapper.eq(DesignForm::getDesformCode, table);
                    DesignForm designForm = designFormMapper.selectOne(queryWrapper);
                    if (designForm != null) {
                        String key = buttonFormConfig.getCreateFormField();
                        FieldOption fieldOption = FieldOptionFinder.findFieldOption(designForm, key);
                        if (fieldOption != null) {
                            Boolean multi = fieldOption.getMulti();
                            String field = fieldOption.getField();
                            Object data = record.get(field);
                            if (data == null || "".equals(data.toString())) {
                                return true;
                            }
                            if (!multi) {
                                // 单选
                                return false;
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public List<ButtonInfo> queryButtonByCode(List<String> formCodeList) {
        Query query = Query.query(Criteria.where("designFormCode").in(formCodeList));
        List<ButtonInfo> list = mongoTemplate.find(query, ButtonInfo.class, "design_form_list_view_button");
        return list;
    }

    @Override
    public void updateProcessId(String id, String processId) {
        Query query = Query.query(Criteria.where("_id").is(id));
        Update update = new Update().set("processId",processId);
        mongoTemplate.updateFirst(query, update, "design_form_list_view_button");
    }

    /**
     * Null, an empty collection, and values whose string form is empty count as no value; anything
     * else, for example ["x"] or 0, counts as a value.
     */
    private boolean hasValue(Object data) {
        if (data != null) {
            if (data instanceof Collection) {
                Collection<?> c = (Collection<?>) data;
                return !c.isEmpty();
            } else {
                return !"".equals(data.toString());
            }
        }
        return false;
    }
    
    
    /**
     * Reads the login user from the current Shiro subject and logs an error when no principal is
     * set.
     */
    private String getUsername() {
        Subject subject = SecurityUtils.getSubject();
        LoginUser sysUser = (LoginUser) subject.getPrincipal();
        if (sysUser == null) {
            log.error("表单设计器操作高级查询数据，获取用户信息为空!");
        }

        String username = sysUser.getUsername();
        return username;
    }

    /**
    * 生成流程ID
    */
   private String nextId(){
       // Same IdWorker generator as the button ids, but in numeric form rendered as a decimal
       // string.
       long id = IdWorker.getId();
       return String.valueOf(id);
   }
}
