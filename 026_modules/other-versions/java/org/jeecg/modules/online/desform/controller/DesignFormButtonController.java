/*
 * Exposes REST endpoints under /desform/button that manage custom buttons on a form's list views.
 * Each handler passes request data to the list-view button service and wraps the return value in
 * Result. Most handlers only forward arguments. translateCondition is the exception: it loads the
 * form design by code and turns each query condition into a one-field throwaway record keyed by a
 * generated id. It then runs the dictionary translator over those records and copies the
 * translated text back onto the matching condition.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.translate.DesformTranslator;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.model.SuperQueryCondition;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewButtonService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 在线表单列表视图自定义按钮
 */
@RestController("designFormListButtonController")
@RequestMapping("/desform/button")
public class DesignFormButtonController {
	private static final Logger log = LoggerFactory.getLogger(DesignFormButtonController.class);

	@Autowired
	private IDesignFormListViewButtonService designFormListViewButtonService;
	@Autowired
	private IDesignFormDataService designFormDataService;
	@Autowired
	private IDesignFormService designFormService;
	/**
	 * Injected as a lazy proxy, so the translator bean is only resolved when translateCondition
	 * first calls it.
	 */
	@Lazy
	@Autowired
	DesformTranslator translService;

	@PostMapping("/save")
	public Result<?> save(@RequestBody ButtonInfo info) {
		// Returns whatever the service's save yields as the payload, unlike update and rename,
		// which return an empty success.
		return Result.ok(designFormListViewButtonService.save(info));
	}

	@PostMapping("/update")
	public Result<?> update(@RequestBody ButtonInfo info) {
		designFormListViewButtonService.update(info);
		return Result.ok();
	}

	@PostMapping("/rename")
	public Result<?> rename(@RequestBody ButtonInfo info) {
		// Only the id and the new label of the posted button are used; other fields in the body
		// are ignored here.
		designFormListViewButtonService.rename(info.getId(), info.getLabel());
		return Result.ok();
	}

	@DeleteMapping("/remove")
	public Result<?> remove(@RequestParam(name = "buttonId") String buttonId, @RequestParam(name = "designFormCode") String designFormCode) {
		designFormListViewButtonService.remove(buttonId, designFormCode);
		return Result.ok();
	}

	@DeleteMapping("/removeRelation")
	public Result<?> removeRelation(@RequestParam(name = "buttonId") String buttonId, @RequestParam(name = "viewId") String viewId) {
		designFormListViewButtonService.removeRelation(buttonId, viewId);
		return Result.ok();
	}

	@PostMapping("/addRelation")
	public Result<?> addRelation(@RequestBody ButtonInfo info) {
		designFormListViewButtonService.addRelation(info);
		return Result.ok();
	}

	@PostMapping("/setAllView")
	public Result<?> setAllView(@RequestBody ButtonInfo info) {
		designFormListViewButtonService.setAllView(info.getId(), info.getAllView());
		return Result.ok();
	}

	@GetMapping("/list")
	public Result<?> list(@RequestParam(name = "designFormCode") String designFormCode, @RequestParam(name = "viewId", required = false) String viewId) {
		// viewId may be omitted, in which case null reaches queryList, as the view controller's
		// list endpoint also passes.
		return Result.ok(designFormListViewButtonService.queryList(designFormCode, viewId));
	}

	@GetMapping("/checkOnly")
	public Result<Boolean> checkOnly(ButtonInfo info) {
		// Without @RequestBody the ButtonInfo is bound from query parameters, since this is a GET.
		return Result.ok(designFormListViewButtonService.checkOnly(info));
	}

	@GetMapping("/queryById")
	public Result<ButtonInfo> queryById(@RequestParam(name = "id") String id) {
		return Result.ok(designFormListViewButtonService.queryById(id));
	}

	@PostMapping("/translateCondition")
	public Result<?> translateCondition(@RequestBody JSONObject object) {
		String code = object.getString("code");
		LambdaQueryWrapper<DesignForm> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(DesignForm::getDesformCode, code);
		DesignForm designForm = designFormService.getOne(wrapper);
		// The conditions arrive as a JSON string under list; a missing or empty list skips all
		// translation and is returned as parsed, possibly null.
		List<SuperQueryCondition> list = JSONArray.parseArray(object.getString("list"), SuperQueryCondition.class);
		if (list != null && list.size() > 0) {
			List<DesignFormData> dataList = new ArrayList<>();
			for (SuperQueryCondition condition : list) {
				Object val = condition.getVal();
				// An ArrayList value is flattened to a comma-joined string, so ["1", "2"] becomes
				// "1,2" and fits in a single field of the throwaway record.
				if (val instanceof ArrayList) {
					val = String.join(",", (ArrayList) val);
				}
				// The generated id is parked in valText as a temporary key that links each
				// translated record back to its condition below; it is overwritten once that
				// record is matched.
				String id = IdWorker.getIdStr();
				condition.setValText(id);
				JSONObject valObj = new JSONObject();
				// For field sex with value 1 the record is {sex: 1, id: <generated id>}, shaped
				// like stored form data so the translator can process it.
				valObj.put(condition.getField(), val);
				valObj.put("id", id);
				DesignFormData data = new DesignFormData();
				data.setDesformData(valObj);
				data.setDesformDataJson(valObj.toJSONString());
				dataList.add(data);
			}
			// Translates all records in one call; the loop below expects each record to gain a
			// <field>_dictText key for its field.
			translService.translateAll(designForm, dataList);
			for (DesignFormData data : dataList) {
				JSONObject dataJson = data.getDesformData();
				for (SuperQueryCondition v : list) {
					// Matches by the generated id and stops at the first hit, since each id was
					// created for exactly one condition.
					if (dataJson.getString("id").equals(v.getValText())) {
						String valText = dataJson.getString(v.getField() + "_dictText");
						// When no dictionary text was produced, valText is set to empty rather
						// than left holding the id.
						if (valText != null) {
							v.setValText(valText);
							break;
						} else {
							//未查询到字典数据，设置条件值为空
							v.setValText("");
							break;
						}
					}
				}
			}
		}
		return Result.ok(list);
	}

	/**
	 * 按照排序重置所有自定义按钮顺序
	 * @param object
	 * @return
	 */
	@PostMapping("/resetSequence")
	public Result<?> resetSequence(@RequestBody JSONObject object) {
		// Forwards the list array from the body as-is; its contents are interpreted by the
		// service.
		JSONArray jsonArray = object.getJSONArray("list");
		designFormListViewButtonService.resetSequence(jsonArray);
		return Result.ok();
	}

	@PostMapping("/addLinkRecordRelationData")
	public Result<?> addLinkRecordRelationData(@RequestBody JSONObject object) {
		try{
			// Any exception from the service is logged with its message only and returned as an
			// error result instead of propagating.
			designFormListViewButtonService.addLinkRecordRelationData(object);
		}catch(Exception e){
			log.error(e.getMessage());
			return Result.error(e.getMessage());
		}
		return Result.ok();
	}

	@GetMapping("/checkAddable")
	public Result<Boolean> checkAddable(@RequestParam(name = "buttonId") String buttonId, @RequestParam(name = "linkRecordId") String linkRecordId) {
		return Result.ok(designFormListViewButtonService.checkAddable(buttonId, linkRecordId));
	}
}
