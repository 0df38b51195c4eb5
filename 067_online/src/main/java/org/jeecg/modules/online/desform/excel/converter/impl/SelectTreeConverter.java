/*
 * Converts tree-select values between cell text and stored keys, looking items up through the
 * system API in the category dictionary or in a configured table. Input in either direction may be
 * a JSON array or comma-separated text. getDataListJoin reduces both forms to one comma-joined
 * string before the lookup.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.excel.converter.channel.ForeseeConvert;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecg.modules.online.desform.vo.widget.options.DesformConfItem;
import org.springframework.util.CollectionUtils;

/**
 * 树形下拉转换器
 * 
 */
public class SelectTreeConverter extends ForeseeConvert {

	private ISysBaseAPI sysBaseApi;

	/**
	 * Defaults to true, so the no-arg constructor leaves the category path selected and sysBaseApi
	 * unset.
	 */
	private boolean isCategory = true;

	/**
	 * Built from the table config as "table,text,code" for export and "table,code,text" for
	 * import; both stay null when the source is category.
	 */
	private String dictCodeExport;
	private String dictCodeImport;

	public SelectTreeConverter() {
	}

	public SelectTreeConverter(DesformWidget widget) {
		model = widget.getKey();

		// 数据来源
		String dataFrom = widget.getOptions().getDataFrom();
		// Any data source other than exactly "category" is treated as a table source, and
		// conf.table must then be present.
		this.isCategory = "category".equals(dataFrom);
		// table --> dictcode需要重新赋值，业务字典--->可以复用
		if (!isCategory) {
			DesformConfItem tableConf = widget.getOptions().getConf().getTable();
			// 导出
			this.dictCodeExport = tableConf.getName() + "," + tableConf.getText() + "," + tableConf.getCode();
			// 导入，这里需要反着来
			this.dictCodeImport = tableConf.getName() + "," + tableConf.getCode() + "," + tableConf.getText();
		}
		sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
	}

	@Override
	public Object converterToVal(String txt) {
		List<String> result = new ArrayList<>();
		// Empty input returns an empty list, not the original text.
		if (oConvertUtils.isEmpty(txt)) {
			return result;
		}
		String names = getDataListJoin(txt);
		if (isCategory) {
			result = sysBaseApi.loadCategoryDictItemByNames(names, false);
		} else {
			// 这种和普通字典一样
			List<DictModel> dictList = sysBaseApi.loadDictItemByKeyword(dictCodeImport, names, null);
			if (!CollectionUtils.isEmpty(dictList)) {
				result = dictList.stream().map(DictModel::getText).collect(Collectors.toList());
			}
		}
		return result;
	}

	@Override
	public String converterToTxt(String val) {
		if (oConvertUtils.isEmpty(val)) {
			return val;
		}
		String dataListJoin = getDataListJoin(val);

		List<String> result;
		if (isCategory) {
			result = sysBaseApi.loadCategoryDictItem(dataListJoin);
		} else {
			// 这种和普通字典一样
			List<DictModel> dictList = sysBaseApi.loadDictItemByKeyword(dictCodeExport, dataListJoin, null);
			// When no table items match, the stored value is written to the cell unchanged; an
			// empty category result below does the same.
			if (CollectionUtils.isEmpty(dictList)) {
				return val;
			}
			result = dictList.stream().map(DictModel::getText).collect(Collectors.toList());
		}
		if (CollectionUtils.isEmpty(result)) {
			return val;
		}
		return String.join(",", result);
	}

	/**
	 * Turns a JSON array or plain comma text into comma-joined form: ["a","b"] and "a,b" both give
	 * "a,b". When parsing throws, the text is split on commas as it stands.
	 */
	private String getDataListJoin(String value) {
		List<String> dataList;
		try {
			dataList = JSON.parseArray(value, String.class);
		} catch (Exception e) {
			dataList = Arrays.asList(value.split(","));
		}
		return String.join(",", dataList);
	}
}
