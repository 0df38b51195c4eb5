/*
 * Exposes REST endpoints under /desform/view for the list views of an online form, forwarding each
 * request to the list-view service, the form service or the button service. The list endpoint is
 * the only one that combines sources: it fetches the form's views, its design record and its
 * buttons by the same code and returns them together. It also copies the design's title field onto
 * gantt views. The remaining handlers each make a single service call and wrap its result, or an
 * empty success, in Result.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ViewBasicModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewButtonService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 在线表单列表视图
 */
@RestController("designFormListViewController")
@RequestMapping("/desform/view")
public class DesignFormViewController {
	private static final Logger log = LoggerFactory.getLogger(DesignFormViewController.class);

	@Autowired
	private IDesignFormListViewService designFormListViewService;
	@Autowired
	private IDesignFormService designFormService;
	@Autowired
	private IDesignFormListViewButtonService designFormListViewButtonService;

	@GetMapping("/list")
	public Result<?> list(@RequestParam(name = "code", required = true) String code) {
		List<JSONObject> list = designFormListViewService.getAllView(code);
		DesignForm designForm = designFormService.getByCode(code);
		JSONObject object = new JSONObject();
		object.put("designForm", designForm);
		// The design JSON is expected to hold a config object; its titleField is read once and
		// shared by every gantt view.
		JSONObject config = JSON.parseObject(designForm.getDesformDesignJson());
		String titleField = config.getJSONObject("config").getString("titleField");
		for(JSONObject item : list){
			// Only views whose type is gantt get titleField, e.g. a view {type: gantt} gains the
			// configured title field while views of other types are left unchanged.
			if("gantt".equals(item.getString("type"))){
				item.put("titleField", titleField);
			}
		}
		object.put("viewList", list);
		// Passes null as the view id, the same call the button controller's list makes when viewId
		// is omitted.
		object.put("buttonList", designFormListViewButtonService.queryList(code, null));
		return Result.ok(object);
	}

	/**
	 * 获取对应表单设计所有视图
	 *
	 * @param code
	 * @return
	 */
	@GetMapping("/queryByCode")
	public Result<?> queryByCode(@RequestParam(name = "code") String code) {
		return Result.ok(designFormListViewService.getAllView(code));
	}

	@GetMapping("/queryDesignByCode")
	public Result<DesignForm> queryDesignByCode(@RequestParam(name = "code", required = true) String code) {
		return Result.ok(designFormService.getByCode(code));
	}

	/**
	 * 更新视图配置
	 *
	 * @param object
	 * @return
	 */
	@PutMapping("/updateViewConfig")
	public Result<?> updateViewConfig(@RequestBody JSONObject object) {
		// Rejects a body whose id is missing or empty before any update; otherwise updateOneProp
		// receives the whole object.
		if (oConvertUtils.isEmpty(object.getString("id"))) {
			return Result.error("参数ID不存在!");
		}
		designFormListViewService.updateOneProp(object);
		return Result.ok("操作成功");
	}

	@PostMapping("/addView")
	public Result<?> addView(@RequestBody ViewBasicModel basicModel) {
		return Result.ok(designFormListViewService.addView(basicModel));
	}

	@GetMapping("/copyView")
	public Result<?> copyView(@RequestParam(name = "id", required = true) String id) {
		return Result.ok(designFormListViewService.copyView(id));
	}

	@GetMapping("/removeView")
	public Result<?> removeView(@RequestParam(name = "id", required = true) String id) {
		// Removal is exposed as a GET that takes only the view id.
		designFormListViewService.removeView(id);
		return Result.ok();
	}

	@GetMapping("/queryLinkRecordData")
	public Result<?> queryLinkRecordData(FieldOption fieldOption){
		// FieldOption is bound from query parameters, and the two further arguments of
		// queryTableAsDict are passed as null.
		List<JSONObject> list = designFormListViewService.queryTableAsDict(fieldOption, null, null);
		return Result.ok(list);
	}

	@PostMapping("/resetOrder")
	public Result<?> resetOrder(@RequestBody JSONObject object) {
		designFormListViewService.resetOrder(object);
		return Result.ok();
	}

}
