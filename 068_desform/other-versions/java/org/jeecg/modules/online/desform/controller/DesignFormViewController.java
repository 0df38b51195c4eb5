/*
 * Handles /desform/view requests for a design form's list views. It lists views in full, in a lite
 * form, or bundled with the form design and its buttons. It also fetches a view by id, adds,
 * copies, removes, reorders, sorts and updates views, and loads link-record data as dictionary
 * items. listViews is the one handler that combines services. It reads the views and the
 * DesignForm by code, copies the design's config.titleField onto gantt views and adds the form's
 * buttons. Each other handler wraps a single service call.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ViewBasicModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewButtonService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 列表视图
 */

@Slf4j
@RestController("designFormListViewController")
@RequestMapping("/desform/view")
public class DesignFormViewController{

	@Autowired
	private IDesignFormListViewService designFormListViewService ;

	@Autowired
	private IDesignFormService designFormService;

	@Autowired
	private IDesignFormListViewButtonService designFormListViewButtonService;

	/**
	 * 查询视图列表
	 *
	 * @param code
	 * @return
	 */
	@GetMapping("/list")
	public Result<?> listViews(@RequestParam(name = "code", required = true) String code) {

		List<JSONObject> viewList = designFormListViewService.getAllView(code) ;

		DesignForm designForm = designFormService.getByCode(code);

		JSONObject res = new JSONObject();
		res.put("designForm", designForm);


		// The design JSON is parsed on every request; the form must exist and its design must hold
		// a config object for titleField to be read.
		JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());

		String titleField = designJson.getJSONObject("config").getString("titleField");

		for (JSONObject item :viewList){
			// Only views whose type is exactly "gantt" get the field, e.g. config
			// {"titleField":"name"} sets titleField "name" on each gantt view; other types are
			// untouched.
			if("gantt".equals(item.getString("type"))) {
				item.put("titleField", titleField);
			}
		}

		res.put("viewList", viewList);
		// Passes null for viewId, the same call /desform/button/list makes when viewId is omitted.
		List<ButtonInfo> list=designFormListViewButtonService.queryList(code,null);
		res.put("buttonList",list);



		return Result.ok(res);
	}

	/**
	 * 根据formCode查询视图列表
 	 *
	 * @param code
	 * @return
	 */
	@GetMapping("/queryByCode")
	public Result<?> queryViewsByCode(@RequestParam(name = "code") String code) {
		List<JSONObject> list = designFormListViewService.getAllView(code) ;

		return Result.ok(list);
	}

	/**
	 * 根据表单code查询视图列表
	 * 精简版，不返回完整信息
	 *
	 * @param code
	 * @return
	 */
	@GetMapping("/queryByCodeLite")
	public Result<?> queryLiteViews(@RequestParam(name = "code") String code) {
		List<JSONObject> list = designFormListViewService.getAllView(code) ;

		// Each view is cut down to id, name, type and seq; the stored "_id" key is exposed as
		// "id", and seq keeps its original type because it is copied with get.
		List<JSONObject> liteList = list.stream().map( item -> {
			JSONObject liteItem = new JSONObject() ;
			liteItem.put("id",item.getString("_id"));
			liteItem.put("name",item.getString("name"));
			liteItem.put("type",item.getString("type"));
			liteItem.put("seq",item.get("seq"));
			return liteItem ;
		}).collect(Collectors.toList());

		return Result.ok(liteList);
	}

	/**
	 * 根据id查询视图
	 *
	 * @param id
	 * @return
	 */
	@GetMapping("/queryById")
	public Result<?> getViewById(@RequestParam(name = "id") String id){
		JSONObject json = designFormListViewService.getViewById(id) ;
		// A missing view yields an error Result naming the id instead of ok(null).
		if(json == null){
			return Result.error("视图不存在，id=" + id) ;
		}else{
			return Result.ok(json) ;
		}
	}

	/**
	 * 查询设计配置
	 *
	 * @return
	 */
	@GetMapping(value = "/queryDesignByCode")
	public Result<DesignForm> queryDesignByCode(@RequestParam(name = "code", required = true) String code) {
		DesignForm designForm = designFormService.getByCode(code);
		return Result.ok(designForm);
	}

	/**
	 * 更新视图配置
	 *
	 * @param json
	 * @return
	 */
	@PutMapping("/updateViewConfig")
	public Result<?> updateViewConfig(@RequestBody JSONObject json) {
		String viewId = json.getString("id");
		// The body must carry an id; when oConvertUtils.isEmpty reports it empty, the service is
		// not called, otherwise the whole body goes to updateOneProp.
		if (oConvertUtils.isEmpty(viewId)) {
			return Result.error("参数ID不存在!");
		}
		designFormListViewService.updateOneProp(json) ;
		return Result.ok("操作成功");
	}

	/**
	 * 添加视图
	 *
	 * @param viewBasicModel
	 * @return
	 */
	@PostMapping(value = "/addView")
	public Result<?> addView(@RequestBody ViewBasicModel viewBasicModel) {
		String id = designFormListViewService.addView(viewBasicModel) ;
		return Result.ok(id) ;
	}

	/**
	 * 复制
	 *
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/copyView")
	public Result<?> copyView(@RequestParam(name = "id", required = true) String id) {
		// Replies with the id the service returns for the new copy.
		String newId = designFormListViewService.copyView(id) ;

		return Result.ok(newId) ;
	}

	/**
	 * 移除
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/removeView")
	public Result<?> removeView(@RequestParam(name = "id", required = true) String id) {
		designFormListViewService.removeView(id) ;
		return Result.ok() ;
	}

	/**
	 * 查询关联记录数据
	 *
	 * @param fieldOption
	 * @return
	 */
	@GetMapping(value = "/queryLinkRecordData")
	public Result<?> queryLinkRecordData(FieldOption fieldOption) {
		// FieldOption is bound from query parameters; the two other arguments are passed as null.
		List<JSONObject> res = designFormListViewService.queryTableAsDict(fieldOption, null, null) ;
		return Result.ok(res);
	}

	/**
	 * 重置视图顺序
	 *
	 * @param json
	 * @return
	 */
	@PostMapping("/resetOrder")
	public Result<?> resetViewOrder(@RequestBody JSONObject json) {
		designFormListViewService.resetOrder(json) ;
		return Result.ok() ;
	}

	/**
	 * 视图排序
	 *
	 * @param id
	 * @param after
	 * @return
	 */
	@PostMapping(value = "/sortView")
	public Result<?> sortView(@RequestParam(name = "id") String id,@RequestParam(name = "after") String after) {
		// Both id and after are required query parameters and go to sortView as given.
		designFormListViewService.sortView(id, after) ;
		return Result.ok();
	}

}
