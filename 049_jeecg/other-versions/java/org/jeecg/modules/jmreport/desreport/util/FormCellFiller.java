/*
 * Renders the value of a fill-in form component, held under an item's "fillForm" JSON, in one of
 * two ways: into an Apache POI cell through fillCell, or into the item's "text" property through
 * fillFormText. Both entry points branch on the component type string and share the same label
 * resolvers. Option, member and area components turn stored codes into display labels through the
 * form API service, inline options or bundled region JSON resources. Cell styles go through the
 * caller's cellStyles map, which is read and extended with derived date and number styles keyed by
 * style key plus format. Upload images are read from the upload directory or fetched over HTTP(S)
 * and anchored as pictures.
 */
package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.modules.jmreport.api.vo.DeptOptionsVO;
import org.jeecg.modules.jmreport.api.vo.OptionsResult;
import org.jeecg.modules.jmreport.api.vo.RoleOptionsVO;
import org.jeecg.modules.jmreport.api.vo.UserOptionsVO;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportUtil3;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.form.service.IJimuFormApiService;
import org.jeecg.modules.jmreport.form.service.impl.JimuFormApiServiceImpl;
import org.springframework.util.CollectionUtils;

/**
 * Every member is static and the class keeps no state of its own; the only shared mutable state is
 * the cellStyles map the caller passes in and owns.
 */
@Slf4j
public class FormCellFiller {

    // 填报组件类型常量
    private static final String INPUT_TYPE = "Input";
    private static final String INPUT_NUMBER_TYPE = "InputNumber";
    private static final String JMONEY_TYPE = "JMoney";

    // 属性键常量
    private static final String COMPONENT_KEY = "component";
    private static final String VALUE_KEY = "value";
    private static final String LABEL_KEY = "label";
    private static final String TEXT_KEY = "text";

    // 日期相关常量
    private static final String DATE_SHOW_TYPE_KEY = "dateShowType";
    private static final String DATE_TYPE = "date";
    private static final String DATETIME_TYPE = "datetime";
    private static final String DATE_FORMAT_KEY = "dateFormat";
    private static final String DATE_PICKER_TYPE = "DatePicker";
    private static final String TIME_PICKER_TYPE = "TimePicker";
    /**
     * Also serves as the cache key for the default form style, and as the fallback style key
     * prefix for derived date and number styles when the caller gives no styleKey.
     */
    private static final String FORM_STYLE_KEY = "formStyle";
    private static final String TIME_TYPE_KEY = "timeType";
    /**
     * A timerange value holds two times, so it is written as raw text and never parsed into a
     * Date.
     */
    private static final String TIME_RANGE_TYPE = "timerange";

    // 用户相关常量
    private static final String JUSER_TYPE = "JUser";
    private static final String JDEPARTMENT_TYPE = "JDepartment";
    private static final String JROLE_TYPE = "JRole";
    private static final String JSELECT_TREE_TYPE = "JSelectTree";

    // 数据源相关常量
    private static final String JSELECT_TYPE = "JSelect";
    private static final String JRADIO_TYPE = "JRadio";
    private static final String JCHECKBOX_TYPE = "JCheckbox";
    private static final String DATA_SOURCE_KEY = "dataSource";
    private static final String DICT_SOURCE = "dict";
    private static final String DICT_CODE_KEY = "dictCode";
    private static final String API_SOURCE = "api";
    private static final String API_URL_KEY = "apiUrl";
    private static final String STATIC_SOURCE = "static";
    private static final String OPTIONS_KEY = "options";
    private static final String TABLE_DICT_SOURCE = "tableDict";
    private static final String T_DICT_TABLE_NAME_KEY = "tDict_tableName";
    private static final String T_DICT_VALUE_FIELD_KEY = "tDict_valueField";
    private static final String T_DICT_LABEL_FIELD_KEY = "tDict_labelField";
    private static final String T_DICT_DATA_ORIGIN_KEY = "tDict_dataOrigin";

    // 数字相关常量
    private static final String PRECISION_KEY = "precision";
    private static final String NUMBER_TYPE = "number";
    private static final String MONEY_UNIT_KEY = "moenyUnit";
    private static final String ADDON_KEY = "addon";
    private static final String APPEND_VALUE = "append";

    // 上传相关常量
    private static final String JUPLOAD_IMAGE_TYPE = "JUploadImage";
    private static final String JUPLOAD_FILE_TYPE = "JUploadFile";

    // 地区联动相关常量
    private static final String AREA_LINKAGE_TYPE = "JAreaLinkage";
    private static final String AREA_TYPE_KEY = "areaType";

