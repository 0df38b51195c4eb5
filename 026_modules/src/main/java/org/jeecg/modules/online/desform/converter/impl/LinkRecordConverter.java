/*
 * Converts a link-record widget's stored record ids to and from the title text of records in
 * another form. It also exposes other fields of a matched record to link-field widgets. The
 * constructor queries the non-deleted records of the source form once and keeps, for each record,
 * its id as value, its title field as text and its full JSON on the entry. Every later call
 * searches only that cached list. matchLinkRecords and matchValues throw when a single-select
 * widget matches more than one record.
 */
package org.jeecg.modules.online.desform.converter.impl;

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
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.converter.base.BaseDictConverter;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.vo.query.DesformQuery;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class LinkRecordConverter extends BaseDictConverter {

    private static final Logger log = LoggerFactory.getLogger(LinkRecordConverter.class);

    /**
     * True when showMode is "many". Only then may one input match several records.
     */
    private boolean multiple;

    // widgetModel <====> sourceField 关联字段和来源字段映射
    private Map<String, String> fieldMap = new HashMap<>();

    public LinkRecordConverter(DesformWidget widget, List<DesformWidget> linkFields) {
        this.model = widget.getKey();

        DesformOptions options = widget.getOptions();
        String sourceCode = options.getSourceCode();

        List<String> queryFields = new ArrayList<>();
        // 如果需要关联子表字段
        if (!("many".equals(options.getShowMode()))) {
            this.multiple = false;
            for (DesformWidget item : linkFields) {
                if (WidgetTypes.LINK_FIELD == item.getType()) {
                    DesformOptions linkOptions = item.getOptions();
                    // A link field is registered only if it saves its value and its linkRecordKey
                    // names this widget. Its model is then mapped to the source field it shows,
                    // and that field is added to the query.
                    if (("save".equals(linkOptions.getSaveType()))) {
                        String linkRecordKey = linkOptions.getLinkRecordKey();
                        if (widget.getKey().equals(linkRecordKey)) {
                            String showField = linkOptions.getShowField();
                            queryFields.add(showField);

                            this.fieldMap.put(item.getModel(), showField);
                        }
                    }
                }
            }
        } else {
            this.multiple = true;
        }

        String titleField = options.getTitleField();
        // Without a title field only a warning is logged, and the query still runs with any link
        // fields.
        if (!oConvertUtils.isEmpty(titleField)) {
            queryFields.add(titleField);
        } else {
            log.warn("导出关联记录字段【{}】，未设置标题字段！", widget.getName());
        }
        IDesignFormDataService desformDataService = SpringContextUtils.getBean(IDesignFormDataService.class);
        DesformQuery query = new DesformQuery(sourceCode);
        query.setQueryDeleted(false);
        query.setQueryFields(queryFields);
        List<DesignFormData> dataList = desformDataService.list(query);

        // With no records dictList stays null, and the lookup methods check for that before
        // searching.
        if (!CollectionUtils.isEmpty(dataList)) {
            List<DictModel> dataSource = new ArrayList<>();
            for (DesignFormData formData : dataList) {
                JSONObject jsonObject = formData.getDesformData();
                // The full JSON is kept on the entry so that getFieldValue can read fields other
                // than the title.
                DictModel model = new DictModel(formData.getId(), jsonObject.getString(titleField));
                model.setJsonObject(jsonObject);
                dataSource.add(model);
            }
            this.dictList = dataSource;


        }

    }

    /**
     * fieldMap gives the source field for the widget. The comma-separated texts are then tried in
     * order, and the first record whose title equals one supplies that field. With fieldMap
     * {"f1":"phone"} and texts "A,B", a record titled "B" returns its phone. An unknown model,
     * empty input or no records gives null.
     */
    public Object getFieldValue(String widgetModel, String texts) {
        String fieldName = this.fieldMap.get(widgetModel);
        if (fieldName == null) {
            return null;
        }

        if (oConvertUtils.isNotEmpty(texts) && dictList != null) {
            String[] textList = texts.split(",");
            for (String text : textList) {
                if (oConvertUtils.isEmpty(text)) {
                    continue;
                }
                for (DictModel dictModel : dictList) {
                    if (dictModel == null) {
                        continue;
                    }
                    String dictText = dictModel.getText();
                    if (dictText != null && dictText.equals(text)) {
                        JSONObject jsonObject = dictModel.getJsonObject();
                        if (jsonObject == null) {
                            continue;
                        }
                        return jsonObject.get(fieldName);
                    }
                }
            }
        }
        return null;
    }


    @Override
    public Object textToValue(String texts) {
        return matchLinkRecords(texts);
    }

    /**
     * Blank parts are skipped. Every record whose title equals a part adds its id, so in single
     * mode two records both titled "A" throw, and so does "A,B" when each part matches one record.
     * Empty input gives an empty list.
     */
    public List<String> matchLinkRecords(String texts) {
        List<String> values = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(texts) && dictList != null) {
            String[] textList = texts.split(",");
            for (String text : textList) {
                if (oConvertUtils.isEmpty(text)) {
                    continue;
                }
                for (DictModel dictModel : dictList) {
                    if (dictModel == null) {
                        continue;
                    }
                    String dictText = dictModel.getText();
                    if (dictText != null && dictText.equals(text)) {
                        values.add(dictModel.getValue());
                        if (!multiple && values.size() > 1) {
                            log.error("单选的关联记录组件导入时匹配到多条数据，添加关联失败: {}", texts);
                            throw new JeecgBootException("匹配到多条数据，添加关联失败");
                        }
                    }
                }
            }
        }
        return values;
    }


    @Override
    public Object valueToText(String value) {
        return linkRecordsToText(value);
    }

    /**
     * A stored value such as ["id1","id2"] is parsed as JSON. If parsing fails and no "[" is
     * present, the value is split on commas instead. Each id maps to its title through the base
     * lookup, and an unknown id stays as itself. Texts are joined by commas, so failed input that
     * contains "[" yields "".
     */
    public String linkRecordsToText(String linkRecordJson) {
        if (oConvertUtils.isEmpty(linkRecordJson)) {
            return linkRecordJson;
        }
        List<String> textList = new ArrayList<>();

        JSONArray valArray = null;
        try {
            log.info("------LinkRecord  ConverterToTxt  Val:{}", linkRecordJson);
            // 将value转换回list
            valArray = JSON.parseArray(linkRecordJson);
        } catch (Exception e) {
            log.warn("关联记录转化报错：" + e.getMessage());
            String val_str = linkRecordJson.toString();
            log.info("val Str: {}", val_str);
            if (!val_str.contains("[")) {
                valArray = (JSONArray) JSONArray.toJSON(val_str.split(","));
            }
        }

        if (valArray != null) {
            for (int i = 0; i < valArray.size(); i++) {
                String value = valArray.getString(i);
                Object text = super.valueToText(value);
                if (text != null) {
                    textList.add(text.toString());
                }
            }
        }
        return String.join(",", textList);
    }

    /**
     * Works like matchLinkRecords but compares against record ids, so only ids that exist are
     * kept. For example, "id1,idX" gives [id1] when idX is unknown.
     */
    @Override
    public Object matchValues(String values) {
        List<String> valueList = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(values) && dictList != null) {
            String[] textList = values.split(",");
            for (String text : textList) {
                if (oConvertUtils.isEmpty(text)) {
                    continue;
                }
                for (DictModel dictModel : dictList) {
                    if (dictModel == null) {
                        continue;
                    }
                    String value = dictModel.getValue();
                    if (value != null && value.equals(text)) {
                        valueList.add(value);
                        if (!multiple && valueList.size() > 1) {
                            log.error("单选的关联记录组件导入时匹配到多条数据，添加关联失败: {}", values);
                            throw new JeecgBootException("匹配到多条数据，添加关联失败");
                        }
                    }
                }
            }
        }
        return valueList;
    }

}
