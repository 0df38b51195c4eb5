/*
 * Rewrites date comparisons in a condition string, such as a field compared with a quoted date,
 * into expressions built from a ConditionOperator template. It makes two regex passes: the first
 * handles a field on the left of the operator, and the second handles a date on the left, with the
 * operator mirrored. Each match is replaced by buildExpression's output.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils.condition;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.enums.ConditionOperator;

/**
 * 将mq消息条件中 "date < '2027-12-01'" 形式的日期比较，改写为按比较规则格式化的日期表达式
 * （参数依次为 'date', execution.getId(), execution.getProcessInstanceId(), '2027-12-01'）
 *
 * @Title: DateConditionRewriter
 */
public class DateConditionRewriter {

	private static final String OPERATOR_REGEX = "(\\s*(?:==|!=|<=|>=|<|>)\\s*|\\s+(?:eq|ne|le|ge|lt|gt)\\s+)";
	private static final String DATE_REGEX = "(\\d{4}[-/]\\d{1,2}(?:[-/]\\d{1,2})?(?:[ T]\\d{1,2}(?::\\d{1,2}){0,2})?)";
	/**
	 * Groups: 1 is the field, 2 the operator, 3 the opening quote, and 4 the date. The
	 * backreference \3 requires the same closing quote. The lookbehind skips names preceded by a
	 * word character, a dot or a quote.
	 */
	private static final Pattern LEFT_DATE_CONDITION_PATTERN = Pattern.compile(
			"(?<![\\w.'\"])([A-Za-z_]\\w*)" + OPERATOR_REGEX + "(['\"])" + DATE_REGEX + "\\3"
	);
	/**
	 * Groups: 1 is the quote, 2 the date, 3 the operator, and 4 the field. The lookahead rejects a
	 * name followed by a word character, a dot or '(', so method calls are not matched.
	 */
	private static final Pattern RIGHT_DATE_CONDITION_PATTERN = Pattern.compile(
			"(['\"])" + DATE_REGEX + "\\1" + OPERATOR_REGEX + "([A-Za-z_]\\w*)(?![\\w.(])"
	);

	private DateConditionRewriter() {
	}

	public static String rewrite(String content) {
		if (oConvertUtils.isEmpty(content)) {
			return content;
		}
		StringBuffer sb = new StringBuffer();
		Matcher matcher = LEFT_DATE_CONDITION_PATTERN.matcher(content);
		while (matcher.find()) {
			String express = buildExpression(matcher.group(1), normalizeOperator(matcher.group(2)), matcher.group(4));
			// quoteReplacement stops any '$' or '\' in the expression from being read as a group
			// reference.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(express));
		}
		matcher.appendTail(sb);
		String text = sb.toString();
		// The second pass scans the first pass's output, so comparisons already rewritten are not
		// matched again.
		sb = new StringBuffer();
		matcher = RIGHT_DATE_CONDITION_PATTERN.matcher(text);
		while (matcher.find()) {
			// 日期在左侧时，比较方向需要翻转
			String express = buildExpression(matcher.group(4), invertOperator(normalizeOperator(matcher.group(3))), matcher.group(2));
			matcher.appendReplacement(sb, Matcher.quoteReplacement(express));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	private static String normalizeOperator(String op) {
		switch (op.trim()) {
			case "==": return "eq";
			case "!=": return "ne";
			case "<=": return "le";
			case ">=": return "ge";
			case "<": return "lt";
			case ">": return "gt";
			// Word operators such as " lt " arrive padded and come back trimmed.
			default: return op.trim();
		}
	}

	private static String invertOperator(String rule) {
		switch (rule) {
			case "lt": return "gt";
			case "gt": return "lt";
			case "le": return "ge";
			case "ge": return "le";
			// eq and ne are symmetric, so they pass through unchanged.
			default: return rule;
		}
	}

	private static String buildExpression(String field, String rule, String date) {
		// "ne" 通过对 "eq" 表达式取反实现
		boolean not = "ne".equals(rule);
		String exp = ConditionOperator.findExpress(not ? "eq" : rule);
		return (not ? "!" : "") + String.format(
				exp,
				"'" + field + "'",
				"execution.getId()",
				"execution.getProcessInstanceId()",
				"'" + date + "'");
	}
}
