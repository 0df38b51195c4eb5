/*
 * Converts link-record widget cells between stored record ids and record titles, using a
 * dictionary built once in the constructor from the non-deleted rows of the source form. Each
 * entry holds a row's id as value, its title field as text and the row's JSON data.
 * lookupJsonValue uses that data to serve show fields to LinkFieldConverter. In single mode,
 * collecting more than one match during import throws; in "many" mode any number is accepted.
 */
package org.jeecg.modules.online.desform.converter.widget;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.converter.dict.ListDictConverter;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.vo.query.DesformQuery;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.util.CollectionUtils;

@Slf4j
public class LinkRecordConverter extends ListDictConverter {

    /**
     * True when the show mode is "many"; it decides whether more than one match is allowed on
     * import.
     */
    private boolean multiple;

    /**
     * Maps each saving link-field widget's model to the property of the linked row it shows; it is
     * filled only in single mode.
     */
    private Map<String, String> showFields = new HashMap<>();

    public LinkRecordConverter(DesformWidget widget, List<DesformWidget> widgetList){
        this.model = widget.getKey();
        DesformOptions options = widget.getOptions();
        String table = options.getSourceCode();
        List<String> queryFields = new ArrayList<>();
        String showMode = options.getShowMode();
        if("many".equals(showMode)) {
            multiple = true;
        } else {
            multiple = false;
            // Takes show fields only from link-field widgets with save type "save" whose link
            // record key equals this widget's key. Each show field is also added to the queried
            // columns.
            for(DesformWidget desformWidget : widgetList) {
                if(WidgetTypes.LINK_FIELD == desformWidget.getType()){
                    DesformOptions linkOptions = desformWidget.getOptions();
                    if("save".equals(linkOptions.getSaveType())) {
                        String key = linkOptions.getLinkRecordKey();
                        if(widget.getKey().equals(key)){
                            String model = linkOptions.getShowField();
                            queryFields.add(model);
                            showFields.put(desformWidget.getModel(), model);
                        }
                    }
                }
            }
        }
        // Without a title field, only the show fields are queried.
        String titleField = options.getTitleField();
        if(!oConvertUtils.isEmpty(titleField)) {
            queryFields.add(titleField);
        } else {
            log.warn("导出关联记录字段【{}】，未设置标题字段！", widget.getName());
        }
        IDesignFormDataService dataService = (IDesignFormDataService) SpringContextUtils.getBean(IDesignFormDataService.class);
        DesformQuery desformQuery = new DesformQuery(table);
        desformQuery.setQueryDeleted(false);
        desformQuery.setQueryFields(queryFields);
        // If the source form has no rows, dictList stays null and every lookup finds no match.
        List<DesignFormData> list = dataService.list(desformQuery);
        if(!CollectionUtils.isEmpty(list)) {
            List<DictModel> dicts = new ArrayList<>();
            for(DesignFormData dataItem : list) {
                JSONObject json = dataItem.getDesformData();
                DictModel dictModel = new DictModel(dataItem.getId(), json.getString(titleField));
                dictModel.setJsonObject(json);
                dicts.add(dictModel);
            }
            this.dictList = dicts;
        }
    }

    /**
     * key is a link field's model, and keys without a show field return null. txt is split on
     * commas, and the show property of the first item matching an entry's title is returned; later
     * items are ignored.
     */
    public Object lookupJsonValue(String key, String txt){
        String jsonKey = showFields.get(key);
        if(jsonKey == null) {
            return null;
        }
        if(oConvertUtils.isNotEmpty(txt) && dictList != null) {
            String[] txtArr = txt.split(",");
            for(String item : txtArr) {
                if(oConvertUtils.isEmpty(item)) {
                    continue;
                }
                for(DictModel model : dictList) {
                    if(model == null) {
                        continue;
                    }
                    String text = model.getText();
                    if(text == null || !text.equals(item)){
                        continue;
                    }
                    JSONObject json = model.getJsonObject();
                    if(json == null){
                        continue;
                    }
                    return json.get(jsonKey);
                }

            }
        }
        return null;
    }

    /**
     * Empty items are skipped and unknown titles dropped. For example, "A,B" with both titles
     * present gives two ids. In single mode the second addition throws, as does one title shared
     * by two rows.
     */
    public List<String> textsToValues(String txt){
        List<String> res = new ArrayList<>();
        if(oConvertUtils.isNotEmpty(txt) && dictList != null) {
            String[] txtArr = txt.split(",");
            for(String item : txtArr) {
                if(oConvertUtils.isEmpty(item)) {
                    continue;
                }
                for(DictModel model : dictList) {
                    if(model == null) {
                        continue;
                    }
                    String text = model.getText();
                    if(text == null || !text.equals(item)){
                        continue;
                    }
                    res.add(model.getValue());
                    if(!multiple && res.size() > 1){
                        log.error("单选的关联记录组件导入时匹配到多条数据，添加关联失败: {}", txt);
                        throw new JeecgBootException("匹配到多条数据，添加关联失败");
                    }
                }
            }
        }
        return res;
    }

    /**
     * Accepts a JSON array or, when parsing fails and no "[" is present, a comma list. Each id
     * goes through ListDictConverter.toText, so unknown ids pass through: ["id1","id9"] with id1
     * titled T1 gives "T1,id9". Unparseable text containing "[" yields an empty string.
     */
    public String valuesToText(String val) {
        if(oConvertUtils.isEmpty(val)) {
            return val;
        }
        List<String> res = new ArrayList<>();
        JSONArray valArr = null;
        try{
            log.info("------LinkRecord  ConverterToTxt  Val:{}",val);
            valArr = JSON.parseArray(val);
        }catch(Exception e){
            log.warn("关联记录转化报错："+e.getMessage());
            String valStr = val.toString();
            log.info("val Str: {}",valStr);
            if (!valStr.contains("[")) {
                valArr = (JSONArray) JSONArray.toJSON(valStr.split(","));
            }
        }

        if(valArr != null) {
            for(int i = 0; i < valArr.size(); i ++) {
                String item = valArr.getString(i);
                Object switchTxt = super.toText(item);
                if(switchTxt != null) {
                    res.add(switchTxt.toString());
                }
            }
        }
        return String.join(",", res);
    }

    /**
     * Walks the input like textsToValues but matches ids, keeping only ids present in the
     * dictionary, with the same single-mode limit.
     */
    @Override
    public Object filterValues(String txt) {
        List<String> res = new ArrayList<>();
        if(oConvertUtils.isNotEmpty(txt) && dictList != null) {
            String[] txtArr = txt.split(",");
            for(String item : txtArr) {
                if(oConvertUtils.isEmpty(item)) {
                    continue;
                }
                for(DictModel model : dictList) {
                    if(model == null) {
                        continue;
                    }
                    String value = model.getValue();
                    if(value == null || !value.equals(item)){
                        continue;
                    }
                    res.add(value);
                    if(!multiple && res.size() > 1){
                        log.error("单选的关联记录组件导入时匹配到多条数据，添加关联失败: {}", txt);
                        throw new JeecgBootException("匹配到多条数据，添加关联失败");
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns a joined string, while toValue returns a List of ids.
     */
    @Override
    public Object toText(String val) {
        return valuesToText(val);
    }

    @Override
    public Object toValue(String txt) {
        return textsToValues(txt);
    }
}
