/*
 * Fills a report cell with the response of an HTTP API whose URL is the cell's own text.
 * supportsCell picks cells whose dynamicDataType is api. renderCell then turns each
 * name=${dataset.field} pair into values from the report's data sets, and fills system parameters
 * from the user info loaded with the request token. It removes any placeholders still left, calls
 * the URL and writes the raw response back into the cell text. prepareCell does nothing, so all
 * the work happens at render time.
 */
package org.jeecg.modules.jmreport.desreport.render.loop.cell;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderHandler;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: api渲染
 */
@Component(value = "apiDataRender")
public class ApiDataRender implements RenderHandler {
    private static final Logger log = LoggerFactory.getLogger(ApiDataRender.class);

    private static final Pattern apiPattern = Pattern.compile("api\\((.*?)\\)");
    /**
     * 参数匹配  user_name=${satifyfilter.userName}
     */
    private static final Pattern paramPattern = Pattern.compile("(\\w+)=\\$\\{((\\w+)\\.(\\w+)?)}");

    /**
     * Used only when the request carries a token, to load the user info that fills system
     * parameters in the URL.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    /**
     * Supplies the API base path that is passed to the parameter replacement.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 判断单元格动态数据类型是否为api
     */
    @Override
    public boolean supportsCell(JSONObject cell, String text) {
        // Only whether text is null is checked here; renderCell reads the URL from the cell's own
        // text.
        return null != text
                && cell.containsKey("dynamicDataType")
                && cell.getString("dynamicDataType").equals("api");
    }

    @Override
    public void prepareCell(RenderInfo renderInfo, JSONObject cell, String text) {
    }

    /**
     * 从API接口获取数据
     */
    @Override
    public Map renderCell(RenderInfo renderInfo,
                          JSONObject row,
                          Integer rowIndex,
                          JSONObject cells,
                          JSONObject cell,
                          String cellKey,
                          String text,
                          Map calcMap) {
        String apiUrl = cell.getString("text");
        if (OkConvertUtils.isEmpty(apiUrl) || !apiUrl.trim().matches("(http|https)://[\\w\\S.-:?=${}&]+")) {
            return null;
        }
        //判断有无参数绑定
        if (apiUrl.contains("${")) {
            Map<String, Object> dataMap = renderInfo.getReport().getDataList();
            Matcher m = paramPattern.matcher(apiUrl);
            while (m.find()) {
                //正则匹配不准确，直接跳过循环
                if (m.groupCount() < 4) {
                    continue;
                }
                // Groups follow paramPattern: for user_name=${satifyfilter.userName}, paramKey is
                // user_name, dataKey is satifyfilter and field is userName.
                String paramKey = m.group(1);
                String dataKey = m.group(3);
                String field = m.group(4);
                // A placeholder whose data set is missing or is not a ReportDbInfo stays in the
                // URL, and the later ${...} removal strips it.
                if (dataMap.containsKey(dataKey)) {
                    Object data = dataMap.get(dataKey);
                    if (data instanceof ReportDbInfo) {
                        ReportDbInfo dbData = (ReportDbInfo) data;
                        List<? extends Map<String, Object>> dataList = dbData.getList();
                        //过滤出字段有值的数据
                        @SuppressWarnings("unchecked")
                        String queryParams = (String) dataList.stream()
                                .filter(Objects::nonNull)
                                .filter(eachData ->
                                        eachData.containsKey(field) && OkConvertUtils.isNotEmpty(eachData.get(field)))
                                //将 Map 转换为字符串
                                .map(eachData -> paramKey + "=" + eachData.get(field))
                                //拼接所有参数
                                .collect(Collectors.joining("&"));
                        // replaceFirst replaces the first match in the whole URL, and a new
                        // matcher is built on the changed string, so the search starts again from
                        // its beginning.
                        apiUrl = m.replaceFirst(Matcher.quoteReplacement(queryParams));
                        m = paramPattern.matcher(apiUrl);
                    }
                }
            }
        }


        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        // The request parameter is read first; the header is used only when the parameter is
        // empty.
        String token = request.getParameter("token");
        if (OkConvertUtils.isEmpty(token)) {
            token = request.getHeader("token");
        }
        // Without a token, the system parameters stay an empty map.
        Map systemParam = new HashMap(5);
        if (OkConvertUtils.isNotEmpty(token)) {
            // 需要登录才获取
            systemParam = jimuTokenClient.getUserInfo(token);
        }

        //API 数据获取
        log.debug("报表API ApiDataRender.render(渲染数据)原始api = " + apiUrl);
        // System parameters and the base path are filled before processApiUrl, and the final regex
        // drops every ${...} still unresolved, so no placeholder text is sent.
        apiUrl = JmReportUtil.replaceApiParams(apiUrl, systemParam, jmBaseConfig.getApiBasePath());
        //api 请求简单数据处理
        apiUrl = JmReportUtil.processApiUrl(apiUrl);
        //移除{}里面的内容，即：${value}类似语句
        apiUrl = apiUrl.replaceAll("\\$\\{.*?\\}", "");
        log.debug("报表API ApiDataRender.render(渲染数据)替换参数后的api = " + apiUrl);
        String apiResult = null;
        try {
            // The token goes with the request. On any exception the error is logged and apiResult
            // stays null.
            apiResult = JmReportUtil.requestApi(apiUrl, token);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        if (OkConvertUtils.isNotEmpty(apiResult)) {
            log.debug("报表API ApiDataRender.render(渲染数据)返回数量 = " + apiResult.length());
        } else {
            log.debug("报表API ApiDataRender.render返回数据为空");
        }
        // The raw response, or null after a failure, replaces the URL in the cell. Every path
        // returns null, and calcMap is never touched.
        cell.put("text", apiResult);
        return null;
    }
}
