/*
 * Keeps Elasticsearch in step with design-form data: index creation and removal, document save or
 * update, and document deletion. Each of these runs as a background task through
 * DesformUtils.runInBackground, and any exception is caught and logged as a warning. Callers
 * therefore return at once and never see a failure. Before saving, the record's JSON is parsed and
 * each widget's value is converted by widget type, and every document uses the type design_form
 * with the record id as its id.
 */
package org.jeecg.modules.online.desform.es.index;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.es.JeecgElasticsearchTemplate;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.es.conversion.WidgetValueConverter;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * ES搜索引擎工具类
 *
 */
@Slf4j
public class EsIndexHelper {
	
	/**
	 * Looks the template up in the Spring context on each call, so it only works once the
	 * application context is available.
	 */
	public static JeecgElasticsearchTemplate getJes(){
		return SpringContextUtils.getBean(JeecgElasticsearchTemplate.class);
	}
	
	/**
	 * 创建索引方法
	 */
	public static void createIndex2(String desformCode){
		DesformUtils.runInBackground(()->{
			try {
				getJes().createIndex(desformCode);
			}catch (Exception e){
				log.warn("ES索引创建失败：" + e.getMessage());
			}
		});
	}
	
	/**
	 * 删除索引方法
	 */
	public static void removeIndex2(String desformCode){
		DesformUtils.runInBackground(()->{
			try {
				getJes().removeIndex(desformCode);
			}catch (Exception e){
				log.warn("ES索引删除失败：" + e.getMessage());
			}
		});
	}
	
	/**
	 * 保存 / 更新操作
	 */
	public static void saveOrUpdateAsync(DesignForm designForm, DesignFormData dataEntity){
		DesformUtils.runInBackground(()->{
			try {
				//获取表单组件
				String desformCode = designForm.getDesformCode();
				// Both designForm and dataEntity are read here, on the background task, not at the
				// moment saveOrUpdateAsync is called. Changes the caller makes in between can
				// therefore end up in the index.
				DesformWidgetList widgetList = DesformUtils.getWidgetList(designForm);
				//获取ES索引表数据
				JSONObject data = buildEsData(widgetList, dataEntity);
				//存储ES索引
				log.info("异步保存或更新 ElasticSearch 索引数据，desformCode= " + desformCode + "，designFormData= " + data.toJSONString());
				// 索引type直接写死 design_form
				getJes().saveOrUpdate(desformCode, "design_form", dataEntity.getId(), data);
			}catch (Exception e){
				log.warn("ES索引数据保存失败：" + e.getMessage());
			}
		});
	}
	
	/**
	 * 组装ES索引数据
	 */
	public static JSONObject buildEsData(DesformWidgetList widgetList, DesignFormData dataEntity) {
		JSONObject dataJson = JSON.parseObject(dataEntity.getDesformDataJson());
		//特殊字组件值和ES字段类型转换
		return convertWidgetValues(widgetList, dataJson);
	}
	
	/**
	 * 特殊字组件值和ES字段类型转换
	 */
	public static JSONObject convertWidgetValues(DesformWidgetList widgetList, JSONObject dataJson) {
		// 遍历所有字组件，转换值的类型
		for (DesformWidget widget : widgetList.main) {
			String model = widget.getModel();
			Object value = dataJson.get(model);
			Object newValue = WidgetValueConverter.convert(widget.getType(), value, widget.getOptions());
			// The check compares by reference, so the map is only updated when the converter
			// returns a different object, and a converter that returns its input leaves the entry
			// as it was. A missing field gives a null value, and a non-null converted result then
			// adds the key.
			if (value!=newValue) {
				// 重新赋值给特殊字组件（使用类型转化后的对象）
				dataJson.put(model, newValue);
			}
		}
		return dataJson;
	}
	
	/**
	 * 删除索引数据
	 */
	public static void deleteData(String desformCode, DesignFormData data) {
		//启动异步线程
		DesformUtils.runInBackground(()->{
			try {
				//从ES索引删除数据
				// 索引type直接写死 design_form
				getJes().delete(desformCode, "design_form", data.getId());
			}catch (Exception e){
				log.warn("ES索引数据删除失败：" + e.getMessage());
			}
		});
	}

}
