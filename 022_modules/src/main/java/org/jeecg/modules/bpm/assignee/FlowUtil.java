/*
 * Builds task form URLs from templates, formats millisecond durations as day/hour/minute/second
 * text, finds the node right after a process definition's start event, and cuts a string before a
 * delimiter. buildFormUrl calls extractVariableNames to decide whether the URL is a template. If
 * it is, resolveExpression substitutes ${name} placeholders from the process variables; otherwise
 * online form paths get the data ID appended. Then replaceSystemKeys fills #{key} tokens from the
 * logged-in user's system data. isStartTask depends on findStartElement, which reads the BPMN
 * model through the Flowable RepositoryService. All methods are static and keep no state.
 */
package org.jeecg.modules.bpm.assignee;

import com.alibaba.fastjson.JSONArray;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.engine.RepositoryService;
import org.flowable.task.service.delegate.DelegateTask;
import org.jeecg.common.constant.DataBaseConstant;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;

/**
 * 流程工具类
 */

public class FlowUtil {
    /**
     * 构建form节点表单url
     *
     * @param variables 流程变量
     * @param formUrl  表单url，如果是内置表单，则值是固定值,例如: /modules/bpm/test/OALevelTest.vue
     *                 如果是需要查询UEL表达式,例如: /modules/bpm/test/${staffing_form_name}Test.vue
     *                 如果是Online表单form标签url, 则值是code ,例如: onlCgformHeadExampleOneList
     * @param dataId   Online表单data-id
     */
    public static String buildFormUrl(Map<String, Object> variables, String formUrl, String dataId) {
        // An empty or null template returns null before any parsing, so callers must handle a null
        // URL.
        if (oConvertUtils.isEmpty(formUrl)) {
            return null;
        }
        // If the URL has any ${...} placeholder, it is treated as a template and the data ID is
        // never appended, even for an online form path.
        Set<String> varParams = FlowUtil.extractVariableNames(formUrl);
        if (varParams != null && varParams.size() > 0) {
            // For example "/modules/bpm/test/${staffing_form_name}Test.vue" with
            // staffing_form_name = "OA" becomes "/modules/bpm/test/OATest.vue".
            formUrl = FlowUtil.resolveExpression(variables, formUrl);
        } else {
            //表单是online表单，url后拼接数据ID
            if (formUrl.indexOf("/online/df/") >= 0 || formUrl.indexOf("/online/dfview/") >= 0) {
                // This keeps exactly one slash before the ID: ".../online/df/abc/" plus "123" and
                // ".../online/df/abc" plus "123" both give ".../online/df/abc/123".
                if (formUrl.endsWith("/")){
                    formUrl = formUrl + dataId;
                }else{
                    formUrl = formUrl + "/" + dataId;
                }
            }
        }

        //替换 formurl中的系统变量
        formUrl = replaceSystemKeys(formUrl);

        return formUrl;
    }

    /**
     * 替换 url中 的系统变量
     *
     * @param url
     * @return
     */
    private static String replaceSystemKeys(String url) {
        // A value is fetched from JwtUtil only for keys whose "#{key}" token appears in the URL,
        // so a URL without tokens comes back unchanged.
        for (String key : DataBaseConstant.SYSTEM_KEYS) {
            if (url.contains("#{" + key + "}")) {
                Object val = JwtUtil.getUserSystemData(key, null);
                if (val != null) {
                    // 解决sys_org_code中特殊字符$导致的替换问题
                    url = url.replace("#{" + key + "}", Matcher.quoteReplacement(val.toString()));
                } else {
                    // A key with no user value is replaced by an empty string, so no "#{key}"
                    // token for a listed key is left in the result.
                    url = url.replace("#{" + key + "}", "");
                }
            }
        }
        return url;
    }


    /**
     * 表达式处理
     *
     * @param variables
     * @param exp
     * @return
     */
    public static String resolveExpression(Map<String, Object> variables, String exp) {
        // Any exception is printed and the expression is returned as substituted so far, so
        // callers never get an exception from this method.
        try {
            if (oConvertUtils.isEmpty(exp)) {
                return null;
            }
            //解析UEL变量
            Set<String> varParams = FlowUtil.extractVariableNames(exp);
            // Names come from a set, so each distinct placeholder is handled once; String.replace
            // then replaces every occurrence of it.
            for (String key : varParams) {
                String varName = key;
                //online关联记录映射字段的数据处理
                if(varName.startsWith("link_record_")){
                    // Linked-record fields read their "_dicttext" variable instead, e.g.
                    // link_record_dept reads link_record_dept_dicttext.
                    varName = varName+"_dicttext";
                }
                Object obj = variables.get(varName);
                //变量中如果映射有*_dictText字典翻译，则取字典翻译的值
                Object objDictText = variables.get((varName + "_dictText").toLowerCase());
                if (oConvertUtils.isNotEmpty(objDictText)) {
                    exp = exp.replace("${" + key + "}", objDictText.toString());
                    continue;
                }
                if (obj == null) {
                    // The uppercase name is the fallback, and after that an empty string, so
                    // unresolved placeholders disappear instead of staying as ${...}.
                    obj = variables.get(varName.toUpperCase());
                    if (obj == null) {
                        obj = "";
                    }
                } else if (obj instanceof Date) {
                    obj = DateUtils.formatDate((Date) obj);
                } else if (obj instanceof JSONArray) {
                    // 如果是集合类型，则将集合转换为字符串
                    JSONArray array = (JSONArray) obj;
                    // For example ["a","b"] gives "a,b", ["a"] gives "a" and [] gives "".
                    if (array.size() > 1) {
                        obj = StringUtils.join(array.toArray(), ",");
                    } else if (array.size() == 1) {
                        obj = array.get(0);
                    } else {
                        obj = "";
                    }
                } else if (obj instanceof Object[]) {
                    // 如果是数组类型，则将数组转换为字符串
                    Object[] vals = (Object[]) obj;
                    // A one-element array gives that element; any other length is joined with
                    // commas, and an empty array gives "".
                    if (vals.length == 1) {
                        obj = vals[0];
                    } else {
                        obj = StringUtils.join(vals, ",");
                    }
                }
                exp = exp.replace("${" + key + "}", obj.toString());
            }
            return exp;
        } catch (Exception e) {
            e.printStackTrace();
            return exp;
        }
    }



