/*
 * Exposes HTTP endpoints under /desform/button for the list-view buttons of a design form: saving,
 * updating, renaming, removing, linking buttons to views, ordering them and running checks. Most
 * endpoints hand their parameters straight to the button service and wrap the outcome in
 * Result.ok. translateCondition works differently. It looks up the form by code and builds
 * throwaway DesignFormData rows from advanced-query conditions. It runs those rows through the
 * translate service, then copies the resulting display text back onto each condition. No state is
 * kept between requests beyond the injected services.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.translate.DesformTranslateService;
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
 * 按钮
 */
@Slf4j
@RestController("designFormListButtonController")
@RequestMapping("/desform/button")
public class DesignFormButtonController{

	@Autowired
	private IDesignFormListViewButtonService designFormListViewButtonService ;

	@Autowired
	private IDesignFormDataService designFormDataService ;

	@Autowired
	private IDesignFormService designFormService;


	/**
	 * 保存
	 *
	 * @param buttonInfo
	 */
	@PostMapping("/save")
	public Result<?> saveButton(@RequestBody ButtonInfo buttonInfo){
		// Returns the ButtonInfo the service hands back, not the posted body; update and rename
		// reply with no data.
		ButtonInfo btnRes = designFormListViewButtonService.save(buttonInfo) ;
		return Result.ok(btnRes) ;
	}


	/**
	 * 更新
	 *
	 * @param buttonInfo
	 */
	@PostMapping("/update")
	public Result<?> updateButton(@RequestBody ButtonInfo buttonInfo){
		designFormListViewButtonService.update(buttonInfo) ;
		return Result.ok() ;
	}

	/**
	 * 重命名
	 *
	 * @param buttonInfo
	 */
	@PostMapping("/rename")
	public Result<?> renameButton(@RequestBody ButtonInfo buttonInfo){
		// Only id and label are read from the posted ButtonInfo; any other fields in the body are
		// ignored here.
		designFormListViewButtonService.rename(buttonInfo.getId(), buttonInfo.getLabel()) ;
		return Result.ok() ;
	}

	/**
	 * 移除
	 *
	 * @param buttonId
	 */
	@DeleteMapping("/remove")
	public Result<?> removeButton(
			@RequestParam(name = "buttonId") String buttonId,
			@RequestParam(name = "designFormCode") String designFormCode){
		// Both query parameters are required by default, so Spring rejects a request missing
		// either one before the service runs.
		designFormListViewButtonService.remove(buttonId,designFormCode) ;
		return Result.ok() ;
	}

	/**
	 * 移除关联关系
	 *
	 * @param buttonId
	 * @param viewId
	 * @return
	 */
	@DeleteMapping(value = "/removeRelation")
	public Result<?> removeButtonRelation(
			@RequestParam(name = "buttonId") String buttonId,
			@RequestParam(name = "viewId") String viewId) {
		designFormListViewButtonService.removeRelation(buttonId, viewId);
		return Result.ok();
	}

	/**
	 * 添加关联关系
	 *
	 * @param buttonInfo
	 * @return
	 */
	@PostMapping(value = "/addRelation")
	public Result<?> addButtonRelation(@RequestBody ButtonInfo buttonInfo) {
		designFormListViewButtonService.addRelation(buttonInfo);
		return Result.ok();
	}

	/**
	 * 设置全部视图
	 *
	 * @param buttonInfo
	 * @return
	 */
	@PostMapping(value = "/setAllView")
	public Result<?> setAllView(@RequestBody ButtonInfo buttonInfo) {
		// Only id and the allView flag are taken from the body.
		designFormListViewButtonService.setAllView(buttonInfo.getId(), buttonInfo.getAllView());
		return Result.ok();
	}


	/**
	 * 查询按钮列表
	 *
	 * @param designFormCode
	 * @return
	 */
	@GetMapping("/list")
	public Result<?> listButtons(
			@RequestParam(name = "designFormCode") String designFormCode,
			@RequestParam(name = "viewId", required = false) String viewId) {
		// viewId is optional and arrives as null when absent; listViews in the view controller
		// makes the same call with a null viewId.
		List<ButtonInfo> list = designFormListViewButtonService.queryList(designFormCode,viewId) ;
		return Result.ok(list) ;
	}

	/**
	 * 检查按钮是否唯一
	 *
	 * @param buttonInfo
	 * @return
	 */
	@GetMapping("/checkOnly")
	public Result<Boolean> checkButtonOnly(ButtonInfo buttonInfo){
		// With no @RequestBody, Spring binds ButtonInfo from the GET query parameters; the
		// service's boolean is returned as is.
		boolean res = designFormListViewButtonService.checkOnly(buttonInfo) ;
		return Result.ok(res) ;
	}

	/**
	 * 查询单个按钮
	 *
	 * @param id
	 * @return
	 */
	@GetMapping("/queryById")
	public Result<ButtonInfo> getButtonById(@RequestParam(name = "id") String id){
		ButtonInfo res = designFormListViewButtonService.queryById(id) ;
		return Result.ok(res) ;
	}


