/*
 * Keeps the search index of form data in step with the forms. Creating an index, removing an
 * index, saving a record and deleting a record each run through DesformUtils.runInBackground and
 * catch every exception as a logged warning, so callers neither wait nor see failures. Before a
 * record is saved, its JSON is parsed and each main widget's value is passed through
 * DesformValueConverter, so stored values match the widget types. The search template is looked up
 * from the Spring context on every call.
 */
package org.jeecg.modules.online.desform.es.index;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.es.JeecgElasticsearchTemplate;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.es.convert.DesformValueConverter;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * ES索引 添加、删除、同步处理
 *
 */
@Slf4j
public class DesformEsIndexer {

	public static JeecgElasticsearchTemplate getJes() {
		// Looked up from the Spring context on each call, so this static code works only once the
		// context has started.
		return SpringContextUtils.getBean(JeecgElasticsearchTemplate.class);
	}

	/**
	 * 创建索引
	 */
	public static void createIndex2(String desformCode) {
		DesformUtils.runInBackground(() -> {
			try {
				getJes().createIndex(desformCode);
			} catch (Exception e) {
				log.warn("ES索引创建失败：" + e.getMessage());
			}
		});
	}

	/**
	 * 删除索引
	 */
	public static void removeIndex2(String desformCode) {
		DesformUtils.runInBackground(() -> {
			try {
				getJes().removeIndex(desformCode);
			} catch (Exception e) {
				log.warn("ES索引删除失败：" + e.getMessage());
			}
		});
	}

	/**
	 * 保存或更新索引数据
	 */
	public static void saveOrUpdateIndex(DesignForm designForm, DesignFormData dataEntity) {
		DesformUtils.runInBackground(() -> {
			try {
				// These reads happen inside the task, so the widget list is resolved when the task
				// runs, not when it is queued.
				String desformCode = designForm.getDesformCode();
				DesformWidgetList widgetList = DesformUtils.getWidgetList(designForm);
				JSONObject data = buildIndexData(widgetList, dataEntity);

				log.info("异步保存或更新 ElasticSearch 索引数据，desformCode= " + desformCode + "，designFormData= " + data.toJSONString());
				// The record id is the document id, so saving the same id again overwrites the
				// document; the type name is always design_form.
				getJes().saveOrUpdate(desformCode, "design_form", dataEntity.getId(), data);

			} catch (Exception e) {
				log.warn("ES索引数据保存失败：" + e.getMessage());
			}
		});
	}

	/**
	 * 将数据转换成索引数据
	 */
	public static JSONObject buildIndexData(DesformWidgetList widgetList, DesignFormData dataEntity) {
		// The record's JSON string is parsed into a new object, which convertWidgetValues then
		// changes in place.
		JSONObject dataJson = JSON.parseObject(dataEntity.getDesformDataJson());
		return convertWidgetValues(widgetList, dataJson);
	}

	/**
	 * 转换值类型
	 */
	public static JSONObject convertWidgetValues(DesformWidgetList widgetList, JSONObject dataJson) {
		// Only the main widget list is visited; fields with no widget there keep their raw values.
		for (DesformWidget widget : widgetList.main) {
			String model = widget.getModel();
			Object value = dataJson.get(model);
			Object newValue = DesformValueConverter.convertValue(widget.getType(), value, widget.getOptions());

			// 值发生转换时，更新值
			if (value != newValue) {
				dataJson.put(model, newValue);
			}
		}
		return dataJson;
	}

	/**
	 * 删除索引数据
	 */
	public static void deleteIndexData(String desformCode, DesignFormData data) {
		DesformUtils.runInBackground(() -> {
			try {
				// Deletes by record id under the same design_form type that is used when saving.
				getJes().delete(desformCode, "design_form", data.getId());
			} catch (Exception e) {
				log.warn("ES索引数据删除失败：" + e.getMessage());
			}
		});
	}


}