    /**
     * Returns null for empty input. Only names made of word characters ([A-Za-z0-9_]) match, so
     * "${a.b}" or "${x(y)}" are not extracted.
     */
    public static Set<String> extractVariableNames(String exp) {
        if (oConvertUtils.isEmpty(exp)) {
            return null;
        }
        Set<String> varParams = new HashSet<>();
        String regex = "\\$\\{\\w+\\}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(exp);
        while (m.find()) {
            String placeholder = m.group();
            // This strips the braces, e.g. "${dept_id}" gives "dept_id".
            varParams.add(placeholder.substring(placeholder.indexOf("{") + 1, placeholder.indexOf("}")));
        }
        return varParams;
    }

    /**
     * 格式化耗时
     *
     * @param time 毫秒值
     * @return
     */
    public static String formatDuration(long time) {
        // Integer division by 1000 drops any leftover milliseconds, so 1999 ms counts as 1 second.
        StringBuilder result = new StringBuilder();
        // 计算秒值
        long interval = time / 1000;

        // 计算天、时、分
        long day = 60 * 60 * 24;
        long hour = 60 * 60;
        long minute = 60;

        int detailDay = 0, detailHour = 0, detailMinute = 0, detailSecond = 0;
        // Worked example: 90061000 ms is 90061 s; one day (86400) leaves 3661, one hour leaves 61,
        // one minute leaves 1, giving "1天1小时1分1秒".
        if (interval >= day) {
            detailDay = (int) (interval / day);
            interval -= detailDay * day;
        }
        if (interval >= hour) {
            detailHour = (int) (interval / hour);
            interval -= detailHour * hour;
        }
        if (interval >= minute) {
            detailMinute = (int) (interval / minute);
            interval -= detailMinute * minute;
        }
        if (interval > 0) {
            detailSecond = (int) interval;
        }

        result.setLength(0);
        if (detailDay > 0) {
            result.append(detailDay);
            result.append("天");
        }
        if (detailHour > 0) {
            result.append(detailHour);
            result.append("小时");
        }
        if (detailMinute > 0) {
            result.append(detailMinute);
            result.append("分");
        }
        // Zero days, hours or minutes are left out, but seconds are always written: 120000 ms
        // gives "2分0秒", and 0 or a negative input gives "0秒".
        if (detailSecond > 0) {
            result.append(detailSecond);
            result.append("秒");
        } else if (detailSecond == 0) {
            result.append(detailSecond);
            result.append("秒");
        }
        return result.toString();
    }

    /**
     * 获取开始事件之后的第一个节点
     *
     * @param processDefinitionId
     * @return
     */
    public static FlowElement findStartElement(String processDefinitionId) {
        // The bean is looked up and the model is loaded on every call. Only the first process in
        // the model is searched.
        RepositoryService repositoryService = SpringContextUtils.getBean(RepositoryService.class);
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
        Collection<FlowElement> flowElementList = bpmnModel.getProcesses().get(0).getFlowElements();

        for (FlowElement flowElement : flowElementList) {
            if (flowElement instanceof StartEvent) {
                // Only the first outgoing flow of the first StartEvent found is followed, and its
                // target element is returned whatever its type. Null means the process has no
                // start event.
                String id = ((StartEvent) flowElement).getOutgoingFlows().get(0).getTargetRef();
                return bpmnModel.getFlowElement(id);
            }
        }

        return null;
    }

    public static boolean isStartTask(DelegateTask delegateTask) {
        FlowElement firstElement = FlowUtil.findStartElement(delegateTask.getProcessDefinitionId());
        // True only when the task's definition key equals the id of the element right after the
        // start event.
        return firstElement != null && firstElement.getId().equals(delegateTask.getTaskDefinitionKey());
    }


    /**
     * 获取第一个字符串，找到指定字符，取下标前面的所有字符串
     * <p>
     * 如果找不到，则返回第一个字符串
     *
     * @param source    原始字符串
     * @param delimiter 分割字符串
     * @return
     */
    public static String substringBefore(String source, String delimiter) {
        // For example ("a_b_c", "_") gives "a". A missing delimiter returns source unchanged, and
        // an empty delimiter gives "" because indexOf returns 0.
        int index = source.indexOf(delimiter);
        if (index != -1) {
            return source.substring(0, index);
        } else {
            return source;
        }
    }


}
