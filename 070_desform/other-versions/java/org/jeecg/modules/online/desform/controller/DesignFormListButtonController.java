/*
 * REST endpoints under /desform/button for list-view buttons. Most handlers forward request fields
 * to the button service and wrap the result, or an empty success, in Result.ok. translateCondition
 * is the exception. It builds one synthetic form-data row per query condition and sends them in a
 * single translateData batch with the form looked up by code. It then matches the rows back to
 * their conditions by a generated id to fill each valText with dictionary text.
 * addLinkRecordRelationData turns any exception from the service into an error result instead of
 * letting it propagate.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.UUIDGenerator;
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
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("designFormListButtonController")
@RequestMapping("/desform/button")
public class DesignFormListButtonController {

	private static final Logger logger = LoggerFactory.getLogger(DesignFormListButtonController.class);

	@Autowired
	private IDesignFormListViewButtonService designFormListViewButtonService;

	@Autowired
	private IDesignFormDataService designFormDataService;

	@Autowired
	private IDesignFormService designFormService;

	@PostMapping("/save")
	public Result<?> save(@RequestBody ButtonInfo buttonInfo) {
		// The value returned by the service's save is handed back to the caller as the response
		// data.
		return Result.ok(designFormListViewButtonService.save(buttonInfo));
	}

	@PostMapping("/update")
	public Result<?> update(@RequestBody ButtonInfo buttonInfo) {
		designFormListViewButtonService.update(buttonInfo);
		return Result.ok();
	}

	@PostMapping("/rename")
	public Result<?> rename(@RequestBody ButtonInfo buttonInfo) {
		// Only the id and label are read from the body; other ButtonInfo fields are ignored.
		designFormListViewButtonService.rename(buttonInfo.getId(), buttonInfo.getLabel());
		return Result.ok();
	}

	@DeleteMapping("/remove")
	public Result<?> removeButton(@RequestParam(name = "buttonId") String id, @RequestParam(name = "designFormCode") String code) {
		// Removal needs both the button id and the form code, and both are required request
		// parameters.
		designFormListViewButtonService.remove(id, code);
		return Result.ok();
	}

	@DeleteMapping("/removeRelation")
	public Result<?> removeRelation(@RequestParam(name = "buttonId") String buttonId, @RequestParam(name = "viewId") String viewId) {
		// Only the link between this button and the given view is removed, not the button itself.
		designFormListViewButtonService.removeRelation(buttonId, viewId);
		return Result.ok();
	}

	@PostMapping("/addRelation")
	public Result<?> addRelation(@RequestBody ButtonInfo buttonInfo) {
		designFormListViewButtonService.addRelation(buttonInfo);
		return Result.ok();
	}

	@PostMapping("/setAllView")
	public Result<?> setAllView(@RequestBody ButtonInfo buttonInfo) {
		// Only the id and the allView flag are read from the body.
		designFormListViewButtonService.setAllView(buttonInfo.getId(), buttonInfo.getAllView());
		return Result.ok();
	}

	@GetMapping("/list")
	public Result<?> list(@RequestParam(name = "designFormCode") String code, @RequestParam(name = "viewId", required = false) String viewId) {
		// viewId is optional and reaches the service as null when absent; the view controller's
		// list endpoint also calls this with null.
		List<ButtonInfo> buttonList = designFormListViewButtonService.queryList(code, viewId);
		return Result.ok(buttonList);
	}

	@GetMapping("/checkOnly")
	public Result<Boolean> checkOnly(ButtonInfo buttonInfo) {
		return Result.ok(designFormListViewButtonService.checkOnly(buttonInfo));
	}

	@GetMapping("/queryById")
	public Result<ButtonInfo> queryById(@RequestParam(name = "id") String id) {
		return Result.ok(designFormListViewButtonService.queryById(id));
	}

	@PostMapping("/translateCondition")
	public Result<?> translateCondition(@RequestBody JSONObject params) {
		String code = params.getString("code");
		LambdaQueryWrapper<DesignForm> formWrapper = new LambdaQueryWrapper<>();
		// The form is matched on desformCode and is later passed to translateData.
		formWrapper.eq(DesignForm::getDesformCode, code);
		DesignForm form = designFormService.getOne(formWrapper);
		// The conditions arrive as a JSON string under "list". A missing or empty list is returned
		// unchanged before any translation.
		List<SuperQueryCondition> list = JSONArray.parseArray(params.getString("list"), SuperQueryCondition.class);
		if (list == null || list.size() < 1) {
			return Result.ok(list);
		}
		List<DesignFormData> dataList = new ArrayList<>();
		for (SuperQueryCondition condition : list) {
			// 列表值转成逗号分隔的字符串
			Object val = condition.getVal();
			// A value that is an ArrayList is joined with commas, so ["1","2"] becomes "1,2"
			// before translation.
			if (val instanceof ArrayList) {
				val = String.join(",", (ArrayList)val);
			}
			String valId = UUIDGenerator.generate();
			// 生成的id暂时存入valText,用于转译后反向匹配条件
			condition.setValText(valId);
			JSONObject jsonObj = new JSONObject();
			// Each synthetic row holds only the condition's field with its value, plus the
			// generated id, so translateData treats it like a stored record.
			jsonObj.put(condition.getField(), val);
			jsonObj.put("id", valId);
			DesignFormData data = new DesignFormData();
			data.setDesformData(jsonObj);
			// Both the object and its JSON string form are set on the row.
			data.setDesformDataJson(jsonObj.toJSONString());
			dataList.add(data);
		}
		// All conditions go through a single translation call, and the translated text is read
		// back from each row's "<field>_dictText" key.
		designFormDataService.translateData(form, dataList);
		for (DesignFormData data : dataList) {
			JSONObject obj = data.getDesformData();
			for (SuperQueryCondition condition : list) {
				// Rows are matched to conditions by the generated id. For example, a condition
				// with field "sex" and value "1" whose row comes back with sex_dictText "Male"
				// ends with valText "Male".
				if (obj.getString("id").equals(condition.getValText())) {
					String conditionText = obj.getString(condition.getField() + "_dictText");
					if (conditionText != null) {
						condition.setValText(conditionText);
					} else {
						// Without dictionary text, valText is cleared so the temporary id is not
						// returned to the client.
						condition.setValText("");
					}
					// Each generated id is unique, so the search stops at the first match.
					break;
				}
			}
		}
		return Result.ok(list);
	}

	@PostMapping("/resetSequence")
	public Result<?> resetSequence(@RequestBody JSONObject params) {
		JSONArray list = params.getJSONArray("list");
		// The ordering array is passed to the service as received.
		designFormListViewButtonService.resetSequence(list);
		return Result.ok();
	}

	@PostMapping(value = "/addLinkRecordRelationData")
	public Result<?> addLinkRecordRelationData(@RequestBody JSONObject params) {
		try {
			designFormListViewButtonService.addLinkRecordRelationData(params);
		} catch (Exception e) {
			// Only the exception message is logged and returned in the error result.
			logger.error(e.getMessage());
			return Result.error(e.getMessage());
		}
		return Result.ok();
	}

	@GetMapping(value = "/checkAddable")
	public Result<Boolean> checkAddable(@RequestParam(name = "buttonId") String buttonId, @RequestParam(name = "linkRecordId") String linkRecordId) {
		// Both the button id and the linked record id are required for the check.
		return Result.ok(designFormListViewButtonService.checkAddable(buttonId, linkRecordId));
	}

}
