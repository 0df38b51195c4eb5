/*
 * A dictionary entry, whose value and text come from DictModel, paired with a count of how many
 * records carry that value; the count starts at zero and grows through addCount.
 */
package org.jeecg.modules.online.desform.mongo.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

import org.jeecg.common.system.vo.DictModel;

/**
 * @Description: 字典类型的数据统计
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DictCount extends DictModel {

	/**
	 * 实际数量
	 */
	private long count = 0L;

	public DictCount() {
	}

	public DictCount(String value, long count) {
		// A null value is stored as an empty string, so both value-taking constructors always
		// leave a non-null value.
		if (value == null) {
			value = "";
		}
		this.setValue(value);
		this.count = count;
	}

	public DictCount(DictModel dictModel) {
		String value = dictModel.getValue();
		if (value == null) {
			value = "";
		}
		this.setValue(value);
		this.setText(dictModel.getText());
	}

	public void addCount(long count) {
		this.count += count;
	}

	public long getCount() {
		return this.count;
	}

	/**
	 * Returns this, so setting a count can be chained.
	 */
	public DictCount setCount(long count) {
		this.count = count;
		return this;
	}

}
