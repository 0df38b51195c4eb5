/*
 * Converts a linked-record widget between record ids and the linked records' title text, and
 * supplies values for link-field widgets that copy fields from the chosen record. The constructor
 * reads the non-deleted documents of the source collection once, fetching only the title field and
 * the fields those link widgets show. Each document becomes a model whose value is its _id, whose
 * text is its title and whose attached JSON is the fetched document. findLinkedValue,
 * textsToValues and filterValues then match input against that in-memory list.
 */
package org.jeecg.modules.online.desform.converter;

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
import org.jeecg.modules.online.desform.transfer.converter.base.ValueConverter;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 关联记录
 */
public class LinkRecordConverter extends ValueConverter {
    private static final Logger LOG = LoggerFactory.getLogger(LinkRecordConverter.class);
    /**
     * True when the show mode is many; in single mode the import methods throw once more than one
     * match is collected.
     */
    private boolean manyMode;
    /**
     * Maps the model name of each saving link-field widget tied to this record widget to the field
     * it shows; stays empty in many mode.
     */
    private Map<String, String> linkFieldMap = new HashMap<>();

    public LinkRecordConverter(DesformWidget widget, List<DesformWidget> widgets) {
        this.key = widget.getKey();
        DesformOptions desformOptions = widget.getOptions();
        String sourceCode = desformOptions.getSourceCode();
        // 要查询的关联表单字段，包括被关联字段显示的字段和标题字段
        List<String> showFields = new ArrayList<>();

        if ("many".equals(desformOptions.getShowMode())) {
            this.manyMode = true;
        } else {
            this.manyMode = false;
            // 找出所有关联当前 关联记录 组件的 关联字段
            for (DesformWidget w : widgets) {
                if (WidgetTypes.LINK_FIELD == w.getType()) {
                    DesformOptions options = w.getOptions();
                    if ("save".equals(options.getSaveType())) {
                        String linkRecordKey = options.getLinkRecordKey();
                        if (widget.getKey().equals(linkRecordKey)) {
                            String showField = options.getShowField();
                            showFields.add(showField);
                            linkFieldMap.put(w.getModel(), showField);
                        }
                    }
                }
            }
        }
        String titleField = desformOptions.getTitleField();
        if (!oConvertUtils.isEmpty(titleField)) {
            showFields.add(titleField);
        } else {
            LOG.warn("导出关联记录字段【{}】，未设置标题字段！", widget.getName());
        }

        // 获取关联表数据
        MongoTemplate mongoTemplate = SpringContextUtils.getBean(MongoTemplate.class);
        Criteria criteria = new Criteria("del_flag").is(DesformConstants.DEL_FLAG_NORMAL);
        Query query = new Query(criteria);
        String[] fields = showFields.toArray(new String[showFields.size()]);
        // Only the listed fields are fetched; in many mode that is just the title field.
        query.fields().include(fields);
        List<JSONObject> modelList = mongoTemplate.find(query, JSONObject.class, sourceCode);

        // With no live documents the models field is not assigned here, which is why the lookup
        // methods check it for null.
        if (modelList != null && modelList.size() > 0) {
            List<DictModel> models = new ArrayList<>();
            for (JSONObject obj : modelList) {
                DictModel dictModel = new DictModel(obj.getString("_id"), obj.getString(titleField));
                dictModel.setJsonObject(obj);
                models.add(dictModel);
            }
            super.models = models;
        }
    }

    // 按关联记录的标题文本，取出关联字段对应的值
    public Object findLinkedValue(String linkRecordModel, String linkRecordValue) {
        // Returns the mapped field's value from the first record whose title equals one of the
        // comma-separated texts, tried in input order; records without attached JSON are skipped,
        // and the result is null when the model name has no mapping or nothing matches. Example:
        // for Alpha,Beta the record titled Alpha is used, because Alpha is tried first.
        String linkFieldName = linkFieldMap.get(linkRecordModel);
        if (linkFieldName == null) {
            return null;
        }

        if (oConvertUtils.isNotEmpty(linkRecordValue) && super.models != null) {
            String[] values = linkRecordValue.split(",");
            for (String val : values) {
                if (oConvertUtils.isEmpty(val)) {
                    continue;
                }
                for (DictModel model : super.models) {
                    if (model == null) {
                        continue;
                    }
                    String text = model.getText();
                    if (text != null && text.equals(val)) {
                        JSONObject json = model.getJsonObject();
                        if (json == null) {
                            continue;
                        }
                        return json.get(linkFieldName);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Adds the id of every record whose title matches each comma-separated text, so a duplicated
     * title yields several ids; empty pieces are skipped. In single mode a second collected id
     * throws, whether it comes from a duplicated title or from a second text.
     */
    public List<String> textsToValues(String texts) {
        List<String> res = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(texts) && super.models != null) {
            String[] arr = texts.split(",");
            for (String text : arr) {
                if (oConvertUtils.isEmpty(text)) {
                    continue;
                }
                for (DictModel model : super.models) {
                    if (model == null) {
                        continue;
                    }
                    String modelText = model.getText();
                    if (modelText != null && modelText.equals(text)) {
                        res.add(model.getValue());
                        if (!manyMode && res.size() > 1) {
                            LOG.error("单选的关联记录组件导入时匹配到多条数据，添加关联失败: {}", texts);
                            throw new JeecgBootException("匹配到多条数据，添加关联失败");
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * 关联记录组件 value 转 text, 从 JSONArray 转 str
     *
     * @param value value
     * @return text
     */
    public String jsonArrayToText(String value) {
        if (oConvertUtils.isEmpty(value)) {
            return value;
        }

        // A value that fails to parse and has no bracket is split on commas instead, while a
        // malformed value containing a bracket leaves the array null and yields an empty string.
        // Each element goes through the inherited toText, and non-null results are joined with
        // commas.
        List<String> list = new ArrayList<>();
        JSONArray arr = null;
        try {
            LOG.info("------LinkRecord  ConverterToTxt  Val:{}", value);
            arr = JSON.parseArray(value);
        } catch (Exception e) {
            LOG.warn("关联记录转化报错：" + e.getMessage());
            String valStr = value.toString();
            LOG.info("val Str: {}", valStr);
            if (!valStr.contains("[")) {
                String[] arrStr = valStr.split(",");
                arr = (JSONArray) JSONArray.toJSON(arrStr);
            }
        }

        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                Object text = super.toText(arr.getString(i));
                if (text != null) {
                    list.add(text.toString());
                }
            }
        }
        return String.join(",", list);
    }

    @Override
    public Object filterValues(String linkRecordValue) {
        // Keeps the comma-separated values that equal a record id, dropping unknown ids and empty
        // pieces; in single mode id1,id2 throws even when both records exist.
        List<String> res = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(linkRecordValue) && super.models != null) {
            String[] values = linkRecordValue.split(",");
            for (String val : values) {
                if (oConvertUtils.isEmpty(val)) {
                    continue;
                }
                for (DictModel model : super.models) {
                    if (model == null) {
                        continue;
                    }
                    String value = model.getValue();
                    if (value != null && value.equals(val)) {
                        res.add(value);
                        if (!manyMode && res.size() > 1) {
                            LOG.error("单选的关联记录组件导入时匹配到多条数据，添加关联失败: {}", linkRecordValue);
                            throw new JeecgBootException("匹配到多条数据，添加关联失败");
                        }
                    }
                }
            }
        }
        return res;
    }

    @Override
    public Object toText(String value) {
        return jsonArrayToText(value);
    }

    @Override
    public Object toValueList(String texts) {
        return textsToValues(texts);
    }
}
