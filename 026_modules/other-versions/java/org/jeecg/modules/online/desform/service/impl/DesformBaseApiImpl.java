/*
 * Implements the cross-module design-form API by delegating to the form, form-data, list-view,
 * button, chart-config, drag and translator services. Record reads load data by form code and copy
 * it into DesignFormDataVo. The translating variants first run DesignFormTranslator over a list of
 * records and then fill link fields through the data service. The app-copy methods read the
 * old-to-new mappings carried by LowAppCopyMenu (form codes, ids, drag pages, views, processes,
 * dictionaries, tenant) and rewrite forms, list buttons and charts to use them. They only read
 * those maps, so the maps must be filled before they are called.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.api.dto.DragRelIdsDTO;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.drag.api.IDragBaseApi;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.translate.DesignFormTranslator;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.model.DesignFormListChartConfig;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListChartConfigService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewButtonService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 低代码模块提供给其他模块的接口实现
 */
@Slf4j
@Service("desformBaseApiImpl")
public class DesformBaseApiImpl implements IDesformBaseApi {
	@Autowired
	IDesignFormService designFormService;
	@Autowired
	IDesignFormDataService dataService;
	@Lazy
	@Autowired
	IDesignFormListViewService designFormListViewService;
	@Lazy
	@Autowired
	IDragBaseApi dragBaseApi;
	@Autowired
	IDesignFormListViewButtonService designFormListViewButtonService;

	@Autowired
	IDesignFormListChartConfigService designFormListChartConfigService;
	@Lazy
	@Autowired
	DesignFormTranslator translService;


	@Override
	public DesignFormDataVo getDataById(String desformCode, String id) {
		// When no record matches, this returns an empty VO rather than null, so callers must check
		// its fields instead of checking for null.
		DesignFormData byId = dataService.getById(desformCode, id);
		DesignFormDataVo dataVo = new DesignFormDataVo();
		if (byId != null) {
			BeanUtils.copyProperties(byId, dataVo);
		}
		return dataVo;
	}

	@Override
	public DesignFormDataVo getTranslateDataById(String desformCode, String id) {
		// The single record is wrapped in a list because both the translator and the link-field
		// lookup take lists; the VO is copied from tempList.get(0) after both calls so it reflects
		// what they did to the list entry.
		DesignFormData byId = dataService.getById(desformCode, id);
		List<DesignFormData> tempList = new ArrayList<>();
		DesignForm designForm = designFormService.getByCode(desformCode);
		tempList.add(byId);
		translService.translateAll(designForm,tempList);
		dataService.queryLinkFieldData(designForm, tempList, true);
		DesignFormDataVo dataVo = new DesignFormDataVo();
		if (byId != null) {
			BeanUtils.copyProperties(tempList.get(0), dataVo);
		}
		return dataVo;
	}

	@Override
	public List<DesignFormDataVo> getDataByIds(String desformCode, String ids) {
		// ids is a comma-separated string, so "a1,b2" becomes [a1, b2]; parts are not trimmed, so
		// "a1, b2" keeps the leading space on the second id.
		List<String> idList = Arrays.asList(ids.split(","));
		List<DesignFormData> byIds = dataService.getByIds(desformCode, idList);
		List<DesignFormDataVo> dataVoList = new ArrayList<>(byIds.size());
		for (DesignFormData data : byIds) {
			DesignFormDataVo vo = new DesignFormDataVo();
			BeanUtils.copyProperties(data, vo);
			dataVoList.add(vo);
		}
		return dataVoList;
	}

	@Override
	public boolean updateDataById(String desformCode, String id, JSONObject jsonData) {
		// The id and form code are set after the JSON is wrapped, so the update targets this id
		// and form whatever the JSON itself holds.
		DesignFormData data = new DesignFormData(desformCode, jsonData);
		data.setId(id);
		data.setDesformCode(desformCode);
		return dataService.updateById(data);
	}

	@Override
	public boolean deleteDataById(String desformCode, String ids) {
		// The same comma split as getDataByIds is used, so one call can delete several records of
		// one form.
		List<String> idList = Arrays.asList(ids.split(","));
		return dataService.removeBatchByIds(desformCode, idList);
	}

	@Override
	public JSONObject translateListDataByJsonArray(String desformCode, JSONArray dataList) {
		// Passing null for onlyFields makes the overload below take its translate-everything
		// branch.
		return translateListDataByJsonArray(desformCode,  null, dataList);
	}

