package org.jeecg.modules.online.desform.mongo.service.impl;

import cn.hutool.core.util.ReUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.Decimal128;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.lowapp.model.FunExpression;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.LinkGetOptSortType;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.DateStats;
import org.jeecg.modules.online.desform.mongo.util.DesformMongoUtils;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.LinkRecordSummary;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.aggregation.SortOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Primary // 启动主实现的mongodb业务层
@Service("designFormDataMongoServiceImpl")
public class DesignFormDataMongoServiceImpl implements IDesignFormDataService {
	private static final Logger log = LoggerFactory.getLogger(DesignFormDataMongoServiceImpl.class);
	/**
	 * The base API is injected as a lazy proxy and resolved on first use.
	 */
	@Lazy
	@Autowired
	private ISysBaseAPI sysBaseApi;

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * 根据表单的code，字段和其他条件获取下拉选项的value-label结构数据
	 *
	 * @param desformCode
	 * @param fieldModel
	 * @param criteria
	 * @param sortType
	 * @return
	 */
	private List<DictModel> operationGetOptions(String desformCode, String fieldModel, Criteria criteria, LinkGetOptSortType sortType) {

		// A null sort type falls back to ascending, so the order_num key is taken with first() and
		// sorted ascending.
		if (sortType == null) {
			sortType = LinkGetOptSortType.OPT_ASC;
		}
		// Grouping on fieldModel makes each distinct field value one option, with that value held
		// in the group's _id.
		GroupOperation groupOperation = Aggregation.group(fieldModel);
		SortOperation sortOperation = Aggregation.sort(Sort.by(
				new Sort.Order(sortType.isAsc() ? Sort.Direction.ASC : Sort.Direction.DESC, "order_num"),
				new Sort.Order(Sort.Direction.DESC, "_id")
		));
		// When the sort type names no field, the options are ordered by the grouped value itself.
		String sortField = sortType.getField() == null ? fieldModel : sortType.getField();
		// No sort comes before the group, so first() and last() take the field from whichever
		// document reaches the group first or last. That value becomes order_num, and _id
		// descending breaks ties.
		if (sortType.isAsc()) {
			groupOperation = groupOperation.first(sortField).as("order_num");
		} else {
			groupOperation = groupOperation.last(sortField).as("order_num");
		}
		Aggregation aggregation;
		// With no criteria the whole collection named by desformCode is grouped.
		if (criteria == null) {
			aggregation = Aggregation.newAggregation(groupOperation, sortOperation);
		} else {
			MatchOperation match = Aggregation.match(criteria);
			aggregation = Aggregation.newAggregation(match, groupOperation, sortOperation);
		}
		log.debug("MongoDB 聚合条件: {}", aggregation);

		AggregationResults<JSONObject> results = mongoTemplate.aggregate(aggregation, desformCode, JSONObject.class);
		log.debug("MongoDB 聚合结果: {}", JSON.toJSONString(results.getMappedResults()));

		List<DictModel> dictModelList = new ArrayList<>();
		for (JSONObject jsonObject : results.getMappedResults()) {
			String value = jsonObject.getString("_id");
			// Groups whose value is null or empty, such as documents without the field, are
			// dropped. Each option uses the same string as both value and text.
			if (oConvertUtils.isNotEmpty(value)) {
				DictModel dictModel = new DictModel();
				dictModel.setValue(value);
				dictModel.setText(value);
				dictModelList.add(dictModel);
			}
		}
		return dictModelList;

	}

