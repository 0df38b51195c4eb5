/*
 * Fills a report cell whose text is an http or https URL with the body fetched from that URL, for
 * cells whose config sets dynamicDataType to "api". Placeholders of the form
 * name=${dataset.column} are expanded first from the report's dataset results. The caller's token
 * is then turned into user info, which ReportApiUtil.replaceApi uses with the configured API base
 * path. After evaluation, leftover ${...} text is dropped, the URL is requested with the token,
 * and the response replaces the cell's text; render returns null and works only through the cell.
 */
package org.jeecg.modules.jmreport.desreport.render.dynamictable.impl;

import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderStrategy;
import org.jeecg.modules.jmreport.desreport.util.ReportApiUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("apiDataRender")
public class ApiDataRender implements RenderStrategy {

    private static final Logger logger = LoggerFactory.getLogger(ApiDataRender.class);

    private static final Pattern apiPattern = Pattern.compile("api\\((.*?)\\)");

    /**
     * Group 1 is the query parameter name, group 3 the dataset name and group 4 the column, so
     * "id=${ds.code}" yields id, ds and code.
     */
    private static final Pattern paramPattern = Pattern.compile("(\\w+)=\\$\\{((\\w+)\\.(\\w+)?)}");

    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Override
    public boolean isSupport(JSONObject config, String formula) {
        // A missing dynamicDataType key short-circuits before getString, so configs without it are
        // simply not supported.
        return null != formula && config.containsKey("dynamicDataType") &&
                config.getString("dynamicDataType").equals("api");
    }

    @Override
    public void convert(RenderInfo info, JSONObject config, String formula) {
    }

    @Override
    public Map render(RenderInfo info, JSONObject rowMap, Integer index, JSONObject colMap, JSONObject cell, String currentVal,
                        String formula, Map cacheReplacement) {
        String text = cell.getString("text");
        // Only text that looks like an http or https URL is fetched; any other cell is left
        // unchanged.
        if (!OkConvertUtils.isEmpty(text) && text.trim().matches("(http|https)://[\\w\\S.-:?=${}&]+")) {
            String api = text;
            // api可能配置holder，如果配置了就得先遍历所有的查询计算
            if (api.contains("${")) {
                Map dataList = info.getReport().getDataList();
                Matcher paramMatcher = paramPattern.matcher(api);
                while (paramMatcher.find()) {
                    if (paramMatcher.groupCount() < 4) {
                        continue;
                    }
                    String apiParam = paramMatcher.group(1);
                    String sqlParam = paramMatcher.group(3);
                    String col = paramMatcher.group(4);
                    // Only names bound to a ReportDbInfo are expanded; other placeholders stay in
                    // place and are stripped later.
                    if (dataList.containsKey(sqlParam) && dataList.get(sqlParam) instanceof ReportDbInfo) {
                        ReportDbInfo data = (ReportDbInfo) dataList.get(sqlParam);
                        // Each row with a non-empty value adds one "param=value" pair, so rows
                        // with code A and B turn "id=${ds.code}" into "id=A&id=B"; with no such
                        // rows the placeholder becomes an empty string. quoteReplacement keeps any
                        // $ or \ in the values literal.
                        api = paramMatcher.replaceFirst(Matcher.quoteReplacement(data.getList().stream().filter(Objects::nonNull)
                                .filter(map -> map.containsKey(col) && OkConvertUtils.isNotEmpty(map.get(col)))
                                .map(map -> apiParam + "=" + map.get(col))
                                .collect(Collectors.joining("&"))));
                        // replaceFirst returns a new string, so the matcher is rebuilt to scan the
                        // updated URL from its start.
                        paramMatcher = paramPattern.matcher(api);
                    }
                }
            }
            HttpServletRequest httpServletRequest = JimuSpringContextUtils.getHttpServletRequest();
            // The token query parameter takes precedence, and the header is read only when the
            // parameter is empty.
            String token = httpServletRequest.getParameter("token");
            if (OkConvertUtils.isEmpty(token)) {
                token = httpServletRequest.getHeader("token");
            }
            // Without a token, no user lookup is made and replaceApi gets an empty map.
            Map userInfo = new HashMap<>(5);
            if (OkConvertUtils.isNotEmpty(token)) {
                userInfo = jimuTokenClient.getUserInfo(token);
            }
            logger.debug("报表API ApiDataRender.render(渲染数据)");
            logger.debug("报表API ApiDataRender.render(渲染数据)原始api = " + api);
            String finalApi = ReportApiUtil.replaceApi(api, userInfo, jmBaseConfig.getApiBasePath());
            finalApi = ReportApiUtil.toEvalResult(finalApi);
            // Strips every ${...} that the earlier steps did not resolve, so none reaches the
            // request.
            finalApi = finalApi.replaceAll("\\$\\{.*?\\}", "");
            logger.debug("报表API ApiDataRender.render(渲染数据)替换参数后的api = " + finalApi);
            String data = ReportApiUtil.requestApiData(finalApi, token);
            if (OkConvertUtils.isNotEmpty(data)) {
                logger.debug("报表API ApiDataRender.render(渲染数据)返回数量 = " + data.length());
            } else {
                logger.debug("报表API ApiDataRender.render返回数据为空");
            }
            // The response is stored even when it is empty, and it overwrites the URL text.
            cell.put("text", data);
            return null;
        }
        return null;
    }
}
