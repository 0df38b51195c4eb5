/*
 * Converts a linked-record widget between the record titles shown in a sheet and the record ids
 * stored in the form. It loads the source collection's records from MongoDB once, at construction.
 * Each document becomes a pair of its _id and its title field, with the document attached so
 * link-field converters can read further fields through getLinkFieldVal. Import matches
 * comma-separated titles to ids, export maps stored ids back to titles, and checkVal accepts ids
 * that already exist. In single-select mode, a text matching more than one record is rejected.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.excel.converter.channel.ForeseeConvert;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 关联记录转化器
 *
 */
public class LinkRecordConverter extends ForeseeConvert {

    private static final Logger log = LoggerFactory.getLogger(LinkRecordConverter.class);
    /**
     * 是否多选
     */
    private boolean multi;
    /**
     * 关联字段的配置<br>
     * key(关联字段)-value(关联的表单字段model)
     */
    private Map<String, String> linkFieldMap = new HashMap<>();

    /**
     * 关联记录转化器
     *
     * @param widget     组件详情
     * @param widgetList 表单组件列表
     */
    public LinkRecordConverter(DesformWidget widget, List<DesformWidget> widgetList) {
        this.model = widget.getKey();
        DesformOptions options = widget.getOptions();
        String table = options.getSourceCode();
        List<String> queryFields = new ArrayList<>();
        // In multi mode only the title column is fetched, and link fields pointing at this widget
        // are not registered.
        if ("many".equals(options.getShowMode())) {
            // 多选直接查标题字段即可
            multi = true;
        } else {
            multi = false;
            String key;
            String model;
            DesformOptions linkOptions;
            for (DesformWidget desformWidget : widgetList) {
                if (WidgetTypes.LINK_FIELD == desformWidget.getType()) {
                    linkOptions = desformWidget.getOptions();
                    // Only link fields with save type "save" whose linkRecordKey names this widget
                    // count. Each one adds its show field to the projected columns.
                    if ("save".equals(linkOptions.getSaveType())) {
                        key = linkOptions.getLinkRecordKey();
                        if (widget.getKey().equals(key)) {
                            model = linkOptions.getShowField();
                            queryFields.add(model);
                            linkFieldMap.put(desformWidget.getModel(), model);
                        }
                    }
                }
            }
        }
        String titleField = options.getTitleField();
        if(!oConvertUtils.isEmpty(titleField)) {
            queryFields.add(titleField);
        } else {
            log.warn("导出关联记录字段【{}】，未设置标题字段！", widget.getName());
        }

        MongoTemplate mongoTemplate = SpringContextUtils.getBean(MongoTemplate.class);
        // Only documents whose del_flag equals DesformConstants.DEFAULT_MODE are loaded. The
        // projection keeps the collected fields plus _id, which MongoDB returns unless it is
        // excluded.
        Criteria criteria = new Criteria("del_flag").is(DesformConstants.DEFAULT_MODE);
        Query query = new Query(criteria);
        String[] arr = queryFields.toArray(new String[queryFields.size()]);
        query.fields().include(arr);

        List<JSONObject> list = mongoTemplate.find(query, JSONObject.class, table);
        // When nothing is found, dictList stays null. Import and checkVal then return empty lists,
        // and export returns the stored ids as text.
        if (list != null && list.size() > 0) {
            List<DictModel> dicts = new ArrayList<>();
            for (JSONObject json : list) {
                DictModel dictModel = new DictModel(json.getString("_id"), json.getString(titleField));
                dictModel.setJsonObject(json);
                dicts.add(dictModel);
            }
            this.dictList = dicts;
        }
    }