	/**
	 * 获取公式设置公式类型的值
	 *
	 * @param widget  目标组件
	 * @param widgetList 组件列表
	 * @param formData 数据map
	 * @return FunExpression
	 */
	private FunExpression getFormulaVal(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
		DesformOptions options = widget.getOptions();
		Object type = options.getType();
		if (type == null) {
			return null;
		}
		// Number formulas reference other fields as $model$ tokens. Only fields that appear in the
		// expression go into env and into the argument list.
		if ("number".equals(type.toString())) {
			String mode = options.getMode();
			String expression = options.getExpression();
			String newExp = expression;
			if (oConvertUtils.isEmpty(expression)) {
				return null;
			}
			List<String> list = new ArrayList<>();
			Map<String, Object> env = new HashMap<>();
			FunExpression funExpression = new FunExpression();
			for (DesformWidget column : widgetList) {
				String model = column.getModel();
				// $表单字段Code$作为表达式进行替换
				String exp = "$" + model + "$";
				// The argument list follows the order of widgetList, not the order of the tokens
				// in the expression.
				if (expression.indexOf(exp) >= 0) {
					list.add(model);
					try {
						Object temp = formData.get(model);
						// A missing or empty field counts as 0, so a blank input does not stop the
						// calculation.
						if (temp == null || "".equals(temp)) {
							env.put(model, 0);
						} else {
							env.put(model, new BigDecimal(temp.toString()));
						}
					} catch (Exception e) {
						// A value that is not numeric is passed on as an empty string, and the
						// error is only logged.
						env.put(model, "");
						log.error("BigDecimal转化失败", e);
					}

					// In CUSTOM mode the $ markers are stripped so that names match the env keys.
					// For example, "$a$+$b$" becomes "a+b".
					if ("CUSTOM".equals(mode)) {
						newExp = newExp.replace(exp, model);
					}
				}
			}
			// An expression that references no field is constant, so no FunExpression is built.
			if (list.size() == 0) {
				// 没有匹配上表单字段值，公式只有固定常量，返回null。
				return null;
			}

			funExpression.setField(widget.getModel());
			funExpression.setEnv(env);
			if ("CUSTOM".equals(mode)) {
				funExpression.setExpression(newExp);
			} else {
				// Any other mode is treated as a function name applied to the matched fields. For
				// example, mode SUM with fields a and b gives "SUM(a,b)".
				String exp = mode + "(" + String.join(",", list) + ")";
				funExpression.setExpression(exp);
			}
			return funExpression;
		} else if ("date".equals(type.toString())) {
			String mode = options.getMode();
			// DATEIF、NOW_DATEIF、DATEADD三种
			if ("DATEIF".equals(mode)) {
				String dateEnd = options.getDateEnd();
				String dateBegin = options.getDateBegin();
				if (oConvertUtils.isEmpty(dateEnd) || oConvertUtils.isEmpty(dateBegin)) {
					return null;
				}
				FunExpression funExpression = new FunExpression();
				Integer dateFormatMethod = options.getDateFormatMethod();
				String datePrintUnit = options.getDatePrintUnit();

				// Date options hold a field as "$model$". Removing every $ leaves the model name,
				// used both in the expression and as the env key.
				String field1 = dateBegin.replaceAll("\\$", "");
				String field2 = dateEnd.replaceAll("\\$", "");
				// A missing format method defaults to 1.
				Integer field3 = dateFormatMethod == null ? 1 : dateFormatMethod.intValue();

				String exp = "DATEIF(" + field1 + "," + field2 + "," + field3 + ",'" + datePrintUnit + "')";
				funExpression.setExpression(exp);

				Map<String, Object> env = new HashMap<>();
				env.put(field1, formData.get(field1));
				env.put(field2, formData.get(field2));
				funExpression.setEnv(env);
				funExpression.setField(widget.getModel());
				return funExpression;
			} else if ("DATEADD".equals(mode)) {
				String dateBegin = options.getDateBegin();

				String datePrintFormat = options.getDatePrintFormat();
				String dateAddExp = options.getDateAddExp();
				if (oConvertUtils.isEmpty(dateBegin)) {
					return null;
				}
				String field1 = dateBegin.replaceAll("\\$", "");
				String exp = "DATEADD(" + field1 + ",'" + dateAddExp + "','" + datePrintFormat + "')";
				FunExpression funExpression = new FunExpression();
				funExpression.setExpression(exp);


				Map<String, Object> env = new HashMap<>();
				env.put(field1, formData.get(field1));
				funExpression.setEnv(env);
				funExpression.setField(widget.getModel());
				return funExpression;
			} else if ("NOW_DATEIF".equals(mode)) {
				String dateBegin = options.getDateBegin();
				if (oConvertUtils.isEmpty(dateBegin)) {
					return null;
				}
				String field1 = dateBegin.replaceAll("\\$", "");
				// NOW_DATEIF passes the current epoch milliseconds as a literal first argument,
				// with the begin field second, so env only needs the begin field.
				String field2 = new Date().getTime() + "";
				Integer dateFormatMethod = options.getDateFormatMethod();
				String datePrintUnit = options.getDatePrintUnit();
				Integer field3 = dateFormatMethod == null ? 1 : dateFormatMethod.intValue();
				String exp = "DATEIF(" + field2 + "," + field1 + "," + field3 + ",'" + datePrintUnit + "')";
				FunExpression funExpression = new FunExpression();
				funExpression.setExpression(exp);


				Map<String, Object> env = new HashMap<>();
				env.put(field1, formData.get(field1));
				funExpression.setEnv(env);
				funExpression.setField(widget.getModel());
				return funExpression;
			}
		}
		return null;
	}

