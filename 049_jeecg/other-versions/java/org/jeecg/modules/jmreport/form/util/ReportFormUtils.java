/*
 * Static helpers for a report's fill-in (form submit) feature. They find a Java submit handler
 * bean, call an HTTP fill API by GET or POST, order the configured submit handlers, and convert
 * submitted values by control type. They also gather cell fill settings from report content JSON,
 * group those settings by configured row and column ranges, build SQL bind expressions for date
 * fields per database, and read ids from the query-form dataset. The token client is fetched from
 * the Spring context on first use and kept in a static field shared by every caller. Several
 * methods change the JSON or maps they receive instead of copying them.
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

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.api.data.ISubmitHandler;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.DateUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;
import org.jeecg.modules.jmreport.dyndb.util.DbTypeUtil;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

@Slf4j
public class ReportFormUtils {

    /**
     * Cached token client, filled by getJimuTokenClient the first time it is needed and shared by
     * all static methods.
     */
    private static JmReportTokenClient tokenClient;

    /**
     * Looks the bean up only while the cached field is still null; every later call reuses the
     * stored instance.
     */
    private static JmReportTokenClient getJimuTokenClient() {
        if (tokenClient == null) {
            tokenClient = JimuSpringContextUtils.getBean(JmReportTokenClient.class);
        }
        return tokenClient;
    }

    /**
     * <p>获取java填报的处理器</p>
     * @检查 存在性，类型
     */
    public static ISubmitHandler getSubmitHandler(String javaApi, String javaType) {
        // ApiUrlUtil resolves the bean from the api and type. A bean that does not implement
        // ISubmitHandler raises a RuntimeException, which the catch below turns into a
        // JimuReportException.
        try {
            Object bean = ApiUrlUtil.getJavaBean(javaApi, javaType);
            if (bean instanceof ISubmitHandler) {
                return (ISubmitHandler) bean;
            }
            throw new RuntimeException("java填报处理器需要实现接口ISubmitHandler");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            String msg = null;
            // A missing bean gets a message naming javaType, whether it is thrown directly or is
            // the cause (NoSuchBeanDefinitionException or ClassNotFoundException). Any other
            // failure keeps the exception's own message.
            if (e instanceof NoSuchBeanDefinitionException) {
                msg = "找不到填报处理器，请确保[" + javaType + "]存在。";
            }
            if (null != e.getCause() && (e.getCause() instanceof NoSuchBeanDefinitionException || e.getCause() instanceof ClassNotFoundException)) {
                msg = "找不到填报处理器，请确保[" + javaType + "]存在。";
            }
            if (OkConvertUtils.isEmpty(msg)) {
                msg = e.getMessage();
            }
            throw new JimuReportException(msg);
        }
    }


    /**
     * 调用通用填报的api，submitMode为"0"时以get方式提交，否则以post方式提交
     */
    public static Result<?> invokeFillApi(String api, String submitMode, JSONObject dataParams, String header){
        // Returns null without any HTTP call when api or submitMode is empty.
        Result<?> res = null;
        if(OkConvertUtils.isEmpty(api) || OkConvertUtils.isEmpty(submitMode)){
            return null;
        }
        // Headers default to an empty map. When a token exists, they are replaced by the user info
        // map from the token client, which buildApiUrl can draw placeholder values from.
        Map headerMap = new HashMap<>(5);
        String token = getJimuTokenClient().getToken();
        if (OkConvertUtils.isNotEmpty(token)) {
            headerMap = getJimuTokenClient().getUserInfo(token);
        }
        StringBuilder url = new StringBuilder(ApiUrlUtil.buildApiUrl(api, headerMap, header));
        url = new StringBuilder(ApiUrlUtil.resolveUrl(url.toString()));
        // Each leftover "${...}" is removed on its own, so "/a?x=${p}&y=${q}" becomes "/a?x=&y=".
        url = new StringBuilder(url.toString().replaceAll("\\$\\{.*?}", ""));
        log.debug("  原始 apiUrl=" + url + " , token=" + token);
        String result = "";
        // Only the exact text "0" selects GET. Any other non-empty mode posts dataParams as the
        // request body.
        if("0".equals(submitMode)) {
            //get
            for (String key : dataParams.keySet()) {
                String value = dataParams.getString(key);
                // A parameter is appended only when "key=" does not appear in the URL right
                // after a "?" or "&".
                if (indexOfParam(url, key) < 0) {
                    // A "?" at position 0 is not counted as a query start. For example, "/a" plus
                    // k=v gives "/a?k=v", while "/a?x=1" gives "/a?x=1&k=v".
                    if (url.indexOf("?") > 0) {
                        url.append("&").append(key).append("=").append(value);
                    } else {
                        url.append("?").append(key).append("=").append(value);
                    }
                } else {
                    // An empty value leaves the parameter already in the URL untouched.
                    if (OkConvertUtils.isNotEmpty(value)) {
                        // The old text runs from "key=" up to the next "&", or to the end of the
                        // URL. For example, "?a=1&b=2" with a=5 becomes "?a=5&b=2". Only that
                        // occurrence is rewritten.
                        int index = indexOfParam(url, key);
                        int endIndex = url.indexOf("&",index);
                        if(endIndex > 0){
                            url.replace(index, endIndex, key + "=" + value);
                        }else{
                            url.replace(index, url.length(), key + "=" + value);
                        }

                    }
                }
            }

            //替换${表达式}
            StringBuilder finalUrl = new StringBuilder(ApiUrlUtil.replaceExpressions(url.toString()));
            // Only the GET path runs replaceExpressions on the URL. The POST path sends the URL as
            // it stood after placeholder removal.
            result = ApiUrlUtil.httpGet(finalUrl.toString(),token);
        }else{
            //post
            result = ApiUrlUtil.httpPost(url.toString(),token, dataParams);
        }
        // The body must parse into a Result whose success flag is set. An empty body, or a result
        // that is not successful, ends in a JimuReportException.
        if(OkConvertUtils.isNotEmpty(result)){
            res = JSONObject.parseObject(result, Result.class);
            if(OkConvertUtils.isNotEmpty(res) && res.isSuccess()){
                return res;
            }
            else{
                throw new JimuReportException("调用Api填报接口失败:"+res.getMessage());
            }
        }else{
            throw new JimuReportException("调用Api填报接口失败");
        }
    }

    /**
     * Returns the index of "key=" only where it starts a parameter. For key "id" in
     * "/a?userid=1&id=2", the match at 7 follows 'r' and is skipped; the search resumes and
     * returns 12, which follows '&'. A match at index 0 never counts, and -1 means absent.
     */
    private static int indexOfParam(StringBuilder url, String key) {
        String target = key + "=";
        int index = url.indexOf(target);
        while (index >= 0) {
            if (index > 0 && (url.charAt(index - 1) == '?' || url.charAt(index - 1) == '&')) {
                return index;
            }
            index = url.indexOf(target, index + 1);
        }
        return -1;
    }

    /**
     * <p>获取提交处理器，主处理器(isMain)排在前面</p>
     */
    public static List<JSONObject> getSubmitHandlers(JSONObject fillSettings) {
        // Returns null, not an empty list, when no handlers are configured.
        JSONArray submitHandlers = fillSettings.getJSONArray("submitHandlers");
        if (OkConvertUtils.isEmpty(submitHandlers)) {
            return null;
        }
        // Non-null entries are cast to JSONObject, so a non-object element throws
        // ClassCastException. The sort puts isMain=true first and treats a missing flag as false.
        // Because the stream is ordered, the sort is stable, so handlers with equal flags keep
        // their configured order.
        return submitHandlers.stream().filter(Objects::nonNull).map(x -> (JSONObject) x).sorted((o1, o2) -> {
            Boolean b1 = o1.getBoolean("isMain");
            Boolean b2 = o2.getBoolean("isMain");
            b1 = b1 == null ? false : b1;
            b2 = b2 == null ? false : b2;
            return Boolean.compare(b2, b1);// 降序排列
        }).collect(Collectors.toList());
    }

    /**
     * <p>按控件配置转换表单值的数据类型</p>
     * @return formValues
     */
    public static Map<String, Object> convertFormValues(Map<String, JSONObject> fieldSettingMap, Map<String, Object> formValues){
        // Each converted value is written back into the same map, and that map is returned.
        formValues.forEach((field,value)->{
            JSONObject settingJsonObj = fieldSettingMap.get(field);
            // Fields with no setting, an empty componentFlag or an empty value are written back
            // unchanged.
            if (OkConvertUtils.isNotEmpty(settingJsonObj)
                    && OkConvertUtils.isNotEmpty(settingJsonObj.getString("componentFlag"))) {
                if (OkConvertUtils.isNotEmpty(value)) {
                    // 集合值拼接为逗号分隔的字符串
                    if (value instanceof Collection<?>) {
                        value = ((Collection<?>) value).stream()
                                .filter(Objects::nonNull)
                                .map(Object::toString)
                                .collect(Collectors.joining(","));
                    }
                    // 数据类型转换
                    switch (settingJsonObj.getString("componentFlag")) {
                        case "input-text":
                        case "input-textarea":
                            // 文本框
                            value = value.toString();
                            break;
                        case "InputNumber":
                        case "JMoney":
                            // A positive precision gives a BigDecimal rounded HALF_UP, so "3.145"
                            // with precision 2 becomes 3.15. Without a precision the value must
                            // parse as an Integer, so "3.5" throws NumberFormatException.
                            Integer precision = settingJsonObj.getInteger("precision");
                            if(null != precision && precision > 0){
                                value = new BigDecimal(value.toString()).setScale(precision,RoundingMode.HALF_UP);
                            }else{
                                value = new Integer(value.toString());
                            }
                            break;
                        case "DatePicker-date":
                        case "DatePicker-time":
                            // On a parse failure the warning is logged and the original value is
                            // kept.
                            String dateFormat = settingJsonObj.getString("dateFormat");
                            try {
                                value = DateUtils.parseDate(value.toString(), dateFormat);
                            } catch (ParseException e) {
                                log.warn(e.getMessage(), e);
                            }
                            // Other control types keep the value, after any collection joining
                            // above.
                            break;
                    }
                }
            }
            formValues.put(field, value);
        });

        return formValues;
    }

    /**
     * <p>收集所有单元格的填报配置，按字段名组成Map；单元格文本作为默认值</p>
     * @return 字段名 -> fillForm配置
     */
    public static Map<String, JSONObject> getFillFormMap(JSONObject content) {
        // Scans each top-level JSONObject in content that has "cells" and collects every cell with
        // a "fillForm". Non-blank cell text is trimmed into fillForm.defaultValue, and the cell
        // text is cleared in place. Cells sharing a field name overwrite one another, so only the
        // last one visited remains.
        Map<String, JSONObject> fillFormMap = new HashMap<>();
        content.values().stream().filter(Objects::nonNull)
                .filter(x -> x instanceof JSONObject).map(x -> (JSONObject) x)
                .filter(x -> x.containsKey("cells"))
                .forEach(x->{
                    // Each non-null cell is cast to JSONObject, so a cell of any other type throws
                    // ClassCastException.
                    x.getJSONObject("cells").values().stream().filter(Objects::nonNull)
                            .map(objex -> (JSONObject) objex)
                            .filter(objex -> objex.containsKey("fillForm")).forEach(cellX -> {
                        String text = cellX.getString("text");
                        JSONObject fillForm = cellX.getJSONObject("fillForm");
                        if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())){
                            fillForm.put("defaultValue", text.trim());
                            cellX.put("text", "");
                        }
                        fillFormMap.put(fillForm.getString("field"), fillForm);
                    });
                });
        return fillFormMap;
    }

    /**
     * <p>列表查询配置，构建查询数据封装</p>
     */
    public static Map<String, SubmitDataFromQuery> buildSubmitDataMap(JSONObject content) {
        //列表查询配置
        Map<String, SubmitDataFromQuery> submitDataMap = new LinkedHashMap<>();

        // Each entry in recordSubTableOrCollection.group becomes a SubmitDataFromQuery keyed "0",
        // "1" and so on. The stored "record" array is reset to empty. When that object exists, its
        // "group" array must exist too.
        JSONObject recordSub = content.getJSONObject("recordSubTableOrCollection");
        if(OkConvertUtils.isNotEmpty(recordSub)){
            JSONArray group = recordSub.getJSONArray("group");
            recordSub.put("record", new JSONArray());
            for(int i=0; i< group.size(); i++){
                JSONObject jsonObject = (JSONObject)group.get(i);
                submitDataMap.put(""+i, new SubmitDataFromQuery(i,jsonObject));
            }
        }
        //非查询配置内的，放这里
        final SubmitDataFromQuery caseNoCollectionData = new SubmitDataFromQuery(0,0,0,0);
        // key-行号
        JSONObject rows = content.getJSONObject("rows");
        // "rows" must be present. Row and column keys are parsed with Integer.parseInt only when
        // at least one group exists, so non-numeric keys fail only in that case.
        rows.forEach((rowKey, rowObj) -> {
                    if (null == rowObj) {
                        return;
                    }
                    if (rowObj instanceof JSONObject && ((JSONObject) rowObj).containsKey("cells")) {
                        ((JSONObject) rowObj).getJSONObject("cells").forEach((colKey, colObj) -> {
                            if (null == colObj) {
                                return;
                            }
                            JSONObject colJson = (JSONObject) colObj;
                            if (!colJson.containsKey("fillForm")) {
                                return;
                            }
                            JSONObject fillForm = colJson.getJSONObject("fillForm");
                            AtomicBoolean noInCollection = new AtomicBoolean(true);
                            // 填报配置包含此单元格，进行添加
                            submitDataMap.values().forEach(item -> {
                                if (item.containsCell(Integer.parseInt(rowKey), Integer.parseInt(colKey))) {
                                    item.formSettings.put(fillForm.getString("field"), fillForm);
                                    noInCollection.set(false);
                                }
                            });
                            if(noInCollection.get()){
                                caseNoCollectionData.formSettings.put(fillForm.getString("field"), fillForm);
                            }
                        });
                    }
                }
        );
        // Entries keep insertion order: groups by index, then the "-1" holder last.
        submitDataMap.put("-1", caseNoCollectionData);
        return submitDataMap;
    }

    @Data
    public static class SubmitDataFromQuery {
        /**
         * Position of the group in the configured group array. Instances built from four bounds
         * keep 0.
         */
        int ix;
        // 填报控件坐标描述,报告设计上的行列
        int[][] group = new int[2][2];
        Map<String, JSONObject> formSettings = new HashMap<>();

        public SubmitDataFromQuery(int ix, JSONObject groupJsonObj) {
            setGroup(groupJsonObj);
            this.ix = ix;
        }

        public SubmitDataFromQuery(int sri, int sci, int eri, int eci) {
            this.setRange(sri, sci, eri, eci);
        }

        /**
         * Missing sri, sci, eri or eci keys read as 0 through getIntValue.
         */
        public void setGroup(JSONObject group) {
            setRange(group.getIntValue("sri"), group.getIntValue("sci"), group.getIntValue("eri"), group.getIntValue("eci"));
        }

        public void setRange(int sri, int sci, int eri, int eci) {
            this.group[0][0] = sri;
            this.group[0][1] = sci;
            this.group[1][0] = eri;
            this.group[1][1] = eci;
        }

        /**
         * For example, rows 2..4 and columns 1..3 contain (4,3) but not (5,1).
         */
        public boolean containsCell(int row, int col) {
            return row >= this.group[0][0] && row <= this.group[1][0]
                    && col >= this.group[0][1] && col <= this.group[1][1];
        }

        /**
         * Moves both row bounds by v and leaves the columns unchanged. For example, rows 2..4
         * shifted by 3 become 5..7.
         */
        public void shiftRows(int v) {
            this.group[0][0] += v;
            this.group[1][0] += v;
        }

        /**
         * Compares group with deepEquals, because plain array equality would compare references
         * and not contents.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof SubmitDataFromQuery)) return false;
            final SubmitDataFromQuery other = (SubmitDataFromQuery) o;
            if (!other.canEqual((Object) this)) return false;
            if (this.getIx() != other.getIx()) return false;
            if (!Arrays.deepEquals(this.getGroup(), other.getGroup())) return false;
            final Object this$formSettings = this.getFormSettings();
            final Object other$formSettings = other.getFormSettings();
            if (this$formSettings == null ? other$formSettings != null : !this$formSettings.equals(other$formSettings))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof SubmitDataFromQuery;
        }

        @Override
        public int hashCode() {
            // Uses deepHashCode on group so that hashing matches the content-based equals.
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getIx();
            result = result * PRIME + Arrays.deepHashCode(this.getGroup());
            final Object $formSettings = this.getFormSettings();
            result = result * PRIME + ($formSettings == null ? 43 : $formSettings.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "JimuFormUtils.SubmitDataFromQuery(ix=" + this.getIx() + ", group=" + Arrays.deepToString(this.getGroup()) + ", formSettings=" + this.getFormSettings() + ")";
        }

    }

    /**
     * Returns a named-parameter SQL expression ":field" for the dbField, wrapped in a conversion
     * for date controls on Oracle and Postgres. Returns null when the value is empty. For date
     * pickers it also replaces the paramMap entry with formatted text. For example, field "d" with
     * DatePicker-date on Oracle gives "to_date(:d,'yyyy-MM-dd')".
     */
    public static String buildParamExpression(String dbType, Map<String, String> dbParam, Map<String, Object> paramMap) {
        String field = dbParam.get("dbField");
        String componentFlag = dbParam.get("componentFlag");
        Object paramValue = paramMap.get(field);
        if (OkConvertUtils.isEmpty(paramValue)) {
            return null;
        } else {
            // 控件为日期格式转换特殊处理
            if ("DatePicker-date".equals(componentFlag)) {
                // A non-Date value is bound by its toString text as it is, with no reformatting.
                String val = "";
                if (paramValue instanceof Date) {
                    val = DateUtils.formatDate((Date) paramValue, "yyyy-MM-dd");
                } else {
                    val = paramValue.toString();
                }
                paramMap.put(field, val);

                if (DbTypeUtil.isOracle(dbType)) {
                    return "to_date(:" + field + ",'yyyy-MM-dd')";
                } else if (DbTypeUtil.isPostgres(dbType)) {
                    return "CAST(:" + field + " as DATE)";
                }
                return ":" + field;
            } else if ("DatePicker-time".equals(componentFlag)) {
                // Same handling as the date case, but with a full date-time pattern and TIMESTAMP
                // on Postgres.
                String val = "";
                if (paramValue instanceof Date) {
                    val = DateUtils.formatDate((Date) paramValue, "yyyy-MM-dd HH:mm:ss");
                } else {
                    val = paramValue.toString();
                }
                paramMap.put(field, val);

                if (DbTypeUtil.isOracle(dbType)) {
                    return "to_date(:" + field + ",'yyyy-MM-dd HH24:mi:ss')";
                } else if (DbTypeUtil.isPostgres(dbType)) {
                    return "CAST(:" + field + " as TIMESTAMP)";
                }
                return ":" + field;
            } else {
                // For other controls, only a Date value on Oracle is formatted and wrapped.
                // Everything else binds as the raw map value.
                if (paramValue instanceof Date && DbTypeUtil.isOracle(dbType)) {
                    paramMap.put(field, DateUtils.formatDate((Date) paramValue, "yyyy-MM-dd HH:mm:ss"));
                    return "to_date(:" + field + ",'YYYY-MM-DD HH24:MI:SS')";
                }
                return ":" + field;

            }
        }
    }

    /**
     * <p>
     *     获取查询表单配置的ids
     * </p>
     */
    public static List<String> getQueryFormIds(JimuReport jmReport) {
        // Every early exit returns this empty list, never null.
        List<String> setIds = new ArrayList<>();
        JSONObject contentObj = jmReport.getJsonStrJson();
        if (!contentObj.containsKey("queryFormSetting")) {
            return setIds;
        }
        JSONObject queryFormSetting = contentObj.getJSONObject("queryFormSetting");
        boolean useQueryForm = queryFormSetting.getBooleanValue("useQueryForm");
        if (!useQueryForm) {
            return setIds;
        }
        String dbKey = queryFormSetting.getString("dbKey");
        String idField = queryFormSetting.getString("idField");
        if (OkConvertUtils.isEmpty(dbKey) || OkConvertUtils.isEmpty(idField)) {
            return setIds;
        }

        //SQL查询后的记录数据
        Map<String, Object> dataList = jmReport.getDataList();
        // The dataset under dbKey must be a ReportDbInfo. Any other type, or a missing key, yields
        // no ids.
        if (!dataList.containsKey(dbKey) || !(dataList.get(dbKey) instanceof ReportDbInfo)) {
            return setIds;
        }
        ReportDbInfo queryFormInfo = (ReportDbInfo) dataList.get(dbKey);
        List<Map<String, Object>> info = queryFormInfo.getList();
        if (OkConvertUtils.isEmpty(info)) {
            return setIds;
        }

        // Ids follow row order. A row without idField contributes the text "null" through string
        // concatenation.
        setIds = info.stream().map(x -> x.get(idField) + "").collect(Collectors.toList());
        if(OkConvertUtils.isNotEmpty(setIds)){
            // The first id is stored as idValue on the query form setting inside the report
            // content.
            queryFormSetting.put("idValue",setIds.get(0));
            contentObj.put("queryFormSetting",queryFormSetting);
        }
        return setIds;
    }

}
