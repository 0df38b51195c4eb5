package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtil;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Marked primary so this implementation is the one injected wherever IDesignFormDataService is
 * requested without a qualifier.
 */
@Primary
@Service("designFormDataMongoServiceImpl")
public class DesignFormDataMongoServiceImpl implements IDesignFormDataService {
	private static final Logger log = LoggerFactory.getLogger(DesignFormDataMongoServiceImpl.class);

	@Lazy
	@Autowired
	private IDesignFormService designFormService;

	/**
	 * Injected lazily, so a missing bean only surfaces on first use; signalStartProcess catches
	 * that case.
	 */
	@Autowired
	@Lazy
	private ISignalProcessStartApi signalProcessStartApi;

	/**
	 * Fills "_dictText" (and for link records "_dictRecords") on each record in place, using one
	 * batched lookup per source form code.
	 */
	@Override
	public void queryLinkFieldData(DesignForm designForm, List<DesignFormData> records, boolean handleLinkRecord) {
		if (CollectionUtils.isEmpty(records)) {
			return;
		}
		JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray designList = designJson.getJSONArray("list");

		// Lists are absent from the map for widget types the design does not contain, so every
		// lookup below needs a null check.
		Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(designList);
		List<JSONObject> linkRecordList = specialWidgets.get(WidgetTypes.LINK_RECORD);
		if (CollectionUtils.isEmpty(linkRecordList)) {
			return;
		}
		List<JSONObject> linkFieldList = specialWidgets.get(WidgetTypes.LINK_FIELD);
		if (linkFieldList == null) {
			linkFieldList = new ArrayList<>();
		}
		// Without link-field widgets and without link-record handling there is nothing to
		// translate.
		if (!handleLinkRecord && CollectionUtils.isEmpty(linkFieldList)) {
			return;
		}

		List<JSONObject> waitQueryList = new ArrayList<>();
		for (JSONObject linkFieldWidget : linkFieldList) {
			JSONObject options = linkFieldWidget.getJSONObject("options");
			String showField = options.getString("showField");
			if (oConvertUtils.isEmpty(showField)) {
				continue;
			}
			String linkRecordKey = options.getString("linkRecordKey");
			JSONObject linkRecordWidget = linkRecordList.stream()
					.filter(v -> v.getString("key").equals(linkRecordKey))
					.findFirst()
					.orElse(null);
			if (linkRecordWidget == null) {
				continue;
			}
			JSONObject linkRecordOptions = linkRecordWidget.getJSONObject("options");
			String showMode = linkRecordOptions.getString("showMode");
			if (!"single".equals(showMode)) {  // 只支持单条记录的情况
				continue;
			}

			JSONObject waitQuery = new JSONObject();
			waitQuery.put("linkFieldModel", linkFieldWidget.getString("model"));
			waitQuery.put("linkRecordModel", linkRecordWidget.getString("model"));
			waitQuery.put("showField", showField);
			waitQuery.put("sourceCode", linkRecordOptions.getString("sourceCode"));
			waitQueryList.add(waitQuery);
		}

		// A link record widget is its own display field: both models are the same key, so results
		// land on model + "_dictText" and model + "_dictRecords", with titleField as the text to
		// show.
		if (handleLinkRecord) {
			for (JSONObject linkRecordWidget : linkRecordList) {
				String model = linkRecordWidget.getString("model");
				JSONObject options = linkRecordWidget.getJSONObject("options");
				JSONObject waitQuery = new JSONObject();
				waitQuery.put("linkFieldModel", model);
				waitQuery.put("linkRecordModel", model);
				waitQuery.put("showField", options.getString("titleField"));
				waitQuery.put("sourceCode", options.getString("sourceCode"));
				waitQuery.put("isLinkRecord", true);
				waitQueryList.add(waitQuery);
			}
		}

		if (waitQueryList.isEmpty()) {
			return;
		}

		// Ids from every record and widget are merged per source code, so each source form is
		// queried once rather than once per record.
		Map<String, List<JSONObject>> cacheLinkRecordData = new HashMap<>();
		Map<String, Set<String>> queryDataMap = new HashMap<>();
		for (DesignFormData record : records) {
			JSONObject desformData = record.getDesformData();

			for (JSONObject waitQuery : waitQueryList) {
				String sourceCode = waitQuery.getString("sourceCode");
				String linkRecordModel = waitQuery.getString("linkRecordModel");
				Object linkRecordValue = desformData.get(linkRecordModel);
				if (linkRecordValue == null) {
					continue;
				}

				List<String> linkRecordDataIds;
				if (linkRecordValue instanceof String) {
					linkRecordDataIds = new ArrayList<>();
					linkRecordDataIds.add((String) linkRecordValue);
				} else if (linkRecordValue instanceof List) {
					linkRecordDataIds = desformData.getJSONArray(linkRecordModel).toJavaList(String.class);
				} else {
					log.warn("无法识别的关联记录值类型（" + linkRecordValue + ")");
					continue;
				}

				if (CollectionUtils.isEmpty(linkRecordDataIds)) {
					continue;
				}
				// Normalises a single string id to a list; the second pass reads this key with
				// getJSONArray and depends on it being a list.
				desformData.put(linkRecordModel, linkRecordDataIds);

				Set<String> queryDataIds = new HashSet<>();
				for (String linkRecordDataId : linkRecordDataIds) {
					if (oConvertUtils.isEmpty(linkRecordDataId)) {
						continue;
					}
					queryDataIds.add(linkRecordDataId);
				}
				// A source code already present with ids gets this record's ids added; an empty or
				// missing entry is replaced.
				if (CollectionUtils.isEmpty(queryDataMap.get(sourceCode))) {
					queryDataMap.put(sourceCode, queryDataIds);
				} else {
					queryDataMap.get(sourceCode).addAll(queryDataIds);
				}
			}
		}

		for (String sourceCode : queryDataMap.keySet()) {
			DesignForm sourceForm = designFormService.getByCode(sourceCode);
			Set<String> queryDataIds = queryDataMap.get(sourceCode);
			List<DesignFormData> queryDataList = getByIds(sourceCode, queryDataIds);
			// Fetched rows are translated only when the source form still exists, so their own
			// "_dictText" values can be shown instead of raw values.
			if (sourceForm != null && !CollectionUtils.isEmpty(queryDataList)) {
				translateListData(sourceForm, queryDataList);
			}

			List<JSONObject> linkRecordData = cacheLinkRecordData.get(sourceCode);
			if (linkRecordData == null) {
				linkRecordData = new ArrayList<>();
			}
			if (!CollectionUtils.isEmpty(queryDataList)) {
				for (DesignFormData designFormData : queryDataList) {
					linkRecordData.add(designFormData.getDesformData());
				}
			}
			cacheLinkRecordData.put(sourceCode, linkRecordData);
		}

		for (DesignFormData record : records) {
			JSONObject desformData = record.getDesformData();

			for (JSONObject waitQuery : waitQueryList) {
				String showField = waitQuery.getString("showField");
				String sourceCode = waitQuery.getString("sourceCode");
				String linkFieldModel = waitQuery.getString("linkFieldModel");
				String linkRecordModel = waitQuery.getString("linkRecordModel");
				boolean isLinkRecord = waitQuery.getBooleanValue("isLinkRecord");

				Object linkRecordValue = desformData.get(linkRecordModel);
				if (linkRecordValue == null) {
					continue;
				}
				List<String> linkRecordDataIds = desformData.getJSONArray(linkRecordModel).toJavaList(String.class);
				if (CollectionUtils.isEmpty(linkRecordDataIds)) {
					continue;
				}

				List<JSONObject> linkRecordData = cacheLinkRecordData.get(sourceCode);
				if (CollectionUtils.isEmpty(linkRecordData)) {
					continue;
				}
				// Only the first linked id drives "_dictText", matching the single-record display
				// mode.
				String linkRecordDataId = linkRecordDataIds.get(0);
				if (oConvertUtils.isEmpty(linkRecordDataId)) {
					continue;
				}

				Object dictValue = transLinkRecordDataById(linkRecordDataId, linkRecordData, showField);
				desformData.put(linkFieldModel + "_dictText", dictValue);
				
				if (isLinkRecord) {
					List<JSONObject> recordsList = new ArrayList<>();
					for (String id : linkRecordDataIds) {
						JSONObject item = new JSONObject();
						Object tempValue;
						// The first id was translated just above, so its value is reused instead
						// of searching the list again.
						if (id.equals(linkRecordDataId)) {
							tempValue = dictValue;
						} else {
							tempValue = transLinkRecordDataById(id, linkRecordData, showField);
						}
						item.put("id", id);
						item.put("text", tempValue);
						recordsList.add(item);
					}
					desformData.put(linkFieldModel + "_dictRecords", recordsList);
				}
			}
		}
	}

