/*
 * Asks a chat model to turn a free-text business request into a compact form definition, and
 * returns it with a form code that no saved form uses yet. genSchema4Modules checks the prompt and
 * gets a bracketed array string from generateSchemaJson. It parses that string and requires three
 * or four items, filling in a default column count when needed. It then converts the first item to
 * snake case and passes it to uniqueDesformCode, which queries the form table until it finds a
 * free code.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.ai.IAiChatClient;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.service.IDesignFormAiService;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service("designFormAiServiceImpl")
public class DesignFormAiServiceImpl implements IDesignFormAiService {

    /**
     * Resolved lazily on each call, so the service can start without a chat client bean;
     * generateSchemaJson turns a missing client into a business tip.
     */
    @Autowired
    ObjectProvider<IAiChatClient> aiChatClientProvider;

    @Autowired
    DesignFormMapper designFormMapper;

    @Override
    public Result<?> genSchema4Modules(String prompt) {
        if (StringUtils.isEmpty(prompt)) {
            return Result.error("请输入提示内容");
        }

        // 创建异常
        JeecgBootBizTipException aiException = new JeecgBootBizTipException("Ai开小差了，请稍后再试");

        // 调用AI 获取返回数据
        String schemaStr = generateSchemaJson(prompt);

        // 转成Json 并验证
        JSONArray schemaLite;
        try {
            schemaLite = JSONArray.parseArray(schemaStr);
        } catch (JSONException e) {
            throw aiException;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw aiException;
        }
        // The expected shape is code, name, column count and field array; a null parse result or
        // any other size gives the same generic tip.
        if (null == schemaLite || (schemaLite.size() != 3 && schemaLite.size() != 4)) {
            throw aiException;
        }

        // 只有3项时在下标2补布局列数1，统一按4项处理
        if (schemaLite.size() == 3) {
            // Inserting at index 2 shifts the field array to index 3, so ["student","学生表",[...]]
            // becomes ["student","学生表",1,[...]].
            schemaLite.add(2, 1);
        }

        String desformcode = schemaLite.getString(0);
        desformcode = DesformWidgetUtil.toSnakeCase(desformcode);
        // Passing null as the count makes the first lookup test the converted code unchanged.
        desformcode = uniqueDesformCode(desformcode, null);

        // 构建返回结果
        JSONObject res = new JSONObject();
        res.put("desformCode", desformcode);
        res.put("schemaLite", schemaLite);
        return Result.OK("ok", res);
    }

    // 丢给ai，让Ai返回SchemaJson
    private String generateSchemaJson(String prompt) {
        // A sample of the expected array, sent inside the system message as the format reference.
        String demoJson = "[\"student\",\"学生表\",1,[[\"name\",\"姓名\",\"input\",\"\",1],[\"gender\",\"性别\",\"select\",\"\",0,[\"男\",\"女\"]]]]";
        String sysMsgContent = "请根据我的业务需求帮我生成一个业务表单，表单参考JSON如下："+demoJson+"\n"+
                "在该JSON数组中，下标0为表单的英文code，下标1为中文名称，下标2为布局列数（最低1 最高4），下标3为字段数组。其中，字段数组的下标0为字段的英文code，下标1为中文名称，下标2为字段类型，下标3为默认值（无默认值可为空），下标4为是否必填（1=是 0=否），下标5为扩展选项：当字段类型为radio、checkbox、select时为选项options数组；其他情况下可留空。\n" +
                "可选的字段如下：input、textarea、password、money（金额）、number（其他数字）、phone、email、map、location（位置定位）、color（颜色选择）、rate（评分）、slider、radio（单选）、checkbox、select（下拉）、date-time（日期和时间）、date（仅日期）、time（仅时间）、date-year（选择年）、date-month（选择年月）、editor（富文本）、markdown、depart（部门选择）、user（用户选择）、file（文件上传）、image（图片上传）、pca（省市区联动）、switch（开关）\n" +
                "特别注意：1.表单英文code和字段英文code应使用下划线命名法(UnderScoreCase)2.如果没有指定布局列数，列数由你自己决定，否则按照指定的生成3.不要生成当前表的主键字段或ID字段4.首个字段必须为input组件5.不需要太多的必填字段";

        // 联系AI
        IAiChatClient aiChatClient = aiChatClientProvider.getIfAvailable();
        if (null == aiChatClient){
            throw new JeecgBootBizTipException("AI功能未启用，如需使用请引入jeecg-boot-starter-ai依赖");
        }
        String gptResp = aiChatClient.multiCompletions("请严格按照参考json数组的格式输出，不要有其他任何描述，应以[开头，以]结尾", new String[]{sysMsgContent, "\n\n我的需求如下：\n> " + prompt + "\n"});
        if (StringUtils.isEmpty(gptResp)) {
            throw new JeecgBootBizTipException("如果您想使用AI助手，请先设置相应配置!");
        }
        // 有的模型返回的数据带思考过程，形如
        // <think>blabla</think>
        // [blabla]
        // 只取</think>之后的部分
        if (gptResp.contains("</think>")) {
            // Only the text after the last closing think tag is kept.
            String[] thinkSplit = gptResp.split("</think>");
            gptResp = thinkSplit[thinkSplit.length - 1];
        }

        log.debug("Ai返回结果：" + gptResp);
        // 截取文本中数组的部分，DOTALL 允许跨行匹配
        Pattern pattern = Pattern.compile("\\[.*]", Pattern.DOTALL);
        // The match is greedy from the first opening bracket to the last closing one, so
        // surrounding prose is dropped and nested arrays stay whole; with no match the empty
        // string is returned.
        Matcher matcher = pattern.matcher(gptResp);
        String returnData = "";
        if (matcher.find()) {
            returnData = matcher.group(0);
        }
        return returnData;
    }

    // 递归生成不重复的表单编码
    private String uniqueDesformCode(String desformCode, Integer count) {
        String originDesformCode = desformCode;
        // With count k the candidate is the base code plus "_" and k+1; the recursive call passes
        // the unsuffixed base, so "student" is tried first, then "student_1", "student_2" and so
        // on.
        if (null != count && count >= 0) {
            count++;
            desformCode = desformCode + "_" + count;
        } else {
            count = 0;
        }

        // An empty base code falls back to "ai_table_" plus the current millisecond time, with no
        // database check.
        if (null == desformCode || desformCode.isEmpty()) {
            return "ai_table_" + System.currentTimeMillis();
        } else {
            // 判断是否有相同名字的代码
            if (designFormMapper.exists(Wrappers.lambdaQuery(DesignForm.class).eq(DesignForm::getDesformCode, desformCode))){
                // Recursion continues with the count just used; each taken code costs one exists
                // query and one stack frame.
                return uniqueDesformCode(originDesformCode, count);
            }
        }
        return desformCode;
    }

}