	/**
	 * 翻译条件查询
	 *
	 * @param jsonObject
	 */
	@PostMapping("/translateCondition")
	public Result<?> translateCondition(@RequestBody JSONObject jsonObject) {
		String code=jsonObject.getString("code") ;

		// getOne matches desformCode by equality to find the DesignForm the translator needs.
		LambdaQueryWrapper<DesignForm> lambdaQueryWrapper = new LambdaQueryWrapper<>();
		lambdaQueryWrapper.eq(DesignForm::getDesformCode, code);
		DesignForm designForm = designFormService.getOne(lambdaQueryWrapper);

		String listJson=jsonObject.getString("list") ;

		// The "list" entry is read as a JSON string and parsed into conditions; if that yields
		// null or an empty list, the block is skipped and that value is returned untranslated.
		List<SuperQueryCondition> superQueryConditions =JSONArray.parseArray(listJson,SuperQueryCondition.class) ;

		if(superQueryConditions !=null && superQueryConditions.size()>0) {
			List<DesignFormData> designFormDataList = new java.util.ArrayList<>();

			for (SuperQueryCondition queryCondition : superQueryConditions) {
				Object obj = queryCondition.getVal();
				// List values are joined with commas so the translator sees one string, e.g.
				// ["1","2"] becomes "1,2"; any other value is stored unchanged.
				if (obj instanceof ArrayList) {
					ArrayList<String> strings = (ArrayList<String>) obj;
					obj = String.join(",", strings);
				}
				// 临时id用于翻译后回找对应的条件
				String temp = IdWorker.getIdStr();
				// valText holds the temporary id until the translated rows are matched back below.
				queryCondition.setValText(temp);
				JSONObject jobj = new JSONObject();
				// Each row carries only this condition's field and value plus the temporary id,
				// e.g. {"sex":"1,2","id":tmp}, so one row stands for one condition.
				jobj.put(queryCondition.getField(), obj);
				jobj.put("id", temp);

				DesignFormData designFormData = new DesignFormData();
				designFormData.setDesformData(jobj);
				designFormData.setDesformDataJson(jobj.toJSONString());
				designFormDataList.add(designFormData);
			}
			// Translation runs once over the whole list rather than once per condition.
			translService.translateData(designForm, designFormDataList);

			for(DesignFormData designFormData: designFormDataList){
				JSONObject data=designFormData.getDesformData();
				for(SuperQueryCondition queryCondition : superQueryConditions){
					// Rows are matched to conditions by temporary id; each id is freshly
					// generated, so at most one condition matches and the loop breaks after it.
					if(data.getString("id").equals(queryCondition.getValText())){
						// Display text is read under field + "_dictText", e.g. "sex_dictText";
						// when that key is absent, valText is set to an empty string instead of
						// keeping the temporary id.
						String dictText=data.getString(queryCondition.getField()+"_dictText");
						if(dictText!=null){
							queryCondition.setValText(dictText);
						}else{
							queryCondition.setValText("");
						}
						break ;
					}
				}
			}
		}
		return Result.ok(superQueryConditions);
	}


	@Lazy
	@Autowired
	DesformTranslateService translService ;



	/**
	 * 重置顺序
	 *
	 * @param jsonObject
	 */
	@PostMapping("/resetSequence")
	public Result<?> resetButtonSequence(@RequestBody JSONObject jsonObject) {
		JSONArray buttonList = jsonObject.getJSONArray("list");

		// The "list" array is passed on unchanged; the service defines its element format.
		designFormListViewButtonService.resetSequence(buttonList) ;

		return Result.ok() ;
	}


	/**
	 * 保存关联记录的生成记录的关联关系
	 *
	 * @param jsonObject
	 */
	@PostMapping("/addLinkRecordRelationData")
	public Result<?> addLinkRecordRelation(@RequestBody JSONObject jsonObject){
		// Unlike the other endpoints, failures here are caught: the message is logged and sent
		// back in Result.error instead of propagating.
		try{
			designFormListViewButtonService.addLinkRecordRelationData(jsonObject) ;
		}catch (Exception e){
			log.error(e.getMessage());
			return Result.error(e.getMessage()) ;
		}
		return Result.ok() ;
	}

	/**
	 * 检查是否可添加数据
	 *
	 * @param buttonId
	 * @param linkRecordId
	 * @return
	 */
	@GetMapping("/checkAddable")
	public Result<Boolean> checkButtonAddable(
			@RequestParam(name = "buttonId") String buttonId,
			@RequestParam(name = "linkRecordId")String linkRecordId
	){
		// Both ids are required query parameters; the service's boolean is returned unchanged.
		boolean res = designFormListViewButtonService.checkAddable(buttonId, linkRecordId) ;
		return Result.ok(res) ;
	}

}
