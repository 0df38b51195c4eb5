package org.jeecg.modules.online.desform.util.converter;

import com.alibaba.fastjson.JSONObject;

import java.util.function.Function;

import lombok.Data;

/**
 * Holds a cell value with its form element and an optional converter
 */
@Data
public class CellConverter {
	private String value;
	private JSONObject element;
	/**
	 * Converters receive the whole cell, so they can read both the raw value and the element
	 * configuration.
	 */
	Function<CellConverter,Object> converter;
	
	public CellConverter() {}
	public CellConverter(String value, JSONObject element) {
		this.value = value;
		this.element = element;
	}
	
	/**
	 * convert the value; without a converter the raw value is returned
	 */
	public Object convert() {
		if (converter==null) {
			return value;
		}
		return converter.apply(this);
	}
	
	/**
	 * Setting new value and convert it
	 * @param input the new value, null is stored as an empty string
	 * @return the converted value
	 */
	public Object setValueAndConvert(Object input) {
		// Null becomes "" so a converter never receives a null value from this path.
		if (input==null) {
			this.value = "";
		}else {
			this.value = input.toString();
		}
		return this.convert();
	}

	@Override
	public String toString() {
		return "ConvertItem(value=" + getValue() + ", element=" + getElement() + ", converter=" + getConverter() + ")";
	}

}