	/**
	 * 获取数据列表中的列表，数据逗号分割字符串解析成列表或者数组。
	 * @param val
	 * @return List<String>
	 */
	private List<String> getListVal(Object val) {
		// val must not be null. A JSON array string such as ["a","b"] is parsed as an array.
		// Anything that fails to parse is split on commas, so "a,b" gives [a, b].
		String str = val.toString();
		List<String> list = null;
		try {
			list = JSONArray.parseArray(str, String.class);
		} catch (Exception e) {
			list = new ArrayList<>(Arrays.asList(str.split(",")));
		}
		return list;
	}

	/**
	 * @param widget  目标组件
	 * @param widgetList 组件列表
	 * @param formData 数据map
	 * @return Object
	 */
	private Object getSummaryFieldVal(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
		DesformOptions options = widget.getOptions();
		String linkRecordKey = options.getLinkTable();
		Object result = null;
		if (oConvertUtils.isEmpty(linkRecordKey)) {
			return null;
		}
		// Only the first widget whose key equals the configured link key is used. Every path
		// leaves the loop after it.
		for (DesformWidget column : widgetList) {
			String key = column.getKey();
			if (!linkRecordKey.equals(key)) {
				continue;

			}
			String model = column.getModel();
			Object val = formData.get(model);
			if (val == null || "".equals(val.toString())) {
				break;
			}
			List<String> elements = getListVal(val);
			String table = column.getOptions().getSourceCode();
			Query linkRecordQuery = new Query(Criteria.where("_id").in(elements));
			List<JSONObject> linkRecordList = mongoTemplate.find(linkRecordQuery, JSONObject.class, table);


			// 获取关联字表或者一对多子表的关联记录数据
			if (linkRecordList == null || linkRecordList.size() == 0) {
				break;
			}
			LinkRecordSummary summary = getLinkRecordSummary(linkRecordList, options.getField());
			result = summary.getSummaryVal(options.getSummary());
			// Mongo decimal sums come back as Decimal128 and are converted to double before
			// returning.
			if (result != null && result instanceof Decimal128) {
				return ((Decimal128) result).doubleValue();
			}
			break;
		}
		return result;
	}

	public DateStats findMax(String tableName, String fieldname, Object ids){

		// An empty id value yields null without querying.
		if(oConvertUtils.isEmpty(ids)){
			return null;
		}
		List<String> elements = getListVal(ids);
		Criteria criteria = Criteria.where("_id").in(elements);
		// group() has no key, so the matched documents collapse into at most one result. That
		// keeps getUniqueMappedResult from seeing more than one row.
		Aggregation aggregation = Aggregation.newAggregation(
				Aggregation.match(criteria),
				Aggregation.group().min(fieldname).as("minDate")
						.max(fieldname).as("maxDate")
		);

		AggregationResults<DateStats> result = mongoTemplate.aggregate(aggregation,tableName, DateStats.class);
		return result.getUniqueMappedResult();

	}

	/**
	 * 获取关联字段类型的显示字段
	 *
	 * @param widget  目标组件
	 * @param widgetList 组件列表
	 * @param formData 数据map
	 * @return Object
	 */
	private Object getLinkFieldVal(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
		DesformOptions options = widget.getOptions();
		String linkRecordKey = options.getLinkRecordKey();
		Object result = null;
		if (oConvertUtils.isEmpty(linkRecordKey)) {
			return null;
		}
		for (DesformWidget column : widgetList) {
			String key = column.getKey();
			if (!linkRecordKey.equals(key)) {
				continue;

			}
			String model = column.getModel();
			Object val = formData.get(model);
			if (val == null || "".equals(val.toString())) {
				break;
			}
			List<String> elements = getListVal(val);
			String table = column.getOptions().getSourceCode();
			Query linkRecordQuery = new Query(Criteria.where("_id").in(elements));
			List<JSONObject> linkRecordList = mongoTemplate.find(linkRecordQuery, JSONObject.class, table);


			// 获取关联字表或者一对多子表的关联记录数据
			if (linkRecordList == null || linkRecordList.size() == 0) {
				break;
			}
			// Only the first linked record supplies the shown field. The find has no sort, so
			// "first" follows the collection's natural order.
			result = linkRecordList.get(0).get(options.getShowField());
			break;
		}
		return result;
	}

