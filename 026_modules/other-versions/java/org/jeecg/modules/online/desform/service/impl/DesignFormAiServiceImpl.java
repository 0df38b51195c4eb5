/*
 * Turns a free-text business description into a compact form schema through an AI chat service and
 * picks a form code that is not yet stored. genSchema4Modules gets the reply from
 * requestSchemaJson, parses it as a JSON array, normalises it to four slots and derives the code
 * from slot 0. uniqueDesformCode then queries DesignFormMapper and appends a growing numeric
 * suffix until it finds a free code.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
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
import org.jeecg.modules.online.desform.util.DesignFormUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 功能：低代码设计器AI服务实现类
 */
@Slf4j
@Service("designFormAiServiceImpl")
public class DesignFormAiServiceImpl implements IDesignFormAiService {
	@Autowired
	AiChatService aiChatService;
	@Autowired
	DesignFormMapper designFormMapper;

	@Override
	public Result<?> genSchema4Modules(String description) {
		// An empty description yields an error Result instead of an exception.
		if (StringUtils.isEmpty(description)) {
			return Result.error("请输入提示内容");
		}
		// One exception instance serves every failure below: a parse error, an unexpected
		// exception, or a reply of the wrong shape.
		JeecgBootBizTipException exception = new JeecgBootBizTipException("Ai开小差了，请稍后再试");
		String tableJson = requestSchemaJson(description);
		JSONArray tableInfo;
		try {
			tableInfo = JSONArray.parseArray(tableJson);
		} catch (JSONException e) {
			throw exception;
		}catch (Exception e) {
			log.error(e.getMessage(),e);
			throw exception;
		}
		// Only arrays of 3 or 4 elements pass. The prompt's shape is [code, name, columns,
		// fields], and a 3-element reply is treated as lacking the column count.
		if (tableInfo == null || !(tableInfo.size() == 3 || tableInfo.size() == 4)) {
			throw exception;
		}
		if (tableInfo.size() == 3) {
			// A three-element answer is padded to four by inserting 1 as the layout column count.
			tableInfo.add(2, 1);
		}
		// Slot 0 is turned to snake case before the uniqueness check, so the check and the
		// returned desformCode use the same converted code.
		String designFormCode = DesignFormUtil.toSnakeCase(tableInfo.getString(0));
		designFormCode = uniqueDesformCode(designFormCode, null);
		JSONObject result = new JSONObject();
		result.put("desformCode", designFormCode);
		result.put("schemaLite", tableInfo);
		return Result.OK("ok", result);
	}

	/**
	 * 请求AI接口获取表单结构JSON
	 */
	private String requestSchemaJson(String description) {
		// The prompt pairs a sample array with a description of each index, which is what lets
		// genSchema4Modules read slots by position.
		String systemPrompt = "请根据我的业务需求帮我生成一个业务表单，表单参考JSON如下：";
		String tablePrompt = "[\"student\",\"学生表\",1,[[\"name\",\"姓名\",\"input\",\"\",1],[\"gender\",\"性别\",\"select\",\"\",0,[\"男\",\"女\"]]]]";
		String copyPrompt = "\n在该JSON数组中，下标0为表单的英文code，下标1为中文名称，下标2为布局列数（最低1 最高4），下标3为字段数组。其中，字段数组的下标0为字段的英文code，下标1为中文名称，下标2为字段类型，下标3为默认值（无默认值可为空），下标4为是否必填（1=是 0=否），下标5为扩展选项：当字段类型为radio、checkbox、select时为选项options数组；其他情况下可留空。\n" +
				"可选的字段如下：input、textarea、password、money（金额）、number（其他数字）、phone、email、map、location（位置定位）、color（颜色选择）、rate（评分）、slider、radio（单选）、checkbox、select（下拉）、date-time（日期和时间）、date（仅日期）、time（仅时间）、date-year（选择年）、date-month（选择年月）、editor（富文本）、markdown、depart（部门选择）、user（用户选择）、file（文件上传）、image（图片上传）、pca（省市区联动）、switch（开关）\n" +
				"特别注意：1.表单英文code和字段英文code应使用下划线命名法(UnderScoreCase)2.如果没有指定布局列数，列数由你自己决定，否则按照指定的生成3.不要生成当前表的主键字段或ID字段4.首个字段必须为input组件5.不需要太多的必填字段";
		systemPrompt += tablePrompt;
		systemPrompt += copyPrompt;
		List<MultiChatMessage> paramLs = new LinkedList<>();
		// The system message asks for a bare array, but the regex below still trims any text
		// around it.
		paramLs.add(MultiChatMessage.builder().role(MultiChatMessage.Role.SYSTEM).content("请严格按照参考json数组的格式输出，不要有其他任何描述，应以[开头，以]结尾").build());
		paramLs.add(MultiChatMessage.builder().role(MultiChatMessage.Role.USER).content(systemPrompt).build());
		paramLs.add(MultiChatMessage.builder().role(MultiChatMessage.Role.USER).content("\n\n我的需求如下：\n> " + description + "\n").build());
		String answer = aiChatService.multiCompletions(paramLs);
		// An empty answer is reported as missing AI configuration rather than as a bad reply.
		if (StringUtils.isEmpty(answer)) {
			throw new JeecgBootBizTipException("如果您想使用AI助手，请先设置相应配置!");
		} else if (answer.contains("</think>")) {
			// 去除推理过程，只保留最后的回答
			String[] parts = answer.split("</think>");
			answer = parts[parts.length - 1];
		}
		log.debug("Ai返回结果：" + answer);
		// 只保留JSON数组部分
		Pattern pattern = Pattern.compile("\\[.*]", Pattern.DOTALL);
		// The greedy DOTALL pattern spans from the first '[' to the last ']' across line breaks,
		// so 'Here: ["a",[1]] ok' yields '["a",[1]]'.
		Matcher matcher = pattern.matcher(answer);
		String regexBody = "";
		if (matcher.find()) {
			regexBody = matcher.group(0);
		}
		return regexBody;
	}

	/**
	 * 生成不重复的低代码表单code
	 */
	private String uniqueDesformCode(String sourceDesignFormCode, Integer serialIdx) {
		// The unsuffixed code is kept so that every retry builds from the base, giving student_1
		// and student_2 rather than student_1_2.
		String originDesignFormCode = sourceDesignFormCode;
		// For example, if student and student_1 are taken: null becomes 0 and student is checked;
		// the retry turns 0 into 1 and checks student_1; the next turns 1 into 2 and returns
		// student_2.
		if (null == serialIdx || serialIdx < 0) {
			serialIdx = 0;
		} else {
			serialIdx++;
			sourceDesignFormCode = sourceDesignFormCode + "_" + serialIdx;
		}
		// An empty base code falls back to a timestamp-based name, which is returned without a
		// database check.
		if (null == sourceDesignFormCode || sourceDesignFormCode.isEmpty()) {
			return "ai_table_" + System.currentTimeMillis();
		}
		boolean codeOccupied = designFormMapper.exists(
				Wrappers.lambdaQuery(DesignForm.class)
						.eq(DesignForm::getDesformCode, sourceDesignFormCode)
		);
		// Each taken code adds one recursion level, so the depth equals the number of suffixes
		// tried.
		if (codeOccupied) {
			return uniqueDesformCode(originDesignFormCode, serialIdx);
		} else {
			return sourceDesignFormCode;
		}
	}
}
