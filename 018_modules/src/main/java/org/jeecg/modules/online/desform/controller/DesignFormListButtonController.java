/*
 * REST endpoints under /desform/button that manage list-view buttons and their links to views by
 * passing request bodies or parameters straight to the button service and wrapping the outcome in
 * a Result. translateCondition is the one handler with its own logic. It turns each query
 * condition into a throwaway form-data row, runs those rows through the translation service
 * against the form found by code, and copies the resulting dictionary text back onto each
 * condition. addLinkRecordRelationData is the only handler that catches exceptions, returning them
 * as an error Result.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.translate2.DesformTranslService;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.model.SuperQueryCondition;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewButtonService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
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
 * <p>
 * 在线表单一览按钮 前端控制器
 * </p>
 *
 */
@Slf4j
@RestController("designFormListButtonController")
@RequestMapping("/desform/button")
public class DesignFormListButtonController {

	@Autowired
    private IDesignFormListViewButtonService designFormListViewButtonService;

	@Autowired
	private IDesignFormDataService designFormDataService;

	@Autowired
	private IDesignFormService designFormService;

	/**
	 * Injected lazily, so Spring supplies a proxy and resolves the real bean on first use; only
	 * translateCondition calls it.
	 */
	@Lazy
	@Autowired
	DesformTranslService translService;
	/**
	 * 保存按钮
	 * @param buttonInfo
	 * @return
	 */
	@PostMapping(value = "/save")
    public Result<?> save(@RequestBody ButtonInfo buttonInfo) {
		// Returns the object the service hands back rather than the request body.
		ButtonInfo info = designFormListViewButtonService.save(buttonInfo);
        return Result.ok(info);
    }

	/**
	 * 更新按钮所有信息
	 * @param buttonInfo
	 * @return
	 */
	@PostMapping(value = "/update")
	public Result<?> update(@RequestBody ButtonInfo buttonInfo){
		designFormListViewButtonService.update(buttonInfo);
		return Result.ok();
	}

	/**
	 * 修改按钮名称
	 * @param buttonInfo
	 * @return
	 */
	@PostMapping(value = "/rename")
	public Result<?> rename(@RequestBody ButtonInfo buttonInfo){
		// Only the id and label fields of the body are read; any other fields sent are ignored.
		designFormListViewButtonService.rename(buttonInfo.getId(), buttonInfo.getLabel());
		return Result.ok();
	}

	/**
	 * 删除按钮及其所有与视图的关联
	 * @param buttonId 按钮id
	 * @return
	 */
	@DeleteMapping(value = "/remove")
	public Result<?> remove(@RequestParam(name = "buttonId") String buttonId,
			@RequestParam(name = "designFormCode") String designFormCode) {
		// The form code travels with the button id, so the service receives both to carry out the
		// removal.
		designFormListViewButtonService.remove(buttonId, designFormCode);
		return Result.ok();
	}

	/**
	 * 与视图取消关联
	 * @param buttonId 按钮id
	 * @param viewId 视图id
	 * @return
	 */
	@DeleteMapping(value = "/removeRelation")
	public Result<?> removeRelation(@RequestParam(name = "buttonId") String buttonId,
			@RequestParam(name = "viewId") String viewId) {
		designFormListViewButtonService.removeRelation(buttonId, viewId);
		return Result.ok();
	}

	/**
	 * 与视图关联
	 * @param buttonInfo
	 * @return
	 */
	@PostMapping(value = "/addRelation")
	public Result<?> addRelation(@RequestBody ButtonInfo buttonInfo){
		designFormListViewButtonService.addRelation(buttonInfo);
		return Result.ok();
	}

	/**
	 * 设置是否为所有视图可见
	 * @param buttonInfo
	 * @return
	 */
	@PostMapping(value = "/setAllView")
	public Result<?> setAllView(@RequestBody ButtonInfo buttonInfo){
		// Only id and allView are read from the body.
		designFormListViewButtonService.setAllView(buttonInfo.getId(), buttonInfo.getAllView());
		return Result.ok();
	}

	/**
	 * 根据表单编号或视图id查询按钮列表
	 *
	 * @param designFormCode 表单编号
	 * @param viewId   视图id（可选）
	 * @return
	 */
	@GetMapping(value = "/list")
	public Result<?> list(@RequestParam(name = "designFormCode") String designFormCode,
						  @RequestParam(name = "viewId", required = false) String viewId) {
		// viewId is null when the parameter is omitted and is passed on as null.
		List<ButtonInfo> list = designFormListViewButtonService.queryList(designFormCode, viewId);
		return Result.ok(list);
	}

