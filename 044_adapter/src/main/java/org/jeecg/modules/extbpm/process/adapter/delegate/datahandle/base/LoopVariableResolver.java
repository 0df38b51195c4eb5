package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.function.Function;

import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;

/**
 * 流程变量核心读取器：
 * 统一解析循环变量 index / total / item。
 *
 * 支持的 formNodeType：loop、loopItem。
 * 1. formTableCode 为空或以 loop- 开头：根据 field 返回 index / total / item
 * 2. 其他 formTableCode：用当前循环项的数据 id，加载对应表单数据后取字段值
 */
public class LoopVariableResolver {

	/**
	 * 节点过滤源类型，固定用于识别循环变量节点
	 */
	public static final String FORM_NODE_TYPE = "loop";

	/**
	 * 子表单项来源类型，表示引用循环项对应的子表单数据
	 */
	public static final String FORM_NODE_TYPE_ITEM = "loopItem";

	/**
	 * 循环序号字段名
	 */
	public static final String FIELD_INDEX = "index";

	/**
	 * 循环总数字段名
	 */
	public static final String FIELD_TOTAL = "total";

	/**
	 * 当前循环项字段名
	 */
	public static final String FIELD_ITEM = "item";

	/**
	 * A null node type is not a loop value, and no exception is thrown.
	 */
	public static boolean isLoopValue(String formNodeType) {
		return FORM_NODE_TYPE.equals(formNodeType) || FORM_NODE_TYPE_ITEM.equals(formNodeType);
	}

	/**
	 * 从流程变量中解析循环变量值。
	 *
	 * @param variableGetter 流程变量读取器
	 * @param formDataService 子表数据服务
	 * @param loopId 循环节点 ID
	 * @param formTableCode 子表编码；非空且非 loop- 开头时按子表数据读取
	 * @param field 字段名
	 * @param getDictText 是否优先取字典文本
	 * @return 解析后的变量值
	 */
	public static Object getValue(
		Function<String, Object> variableGetter,
		IDesignFormDataService formDataService,
		String loopId,
		String formTableCode,
		String field,
		boolean getDictText
	) {
		if (loopId == null || field == null) {
			return null;
		}

		// A null or empty table code selects the loop metadata path.
		if (formTableCode == null || formTableCode.isEmpty() || formTableCode.startsWith("loop-")) {
			return getMetaValue(variableGetter, loopId, field);
		}

		// This variable holds the data id of the current loop item, the same value the "item"
		// field returns.
		Object dataId = variableGetter.apply(
			MessageFormat.format("flow:loop:item:{0}", loopId)
		);
		if (dataId == null) {
			return null;
		}

		DesignFormData formData = formDataService.getDataWithDictText(
			formTableCode,
			dataId.toString()
		);
		if (formData == null || formData.getDesformData() == null) {
			return null;
		}

		JSONObject formJson = formData.getDesformData();
		// A "_dictText" key wins whenever it is present, even if its value is null.
		if (getDictText) {
			String dictText = field + "_dictText";
			if (formJson.containsKey(dictText)) {
				return formJson.get(dictText);
			}
		}
		return formJson.get(field);
	}

	/**
	 * 从流程引擎中读取 loop 元变量值。
	 *
	 * @param variableGetter 流程变量读取器
	 * @param loopId 循环节点 ID
	 * @param field 循环变量字段名
	 * @return loop 元变量值
	 */
	private static Object getMetaValue(
		Function<String, Object> variableGetter,
		String loopId,
		String field
	) {
		if (FIELD_INDEX.equals(field)) {
			Object index = variableGetter.apply(
				MessageFormat.format("flow:loop:index:{0}", loopId)
			);
			// The index is stored 0-based and returned 1-based, so a stored "0" yields 1; a
			// non-numeric value throws NumberFormatException.
			return index == null ? null : Integer.parseInt(index.toString()) + 1;
		}
		if (FIELD_TOTAL.equals(field)) {
			return variableGetter.apply(
				MessageFormat.format("flow:loop:total:{0}", loopId)
			);
		}
		if (FIELD_ITEM.equals(field)) {
			return variableGetter.apply(
				MessageFormat.format("flow:loop:item:{0}", loopId)
			);
		}
		// Unknown field names yield null.
		return null;
	}
}
