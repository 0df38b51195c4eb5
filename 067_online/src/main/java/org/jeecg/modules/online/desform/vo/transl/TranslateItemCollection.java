/*
 * Gathers, one widget and raw stored value at a time, the values that need translating, and sorts
 * them into a separate collection for each kind of lookup. packageTranslAllData picks an add
 * method by widget type. Each add method either starts a new TranslateItem or merges the value
 * into an existing one, matched by field model or by dict code. All collections are mutable state
 * shared across calls, and the getters return them directly, not as copies. setFormConfig must be
 * called before link-record fields are added, or those fields are skipped.
 */
package org.jeecg.modules.online.desform.vo.transl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.translate.util.TranslateUtils;
import org.jeecg.modules.online.desform.translate.model.TranslateItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecg.modules.online.desform.vo.widget.options.DesformConfItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranslateItemCollection {

	private static final Logger log = LoggerFactory.getLogger(TranslateItemCollection.class);

	/**
	 * Read only by addLinkRecordData for its titleField entry; it stays null until setFormConfig
	 * is called.
	 */
	private JSONObject formConfig = null;

	/**
	 * 数据字典code-集合
	 */
	private List<String> dictCodeList = new ArrayList<>();
	/**
	 * 数据字典code-翻译数据
	 */
	private List<TranslateItem> dictCodeDataList = new ArrayList<>();

	/**
	 * Maps a field model to the static option objects gathered for it. Entries are made only for
	 * fields that show labels or use colour.
	 */
	Map<String, JSONArray> staticDictDataMap = new HashMap<>();

	/**
	 * 用户、部门组件
	 */
	List<TranslateItem> userDepartList = new ArrayList<>();

	/**
	 * 组织角色
	 */
	TranslateItem orgRoleData = null;

	/**
	 * 单表dictTable模式的单表组件
	 */
	List<TranslateItem> tableDictList1 = new ArrayList<>();
	/**
	 * 单表select queryScope=database模式的单表组件
	 */
	List<TranslateItem> tableDictList2 = new ArrayList<>();
	/**
	 * 分类字典翻译数据
	 */
	TranslateItem selectTreeData1 = null;
	/**
	 * 其他表分类字典翻译数据-有表名字段的
	 */
	List<TranslateItem> selectTreeList2 = new ArrayList<>();

	/**
	 * 开关组件
	 */
	List<TranslateItem> switchList = new ArrayList<>();

	/**
	 * 省市组件
	 */
	List<TranslateItem> areaLinkageList = new ArrayList<>();

	/**
	 * 日期要转换的字段-仅存储为时间戳的日期组件
	 */
	List<TranslateItem> dateList = new ArrayList<>();

	/**
	 * 位置组件-存字段名即可
	 */
	Set<String> locationModelSet = new HashSet<>();

	/**
	 * 关联表单字段，也只有在是标题字段的时候有数据需要翻译，其他不需要
	 */
	List<TranslateItem> linkRecordList = new ArrayList<>();

	/**
	 * 数值类型的数据，带单位文本或百分号的
	 */
	List<TranslateItem> numberList = new ArrayList<>();


	/**
	 *  数据表 - 翻译处理数据项
	 * @param widget
	 * @param data
	 */
	public void packageTranslAllData(DesformWidget widget, String data) {
		// Each widget type goes to exactly one add method. Types not listed fall to the default
		// branch, which only handles user or department pickers that point at another table.
		WidgetTypes widgetType = widget.getType();
		switch (widgetType) {
			case SELECT:
			case CHECKBOX:
			case RADIO:
				addDictCode(widget, data);
				break;
			case SELECT_DEPART:
			case SELECT_USER:
				addUserDepartData(widget, data);
				break;
			case ORG_ROLE:
				addOrgRoleData(widget, data);
				break;
			case TABLE_DICT:
				addTableDictData(widget, data);
				break;
			case SELECT_TREE:
				addSelectTreeData(widget, data);
				break;
			case SWITCH:
				addSwitchData(widget, data);
				break;
			case AREA_LINKAGE:
				addAreaLinkageData(widget, data);
				break;
			case DATE:
				addDateData(widget, data);
				break;
			case LOCATION:
				addLocationData(widget, data);
				break;
			case LINK_RECORD:
				addLinkRecordData(widget, data);
				break;
			case NUMBER:
			case INTEGER:
			case MONEY:
				addNumberData(widget, data);
				break;
			default:
				// 他表选择用户、部门组件
				if (widget.getOptions() != null) {
					// A widget of another type counts as a department picker when
					// options.fieldType names the department type.
					if (WidgetTypes.SELECT_DEPART.getType().equals(widget.getOptions().getFieldType())) {
						log.info("翻译他表部门控件, widget——name：{} ，key:{}, model:{}, options fieldType:{}", widget.getName(), widget.getKey(), widget.getModel(), widget.getOptions().getFieldType());
						// Retyping the widget and forcing customReturnField to "id" lets
						// addUserDepartData accept it, because "id" is in its allowed list. Note
						// that this changes the caller's widget object.
						widget.setType(WidgetTypes.SELECT_DEPART.getType());
						widget.getOptions().setCustomReturnField("id");
						this.addUserDepartData(widget, data);
					} else if (WidgetTypes.SELECT_USER.getType().equals(widget.getOptions().getFieldType())) {
						log.info("翻译他表用户控件, widget——name：{} ，key:{}, model:{}, options fieldType:{}", widget.getName(), widget.getKey(), widget.getModel(), widget.getOptions().getFieldType());
						widget.setType(WidgetTypes.SELECT_USER.getType());
						widget.getOptions().setCustomReturnField("id");
						this.addUserDepartData(widget, data);
					}
				}
				break;
		}
	}

	/**
	 *  数据字典
	 * @param widget
	 * @param data
	 */
	public void addDictCode(DesformWidget widget, String data) {
		String remoteType = widget.getOptions().getRemote();
		String dictCode = widget.getOptions().getDictCode();
		// Remote dictionaries need both remote "dict" and a non-empty dict code. Any other
		// combination is treated as static options.
		if ("dict".equals(remoteType) && oConvertUtils.isNotEmpty(dictCode)) {
			// dictCodeList holds each code once, while dictCodeDataList gets one item per call.
			// For example, two fields using dict code "x" give one code and two items.
			if (dictCodeList.stream().noneMatch(dictCode::equals)) {
				dictCodeList.add(dictCode);
			}
			TranslateItem item = TranslateUtils.createTranslateItemWithData(widget, data);
			item.setDictCode(dictCode);
			dictCodeDataList.add(item);
		} else {
			// 静态数据，且显示标签或者使用颜色，才需要翻译
			boolean showLabel = Boolean.TRUE.equals(widget.getOptions().getShowLabel());
			boolean useColor = Boolean.TRUE.equals(widget.getOptions().getUseColor());
			// Static options are kept only when labels or colours are shown. Otherwise the raw
			// value is left as it is.
			if (showLabel || useColor) {
				String model = widget.getModel();
				JSONArray options = widget.getOptions().getOptions();
				if (options != null && options.size() > 0) {
					staticDictDataMap.computeIfAbsent(model, k -> new JSONArray());
					JSONArray getOptions = staticDictDataMap.get(model);
					// Without colour, itemColor is stripped from the widget's own option objects
					// before they are stored, so the widget is changed too.
					if (!useColor) {
						options.forEach(option -> {
							((JSONObject) option).remove("itemColor");
						});
					}
					// Repeated calls for the same model append to the same array rather than
					// replacing it.
					getOptions.addAll(options);
				}
			}
		}
	}

	/**
	 *  部门/用户
	 * @param widget
	 * @param data
	 */
	public void addUserDepartData(DesformWidget widget, String data) {
		DesformOptions options = widget.getOptions();
		// Only these return fields are accepted. Any other customReturnField, including null, adds
		// nothing.
		List<String> allowFieldList = Arrays.asList("id", "username", "orgCode");
		if (allowFieldList.contains(options.getCustomReturnField())) {
			TranslateItem item = TranslateUtils.createTranslateItemWithData(widget, data);
			item.setCustomReturnField(options.getCustomReturnField());
			userDepartList.add(item);
		}
	}
	/**
	 *  组织角色
	 * @param widget
	 * @param data
	 */

	public void addOrgRoleData(DesformWidget widget, String data) {
		// All org-role fields share a single item, created on first use with an empty data map.
		if (orgRoleData == null) {
			orgRoleData = TranslateUtils.createTranslateItem(widget);
			orgRoleData.setDataMap(new HashMap<>());
		}
		// The map is keyed by field model and holds a set of role values. For example, "r1,r2" and
		// then "r2,r3" for one model leave {r1, r2, r3}.
		HashSet<String> dataList = (HashSet<String>) orgRoleData.getDataMap().computeIfAbsent(widget.getModel(), k -> new HashSet<>());
		dataList.addAll(Arrays.asList(data.split(",")));
	}

	/**
	 *  单表dictTable模式的单表组件
	 * @param widget
	 * @param data
	 */

	public void addTableDictData(DesformWidget widget, String data) {
		DesformOptions options = widget.getOptions();
		// Only the "select" style is collected. Other styles add nothing.
		if ("select".equals(options.getStyle())) {
			// The key joins table, text and code with commas. For example, table "t", text "name"
			// and code "id" give "t,name,id".
			String code = options.getDictTable() + "," + options.getDictText() + "," + options.getDictCode();
			// Scope "database" merges items by field model into tableDictList2. Any other scope
			// merges into tableDictList1 by that joined key, so different fields with the same
			// table config share one item.
			switch (options.getQueryScope()) {
				case "database":
					addTranslateData(widget, data, tableDictList2).setDictCode(code);
					break;
				case "cgreport":
				default:
					// The predicate reads getDictCode on every item already in tableDictList1.
					// Each of those items had its code set by this chained setDictCode when it was
					// added.
					addTranslateData(widget, data, tableDictList1, t -> t.getDictCode().equals(code)).setDictCode(code);
					break;
			}
		}
	}

	/**
	 *  针对model相同的情况下-其他表单组件翻译
	 * @param widget
	 * @param data
	 * @param list
	 * @return
	 */
	private TranslateItem addTranslateData(DesformWidget widget, String data, List<TranslateItem> list) {
		// Merges by field model, so repeated values of one field build up in a single item.
		return this.addTranslateData(widget, data, list, t -> t.getModel().equals(widget.getModel()));
	}

	/**
	 *  自定义翻译
	 * @param widget
	 * @param data
	 * @param list
	 * @param predicate
	 * @return
	 */
	private TranslateItem addTranslateData(DesformWidget widget, String data, List<TranslateItem> list, Predicate<TranslateItem> predicate) {
		// Only the first match is merged into. A new item is appended when none matches. The item
		// is returned so callers can set extra attributes such as the dict code.
		Optional<TranslateItem> optional = list.stream().filter(predicate).findFirst();
		if (optional.isPresent()) {
			TranslateItem item = optional.get();
			item.setDataList(TranslateUtils.mergeDataValues(item.getDataList(), data));
			return item;
		} else {
			TranslateItem item = TranslateUtils.createTranslateItemWithData(widget, data);
			list.add(item);
			return item;
		}
	}

	/**
	 *  分类字典
	 * @param widget
	 * @param data
	 */
	public void addSelectTreeData(DesformWidget widget, String data) {
		String[] values;
		try {
			// The value may be a JSON array of strings or a comma list. For example,
			// "[\"a\",\"b\"]" and "a,b" both give {a, b}.
			List<String> list = JSONArray.parseArray(data, String.class);
			values = list.toArray(new String[list.size()]);
		} catch (Exception e) {
			// Any parse failure falls back to splitting on commas.
			values = data.split(",");
		}
		DesformOptions options = widget.getOptions();
		switch (options.getDataFrom()) {
			case "table":
				// For table-sourced trees, each value is added separately and merged by model.
				// Every item gets the key built from the table config's name, text and code.
				DesformConfItem tableConf = options.getConf().getTable();
				String dictCode = tableConf.getName() + "," + tableConf.getText() + "," + tableConf.getCode();
				for (String value : values) {
					this.addTranslateData(widget, value, selectTreeList2).setDictCode(dictCode);
				}
				break;
			case "category":
			default:
				// All category fields share one item with key "sys_category", whatever their
				// model. It is first built from the raw data.
				if (selectTreeData1 == null) {
					selectTreeData1 = TranslateUtils.createTranslateItemWithData(widget, data);
					selectTreeData1.setKey("sys_category");
				}
				// The split values are then appended to that shared item's data list on every
				// call, including the first.
				selectTreeData1.getDataList().addAll(Arrays.asList(values));
				break;
		}
	}


	/**
	 *  开关
	 * @param widget
	 * @param data
	 */
	public void addSwitchData(DesformWidget widget, String data) {
		this.addTranslateData(widget, data, switchList);
	}

	/**
	 *  省市联动
	 * @param widget
	 * @param data
	 */
	public void addAreaLinkageData(DesformWidget widget, String data) {
		this.addTranslateData(widget, data, areaLinkageList);
	}

	/**
	 *  日期
	 * @param widget
	 * @param data
	 */
	public void addDateData(DesformWidget widget, String data) {
		// Only dates stored as timestamps are collected. Other date fields are skipped.
		if (!widget.getOptions().getTimestamp()) {
			return;
		}
		this.addTranslateData(widget, data, dateList);
	}

	/**
	 *  位置
	 * @param widget
	 * @param data
	 */
	public void addLocationData(DesformWidget widget, String data) {
		// Only the model name is recorded; the data value is not used.
		locationModelSet.add(widget.getModel());
	}

	/**
	 *  关联表单
	 * @param widget
	 * @param data
	 */
	public void addLinkRecordData(DesformWidget widget, String data) {
		// Link-record fields are collected only when a form config is set and its titleField
		// equals this field's model.
		if (this.formConfig != null) {
			String model = widget.getModel();
			String titleFiend = formConfig.getString("titleField");
			if (oConvertUtils.isNotEmpty(titleFiend) && titleFiend.equals(model)) {
				this.addTranslateData(widget, data, linkRecordList);
			}
		}
	}

	public void addNumberData(DesformWidget widget, String data) {
		DesformOptions options = widget.getOptions();
		// Number fields with controls enabled are skipped.
		if (options.getControls()) {
			return;
		}
		// Otherwise a number is collected only if it shows a percent sign or has non-empty unit
		// text.
		if (options.getShowPercent() || oConvertUtils.isNotEmpty(options.getUnitText())) {
			this.addTranslateData(widget, data, numberList);
		}
	}

	/**
	 * Must be called before feeding rows that contain link-record fields.
	 */
	public void setFormConfig(JSONObject formConfig) {
		this.formConfig = formConfig;
	}

	/**
	 * Returns the live list, so callers see and can change the collection's state.
	 */
	public List<String> getDictCodeList() {
		return dictCodeList;
	}

	public List<TranslateItem> getDictCodeDataList() {
		return dictCodeDataList;
	}

	public Map<String, JSONArray> getStaticDictDataMap() {
		return staticDictDataMap;
	}

	public List<TranslateItem> getUserDepartList() {
		return userDepartList;
	}

	public TranslateItem getOrgRoleData() {
		return orgRoleData;
	}

	public List<TranslateItem> getTableDictList1() {
		return tableDictList1;
	}

	public List<TranslateItem> getTableDictList2() {
		return tableDictList2;
	}

	public TranslateItem getSelectTreeData1() {
		return selectTreeData1;
	}

	public List<TranslateItem> getSelectTreeList2() {
		return selectTreeList2;
	}

	public List<TranslateItem> getSwitchList() {
		return switchList;
	}

	public List<TranslateItem> getAreaLinkageList() {
		return areaLinkageList;
	}

	public List<TranslateItem> getDateList() {
		return dateList;
	}

	public Set<String> getLocationModelSet() {
		return locationModelSet;
	}

	public List<TranslateItem> getLinkRecordList() {
		return linkRecordList;
	}

	public List<TranslateItem> getNumberList() {
		return numberList;
	}
}
