/*
 * Rewrites form data rows in place, either turning stored values into display text for export or
 * turning imported text back into stored values, according to the mode flag. For each row it takes
 * every non-null field that has a converter from WidgetConverterFactory, finds the field's widget,
 * and applies the converter plus any dictionary or static-option mapping on its options. Results
 * go into a side map that is copied into the row only after the field loop ends. On import,
 * conversion errors can be gathered per Excel row into a caller-supplied map.
 */
package org.jeecg.modules.online.desform.converter;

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
import org.jeecg.modules.online.desform.converter.widget.LinkFieldConverter;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.util.DesformWidgetUtils;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 控件数据转换工具
 *
 */
public class WidgetDataConverter {
    public static final int MODE_IMPORT = 2;
    public static final int MODE_EXPORT = 1;


    public static final String USER_TABLE = "SYS_USER";
    public static final String USER_REALNAME_COLUMN = "REALNAME";
    public static final String USER_USERNAME_COLUMN = "USERNAME";
    public static final String ID_COLUMN = "ID";

    public static final String DEPART_TABLE = "SYS_DEPART";
    public static final String DEPART_NAME_COLUMN = "DEPART_NAME";

    public static final String ORG_CODE_FIELD = "orgCode";

    public static final String ROLE_TABLE = "SYS_ROLE";
    public static final String ROLE_CODE_COLUMN = "ROLE_CODE";
    public static final String ROLE_NAME_COLUMN = "ROLE_NAME";

    /**
     * Same conversion with a null error map, so import conversion exceptions are swallowed without
     * any record.
     */
    public static void convertRows(int flag, List<Map<String,Object>> dataList, List<DesformWidget> widgetList) {
        convertRowsCollectingErrors(flag, dataList, widgetList, null);
    }