	/**
	 * 取出映射字段值
	 *
	 * @param mappingRecordField 目标组件
	 * @param formData          数据map
	 * @param fields            映射字段model
	 * @return Map<String, Object>
	 */
	private Map<String, Object> getDefaultValueWithLinkField(DesformWidget mappingRecordField, JSONObject formData,
															 List<String> fields) {
		Map<String, Object> result = new HashMap<>();
		mappingRecordField.getOptions();
		mappingRecordField.getKey();
		String model = mappingRecordField.getModel();
		Object val = formData.get(model);
		// An empty link value returns null rather than an empty map. The caller checks for null.
		if (oConvertUtils.isEmpty(val)) {
			return null;
		}
		List<String> elements = getListVal(val);
		String table = mappingRecordField.getOptions().getSourceCode();
		Query linkRecordQuery = new Query(Criteria.where("_id").in(elements));
		List<JSONObject> linkRecordList = mongoTemplate.find(linkRecordQuery, JSONObject.class, table);
		if (linkRecordList == null || linkRecordList.size() == 0) {
			return null;
		}
		// Mapped values come only from the first linked record. A requested field the record lacks
		// is stored as null.
		JSONObject getJsonObject = linkRecordList.get(0);
		for (String field : fields) {
			result.put(field, getJsonObject.get(field));
		}
		return result;
	}

	/**
	 * 子表字段值处理
	 *
	 * @param widget    目标组件
	 * @param val 子表字段值
	 * @return List<JSONObject>
	 */
	private List<JSONObject> getSubTableFieldValList(DesformWidget widget, Object val) {
		if (val == null || "".equals(val.toString())) {
			return null;
		}
		List<String> elements = getListVal(val);
		String table = widget.getOptions().getSourceCode();
		Query linkRecordQuery = new Query(Criteria.where("_id").in(elements));
		List<JSONObject> linkRecordList = mongoTemplate.find(linkRecordQuery, JSONObject.class, table);
		// An empty result is returned as null so callers test only for null.
		if (linkRecordList != null && linkRecordList.size() > 0) {
			return linkRecordList;
		} else {
			return null;
		}
	}

	/**
	 * 组合文本值处理
	 *
	 * @param widget  目标组件
	 * @param widgetList 组件列表
	 * @param formData 数据map
	 * @return Object
	 */
	private Object getTextComposeVal(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
		DesformOptions options = widget.getOptions();
		String expression = options.getExpression();
		return getDefaultComposeVal(expression, widgetList, formData, null);
	}

