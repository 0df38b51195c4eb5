/*
 * Turns one fill-in form cell, described by the JSON object under "fillForm", into either a value
 * in an Apache POI spreadsheet cell or a display string stored back on the cell JSON under "text".
 * The public entry points fillCell (writes to a POI Cell) and fillCellText (writes into the JSON)
 * both branch on the "component" field. They share helpers that resolve dictionary, user,
 * department, role, area and file values into readable text. Cell styles are cached in a map the
 * caller supplies, keyed by style index plus format, so cells with the same look reuse one
 * CellStyle. A single uploaded image is read from the upload directory or fetched over HTTP(S) and
 * placed as a picture over the cell's merged range.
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
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Static-only helper; apart from the logger it keeps no state, so the style cache is whatever map
 * each caller passes in.
 */
public class ReportCellFiller {

    private static final Logger logger = LoggerFactory.getLogger(ReportCellFiller.class);

    /**
     * Component names compared with the "component" field to choose how a cell is filled.
     */
    private static final String INPUT_COMPONENT = "Input";
    private static final String INPUT_NUMBER_COMPONENT = "InputNumber";
    private static final String MONEY_COMPONENT = "JMoney";
    private static final String COMPONENT_KEY = "component";

    private static final String VALUE_KEY = "value";
    private static final String LABEL_KEY= "label";
    // select 标签组件 label
    private static final String TEXT_KEY = "text";

    // 时间字段 date/datetime
    private static final String DATE_SHOW_TYPE_KEY = "dateShowType";
    // 普通日期
    private static final String DATE_TYPE = "date";
    // 日期 + 时间
    private static final String DATETIME_TYPE = "datetime";
    // 自定义日期格式
    private static final String DATE_FORMAT_KEY = "dateFormat";

    private static final String DATE_PICKER_COMPONENT = "DatePicker";
    private static final String TIME_PICKER_COMPONENT = "TimePicker";

    private static final String FORM_STYLE_KEY = "formStyle";

    // 时间组件类型
    private static final String TIME_TYPE_KEY = "timeType";

    private static final String TIME_RANGE_TYPE = "timerange";

    private static final String USER_COMPONENT = "JUser";
    private static final String DEPARTMENT_COMPONENT = "JDepartment";
    private static final String ROLE_COMPONENT = "JRole";
    private static final String SELECT_TREE_COMPONENT = "JSelectTree";

    // 下拉单选
    private static final String SELECT_COMPONENT = "JSelect";
    // 单选组件
    private static final String RADIO_COMPONENT = "JRadio";
    // 多选组件
    private static final String CHECKBOX_COMPONENT = "JCheckbox";

    /**
     * The dataSource field picks where option labels come from: dict, api, static or tableDict.
     */
    private static final String DATA_SOURCE_KEY = "dataSource";
    private static final String DICT_SOURCE = "dict";
    private static final String DICT_CODE_KEY = "dictCode";

    private static final String API_SOURCE = "api";
    private static final String API_URL_KEY = "apiUrl";

    private static final String STATIC_SOURCE = "static";
    private static final String OPTIONS_KEY = "options";

    // 表字典
    private static final String TABLE_DICT_SOURCE = "tableDict";
    /**
     * The four table-dictionary keys are joined in getDictText as
     * origin,table,valueField,labelField to form the lookup code.
     */
    private static final String TABLE_NAME_KEY = "tDict_tableName";
    private static final String TABLE_VALUE_FIELD_KEY = "tDict_valueField";
    private static final String TABLE_LABEL_FIELD_KEY = "tDict_labelField";
    private static final String TABLE_DATA_ORIGIN_KEY = "tDict_dataOrigin";
    // 精度
    private static final String PRECISION_KEY = "precision";

    private static final String NUMBER_TYPE = "number";

    // 金额单位
    private static final String MONEY_UNIT_KEY = "moenyUnit";
    // 金额单位位置
    private static final String ADDON_KEY = "addon";
    /**
     * When the addon field equals this value the unit goes after the number; any other addon value
     * puts it in front.
     */
    private static final String APPEND_VALUE = "append";

    // 图片上传
    private static final String UPLOAD_IMAGE_COMPONENT = "JUploadImage";
    private static final String UPLOAD_FILE_COMPONENT = "JUploadFile";

    // 省市区组件
    private static final String AREA_LINKAGE_COMPONENT = "JAreaLinkage";
    private static final String AREA_TYPE_KEY = "areaType";