    /**
     * 填充Excel单元格数据
     *
     * @param item 数据项对象
     * @param newCell Excel单元格
     * @param disablePoi 是否禁用POI格式化
     * @param workbook 工作簿对象
     * @param styleKey 单元格样式索引键
     * @param cellStyles 单元格样式缓存
     * @param jimuFormApiService 表单API服务
     * @param rowIndex 行索引
     * @param columnIndex 列索引
     * @param imagePosition 图片位置信息
     * @param sheet 工作表对象
     */
    public static void fillCell(JSONObject item, Cell newCell, Boolean disablePoi, Workbook workbook,
                                String styleKey, Map<String, CellStyle> cellStyles, IJimuFormApiService jimuFormApiService,
                                Integer rowIndex, Integer columnIndex, JSONArray imagePosition, Sheet sheet){
        // The item must carry a fillForm object; unlike fillFormText, this method does no
        // containsKey check before reading it.
        JSONObject fillForm = item.getJSONObject("fillForm");

        // 处理隐藏字段
        if(fillForm.containsKey("hidden")){
            Boolean hidden = fillForm.getBoolean("hidden");
            if(null != hidden && hidden){
                return;
            }
        }

        String componentType = fillForm.getString(COMPONENT_KEY);
        CellStyle cellStyle = null;

        // With no style key, cellStyle stays null, and applyCellStyle then falls back to the
        // shared default form style.
        if(OkConvertUtils.isNotEmpty(styleKey)){
            cellStyle = cellStyles.get(styleKey);
        }

        // 根据不同组件类型填充单元格
        if(componentType.equals(INPUT_TYPE)) {
            applyCellStyle(disablePoi, cellStyle, workbook, newCell, fillForm, "", cellStyles, styleKey);
            newCell.setCellValue(fillForm.getString(VALUE_KEY));

        } else if(componentType.equals(DATE_PICKER_TYPE) || componentType.equals(TIME_PICKER_TYPE)) {
            // The date branch decides its own order of value and style, because the parsed Date
            // and the number format depend on disablePoi.
            fillDateCell(fillForm, newCell, disablePoi, workbook, cellStyle, cellStyles, componentType, styleKey);

        } else if(componentType.equals(JUSER_TYPE) || componentType.equals(JDEPARTMENT_TYPE) || componentType.equals(JROLE_TYPE) || componentType.equals(JSELECT_TREE_TYPE)) {
            applyCellStyle(disablePoi, cellStyle, workbook, newCell, fillForm, "", cellStyles, styleKey);
            newCell.setCellValue(resolveMemberNames(fillForm, jimuFormApiService, componentType));

        } else if(componentType.equals(JCHECKBOX_TYPE) || componentType.equals(JRADIO_TYPE) || componentType.equals(JSELECT_TYPE)) {
            applyCellStyle(disablePoi, cellStyle, workbook, newCell, fillForm, "", cellStyles, styleKey);
            newCell.setCellValue(resolveOptionLabels(fillForm, jimuFormApiService));

        } else if(componentType.equals(JMONEY_TYPE) || componentType.equals(INPUT_NUMBER_TYPE)) {
            // An empty number value leaves the cell blank and unstyled; a non-empty one must parse
            // as a double (for example "12.5" becomes 12.5), otherwise NumberFormatException
            // leaves this method.
            Object value = fillForm.get(VALUE_KEY);
            if(OkConvertUtils.isNotEmpty(value)){
                applyCellStyle(disablePoi, cellStyle, workbook, newCell, fillForm, NUMBER_TYPE, cellStyles, styleKey);
                newCell.setCellValue(Double.parseDouble(value.toString()));
            }

        } else if(componentType.equals(JUPLOAD_IMAGE_TYPE) || componentType.equals(JUPLOAD_FILE_TYPE)) {
            // A single image becomes an anchored picture with the cell itself left as is; anything
            // else is written as comma-joined text.
            fillUploadCell(disablePoi, cellStyle, workbook, newCell, fillForm, NUMBER_TYPE, cellStyles, styleKey, rowIndex, columnIndex, imagePosition, sheet);

        } else if(componentType.equals(AREA_LINKAGE_TYPE)) {
            applyCellStyle(disablePoi, cellStyle, workbook, newCell, fillForm, "", cellStyles, styleKey);
            newCell.setCellValue(resolveAreaText(fillForm));

        } else {
            applyCellStyle(disablePoi, cellStyle, workbook, newCell, fillForm, "", cellStyles, styleKey);
            newCell.setCellValue(fillForm.getString(VALUE_KEY));
        }
    }

