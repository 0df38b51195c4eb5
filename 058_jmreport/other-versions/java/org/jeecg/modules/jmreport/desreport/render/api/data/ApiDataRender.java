/*
 * Data render handler for report cells whose dynamicDataType is "api". At render time the cell
 * text, an http or https URL template, is expanded and requested, and the raw response replaces
 * the cell text. Expansion runs in a fixed order: query parameters from already-loaded database
 * datasets, then user info parameters from the token client, then time placeholders, and finally
 * any remaining ${...} is stripped. The token is taken from the current request's parameter or
 * header and forwarded with the request. render returns null in every case; its result reaches the
 * report only through the mutated cell.
 */
package org.jeecg.modules.jmreport.desreport.render.api.data;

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
import org.jeecg.modules.jmreport.desreport.render.handler.DataRenderHandler;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component("apiDataRender")
public  class ApiDataRender implements DataRenderHandler {

    /**
     * API 完整表达式匹配规则
     */
    private static final Pattern apiPattern = Pattern.compile("api\\((.*?)\\)");

    /**
     * API 参数表达式匹配规则
     * qq=${uuuuu.ids}&t=${fff.tt}
     * (\w+)=\$\{((\w+)\.(\w+)?)} 通过正则表达式，获取await=hello.name中的await, name
     */
    private static final Pattern paramPattern = Pattern.compile("(\\w+)=\\$\\{((\\w+)\\.(\\w+)?)}");

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Override
    public boolean isApiCell(JSONObject cell, String text) {
        // dynamicDataType: "api"
        if (null != text && cell.containsKey("dynamicDataType")) {
            String type = cell.getString("dynamicDataType");
            if (type.equals("api")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Intentionally empty; all work happens in render.
     */
    @Override
    public void onCellRender(RenderInfo renderInfo, JSONObject cell, String text) {
        // API 单元格在 render 中处理
    }

    /**
     * render时候是否请求http
     */
    @Override
    public Map render(RenderInfo renderInfo, JSONObject row, Integer rowIndex, JSONObject cells, JSONObject cell, String cellKey, String cellText, Map groupData) {
        String text = cell.getString("text");//原始 api 模板
        // Only text that is an http or https URL after trimming proceeds; otherwise the cell is
        // left unchanged.
        if (OkConvertUtils.isEmpty(text) || !text.trim().matches("(http|https)://[\\w\\S.-:?=${}&]+")) {
            return null;
        }

        String apiUrl = text;
        //获取DataSource
        //获取其他参数
        if (apiUrl.contains("${")) {
            Map dataMap = renderInfo.getReport().getDataList();
            Matcher matcher = paramPattern.matcher(apiUrl);
            //qq=${uuuuu.ids}&t=${table.col}
            while (matcher.find()) {
                if (matcher.groupCount() < 4) {
                    continue;
                }
                String paramKey = matcher.group(1); // key
                String dataKey = matcher.group(3); //$ {ddata.name} dataKey=ddata
                String field = matcher.group(4); //$ {ddata.name} field=name
                // Unknown dataset keys leave the placeholder in place for the final strip.
                if (!dataMap.containsKey(dataKey)) {
                    continue;
                }
                Object data = dataMap.get(dataKey);
                // Only ReportDbInfo datasets are expanded; other data types keep the placeholder
                // until it is stripped.
                if (data instanceof ReportDbInfo) {
                    ReportDbInfo dbData = (ReportDbInfo) data;
                    List dataList = dbData.getList();
                    // Example: rows [{id:1},{id:null},{id:3}] with "qq=${ds.id}" give "qq=1&qq=3".
                    // Rows without a non-empty value are skipped, and if none remain the whole
                    // "qq=${ds.id}" match is replaced by "".
                    String queryParams = (String) dataList.stream().filter(Objects::nonNull).filter(eachData -> {
                        return ((Map) eachData).containsKey(field) && OkConvertUtils.isNotEmpty(((Map) eachData).get(field));
                    }).map(eachData -> {
                        return paramKey + "=" + ((Map) eachData).get(field);
                    }).collect(Collectors.joining("&"));
                    //匹配替换
                    apiUrl = matcher.replaceFirst(Matcher.quoteReplacement(queryParams));
                    //变更到下次
                    matcher = paramPattern.matcher(apiUrl);
                }
            }
        }

        //替换 ${token}
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        //request token
        String token = request.getParameter("token");
        // The request parameter takes precedence over the header.
        if (OkConvertUtils.isEmpty(token)) {
            token = request.getHeader("token");
        }
        //发送  system_param 用户信息参数
        Map systemParam = new HashMap<>(5);
        // Without a token, systemParam stays an empty map and no user info is looked up.
        if (OkConvertUtils.isNotEmpty(token)) {
            systemParam = jimuTokenClient.getUserInfo(token);
        }

        log.debug("报表API ApiDataRender.render(渲染数据)原始api = " + apiUrl);

        //加上动态参数
        apiUrl = JmReportUtil.replaceApiParams(apiUrl, systemParam, this.jmBaseConfig.getApiBasePath());
        //替换时间参数占位符
        apiUrl = JmReportUtil.replaceTimeParams(apiUrl);
        // 处理表达式
        apiUrl = apiUrl.replaceAll("\\$\\{.*?\\}", "");
        log.debug("报表API ApiDataRender.render(渲染数据)替换参数后的api = " + apiUrl);
        String apiResult = null;
        try {
            // A failed request is logged and leaves apiResult null, which is then written into the
            // cell.
            apiResult = JmReportUtil.requestApi(apiUrl, token);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        if (OkConvertUtils.isNotEmpty(apiResult)) {
            log.debug("报表API ApiDataRender.render(渲染数据)返回数量 = " + apiResult.length());
        } else {
            log.debug("报表API ApiDataRender.render返回数据为空");
        }

        // The raw response string replaces the template in the cell text.
        cell.put("text", apiResult);
        return null;
    }

}
