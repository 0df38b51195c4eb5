/*
 * Describes a link from a local field to records of another form. It is built from JSON by of, and
 * exposes from, foreignField and as values that name the target form, the _id key it joins on and
 * the key that holds the linked result. Each Rule holds one condition with its field, operator and
 * value source.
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
    private String desformCode;
    private List<Rule> rules;
    private MatchTypeEnum matchType;
    private List<SuperQueryItem> queryItems;
    private String localField;

    public String getFrom(){
        return desformCode;
    }
    public String getForeignField(){
        return "_id";
    }
    public String getAs(){
        // For example, localField "dept" gives "dept_linkage"; a null localField gives
        // "null_linkage".
        return localField + "_linkage";
    }


    public static LinkageVal of(String localField, JSONObject json){
        LinkageVal lv = new LinkageVal();
        lv.localField = localField;
        lv.desformCode = json.getString("desformCode");
        MatchTypeEnum  matchType = MatchTypeEnum.getByValue(json.get("matchType"));
        // When getByValue yields null, for example with no matchType key, the match type falls
        // back to AND.
        lv.matchType = matchType == null ? MatchTypeEnum.AND : matchType;
        // The JSON must carry a rules array; its elements are parsed in order by Rule.of.
        // queryItems is not filled here.
        JSONArray ruleArray = json.getJSONArray("rules");
        List<Rule> rules = new ArrayList<>();
        for(int i = 0; i < ruleArray.size(); i ++) {
            Rule r = Rule.of(ruleArray.getJSONObject(i));
            rules.add(r);
        }
        lv.rules = rules;
        return lv;
    }

    public enum ValueType {
        field, fixed, system,
    }
    @Data
    public static class Rule {
        private String type;
        private QueryRuleEnum rule;

        private String model;
        private ValueType valueType;
        private JSONArray value;

        /**
         * Exposes model as the field name the condition applies to.
         */
        public String getFieldName(){
            return model;
        }

        public static Rule of(JSONObject json){
            Rule r = new Rule();
            // Reads type and operator from the nested sqParam object, which must be present, and
            // reads model, valueType and value from the rule itself; valueType must match an enum
            // constant name such as "fixed".
            JSONObject sqParam = json.getJSONObject("sqParam");
            r.type = sqParam.getString("type");
            r.rule = sqParam.getObject("rule", QueryRuleEnum.class);

            r.model = json.getString("model");
            r.valueType = json.getObject("valueType", ValueType.class);
            r.value = json.getJSONArray("value");

            return r;
        }
    }
}