    /**
     * 填报 excel 单元格数据提取。
     */
    public static void fillCell(JSONObject cellJsonObject, Cell cell, Boolean bigDataMode, Workbook workbook, String styleIndex, Map<String, CellStyle> style,
                                IJimuFormApiService apiUrlService, Integer row, Integer col, JSONArray cellMerge, Sheet sheet) {
        // The fillForm object is required: it is read here and its fields are used without a
        // further null check.
        JSONObject jsonObject = cellJsonObject.getJSONObject("fillForm");
        if (jsonObject.containsKey("hidden")) {
            Boolean cellHidden = jsonObject.getBoolean("hidden");
            if (null != cellHidden && cellHidden) {
                // Hidden cells return before any value or style is set, so the POI cell stays as
                // the caller left it.
                return;
            }
        }
        // A component value is required, because each branch below calls equals on it.
        String component = jsonObject.getString(COMPONENT_KEY);
        CellStyle cellStyle = null;
        if (OkConvertUtils.isNotEmpty(styleIndex)) {
            // cellStyle stays null when there is no style index; applyCellStyle then falls back to
            // the shared "formStyle" entry.
            cellStyle = style.get(styleIndex);
        }
        if (component.equals(INPUT_COMPONENT)) {
            applyCellStyle(bigDataMode, cellStyle, workbook, cell, jsonObject, "", style, styleIndex);
            cell.setCellValue(jsonObject.getString(VALUE_KEY));
        } else if (component.equals(DATE_PICKER_COMPONENT) || component.equals(TIME_PICKER_COMPONENT)) {
            fillDateCell(jsonObject, cell, bigDataMode, workbook, cellStyle, style, component, styleIndex);
        } else if (component.equals(USER_COMPONENT) || component.equals(DEPARTMENT_COMPONENT) || component.equals(ROLE_COMPONENT)
                || component.equals(SELECT_TREE_COMPONENT)) {
            applyCellStyle(bigDataMode, cellStyle, workbook, cell, jsonObject, "", style, styleIndex);
            String userText = getSelectionText(jsonObject, apiUrlService, component);
            cell.setCellValue(userText);
        } else if (component.equals(CHECKBOX_COMPONENT) || component.equals(RADIO_COMPONENT) || component.equals(SELECT_COMPONENT)) {
            applyCellStyle(bigDataMode, cellStyle, workbook, cell, jsonObject, "", style, styleIndex);
            String dictText = getDictText(jsonObject, apiUrlService);
            cell.setCellValue(dictText);
        } else if (component.equals(MONEY_COMPONENT) || component.equals(INPUT_NUMBER_COMPONENT)) {
            // Number cells with a null value get neither a value nor a style.
            Object value = jsonObject.get(VALUE_KEY);
            if (null != value) {
                applyCellStyle(bigDataMode, cellStyle, workbook, cell, jsonObject, NUMBER_TYPE, style, styleIndex);
                // The value's string form must parse as a double, for example "12.5" becomes 12.5;
                // the number format comes from the style set just above.
                cell.setCellValue(Double.parseDouble(value.toString()));
            }
        } else if (component.equals(UPLOAD_IMAGE_COMPONENT) || component.equals(UPLOAD_FILE_COMPONENT)) {
            // Files and images handle their own styling, and a single image is placed as a picture
            // instead of text.
            fillFileCell(bigDataMode, cellStyle, workbook, cell, jsonObject, NUMBER_TYPE, style, styleIndex, row, col, cellMerge, sheet);
        } else if (component.equals(AREA_LINKAGE_COMPONENT)) {
            // 省市区组件填充
            applyCellStyle(bigDataMode, cellStyle, workbook, cell, jsonObject, "", style, styleIndex);
            String areaText = getAreaText(jsonObject);
            cell.setCellValue(areaText);
        } else {
            // Any component not matched above is written as its raw value string with the base
            // style.
            applyCellStyle(bigDataMode, cellStyle, workbook, cell, jsonObject, "", style, styleIndex);
            cell.setCellValue(jsonObject.getString(VALUE_KEY));
        }
    }


