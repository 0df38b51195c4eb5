/*
 * Turns a free-text prompt into a compact form schema by asking an AI chat service, then chooses a
 * form code not yet used. genSchema4Modules calls requestSchemaFromAi, which sends fixed
 * instructions with an example array plus the user's prompt. It cuts the reply down to the text
 * between the first '[' and the last ']'. The result is parsed and checked for shape. The code at
 * index 0 is then normalized and made unique by querying the DesignForm table through the mapper.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jeecg.chatgpt.dto.chat.MultiChatMessage;
import org.jeecg.chatgpt.service.AiChatService;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.service.IDesignFormAiService;
import org.jeecg.modules.online.desform.util.DesformWidgetUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service("designFormAiServiceImpl")
public class DesignFormAiGenerator implements IDesignFormAiService {
    @Autowired
    AiChatService aiChatService;
    @Autowired
    DesignFormMapper designFormMapper;


    /**
     * An empty prompt returns an error result. A parse failure or a wrongly sized array throws one
     * shared tip exception. Other parse exceptions are logged first.
     */
    @Override
    public Result<?> genSchema4Modules(String prompt) {
        if(StringUtils.isEmpty(prompt)){
            return Result.error("请输入提示内容");
        }
        JeecgBootBizTipException aiException = new JeecgBootBizTipException("Ai开小差了，请稍后再试");
        String schemaStr = requestSchemaFromAi(prompt);
        JSONArray schemaLite;
        try {
            schemaLite = JSONArray.parseArray(schemaStr);
        } catch (JSONException e) {
            throw aiException;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw aiException;
        }
        // Only an array of 3 or 4 elements is accepted; a 3-element one gets 1 inserted as the
        // layout column count, so callers always get four elements.
        if(schemaLite==null || !(schemaLite.size()==3 || schemaLite.size() == 4)){
            throw aiException;
        }
        if(schemaLite.size()==3){
            schemaLite.add(2, 1);
        }
        // Index 0 of the array is the form code. The schema itself is returned as parsed, plus the
        // optional inserted column count, while only the returned desformCode is normalized and
        // de-duplicated.
        String desformCode = schemaLite.getString(0);
        desformCode = DesformWidgetUtils.normalizeCode(desformCode);
        desformCode = makeUniqueDesformCode(desformCode, null);
        JSONObject res = new JSONObject();
        res.put("desformCode", desformCode);
        res.put("schemaLite", schemaLite);
        return Result.OK("ok", res);
    }

    /**
     * Sends three messages in order: a system rule demanding bare array output, a user message
     * describing the array layout and allowed field types, and the user's requirement. An empty
     * reply is reported as a missing AI configuration.
     */
    private String requestSchemaFromAi(String prompt) {
        String demoJson = "[\"student\",\"学生表\",1,[[\"name\",\"姓名\",\"input\",\"\",1],[\"gender\",\"性别\",\"select\",\"\",0,[\"男\",\"女\"]]]]";
        String sysMsgContent =
                        "请根据我的业务需求帮我生成一个业务表单，表单参考JSON如下："+demoJson+"\n"+
                        "在该JSON数组中，下标0为表单的英文code，下标1为中文名称，下标2为布局列数（最低1 最高4），下标3为字段数组。其中，字段数组的下标0为字段的英文code，下标1为中文名称，下标2为字段类型，下标3为默认值（无默认值可为空），下标4为是否必填（1=是 0=否），下标5为扩展选项：当字段类型为radio、checkbox、select时为选项options数组；其他情况下可留空。\n"+
                        "可选的字段如下：input、textarea、password、money（金额）、number（其他数字）、phone、email、map、location（位置定位）、color（颜色选择）、rate（评分）、slider、radio（单选）、checkbox、select（下拉）、date-time（日期和时间）、date（仅日期）、time（仅时间）、date-year（选择年）、date-month（选择年月）、editor（富文本）、markdown、depart（部门选择）、user（用户选择）、file（文件上传）、image（图片上传）、pca（省市区联动）、switch（开关）\n"+
                        "特别注意：1.表单英文code和字段英文code应使用下划线命名法(UnderScoreCase)2.如果没有指定布局列数，列数由你自己决定，否则按照指定的生成3.不要生成当前表的主键字段或ID字段4.首个字段必须为input组件5.不需要太多的必填字段";
        List<MultiChatMessage> messages = new LinkedList<>();
        messages.add(MultiChatMessage.builder().role(MultiChatMessage.Role.SYSTEM).content("请严格按照参考json数组的格式输出，不要有其他任何描述，应以[开头，以]结尾").build());
        messages.add(MultiChatMessage.builder().role(MultiChatMessage.Role.USER).content(sysMsgContent).build());
        messages.add(MultiChatMessage.builder().role(MultiChatMessage.Role.USER).content("\n\n我的需求如下：\n> "+ prompt+"\n").build());

        String gptResp = aiChatService.multiCompletions(messages);
        if(StringUtils.isEmpty(gptResp)){
            // 未配置文字助手
            throw new JeecgBootBizTipException("如果您想使用AI助手，请先设置相应配置!");
        }
        // 深度思考模型返回数据时有<think>标签，只取标签之后的内容
        if(gptResp.contains("</think>")){
            // Only the text after the last "</think>" marker is kept.
            String[] thinkSplit = gptResp.split("</think>");
            gptResp = thinkSplit[thinkSplit.length - 1];
        }

        log.debug("Ai返回结果："+gptResp);
        //正则表达式，找到json数组并返回
        Pattern pattern = Pattern.compile("\\[.*]", Pattern.DOTALL);
        // The DOTALL pattern is greedy and spans lines: "Here: [1,[2]] done" yields "[1,[2]]".
        // With no match the method returns "", and the caller then fails its parse or size check.
        Matcher matcher = pattern.matcher(gptResp);
        String returnData = "";
        // 只保留已[开头以]结尾的
        if (matcher.find()) {
            returnData = matcher.group(0);
        }
        return returnData;
    }

    /**
     * 创建一个唯一的desformCode
     * @param desformCode
     * @param count
     * @return
     */
    private String makeUniqueDesformCode(String desformCode, Integer count) {
        String originDesformCode = desformCode;
        if (null == count || count < 0) {
            count = 0;
        } else {
            // Adding a char to a String gives string concatenation, so this appends "_1", "_2" and
            // so on.
            desformCode += ('_' + (++count).toString());
        }
        if (null == desformCode || desformCode.isEmpty()){

            return "ai_table_" + System.currentTimeMillis();
        }

        LambdaQueryWrapper<DesignForm> queryWrapper = Wrappers.lambdaQuery(DesignForm.class);
        queryWrapper.eq(DesignForm::getDesformCode, desformCode);
        // exists() tests for any stored form with this exact code. A hit retries with the next
        // suffix.
        if (designFormMapper.exists(queryWrapper)) {
            return makeUniqueDesformCode(originDesformCode, count);
        } else {

            return desformCode;
        }
    }
}