    /**
     * 解析选项类字段的label值
     *
     * @param jsonObject JSON对象
     * @param jimuFormApiService 表单API服务
     * @return 选项label字符串
     */
    private static String resolveOptionLabels(JSONObject jsonObject, IJimuFormApiService jimuFormApiService) {
        // Returns " " for an empty value; otherwise labels are joined by commas in the order of
        // the selected values, and values with no match are dropped.
        String dataSource = jsonObject.getString(DATA_SOURCE_KEY);
        Object value = jsonObject.get(VALUE_KEY);
        if(OkConvertUtils.isEmpty(value)){
            return " ";
        }
        StringBuilder resultLabels = new StringBuilder();
        String[] args = {};
        // The value is either a comma-separated String or a String[]; for example "1,3" becomes
        // ["1","3"]. Any other type fails the cast.
        String[] values = value instanceof String? ((String) value).split(","):((String[])value);
        if(DICT_SOURCE.equals(dataSource) || API_SOURCE.equals(dataSource)){
            String dictCode = "";
            if(DICT_SOURCE.equals(dataSource)){
                dictCode = jsonObject.getString(DICT_CODE_KEY);
            }else{
                dictCode = jsonObject.getString(API_URL_KEY);
            }
            // For dict the dictCode and for api the apiUrl is passed as the code; one service call
            // fetches the list, then each selected value is matched by exact string equality and
            // the first match's text is used.
            List<JmDictModel> dictList = jimuFormApiService.getDictList(dictCode, "", 1, 10, true);
            if(!CollectionUtils.isEmpty(dictList)){
                for(String v : values){
                    List<JmDictModel> filter = dictList.stream().filter(dict -> dict.getValue().equals(v)).collect(Collectors.toList());
                    if(!filter.isEmpty()){
                        resultLabels.append(filter.get(0).getText()).append(",");
                    }
                }
            }
        } else if(STATIC_SOURCE.equals(dataSource)){
            // findOptionLabel falls back to " " for unknown values; only labels that pass
            // isNotEmpty are appended.
            JSONArray options = jsonObject.getJSONArray(OPTIONS_KEY);
            for(String v : values){
                String labelByValue = findOptionLabel(options, v);
                if(OkConvertUtils.isNotEmpty(labelByValue)){
                    resultLabels.append(labelByValue).append(",");
                }
            }
        } else if(TABLE_DICT_SOURCE.equals(dataSource)){
            String tDictTableName = jsonObject.getString(T_DICT_TABLE_NAME_KEY);
            String tDictValueField = jsonObject.getString(T_DICT_VALUE_FIELD_KEY);
            String tDictLabelField = jsonObject.getString(T_DICT_LABEL_FIELD_KEY);
            String tDictDataOrigin = jsonObject.getString(T_DICT_DATA_ORIGIN_KEY);
            // The table dict code is built as "origin,table,valueField,labelField", for example
            // "ds1,t_user,id,name", and each row is then matched on its "value" key and its "text"
            // entry is read.
            List<Map> tableDictList = jimuFormApiService.getTableDictList(tDictDataOrigin + "," + tDictTableName + "," + tDictValueField + "," + tDictLabelField,
                    "", 1, 10, true);
            for(String v : values){
                List<Map> list = tableDictList.stream().filter(map -> map.get("value").equals(v)).collect(Collectors.toList());
                if(!list.isEmpty()){
                    resultLabels.append(list.get(0).get(TEXT_KEY)).append(",");
                }
            }
        }
        // Strips the single trailing comma, so "A,B," becomes "A,B"; if nothing matched, the
        // result is the empty string.
        if(resultLabels.length()>0 && resultLabels.charAt(resultLabels.length()-1)==','){
            resultLabels.deleteCharAt(resultLabels.length()-1);
        }
        return resultLabels.toString();
    }

    /**
     * 解析成员名称
     *
     * @param jsonObject JSON对象
     * @param jimuFormApiService 表单API服务
     * @param field 组件类型
     * @return 成员名称字符串
     */
    private static String resolveMemberNames(JSONObject jsonObject, IJimuFormApiService jimuFormApiService, String field) {
        // A non-null value must be a String[]; its ids are joined with commas, for example
        // ["u1","u2"] becomes "u1,u2", and the optional "api" string is passed to each lookup.
        Object value = jsonObject.get(VALUE_KEY);
        String api = OkConvertUtils.getString(jsonObject.getString("api"),"");
        if(null != value){
            String ids = String.join(",", (String[]) value);
            // Each type branch returns the names joined by commas when the service yields a
            // non-empty list; otherwise control falls through to the raw ids.
            if(field.equals(JUSER_TYPE)){
                OptionsResult userList = jimuFormApiService.getUserList("", "", 1, 10, api, ids, true);
                if(null != userList){
                    List<UserOptionsVO> userList2 = userList.getData();
                    if(!CollectionUtils.isEmpty(userList2)){
                        return userList2.stream().map(UserOptionsVO::getRealname).collect(Collectors.joining(","));
                    }
                }
            }
            // JSelectTree values are resolved with the same department lookup as JDepartment.
            if(field.equals(JDEPARTMENT_TYPE) || field.equals(JSELECT_TREE_TYPE)){
                OptionsResult departList = jimuFormApiService.getDepartmentList("", ",", api, ids);
                if(null != departList){
                    List<DeptOptionsVO> departList2 = departList.getData();
                    if(!CollectionUtils.isEmpty(departList2)){
                        return departList2.stream().map(DeptOptionsVO::getDepartName).collect(Collectors.joining(","));
                    }
                }
            }
            if(field.equals(JROLE_TYPE)){
                OptionsResult result = jimuFormApiService.getRoleList("", 1, 10, api, ids, true);
                if(null != result){
                    List<RoleOptionsVO> roleList = result.getData();
                    if(!CollectionUtils.isEmpty(roleList)){
                        return roleList.stream().map(RoleOptionsVO::getRoleName).collect(Collectors.joining(","));
                    }
                }
            }
            // Reached when the lookup returned nothing usable, so the cell shows the ids
            // themselves.
            return ids;
        }
        return " ";
    }

