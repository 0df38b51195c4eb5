/*
 * REST endpoints under /desform/view for the list views of a design form. The list endpoint
 * combines three lookups for one form code into a single JSON object: the views, the form
 * definition and all of its buttons. The other handlers forward to the view service or the form
 * service. updateViewConfig is the only handler that checks input itself, and it rejects a body
 * without an id before calling the service.
 */
package org.jeecg.modules.online.desform.controller;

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

@RestController("designFormListViewController")
@RequestMapping("/desform/view")
public class DesignFormListViewController {
	
	private static final Logger logger = LoggerFactory.getLogger(DesignFormListViewController.class);

	@Autowired
	private IDesignFormListViewService designFormListViewService;

	@Autowired
	private IDesignFormService designFormService;

	@Autowired
	private IDesignFormListViewButtonService designFormListViewButtonService;

	@GetMapping("/list")
	public Result<?> queryViewList(@RequestParam(name = "code", required = true) String code) {
		// The views, the form and the buttons are all fetched by the same code, so they describe
		// one form.
		List<ViewBasicModel> viewList = designFormListViewService.getAllView(code);
		DesignForm designForm = designFormService.getByCode(code);
		JSONObject result = new JSONObject();
		result.put("designForm", designForm);
		result.put("viewList", viewList);
		// A null viewId is passed, so the buttons are not narrowed to any view.
		result.put("buttonList", designFormListViewButtonService.queryList(code, null));
		return Result.ok(result);
	}

	@GetMapping("/queryByCode")
	public Result<?> queryViewsByCode(@RequestParam(name = "code") String code) {
		// This returns the same view list as /list without the form or the buttons.
		List<ViewBasicModel> list = designFormListViewService.getAllView(code);
		return Result.ok(list);
	}

	@GetMapping("/queryDesignByCode")
	public Result<DesignForm> queryDesignByCode(@RequestParam(name = "code", required = true) String code) {
		return Result.ok(designFormService.getByCode(code));
	}

	@PutMapping("/updateViewConfig")
	public Result<?> updateViewConfig(@RequestBody JSONObject params) {
		// A missing or empty id stops the request with an error result before anything is written.
		if (oConvertUtils.isEmpty(params.getString("id"))) {
            return Result.error("参数ID不存在!");
        }
		// The whole params object goes to updateOneProp, so its keys other than id are read by the
		// service.
		designFormListViewService.updateOneProp(params);
		return Result.ok("操作成功");
	}

	@PostMapping("/addView")
	public Result<?> addView(@RequestBody ViewBasicModel view) {
		// The service's return value from addView becomes the response data.
		return Result.ok(designFormListViewService.addView(view));
	}

	@GetMapping("/copyView")
	public Result<?> copyView(@RequestParam(name = "id", required = true) String id) {
		// The service's copyView result is returned to the client.
		return Result.ok(designFormListViewService.copyView(id));
	}

	@GetMapping("/removeView")
	public Result<?> removeView(@RequestParam(name = "id", required = true) String id) {
		// Removal is exposed as a GET request that takes the view id.
		designFormListViewService.removeView(id);
		return Result.ok();
	}

	@GetMapping(value = "/queryLinkRecordData")
	public Result<?> queryLinkRecordData(FieldOption fieldOption) {
		return Result.ok(designFormListViewService.queryMongoTableAsDict(fieldOption, null, null));
	}

	@PostMapping("/resetOrder")
	public Result<?> resetOrder(@RequestBody JSONObject params) {
		designFormListViewService.resetOrder(params);
		// The raw ordering JSON is forwarded to the service unchanged.
		return Result.ok();
	}

}