	/**
	 * Each JSON row is wrapped as a record of the form, and either only the named fields or all
	 * fields are translated. Link fields are then filled on the same rows, and the method returns
	 * the translator's JSONObject.
	 */
	@Override
	public JSONObject translateListDataByJsonArray(String desformCode, String onlyFields, JSONArray dataList) {
		DesignForm designForm = designFormService.getByCode(desformCode);
		// An unknown form code fails with an exception before any row is wrapped.
		if (designForm == null) {
			throw new JeecgBootException(desformCode + " 不存在");
		}
		List<DesignFormData> formDataList = new ArrayList<>();
		for (int i = 0; i < dataList.size(); i++) {
			JSONObject jsonObject = dataList.getJSONObject(i);
			formDataList.add(new DesignFormData(desformCode, jsonObject));
		}
		JSONObject translateData;
		if (oConvertUtils.isNotEmpty(onlyFields)) {
			// For example, "name,gender,name" becomes the set {name, gender}, because duplicates
			// collapse.
			Set<String> fields = new HashSet<>(Arrays.asList(onlyFields.split(",")));
			translateData = translService.translateForm(designForm, formDataList, fields);
		} else {
			translateData = translService.translateAll(designForm, formDataList);
		}
		// This runs after either branch, on the same row objects the translator received.
		dataService.queryLinkFieldData(designForm, formDataList, true);
		return translateData;
	}

	@Override
	public boolean deleteDesignForm(String designFormCode) {
		return designFormService.deleteAll(designFormCode);
	}

	/**
	 * 	低代码应用复制表单
	 */
	@Override
	public LowAppCopyMenu copyDesignForm(LowAppCopyMenu lowAppCopyMenu) {
		return designFormService.copyDesignForm(lowAppCopyMenu);
	}

	/**
	 * 	低代码应用复制表单
	 *  更新表单JSON
	 */
	@Override
	public void updateDesignFormJson(LowAppCopyMenu lowAppCopyMenu) {
		// Only the new form codes, which are the mapping's values, are updated. Each call is given
		// the full form-code, app-id and dictionary-code maps, and a null or empty mapping does
		// nothing.
		Map<String, String> formCodeMapping = lowAppCopyMenu.getFormCodeMapping();
		if (formCodeMapping != null && formCodeMapping.size() > 0) {
			Collection<String> formCodes = formCodeMapping.values();

			for (String formCode : formCodes) {
				designFormService.updateDesignFormJson(formCode, formCodeMapping, lowAppCopyMenu.getAppIdMapping(), lowAppCopyMenu.getDictCodeMapping());
			}
		}
	}

	@Override
	public void coverDesignForm(LowAppCopyMenu lowAppCopyMenu) {
		designFormService.coverDesignForm(lowAppCopyMenu);
	}

	@Override
	public List<JSONObject> getViewListByCode(String desformCode) {
		return designFormListViewService.getAllView(desformCode);
	}

	@Override
	public void updateLowAppButtonProcessId(LowAppCopyMenu lowAppCopyMenu) {
		List<String> designFormCodeList = lowAppCopyMenu.getDesignFormCodeList();
		// Each button of the listed forms whose process id is a key in processIdMapping gets the
		// mapped id. Buttons with no process id, or with no mapping entry, are left unchanged.
		if (designFormCodeList.size() > 0) {
			Map<String, String> processIdMapping = lowAppCopyMenu.getProcessIdMapping();
			List<ButtonInfo> buttonInfoList = designFormListViewButtonService.queryButtonByCode(designFormCodeList);
			if (buttonInfoList != null && buttonInfoList.size()>0) {
				for (ButtonInfo buttonInfo : buttonInfoList) {
					String processId = buttonInfo.getProcessId();
					if (oConvertUtils.isEmpty(processId)) {
						continue;
					}
					String mappingProcessId = processIdMapping.get(processId);
					if (oConvertUtils.isNotEmpty(mappingProcessId)) {
						//需要复制流程的按钮，在应用复制流程后更新processId
						designFormListViewButtonService.updateProcessId(buttonInfo.getId(), mappingProcessId);
					}
				}
			}
		}
	}