    /**
     * 填充日期字段Cell
     */
    private static void fillDateCell(JSONObject jsonObject, Cell newCell, Boolean disablePoi, Workbook workbook,
                                     CellStyle cellStyle, Map<String, CellStyle> cellStyles, String timePickerType,
                                     String styleKey) {
        // An empty value (null or "") is written as is and no style is applied.
        String value = jsonObject.getString(VALUE_KEY);
        if(OkConvertUtils.isEmpty(value)) {
            newCell.setCellValue(value);
            return;
        }

        // 支持不使用poi的日期处理
        if(disablePoi){
            newCell.setCellValue(value);
            applyCellStyle(true, cellStyle, workbook, newCell, jsonObject, DATE_TYPE, cellStyles, styleKey);
            return;
        }

        // An explicit dateFormat wins; otherwise dateShowType "date" gives yyyy-MM-dd and
        // "datetime" gives yyyy-MM-dd HH:mm:ss.
        String fmt = "";
        if(timePickerType.equals(DATE_PICKER_TYPE)) {
            fmt = jsonObject.getString(DATE_FORMAT_KEY);
            String dateShowType = jsonObject.getString(DATE_SHOW_TYPE_KEY);
            if(OkConvertUtils.isEmpty(fmt)){
                if(dateShowType.equals(DATE_TYPE)){
                    fmt = "yyyy-MM-dd";
                }else if(dateShowType.equals(DATETIME_TYPE)){
                    fmt = "yyyy-MM-dd HH:mm:ss";
                }
            }
        } else {
            String timeType = jsonObject.getString(TIME_TYPE_KEY);
            // A time range is written as text, and styled through the disablePoi path so no time
            // format is attached.
            if(timeType.equals(TIME_RANGE_TYPE)){
                newCell.setCellValue(value);
                applyCellStyle(true, cellStyle, workbook, newCell, jsonObject, "", cellStyles, styleKey);
                return;
            }
            fmt = "HH:mm:ss";
        }
        // disablePoi is false here, so parsing is always attempted; if parsing fails the raw
        // string is stored instead, and the cell still receives the date style below.
        Date date = parseDate(fmt, value, disablePoi);
        if(null != date){
            newCell.setCellValue(date);
        }else{
            newCell.setCellValue(value);
        }
        applyCellStyle(disablePoi, cellStyle, workbook, newCell, jsonObject, DATE_TYPE, cellStyles, styleKey);
    }

    /**
     * The value must be a String[] or null; null leaves the cell untouched. One JUploadImage value
     * becomes a picture; several values, or files, become text such as ["a.png","b.png"] giving
     * "a.png,b.png".
     */
    private static void fillUploadCell(Boolean disablePoi, CellStyle cellStyle, Workbook workbook, Cell newCell,
                                       JSONObject item, String field, Map<String, CellStyle> cellStyles,
                                       String styleKey, Integer startRowIndex, Integer startColumnIndex,
                                       JSONArray imagePositions, Sheet sheet) {
        String componentType = item.getString(COMPONENT_KEY);
        Object value = item.get(VALUE_KEY);
        if(null == value){
            return;
        }
        String[] values = (String[]) value;
        if(values.length==1 && componentType.equals(JUPLOAD_IMAGE_TYPE)){
            insertPicture(startColumnIndex, startRowIndex, imagePositions, sheet, values, workbook);
        }else{
            StringBuilder valueNew = new StringBuilder();
            for(String v : values){
                valueNew.append(v).append(",");
            }
            if(valueNew.length()>0 && valueNew.charAt(valueNew.length()-1)==','){
                valueNew.deleteCharAt(valueNew.length()-1);
            }
            applyCellStyle(disablePoi, cellStyle, workbook, newCell, item, "", cellStyles, styleKey);
            newCell.setCellValue(valueNew.toString());
        }
    }

