/*
 * Turns a cell whose dynamicDataType is "api" into the body of an HTTP GET response. The work
 * happens in collectGroups. The cell's http/https text is taken as a URL, and each
 * ${dataset.field} placeholder is replaced by query pairs built from the report's loaded dataset
 * rows. User values from the request token are then resolved, the query is encoded, and the
 * response is written back into the cell's "text". render is empty, and collectGroups always
 * returns null, so this handler adds no group data.
 */
package org.jeecg.modules.jmreport.desreport.render.cell;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * API数据渲染
 *
 */
@Slf4j
@Component("apiDataRender")
public class ApiDataRender implements RowRenderHandler {

    /**
     * 正则获取api后面()中的连接
     */
    private static final Pattern apiPattern = Pattern.compile("api\\((.*?)\\)");
    /**
     * 正则匹配连接参数 apitestId=${test.id}
     */
    private static final Pattern paramPattern = Pattern.compile("(\\w+)=\\$\\{((\\w+)\\.(\\w+)?)}");

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Override
    public boolean accepts(JSONObject cell, String text) {
        // Checks the passed text for null, while collectGroups later reads the cell's stored
        // "text" key instead.
        return null != text && cell.containsKey("dynamicDataType") && cell.getString("dynamicDataType").equals("api");
    }

    @Override
    public void render(RenderInfo renderInfo, JSONObject cell, String text) {

    }

    @Override
    @SuppressWarnings("unchecked")
    public Map collectGroups(RenderInfo renderInfo, JSONObject row, Integer rowIndex, JSONObject cells, JSONObject cell, String cellKey, String cellText, Map groupData) {
        // 取出原始text
        String text = cell.getString("text");

        // 仅处理http/https地址（地址中可带${}参数）
        if(OkConvertUtils.isEmpty(text) || !text.trim().matches("(http|https)://[\\w\\S.-:?=${}&]+")) {
            // Text that is not an http/https address leaves the cell unchanged, and no request is
            // made.
            return null;
        }
        
        // apiUrl
        String apiUrl = text;

        // 如果连接中存在${}，则进行参数替换
        if (apiUrl.contains("${")) {
            // 拿到数据集
            Map<String, Object> dataMap = renderInfo.getReport().getDataList();

            // In paramPattern, group 1 is the query key, group 3 the dataset code and group 4 the
            // field; "id=${test.id}" gives id, test and id.
            Matcher matcher = paramPattern.matcher(apiUrl);
            while (matcher.find()) {
                if (matcher.groupCount() < 4) {
                    continue;
                }
                String paramKey = matcher.group(1);
                String dataKey = matcher.group(3);
                String field = matcher.group(4);

                // 数据集中存在
                if (dataMap.containsKey(dataKey)) {
                    Object data = dataMap.get(dataKey);
                    if (data instanceof ReportDbInfo) {
                        ReportDbInfo dbData = (ReportDbInfo) data;
                        List<Map<String, Object>> dataList = dbData.getList();
                        // Each row with a non-empty field value yields key=value, and these are
                        // joined by '&'. Rows of test with id 1, null and 2 turn "id=${test.id}"
                        // into "id=1&id=2". If no row has a value, the placeholder becomes an
                        // empty string.
                        String queryParams = dataList.stream()
                                .filter(Objects::nonNull)
                                .filter(eachData -> eachData.containsKey(field) && OkConvertUtils.isNotEmpty(eachData.get(field)))
                                .map(eachData -> paramKey + "=" + eachData.get(field))
                                .collect(Collectors.joining("&"));
                        // 用数据集中该字段的所有非空值拼成参数进行替换
                        apiUrl = matcher.replaceFirst(Matcher.quoteReplacement(queryParams));
                        // replaceFirst returns a new string, so the matcher is rebuilt over it and
                        // scanning starts again from the beginning of the updated URL.
                        matcher = paramPattern.matcher(apiUrl);
                    }
                }
            }
        }

        // 获取请求token
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        // A token query parameter takes precedence over the token header.
        String token = request.getParameter("token");
        if(OkConvertUtils.isEmpty(token)){
            token = request.getHeader("token");
        }
        //获取用户参数
        Map systemParam = new HashMap<>(5);
        // Without a token, an empty map is passed to resolveApiUrl.
        if (OkConvertUtils.isNotEmpty(token)) {
            systemParam = jimuTokenClient.getUserInfo(token);
        }
        log.debug("报表API ApiDataRender.render(渲染数据)原始api = " + apiUrl);
        apiUrl = JmReportUtil.resolveApiUrl(apiUrl, systemParam, jmBaseConfig.getApiBasePath());
        apiUrl = JmReportUtil.encodeQueryString(apiUrl);
        // Any ${...} text still present at this point is removed before the request is sent.
        apiUrl = apiUrl.replaceAll("\\$\\{.*?\\}", "");
        log.debug("报表API ApiDataRender.render(渲染数据)替换参数后的api = " + apiUrl);

        // 请求的api结果
        String apiResult = null;
        try {
            // A failed request is logged and leaves apiResult null.
            apiResult = JmReportUtil.httpGetWithToken(apiUrl, token);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        if (OkConvertUtils.isNotEmpty(apiResult)) {
            log.debug("报表API ApiDataRender.render(渲染数据)返回数量 = " + apiResult.length());
        } else {
            log.debug("报表API ApiDataRender.render返回数据为空");
        }

        // The response replaces the URL in the cell's own text; on failure this stores null.
        cell.put("text", apiResult);
        return null;
    }
}