    /**
     * 获取关联字段的值
     *
     * @param key 关联字段key
     * @param txt 关联记录的标题字段描述值 （多个以英文逗号分隔）
     */
    public Object getLinkFieldVal(String key, String txt) {
        // Example: link field f1 maps to source field phone, and "Ann" matches a record whose
        // phone is 123, so the result is 123. Only the first match across the pieces is used, so
        // for "Ann,Bob", Bob is consulted only when Ann yields nothing.
        String jsonKey = linkFieldMap.get(key);
        if (jsonKey == null) {
            return null;
        }
        if (oConvertUtils.isNotEmpty(txt) && dictList != null) {
            String[] txtArr = txt.split(",");
            for(String item : txtArr) {
                if (oConvertUtils.isEmpty(item)) {
                    continue;
                }
                for (DictModel model : dictList) {
                    if (model == null) {
                        continue;
                    }
                    String text = model.getText();
                    if (text == null || !text.equals(item)) {
                        continue;
                    }
                    JSONObject json = model.getJsonObject();
                    if (json == null) {
                        continue;
                    }
                    return json.get(jsonKey);
                }
            }
        }
        return null;
    }

    // 多选需要返回多个值
    @Override
    public List<String> converterToVal(String txt) {
        // Example: with records r1 "Ann" and r2 "Bob", "Ann,,Bob" yields [r1, r2] in multi mode.
        // Blank pieces are skipped and unmatched pieces are dropped, not kept. In single mode the
        // same input throws once the second id is added, and so does one title shared by two
        // records.
        List<String> res = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(txt) && dictList != null) {
            String[] txtArr = txt.split(",");
            for(String item : txtArr) {
                if (oConvertUtils.isEmpty(item)) {
                    continue;
                }
                for (DictModel model : dictList) {
                    if (model == null) {
                        continue;
                    }
                    String text = model.getText();
                    if (text == null || !text.equals(item)) {
                        continue;
                    }
                    res.add(model.getValue());
                    if (!multi && res.size() > 1) {
                        log.error("单选的关联记录组件导入时匹配到多条数据，添加关联失败: {}", txt);
                        throw new JeecgBootException("匹配到多条数据，添加关联失败");
                    }
                }
            }
        }
        return res;
    }

    @Override
    public String converterToTxt(String val) {
        if (oConvertUtils.isEmpty(val)) {
            return val;
        }
        List<String> res = new ArrayList<>();
        JSONArray valArr = null;
        try {
            // Stored values are normally a JSON array of ids. A value that fails to parse and
            // contains no "[" is split on commas instead.
            valArr = JSON.parseArray(val);
        } catch (Exception e) {
            log.warn("关联记录转化报错："+ e.getMessage());
            String valStr = val.toString();
            log.info("val Str: {}", valStr);
            if (!valStr.contains("[")) {
                // 单选使用逗号分隔的
                valArr = (JSONArray) JSONArray.toJSON(valStr.split(","));
            }
        }
        // Each id is mapped to its title through the inherited lookup. An id with no loaded record
        // comes out unchanged, and the results are joined with commas.
        for (int i = 0; i < valArr.size(); i++) {
            String item = valArr.getString(i);
            Object switchTxt = super.converterToTxt(item);
            if (switchTxt != null) {
                res.add(switchTxt.toString());
            }
        }
        return String.join(",", res);
    }

    /**
     * 校验关联表中是否存在该值，返回匹配到的值
     *
     * @param txt 原始值
     */
    @Override
    public Object checkVal(String txt) {
        // Matches pieces against record ids rather than titles, so a sheet that already holds ids
        // can be validated. The same single-select limit of one match applies.
        List<String> res = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(txt) && dictList != null) {
            String[] txtArr = txt.split(",");
            for(String item : txtArr) {
                if (oConvertUtils.isEmpty(item)) {
                    continue;
                }
                for (DictModel model : dictList) {
                    if (model == null) {
                        continue;
                    }
                    String value = model.getValue();
                    if (value == null || !value.equals(item)) {
                        continue;
                    }
                    res.add(value);
                    if (!multi && res.size() > 1) {
                        log.error("单选的关联记录组件导入时匹配到多条数据，添加关联失败: {}", txt);
                        throw new JeecgBootException("匹配到多条数据，添加关联失败");
                    }
                }
            }
        }
        return res;
    }
}