    /**
     * Places the first URL's image as a picture anchored from the start cell to the cell after the
     * computed end, so it covers the start cell through the end row and column.
     */
    private static void insertPicture(Integer startColumnIndex, Integer startRowIndex, JSONArray imagePositions, Sheet sheet, String[] values, Workbook workbook) {
                int endColIndex = startColumnIndex;
                int endRowIndex = startRowIndex;
                // 位置信息第一个值为行跨度, 第二个值为列跨度
                if(OkConvertUtils.isNotEmpty(imagePositions)){
                    // Traced: start row 4, column 2, positions [1,2] give end row 5 and end column
                    // 4; the anchor then runs to row 6 and column 5, covering rows 4–5 and columns
                    // 2–4. Without positions the picture covers just the start cell.
                    endRowIndex = startRowIndex + imagePositions.getIntValue(0);
                    endColIndex = startColumnIndex + imagePositions.getIntValue(1);
                }

                //取第一张图片
                String imgUrl =values[0];
                try{
                    byte[] bytes = null;
                    InputStream is = null;
                    // This check runs before the http check, so URLs that point to this system's
                    // uploads are read from disk even when absolute. The part from the marker on
                    // is URL-decoded; for example "prefix/jmreport/img/a%20b.png" becomes
                    // "/jmreport/img/a b.png".
                    if(imgUrl.contains("/jmreport/img/")){
                        //本系统上传的图片，从上传目录读取
                        bytes = loadUploadedFile(URLDecoder.decode(imgUrl.substring(imgUrl.indexOf("/jmreport/img/")), StandardCharsets.UTF_8));
                    }
                    else if(imgUrl.contains("http")){
                        //只取公网地址的图片，不访问本机及内网地址
                        SsrfFileTypeFilter.checkSsrfHttpUrl(imgUrl);
                        HttpURLConnection conn = null;
                        //https访问
                        if(imgUrl.contains("https")){
                            // The branch is chosen by substring, so a URL containing "https"
                            // anywhere goes through HttpsClientUtil, and all others go through
                            // HttpURLConnection.
                            bytes = HttpsClientUtil.httpGetBytes(imgUrl);
                        }
                        else{ //http访问
                            URL url = new URL(imgUrl);
                            conn = (HttpURLConnection)url.openConnection();
                            conn.setRequestMethod("GET");
                            // The connect timeout works out to 5*10000 = 50000 milliseconds.
                            conn.setConnectTimeout(5*10000);
                            is = conn.getInputStream();
                            // readStreamBytes closes the stream after reading it to the end.
                            bytes = readStreamBytes(is);
                        }
                    }
                    else{
                        // Any other string is treated as a path relative to the upload directory.
                        bytes = loadUploadedFile(imgUrl);
                    }
                    // Any failure while loading or adding the image is logged in the catch blocks
                    // below, and the cell is left without a picture.
                    Drawing patriarch = sheet.createDrawingPatriarch();
                    XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0,
                            startColumnIndex, startRowIndex, endColIndex+1, endRowIndex +1);
                    // Every picture is added with the JPEG picture type, whatever its actual bytes
                    // are.
                    patriarch.createPicture(anchor, workbook.addPicture(bytes, Workbook.PICTURE_TYPE_JPEG));
                }catch(IOException e) {
                    log.error(e.getMessage(), e);
                }catch (Exception e){
                    log.error(e.getMessage(), e);
                }
    }

    /**
     * areaType picks both the resource file and how many codes are used: "province" uses 1, "city"
     * uses 2, and anything else, including null, uses 3. The value must be a String[] with at
     * least that many elements.
     */
    private static String resolveAreaText(JSONObject jsonObject) {
        Object value = jsonObject.get(VALUE_KEY);
        String areaType = jsonObject.getString(AREA_TYPE_KEY);

        InputStream resourceAsStream = null;
        if(OkConvertUtils.isNotEmpty(value)){
            String[] values = (String[]) value;
            List<String> areaValues = new ArrayList<>();
            if("province".equals(areaType)){
                areaValues.add(values[0]);
                resourceAsStream = FormCellFiller.class.getClassLoader().getResourceAsStream("static/jmreport/desreport_/regionaljson/province.json");
            }else if("city".equals(areaType)){
                areaValues.add(values[0]);
                areaValues.add(values[1]);
                resourceAsStream = FormCellFiller.class.getClassLoader().getResourceAsStream("static/jmreport/desreport_/regionaljson/province.city.json");
            }else{
                areaValues.add(values[0]);
                areaValues.add(values[1]);
                areaValues.add(values[2]);
                resourceAsStream = FormCellFiller.class.getClassLoader().getResourceAsStream("static/jmreport/desreport_/regionaljson/province.city.area.json");
            }
            try{
                // A missing classpath resource yields " ".
                if(null == resourceAsStream){
                    return " ";
                }
                String jsonText = IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
                JSONObject areaJsonObject = JSONObject.parseObject(jsonText);
                JSONArray data = areaJsonObject.getJSONArray("data");
                StringBuilder areaLabels = new StringBuilder();
                // Each code is searched through the whole region tree, and the labels are joined
                // with "/", so three codes give "Province/City/District".
                for(String s : areaValues){
                    String areaLabel = findRegionLabel(s, data);
                    // findRegionLabel returns " " on a miss, so the trimmed check drops codes that
                    // were not found.
                    if(OkConvertUtils.isNotEmpty(areaLabel) && OkConvertUtils.isNotEmpty(areaLabel.trim())){
                        areaLabels.append(areaLabel).append("/");
                    }
                }
                if(areaLabels.length()>0 && areaLabels.charAt(areaLabels.length()-1)=='/'){
                    areaLabels.deleteCharAt(areaLabels.length()-1);
                }
                return areaLabels.toString();
            }catch(IOException e){
                log.error(e.getMessage(), e);
            }
        }
        // Returned for an empty value or when the resource cannot be read.
        return " ";
    }

    /**
     * 在地区树中递归查找值对应的名称
     *
     * @param value 地区值
     * @param array 地区数组
     * @return 地区名称
     */
    private static String findRegionLabel(String value, JSONArray array) {
        // Depth-first search in array order: an entry's children are searched before its later
        // siblings, and the first match wins.
        for(int i = 0; i < array.size(); i++){
            if(value.equals(array.getJSONObject(i).getString(VALUE_KEY))){
                return array.getJSONObject(i).getString(LABEL_KEY);
            }
            JSONObject region = array.getJSONObject(i);
            if(region.containsKey("children")){
                String childLabel = findRegionLabel(value, region.getJSONArray("children"));
                // A whitespace-only child result is the " " not-found marker, so the search
                // carries on with the next sibling.
                if(OkConvertUtils.isNotEmpty(childLabel) && OkConvertUtils.isNotEmpty(childLabel.trim())){
                    return childLabel;
                }
            }
        }
        // " " is the not-found marker the callers test for with trim.
        return " ";
    }

    /**
     * 单元格样式设置
     *
     * @param disablePoi 是否禁用POI格式化
     * @param cellStyle 当前单元格样式
     * @param workbook 工作簿对象
     * @param newCell 新单元格
     * @param jsonObject JSON对象
     * @param field 格式类型
     * @param cellStyles 单元格样式缓存
     * @param styleKey 单元格样式索引键
     */
    private static void applyCellStyle(Boolean disablePoi, CellStyle cellStyle, Workbook workbook, Cell newCell,
                                       JSONObject jsonObject, String field, Map<String, CellStyle> cellStyles, String styleKey){
        // With no style given, one default style (left, vertically centred) is created per
        // cellStyles map under "formStyle" and reused by every later cell.
        if(null == cellStyle) {
            // 创建默认的表单单元格样式
            String styleName = FORM_STYLE_KEY;
            cellStyle = cellStyles.get(styleName);
            if (null == cellStyle) {
                cellStyle = workbook.createCellStyle();
                cellStyle.setAlignment(HorizontalAlignment.LEFT);      //水平居左
                cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);//垂直居中
                cellStyles.put(styleName, cellStyle);
            }
        }
        // Date and number fields hand over to methods that set the cell's style themselves from a
        // derived copy, so they return before any other style is set.
        if(!disablePoi){
            if(DATE_TYPE.equals(field)){
                fillDateFormatCell(jsonObject, cellStyles, workbook, cellStyle, newCell, styleKey);
                return;
            } else if(NUMBER_TYPE.equals(field)){
                fillNumberCell(jsonObject, cellStyles, workbook, cellStyle, newCell, styleKey);
                return;
            } else if (JUPLOAD_IMAGE_TYPE.equals(field)) {
                newCell.setCellStyle(cellStyle);
            } else {
                newCell.setCellStyle(cellStyle);
            }
        }else{
            // With POI formatting disabled, the base style is set with no data format at all.
            newCell.setCellStyle(cellStyle);
        }
    }

    private static void fillNumberCell(JSONObject fillForm, Map<String, CellStyle> cellStyles, Workbook workbook,
                                       CellStyle cellStyle, Cell newCell, String styleKey) {
        // The pattern is "0" followed by whatever ReportUtil3.formatWithPrecision returns for this
        // precision and value.
        Integer pre = fillForm.getInteger(PRECISION_KEY);
        String fmtPoi = "0" + ReportUtil3.formatWithPrecision(pre,"",String.valueOf(fillForm.get(VALUE_KEY)));
        String componentType = fillForm.getString(COMPONENT_KEY);
        // For JMoney with a unit, addon "append" puts the unit after the pattern and any other
        // addon puts it before; addon must be non-null whenever a unit is set.
        if(JMONEY_TYPE.equals(componentType)){
            Object unit = fillForm.get(MONEY_UNIT_KEY);
            if(null!=unit){
                String addon = fillForm.getString(ADDON_KEY);
                if(addon.equals(APPEND_VALUE)){
                    fmtPoi = fmtPoi + unit;
                }else{
                    fmtPoi = unit + fmtPoi;
                }
            }
        }

        // 设置数字单元格格式
        CellStyle xssfCellStyle;
        // With a precision, a clone cached under "precision,styleKey,pattern" carries the format,
        // so the base style stays unchanged. The workbook must create XSSFCellStyle instances for
        // the cast to succeed.
        if(OkConvertUtils.isNotEmpty(pre)) {
            if (OkConvertUtils.isEmpty(styleKey)) {
                styleKey = FORM_STYLE_KEY;
            }
            String resultKey = pre + "," + styleKey + "," + fmtPoi;
            xssfCellStyle = null;
            if (!cellStyles.containsKey(resultKey)) {
                xssfCellStyle = (XSSFCellStyle) workbook.createCellStyle();
                xssfCellStyle.cloneStyleFrom(cellStyle);
                cellStyles.put(resultKey, xssfCellStyle);
            } else {
                xssfCellStyle = cellStyles.get(resultKey);
            }
            setCellFormat(workbook, xssfCellStyle, fmtPoi, newCell);
        }else{
            // With no precision, the format is set on the passed style itself, so every cell
            // sharing that cached style also shows this format.
            setCellFormat(workbook, cellStyle, fmtPoi, newCell);
        }
    }

    /**
     * getFormat returns the index of an existing format string, or registers it once, so repeated
     * patterns do not grow the workbook's format table.
     */
    private static void setCellFormat(Workbook workbook, CellStyle cellStyle, String fmtPoi, Cell newCell) {
        DataFormat dataFormat = workbook.createDataFormat();
        cellStyle.setDataFormat(dataFormat.getFormat(fmtPoi));
        newCell.setCellStyle(cellStyle);
    }

    /**
     * TimePicker always uses HH:mm:ss. Otherwise the explicit format is used, or one derived from
     * dateShowType exactly as fillDateCell does, so the style matches the parsed value.
     */
    private static void fillDateFormatCell(JSONObject fillForm, Map<String, CellStyle> cellStyles, Workbook workbook,
                                           CellStyle cellStyle, Cell newCell, String styleKey) {
        String dateFormat = fillForm.getString(DATE_FORMAT_KEY);
        if(TIME_PICKER_TYPE.equals(fillForm.getString(COMPONENT_KEY))){
            dateFormat = "HH:mm:ss";
        }else if(OkConvertUtils.isEmpty(dateFormat)){
            String dateShowType = fillForm.getString(DATE_SHOW_TYPE_KEY);
            if(DATE_TYPE.equals(dateShowType)){
                dateFormat = "yyyy-MM-dd";
            }else if(DATETIME_TYPE.equals(dateShowType)){
                dateFormat = "yyyy-MM-dd HH:mm:ss";
            }
        }
        if(OkConvertUtils.isEmpty(styleKey)){
            styleKey = FORM_STYLE_KEY;
        }
        // The cache key is styleKey followed by the format, for example "formStyleyyyy-MM-dd",
        // which gives one cloned style per base style and format.
        CellStyle newDateCellStyle = cellStyles.get(styleKey + dateFormat);
        if(null == newDateCellStyle){
            newDateCellStyle = workbook.createCellStyle();
            newDateCellStyle.cloneStyleFrom(cellStyle);
            cellStyles.put(styleKey + dateFormat, newDateCellStyle);
            newDateCellStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat(dateFormat));
            newCell.setCellStyle(newDateCellStyle);
        }else{
            // A cached style already has this format, so setting it again leaves it unchanged
            // before it is assigned to the cell.
            newDateCellStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat(dateFormat));
            newCell.setCellStyle(newDateCellStyle);
        }
    }

    /**
     * 根据日期格式转换日期
     */
    public static Date parseDate(String format, String text, Boolean disablePoi){
        // Returns null when POI formatting is off or when parsing fails (the failure is logged). A
        // new SimpleDateFormat is built on each call, so no formatter is shared between threads.
        if(disablePoi){
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        try {
            Date parse = dateFormat.parse(text);
            return parse;
        } catch (ParseException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * 根据选项值查找选项label
     *
     * @param array 选项数组
     * @param value 值
     * @return label
     */
    public static String findOptionLabel(JSONArray array, String value){
        // Entries that are not JSON objects are skipped, the first matching value wins, and " "
        // means no match; the array must be non-null.
        for(int i = 0; i<array.size(); i++){
            Object obj = array.get(i);
            if(obj instanceof JSONObject){
                JSONObject object = (JSONObject) obj;
                if(value.equals(object.getString(VALUE_KEY))){
                    return object.getString(LABEL_KEY);
                }
            }
        }
        return " ";
    }

    /**
     * 从输入流读取字节
     *
     * @param inputStream 输入流
     * @return 字节数组
     * @throws Exception 异常
     */
    private static byte[] readStreamBytes(InputStream inputStream) throws Exception {
        // Copies the stream in 1024-byte chunks until read returns -1, then closes it; the stream
        // is not closed if a read throws.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        inputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * 加载已上传的文件
     *
     * @param imgPath 图片路径
     * @return 文件字节数组
     */
    private static byte[] loadUploadedFile(String imgPath){
        // Strips one leading "/jmreport/img" or "jmreport/img", so "/jmreport/img/a/b.png" becomes
        // "/a/b.png".
        if(imgPath.startsWith("/jmreport/img")) {
            imgPath = imgPath.replaceFirst("/jmreport/img", "");
        }else if(imgPath.startsWith("/jmreport/img".substring(1))) {
            imgPath = imgPath.replaceFirst("/jmreport/img".substring(1), "");
        }
        JmReportUploadConfig upload = JimuSpringContextUtils.getBean(JmReportUploadConfig.class);
        // Paths that normalise outside the upload directory are refused with null before anything
        // is read.
        if(!isInsideUploadDir(upload.getPath().getUpload(), imgPath)){
            log.error("下载文件路径不在上传目录内:::" + imgPath);
            return null;
        }
        // The base and the path are joined directly, so the path has to start with a separator,
        // which the prefix stripping above leaves in place.
        File file = new File(upload.getPath().getUpload() + imgPath);
        try {
            return Files.readAllBytes(file.toPath());
        } catch (NoSuchFileException e){
            log.error("下载文件路径未找到:::" + upload.getPath().getUpload() + File.separator + imgPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean isInsideUploadDir(String base, String path) {
        // Leading slashes and backslashes are removed before normalising: "/../x" becomes "../x"
        // and is rejected, while "/a/../b.png" becomes "b.png" and is accepted.
        Path rel = Paths.get(path.replaceFirst("^[/\\\\]+", "")).normalize();
        if (rel.getRoot() != null || rel.startsWith("..")) {
            return false;
        }
        // With no configured base, any relative path that does not climb upward is accepted.
        if (base == null || base.isEmpty()) {
            return true;
        }
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        // Example: base "/data/upload" with "/a.png" resolves to "/data/upload/a.png" and passes;
        // Path.startsWith compares whole name elements, not characters.
        return Paths.get(base + path).toAbsolutePath().normalize().startsWith(basePath);
    }

    /**
     * 填充表单文本内容
     *
     * @param item JSON对象
     */
    public static void fillFormText(JSONObject item){
        // Items without fillForm are left unchanged; otherwise "text" is always written, except by
        // the upload branch, which writes only when there is a value.
        if(item.containsKey("fillForm")){
            JSONObject fillForm = item.getJSONObject("fillForm");
            if(fillForm.containsKey("hidden")){
                Boolean hidden = fillForm.getBoolean("hidden");
                // A hidden component, or one with a null value, shows " ".
                if(null != hidden && hidden){
                    item.put(TEXT_KEY, " ");
                    return;
                }
            }
            if(null == fillForm.get(VALUE_KEY)){
                item.put(TEXT_KEY, " ");
            }else{
                String componentType = fillForm.getString(COMPONENT_KEY);
                // The service bean is looked up from the Spring context on every call, and only
                // the member and option branches use it.
                JimuFormApiServiceImpl jimuFormApiService = JimuSpringContextUtils.getBean(JimuFormApiServiceImpl.class);
                if(componentType.equals(INPUT_TYPE)) {
                    item.put(TEXT_KEY, fillForm.getString(VALUE_KEY));
                } else if(componentType.equals(DATE_PICKER_TYPE) || componentType.equals(TIME_PICKER_TYPE)) {
                    item.put(TEXT_KEY, formatDate(fillForm));
                } else if(componentType.equals(JUSER_TYPE) || componentType.equals(JDEPARTMENT_TYPE) ||
                        componentType.equals(JROLE_TYPE) || componentType.equals(JSELECT_TREE_TYPE)) {
                    item.put(TEXT_KEY, resolveMemberNames(fillForm, jimuFormApiService, componentType));
                } else if(componentType.equals(JCHECKBOX_TYPE) || componentType.equals(JRADIO_TYPE) || componentType.equals(JSELECT_TYPE)) {
                    item.put(TEXT_KEY, resolveOptionLabels(fillForm, jimuFormApiService));
                } else if(componentType.equals(JMONEY_TYPE) || componentType.equals(INPUT_NUMBER_TYPE)) {
                    item.put(TEXT_KEY, formatNumber(fillForm));
                } else if(componentType.equals(JUPLOAD_IMAGE_TYPE) || componentType.equals(JUPLOAD_FILE_TYPE)){
                    // The upload branch writes "text", and "display" for a single image, on the
                    // item itself.
                    fillUploadText(item, fillForm);
                } else if(componentType.equals(AREA_LINKAGE_TYPE)) {
                    item.put(TEXT_KEY, resolveAreaText(fillForm));
                } else {
                    item.put(TEXT_KEY, fillForm.getString(VALUE_KEY));
                }
            }
        }
    }

    private static String formatNumber(JSONObject fillForm) {
        // Builds the same pattern as fillNumberCell, unit included, so the text matches the Excel
        // display; an unparseable value is logged and formatted as 0.
        Integer pre = fillForm.getInteger(PRECISION_KEY);
        Object value = fillForm.get(VALUE_KEY);
        String patt = "0" + ReportUtil3.formatWithPrecision(pre,"",String.valueOf(value));
        String componentType = fillForm.getString(COMPONENT_KEY);
        if(JMONEY_TYPE.equals(componentType)){
            Object unit = fillForm.get(MONEY_UNIT_KEY);
            if(null!=unit){
                String addon = fillForm.getString(ADDON_KEY);
                if(addon.equals(APPEND_VALUE)){
                    patt = patt + unit;
                }else{
                    patt = unit + patt;
                }
            }
        }
        double parsedValue = 0.0D;
        try {
            parsedValue = Double.parseDouble(value.toString());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        DecimalFormat decimalFormat = new DecimalFormat(patt);
        return decimalFormat.format(parsedValue);
    }

    private static void fillUploadText(JSONObject item, JSONObject fillForm) {
        String componentType = fillForm.getString(COMPONENT_KEY);
        Object value = fillForm.get(VALUE_KEY);
        if(null == value){
            return;
        }
        String[] values = (String[]) value;
        // A single image's text is its path with the "/jmreport/img" prefix removed, and display
        // "img" marks it for rendering as an image; other values are joined with commas.
        if(values.length==1 && componentType.equals(JUPLOAD_IMAGE_TYPE)){
            String imageText = values[0];
            if(imageText.startsWith("/jmreport/img")){
                imageText = imageText.replaceFirst("/jmreport/img","");
            }else if(imageText.startsWith("/jmreport/img".substring(1))){
                imageText = imageText.replaceFirst("/jmreport/img".substring(1),"");
            }
            item.put(TEXT_KEY, imageText);
            item.put("display", "img");
        }else{
            StringBuilder valueNew = new StringBuilder();
            for(String v : values){
                valueNew.append(v).append(",");
            }
            if(valueNew.length()>0 && valueNew.charAt(valueNew.length()-1)==','){
                valueNew.deleteCharAt(valueNew.length()-1);
            }
            item.put(TEXT_KEY, valueNew.toString());
        }
    }

    private static String formatDate(JSONObject fillForm) {
        String componentType = fillForm.getString(COMPONENT_KEY);
        String value = fillForm.getString(VALUE_KEY);
        String fmt = "";
        // Picks the format with the same rules as fillDateCell, so the text and the cell agree.
        if(componentType.equals(DATE_PICKER_TYPE)) {
            fmt = fillForm.getString(DATE_FORMAT_KEY);
            String dateShowType = fillForm.getString(DATE_SHOW_TYPE_KEY);
            if(OkConvertUtils.isEmpty(fmt)){
                if(dateShowType.equals(DATE_TYPE)){
                    fmt = "yyyy-MM-dd";
                }else if(dateShowType.equals(DATETIME_TYPE)){
                    fmt = "yyyy-MM-dd HH:mm:ss";
                }
            }
        } else {
            String timeType = fillForm.getString(TIME_TYPE_KEY);
            if(timeType.equals(TIME_RANGE_TYPE)){
                // A time range is returned unparsed because it holds two times.
                return value;
            }
            fmt = "HH:mm:ss";
        }
        SimpleDateFormat format = new SimpleDateFormat(fmt);
        // Parsing and then re-formatting with the same pattern normalises the text; if parsing
        // fails, the original value is returned.
        Date date = parseDate(fmt, value, false);
        return null == date ? value : format.format(date);
    }

}
