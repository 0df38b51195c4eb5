/*
 * Runs one configured SQL statement against a data source picked by code, as a flow node, and
 * writes its result to the flow context under the body field. process first checks that the ai-rag
 * sensitive-node setting enables sql, then reads the node's sql options, strips and
 * injection-checks the statement and gathers input values from earlier nodes. renderSql turns the
 * statement's placeholders into named parameters: quoted placeholders first, then bare ones. Bare
 * placeholders after table-position keywords are the exception and are inlined as text.
 * SqlExecutor runs the rendered statement, and the output param's declared type decides how rows
 * or the affected-row count are stored.
 */
package org.jeecg.modules.airag.flow.component.sql;

import com.alibaba.fastjson.JSONObject;
import com.yomahub.liteflow.annotation.LiteflowMethod;
import com.yomahub.liteflow.core.NodeComponent;
import com.yomahub.liteflow.enums.LiteFlowMethodEnum;
import com.yomahub.liteflow.enums.NodeTypeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.AiRagConfigBean;
import org.jeecg.modules.airag.flow.component.base.AbstractFlowNode;
import org.jeecg.modules.airag.flow.consts.FlowConsts;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;
import org.jeecg.modules.airag.flow.exception.FlowNodeException;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowNodeConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *  组件类(sql)
 *
 */
@Slf4j
@Component("sql")
public class SqlNode extends AbstractFlowNode {

    /**
     * Supplies the sensitive-node allow list; process reads it on every call, so a config change
     * applies to the next run.
     */
    @Autowired
    private AiRagConfigBean aiRagConfigBean;

    /**
     * Output field name: process writes the result here, and it is the name looked up among the
     * output params to find the declared type.
     */
    public static final String BODY_KEY = "body";
    /**
     * Matches a quoted placeholder with an optional N or E prefix and optional percent signs. For
     * example, '%{{kw}}%' gives group 1 "%", group 2 "kw" and group 3 "%". The prefix and quotes
     * are consumed, so the whole match becomes one bind parameter.
     */
    private static final Pattern QUOTED_PLACEHOLDER_PATTERN = Pattern.compile("(?i:[NE])?'(%?)\\{\\{(.*?)}}(%?)'");
    private static final String DISABLED_MESSAGE = "SQL 功能已禁用。若需启用，请在 yml 的 ai-rag.allow-sensitive-nodes 中加入 sql。";