	/**
	 * Returns null for an empty id or an id not among the fetched rows. A translated
	 * "<showField>_dictText" on the linked row wins over its raw value.
	 */
	private Object transLinkRecordDataById(String dataId, List<JSONObject> linkRecordData, String showField) {
		if (oConvertUtils.isEmpty(dataId)) {
			return null;
		}
		JSONObject linkRecord = linkRecordData.stream()
				.filter(v -> dataId.equals(v.getString("_id")))
				.findFirst()
				.orElse(null);
		if (linkRecord == null) {
			return null;
		}

		JSONObject tempObject = new JSONObject();
		String dictField = showField + "_dictText";
		String dictValue = linkRecord.getString(dictField);
		if (oConvertUtils.isNotEmpty(dictValue)) {
			tempObject.put("value", dictValue);
		} else {
			tempObject.put("value", linkRecord.get(showField));
			// Only the raw value goes through beautifyArrayData, wrapped under "value" so it can
			// be read back afterwards.
			beautifyArrayData(tempObject, 0);
		}
		return tempObject.get("value");
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<?> addOne(DesignFormData designFormData, boolean isExternal) {
		if (designFormData == null) {
			return Result.error("designFormData 不能为空！");
		}

		String desformCode = designFormData.getDesformCode();
		if (StringUtil.isEmpty(desformCode)) {
			return Result.error("必须传递 desformCode 参数");
		}
		DesignForm designForm = getDesignFormByCode(desformCode);
		if (designForm == null) {
			return Result.error("表单设计器（" + desformCode + "）不存在");
		}
		// Form id, code and name always come from the stored design, not from the request.
		designFormData.setDesformId(designForm.getId());
		designFormData.setDesformCode(designForm.getDesformCode());
		designFormData.setDesformName(designForm.getDesformName());

		// 获取设计表单的设计JSON
		JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray designList = designJson.getJSONArray("list");

		// 保存关联记录的临时数据
		if (!saveLinkRecordTempData(designFormData)) {
			throw new JeecgBootException("保存关联记录的临时数据失败");
		}

		// 补全特殊字段数据
		Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(designList);
		fullAutoNumber(desformCode, specialWidgets.get(WidgetTypes.AUTO_NUMBER), designFormData);
		fullTextCompose(desformCode, specialWidgets, designFormData);
		fullSubTableDataId(desformCode, specialWidgets.get(WidgetTypes.SUB_TABLE_DESIGN), designFormData);
		// Auto numbers, composed text and sub-table row ids are filled first, so both the Online
		// form sync and the stored record get them.
		handlerExpressionVal(designFormData, DesformConstant.FORCE_RECALC_TYPES);

		// 保存到Online表单
		HttpMethod method = HttpMethod.POST;
		try {
			saveToCgform(designFormData, designList, method);
		} catch (Exception e) {
			log.error("同步保存到Online表单失败", e);
			// Rethrown so the transaction rolls back rather than storing data the Online form did
			// not accept.
			throw new JeecgBootException("同步保存到Online表单失败：" + e.getMessage());
		}
		// When this id is set, the record is not stored here and no push, notice, two-way link or
		// process start follows.
		if ("ONLINE-DATA-TEMP-ID".equals(designFormData.getId())) {
			return Result.OK("添加成功", designFormData.getId());
		}

		try {
			// Data of a sub form is stored under its parent form's id and code; the two-way link
			// and process start below still use the sub form's own code.
			if (CommonConstant.DESIGN_FORM_TYPE_SUB.equals(designForm.getDesformType())) {
				designFormData.setDesformId(designForm.getParentId());
				designFormData.setDesformCode(designForm.getParentCode());
			} else {
				designFormData.setDesformId(designForm.getId());
			}
			designFormData.setDesformName(designForm.getDesformName());
			this.save(designFormData.getDesformCode(), designFormData);

			JSONObject config = designJson.getJSONObject("config");
			boolean transactional = config.getBooleanValue("transactional");

			// 推送到自定义接口
			boolean customUrlFail = saveToCustomUrl(designFormData, designForm, method, transactional);

			// 发送通知
			sendReportNotice(designFormData, designForm, designList, config, isExternal);

			// 关联记录双向添加
			linkRecordTwoWay(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), designFormData, null, "UPDATE");

			pushInsertDataLogAsync(desformCode, designFormData);
			signalStartProcess("add", designFormData, desformCode, designFormData.isTriggerProcess());
			JSONObject result = new JSONObject();
			result.put("dataId", designFormData.getId());
			result.put("customURLFail", customUrlFail);
			return Result.OK("添加成功！", result);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new JeecgBootException("操作失败：" + e.getMessage());
		}
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<?> addOne(DesignFormData designFormData) {
		return addOne(designFormData, false);
	}

	/**
	 * "delete" and "update" pass a copy of the data to the process API; any other action, such as
	 * "add", passes null.
	 */
	private void signalStartProcess(String action, DesignFormData oldFormData, String formKey, Boolean isTriggerProcess) {
		log.info(" 触发简流事件 formKey={}，action={},data={}", formKey, action, oldFormData);
		log.info(" 触发简流事件 —— 是否允许触发流程状态 isTriggerProcess={}", isTriggerProcess);
		try {
			if (isTriggerProcess) {
				HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
				String username = JwtUtil.getUserNameByToken(request);
				DesignFormDataVo vo = new DesignFormDataVo();
				BeanUtils.copyProperties(oldFormData, vo);
				if ("delete".equals(action) || "update".equals(action)) {
					signalProcessStartApi.signalStartProcess(action, oldFormData.getId(), vo, formKey, username);
				} else {
					signalProcessStartApi.signalStartProcess(action, oldFormData.getId(), null, formKey, username);
				}
			}
		} catch (NoSuchBeanDefinitionException e) {
			log.warn("不支持低代码模式，触发流程！");
		}
	}

	/**
	 * Walks nested widgets recursively and keeps only the five types the save and display steps
	 * need.
	 */
	private Map<WidgetTypes, List<JSONObject>> getSpecialWidgets(JSONArray designList) {
		Map<WidgetTypes, List<JSONObject>> map = new HashMap<>();
		DesformUtils.recursiveAllWidget(designList, (type, item, parent) -> {
			switch (type) {
				case LINK_RECORD:
				case AUTO_NUMBER:
				case LINK_FIELD:
				case TEXT_COMPOSE:
				case SUB_TABLE_DESIGN:
					map.computeIfAbsent(type, v -> new ArrayList<>()).add(item);
					break;
			}
		});
		return map;
	}

	/**
	 * Gives every sub-table row without an "_id" a generated one and keeps existing ids, changing
	 * the rows in place.
	 */
	private void fullSubTableDataId(String desformCode, List<JSONObject> widgets, DesignFormData designFormData) {
		if (widgets == null || widgets.isEmpty()) {
			return;
		}
		JSONObject models = designFormData.getDesformData();
		for (JSONObject widget : widgets) {
			String model = widget.getString("model");
			JSONArray subDataList = models.getJSONArray(model);
			if (subDataList == null || subDataList.isEmpty()) {
				continue;
			}
			for (int i = 0; i < subDataList.size(); i++) {
				JSONObject subData = subDataList.getJSONObject(i);
				if (oConvertUtils.isEmpty(subData.getString("_id"))) {
					subData.put("_id", IdWorker.getIdStr());
				}
			}
		}
	}
}