	/**
	 * 检查按钮是否唯一
	 * @param buttonInfo
	 * @return
	 */
	@GetMapping(value = "/checkOnly")
	public Result<Boolean> checkOnly(ButtonInfo buttonInfo) {
		// ButtonInfo is bound from query parameters, not a body, because this is a GET handler;
		// the service's boolean is returned unchanged.
		boolean flag = designFormListViewButtonService.checkOnly(buttonInfo);
		return Result.ok(flag);
	}

	/**
	 * 根据id查询按钮信息
	 *
	 * @param id 按钮id
	 * @return
	 */
	@GetMapping(value = "/queryById")
	public Result<ButtonInfo> queryById(@RequestParam(name = "id") String id) {
		ButtonInfo buttonInfo = designFormListViewButtonService.queryById(id);
		return Result.ok(buttonInfo);
	}

	/**
	 * Expects a body with "code" (the form code) and "list" (a JSON array of SuperQueryCondition),
	 * and returns the same conditions with valText filled in.
	 */
	@PostMapping(value = "/translateCondition")
	public Result<?> translateCondition(@RequestBody JSONObject jsonObject) {
		String code = jsonObject.getString("code");
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(DesignForm::getDesformCode, code);
		// The form found by code is used only as the form argument of translateFormDataList below.
		DesignForm designForm = designFormService.getOne(queryWrapper);
		String listJson = jsonObject.getString("list");
		List<SuperQueryCondition> conditionList = JSONArray.parseArray(listJson, SuperQueryCondition.class);
		// When "list" is absent or empty, nothing is translated and the possibly null list is
		// returned as is.
		if (conditionList != null && conditionList.size() > 0) {

			List<DesignFormData> designFormDataList = new ArrayList<>();
			for (SuperQueryCondition condition : conditionList) {
				Object val = condition.getVal();
				// Multi-value conditions are flattened to one comma-separated string, e.g. a value
				// of [1, 2] becomes "1,2", so the whole set is translated as a single field value.
				if (val instanceof Collection) {
					Collection list = (Collection) val;
					//数组规定条件查询，获取该值所对应的字典文本
					val = String.join(",", (CharSequence[]) list.stream().map(Object::toString).toArray(CharSequence[]::new));
				}

				// The generated id is parked in valText as a correlation key that links each
				// throwaway row back to its condition after translation; it is always overwritten
				// in the second loop.
				String rowId = IdWorker.getIdStr();
				condition.setValText(rowId);
				JSONObject json = new JSONObject();
				// Each row holds only the condition's field and the id, so translation works on
				// that one value.
				json.put(condition.getField(), val);
				json.put("id", rowId);
				DesignFormData designFormData = new DesignFormData();
				designFormData.setDesformData(json);
				designFormData.setDesformDataJson(json.toJSONString());
				designFormDataList.add(designFormData);
			}
			// After this call the second loop reads the key field + "_dictText" from each row's
			// desformData to get the translated text.
			translService.translateFormDataList(designForm, designFormDataList);

			for (DesignFormData designFormData : designFormDataList) {
				JSONObject json = designFormData.getDesformData();
				for (SuperQueryCondition condition : conditionList) {

					// Finds the condition whose temporary id matches this row. For field "sex" the
					// text is read from "sex_dictText".
					if (json.getString("id").equals(condition.getValText())) {
						String text = json.getString(condition.getField() + "_dictText");
						if (text != null) {
							condition.setValText(text);
							break;
						}
						// If no text came back, valText is cleared so the temporary id is not
						// returned to the caller.
						condition.setValText("");
						break;
					}
				}
			}
		}
		return Result.ok(conditionList);
	}

	/**
	 * 重置排序
	 * @param json
	 * @return
	 */
	@PostMapping(value = "/resetSequence")
	public Result<?> resetSequence(@RequestBody JSONObject json) {
		JSONArray array = json.getJSONArray("list");
		designFormListViewButtonService.resetSequence(array);
		return Result.ok();
	}

	@PostMapping(value = "/addLinkRecordRelationData")
	public Result<?> addLinkRecordRelationData(@RequestBody JSONObject json) {
		try {
			designFormListViewButtonService.addLinkRecordRelationData(json);
		} catch (Exception e) {
			// Only the message is logged, with no stack trace, and the same message is sent back
			// in the error Result.
			log.error(e.getMessage());
			return Result.error(e.getMessage());
		}
		return Result.ok();
	}

	@GetMapping(value = "/checkAddable")
	public Result<Boolean> checkAddable(@RequestParam(name = "buttonId") String buttonId,
										@RequestParam(name = "linkRecordId") String linkRecordId) {
		boolean flag = designFormListViewButtonService.checkAddable(buttonId, linkRecordId);
		return Result.ok(flag);
	}
}
