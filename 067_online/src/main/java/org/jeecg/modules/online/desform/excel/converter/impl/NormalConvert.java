/*
 * Identity converter: cell text and stored value pass through unchanged, and it returns null for
 * both config and validation.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import java.util.Map;

import org.jeecg.modules.online.desform.excel.converter.FieldCommentConverter;

public class NormalConvert implements FieldCommentConverter {

	@Override
	public Object converterToVal(String txt) {
		return txt;
	}

	@Override
	public Object converterToTxt(String val) {
		return val;
	}

	@Override
	public Map<String, String> getConfig() {
		return null;
	}

	@Override
	public Object checkVal(String txt) {
		return null;
	}

}
