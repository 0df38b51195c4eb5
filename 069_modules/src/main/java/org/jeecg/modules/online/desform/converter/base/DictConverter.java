/*
 * Translates between display text and stored value by scanning this object's own dictList of
 * DictModel entries, which subclasses fill in. toValue matches on text and toText matches on
 * value. Both return the input unchanged when it is empty or nothing matches, and toDefault and
 * getConfig return null.
 */
package org.jeecg.modules.online.desform.converter.base;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.converter.Converter;

/**
 * 数据库字典转换器
 */
public class DictConverter implements Converter {

	protected String model;

	protected List<DictModel> dictList;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public List<DictModel> getDictList() {
		return dictList;
	}

	public void setDictList(List<DictModel> dictList) {
		this.dictList = dictList;
	}

	/**
	 * 在此翻译器对象自身的字典集合中
	 * 查找文本为txt的value,找不到原值返回
	 */
	@Override
	public Object toValue(String txt) {
		if (oConvertUtils.isNotEmpty(txt)) {
			for (DictModel dictModel : dictList) {
				// The comparison is exact and case-sensitive, and the first match wins, so
				// duplicate texts resolve to the earliest entry's value.
				if (dictModel.getText().equals(txt)) {
					return dictModel.getValue();
				}
			}
		}

		return txt;
	}

	/**
	 * 在此翻译器对象自身的字典集合中
	 * 查找值为val的text,找不到原值返回
	 */
	@Override
	public Object toText(String val) {
		if (oConvertUtils.isNotEmpty(val)) {

			if (dictList != null) {
				for (DictModel dictModel : dictList) {
					// Entries with a null value are skipped. For example, with entries {1:"Yes"},
					// toText("1") gives "Yes" and toText("2") gives "2".
					if (dictModel.getValue() != null && dictModel.getValue().equals(val)) {
						return dictModel.getText();
					}
				}
			}
		}
		return val;
	}

	@Override
	public Object toDefault(String defaultValue) {
		return null;
	}

	@Override
	public Map<String, String> getConfig() {
		return null;
	}
}