	/**
	 * 	复制图表
	 * @param lowAppCopyMenu
	 */
	@Override
	public void copyLowAppChart(LowAppCopyMenu lowAppCopyMenu) {
		//原表单Code
		Map<String, String> formCodeMapping = lowAppCopyMenu.getFormCodeMapping();
		Map<String, String> formIdMapping =lowAppCopyMenu.getFormIdMapping();
		// 拖拽页面ID映射关系
		Map<String, String> dragIdMapping = lowAppCopyMenu.getDragIdMapping();
		// 低代码视图ID映射关系
		Map<String, String> viewIdMapping = lowAppCopyMenu.getViewIdMapping();
		Map<String, String> processIdMapping = lowAppCopyMenu.getProcessIdMapping();
		//字典code映射关系
		Map<String, String> dictCodeMapping = lowAppCopyMenu.getDictCodeMapping();
		// Charts are looked up by the original form codes, which are the mapping's keys. Each
		// chart found is saved as a new record copied from the original.
		List<String> designFormCodes = new ArrayList<String>(formCodeMapping.keySet());
		if (designFormCodes != null && designFormCodes.size()>0) {
			List<DesignFormListChartConfig> chartList = designFormListChartConfigService.queryChartListByFormCode(designFormCodes);
			if (chartList != null && chartList.size()>0) {
				List<DesignFormListChartConfig> chartConfigList = new ArrayList<>();
				for (DesignFormListChartConfig chart:chartList) {
					DesignFormListChartConfig designFormListChartConfig = new DesignFormListChartConfig();
					BeanUtils.copyProperties(chart, designFormListChartConfig);
					//去掉id，要保存一条新数据
					designFormListChartConfig.setId(null);
					// The copy gets a fresh creation time instead of the one copied from the
					// source chart.
					designFormListChartConfig.setCreateTime(new Date());
					//低代码表单编码
					String designFormCode = chart.getDesignFormCode();
					// When the chart's form code has no entry in the mapping, the copy keeps the
					// original code.
					String mappingDesignFormCode = formCodeMapping.get(designFormCode);
					if (mappingDesignFormCode != null) {
						designFormListChartConfig.setDesignFormCode(mappingDesignFormCode);
					}
					String chartId = chart.getChartId();
					// Every mapping plus the tenant id goes to copyPageCrossApp, and the page id
					// it returns replaces the copied chart's chartId.
					DragRelIdsDTO dragRelIdsDTO = new DragRelIdsDTO(chartId,formCodeMapping,formIdMapping,dragIdMapping,viewIdMapping,processIdMapping,dictCodeMapping);
					dragRelIdsDTO.setTenantId(lowAppCopyMenu.getTenantId());
					String copyChartId = dragBaseApi.copyPageCrossApp(dragRelIdsDTO);
					designFormListChartConfig.setChartId(copyChartId);
					chartConfigList.add(designFormListChartConfig);
				}
				// The new charts are saved together in one batch only after every chart page has
				// been copied.
				designFormListChartConfigService.batchSave(chartConfigList);
			}
		}
	}

	/**
	 * 应用复制时删除表单
	 *
	 * @param menuUrl     :表单编码或表单ID
	 * @param deleteMongo :是否同时删除表单Mongo配置
	 */
	@Override
	public void deleteDesignFormForAppCopy(String menuUrl,  Boolean deleteMongo) {
		// menuUrl may hold either a code or an id, so the code lookup runs first and the cached id
		// lookup second. When neither finds a form, the method returns quietly.
		DesignForm df = designFormService.getByCode(menuUrl);
		if (df == null) {
			df = designFormService.getByIdCache(menuUrl);
		}
		if (df == null) {
			return;
		}
		// Removal uses the resolved form's id and the Mongo clean-up uses its code, so both work
		// whichever form menuUrl took.
		designFormService.removeById(df.getId());
		if (deleteMongo) {
			designFormListViewService.deleteDesignFormMongoConfig(df.getDesformCode());
		}

	}

	@Override
	public void batchDisabledOtherTenantLinkRecords(LowAppCopyMenu copyMenu) {
		// An empty tenant id or tenant 0 skips the whole step. Otherwise each new form code, taken
		// from the mapping values, has its other-tenant link records disabled for that tenant.
		if(oConvertUtils.isEmpty(copyMenu.getTenantId()) || Integer.valueOf(0).equals(copyMenu.getTenantId())){
			return;
		}
		Map<String, String> formCodeMapping = copyMenu.getFormCodeMapping();
		if(formCodeMapping!=null && formCodeMapping.size()>0){
			Collection<String> formCodes = formCodeMapping.values();
			for (String formCode : formCodes) {
				designFormService.disabledOtherTenantLinkRecords(formCode,copyMenu.getTenantId());
			}
		}
	}
}
