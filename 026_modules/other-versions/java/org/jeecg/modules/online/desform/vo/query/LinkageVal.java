/*
 * Holds one linked-form query setting built from JSON. The outer factory reads the form code,
 * match type and rule list, and Rule.of reads each rule from its own object. getFrom,
 * getForeignField and getAs give a source code, a fixed "_id" key and an output name for joining
 * linked records.
 */
package org.jeecg.modules.online.desform.vo.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;

@Data
public class LinkageVal {

	@Data
	public static class Rule {
		private String type;
		private QueryRuleEnum rule;
		private String model;
		private ValueType valueType;
		private JSONArray value;

		public String getFieldName(){
			return model;
		}

		/**
		 * Type and rule come from the nested "sqParam" object, while model, valueType and value
		 * sit on the outer object. A missing "sqParam" makes the first read throw a
		 * NullPointerException.
		 */
		public static Rule of(JSONObject json){
			Rule rule = new Rule();
			JSONObject jsonObject = json.getJSONObject("sqParam");

			rule.type = jsonObject.getString("type");
			rule.rule = jsonObject.getObject("rule", QueryRuleEnum.class);
			rule.model = json.getString("model");
			rule.valueType = json.getObject("valueType", ValueType.class);
			rule.value = json.getJSONArray("value");
			return rule;
		}
	}
	public enum ValueType {
		field,
		fixed,
		system
	}

	private String desformCode;
	private List<Rule> rules;
	private MatchTypeEnum matchType;
	private List<SuperQueryItem> queryItems;
	private String localField;

	public String getFrom(){
		return this.desformCode;
	}

	public String getForeignField(){
		return "_id";
	}

	/**
	 * For localField "dept" this gives "dept_linkage", and a null localField gives "null_linkage".
	 */
	public String getAs(){
		return this.localField + "_linkage";
	}

	public static LinkageVal of(String localField, JSONObject json){
		LinkageVal val = new LinkageVal();
		val.localField = localField;
		val.desformCode = json.getString("desformCode");
		MatchTypeEnum matchTypeEnum = MatchTypeEnum.getByValue(json.get("matchType"));
		// When the lookup yields null, for an absent or unknown matchType, the match type falls
		// back to AND.
		val.matchType = matchTypeEnum != null ? matchTypeEnum : MatchTypeEnum.AND;
		JSONArray jsonArray = json.getJSONArray("rules");
		List<Rule> rules = new ArrayList<>();
		// "rules" must be present, because a missing array makes size() throw.
		for (int i = 0; i < jsonArray.size(); i++){
			Rule rule = Rule.of(jsonArray.getJSONObject(i));
			rules.add(rule);
		}
		val.rules = rules;
		return val;
	}
}
