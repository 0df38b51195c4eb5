package org.jeecg.modules.jmreport.desreport.render.handler.convert;

import com.alibaba.fastjson.JSONObject;

/**
 * Converts the answer of a data set's API into the report's form: a data set names a Spring bean
 * that implements this (its "apiConvert") when the API does not answer with data, links, total,
 * count and expData itself.
 */
public interface ApiDataConvertAdapter {

	/** The records, as a JSON text. */
	String getData(JSONObject json);

	/** The links, as a JSON text. */
	String getLinks(JSONObject json);

	/** The number of records of all pages. */
	String getTotal(JSONObject json);

	/** The number of pages. */
	String getCount(JSONObject json);

	/** Data that only the export uses. */
	default JSONObject getExpData(JSONObject json) {
		return json == null ? null : json.getJSONObject("expData");
	}
}