    /**
     * Maps stored option values to their labels and joins them with commas, for example value
     * "1,3" with options 1→A and 3→C gives "A,C". Values that match no option are left out, so the
     * result can be shorter than the input. An empty value returns a single space.
     */
    private static String getDictText(JSONObject jsonObject, IJimuFormApiService apiUrlService) {
        String dataSource = jsonObject.getString(DATA_SOURCE_KEY);
        Object value = jsonObject.get(VALUE_KEY);
        if (OkConvertUtils.isEmpty(value)) {
            return " ";
        }
        StringBuilder stringBuilder = new StringBuilder();
        // String values are split on commas, a String[] is used as is, and any other type, such as
        // a number, becomes a one-element array.
        String[] values = new String[]{};
        if (value instanceof String) {
            values = ((String) value).split(",");
        } else if (value instanceof String[]) {
            values = (String[]) value;
        } else {
            values = new String[] { String.valueOf(value) };
        }

        // 字典数据
        if (DICT_SOURCE.equals(dataSource) || API_SOURCE.equals(dataSource)) {
            // dict and api sources use the same service lookup and differ only in which field
            // supplies the code: dictCode or apiUrl.
            String dictCode = "";
            if (DICT_SOURCE.equals(dataSource)) {
                dictCode = jsonObject.getString(DICT_CODE_KEY);
            } else {
                dictCode = jsonObject.getString(API_URL_KEY);
            }
            // Each value is matched by string equality against the list the service returns for
            // this code, and only the first match's text is used.
            List<JmDictModel> dictList = apiUrlService.getDictList(dictCode, "",1,10,true);
            if (!CollectionUtils.isEmpty(dictList)) {
                for (String str : values) {
                    List<JmDictModel> collect = dictList.stream().filter(item -> item.getValue().equals(str)).collect(Collectors.toList());
                    if (!collect.isEmpty())  {
                        stringBuilder.append(collect.get(0).getText()).append(",");
                    }
                }
            }
        } else if (STATIC_SOURCE.equals(dataSource)) {
            // 静态数据
            JSONArray options = jsonObject.getJSONArray(OPTIONS_KEY);
            // Static options are searched in order with getLabelByValue.
            for (String str : values) {
                String dictText = getLabelByValue(options, str);
                if (OkConvertUtils.isNotEmpty(dictText)) {
                    stringBuilder.append(dictText).append(",");
                }
            }
        } else if (TABLE_DICT_SOURCE.equals(dataSource)) {
            // 表字典
            String tableName = jsonObject.getString(TABLE_NAME_KEY);
            String valueField = jsonObject.getString(TABLE_VALUE_FIELD_KEY);
            String labelField = jsonObject.getString(TABLE_LABEL_FIELD_KEY);
            String origin = jsonObject.getString(TABLE_DATA_ORIGIN_KEY);
            // For example origin "ds", table "t", value field "id" and label field "name" give the
            // code "ds,t,id,name".
            String dictCode = origin + "," + tableName + "," + valueField + "," + labelField;
            List<Map<String, Object>> tableDictList = apiUrlService.getTableDictList(dictCode, "", 1, 10, true);
            for (String str : values) {
                List<Map<String, Object>> collect = tableDictList.stream()
                        .filter(item -> item.get("value").equals(str)).collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    stringBuilder.append(collect.get(0).get(TEXT_KEY)).append(",");
                }
            }
        }
        // Drops the one trailing comma left by the loops, so "A,C," becomes "A,C".
        if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) == ',') {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    /**
     * Turns user, department, role or tree-select ids into names joined with commas. The value
     * must be a String[]. Its ids are joined, for example {"u1","u2"} into "u1,u2", and sent to
     * the service together with the optional "api" field. When the lookup returns no names, the
     * joined ids themselves are returned. An empty value gives a single space.
     */
    private static String getSelectionText(JSONObject jsonObject, IJimuFormApiService apiUrlService, String component) {
        Object text = jsonObject.get(VALUE_KEY);
        String api = OkConvertUtils.getString(jsonObject.getString("api"), "");
        if (OkConvertUtils.isNotEmpty(text)) {
            String[] ids = (String[]) text;
            String join = String.join(",", ids);
            if (component.equals(USER_COMPONENT)) {
                OptionsResult userList = apiUrlService.getUserList("", "", 1, 10, api, join, true);
                if (null != userList) {
                    List<UserOptionsVO> data = userList.getData();
                    if (!CollectionUtils.isEmpty(data)) {
                        return data.stream().map(UserOptionsVO :: getRealname).collect(Collectors.joining(","));
                    }
                }
            }
            // Department and tree-select components both go through the department lookup.
            if (component.equals(DEPARTMENT_COMPONENT) || component.equals(SELECT_TREE_COMPONENT)) {
                OptionsResult departmentList = apiUrlService.getDepartmentList("", ",", api, join);
                if (null != departmentList) {
                    List<DeptOptionsVO> data = departmentList.getData();
                    if (!CollectionUtils.isEmpty(data)) {
                        return data.stream().map(DeptOptionsVO :: getDepartName).collect(Collectors.joining(","));
                    }
                }
            }
            if (component.equals(ROLE_COMPONENT)) {
                OptionsResult roleList = apiUrlService.getRoleList("", 1, 10, api, join, true);
                if (null != roleList) {
                    List<RoleOptionsVO> data = roleList.getData();
                    if (!CollectionUtils.isEmpty(data)) {
                        return data.stream().map(RoleOptionsVO :: getRoleName).collect(Collectors.joining(","));
                    }
                }
            }
            // Reached when the service returns null or an empty list, so the raw ids are shown.
            return join;
        }
        return " ";
    }

    /**
     * Writes a date or time value. An empty value is written as is. In big data mode the raw text
     * is written with the base style only. Otherwise the text is parsed with a pattern taken from
     * the component and written as a Date, and applyCellStyle then adds the matching display
     * format.
     */
    private static void fillDateCell(JSONObject jsonObject, Cell cell, Boolean bigDataMode, Workbook workbook, CellStyle cellStyle, Map<String, CellStyle> style, String component, String styleIndex) {
        String text = jsonObject.getString(VALUE_KEY);
        if (OkConvertUtils.isEmpty(text)) {
            cell.setCellValue(text);
            return;
        }
        if (bigDataMode) {
            cell.setCellValue(text);
            // Passing true here means only the base style is set, with no date format.
            applyCellStyle(true, cellStyle, workbook, cell, jsonObject, DATE_TYPE, style, styleIndex);
            return;
        }
        String dateFormat = "";
        if (component.equals(DATE_PICKER_COMPONENT)) {
            dateFormat = jsonObject.getString(DATE_FORMAT_KEY);
            String dateShowType = jsonObject.getString(DATE_SHOW_TYPE_KEY);
            // With no custom format, dateShowType must be present, because equals is called on it.
            if (OkConvertUtils.isEmpty(dateFormat)) {
                // 不存在自定义时间格式
                if (dateShowType.equals(DATE_TYPE)) {
                    dateFormat = "yyyy-MM-dd";
                } else if (dateShowType.equals(DATETIME_TYPE)) {
                    dateFormat = "yyyy-MM-dd HH:mm:ss";
                }
            }
        } else {
            String timeType = jsonObject.getString("timeType");
            // A time range cannot be parsed as one time, so its text is written unchanged with the
            // base style.
            if (timeType.equals(TIME_RANGE_TYPE)) {
                // 填充时间区间数据到 单元格
                cell.setCellValue(text);
                applyCellStyle(true, cellStyle, workbook, cell, jsonObject, "", style, styleIndex);
                return;
            }
            dateFormat = "HH:mm:ss";
        }
        // bigDataMode is false at this point, so parseDate really parses.
        Date date = parseDate(dateFormat, text, bigDataMode);
        if (null != date) {
            cell.setCellValue(date);
        } else {
            // If parsing fails, the original text is kept in the cell.
            cell.setCellValue(text);
        }
        applyCellStyle(bigDataMode, cellStyle, workbook, cell, jsonObject, DATE_TYPE, style, styleIndex);
    }

    /**
     * Fills an upload cell. The value must be a String[] of paths. A single image goes through
     * insertPictures, which leaves the cell itself without a value or style. Anything else,
     * including one file or several images, is written as comma-joined paths, for example
     * {"a.png","b.pdf"} becomes "a.png,b.pdf".
     */
    private static void fillFileCell(Boolean bigDataMode, CellStyle cellStyle, Workbook workbook, Cell cell, JSONObject jsonObject, String number, Map<String, CellStyle> style, String styleIndex, Integer row, Integer col, JSONArray cellMerge, Sheet sheet) {
        String component = jsonObject.getString("component");
        Object value = jsonObject.get("value");
        if (OkConvertUtils.isEmpty(value)) {
            return;
        }
        String[] paths = (String[]) value;
        if (paths.length == 1 && component.equals(UPLOAD_IMAGE_COMPONENT)) {
            // 单张图片插入逻辑
            insertPictures(col, row, cellMerge, sheet, paths, workbook);
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String path : paths) {
            stringBuilder.append(path).append(",");
        }
        if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) == ',') {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        // 填写文件地址到单元格
        applyCellStyle(bigDataMode, cellStyle, workbook, cell, jsonObject, "", style, styleIndex);
        cell.setCellValue(stringBuilder.toString());
    }


    /**
     * Places the first image over the cell's area. cellMerge holds the extra rows and columns
     * covered by a merge. For example, row 4, column 2 and merge [1,2] give endRow 5 and endCol 4.
     * The anchor then runs from (col 2, row 4) to (col 5, row 6) with zero offsets, so the
     * picture's bottom-right corner lands on the edge just past the merged block.
     */
    private static void insertPictures(Integer col, Integer row, JSONArray cellMerge, Sheet sheet, String[] paths, Workbook workbook) {
        int endCol = col;
        int endRow = row;
        if (OkConvertUtils.isNotEmpty(cellMerge)) {
            endRow = row + cellMerge.getIntValue(0);
            endCol = col + cellMerge.getIntValue(1);
        }

        // Only the first path is used; this method is called only when there is exactly one.
        String path = paths[0];
        byte[] byteData;
        try {
            // For upload-directory links, the part from "/jmreport/img/" onward is URL-decoded and
            // read from disk, for example ".../jmreport/img/a%20b.png" becomes "/jmreport/img/a
            // b.png".
            if (path.contains("/jmreport/img/")) {
                //本系统上传的图片，从上传目录读取
                byteData = readImageBytes(URLDecoder.decode(path.substring(path.indexOf("/jmreport/img/")), StandardCharsets.UTF_8));
            } else if (path.contains("http")) {
                //只取公网地址的图片，不访问本机及内网地址
                SsrfFileTypeFilter.checkSsrfHttpUrl(path);
                InputStream inStream;
                HttpURLConnection conn = null;
                // Any path containing "https" goes through HttpsUtil; other http paths use a plain
                // HttpURLConnection GET.
                if (path.contains("https")) {
                    byteData = HttpsUtil.httpGet(path);
                } else {
                    URL url = new URL(path);
                    conn = (HttpURLConnection) url.openConnection();
                    //设置超时时间为50秒
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(50000);
                    //得到输入流
                    inStream = conn.getInputStream();
                    byteData = readStreamBytes(inStream);
                }
            } else {
                // Any other path is resolved against the upload directory by readImageBytes.
                byteData = readImageBytes(path);
            }
            Drawing patriarch = sheet.createDrawingPatriarch();
            //锚点：设置图在excel中的位置，宽度，高度
            XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0,
                    col, row, endCol + 1, endRow + 1);
            // The bytes are registered with the JPEG picture type whatever their source format.
            patriarch.createPicture(anchor, workbook.addPicture(byteData, Workbook.PICTURE_TYPE_JPEG));
        } catch (IOException io) {
            logger.error(io.getMessage(), io);
        } catch (Exception e1) {
            logger.error(e1.getMessage(), e1);
        }
    }

    /**
     * Resolves area codes into names joined by "/". The value must be a String[]. areaType sets
     * how many leading codes are used and which bundled region tree is loaded: one code for
     * province, two for city, three otherwise. For example, a province code and a city code give
     * "ProvinceName/CityName". A missing value, a missing resource or a read error gives a single
     * space.
     */
    private static String getAreaText(JSONObject jsonObject) {
        // 1、获取值、组件类型
        Object value = jsonObject.get(VALUE_KEY);
        // areaType: province/city/area
        String areaType = jsonObject.getString(AREA_TYPE_KEY);

        InputStream stream = null;
        if (OkConvertUtils.isNotEmpty(value)) {
            String[] provinceValue = (String[]) value;
            List<String> list = new ArrayList<>();
            if ("province".equals(areaType)) {
                list.add(provinceValue[0]);
                stream = ReportCellFiller.class.getClassLoader().getResourceAsStream("static/jmreport/desreport_/regionaljson/province.json");
            } else if ("city".equals(areaType)) {
                list.add(provinceValue[0]);
                list.add(provinceValue[1]);
                stream = ReportCellFiller.class.getClassLoader().getResourceAsStream("static/jmreport/desreport_/regionaljson/province.city.json");
            } else {
                list.add(provinceValue[0]);
                list.add(provinceValue[1]);
                list.add(provinceValue[2]);
                stream = ReportCellFiller.class.getClassLoader().getResourceAsStream("static/jmreport/desreport_/regionaljson/province.city.area.json");
            }
            try {
                if (null == stream) {
                    return " ";
                }

                String json = IOUtils.toString(stream, StandardCharsets.UTF_8);
                JSONObject jsonObj = JSONObject.parseObject(json);
                JSONArray jsonArray = jsonObj.getJSONArray("data");
                StringBuilder stringBuilder = new StringBuilder();
                for (String s : list) {
                    String loopMapText = findAreaLabel(s, jsonArray);
                    // findAreaLabel returns a single space when nothing is found, so codes with no
                    // match are left out instead of adding an empty segment.
                    if (OkConvertUtils.isNotEmpty(loopMapText) && OkConvertUtils.isNotEmpty(loopMapText.trim())) {
                        stringBuilder.append(loopMapText).append("/");
                    }
                }
                // Removes the trailing "/" added after the last name.
                if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) == '/') {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }
                return stringBuilder.toString();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                return " ";
            }
        }
        return " ";
    }

    /**
     * Searches the tree depth first, looking at each node's value before its "children", and
     * returns the first matching label in document order. If nothing matches it returns a single
     * space, which lets callers treat a blank result as not found.
     */
    private static String findAreaLabel(String value, JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            String mapValue = jsonArray.getJSONObject(i).getString("value");
            if (value.equals(mapValue)) {
                return jsonArray.getJSONObject(i).getString("label");
            } else {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.containsKey("children")) {
                    JSONArray children = jsonObject.getJSONArray("children");
                    String childResult = findAreaLabel(value, children);
                    if (OkConvertUtils.isNotEmpty(childResult) && OkConvertUtils.isNotEmpty(childResult.trim())) {
                        return childResult;
                    }
                }
            }
        }
        return " ";
    }


    /**
     * Picks the style for a cell and, outside big data mode, sends date and number types to the
     * formatting helpers. When the caller has no style, one left-aligned, vertically centred style
     * is created and stored under "formStyle", so later calls with the same map reuse it instead
     * of adding another style to the workbook.
     */
    private static void applyCellStyle(Boolean bigDataMode, CellStyle cellStyle, Workbook workbook, Cell cell, JSONObject jsonObject, String type, Map<String, CellStyle> style, String styleIndex) {
        if (null == cellStyle) {
            //没有样式
            cellStyle = style.get(FORM_STYLE_KEY);
            if (null == cellStyle) {
                cellStyle = workbook.createCellStyle();
                cellStyle.setAlignment(HorizontalAlignment.LEFT);
                cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
                style.put(FORM_STYLE_KEY, cellStyle);
            }
        }
        // In big data mode the base style is set as is, so dates and numbers get no display format
        // there.
        if (!bigDataMode) {
            //处理时间字段样式
            if (DATE_TYPE.equals(type)) {
                applyDateFormat(jsonObject, style, workbook, cellStyle, cell, styleIndex);
                return;
            }
            if (NUMBER_TYPE.equals(type)) {
                fillNumberCell(jsonObject, style, workbook, cellStyle, cell, styleIndex);
                return;
            }
            if (UPLOAD_IMAGE_COMPONENT.equals(type)) {
            }
            cell.setCellStyle(cellStyle);
        } else {
            cell.setCellStyle(cellStyle);
        }
    }

    /**
     * Builds a number format pattern: "0" followed by the result of formatWithPrecision for the
     * precision, with the money unit added in front or behind for JMoney. The format goes on a
     * clone of the base style, so the shared base style is never changed. The clone is cached per
     * precision, style index and pattern, for example precision 2, index "5" and pattern P give
     * the key "2,5,P". Without a precision the key is "5,P".
     */
    private static void fillNumberCell(JSONObject jsonObject, Map<String, CellStyle> decimalMap, Workbook workbook, CellStyle cellStyle,
                                       Cell cell, String styleIndex) {
        // 填充单元格精度格式：precision
        Integer precision = jsonObject.getInteger(PRECISION_KEY);
        Object value = jsonObject.get(VALUE_KEY);
        String s = "0" + ReportUtil3.formatWithPrecision(precision, "", String.valueOf(value));
        String component = jsonObject.getString(COMPONENT_KEY);
        if (MONEY_COMPONENT.equals(component)) {
            Object moenyUnit = jsonObject.get(MONEY_UNIT_KEY);
            if (null != moenyUnit) {
                String addon = jsonObject.getString(ADDON_KEY);
                // addon must be present whenever a unit is set, because equals is called on it.
                if (addon.equals(APPEND_VALUE)) {
                    // 追加在后面
                    s = s + moenyUnit;
                } else {
                    s = moenyUnit + s;
                }
            }
        }
        // 拼接精度填充格式：styleIndex + precision
        if (OkConvertUtils.isNotEmpty(precision)) {
            // A missing style index is replaced by "formStyle", so cells without their own style
            // still share one cache entry per pattern.
            if (OkConvertUtils.isEmpty(styleIndex)) {
                styleIndex = FORM_STYLE_KEY;
            }
            String decStr = precision + "," + styleIndex + "," + s;
            CellStyle cloneStyle = null;
            if (!decimalMap.containsKey(decStr)) {
                // The cast requires the workbook to create XSSFCellStyle objects, as .xlsx
                // workbooks do.
                cloneStyle = (XSSFCellStyle) workbook.createCellStyle();
                cloneStyle.cloneStyleFrom(cellStyle);
                decimalMap.put(decStr, cloneStyle);
            } else {
                cloneStyle = decimalMap.get(decStr);
            }
            // On a cache hit the same pattern is set again, so the cached style keeps its format.
            applyNumberFormat(workbook, cloneStyle, s, cell);
        } else {
            String numStr = (OkConvertUtils.isEmpty(styleIndex) ? FORM_STYLE_KEY : styleIndex) + "," + s;
            CellStyle numStyle = decimalMap.get(numStr);
            if (null == numStyle) {
                numStyle = workbook.createCellStyle();
                numStyle.cloneStyleFrom(cellStyle);
                decimalMap.put(numStr, numStyle);
            }
            applyNumberFormat(workbook, numStyle, s, cell);
        }
    }

    /**
     * getFormat returns the index of the pattern in the workbook's format table, adding the
     * pattern if it is not there yet.
     */
    private static void applyNumberFormat(Workbook workbook, CellStyle cellStyle, String format, Cell cell) {
        DataFormat df = workbook.createDataFormat();
        cellStyle.setDataFormat(df.getFormat(format));
        cell.setCellStyle(cellStyle);
    }

    /**
     * Sets a date display format on a cached clone of the base style. The pattern is the custom
     * dateFormat if there is one. Otherwise it is HH:mm:ss for TimePicker, or a date or date-time
     * pattern chosen by dateShowType. The cache key joins the style index and pattern with no
     * separator, for example "3" and "yyyy-MM-dd" give "3yyyy-MM-dd".
     */
    private static void applyDateFormat(JSONObject jsonObject, Map<String, CellStyle> style, Workbook workbook, CellStyle cellStyle,
                                        Cell cell, String styleIndex) {
        // 处理日期格式
        String dateFormat = jsonObject.getString(DATE_FORMAT_KEY);
        if (OkConvertUtils.isEmpty(dateFormat)) {
            String dateShowType = jsonObject.getString(DATE_SHOW_TYPE_KEY);
            if (TIME_PICKER_COMPONENT.equals(jsonObject.getString(COMPONENT_KEY))) {
                dateFormat = "HH:mm:ss";
            } else if (DATE_TYPE.equals(dateShowType)) {
                dateFormat = "yyyy-MM-dd";
            } else if (DATETIME_TYPE.equals(dateShowType)) {
                dateFormat = "yyyy-MM-dd HH:mm:ss";
            }
        }
        if (OkConvertUtils.isEmpty(styleIndex)) {
            // 为空 -> styleIndex = FORM_STYLE
            styleIndex = FORM_STYLE_KEY;
        }

        CellStyle dateFormStyle = style.get(styleIndex + dateFormat);
        if (null == dateFormStyle) {
            CellStyle workbookCellStyle = workbook.createCellStyle();
            workbookCellStyle.cloneStyleFrom(cellStyle);
            style.put(styleIndex + dateFormat, workbookCellStyle);
            CreationHelper createHelper = workbook.getCreationHelper();
            workbookCellStyle.setDataFormat(createHelper.createDataFormat().getFormat(dateFormat));
            cell.setCellStyle(workbookCellStyle);
        } else {
            CreationHelper createHelper = workbook.getCreationHelper();
            // A cached style already has this pattern, so setting it again changes nothing and
            // only keeps both branches alike.
            dateFormStyle.setDataFormat(createHelper.createDataFormat().getFormat(dateFormat));
            cell.setCellStyle(dateFormStyle);
        }
    }

    /**
     * Returns null in big data mode, so callers fall back to the raw text. Otherwise a new
     * SimpleDateFormat is built on each call, so no formatter is shared between threads.
     * SimpleDateFormat parses from the start of the text and may accept text that has extra
     * characters after a valid prefix. Parse errors are logged and give null.
     */
    public static Date parseDate(String dateFormat, String text, Boolean bigDataMode) {
        if (bigDataMode) {
            // 处理大数据逻辑
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        try {
            return sdf.parse(text);
        } catch (ParseException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Scans the options array in order and returns the label of the first object whose value
     * equals the given one, skipping entries that are not objects. value must not be null. When
     * nothing matches it returns a single space.
     */
    public static String getLabelByValue(JSONArray jsonArray, String value) {
        for (int i = 0; i < jsonArray.size(); i++) {
            Object element = jsonArray.get(i);
            if (element instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) element;
                if (value.equals(jsonObject.getString(VALUE_KEY))) {
                    return jsonObject.getString(LABEL_KEY);
                }
            }
        }
        return " ";
    }

    /**
     * 从输入流中获取字节数组
     */
    private static byte[] readStreamBytes(InputStream inStream) throws Exception{

        // Copies the stream in 1 KB chunks until read returns -1. The stream is closed here only
        // when reading completes without an exception.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        return outStream.toByteArray();

    }

    /**
     * Reads an uploaded image. A leading "/jmreport/img" or "jmreport/img" is stripped once, and
     * the rest is appended as text to the configured upload path, so it should start with a
     * separator, for example "/a.png". Both paths are made absolute and normalised, and a result
     * outside the upload directory returns null, as does a missing file or any other read error.
     */
    private static byte[] readImageBytes(String srcImg) {
        if (srcImg.startsWith("/jmreport/img")) {
            srcImg = srcImg.replaceFirst("/jmreport/img", "");
        } else if (srcImg.startsWith("/jmreport/img".substring(1))) {
            srcImg = srcImg.replaceFirst("/jmreport/img".substring(1), "");
        }
        // The upload settings are looked up from the Spring context, so this works only inside a
        // running application context.
        JmReportUploadConfig jmUploadConfig = JimuSpringContextUtils.getBean(JmReportUploadConfig.class);
        File imageDir = new File(jmUploadConfig.getPath().getUpload() + srcImg);
        Path basePath = new File(jmUploadConfig.getPath().getUpload()).toPath().toAbsolutePath().normalize();
        Path imagePath = imageDir.toPath().toAbsolutePath().normalize();
        // A remainder such as "/../x" normalises to a path outside the base and is refused here.
        if (!imagePath.startsWith(basePath)) {
            logger.error("下载文件路径不在上传目录内:::" + srcImg);
            return null;
        }
        try {
            return Files.readAllBytes(imageDir.toPath());
        } catch (NoSuchFileException e) {
            logger.error("下载文件路径未找到:::" + jmUploadConfig.getPath().getUpload() + File.separator + srcImg);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 填充组件文本信息
     */
    public static void fillCellText(JSONObject cell) {
        // Writes a display string under "text" on the outer cell JSON rather than on fillForm. A
        // null cell or one without fillForm is left untouched. Hidden cells and cells with no
        // value get a single space.
        if (null != cell && cell.containsKey("fillForm")) {
            JSONObject jsonObject = cell.getJSONObject("fillForm");
            if (jsonObject.containsKey("hidden")) {
                Boolean cellHidden = jsonObject.getBoolean("hidden");
                if (null != cellHidden && cellHidden) {
                    cell.put(TEXT_KEY, " ");
                    return;
                }
            }
            Object value = jsonObject.get(VALUE_KEY);
            if (null != value) {
                String component = jsonObject.getString(COMPONENT_KEY);
                // The form service bean is fetched from the Spring context on each call that has a
                // value.
                JimuFormApiServiceImpl jimuFormService = JimuSpringContextUtils.getBean(JimuFormApiServiceImpl.class);
                if (component.equals(INPUT_COMPONENT)) {
                    cell.put(TEXT_KEY, jsonObject.getString(VALUE_KEY));
                } else if (component.equals(DATE_PICKER_COMPONENT) || component.equals(TIME_PICKER_COMPONENT)) {
                    String dateText = getDateText(jsonObject);
                    cell.put(TEXT_KEY, dateText);
                } else if (component.equals(USER_COMPONENT) || component.equals(DEPARTMENT_COMPONENT) || component.equals(ROLE_COMPONENT)
                        || component.equals(SELECT_TREE_COMPONENT)) {
                    String userText = getSelectionText(jsonObject, jimuFormService, component);
                    cell.put(TEXT_KEY, userText);
                } else if (component.equals(CHECKBOX_COMPONENT) || component.equals(RADIO_COMPONENT) || component.equals(SELECT_COMPONENT)) {
                    String dictText = getDictText(jsonObject, jimuFormService);
                    cell.put(TEXT_KEY, dictText);
                } else if (component.equals(MONEY_COMPONENT) || component.equals(INPUT_NUMBER_COMPONENT)) {
                    // Formats the number with the same pattern rules that fillNumberCell uses for
                    // spreadsheet cells.
                    String numberAndAmonut = getNumberText(jsonObject);
                    cell.put(TEXT_KEY, numberAndAmonut);
                } else if (component.equals(UPLOAD_IMAGE_COMPONENT) || component.equals(UPLOAD_FILE_COMPONENT)) {
                    // Puts its own "text" and, for a single image, a "display" marker on the cell.
                    fillFileText(cell, jsonObject);
                } else if (component.equals(AREA_LINKAGE_COMPONENT)) {
                    // 省市区组件填充
                    String areaText = getAreaText(jsonObject);
                    cell.put(TEXT_KEY, areaText);
                } else {
                    cell.put(TEXT_KEY, jsonObject.getString(VALUE_KEY));
                }
            } else {
                // 无值时填充空白
                cell.put(TEXT_KEY, " ");
            }
        }
    }

    /**
     * Builds the same pattern as fillNumberCell, "0" plus the precision part plus any money unit,
     * and formats the value with DecimalFormat. A value that does not parse as a double is logged
     * and formatted as 0.
     */
    private static String getNumberText(JSONObject cell) {
        // 填充单元格精度格式：precision
        Integer precision = cell.getInteger(PRECISION_KEY);
        Object value = cell.get(VALUE_KEY);
        String s = "0" + ReportUtil3.formatWithPrecision(precision, "", String.valueOf(value));
        String component = cell.getString(COMPONENT_KEY);
        if (MONEY_COMPONENT.equals(component)) {
            Object moenyUnit = cell.get(MONEY_UNIT_KEY);
            if (null != moenyUnit) {
                // addon must be present whenever a unit is set, because equals is called on it.
                String addon = cell.getString(ADDON_KEY);
                if (addon.equals(APPEND_VALUE)) {
                    // 追加在后面
                    s = s + moenyUnit;
                } else {
                    s = moenyUnit + s;
                }
            }
        }
        double endNumber = 0;
        try {
            endNumber = Double.parseDouble(value.toString());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            endNumber = 0;
        }
        // The unit is part of the pattern, so DecimalFormat includes it in the formatted text.
        DecimalFormat df = new DecimalFormat(s);

        return df.format(endNumber);
    }

    /**
     * Text version of an upload cell. One image gives its path with a leading "/jmreport/img" or
     * "jmreport/img" removed, and display set to "img". Anything else gives comma-joined paths. An
     * empty value sets no "text" key at all.
     */
    private static void fillFileText(JSONObject cell, JSONObject jsonObject) {
        String component = jsonObject.getString("component");
        Object value = jsonObject.get("value");
        if (OkConvertUtils.isEmpty(value)) {
            return;
        }
        String[] paths = (String[]) value;
        if (paths.length == 1 && component.equals(UPLOAD_IMAGE_COMPONENT)) {
            String path = paths[0];
            if (path.startsWith("/jmreport/img")) {
                path = path.replaceFirst("/jmreport/img", "");
            } else if (path.startsWith("/jmreport/img".substring(1))) {
                path = path.replaceFirst("/jmreport/img".substring(1), "");
            }
            cell.put(TEXT_KEY, path);
            cell.put("display", "img");
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String path : paths) {
            stringBuilder.append(path).append(",");
        }
        if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) == ',') {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        cell.put(TEXT_KEY, stringBuilder.toString());
    }

    /**
     * Re-formats a date or time with the same pattern used to parse it, so the output matches the
     * pattern exactly. Time ranges, empty values and text that fails to parse are returned
     * unchanged.
     */
    private static String getDateText(JSONObject jsonObject) {
        String component = jsonObject.getString("component");
        String value = jsonObject.getString(VALUE_KEY);
        if (OkConvertUtils.isEmpty(value)) {
            return value;
        }
        String dateFormat = "";
        if (component.equals(DATE_PICKER_COMPONENT)) {
            dateFormat = jsonObject.getString(DATE_FORMAT_KEY);
            String dateShowType = jsonObject.getString(DATE_SHOW_TYPE_KEY);
            if (OkConvertUtils.isEmpty(dateFormat)) {
                // 不存在自定义时间格式
                if (dateShowType.equals(DATE_TYPE)) {
                    dateFormat = "yyyy-MM-dd";
                } else if (dateShowType.equals(DATETIME_TYPE)) {
                    dateFormat = "yyyy-MM-dd HH:mm:ss";
                }
            }
        } else {
            // 时间组件
            String timeType = jsonObject.getString(TIME_TYPE_KEY);
            // timeType must be present for TimePicker values, because equals is called on it.
            if (timeType.equals(TIME_RANGE_TYPE)) {
                return value;
            }
            dateFormat = "HH:mm:ss";
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        // bigDataMode is passed as false, so the text is always parsed here.
        Date date = parseDate(dateFormat, value, false);
        if (null == date) {
            // 解析失败时返回原值
            return value;
        }
        return simpleDateFormat.format(date);
    }

}
