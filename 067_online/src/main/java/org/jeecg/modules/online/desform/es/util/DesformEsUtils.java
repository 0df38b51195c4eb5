/*
 * Connects design-form records to Elasticsearch through the JeecgElasticsearchTemplate bean, which
 * is looked up from the Spring context on every use. Creating and removing an index, saving or
 * updating a record, and deleting a record each run inside DesformUtils.runInBackground and only
 * log a warning on failure, so callers never receive errors. Saving first resolves the form's
 * widget list and converts the stored JSON field by field with DesformEsConverter. It then writes
 * the result using the form code as the index name, the fixed type design_form and the record id.
 * The conversion methods are public and can also be called synchronously.
 */
package org.jeecg.modules.online.desform.es.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.jeecg.common.es.JeecgElasticsearchTemplate;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.es.convert.DesformEsConverter;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jeecg表单 - ES工具类
 */
public class DesformEsUtils {
	private static final Logger log = LoggerFactory.getLogger(DesformEsUtils.class);

	/**
	 * 获取JES类
	 */
	public static JeecgElasticsearchTemplate getJes() {
		// The bean is fetched on each call instead of being injected, which lets this static
		// utility work without instance wiring.
		return SpringContextUtils.getBean(JeecgElasticsearchTemplate.class);
	}

	/**
	 * 异步创建ES索引
	 */
	public static void asyncCreateEsIndex(String desformCode) {
		DesformUtils.runInBackground(() -> {
			try {
				getJes().createIndex(desformCode);
			} catch (Exception e) {
				log.warn("ES索引创建失败：" + e.getMessage());
			}
		});
	}

	/**
	 * 异步删除ES索引
	 */
	public static void asyncRemoveEsIndex(String desformCode) {
		DesformUtils.runInBackground(() -> {
			try {
				getJes().removeIndex(desformCode);
			} catch (Exception e) {
				log.warn("ES索引删除失败：" + e.getMessage());
			}
		});
	}

	/**
	 * 异步保存或更新ES索引
	 */
	public static void asyncSaveOrUpdateEsIndex(DesignForm designForm, DesignFormData dataEntity) {
		DesformUtils.runInBackground(() -> {
			try {
				// Everything is read inside the task, so the form and record are read when the
				// task runs, not when it is queued.
				String desformCode = designForm.getDesformCode();
				DesformWidgetList widgetList = DesformUtils.getWidgetList(designForm);
				JSONObject data = conversionEsData(widgetList, dataEntity);
				log.info("异步保存或更新 ElasticSearch 索引数据，desformCode= " + desformCode +"，designFormData= "+ data.toJSONString());
				// The record id becomes the document id, the same key asyncDeleteEsIndex uses to
				// find the document.
				getJes().saveOrUpdate(desformCode, "design_form", dataEntity.getId(), data);
			} catch (Exception e) {
				log.warn("ES索引数据保存失败：" + e.getMessage());
			}
		});
	}

	/**
	 * 转换为ES支持的数据格式
	 *
	 * @param widgetList 控件列表
	 * @param dataEntity 表单数据
	 */
	public static JSONObject conversionEsData(DesformWidgetList widgetList, DesignFormData dataEntity) {
		// Parses the record's stored JSON text into a mutable object, which the overload below
		// edits in place.
		JSONObject dataJson = JSON.parseObject(dataEntity.getDesformDataJson());
		return conversionEsData(widgetList, dataJson);
	}

	/**
	 * 转换为ES支持的数据格式
	 *
	 * @param widgetList 控件列表
	 * @param dataJson   表单数据
	 */
	public static JSONObject conversionEsData(DesformWidgetList widgetList, JSONObject dataJson) {
		// Only main widgets are visited; JSON fields with no main widget keep their values.
		for (DesformWidget widget : widgetList.main) {
			String model = widget.getModel();
			Object value = dataJson.get(model);
			Object newValue = DesformEsConverter.autoParse(widget.getType(), value, widget.getOptions());
			// This is a reference comparison: autoParse returns the same object when nothing
			// changed, so only converted fields are written back. Example: a multi-select "a,b"
			// becomes an array and replaces the text, while a plain text field is left alone.
			if (value != newValue) {
				dataJson.put(model, newValue);
			}
		}
		return dataJson;
	}

	/**
	 * 异步删除一条ES索引数据
	 */
	public static void asyncDeleteEsIndex(String desformCode, DesignFormData data) {
		DesformUtils.runInBackground(() -> {
			try {
				// Uses the same index name, type and id that the save path writes with.
				getJes().delete(desformCode, "design_form", data.getId());
			} catch (Exception e) {
				log.warn("ES索引数据删除失败：" + e.getMessage());
			}
		});
	}

}