    public static void convertRowsCollectingErrors(int flag, List<Map<String,Object>> dataList, List<DesformWidget> widgetList, Map<Integer,List<String>> errors) {

        // Looked up once per call and shared by every row for dictionary item queries.
        ISysBaseAPI sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        // Built once and reused for all rows; fields whose widget type has no converter are never
        // converted.
        Map<String, Converter> converterMap = WidgetConverterFactory.createConverterMap(widgetList);

        for (Map<String, Object> dataMap : dataList) {
            // 修改map代码，防止出现ConcurrentModificationException异常
            Map<String, Object> otherValue = new HashMap<String,Object>(10);
            for(String key:dataMap.keySet()) {
                Object originValue = dataMap.get(key);
                // Null fields are skipped entirely, so they stay null in the row.
                if(originValue == null) {
                    continue;
                }
                //存在对应的字典文本时，直接用字典文本覆盖原值
                Object dictTextValue = dataMap.get(key+"_dictText");
                // For example, a row holding "status" and "status_dictText"="Active" ends up with
                // "status"="Active", and no converter or dictionary mapping is applied to that
                // field.
                if (dictTextValue!= null){
                    dataMap.put(key,dictTextValue);
                    continue;
                }

                Converter converter
                        = converterMap.get(key);
                // Keys without a converter are left as they are; this includes the "_dictText"
                // companion keys and any extra columns that do not match a widget.
                if (converter == null) {
                    continue;
                }
                // Linear scan for the widget whose model equals the key; only the first match is
                // handled, because every branch ends with break.
                for (DesformWidget widget : widgetList) {
                    if (widget.getModel().equals(key)) {
                        // The value is worked on as a string from here on, even for non-string
                        // originals.
                        Object value = originValue.toString();
                        //对有关联关系的控件 导出的时候 增加id和title的映射
                        if (flag == MODE_EXPORT) {
                            // On export the converter's text replaces the value; a null result
                            // keeps the raw string.
                            Object x = converter.convertToText(value.toString());
                            if (x != null) {
                                value = x;
                            }
                            //关联记录控件勾选了groupTitle时，额外导出一列id值
                            if(WidgetTypes.LINK_RECORD .equals(widget.getType()))
                            {
                                Boolean groupTitle=widget.getOptions().getGroupTitle();
                                // Adds an extra column only when the stored value is non-empty: a
                                // value of ["a","b"] in field "rel" adds "rel_id"="a,b".
                                if ((groupTitle.equals(true))&&(originValue!=null)&&(!"".equals(originValue.toString())))
                                {
                                    List<String> idList = JSONArray.parseArray(originValue.toString(),String.class);
                                    String ids = String.join(",",idList);
                                    otherValue.put(widget.getModel()+"_id",ids);
                                }
                            }

                        }
                        DesformOptions options = widget.getOptions();
                        //按字典或静态选项进行值与文本的互转
                        if (options != null) {
                            List<DictModel> items = null;
                            String remoteType = options.getRemote();
                            // Remote type "dict" loads items by dictionary code; "false" uses the
                            // widget's own static option list; any other remote type skips this
                            // mapping.
                            if ("dict".equals(remoteType)) {
                                String dictCode = options.getDictCode();
                                if (StringUtils.isNotBlank(dictCode)) {
                                    items = sysBaseApi.queryDictItemsByCode(dictCode);
                                }
                            } else if ("false".equals(remoteType)) {
                                JSONArray optionItems = options.getOptions();
                                if (optionItems != null) {
                                    items = DesformWidgetUtils.convertOptionsToDictList(optionItems);
                                }
                            }
                            if (items != null) {
                                String[] temps = value.toString().split(",");

                                // Each comma-separated part is matched on its own: with items
                                // {1→Male, 2→Female}, export turns "1,2" into "Male,Female" and
                                // import turns "Female" into "2"; parts with no match are kept,
                                // and if several items match, the last one wins.
                                for (int i = 0; i < temps.length; i++) {
                                    String part = temps[i];
                                    for (DictModel item : items) {
                                        String v, t;
                                        if (flag == MODE_EXPORT) {
                                            v = item.getValue();
                                            t = item.getText();
                                        } else {
                                            v = item.getText();
                                            t = item.getValue();
                                        }
                                        if (v.equals(part)) {
                                            temps[i] = t;
                                        }
                                    }
                                }
                                value = StringUtils.join(temps, ",");
                            }
                        }

                        // The import path always ends with break, so the plain copy of the value
                        // below is for export only.
                        if (flag == MODE_IMPORT) {
                            try {
                                // Link fields are rebuilt from the whole row by the link-field
                                // converter, and a null result leaves the field unchanged.
                                if (WidgetTypes.LINK_FIELD.equals(widget.getType())) {
                                    if (converter instanceof LinkFieldConverter) {
                                        LinkFieldConverter linkConverter = (LinkFieldConverter) converter;
                                        Object x = linkConverter.convertData(dataMap);
                                        if (x != null) {
                                            otherValue.put(key,x);
                                        }
                                    }
                                    break;
                                }
                                // The converted value is stored even when it is null, replacing
                                // the original in the row.
                                Object x = converter.convertToValue(value.toString());
                                otherValue.put(key, x);
                                //关联记录控件勾选了linkId时，按原始值重新转换
                                if(WidgetTypes.LINK_RECORD .equals(widget.getType()))
                                {
                                    Boolean isLinkId=widget.getOptions().getLinkId();
                                    // With linkId enabled, the result from the original, unmapped
                                    // value overrides the convertToValue result just stored.
                                    if ((isLinkId.equals(true))&&(originValue!=null))
                                    {
                                        x = converter.convertToLinkId(originValue.toString());
                                        otherValue.put(key, x);
                                    }
                                }
                            } catch (JeecgBootException e) {
                                // An error is recorded only when a map was supplied and the row
                                // carries its Excel row number; the message is the widget name in
                                // brackets followed by the exception text, and the field keeps its
                                // original value.
                                if (errors != null) {
                                    Object rowNumObj = dataMap.get("EXCEL_ROW_NUM_KEY");
                                    if (rowNumObj != null) {
                                        int rowNum = Integer.parseInt(rowNumObj.toString());
                                        addError(errors, rowNum, "[" + widget.getName() + "]" + e.getMessage());
                                    }
                                }
                            }
                            break;
                        }
                        otherValue.put(key, value);
                        break;
                    }
                }
            }
            // Copied back only after the key loop, since the side map may hold new keys such as
            // "rel_id" that cannot be added while the key set is being iterated.
            for(String key : otherValue.keySet()){
                dataMap.put(key, otherValue.get(key));
            }
        }
    }

    /**
     * Appends to the row's message list, creating it on the row's first error, so two failures on
     * row 5 leave a two-message list under key 5.
     */
    private static void addError(Map<Integer,List<String>> error, Integer row, String msg) {
        List<String> detailMsg = error.get(row);
        if (detailMsg == null) {
            detailMsg = new ArrayList<>();
        }
        detailMsg.add(msg);
        error.put(row, detailMsg);
    }




}
