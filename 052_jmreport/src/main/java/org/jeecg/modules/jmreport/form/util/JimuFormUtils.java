/*
 * Supports fill-in report forms by turning the report's JSON and submitted values into handler
 * objects, HTTP calls and SQL fragments. createSubmitHandler resolves the Java handler and
 * callFillApi sends the values to a configured HTTP endpoint. buildFormSettings and
 * collectFillForms walk the same rows → cells → fillForm structure of the report JSON, and both
 * change that JSON as they go. formatValues converts raw submitted values by component type, and
 * toSqlValue then turns each into a named-parameter fragment for the target database. The only
 * shared state is the token client, which is looked up once and cached in a static field.
 */
package org.jeecg.modules.jmreport.form.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.api.data.ISubmitHandler;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.DateUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.dyndb.util.JdbcSqlUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public class JimuFormUtils {
    private static final Logger logger = LoggerFactory.getLogger(JimuFormUtils.class);
    /**
     * Stays null until the first call to getJimuTokenClient, which stores the Spring bean here so
     * later calls reuse it.
     */
    private static JmReportTokenClient tokenClient;

    private static JmReportTokenClient getJimuTokenClient(){
        if (tokenClient == null) {
            tokenClient = JimuSpringContextUtils.getBean(JmReportTokenClient.class);
        }
        return tokenClient;
    }
    /**
     * Wraps every failure in JimuReportException. That includes the RuntimeException thrown below
     * for a bean that does not implement ISubmitHandler, because the catch block catches it too
     * and passes its message on.
     */
    public static ISubmitHandler createSubmitHandler(String javaType, String javaValue) {
        try {
            Object handler = JmReportUtil.createJavaBean(javaType, javaValue);
            if (handler instanceof ISubmitHandler) {
                return (ISubmitHandler) handler;
            } else {
                throw new RuntimeException("java填报处理器需要实现接口ISubmitHandler");
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            String msg = null;
            // A missing bean, whether thrown directly or as the cause, and a missing class given
            // as the cause all produce the same "handler not found" message naming javaValue; any
            // other error keeps its own message.
            if (e instanceof NoSuchBeanDefinitionException) {
                msg = "找不到填报处理器，请确保[" + javaValue + "]存在。";
            }
            if (null != e.getCause() && (e.getCause() instanceof NoSuchBeanDefinitionException || e.getCause() instanceof ClassNotFoundException)) {
                msg = "找不到填报处理器，请确保[" + javaValue + "]存在。";
            }
            if (OkConvertUtils.isEmpty(msg)) {
                msg = e.getMessage();
            }
            throw new JimuReportException(msg);
        }
    }

    /**
     * 调用api 填报接口
     */
    public static Result<?> callFillApi(String url, String method, JSONObject requestParam, String basePath) {
        // Returns null rather than throwing, so callers must treat null as "no API configured".
        if(OkConvertUtils.isEmpty(url) || OkConvertUtils.isEmpty(method)){
            //地址或请求方式为空，则跳过
            return null;
        }
        //---------------------------------------------------【http请求地址以及参数处理】----------------------------------------------
        //如果包含变量 ，则进行变量替换
        Map systemParam = new HashMap(5);
        // With a non-empty token, the current user's info map replaces the empty map and supplies
        // the values for "${...}" variables in the URL; without a token those variables survive
        // resolution and are stripped below.
        String token = getJimuTokenClient().getToken();
        if(OkConvertUtils.isNotEmpty(token)){
            systemParam = getJimuTokenClient().getUserInfo(token);
        }
        // Variables are resolved before the URL is made absolute, and the strip step comes after
        // both so that it removes only the placeholders neither step filled.
        StringBuilder apiUrl = new StringBuilder(JmReportUtil.resolveApiUrl(url, systemParam, basePath));
        apiUrl = new StringBuilder(JmReportUtil.toAbsoluteUrl(apiUrl.toString()));
        // Each leftover "${...}" is removed on its own, so "a${x}b${y}c" becomes "abc".
        apiUrl = new StringBuilder(apiUrl.toString().replaceAll("\\$\\{.*?}", ""));
        logger.debug("  原始 apiUrl=" + apiUrl);
        //---------------------------------------------------【http请求地址以及参数处理】----------------------------------------------

        String apiResult = "";
        //0是get,1是post
        if("0".equals(method)){
            for (String key : requestParam.keySet()) {
                String value = requestParam.getString(key);
                //判断参数是否出现在 url上
                if (indexOfParam(apiUrl, key) < 0) {
                    // The first appended parameter opens the query with "?" and later ones use
                    // "&"; the builder is mutated in place, so each key sees the previous ones.
                    if (apiUrl.indexOf("?") > 0) {
                        apiUrl.append("&").append(key).append("=").append(value);
                    } else {
                        apiUrl.append("?").append(key).append("=").append(value);
                    }
                }else{
                    //如果url上已经存在此参数，并且参数值不为空，就替换掉
                    if(OkConvertUtils.isNotEmpty(value)){
                        int paramStart = indexOfParam(apiUrl, key);
                        int paramEnd = apiUrl.indexOf("&", paramStart);
                        if(paramEnd > 0){
                            apiUrl.replace(paramStart, paramEnd, key + "="+ value);
                        }else{
                            // With no "&" after the match, the parameter is the last one, so
                            // everything to the end of the URL is replaced.
                            apiUrl.replace(paramStart, apiUrl.length(), key + "="+ value);
                        }
                    }
                }
            }
            // Encoding runs once, after all parameters are in place, so values are not encoded
            // twice.
            apiUrl = new StringBuilder(JmReportUtil.encodeQueryString(apiUrl.toString()));
            apiResult = JmReportUtil.httpGetWithToken(apiUrl.toString(),token);
        }else{
            // For any method value other than "0", the parameters go as a JSON body instead of the
            // query string.
            apiResult = JmReportUtil.httpPostJson(apiUrl.toString(), token, requestParam);
        }

        //处理返回结果
        if(OkConvertUtils.isNotEmpty(apiResult)){
            // Only a parsed Result whose success flag is set is returned; an unsuccessful result
            // raises an exception that carries the server's message.
            Result result = JSONObject.parseObject(apiResult, Result.class);
            if(OkConvertUtils.isNotEmpty(result) && result.isSuccess()){
                return result;
            }else{
                throw new JimuReportException("调用Api填报接口失败:"+result.getMessage());
            }
        }else{
            // An empty response body counts as a failure, just like an unsuccessful result.
            throw new JimuReportException("调用Api填报接口失败");
        }
    }

    /**
     * Accepts a "key=" match only when it directly follows "?" or "&", so key "id" in
     * "?userid=3&id=4" first hits inside "userid" (preceded by 'r'), is skipped, and the match
     * after "&" is returned. Returns -1 when there is none, and a match at position 0 is never
     * accepted.
     */
    private static int indexOfParam(StringBuilder apiUrl, String key) {
        int i = apiUrl.indexOf(key + "=");
        while (i >= 0 && (i == 0 || (apiUrl.charAt(i - 1) != '?' && apiUrl.charAt(i - 1) != '&'))) {
            i = apiUrl.indexOf(key + "=", i + 1);
        }
        return i;
    }

    /**
     * Returns null when the array is missing or empty. Otherwise handlers with isMain true come
     * first and a missing isMain counts as false. The stream is ordered, so the sort is stable and
     * handlers keep their original order within each group.
     */
    public static List<JSONObject> getSubmitHandlers(JSONObject reportJson) {
        JSONArray submitHandlers = reportJson.getJSONArray("submitHandlers");
        if (OkConvertUtils.isEmpty(submitHandlers)) {
            return null;
        }
        return submitHandlers.stream().filter(Objects::nonNull).map(o -> (JSONObject) o).sorted((o1, o2) -> {
            Boolean isMain1 = o1.getBoolean("isMain");
            Boolean isMain2 = o2.getBoolean("isMain");
            if (isMain1 == null) {
                isMain1 = false;
            }
            if (isMain2 == null) {
                isMain2 = false;
            }
            return Boolean.compare(isMain2, isMain1);
        }).collect(Collectors.toList());
    }

    /**
     * Rewrites originMap in place and returns the same map. A value is converted only when its key
     * has a form setting with a non-empty componentFlag and the value itself is non-empty; all
     * other values are put back unchanged.
     */
    public static Map<String, Object> formatValues(Map<String, JSONObject> formSettings, Map<String, Object> originMap) {
        originMap.forEach((key, value) -> {
            JSONObject formSetting = formSettings.get(key);
            if (OkConvertUtils.isNotEmpty(formSetting) && OkConvertUtils.isNotEmpty(formSetting.getString("componentFlag")) && OkConvertUtils.isNotEmpty(value)) {
                // Collections are flattened first, so [1, null, 2] becomes "1,2". This string then
                // goes through the component conversion below.
                if (value instanceof Collection) {
                    Collection collection = (Collection) value;
                    value = collection.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(","));
                }
                String componentFlag = formSetting.getString("componentFlag");
                switch (componentFlag) {
                    case "input-text":
                    case "input-textarea":
                        value = value.toString();
                        break;
                    case "InputNumber":
                    case "JMoney":
                        Integer precision = formSetting.getInteger("precision");
                        //判断是否整数
                        if (null == precision || precision <= 0) {
                            value = new Integer(value.toString());
                        } else {
                            BigDecimal decimalVal = new BigDecimal(value.toString());
                            value = decimalVal.setScale(precision, RoundingMode.HALF_UP);
                        }
                        break;
                    case "DatePicker-date":
                    case "DatePicker-time":
                        String dateFormat = formSetting.getString("dateFormat");
                        try {
                            // If parsing with the configured dateFormat fails, the warning is
                            // logged and the string value is kept.
                            value = DateUtils.parseDateWithPattern(value.toString(), dateFormat);
                        } catch (ParseException e) {
                            logger.warn(e.getMessage(), e);
                        }
                        break;
                }
            }
            originMap.put(key, value);
        });
        return originMap;
    }

    /**
     * Collects every cell's fillForm keyed by its "field" value. When two cells share a field, the
     * one visited last wins. The row objects in the input JSON are changed in place.
     */
    public static Map<String, JSONObject> collectFillForms(JSONObject rows) {
        Map<String, JSONObject> fillForms = new HashMap();
        // Non-object row entries are skipped here, and rows without "cells" are ignored.
        rows.values().stream().filter(Objects::nonNull).filter(o -> o instanceof JSONObject).map(o -> (JSONObject) o).filter(rowObj -> rowObj.containsKey("cells")).forEach(rowObj -> {
            JSONObject cells = rowObj.getJSONObject("cells");
            cells.values().stream().filter(Objects::nonNull).map(o -> (JSONObject) o).filter(cellObj -> cellObj.containsKey("fillForm")).forEach(cellObj -> {
                String text = cellObj.getString("text");
                JSONObject fillForm = cellObj.getJSONObject("fillForm");
                // Non-blank cell text moves into fillForm.defaultValue in trimmed form and the
                // cell text is cleared. A blank cell leaves any existing defaultValue untouched.
                if (OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
                    fillForm.put("defaultValue", text.trim());
                    //清空默认值，防止重复
                    cellObj.put("text", "");
                }
                fillForms.put(fillForm.getString("field"), fillForm);
            });
        });
        return fillForms;
    }

    /**
     * Returns the regions in insertion order: one per group entry, keyed "0", "1", …, followed
     * last by the "-1" catch-all region. Each fillForm is filed by the position of its cell.
     */
    public static Map<String, FormRegion> buildFormSettings(JSONObject reportJson) {
        Map<String, FormRegion> formSettings = new LinkedHashMap<>();
        //1记录分组表与子表区域
        JSONObject collectionsDef = reportJson.getJSONObject("recordSubTableOrCollection");
        if (OkConvertUtils.isNotEmpty(collectionsDef)) {
            // Each group entry becomes one region keyed by its list position, and the group's
            // "record" array is reset to empty in the report JSON.
            JSONArray collectionsDefGroup = collectionsDef.getJSONArray("group");
            //清空列表组(recordSubTableOrCollection)中的记录
            collectionsDef.put("record", new JSONArray());
            for (int i = 0; i < collectionsDefGroup.size(); i++) {
                JSONObject listGroup = (JSONObject) collectionsDefGroup.get(i);
                formSettings.put(i + "", new FormRegion(i, listGroup));
            }
        }
        /**
         * -1 不属于任何分组区域的单条表单设置
         */
        FormRegion singleFormSettings = new FormRegion(0, 0, 0, 0);
        //2，判断是否有fillForm
        JSONObject rows = reportJson.getJSONObject("rows");
        // Row and cell keys are parsed as integers, so any row key that reaches the cell loop must
        // be numeric. Non-object row values are skipped before parsing.
        rows.forEach((rowKey, rowObj) -> {
            if (null == rowObj) return;
            if (rowObj instanceof JSONObject) {
                JSONObject row = (JSONObject) rowObj;
                if (row.containsKey("cells")) {
                    JSONObject cells = row.getJSONObject("cells");
                    cells.forEach((cellKey, cellObj) -> {
                        if (null == cellObj) return;
                        JSONObject cell = (JSONObject) cellObj;
                        if (!cell.containsKey("fillForm")) return;
                        JSONObject fillForm = cell.getJSONObject("fillForm");
                        AtomicBoolean isSingleFormSetting = new AtomicBoolean(true);
                        // A cell is added to every region whose rectangle contains it, so
                        // overlapping regions each get a copy. Only cells matched by no region
                        // fall into the catch-all.
                        formSettings.values().forEach(submitDataFromQuery -> {
                            if (submitDataFromQuery.contains(Integer.parseInt(rowKey), Integer.parseInt(cellKey))) {
                                submitDataFromQuery.formSettings.put(fillForm.getString("field"), fillForm);
                                isSingleFormSetting.set(false);
                            }
                        });
                        if (isSingleFormSetting.get()) {
                            singleFormSettings.formSettings.put(fillForm.getString("field"), fillForm);
                        }
                    });
                }
            }
        });
        // The catch-all is added after the loop, so its placeholder 0,0,0,0 range never takes part
        // in the containment check above.
        formSettings.put("-1", singleFormSettings);
        return formSettings;
    }

    /**
     * Holds a rectangle of cells together with the fillForm settings collected for it. group[0]
     * holds the start row and column and group[1] holds the end row and column, both inclusive.
     */
    public static class FormRegion {
        int index;
        int[][] group = new int[2][2];
        Map<String, JSONObject> formSettings = new HashMap<>();

        /**
         * Keys missing from the group JSON read as 0 through getIntValue.
         */
        public FormRegion(int ix, JSONObject group) {
            setGroup(group);
            this.index = ix;
        }

        public FormRegion(int sri, int sci, int eri, int eci) {
            setRange(sri, sci, eri, eci);
        }

        public void setGroup(JSONObject group) {
            setRange(group.getIntValue("sri"), group.getIntValue("sci"), group.getIntValue("eri"), group.getIntValue("eci"));
        }

        public void setRange(int sri, int sci, int eri, int eci) {
            group[0][0] = sri;
            group[0][1] = sci;
            group[1][0] = eri;
            group[1][1] = eci;
        }

        /**
         * For example, with start (2,1) and end (5,3), cell (4,2) is inside, while (6,2) and (4,0)
         * are outside.
         */
        public boolean contains(int ri, int ci) {
            return ri >= group[0][0] && ri <= group[1][0] && ci >= group[0][1] && ci <= group[1][1];
        }

        /**
         * Moves only the rows; the column span stays the same.
         */
        public void shiftRows(int offsetRow) {
            group[0][0] += offsetRow;
            group[1][0] += offsetRow;
        }

        public int getIx() {
            return index;
        }

        /**
         * Returns the live array, so changes made through it move the region itself.
         */
        public int[][] getGroup() {
            return group;
        }

        public Map<String, JSONObject> getFormSettings() {
            return formSettings;
        }

        public void setIx(final int ix) {
            this.index = ix;
        }

        public void setFormSettings(final Map<String, JSONObject> formSettings) {
            this.formSettings = formSettings;
        }

        /**
         * Two regions are equal when their index, rectangle contents and settings maps all match.
         * hashCode below is built from the same three fields.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof FormRegion)) {
                return false;
            }
            FormRegion other = (FormRegion) o;
            if (!other.canEqual(this)) {
                return false;
            }
            if (getIx() != other.getIx()) {
                return false;
            }
            if (!Arrays.deepEquals(getGroup(), other.getGroup())) {
                return false;
            }
            Object thisFormSettings = getFormSettings();
            Object otherFormSettings = other.getFormSettings();
            if (thisFormSettings == null ? otherFormSettings != null : !thisFormSettings.equals(otherFormSettings)) {
                return false;
            }
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof FormRegion;
        }

        @Override
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            result = result * 59 + getIx();
            result = result * 59 + Arrays.deepHashCode(getGroup());
            Object formSettingsValue = getFormSettings();
            // Combines the fields with multiplier 59 and uses 43 in place of a null settings map.
            result = result * 59 + (formSettingsValue == null ? 43 : formSettingsValue.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "JimuFormUtils.SubmitDataFromQuery(ix=" + getIx() + ", group=" + Arrays.deepToString(getGroup())
                    + ", formSettings=" + getFormSettings() + ")";
        }
    }

    /**
     * Chooses the SQL text used in place of an empty value. Oracle and Postgres get a typed NULL
     * for date and time pickers; every other case, including a time picker on other databases,
     * gets plain "NULL".
     */
    private static String nullSqlValue(String compFlag, String dataBase) {
        if ("DatePicker-date".equals(compFlag)) {
            if (JdbcSqlUtil.isOracle(dataBase)) {
                return "to_date(NULL,'yyyy-MM-dd')";
            } else if (JdbcSqlUtil.isPostgres(dataBase)) {
                return "CAST(NULL AS DATE)";
            }
            return "NULL";
        } else if ("DatePicker-time".equals(compFlag)) {
            if (JdbcSqlUtil.isOracle(dataBase)) {
                return "to_date(NULL,'yyyy-MM-dd HH24:mi:ss')";
            } else if (JdbcSqlUtil.isPostgres(dataBase)) {
                return "CAST(NULL AS TIMESTAMP)";
            }
        } else if ("TimePicker".equals(compFlag)) {
            return "NULL";
        } else if ("InputNumber".equals(compFlag) || "JMoney".equals(compFlag)) {
            return "NULL";
        } else {
            return "NULL";
        }
        return "NULL";
    }

    /**
     * Looks the value up by the field's dbField key and returns an SQL fragment. An empty value
     * yields a NULL literal and leaves data untouched. Otherwise the fragment is a named parameter
     * ":dbField", which may be wrapped for the dialect. For a time picker field "ts" on Postgres,
     * for example, the result is "CAST(:ts as TIMESTAMP)".
     */
    public static String toSqlValue(String dataBase, Map<String, String> fieldMap, Map<String, Object> data) {
        String field = fieldMap.get("dbField");
        String compFlag = fieldMap.get("componentFlag");
        Object fieldVal = data.get(field);
        if (OkConvertUtils.isEmpty(fieldVal)) {
            return nullSqlValue(compFlag, dataBase);
        }

        if ("DatePicker-date".equals(compFlag)) {//日期格式
            String valStr = "";
            if (fieldVal instanceof Date) {
                valStr = DateUtils.formatDateWith((Date) fieldVal, "yyyy-MM-dd");
            } else {
                valStr = fieldVal.toString();
            }
            // A Date in data is replaced by a string in the same pattern that the Oracle to_date
            // call expects, so the bound parameter and the fragment agree.
            data.put(field, valStr);
            if (JdbcSqlUtil.isOracle(dataBase)) {
                return "to_date(:" + field + ",'yyyy-MM-dd')";
            } else if (JdbcSqlUtil.isPostgres(dataBase)) {
                return "CAST(:" + field + " as DATE)";
            } else {
                return ":" + field;
            }
        } else if ("DatePicker-time".equals(compFlag)) {// 时间戳格式
            String valStr = "";
            if (fieldVal instanceof Date) {
                valStr = DateUtils.formatDateWith((Date) fieldVal, "yyyy-MM-dd HH:mm:ss");
            } else {
                valStr = fieldVal.toString();
            }
            data.put(field, valStr);
            if (JdbcSqlUtil.isOracle(dataBase)) {
                return "to_date(:" + field + ",'yyyy-MM-dd HH24:mi:ss')";
            } else if (JdbcSqlUtil.isPostgres(dataBase)) {
                return "CAST(:" + field + " as TIMESTAMP)";
            }
            return ":" + field;
        } else if (fieldVal instanceof Date) {// 时间戳格式
            if (JdbcSqlUtil.isOracle(dataBase)) {
                String valStr = DateUtils.formatDateWith((Date) fieldVal, "yyyy-MM-dd HH:mm:ss");
                data.put(field, valStr);
                return "to_date(:" + field + ",'YYYY-MM-DD HH24:MI:SS')";
            }
            return ":" + field;
        } else {
            return ":" + field;
        }
    }

    /**
     * Returns an empty list unless the query form is enabled, its dbKey and idField are set, and
     * the report's data under dbKey is a ReportDbInfo with rows.
     */
    public static List<String> getQueryFormIds(JimuReport report) {
        List<String> dataIds = new ArrayList<>();
        JSONObject jsonStrJson = report.getJsonStrJson();
        if (jsonStrJson.containsKey("queryFormSetting")) {
            JSONObject queryFormSetting = jsonStrJson.getJSONObject("queryFormSetting");
            boolean useQueryForm = queryFormSetting.getBooleanValue("useQueryForm");
            if (useQueryForm) {
                String queryFormDbKey = queryFormSetting.getString("dbKey");
                String queryFormIdField = queryFormSetting.getString("idField");
                if (OkConvertUtils.isNotEmpty(queryFormDbKey) && OkConvertUtils.isNotEmpty(queryFormIdField)
                        && report.getDataList().containsKey(queryFormDbKey) ) {

                    Object dataObj = report.getDataList().get(queryFormDbKey);

                    if(dataObj instanceof ReportDbInfo){
                        ReportDbInfo reportDbInfo = (ReportDbInfo) dataObj;
                        List<Map> datas =  (List) reportDbInfo.getList();
                        if (OkConvertUtils.isNotEmpty(datas)) {
                            // Each row's id is converted to a string by concatenation, so a row
                            // missing idField contributes "null".
                            dataIds = datas.stream().map(data -> data.get(queryFormIdField)+"").collect(Collectors.toList());
                            if (OkConvertUtils.isNotEmpty(dataIds)) {
                                String idVal = dataIds.get(0);
                                // The first id is written into the report's queryFormSetting as
                                // idValue, which changes the report JSON as a side effect.
                                queryFormSetting.put("idValue", idVal);
                                jsonStrJson.put("queryFormSetting", queryFormSetting);
                            }
                        }
                    }
                }
            }
        }

        return dataIds;
    }
}
