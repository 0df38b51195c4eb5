/*
 * Fills a table cell from an HTTP API. supports() picks cells whose extend sets dynamicDataType to
 * "api". render() treats the cell text as a URL and replaces each name=${dataset.field} with
 * values from the report's datasets. It then fills user and base-path parameters, calls the URL
 * with the caller's token and writes the response body back as the cell text. preRender() does
 * nothing, and render() returns null on every path, so its only effect is the change to cellObj.
 */
package org.jeecg.modules.jmreport.desreport.render.table.cell;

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
import org.jeecg.modules.jmreport.desreport.render.handler.CellsRenderHandler;
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 报表单元格渲染处理器：API动态数据渲染处理
 *
 * 为上下文中指定单元格，执行 API动态数据渲染处理，并返回渲染后信息；
 *
 * 对应支持的单元格数据类型，"dynamicDataType": "api"；
 */
@Slf4j
@Component("apiDataRender")
public class ApiDataRenderer implements CellsRenderHandler {
    private static final Pattern API_PATTERN = Pattern.compile("api\\((.*?)\\)");
    /**
     * Matches name=${key.field}: group 1 is the query parameter name, group 3 the dataset key in
     * the report's data list, group 4 the row field; "ids=${orders.id}" gives ids, orders, id.
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("(\\w+)=\\$\\{((\\w+)\\.(\\w+)?)}");
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Override
    public boolean supports(JSONObject extend, String _ignore) {
        // A null context rejects the cell before extend is read.
        if (null == _ignore) {
            return false;
        }
        if (extend.containsKey("dynamicDataType")) {
            return extend.getString("dynamicDataType").equals("api");
        }
        return false;
    }

    @Override
    public void preRender(RenderInfo _ignore, JSONObject _ignore1, String _ignore2) {
        // do nothing;
    }

    @Override
    public Map render(RenderInfo info, JSONObject _ignore, Integer _ignore1, JSONObject _ignore2, JSONObject cellObj, String _ignore3, String _ignore4, Map _ignore5) {
        String text = cellObj.getString("text");
        // Only text that, once trimmed, looks like an http or https URL is fetched; any other text
        // leaves the cell unchanged.
        if (OkConvertUtils.isEmpty(text) || !text.trim().matches("(http|https)://[\\w\\S.-:?=${}&]+")) {
            return null;
        }
        // API中的变量替换；
        String api = text;
        if (api.contains("${")) {
            Map<String, Object> dataList = info.getReport().getDataList();
            Matcher matcher = PARAM_PATTERN.matcher(api);
            // Each resolved placeholder turns into one repeated parameter per row, and the matcher
            // is then rebuilt over the new string, because the old matcher still scans the text
            // before the replacement.
            while (matcher.find()) {
                if (matcher.groupCount() < 4) {
                    continue;
                }
                String paramName = matcher.group(1);
                String dataKey = matcher.group(3);
                String field = matcher.group(4);
                if (!dataList.containsKey(dataKey)) {
                    continue;
                }

                Object obj = dataList.get(dataKey);
                // A key that is missing, or that is not bound to a ReportDbInfo, leaves its
                // placeholder in the URL.
                if (!(obj instanceof ReportDbInfo)) {
                    continue;
                }
                ReportDbInfo dbInfo = (ReportDbInfo) obj;
                List<Map<String, Object>> dataRows = dbInfo.getList();
                // Rows that are null or have an empty field value are dropped; rows with id 1 and
                // 2 give "ids=1&ids=2", and no usable rows give an empty string.
                String replacement =
                        dataRows.stream()
                                .filter(Objects::nonNull)
                                .filter(m -> m.containsKey(field) && OkConvertUtils.isNotEmpty(m.get(field)))
                                .map(m -> paramName + "=" + m.get(field))
                                .collect(Collectors.joining("&"));
                // quoteReplacement keeps any $ or \ in row values literal.
                api = matcher.replaceFirst(Matcher.quoteReplacement(replacement));

                // 对于多个参数的更新：多次regex查询；
                matcher = PARAM_PATTERN.matcher(api);
            }
        }

        // The token comes from the query parameter first, then from the "token" header.
        HttpServletRequest httpServletRequest = JimuSpringContextUtils.getHttpServletRequest();
        String token = httpServletRequest.getParameter("token");
        // 如果token为空，则从请求头中获取；
        if (OkConvertUtils.isEmpty(token)) {
            token = httpServletRequest.getHeader("token");
        }
        // Without a token, user info stays an empty map, so no user values are filled in.
        Map<String, Object> userInfo = new HashMap<>(5);
        if (OkConvertUtils.isNotEmpty(token)){
            userInfo = jimuTokenClient.getUserInfo(token);
        }

        log.debug("报表API ApiDataRender.render(渲染数据)");

        // 单个API地址的渲染；
        log.debug("报表API ApiDataRender.render(渲染数据)原始api = " + api);
        // User values and the configured API base path are filled in before normalizing, and any
        // ${...} still left is then stripped out before the request.
        api = ApiUrlUtil.normalizeUrl(ApiUrlUtil.fillParams(api, userInfo, jmBaseConfig.getApiBasePath()));
        // 去除url中的多余变量名，执行http请求；
        String reqUrl = api.replaceAll("\\$\\{.*?\\}", "");
        log.debug("报表API ApiDataRender.render(渲染数据)替换参数后的api = " + reqUrl);
        String result = null;
        // A failed request is only logged, so result stays null and the cell text is set to null.
        try {
            result = ApiUrlUtil.requestApi(reqUrl, token);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        if (OkConvertUtils.isNotEmpty(result)) {
            log.debug("报表API ApiDataRender.render(渲染数据)返回数量 = " + result.length());
        } else {
            log.debug("报表API ApiDataRender.render返回数据为空");
        }

        // The raw response string becomes the cell text.
        cellObj.put("text", result);

        return null;
    }

}