    /**
     * 节点
     *
     * @param component
     */
    @LiteflowMethod(value = LiteFlowMethodEnum.PROCESS, nodeType = NodeTypeEnum.COMMON)
    public void process(NodeComponent component) {
        // When the setting is empty or does not contain "sql" in any case, the node stores a
        // message instead of failing the flow.
        log.info("节点开始-SQL");
        // 上下文
        JeecgFlowContext contextBean = getContext(component);
        //获取节点配置
        FlowNodeConfig flowNodeConfig = this.getNodeConfig(component);
        String openSafe = aiRagConfigBean.getAllowSensitiveNodes();
        // 受配置控制的sql功能：必须在yml文件中开启配置，否则不能执行
        if(oConvertUtils.isEmpty(openSafe) || !openSafe.toLowerCase().contains("sql")) {
            log.info(DISABLED_MESSAGE);
            // Downstream nodes read this message as the body, so they still get a value when the
            // feature is off.
            contextBean.setContextData(flowNodeConfig.getNodeId(), BODY_KEY, DISABLED_MESSAGE);
            return;
        }
        //获取输入参数
        List<FlowNodeConfig.NodeParam> inputParams = flowNodeConfig.getInputParams();
        //非法判断
        if (oConvertUtils.isObjectEmpty(flowNodeConfig.getOptions())) {
            // The options must be present before they are converted to JSON and read below.
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "节点配置错误");
        }
        // 节点配置
        JSONObject options = JSONObject.parseObject(JSONObject.toJSONString(flowNodeConfig.getOptions()));
        // sql参数
        SqlOptions sqlOptions = options.getJSONObject("sql").toJavaObject(SqlOptions.class);
        if (oConvertUtils.isEmpty(sqlOptions.getOutputSql()) || oConvertUtils.isEmpty(sqlOptions.getDataSourceCode())) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "缺少必要参数");
        }
        // Strips leading and trailing whitespace, including the non-breaking space U+00A0, which
        // String.trim would keep.
        String outputSql = sqlOptions.getOutputSql().replaceAll("^[\\s\\u00A0]+|[\\s\\u00A0]+$", "");
        //sql注入检测
        SqlInjectionUtil.checkSqlAnnotation(outputSql);

        // Input values are keyed by variable name, so template placeholders must use the names
        // given in the node's input params.
        Map<String, Object> inputs = this.collectInputs(inputParams, contextBean);
        Map<String, Object> paramsMap = new HashMap<>();
        // paramsMap starts empty and is filled during rendering, so each name it holds matches
        // exactly one :name in the returned SQL.
        String sql = renderSql(outputSql, inputs, paramsMap);
        log.info("[FLOW_SQL]执行SQL：{}，参数：{}", sql, paramsMap);
        try {
            SqlExecutor.SqlExecuteResult execute = SqlExecutor.executeWithDataSource(sql, sqlOptions.getDataSourceCode(), paramsMap);
            if (!execute.isSuccess()) {
                String error = execute.getError();
                throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "执行sql失败:" + error);
            } else {
                List<FlowNodeConfig.NodeParam> outputParams = flowNodeConfig.getOutputParams();
                // The output param named body fixes the result type; with no such param, or an
                // empty type, "string" is used.
                FlowNodeConfig.NodeParam bodyParam = outputParams.stream().filter(p -> BODY_KEY.equals(p.getField())).findFirst().orElse(null);
                String bodyType = (bodyParam != null && !oConvertUtils.isEmpty(bodyParam.getType())) ? bodyParam.getType() : "string";
                // A SELECT result can be stored as the row list or as its JSON text. Any other
                // statement can be stored as the row count or as a message.
                if (execute.getType().equals(SqlExecutor.SqlType.SELECT)) {
                    List<Map<String, Object>> data = execute.getData();
                    if ("object[]".equals(bodyType)) {
                        contextBean.setContextData(flowNodeConfig.getNodeId(), BODY_KEY, data);
                    } else if ("string".equals(bodyType)) {
                        contextBean.setContextData(flowNodeConfig.getNodeId(), BODY_KEY, JSONObject.toJSONString(data));
                    } else {
                        throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "SELECT语句的返回结果无法转换为 " + bodyType + " 类型");
                    }
                } else {
                    int affectedRows = execute.getAffectedRows();
                    if ("number".equals(bodyType)) {
                        contextBean.setContextData(flowNodeConfig.getNodeId(), BODY_KEY, affectedRows);
                    } else if ("string".equals(bodyType)) {
                        contextBean.setContextData(flowNodeConfig.getNodeId(), BODY_KEY, "受影响的行：" + affectedRows);
                    } else {
                        throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "非SELECT语句的返回结果无法转换为 " + bodyType + " 类型");
                    }
                }
            }
        } catch (Exception e) {
            // FlowNodeExceptions thrown inside the try are also caught here and wrapped again, so
            // their message gains the prefix a second time.
            log.error("[SQL]执行sql失败:" + e.getMessage(), e);
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "执行sql失败:" + e.getMessage());
        }
    }

    /**
     * 收集输入参数
     *
     * @param inputParams
     * @param contextBean
     * @return
     */
    private Map<String, Object> collectInputs(List<FlowNodeConfig.NodeParam> inputParams, JeecgFlowContext contextBean) {
        // A later input param with the same name overwrites an earlier one; a missing context
        // value is stored as null.
        Map<String, Object> inputs = new HashMap<>();
        for (FlowNodeConfig.NodeParam inputParam : inputParams) {
            Object inputData = contextBean.getContextData(inputParam.getNodeId(), inputParam.getField());
            // 将变量名称作为key，放入参数
            inputs.put(inputParam.getName(), inputData);
        }
        return inputs;
    }

    /**
     * 渲染SQL
     *
     * @param bodyStr
     * @param inputs
     * @param paramsMap
     * @return
     */
    static String renderSql(String bodyStr, Map<String, Object> inputs, Map<String, Object> paramsMap) {
        // Quoted placeholders are replaced first so that the bare-placeholder pass below does not
        // see them again.
        bodyStr = renderQuotedParams(bodyStr, inputs, paramsMap);
        Matcher matcher = FlowConsts.VAR_PLACEHOLDER_PATTERN.matcher(bodyStr);
        StringBuffer resMessage = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1).trim();
            Object val = oConvertUtils.isObjectNotEmpty(inputs) ? inputs.get(key) : null;
            // Keywords are checked against the text before the match in the quoted-rendered SQL,
            // not against the output built so far.
            String beforeMatch = bodyStr.substring(0, matcher.start());
            boolean isSqlStructure = endsWithSqlKeyword(beforeMatch);
            // After a structural keyword the value is inlined as text. For example, "from {{t}}"
            // with t = "'user' x" becomes "from user", after the table-name check. A null value
            // falls through and is bound as a parameter instead.
            if (isSqlStructure && val != null) {
                String structureValue = extractToken(val.toString());
                SqlInjectionUtil.getSqlInjectTableName(structureValue);
                matcher.appendReplacement(resMessage, Matcher.quoteReplacement(structureValue));
                continue;
            }

            Object sanitized = normalizeValue(val);
            // A list value expands into one parameter per element. For example, ids = "'a','b'"
            // gives ":ids_0,:ids_1" with values a and b. An empty list gives one null parameter,
            // so the IN clause still parses.
            if (sanitized instanceof List<?> list) {
                StringBuilder paramPlaceholders = new StringBuilder();
                if (list.isEmpty()) {
                    String paramName = uniqueParamName(key, inputs, paramsMap);
                    paramsMap.put(paramName, null);
                    paramPlaceholders.append(":").append(paramName);
                }
                for (int i = 0; i < list.size(); i++) {
                    String paramName = uniqueParamName(key, inputs, paramsMap);
                    paramsMap.put(paramName, list.get(i));

                    paramPlaceholders.append(":").append(paramName);
                    if (i < list.size() - 1) {
                        paramPlaceholders.append(",");
                    }
                }
                matcher.appendReplacement(resMessage, Matcher.quoteReplacement(paramPlaceholders.toString()));
            } else {
                // A scalar binds under the variable name itself, so repeated placeholders for one
                // variable share one parameter.
                matcher.appendReplacement(resMessage, Matcher.quoteReplacement(":" + key));
                paramsMap.put(key, sanitized);
            }
        }
        matcher.appendTail(resMessage);
        return resMessage.toString();
    }

    /**
     * 将带引号的占位符('{{var}}'、'%{{var}}%')替换为命名参数
     */
    private static String renderQuotedParams(String bodyStr, Map<String, Object> inputs, Map<String, Object> paramsMap) {
        Matcher matcher = QUOTED_PLACEHOLDER_PATTERN.matcher(bodyStr);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(2).trim();
            Object value = oConvertUtils.isObjectNotEmpty(inputs) ? inputs.get(key) : null;
            Object sanitized = normalizeValue(value);
            // The "__quoted_" prefix plus a numeric suffix keeps these names apart from the plain
            // ones. For example, "like '%{{kw}}%'" with kw = "abc" becomes "like :__quoted_kw_0",
            // bound to "%abc%".
            String paramName = uniqueParamName("__quoted_" + key, inputs, paramsMap);
            Object paramValue = sanitized;
            // Percent signs are joined to the value only when it is not null; a null value binds
            // as null without them.
            if (sanitized != null && (!matcher.group(1).isEmpty() || !matcher.group(3).isEmpty())) {
                paramValue = matcher.group(1) + sanitized.toString() + matcher.group(3);
            }
            paramsMap.put(paramName, paramValue);
            matcher.appendReplacement(result, Matcher.quoteReplacement(":" + paramName));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 生成不与输入参数及已有参数重名的参数名
     */
    private static String uniqueParamName(String key, Map<String, Object> inputs, Map<String, Object> paramsMap) {
        // Tries key_0, key_1 and so on until a name is free in both maps. For example, "id" with
        // id_0 already taken gives id_1.
        int paramIndex = 0;
        String paramName;
        do {
            paramName = key + "_" + (paramIndex++);
        } while ((inputs != null && inputs.containsKey(paramName)) || paramsMap.containsKey(paramName));
        return paramName;
    }

    /**
     * 取第一个空格前的内容并去掉包裹的引号
     */
    private static String extractToken(String value) {
        String trimmed = value.trim();
        // Keeps only the text before the first space. For example, "'orders' where 1=1" becomes
        // "orders" once the quotes are stripped below.
        if (trimmed.contains(" ")) {
            String[] parts = trimmed.split(" ", 2);
            trimmed = parts[0];
        }

        if (trimmed.startsWith("'") && trimmed.endsWith("'")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }

        if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * 判断占位符前是否为表名等SQL结构关键字
     */
    private static boolean endsWithSqlKeyword(String beforeMatch) {
        // Compares lowercase text with trailing whitespace removed, so "SELECT * FROM  " matches
        // "from".
        String lowerBefore = beforeMatch.toLowerCase().trim();
        lowerBefore = lowerBefore.replaceAll("\\s+$", "");

        // The variants without spaces match text such as "insertinto".
        String[] keywords = {
                "insert into", "insertinto", "from", "update", "delete from",
                "deletefrom", "join", "table", "into", "alter table", "altertable", "create table", "createtable",
                "drop table", "droptable"
        };

        for (String keyword : keywords) {
            if (lowerBefore.endsWith(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 规范化参数值：去引号，逗号分隔的引号值拆为列表
     */
    private static Object normalizeValue(Object val) {
        if (val == null) {
            return null;
        }
        if (val instanceof String) {
            String s = ((String) val).trim();
            // The literal string "null", in any case, binds as SQL NULL.
            if (s.equalsIgnoreCase("null")) {
                return null;
            }
            // Treats the string as a list of values when it starts with a quote and contains "',",
            // or contains "'," and ends with a quote or with "'," followed by digits. For example,
            // "'a',5" becomes [a, 5].
            if ((s.startsWith("'") && s.contains("',")) || (s.contains("',") && (s.endsWith("'") || s.matches(".*',\\d+$")))) {
                return splitQuotedList(s);
            }
            if (s.startsWith("'") && s.endsWith("'")) {
                return s.substring(1, s.length() - 1);
            }
            if (s.startsWith("\"") && s.endsWith("\"")) {
                return s.substring(1, s.length() - 1);
            }
            return s;
        }
        return val;
    }

    /**
     * Splits on commas outside single quotes, so "'a,b',3" gives [a,b, 3]. Quotes stay in each
     * token for parseScalar to strip, and empty tokens are skipped.
     */
    private static List<Object> splitQuotedList(String s) {
        List<Object> list = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inSingleQuote = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                inSingleQuote = !inSingleQuote;
                current.append(c);
                continue;
            }
            if (c == ',' && !inSingleQuote) {
                String value = current.toString().trim();
                if (!value.isEmpty()) {
                    list.add(parseScalar(value));
                }
                current = new StringBuilder();
            } else {
                current.append(c);
            }
        }
        String value = current.toString().trim();
        if (!value.isEmpty()) {
            list.add(parseScalar(value));
        }
        return list;
    }

    /**
     * Quoted tokens stay strings with the quotes removed. A token with a dot parses as Double
     * ("1.5"), otherwise as Long ("7"). Anything else, such as "abc" or "1.2.3", is returned
     * unchanged.
     */
    private static Object parseScalar(String value) {
        value = value.trim();
        if (value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1);
        }
        if (value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        try {
            if (value.contains(".")) {
                return Double.parseDouble(value);
            }
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Bound from the "sql" key of the node options; process reads only dataSourceCode and
     * outputSql, and both are required.
     */
    @Data
    public static class SqlOptions {
        /**
         * 数据源id
         */
        private String dataSourceId;
        /**
         * 数据源名称
         */
        private String dataSourceName;
        /**
         * 数据源code
         */
        private String dataSourceCode;
        /**
         * 输出sql
         */
        private String outputSql;
    }
}
