/*
 * Converts rows of design-form data between stored values and the text shown in Excel, in either
 * direction, using each widget's converter and its dictionary options. Export (OUT) turns stored
 * values into display text. Import (IN) turns cell text back into stored values through
 * converterToVal and records failures per Excel row. Each row is edited in place: fields that have
 * a _dictText companion take that text. Converted values are collected in a side map and copied
 * back only after the row's keys are scanned, so no key is added to the map while its key set is
 * being iterated. Converters come from ConvertFactory, and dictionary items come from ISysBaseAPI
 * or the widget's own options.
 */
package org.jeecg.modules.online.desform.excel.converter;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.excel.converter.impl.LinkFieldConverter;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class ConvertUtil {
    public final static int IN = 2; // 输入
    public final static int OUT = 1; // 输出

    public static final String USER_TABLE_NAME = "SYS_USER";
    public static final String USER_REAL_NAME = "REALNAME";
    public static final String USER_LOGIN_NAME = "USERNAME";
    public static final String ID_NAME = "ID";

    public static final String DEPART_TABLE_NAME = "SYS_DEPART";
    public static final String DEPART_TEXT_NAME = "DEPART_NAME";
    public static final String DEPART_ORG_CODE_NAME = "orgCode";

    public static final String ROLE_TABLE_NAME = "SYS_ROLE";
    public static final String ROLE_CODE = "ROLE_CODE";
    public static final String ROLE_TEXT = "ROLE_NAME";


    /**
     * 通过动态表单的配置信息，将数据转换为对应的值
     *
     * @param forEach    数据输入还是输出。1: 数据输出; 2: 数据导入
     * @param dataList      数据表中的值
     */
    public static void doConvertDataList(int forEach, List<Map<String, Object>> dataList, List<DesformWidget> widgetList) {
         // With no error map, conversion failures during import are dropped without a record.
         doConvertDataList(forEach, dataList, widgetList, null);
    }
    
    
    /**
     * 通过jeecg动态表单的配置信息，将数据转换为对应的值
     * 
     * @param forEach    数据输入还是输出。1: 数据输出; 2: 数据导入
     * @param dataList      数据表中的值
     * @param widgetList    表单控件列表
     * @param errors        导入时按行记录的错误信息，可为null
     */
    public static void doConvertDataList(int forEach, List<Map<String, Object>> dataList, List<DesformWidget> widgetList, Map<Integer, List<String>> errors) {
       

        // Fetched once per call and used only for dictionary lookups by code.
        ISysBaseAPI sysBaseApi = (ISysBaseAPI) SpringContextUtils.getBean(ISysBaseAPI.class);
        // Built once and reused for every row.
        Map<String ,FieldCommentConverter> converterMap = ConvertFactory.getAllConverterByFieldConfig(widgetList);
        for (Map<String, Object> dataMap : dataList) {
            // Holds new and converted values, so that new keys such as the _id column are added
            // only after the key loop ends.
            Map<String,Object> otherValue= new HashMap<>(10);
            for (String key : dataMap.keySet()) {
                Object originValue = dataMap.get(key);
                if(originValue == null) {
                    continue;
                }
                // 判断是否有字典文本，有字典文本，将字典文本的值，赋上
                Object dictText = dataMap.get(key + "_dictText");
                // The dictionary text replaces the value directly, and no converter or dictionary
                // lookup runs for this field. Example: status 1 with status_dictText "Active"
                // becomes "Active".
                if (dictText != null) {
                    dataMap.put(key, dictText);
                    continue;
                }
                FieldCommentConverter converter = converterMap.get(key);
                // Fields without a converter keep their original value, even when their widget has
                // dictionary options.
                if (converter == null) {
                    continue;
                }
                // 遍历所有的字段
                for (DesformWidget widget : widgetList) {
                    // 控件的model与key相同，说明是同一个字段的配置
                    if (widget.getModel().equals(key)) {
                        // Conversion works on the text form; originValue stays available for the
                        // link-record checks.
                        Object value = originValue.toString();
                        if (forEach == OUT) {
                            Object converterToTxt = converter.converterToTxt(value.toString());
                            // A null from the converter keeps the raw text.
                            if(converterToTxt!=null) {
                                value = converterToTxt;
                            }
                            // 关联记录开启分组标题时，额外导出 _id 列保存关联记录id
                            if (WidgetTypes.LINK_RECORD.equals(widget.getType())) {
                                Boolean isGroup = widget.getOptions().getGroupTitle();
                                if (isGroup.equals(true) && originValue != null && !"".equals(originValue.toString())) {
                                    // The stored value is a JSON array of ids. Example:
                                    // ["a1","b2"] puts "a1,b2" in an extra column named after the
                                    // model plus _id.
                                    List<String> idList = JSONArray.parseArray(originValue.toString(), String.class);
                                    String idValue = String.join(",", idList);
                                    otherValue.put(widget.getModel() + "_id", idValue);
                                }
                            }
                        }
                        DesformOptions options = widget.getOptions();
                        if (options != null) {
                            // 获取字典项：字典编码从数据库查询，或使用控件自身的选项
                            List<DictModel> dictList = null;
                            // "dict" loads items by code from the system dictionary, and "false"
                            // uses options listed on the widget itself; any other remote type
                            // skips the mapping.
                            String remoteType = options.getRemote();
                            if ("dict".equals(remoteType)) {
                                String dictCode = options.getDictCode();
                                if (StringUtils.isNotBlank(dictCode)) {
                                    dictList = sysBaseApi.queryDictItemsByCode(dictCode);
                                }
                            } else if ("false".equals(remoteType)) {
                                JSONArray optionsJson = options.getOptions();
                                if(optionsJson != null){
                                    dictList = DesformUtils.toDictModels(optionsJson);
                                }
                            }
                            if (dictList != null) {
                                // Each comma-separated part is mapped on its own: export maps
                                // value to text and import maps text to value. Example on export
                                // with items 1=Yes and 2=No: "1,2" becomes "Yes,No". Parts with no
                                // match stay unchanged, and if several items match a part, the
                                // last one wins.
                                String[] valueArray = value.toString().split(",");
                                for (int i = 0; i < valueArray.length; i++) {
                                    String item = valueArray[i];
                                    for (DictModel dictModel : dictList) {
                                        String val;
                                        String txt;
                                        if (forEach == OUT) {
                                            val = dictModel.getValue();
                                            txt = dictModel.getText();
                                        } else {
                                            val = dictModel.getText();
                                            txt = dictModel.getValue();
                                        }
                                        if (val.equals(item)) {
                                            valueArray[i] = txt;
                                        }
                                    }
                                }
                                value = StringUtils.join(valueArray, ",");
                            }
                        }
                        if (forEach == IN) {
                            try {
                                // 联动字段通过整行数据获取导入值
                                if (WidgetTypes.LINK_FIELD.equals(widget.getType())) {
                                    // Link fields are resolved from the whole row, not from this
                                    // cell's text, so converterToVal is skipped; the break leaves
                                    // the widget loop.
                                    if (converter instanceof LinkFieldConverter) {
                                        LinkFieldConverter linkFieldConverter = (LinkFieldConverter) converter;
                                        Object converterToVal = linkFieldConverter.getImportData(dataMap);
                                        if (converterToVal != null) {
                                            otherValue.put(key, converterToVal);
                                        }
                                    }
                                    break;
                                }
                                
                                Object converterToVal = converter.converterToVal(value.toString());
                                // The converted value goes to the side map; the original cell
                                // stays in place until the copy-back.
                                otherValue.put(key, converterToVal);

                                // 关联记录支持导入id，匹配到关联记录
                                if (WidgetTypes.LINK_RECORD.equals(widget.getType())) {
                                    Boolean isLinkId = widget.getOptions().getLinkId();
                                    // When the link-id option is on, the raw cell is taken as
                                    // record ids, and the result of checkVal replaces the
                                    // text-based conversion.
                                    if (isLinkId.equals(true) && originValue != null) {
                                        // originValue为关联记录id
                                        converterToVal = converter.checkVal(originValue.toString());
                                        otherValue.put(key, converterToVal);
                                    }
                                }
                            } catch (JeecgBootException e) {
                                // A failed field stays unconverted and the row carries on. The
                                // message is filed under the Excel row number from
                                // EXCEL_ROW_NUM_KEY, and rows without that key record nothing.
                                if (errors != null) {
                                    // 存抛出异常的数据行
                                    Object object = dataMap.get("EXCEL_ROW_NUM_KEY");
                                    if (object != null) {
                                        addError(errors, Integer.parseInt(object.toString()), "[" + widget.getName() + "]" + e.getMessage());
                                    }
                                }
                            }
                        } else {
                            // Export writes back the text after any dictionary mapping.
                            otherValue.put(key,value);
                        }
					// Only the first widget whose model matches is used.
					break;
                    }
                }
            }
            // The copy-back overwrites each converted field and adds any new columns.
            for (String key : otherValue.keySet()) {
                dataMap.put(key, otherValue.get(key));
			}
        }
    }
    
    /**
     * Appends to the row's message list and creates the list on first use, which is why the put is
     * needed. Example: two failures on row 5 leave two messages under key 5.
     */
    private static void addError(Map<Integer, List<String>> error, Integer row, String msg) {
    	List<String> list = error.get(row);
		if (list == null) {
			list = new ArrayList<>();
		}
		list.add(msg);
		error.put(row, list);
    }
}