	/**
	 * 计算默认值。
	 *
	 * @param expression
	 * @param widgetList 组件列表
	 * @param formData 数据map
	 * @return Object
	 */
	private Object getDefaultComposeVal(String expression, List<DesformWidget> widgetList, JSONObject formData,
										WidgetTypes type
	) {
		if (oConvertUtils.isEmpty(expression)) {
			return null;
		}
		log.info("获取组合文本的值，expression={}", expression);
		// "#D:CURRENT#" resolves to the login user code or the login department id only for those
		// two widget types. For other types it continues as ordinary text.
		if ("#D:CURRENT#".equals(expression)) {
			if (WidgetTypes.SELECT_USER.equals(type)) {
				String loginUserName = JwtUtil.getUserSystemData("sysUserCode", null);
				return loginUserName;
			} else if (WidgetTypes.SELECT_DEPART.equals(type)) {
				String loginUserDepartCode = JwtUtil.getUserSystemData("sysOrgCode", null);
				String loginUserDepartId = sysBaseApi.getDepartIdsByOrgCode(loginUserDepartCode);
				return loginUserDepartId;
			}
		}
		for (DesformWidget column : widgetList) {
			String model = column.getModel();
			// $表单字段Code$作为表达式进行替换
			String exp = "$" + model + "$";
			// Every $model$ occurrence is replaced with the field's text, and a null value becomes
			// an empty string.
			if (expression.indexOf(exp) >= 0) {
				log.info("选择其他字段段作为默认值，expression={}，exp={}", expression, exp);
				String replaceText = "";
				Object val = formData.get(model);
				if (val != null) {
					replaceText = val.toString();
				}
				expression = expression.replace(exp, replaceText);
			}

			String key = column.getKey();
			// 选择关联记录字典值或者字段作为默认值，表达式中包含$ef507371-21a4-4d1d-bcd6-95cee5060f2d.dept_name$
			String expKey = "$" + key + ".";
			if (expression.indexOf(expKey) >= 0) {
				String replaceText = "";
				log.info("选择关联记录字段作为默认值，expression={}, expKey={}", expression, expKey);

				// This matches whitespace-free $…$ tokens containing a dot, so tokens for other
				// link widgets are found too. startsWith below keeps only this widget's tokens.
				String regex = "\\$\\S+\\.\\S+\\$";

				// 匹配的表达式元素，$ef507371-21a4-4d1d-bcd6-95cee5060f2d.dept_name$
				List<String> expressionElements = ReUtil.findAll(regex, expression, 0);
				log.info("匹配到的关联记录字段默认值表达式：{}", expressionElements.toString());
				if (CollectionUtils.isEmpty(expressionElements)) {
					continue;
				}

				List<String> fields = new ArrayList<>();
				for (String element : expressionElements) {
					if (element.startsWith(expKey)) {
						// This strips the prefix and the closing $. For example, with expKey
						// "$k.", "$k.dept_name$" gives "dept_name".
						String field = element.substring(expKey.length(), element.length() - 1);
						fields.add(field);
					}
				}
				if (CollectionUtils.isEmpty(fields)) {
					continue;
				}

				Map<String, Object> fieldValsMap = getDefaultValueWithLinkField(column, formData, fields);
				log.info("Link fields={}, getLinkFieldVal={}", fields, fieldValsMap);

				if (fieldValsMap != null) {

					for (Map.Entry<String, Object> entry : fieldValsMap.entrySet()) {
						String entryKey = entry.getKey();
						Object entryValue = entry.getValue();
						System.out.println("Key: " + entryKey + ", Value: " + entryValue);
						String matchingStr = expKey + entryKey + "$";
						// When the whole expression is exactly one link token, the raw value is
						// returned, keeping its type instead of turning it into text.
						if (expression.equals(matchingStr)) {
							return entryValue;
						}
						expression = expression.replace(matchingStr, entryValue == null ? "" : entryValue.toString());
					}
				}
				log.info("选择关联记录字段作为默认值，Replace结果 expression={}", expression);
			}
		}
		// A result still wrapped in $ means a reference was never resolved, so no default is
		// produced.
		if (expression.trim().startsWith("$") && expression.trim().endsWith("$")) {
			return null;
		}
		return expression;
	}

	private String getCopyTitleField(DesignForm designForm) {
		JSONObject formJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONObject config = formJson.getJSONObject("config");
		String titleField = config.getString("titleField");
		if (oConvertUtils.isEmpty(titleField)) {
			return null;
		}
		// A one-element array lets the lambda store its result. Once set, later widgets are
		// skipped, so the first match wins.
		final String[] fieldTemp = { null };
		DesformUtils.recursiveAllWidget(designForm, (type, item, parent) -> {
			if (fieldTemp[0] != null) {
				return;
			}
			if (titleField.equals(item.getString("model"))) {
				// Only input or textarea fields are used as the copy title, since the suffix below
				// is appended as text.
				if ((WidgetTypes.INPUT.equals(type) || WidgetTypes.TEXTAREA.equals(type))) {
					fieldTemp[0] = titleField;
				}
			}
		});
		return fieldTemp[0];
	}

	private DesignFormData copyData(String desformCode, String id, String titleField) {
		DesignFormData data = getById(desformCode, id);
		if (data == null) {
			throw new JeecgBootException("未找到对应实体");
		}
		JSONObject json = data.getDesformData();
		// 复制时去掉默认的表单字段
		json.remove("_id");
		DesformMongoUtils.removeStandardField(json);
		if (oConvertUtils.isNotEmpty(titleField)) {
			String title = json.getString(titleField);
			if (oConvertUtils.isNotEmpty(title)) {
				// The suffix is added only when the title field has a value.
				json.put(titleField, title + "-复制");
			}
		}

		DesignFormData newData = new DesignFormData(desformCode, json);
		// A failed insert becomes an exception carrying the result's message, so callers never
		// receive an unsaved copy.
		Result<?> res = addOne(newData);
		if (res.isSuccess()) {
			return newData;
		}
		throw new JeecgBootException(res.getMessage());
	}

}
