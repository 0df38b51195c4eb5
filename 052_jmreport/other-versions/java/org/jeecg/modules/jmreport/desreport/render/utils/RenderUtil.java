/*
 * Static helpers used while rendering a report. The grouping helpers turn lists of row maps into
 * nested LinkedHashMaps keyed by column values. groupRows does this level by level in place,
 * ordering rows first with comparators from buildColumnComparator, and flattenGroups walks such a
 * tree back out through a GroupCallback. The parsing helpers scan a row's "cells" object, keyed by
 * column-index strings, for group, groupRight, dynamic and function tags, and several helpers
 * rewrite those cells in place. Other helpers build merge range strings, shift hidden-column
 * ranges after a right loop repeats the dynamic columns, and filter rows by per-cell calculation
 * flags.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.constant.CommonConstants;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.group.DynamicColumn;
import org.jeecg.modules.jmreport.desreport.render.group.FuncField;
import org.jeecg.modules.jmreport.desreport.render.group.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.common.CellReplaceHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.common.GroupCallback;
import org.jeecg.modules.jmreport.desreport.render.handler.common.GroupHandler;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 渲染报表工具类，对主逻辑中大量数据处理方法进行封装
 *
 */
public class RenderUtil {
	
	/**
	 * Only sortCellsByIndex writes to this logger, when a cell key cannot be parsed as an integer.
	 */
	private static final Logger logger = LoggerFactory.getLogger(RenderUtil.class);
	
	
	/**
	 * 对数据按照一定规则进行分组
	 * 例如按照地区字段，列出不同地区下面的详细数据
	 * @param groupData data Map类型
	 * @param groupName data 需要分组的字段
	 */
	@SuppressWarnings("unchecked")
	public static void groupByColumn(Map groupData, GroupColumn groupName) {
		// Passes no handler and doLastGroup false, so this call only regroups the list leaves of
		// groupData in place.
		groupRows(groupData, groupName, null, false);
	}


	/**
	 * Only the first element is inspected. When it is a Map, every element is passed through
	 * JSONObject.toJSON into a new list. An empty list, or one whose first element is not a Map,
	 * is returned as the same list under an unchecked cast.
	 */
	private static List<JSONObject> toJsonList(Object value){
		// Callers reach this only after an instanceof ArrayList check, so the cast holds.
		ArrayList ls = (ArrayList) value;
		boolean isMap = false;
		if(ls.size()>0){
			Object temp = ls.get(0);
			if(temp instanceof Map){
				isMap = true;
			}
			if(isMap){
				List test = new ArrayList();
				for(int i=0;i<ls.size();i++){
					Object map = ls.get(i);
					test.add((JSONObject)JSONObject.toJSON(map));
				}
				return test;
			}
		}
		List<JSONObject> renderResult = (List<JSONObject>) value;
		return renderResult;
	}


	/**
	 * @param groupData
	 * @param groupColumn
	 * @param groupHandler
	 * @param doLastGroup 为true时分组后交给groupHandler处理
	 */
	@SuppressWarnings("unchecked")
	public static void groupRows(Map groupData, GroupColumn groupColumn, GroupHandler groupHandler,Boolean doLastGroup) {
		//递归遍历：如果对象是Map就继续向下遍历，如果对象是数组则进行分组，并设置回到当前的属性值
		groupData.forEach((k,v)->{
			// Only ArrayList values are treated as row lists to split. Any other value is cast to
			// Map and descended into, so a leaf that is neither would raise ClassCastException.
			if(v instanceof ArrayList){
				List<JSONObject> test = toJsonList(v);
				try {
					// A null, empty or "default" sort keeps the rows in their existing order. Any
					// other value sorts them first, so the LinkedHashMap keys come out in sorted
					// order and each group keeps the sorted row order; for example rows B, A, B
					// with "asc" give keys A then B.
					String sort = groupColumn.getSort();
					if(OkConvertUtils.isNotEmpty(sort) && !"default".equals(sort)){
						Comparator<Map> sortField = buildColumnComparator(groupColumn);
						// A missing or null column value becomes the key "" because
						// Collectors.groupingBy throws NullPointerException on null keys.
						Map collect = (Map) test.stream().sorted(sortField).collect(Collectors.groupingBy(e1 -> e1.get(groupColumn.getNoSuffixColumn()) == null ? "" : e1.get(groupColumn.getNoSuffixColumn()), LinkedHashMap::new, Collectors.toList()));
						// Replacing the value of a key that already exists is not a structural
						// change for the standard hash maps, so this put is allowed while forEach
						// iterates.
						groupData.put(k, collect);
					}else{
						Map collect = (Map) test.stream().collect(Collectors.groupingBy(e1 -> e1.get(groupColumn.getNoSuffixColumn()) == null ? "" : e1.get(groupColumn.getNoSuffixColumn()), LinkedHashMap::new, Collectors.toList()));
						groupData.put(k, collect);
					}
				} catch (Exception e) {
					// A row without the column is grouped under an empty key. If grouping fails,
					// the exception is printed and that list stays ungrouped.
					e.printStackTrace();
				}
			}else{
				// Nested calls pass false, so the handler can run at most once, at the outermost
				// level, after every level below it has been grouped.
				groupRows((Map)v,groupColumn,groupHandler,false);
			}
		});
		// The handler receives the whole regrouped tree and the bare column name, and only when a
		// handler is given and doLastGroup is true.
		if(OkConvertUtils.isNotEmpty(groupHandler) && doLastGroup){
			groupHandler.handle(groupData, groupColumn.getNoSuffixColumn());
		}
	}
	
	
	/**
	 * 将group函数返回的Map类型的数据展开，处理成List的list数组数据
	 * 主要用在循环标签逻辑中
	 * @param result
	 * @param mapDate 将group函数返回的Map类型的数据
	 * @param groupCallback
	 */
	public static void flattenGroups(List<JSONObject> result, Map mapDate, GroupCallback groupCallback,JSONObject obj,String groupKey) {
		//此处加上key的拼接 避免分组名称相同出现合并的情况
		AtomicReference groupObj= new AtomicReference<>(new JSONObject());
		// groupObj is an AtomicReference so the lambda can replace the group object between
		// entries, since captured locals must be effectively final. Each nested map's handleGroup
		// receives the object left by the previous entry and returns the one passed down as obj.
		mapDate.forEach((key, item) -> {
			String k = key.toString() ;
			if (item instanceof ArrayList) {
				List list = (List) item;
				// The list key is the parent path joined with "_"; for example groupKey "East" and
				// k "Shanghai" give "East_Shanghai", which keeps equal names under different
				// parents apart.
				String testKey = groupKey;
				if(OkConvertUtils.isNotEmpty(groupKey)){
					testKey = groupKey + "_";
				}
				list = groupCallback.handleList(k,list,obj, testKey + k);
				for (JSONObject itemObj : (List<JSONObject>) list) {
					// Each item goes through handleItem and then gets every entry of obj copied
					// over it, so group values overwrite item values with the same key. Items are
					// added to result only when obj is not empty.
					JSONObject o = groupCallback.handleItem(k, itemObj,obj);
					if(OkConvertUtils.isNotEmpty(obj)){
						o.putAll(obj);
						result.add(o);
					}
				}
			} else {
				// Nested map keys are prefixed the same way, so the recursion receives the full
				// path as its groupKey.
				if(OkConvertUtils.isNotEmpty(groupKey)){
					k = groupKey + "_" + key.toString();
				}
				// The recursive call collects into its own list ttt, so what the nested levels
				// produce is reached through the callbacks.
				List ttt = new LinkedList();
				groupObj.set(groupCallback.handleGroup(k,(Map) item,(JSONObject)groupObj.get() ));
				flattenGroups(ttt, (Map) item, groupCallback,(JSONObject)groupObj.get(),k);
			}
		});
	}



	/**
	 * 根据字段进行升序排列
	 * @param groupData
	 * @param groupName
	 */
	public static List<Map<String,Object>> sortByField(List<Map<String,Object>> groupData, String groupName) {
		//升序
		return groupData.stream().sorted(Comparator.comparing(e -> e.get(groupName).toString()))
				.collect(Collectors.toList());
	}
	/**
	 * 根据列的行顺序规则处理
	 */
	public static List<Map<String,Object>> sortByColumns(List<Map<String,Object>> groupData, List<GroupColumn> groupList) {
		// Each column whose sort is set and not "default" is chained with thenComparing in list
		// order. groupData is sorted in place and the same list is returned, unchanged when no
		// column qualifies.
		if (OkConvertUtils.isNotEmpty(groupList)) {
			Comparator comparator = null;
			for(int i = 0;i<groupList.size();i++){
				GroupColumn groupColumn = groupList.get(i);
				if(OkConvertUtils.isNotEmpty(groupColumn.getSort())
						&& !"default".equals(groupColumn.getSort())){
					Comparator currentComparator = buildColumnComparator(groupColumn);
					if(comparator!=null){
						comparator = comparator.thenComparing(currentComparator);
					}else {
						comparator=currentComparator;
					}
				}
			}
			if(null!=comparator){
				groupData.sort(comparator);
			}
		}
		return groupData;
	}

	/**
	 * 根据列的行顺序规则处理
	 */
	public static List<JSONObject> sortJsonRows(List<JSONObject> groupData, List<GroupColumn> groupList) {
		// Unlike sortByColumns, this method rewrites a "default" sort to "asc" on the caller's
		// GroupColumn objects, so those columns take part here and in any later use.
		if (OkConvertUtils.isNotEmpty(groupList)) {
			List sortList = new LinkedList();
			for(GroupColumn groupColumn : groupList){
				if("default".equals(groupColumn.getSort())){
					groupColumn.setSort("asc");
				}
				if(OkConvertUtils.isNotEmpty(groupColumn.getSort()) && !"default".equals(groupColumn.getSort())){
					sortList.add(groupColumn);
				}
			}
			// Separate branches build chains for one to five columns. With no qualifying column,
			// or with more than five, none of these branches runs and the list is returned in its
			// current order.
			if(sortList.size()==1){
				Comparator s1 = buildColumnComparator((GroupColumn)( sortList.get(0)));
				groupData.sort(s1);
			}
			if(sortList.size()==2){
				Comparator s1 = buildColumnComparator((GroupColumn)( sortList.get(0)));
				Comparator s2 = buildColumnComparator((GroupColumn)(sortList.get(1)));
				groupData.sort(s1.thenComparing(s2));
			}
			if(sortList.size()==3){
				Comparator s1 = buildColumnComparator((GroupColumn)( sortList.get(0)));
				Comparator s2 = buildColumnComparator((GroupColumn)(sortList.get(1)));
				Comparator s3 = buildColumnComparator((GroupColumn)( sortList.get(2)));
				groupData.sort(s1.thenComparing(s2).thenComparing(s3));
			}
			if(sortList.size()==4){
				Comparator s1 = buildColumnComparator((GroupColumn)( sortList.get(0)));
				Comparator s2 = buildColumnComparator((GroupColumn)(sortList.get(1)));
				Comparator s3 = buildColumnComparator((GroupColumn)( sortList.get(2)));
				Comparator s4 = buildColumnComparator((GroupColumn)( sortList.get(3)));
				groupData.sort(s1.thenComparing(s2).thenComparing(s3).thenComparing(s4));
			}
			if(sortList.size()==5){
				Comparator s1 = buildColumnComparator((GroupColumn)( sortList.get(0)));
				Comparator s2 = buildColumnComparator((GroupColumn)(sortList.get(1)));
				Comparator s3 = buildColumnComparator((GroupColumn)( sortList.get(2)));
				Comparator s4 = buildColumnComparator((GroupColumn)( sortList.get(3)));
				Comparator s5 = buildColumnComparator((GroupColumn)( sortList.get(4)));
				groupData.sort(s1.thenComparing(s2).thenComparing(s3).thenComparing(s4).thenComparing(s5));
			}
		}
		return groupData;
	}

	/**
	 * Builds an ascending comparator for one column and reverses it only when sort is exactly
	 * "desc".
	 */
	private static Comparator<Map> buildColumnComparator(GroupColumn groupColumn){
		Comparator<Map> comparator = null;
		if(OkConvertUtils.isNotEmpty(groupColumn.getTextOrders())){
			// textOrders is a "|"-separated list and a row ranks by its value's position in it.
			// For example, with "North|South|East" the value "East" gets rank 2, and a value
			// missing from the list gets -1, so it sorts before every listed value in ascending
			// order.
			comparator = Comparator.comparingInt(o -> Arrays.asList(groupColumn.getTextOrders().split("\\|"))
					.indexOf(o.get(groupColumn.getNoSuffixColumn()).toString()));
		}else{
			comparator = createValueComparator(groupColumn.getNoSuffixColumn(),groupColumn.getWidgetType());
		}
		if("desc".equals(groupColumn.getSort())){
			comparator = comparator.reversed();
		}
		return comparator;
	}

	/**
	 * The checks run in order: either value empty, then the "number" widget type, then matching
	 * Integer, Double or BigDecimal pairs, and string comparison in all other cases.
	 */
	public static Comparator<Map> createValueComparator(String key,String widgetType) {
		Comparator comparator=  (Comparator<Map>) (o1, o2) -> {
			//处理对象为空的情况
			Object s1= o1.getOrDefault(key,"");
			Object s2 = o2.getOrDefault(key,"");
			// When either side is empty the string forms are compared, which puts "" before any
			// non-empty value in ascending order.
			if(OkConvertUtils.isEmpty(s1)||OkConvertUtils.isEmpty(s2)){
				return s1.toString().compareTo(s2.toString());
			}
			// For "number" widgets both values are parsed as BigDecimal, so "10" sorts after "9"
			// where string order would put it before. Non-numeric text here throws
			// NumberFormatException.
			if(OkConvertUtils.isNotEmpty(widgetType) && ("number".equals(widgetType))){
				return new BigDecimal(s1.toString()).compareTo(new BigDecimal(s2.toString()));
			}
			if (s1 instanceof Integer && s2 instanceof Integer) {
				return  ((Integer) s1).compareTo((Integer) s2);
			}
			if (s1 instanceof Double && s2 instanceof Double) {
				// Doubles are compared through their decimal string forms as BigDecimal.
				return new BigDecimal(s1.toString()).compareTo(new BigDecimal(s2.toString()));
			} else if (s1 instanceof BigDecimal && s2 instanceof BigDecimal) {
				return ((BigDecimal) s1).compareTo((BigDecimal) s2);
			} else {
				return s1.toString().compareTo(s2.toString());
			}
		};
		return comparator;
	}

	/**
	 * 根据字段进行升序排列
	 * @param groupData
	 * @param groupName
	 */
	public static List<JSONObject> sortJsonByField(List<JSONObject> groupData, String groupName) {
		//升序
		return groupData.stream().sorted(Comparator.comparing(e -> e.get(groupName).toString()))
				.collect(Collectors.toList());
	}


	
	/**
	 * 根据列进行对象数组排序
	 *
	 * @param list
	 * @param sortnameArr
	 *            排序字段数组
	 */
	public static <E> void sortListByColumns(List<E> list, final List<GroupColumn> sortnameArr) {
		// Only columns with a sort that is set and not "default" are kept, in their given order.
		List sortList = new LinkedList();
		if (OkConvertUtils.isNotEmpty(sortnameArr)) {
			for(GroupColumn groupColumn : sortnameArr){
				if(OkConvertUtils.isNotEmpty(groupColumn.getSort()) && !"default".equals(groupColumn.getSort())){
					sortList.add(groupColumn);
				}
			}
		}
		// Columns are tried in order and the first non-zero result decides. A sort of "asc"
		// compares ascending and any other kept value compares descending.
		Collections.sort(list, new Comparator<E>() {

			@Override
			public int compare(E left, E right) {
				int ret = 0;
				try {
					for (int i = 0; i < sortList.size(); i++) {
						ret = compareByField(
								((GroupColumn)sortList.get(i)).getNoSuffixColumn(),
								"asc".equals(((GroupColumn)sortList.get(i)).getSort()), left, right);
						if (0 != ret) {
							break;
						}
					}
				} catch (Exception e) {
					// compareByField throws before ret is reassigned, so ret still holds 0 from
					// the earlier columns and the pair is treated as equal.
					e.printStackTrace();
				}
				return ret;
			}
		});

	}

	/**
	 * 根据列进行对象数组排序
	 *
	 * @param list
	 * @param sortnameArr
	 *            排序字段
	 */
	public static <E> void sortListByColumn(List<E> list, final GroupColumn sortnameArr) {
		//如果没有排序 不再进行
		if (OkConvertUtils.isNotEmpty(sortnameArr) && !"default".equals(sortnameArr.getSort())) {
			// Sorting is skipped when the column is empty or its sort is "default". A sort other
			// than "asc" orders the list descending.
			Collections.sort(list, new Comparator<E>() {

				@Override
				public int compare(E left, E right) {
					int ret = 0;
					try {
						ret = compareByField(
								sortnameArr.getNoSuffixColumn(),
								"asc".equals(sortnameArr.getSort()), left, right);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return ret;
				}
			});
		}

	}

	/**
	 * 通过对象中的属性进行比较
	 *
	 * @param sortname
	 * @param isAsc
	 * @param first
	 * @param second
	 * @return
	 * @throws Exception
	 */
	private static <E> int compareByField(final String sortname, final boolean isAsc, E first, E second)
			throws Exception {
		// Both sides are reduced to strings and compared lexicographically. Numbers and Dates are
		// first zero-padded to a common width so that string order matches numeric order.
		Object value1 = getFieldValue(first, sortname);
		Object value2 = getFieldValue(second, sortname);
		// A null field value compares as an empty string.
		String str1 = value1 == null ? "" : value1.toString();
		String str2 = value2 == null ? "" : value2.toString();
		// Numbers are padded to the longer string length; for example 9 and 10 give maxlen 2, then
		// "09" and "10", which compare in numeric order.
		if (value1 instanceof Number && value2 instanceof Number) {
			int maxlen = Math.max(str1.length(), str2.length());
			str1 = formatWithDigits((Number) value1, maxlen);
			str2 = formatWithDigits((Number) value2, maxlen);
		} else if (value1 instanceof Date && value2 instanceof Date) {
			long time1 = ((Date) value1).getTime();
			long time2 = ((Date) value2).getTime();
			// Dates compare through their epoch milliseconds, padded to the digit count of the
			// later time.
			int maxlen = Long.toString(Math.max(time1, time2)).length();
			str1 = formatWithDigits(time1, maxlen);
			str2 = formatWithDigits(time2, maxlen);
		}
		int ret;
		// For descending order the operands are swapped, not the result negated.
		if (isAsc) {
			ret = str1.compareTo(str2);
		} else {
			ret = str2.compareTo(str1);
		}
		return ret;
	}

	/**
	 * 获取对象中指定属性的值
	 *
	 * @param obj
	 * @param fieldName
	 * @return
	 * @throws Exception
	 */
	public static Object getFieldValue(Object obj, String fieldName) throws Exception {
		// A JSONObject yields the named field. Any other object is returned as is, so lists of
		// plain values such as strings compare by the value itself.
		if(obj instanceof JSONObject){
			JSONObject object = (JSONObject) obj;
			return object.get(fieldName);
		}else {
			return obj;
		}
	}

	/**
	 * 不足位数前补0
	 *
	 * @param numObj
	 * @param length
	 * @return
	 */
	public static String formatWithDigits(Number numObj, int length) {
		// NumberFormat.getInstance uses the default locale. Grouping is turned off so no
		// separators enter the compared string. Setting both minimum and maximum integer digits to
		// length left-pads with zeros, for example 7 with length 3 gives "007", and NumberFormat
		// drops high-order digits beyond length.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		nf.setMaximumIntegerDigits(length);
		nf.setMinimumIntegerDigits(length);
		return nf.format(numObj);
	}

	/**
	 * 对数据按照一定规则进行分组
	 * 例如按照地区字段，列出不同地区下面的详细数据
	 * @param data
	 * @param groupName
	 */

	public static Map groupByField(List<Map<String,Object>> data, String groupName) {
		// Rows whose value is empty are dropped, which also keeps null keys away from groupingBy.
		// Groups follow the order in which each value first appears.
		return data.stream().filter(item->OkConvertUtils.isNotEmpty(item.get(groupName))).collect(Collectors.groupingBy(e -> e.get(groupName), LinkedHashMap::new,  Collectors.toList()));
	}

	/**
	 * 按key对map排序
	 * @param map
	 * @param <K>
	 * @param <V>
	 * @param isDesc
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <K extends Comparable<? super K>, V > Map<K, V> sortMapByKey(Map<K, V> map,boolean isDesc) {
		// Entries are copied into a new LinkedHashMap in sorted key order, so the result keeps
		// that order and the input map is left as it was.
		Map<K, V> result = Maps.newLinkedHashMap();
		if(isDesc) {
			map.entrySet().stream().sorted(Map.Entry.<K,V>comparingByKey().reversed()).forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
		}else {
			map.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
		}
		return result;
	}

	/**
	 * 按value对map排序
	 * @param map
	 * @param <K>
	 * @param <V>
	 * @param isDesc
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <K,V extends Comparable<? super V>> Map<K, V> sortMapByValue(Map<K,V> map,boolean isDesc) {
		// Same as sortMapByKey but ordered by value; equal values keep the source map's iteration
		// order because the stream sort is stable.
		Map<K, V> result=Maps.newLinkedHashMap();
		if(isDesc) {
			map.entrySet().stream().sorted(Map.Entry.<K,V>comparingByValue().reversed()).forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
		}else {
			map.entrySet().stream().sorted(Map.Entry.<K,V>comparingByValue()).forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
		}
		return result;
	}

	
	
	
	
	
	
	/**
	 * 获取处理之后的同一级数据名称 个数 放在list中
	 * @param list
	 * @param groupData
	 * @param groupName
	 */
	@SuppressWarnings("unchecked")
	public  void  countGroups(List<Map> list, Map groupData, String groupName) {
		 // Recursively adds one single-entry map per leaf list, holding the leaf's key and its row
		 // count; for example {"East":[r1,r2]} adds {"East":2}. Leaves appear in the tree's
		 // iteration order.
		 groupData.forEach((k,v)->{
			 if(v instanceof ArrayList){
				 Map map = new HashMap(5);
				 List jsonObjects = (List)v;
				 map.put(k.toString(), jsonObjects.size());
				 list.add(map);
			 }else{
				 countGroups(list,(Map)v,groupName);
			 }
		 }
		);
	}

	/**
	 * 解析标签 返回分组字段集合
	 */
	public static List<GroupColumn> parseGroupColumns(JSONObject row){
		// Cells are first ordered by numeric column index because the total-field step below
		// depends on left-to-right order.
		List list = new ArrayList();
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			//这里根据列排序
			cells = sortCellsByIndex(cells);
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				String cellText= cellObject.getString("text");
				String funcname = cellObject.getString("funcname");
				String textOrders = cellObject.getString("textOrders");
				String totalText = cellObject.getString("subtotalText");
				// A cell without a sort setting is treated as "asc".
				String sort = OkConvertUtils.getString(cellObject.getString("sort"),"asc");
				if (OkConvertUtils.isNotEmpty(cellText)) {
					String fieldName = RegexMatches.matchField(cellText, 2);
					// "groupRight(" does not contain the text "group(", so right-group cells are
					// not picked up here.
					if (OkConvertUtils.isNotEmpty(fieldName) && fieldName.indexOf("group(")>-1) {
						// The argument of group(...) has any ")" removed to leave the bare column
						// name.
						String groupName = RegexMatches.matchArgument(fieldName, 2).replace(")", "");
						if (OkConvertUtils.isNotEmpty(groupName)) {
							GroupColumn groupColumn = new GroupColumn();
							groupColumn.setFuncName(funcname);
							groupColumn.setColumn(groupName);
							groupColumn.setDirection("up");
							groupColumn.setSort(sort);
							groupColumn.setTextOrders(textOrders);
							groupColumn.setTotalText(totalText);
							list.add(groupColumn);
						}
					}else{
						// The first tagged non-group cell to the right of a group cell sets that
						// GroupColumn's total field. Later cells do not overwrite it because the
						// total field must still be empty.
						if(OkConvertUtils.isNotEmpty(list) && OkConvertUtils.isEmpty(((GroupColumn)list.get(list.size()-1)).getTotalField())){
							// 对计算字段的解析
							((GroupColumn)list.get(list.size()-1)).setTotalField(fieldName);
						}
					}
				}
			}
		}
		// The reversal puts the rightmost group column first; for example group(region) at column
		// 1 and group(province) at column 2 give [province, region].
		Collections.reverse(list);
		return list;
	}

	/**
	 * 解析标签 返回分组字段集合
	 */
	public static List<String> parseGroupNames(JSONObject row){
		// Both group( and groupRight( tags are collected. Cells are not re-sorted here, so the
		// order follows the cells object's own iteration order before the reversal.
		List list = new ArrayList();
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				String cellText= cellObject.getString("text");
				if (OkConvertUtils.isNotEmpty(cellText)) {
					String fieldName = RegexMatches.matchField(cellText, 2);
					if (OkConvertUtils.isNotEmpty(fieldName)) {
						boolean group = fieldName.indexOf("group(")>-1;
						boolean groupRight = fieldName.indexOf("groupRight(")>-1;
						if(group || groupRight){
							String groupName = RegexMatches.matchArgument(fieldName, 2).replace(")", "");
							if (OkConvertUtils.isNotEmpty(groupName)) {
								list.add(groupName);
							}
						}
					}
				}
			}
		}
		Collections.reverse(list);
		return list;
	}

	/**
	 * 解析右边分组标签
	 * @param row
	 * @return
	 */
	public static GroupColumn parseRightGroupColumn(JSONObject row){
		// The loop does not stop at a match, so when a row has several groupRight cells the last
		// one in iteration order is returned, and null when there is none.
		GroupColumn groupName = null;
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				if(OkConvertUtils.isNotEmpty(cellObject)){
					String cellText= cellObject.getString("text");
					String sort = OkConvertUtils.getString(cellObject.getString("sort"),"asc");
					if (OkConvertUtils.isNotEmpty(cellText)) {
						String fieldName = RegexMatches.matchField(cellText, 2);
						if (OkConvertUtils.isNotEmpty(fieldName) && fieldName.indexOf("groupRight(")>-1) {
							// The suffix is everything after the last "}" of the cell text; for
							// example text ending in "}_total" gives "_total", and text without
							// "}" is taken whole.
							String suffix = cellText.substring(cellText.lastIndexOf("}")+1);
							groupName = new GroupColumn();
							String field = RegexMatches.matchArgument(fieldName, 2).replace(")", "");
							groupName.setColumn(field);
							groupName.setSort(sort);
							groupName.setSuffixText(suffix);
							groupName.setDirection("right");
						}
					}
				}
			}
		}
		return groupName;
	}

	/**
	 * 统计占位符#{}的格子数量
	 * @param row
	 * @return
	 */
	public static Integer countPlaceholderCells(JSONObject row){
		// Counts the cells whose text contains the placeholder opener "#{".
		GroupColumn groupName = null;
		JSONObject cells = row.getJSONObject("cells");
		Integer tagCount = 0;
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				if(OkConvertUtils.isNotEmpty(cellObject)){
					String cellText= cellObject.getString("text");
					if (OkConvertUtils.isNotEmpty(cellText) && OkConvertUtils.isNotEmpty(cellText) && cellText.indexOf("#{")>-1) {
						tagCount += 1;
					}
				}
			}
		}
		return tagCount;
	}

	
	/**
	 * 解析列表获取全部右分组字段集合
	 */
	public static List<GroupColumn> parseGroupColumnsFromRows(JSONObject rows){
		// Each row adds at most one GroupColumn, namely its last groupRight cell. Entries of rows
		// that are not JSON objects are skipped.
		List groupName = new ArrayList();
		for(Map.Entry<String, Object> rowEntry : rows.entrySet()) {
			Object row = rowEntry.getValue();
			if(row instanceof JSONObject){
				GroupColumn groupColumn = parseRightGroupColumn((JSONObject)row);
				if(OkConvertUtils.isNotEmpty(groupColumn)){
					groupName.add(groupColumn);
				}
			}
		}
		return groupName;
	}

	/**
	 * 统计列表中占位符数量
	 * @param rows
	 * @return
	 */
	public static Integer countPlaceholdersInRows(JSONObject rows){
		// Returns the count of the first row that has any placeholder, not a total over all rows;
		// 0 when no row has one.
		for(Map.Entry<String, Object> rowEntry : rows.entrySet()){
			Object row = rowEntry.getValue();
			if(row instanceof JSONObject){
				Integer tagCount = countPlaceholderCells((JSONObject)row);
				if(tagCount>0){
					return tagCount;
				}
			}
		}
		return 0;
	}

	/**
	 * 获取设置了aggregate的单元格文本
	 * @return
	 */
	public static String getAggregateText(JSONObject row){
		// The text of the last cell, in iteration order, that has both an aggregate setting and
		// text wins; "" when there is none.
		String groupName = "";
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				if(OkConvertUtils.isNotEmpty(cellObject)){
					String aggregate = cellObject.getString("aggregate");
					if(OkConvertUtils.isNotEmpty(aggregate)){
						String cellText= cellObject.getString("text");
						if (OkConvertUtils.isNotEmpty(cellText)) {
							groupName = cellText;
						}
					}
				}
			}
		}
		return groupName;
	}

	/**
	 * 获取分类汇总分组字段
	 */
	public static List<String> getSubtotalGroupFields(JSONObject row){
		//分类汇总分组字段
		List subtotalGroupField = new ArrayList();
		// Only cells marked subtotal "groupField" whose field carries a group( or groupRight( tag
		// contribute their column name.
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				if(OkConvertUtils.isNotEmpty(cellObject)){
					String subtotal = cellObject.getString("subtotal");
					if(OkConvertUtils.isNotEmpty(subtotal) && "groupField".equals(subtotal)){
						String cellText = cellObject.getString("text");
						if(OkConvertUtils.isNotEmpty(cellText)){
							String fieldName = RegexMatches.matchField(cellText, 2);
							if (OkConvertUtils.isNotEmpty(fieldName)) {
								boolean group = fieldName.indexOf("group(")>-1;
								boolean groupRight = fieldName.indexOf("groupRight(")>-1;
								if(group || groupRight){
									String groupName = RegexMatches.matchArgument(fieldName, 2).replace(")", "");
									subtotalGroupField.add(groupName);
								}
							}
						}
					}
				}
			}
		}
		return subtotalGroupField;
	}



	/**
	 * 获取dynamic 计算函数单元格
	 * @param row
	 * @return
	 */
	public static List<FuncField> parseDynamicFuncFields(JSONObject row){
		// Only cells that have a funcname and whose field carries a dynamic( tag are kept.
		// decimalPlaces is read through OkConvertUtils.getInt with 2 as its default.
		List list = new ArrayList();
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				if(OkConvertUtils.isNotEmpty(cellObject)){
					String funcname = cellObject.getString("funcname");
					Integer decimalPlaces = OkConvertUtils.getInt(cellObject.getString("decimalPlaces"), 2);
					if (OkConvertUtils.isNotEmpty(funcname)) {
						FuncField funcField = new FuncField();
						funcField.setFuncName(funcname);
						funcField.setDecimalPlaces(decimalPlaces);
						String cellText= cellObject.getString("text");
						if (OkConvertUtils.isNotEmpty(cellText)) {
							String fieldName = RegexMatches.matchField(cellText, 2);
							if (OkConvertUtils.isNotEmpty(fieldName)  && fieldName.indexOf("dynamic(")>-1){
								String groupName = RegexMatches.matchArgument(fieldName, 2).replace(")", "");
								funcField.setFieldName(groupName);
								if (OkConvertUtils.isNotEmpty(groupName)) {
									list.add(funcField);
								}
							}
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * 获取计算函数单元格
	 */
	public static List<FuncField> parseFuncFields(JSONObject row){
		// Unlike parseDynamicFuncFields, any cell with a funcname and a non-empty field qualifies,
		// and the whole field expression becomes the field name.
		List list = new ArrayList();
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				if(OkConvertUtils.isNotEmpty(cellObject)){
					String funcname = cellObject.getString("funcname");
					Integer decimalPlaces = OkConvertUtils.getInt(cellObject.getString("decimalPlaces"), 2);
					if (OkConvertUtils.isNotEmpty(funcname)) {
						FuncField funcField = new FuncField();
						funcField.setFuncName(funcname);
						funcField.setDecimalPlaces(decimalPlaces);
						String cellText= cellObject.getString("text");
						if (OkConvertUtils.isNotEmpty(cellText)) {
							String fieldName = RegexMatches.matchField(cellText, 2);
							funcField.setFieldName(fieldName);
							if (OkConvertUtils.isNotEmpty(fieldName)) {
								list.add(funcField);
							}
						}
					}
				}
			}
		}
		return list;
	}

	
	
	/**
	 * for左循环中 解析左侧列分组
	 * @param row
	 * @return
	 */
	public static List<JSONObject> collectGroupCells(JSONObject row){
		// Returns the cell objects themselves rather than names, so changes the caller makes to
		// them show up in the row.
		List list = new ArrayList();
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				if(OkConvertUtils.isNotEmpty(cellObject)){
					String cellText= cellObject.getString("text");
					if (OkConvertUtils.isNotEmpty(cellText)) {
						String fieldName = RegexMatches.matchField(cellText, 2);
						if (OkConvertUtils.isNotEmpty(fieldName)) {
							boolean group = fieldName.indexOf("group(")>-1;
							boolean groupRight = fieldName.indexOf("groupRight(")>-1;
							if(group || groupRight){
								String groupName = RegexMatches.matchArgument(fieldName, 2).replace(")", "");
								if (OkConvertUtils.isNotEmpty(groupName)) {
									list.add(cellObject);
								}
							}
						}
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * 解析列表获取全部动态列集合
	 */
	public static List<DynamicColumn> parseDynamicColumns(JSONObject row){
		// A cell can add two entries: one named by its dynamic( argument, and one named by the
		// whole field when the field contains a keyword from CommonConstants.FUNCTION_KEYWORDS.
		// The list is reversed at the end.
		List list = new ArrayList();
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				if(OkConvertUtils.isNotEmpty(cellObject)){
					String cellText= cellObject.getString("text");
					String display = cellObject.getString("display");
					if (OkConvertUtils.isNotEmpty(cellText)) {
						String fieldName = RegexMatches.matchField(cellText, 2);
						if (OkConvertUtils.isNotEmpty(fieldName)  && fieldName.indexOf("dynamic(")>-1){
							String groupName = RegexMatches.matchArgument(fieldName, 2).replace(")", "");
							if (OkConvertUtils.isNotEmpty(groupName)) {
								DynamicColumn dynamicColumn = new DynamicColumn();
								dynamicColumn.setName(groupName);
								dynamicColumn.setStyle(display);
								list.add(dynamicColumn);
							}
						}
						if (OkConvertUtils.isNotEmpty(fieldName) && containsAny(fieldName,CommonConstants.FUNCTION_KEYWORDS)){
							DynamicColumn dynamicColumn = new DynamicColumn();
							dynamicColumn.setName(fieldName);
							dynamicColumn.setStyle(display);
							list.add(dynamicColumn);
						}
					}
				}
			}
		}
		Collections.reverse(list);
		return list;
	}

	/**
	 * for左循环中 解析列动态属性
	 * @param row
	 * @return
	 */
	public static List<JSONObject> collectDynamicCells(JSONObject row){
		// Same test as parseDynamicColumns, but returns the cell objects in iteration order
		// without reversing. A cell is kept only when matchArgument yields a non-empty name.
		List list = new LinkedList();
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				if(OkConvertUtils.isNotEmpty(cellObject)){
					String cellText= cellObject.getString("text");
					if (OkConvertUtils.isNotEmpty(cellText)) {
						String fieldName = RegexMatches.matchField(cellText, 2);
						if (OkConvertUtils.isNotEmpty(fieldName)) {
							boolean dynamic = fieldName.indexOf("dynamic(")>-1;
							boolean function = containsAny(fieldName, CommonConstants.FUNCTION_KEYWORDS);
							if(dynamic || function){
								String groupName = RegexMatches.matchArgument(fieldName, 2).replace(")", "");
								if (OkConvertUtils.isNotEmpty(groupName)) {
									list.add(cellObject);
								}
							}
						}
					}
				}
			}
		}
		return list;
	}


	/**
	 * 获取单元格位置数组
	 * @param row
	 * @return
	 */
	public static Integer[] getDynamicCellRange(JSONObject row){
		// Collects the column indexes of dynamic or function cells and returns the smallest and
		// largest; for example cells 3, 5 and 4 give [3,5]. A row with none gives {0,0}.
		List list = new LinkedList();
		JSONObject cells = row.getJSONObject("cells");
		if(cells != null){
			cells.forEach((key,obj)->{
				JSONObject cellObject = (JSONObject)obj;
				if(OkConvertUtils.isNotEmpty(cellObject)){
					String cellText= cellObject.getString("text");
					if (OkConvertUtils.isNotEmpty(cellText)) {
						String fieldName = RegexMatches.matchField(cellText, 2);
						if (OkConvertUtils.isNotEmpty(fieldName)) {
							boolean dynamic = fieldName.indexOf("dynamic(")>-1 ||containsAny(fieldName, CommonConstants.FUNCTION_KEYWORDS);
							if(dynamic){
								// Cell keys are parsed as integers, so a non-numeric key here
								// throws NumberFormatException.
								list.add(Integer.valueOf(key));
							}
						}
					}
				}
			});
		}

		Integer[] dynamicCellRange = {0,0};
		if(OkConvertUtils.isNotEmpty(list)){
			Collections.sort(list);
			dynamicCellRange = new Integer[]{(Integer) list.get(0), (Integer) (list.get(list.size()-1))};
		}
		return dynamicCellRange;
	}
	
	
	/**
	 * 将 groupNames 数组分组内容重新分组
	 * @param data
	 * @param groupNames
	 * @return
	 */
	public static Map groupByColumns(List<Map<String,Object>> data, List<GroupColumn> groupNames) {
		// The first column is grouped directly, which throws NullPointerException on a null key
		// because groupingBy rejects those. Each remaining column is then applied level by level
		// through groupByColumn.
		if (OkConvertUtils.isNotEmpty(groupNames)) {
			Map list = data.stream().collect(Collectors.groupingBy(e -> e.get(groupNames.get(0).getNoSuffixColumn()),
					LinkedHashMap::new, Collectors.toList()));
			// This removes the first column from the caller's list, so the list passed in is
			// shorter afterwards.
			groupNames.remove(0);
			for (GroupColumn groupName: groupNames) {
				groupByColumn(list, groupName);
			}
			return list;
		}
		// Returns null, not an empty map, when no group columns are given.
		return null;
	}
	

	
	/**
	 * 构建列表字母合并排序格式
	 * @param mergesMap
	 * @return
	 */
	public static JSONArray buildLetterMergeRanges(Map<String, JSONObject> mergesMap){
		// Only merge values that are not JSONArray are handled, and they are cast to Integer[].
		// merges[0] is the row span and merges[1] a column offset.
		JSONArray jsonArray = new JSONArray();
		if (OkConvertUtils.isNotEmpty(mergesMap)){
			for(Map.Entry<String, JSONObject> mergeObj : mergesMap.entrySet()){
				JSONObject cellObject= mergeObj.getValue();
				Object mergesObj= cellObject.get("merge");
				if(OkConvertUtils.isNotEmpty(mergesObj)){
					Boolean tag = mergesObj instanceof JSONArray;
					if(!tag){
						Integer[] merges = (Integer[])mergesObj;
						String cellIndex = cellObject.getString("cellIndex");
						String rowIndex = cellObject.getString("rowIndex");
						if(OkConvertUtils.isNotEmpty(merges)){
							Integer span = merges[0];
							Integer end = Integer.parseInt(rowIndex) + span;
							// 65 is the character code of 'A', so the column letter is 'A' plus
							// the offset plus the cell index. For example cellIndex 1, merges
							// {2,0} and rowIndex 3 give 66, letter 'B', and the range "B3:B5".
							Integer col = 65 + Integer.parseInt(merges[1].toString()) + Integer.parseInt(cellIndex);
							char letter = (char)Integer.parseInt(col.toString());
							jsonArray.add(String.valueOf(letter) + rowIndex + ":" + String.valueOf(letter) + end);
						}
					}
				}
			}
		}
		return jsonArray;
	}
	
	
	/**
	 * 构建excel ABC合并命名格式
	 * @param mergesMap
	 * @return
	 */
	public static JSONArray buildExcelMergeRanges(Map<String, JSONObject> mergesMap) {
		// Here the merge value must be a JSONArray and the map key is the zero-based start column.
		// Both column and row are moved to 1-based before the letters are built.
		JSONArray jsonArray = new JSONArray();
		if(OkConvertUtils.isNotEmpty(mergesMap)) {
			for (Map.Entry<String, JSONObject> mergeObj : mergesMap.entrySet()) {
				Object beginCellKey = mergeObj.getKey();
				JSONObject cellObject = mergeObj.getValue();
				JSONArray merges = (JSONArray) cellObject.get("merge");
				String rowIndex = cellObject.getString("rowIndex");
				if (OkConvertUtils.isNotEmpty(merges) && OkConvertUtils.isNotEmpty(rowIndex)) {
					Integer span = merges.getInteger(1);
					// For example key "2", merge [0,1] and rowIndex "4" give begin 3, end 4 and
					// row 5, so the range is toLetters(3) with 5 through toLetters(4) with 5.
					Integer begin = Integer.parseInt(beginCellKey.toString()) + 1;
					Integer end = begin + Integer.parseInt(span.toString());
					Integer rowI = Integer.parseInt(rowIndex)+1;
					jsonArray.add(ExcelColumn.toLetters(begin) + rowI + ":" + ExcelColumn.toLetters(end) + rowI);
				}
			}
		}
		return jsonArray;
	}

	
	/**
	 * 从指定位置开始改变字母
	 * @param newNextCell
	 * @param index
	 */
	public static void renumberCellLetters(JSONObject newNextCell, Integer index){
		// Rewrites every column letter found by RegexMatches.matchColumnLetters in the cell text
		// and stores the new text back into the same cell object.
		String text=  newNextCell.getString("text");
		Set letter = RegexMatches.matchColumnLetters(text);
		if(OkConvertUtils.isNotEmpty(letter)){
			for(String s :(Set<String>)letter){
				// An empty entry ends the loop, so letters after it in the set are left unchanged.
				if(OkConvertUtils.isEmpty(s)){
					break;
				}
				//取出当前字母并转成数字
				Integer columnNumber = ExcelColumn.toNumber(s, s.length());
				//当前数字与对齐列之间的差距
				columnNumber = columnNumber+(index-columnNumber)+1;
				//重新赋值到单元格中
				String newLetter = ExcelColumn.toLetters(columnNumber);
				// The lookbehind, bounded to 10 characters as Java requires a finite maximum, and
				// the lookahead limit the replacement to letters inside a pair of parentheses.
				// Text outside function arguments keeps its letters.
				String reg = "(?<=\\([^()]{0,10})"+s+"(?=[^()]*\\))";
				text = text.replaceAll(reg,newLetter);
			}
		}
		newNextCell.put("text", text);
	}
	
	/**
	 * 替换该行中包含指定文本的单元格内容
	 * @param row
	 * @param cellReplaceHandler
	 * @param hasText
	 * @return
	 */
	public static JSONObject replaceCellTextsInRow(JSONObject row,
												   CellReplaceHandler cellReplaceHandler,
												   String... hasText){
		// Case-sensitive form of replaceCellsContaining.
		return replaceCellsContaining(row, false, cellReplaceHandler, hasText);
	}
	
	public static JSONObject replaceCellsContaining(JSONObject row, Boolean ignoreCase,
												   CellReplaceHandler cellReplaceHandler,
												   String... supportExcelExpressions){
		// Every cell whose text contains one of the expressions is rewritten in place with the
		// handler's result, and the original text is then passed to ReportUtil.recordOriginalText.
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				if(OkConvertUtils.isNotEmpty(cellObject)){
					String cellText= cellObject.getString("text");
					if (OkConvertUtils.isNotEmpty(cellText)) {
						for(String text :supportExcelExpressions){
							// The handler always receives the original cellText, so when several
							// expressions match, each call starts from the same input.
							Boolean hasTag = cellText.indexOf(text)!=-1;
							if(ignoreCase){
								// With ignoreCase only the cell text is upper-cased, so the
								// expressions must already be given in upper case to match.
								hasTag = cellText.toUpperCase().indexOf(text)!=-1;
							}
							if(hasTag){
								String result = cellReplaceHandler.handler(row, cellText);
								cellObject.put("text", result);
								ReportUtil.recordOriginalText(cellObject, cellText);
							}
						}

					}
				}
			}
		}
		return row;
	}

	/**
	 * 替换包含::的单元格
	 * @param row
	 * @param ignoreCase
	 * @param cellReplaceHandler
	 * @return
	 */
	public static JSONObject replaceExpressionCells(JSONObject row, Boolean ignoreCase,
													  CellReplaceHandler cellReplaceHandler){
		// Only cells containing "::" are rewritten. Unlike replaceCellsContaining, the original
		// text is not recorded.
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				if(OkConvertUtils.isNotEmpty(cellObject)){
					String cellText= cellObject.getString("text");
					if (OkConvertUtils.isNotEmpty(cellText)) {
						//只替换有含::的字段
						if(cellText.contains("::")){
							String result = cellReplaceHandler.handler(row, cellText);
							cellObject.put("text", result);
						}
					}
				}
			}
		}
		return row;
	}
	
	/**
	 *  替换各行中包含指定文本的单元格内容
	 * @param rows
	 * @return
	 */
	public static JSONObject replaceCellTextsInRows(JSONObject rows,
													CellReplaceHandler cellReplaceHandler,
													String... hasText){
		// Each entry that is a JSON object is treated as a row and rewritten in place; other
		// entries are skipped.
		for(Map.Entry<String, Object> rowEntry : rows.entrySet()){
			Object row = rowEntry.getValue();
			if(row instanceof JSONObject){
				replaceCellTextsInRow((JSONObject)row, cellReplaceHandler, hasText);
			}
		}
		return rows;
	}
	
	/**
	 *  该行中单元格包含指定字符
	 * @param row
	 * @return
	 */
	public static Boolean hasCellContaining(JSONObject row, String... include){
		// True as soon as any cell text contains any of the given strings. The loop still visits
		// every cell.
		Boolean tag = false;
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				String cellText= cellObject.getString("text");
				if (OkConvertUtils.isNotEmpty(cellText)) {
					for(String text :include){
						if(cellText.indexOf(text) != -1){
							tag = true;
						}
					}
				}
			}
		}
		return tag;
	}


	/**
	 * Check if a field contains any of the given substrings.
	 * @param field 要检查的字符串
	 * @param include 包含的子字符串数组
	 * @return 如果字符串中包含任何一个子字符串，则返回true；否则返回false
	 */
	public static Boolean containsAny(String field, String... include) {
		// An empty field gives false, and the loop stops at the first substring found.
		Boolean tag = false;
		// 使用OkConvertUtils类的isNotEmpty()方法判断字符串是否为空
		if(OkConvertUtils.isNotEmpty(field)){
			for(String text :include){
				// 判断字符串中是否包含子字符串
				if(field.indexOf(text) != -1){
					tag = true;
					break;
				}
			}
		}
		return tag;
	}
	
	/**
	 *  该行中单元格包含指定字符，同时未包含未指定字符
	 * @param row
	 * @return
	 */
	public static Boolean hasIncludedNotExcluded(JSONObject row, String[] include, String[] notInclude){
		// The two tests are over the whole row, not per cell. It is true when some cell contains
		// an include string and no cell contains a notInclude string; for example "a" in one cell
		// and "b" in another, with notInclude {"b"}, gives false.
		Boolean tag1 = false;
		Boolean tag2 = true;
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				if(OkConvertUtils.isNotEmpty(cellObject)){
					if(OkConvertUtils.isNotEmpty(cellObject)){
						String cellText= cellObject.getString("text");
						if(OkConvertUtils.isNotEmpty(cellText)){
							for(String text :include){
								if(cellText.indexOf(text) != -1){
									tag1 = true;
								}
							}
							for(String text :notInclude){
								if(cellText.indexOf(text) != -1){
									tag2 = false;
								}
							}
						}
					}
				}
			}
		}
		return tag1 && tag2;
	}
	
	/**
	 *  该行中单元格不包含指定字符
	 * @param row
	 * @return
	 */
	public static Boolean hasNoneOf(JSONObject row, String... notInclude){
		// True when no cell text contains any of the strings, including a row with no cells
		// object.
		Boolean tag = true;
		JSONObject cells = row.getJSONObject("cells");
		if(cells instanceof JSONObject){
			for(Map.Entry<String, Object> cellEntity: cells.entrySet()){
				JSONObject cellObject = (JSONObject)cellEntity.getValue();
				if(OkConvertUtils.isNotEmpty(cellObject)){
					if(OkConvertUtils.isNotEmpty(cellObject)){
						String cellText= cellObject.getString("text");
						if(OkConvertUtils.isNotEmpty(cellText)){
							for(String text :notInclude){
								if(cellText.indexOf(text) != -1){
									tag = false;
								}
							}
						}
					}
				}
			}
		}
		return tag;
	}

	/**
	 * Checks whether the given String contains none of the given Strings
	 * @param field      the String to check
	 * @param notInclude the array of Strings to look for in the String
	 * @return true if the String contains none of the Strings in notInclude, false otherwise
	 */
	public static Boolean containsNone(String field, String... notInclude) {
		// An empty field gives true since it contains nothing.
		Boolean tag = true;
		if(OkConvertUtils.isNotEmpty(field)){
			for(String text :notInclude){
				if(field.indexOf(text) != -1){
					tag = false;
				}
			}
		}
		return tag;
	}
	
	/**
	 * Returns the text of the first cell, in iteration order, that has aggregate "eachTitle" or
	 * direction "right"; null when there is none.
	 */
	public static String findEachTitleOrRightText(JSONObject cells) {
		for (Map.Entry<String, Object> entry : cells.entrySet()) {
			JSONObject cell = (JSONObject) entry.getValue();
			String ageregate = cell.getString("aggregate");
			String direction = cell.getString("direction");
			String text = cell.getString("text");
			if (OkConvertUtils.isNotEmpty(ageregate) && "eachTitle".equals(ageregate)) {
				return text;
			}
			if(OkConvertUtils.isNotEmpty(direction) && "right".equals(direction)){
				return text;
			}
		}
		return null;
	}
	
	/**
	 * Returns the row's cells object itself, not a copy, when no cell has direction "right", and
	 * null as soon as one does.
	 */
	public static JSONObject getLastRowCellsIfNoRight(JSONObject lastRow){
		JSONObject lastCellObj = lastRow.getJSONObject("cells");
		for (Map.Entry<String, Object> entry : lastCellObj.entrySet()) {
			JSONObject cell = (JSONObject) entry.getValue();
			String direction = cell.getString("direction");
			String text = cell.getString("text");
			if(OkConvertUtils.isNotEmpty(direction) && "right".equals(direction)){
				return null;
			}
		}
		return lastCellObj;
	}

	public static void main(String[] args) {
		String json = "[{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1066789\",\"saleDate\":\"1月\",\"gift\":\"15546\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"2084\",\"saleDate\":\"1月\",\"gift\":\"20-0\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"20000\",\"saleDate\":\"1月\",\"gift\":\"2000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"29885\",\"saleDate\":\"1月\",\"gift\":\"2090\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"18327\",\"saleDate\":\"1月\",\"gift\":\"10800\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"29000\",\"saleDate\":\"1月\",\"gift\":\"109000\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10800\",\"saleDate\":\"1月\",\"gift\":\"1800\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1762789\",\"saleDate\":\"2月\",\"gift\":\"17346\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"60084\",\"saleDate\":\"2月\",\"gift\":\"52000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"50000\",\"saleDate\":\"2月\",\"gift\":\"4000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"20485\",\"saleDate\":\"2月\",\"gift\":\"2050\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"151327\",\"saleDate\":\"2月\",\"gift\":\"10050\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"24000\",\"saleDate\":\"2月\",\"gift\":\"1500\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10000\",\"saleDate\":\"2月\",\"gift\":\"1090\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1062789\",\"saleDate\":\"3月\",\"gift\":\"15946\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"20084\",\"saleDate\":\"3月\",\"gift\":\"2080\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"20000\",\"saleDate\":\"3月\",\"gift\":\"2700\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"20885\",\"saleDate\":\"3月\",\"gift\":\"3400\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"151327\",\"saleDate\":\"3月\",\"gift\":\"35000\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"20000\",\"saleDate\":\"3月\",\"gift\":\"30600\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10000\",\"saleDate\":\"3月\",\"gift\":\"3000\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"166549\",\"saleDate\":\"1月\",\"gift\":\"16788\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"466549\",\"saleDate\":\"2月\",\"gift\":\"56788\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"366549\",\"saleDate\":\"3月\",\"gift\":\"66788\",\"proportion\":\"10%\"}]";

		String json2 = "[{\"test\":2,\"test2\":6,\"name\":\"郑州\"},{\"test\":1,\"test2\":9,\"name\":\"北京\"},{\"test\":3,\"test2\":1,\"name\":\"上海1\"},{\"test\":3,\"test2\":3,\"name\":\"上海2\"},{\"test\":3,\"test2\":2,\"name\":\"上海3\"}]";
		List<Map<String,Object>> data = (List<Map<String,Object>>) JSONArray.parse(json2);
		Comparator<Map<String,Object>> aa = Comparator.comparing(item -> item.get("test").toString());
		Comparator<Map<String,Object>> bb = Comparator.comparing(item -> item.get("test2").toString());
		// List.sort is stable, so after the second sort the rows are ordered by the string form of
		// test2, and rows with equal test2 keep the order from the first sort.
		data.sort(aa);
		data.sort(bb);
		System.out.println("");
		
		

		//判断包含特殊字符
		 String regEx = "[ _`~!@#$%^&*()+=|{}':;',\\[\\].·<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";
		Pattern pattern = Pattern.compile(regEx);
		Matcher  matcher = pattern.matcher("dsfsdfsfd@sdfsfsdf#");
		boolean find = matcher.find();
		String replaceAll = matcher.replaceAll("").trim();
		
		String aaaaaa = "33.56";
		Integer ww =Integer.parseInt(aaaaaa);

	}
	
	
	/**
	 * 解析excel、cell 内容为json对象 Key排序
	 *
	 * @param obj
	 * @return
	 */
	public static JSONObject sortCellsByIndex(JSONObject obj){
		// Keys are parsed into a TreeSet of integers so that cells are ordered numerically; "10"
		// comes after "9" here, while string order would put it first.
		Set set = obj.keySet();
		Set intSet = new TreeSet(new Comparator() {
			public int compareValues(Integer o1, Integer o2) {
				return o1.compareTo(o2);
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareValues((Integer) o1, (Integer) o2);
			}
		});
		//遍历key集合，转成数字并添加到treeset中，元素默认已经有序
		for(String key : (Set<String>)set){
			try {
				Integer temp = Integer.parseInt(key);
				if(temp !=null){
					intSet.add(temp);
				}
			}catch (Exception e){
				// A non-numeric key is logged and its cell is left out of the returned object.
				logger.error(e.getMessage(), e);
			}
		}
		// The true flag makes fastjson keep insertion order, so the numeric ordering survives. The
		// cell values are the same objects as in obj.
		JSONObject json = new JSONObject(true);
		for (Integer key : (Set<Integer>)intSet) {
			String keyStr = key.toString();
			json.put(keyStr, obj.get(keyStr));
		}
		return json;
	}
	
	
	/**
	 * 对右循环中隐藏行列信息进行处理
	 * @param renderInfo
	 * @param dynamicCellRange
	 * @param rightLoopTimes
	 */
	public static void shiftHiddenColumns(RenderInfo renderInfo,Integer[] dynamicCellRange, int rightLoopTimes){
		
		// After a right loop repeats the dynamic columns rightLoopTimes more times, this rewrites
		// the hidden column ranges and their per-range conditions so they point at the shifted and
		// copied columns.
		JSONObject hiddenRowsAndCols = renderInfo.getReport().getJsonStrJson().getJSONObject("hidden");
		if(OkConvertUtils.isNotEmpty(hiddenRowsAndCols) && hiddenRowsAndCols.containsKey("cols")){
			// For example a dynamic range [2,3] with rightLoopTimes 2 gives dynamicCellNumber 2
			// and incrColCount 4.
			int dynamicCellNumber = dynamicCellRange[1] - dynamicCellRange[0] + 1;
			int incrColCount = rightLoopTimes * dynamicCellNumber;
			JSONArray hiddenColsJson = hiddenRowsAndCols.getJSONArray("cols");
			JSONArray newHiddenColsJson = new JSONArray();
			if(null!=hiddenColsJson && !hiddenColsJson.isEmpty()){
				//修改隐藏的列
				for(int i=0;i<hiddenColsJson.size();i++){
					Object o = hiddenColsJson.get(i);
					// Only "begin:end" strings are rebuilt into the new list.
					if(!OkConvertUtils.isEmpty(o) && o.toString().contains(":")){
						String[] hiddenRangeSplit = o.toString().split(":");
						int begin = Integer.parseInt(hiddenRangeSplit[0]);
						int end = Integer.parseInt(hiddenRangeSplit[1]);
						//整段隐藏范围全部落在动态列后面，直接加上整个动态列占位数
						if(begin > dynamicCellRange[1]){
							begin = begin + incrColCount;
							end = end + incrColCount;
							newHiddenColsJson.add(begin + ":" + end);
						}else if(end < dynamicCellRange[0]) {
							// 整段隐藏范围全部落在动态列前面，直接将整段添加
							newHiddenColsJson.add(o);
						}else{
							// For a range that touches the dynamic columns, each index is expanded
							// one by one. With the numbers above, "2:3" adds 4, 6 and 2 for column
							// 2, and 5, 7 and 3 for column 3, which toRangeStrings merges into
							// "2:7".
							List newHiddenCellsIx = new ArrayList();
							//隐藏范围内有跨越列的，隐藏单位切分开，处理各个隐藏区间
							for(int j = begin;j<=end;j++){
								if(j>=dynamicCellRange[0]){
									if(j>dynamicCellRange[1]){
										newHiddenCellsIx.add(j + incrColCount);
										continue;
									}else{
										// j+动态列数量*k为复制过去的列
										for(int k=1;k<=rightLoopTimes;k++){
											newHiddenCellsIx.add(j+dynamicCellNumber * k);
										}
									}
									newHiddenCellsIx.add(j);
								}
							}
							newHiddenColsJson.addAll(toRangeStrings(newHiddenCellsIx));
						}
					}
				}
				// The cols array is replaced only when the existing one is non-empty.
				hiddenRowsAndCols.put("cols", newHiddenColsJson);
			}
			//修改隐藏的条件
			JSONObject conditions = hiddenRowsAndCols.getJSONObject("conditions");
			if(OkConvertUtils.isNotEmpty(conditions) && conditions.containsKey("cols")){
				JSONObject colsConditions = conditions.getJSONObject("cols");
				if(OkConvertUtils.isNotEmpty(colsConditions)){
					JSONObject newColConditions = new JSONObject();
					// Condition keys use the same "begin:end" format and the same shift rules.
					// Each range produced from one key maps to that key's original condition
					// value.
					for(String hiddenRange : colsConditions.keySet()){
						if(!OkConvertUtils.isEmpty(hiddenRange) && hiddenRange.contains(":")) {
							String[] hiddenRangeSplit = hiddenRange.split(":");
							int begin = Integer.parseInt(hiddenRangeSplit[0]);
							int end = Integer.parseInt(hiddenRangeSplit[1]);
							//整段隐藏范围全部落在动态列后面，直接加上整个动态列占位数
							if(begin > dynamicCellRange[1]){
								begin = begin + incrColCount;
								end = end + incrColCount;
								newColConditions.put(begin + ":" + end,colsConditions.get(hiddenRange));
							}else if(end < dynamicCellRange[0]) {
								// 整段隐藏范围全部落在动态列前面，直接将整段添加
								newColConditions.put(hiddenRange, colsConditions.get(hiddenRange));
							}else{
								List newHiddenCellsIx = new ArrayList();
								//隐藏范围内有跨越列的，隐藏单位切分开，处理各个隐藏区间
								for(int j = begin;j<=end;j++){
									if(j>=dynamicCellRange[0]){
										if(j>dynamicCellRange[1]){
											newHiddenCellsIx.add(j + incrColCount);
											continue;
										}else{
											// j+动态列数量*k为复制过去的列
											for(int k=1;k<=rightLoopTimes;k++){
												newHiddenCellsIx.add(j+dynamicCellNumber * k);
											}
										}
										newHiddenCellsIx.add(j);
									}
								}
								List ranges = toRangeStrings(newHiddenCellsIx);
								ranges.forEach(newRange->{
									newColConditions.put((String)newRange, colsConditions.get(hiddenRange));
								} );
							}
						}
					}
					conditions.put("cols", newColConditions);
				}
			}
		}
	}
	
	
	/**
	 * 将数字列表转换为连续区间字符串，例如 1,2,3,5 转为 1:3 和 5:5
	 */
	private static List<String> toRangeStrings(List<Integer> numbers) {
	    // Sorts the caller's list in place, then merges runs of consecutive values; for example
	    // [2,3,4,6] gives "2:4" and "6:6". The list must hold at least one number.
	    List<String> result = new ArrayList<>();
	    Collections.sort(numbers);
	    int start = numbers.get(0);
	    int end = start;
	    for (int i = 1; i < numbers.size(); i++) {
	        // Comparing the Integer with an int unboxes it, so this is a value comparison. A
	        // repeated number ends the current run, so [2,2,3] gives "2:2" and "2:3".
	        if (numbers.get(i) == end + 1) {
	            end = numbers.get(i);
	        } else {
	            result.add(start + ":" + end);
	            start = numbers.get(i);
	            end = start;
	        }
	    }
	    result.add(start + ":" + end);
	    return result;
	}
	


	/**
	 * 获取计算规则
	 * @param row 当前行
	 */
	public static Map<String,String> getCalculationRules(JSONObject row ) {
		// Builds three comma-terminated lists of field names, for example "sales,gift,", one for
		// each of the flags noCalculate, filterEmptyValue and filterNegative set on a cell.
		Map map = new HashMap();
		StringBuilder notCalculation = new StringBuilder();
		StringBuilder emptyValueNotCalculation = new StringBuilder();
		StringBuilder negativeNumberNotCalculation = new StringBuilder();
		JSONObject cells = row.getJSONObject("cells");
		if (cells instanceof JSONObject) {
			for (Map.Entry<String, Object> cellEntity : cells.entrySet()) {
				JSONObject cellObject = (JSONObject) cellEntity.getValue();

				if (!OkConvertUtils.isNotEmpty(cellObject) || !cellObject.containsKey("text")) {
					continue;
				}
				String cellText = cellObject.getString("text");
				//判断单元格中是否有数据集字段，有则提取名称
				String text = "";
				// The first capture group of FUNCTION_DATASET_PATTERN gives the field name when
				// the text matches it.
				Matcher matcher = RegexPatterns.FUNCTION_DATASET_PATTERN.matcher(cellText);
				if (matcher.find()) {
					text = matcher.group(1);
				}
				//未提取到且不含group时，按照“.”提取名称
				if (OkConvertUtils.isEmpty(text) && !cellText.contains("group")){
					Matcher pointMatcher = RegexPatterns.POINT_FIELD_PATTERN.matcher(cellText);
					if(pointMatcher.find()) {
						text = pointMatcher.group(1);
					}
				}
				if (cellObject.containsKey("filterEmptyValue") && cellObject.getBoolean("filterEmptyValue")) {
					emptyValueNotCalculation.append(text).append(",");
				}
				if (cellObject.containsKey("filterNegative") && cellObject.getBoolean("filterNegative")) {
					negativeNumberNotCalculation.append(text).append(",");
				}
				if (cellObject.containsKey("noCalculate") && cellObject.getBoolean("noCalculate")) {
					notCalculation.append(text).append(",");
				}
			}
		}
		map.put("noCalculate", notCalculation.toString());
		map.put("filterEmptyValue", emptyValueNotCalculation.toString());
		map.put("filterNegative", negativeNumberNotCalculation.toString());
		return map;
	}


	/**
	 * 筛选计算行的数据
	 * @param testList 取出来的数据
	 * @param calculationRulesMap 规则
	 * @param key  当前循环中获取的key
	 */
	public static List<Map<String,Object>> filterCalculationRows(List<Map<String,Object>> testList,Map<String,String> calculationRulesMap ,String key) {
		// Without a rules map the result is an empty list rather than the input rows.
		List newTreeList = new ArrayList();

		//判断调用者是否传入规则，未传入时返回空列表，有则过滤掉不符合规则的数据
		if (!CollectionUtils.isEmpty(calculationRulesMap)) {
			String noCalculate = calculationRulesMap.get("noCalculate");
			String emptyValue = calculationRulesMap.get("filterEmptyValue");
			String negative = calculationRulesMap.get("filterNegative");

			for (Map map : testList) {
				Object number = map.get(key);
				// Only the part before the first "_" is matched against the rules; for example key
				// "sales_sum" is checked as "sales".
				String initKey = key.split("_")[0];

				//不参与计算的字段，或过滤空值且当前值为空时跳过
				if (OkConvertUtils.isNotEmpty(noCalculate) && ("," + noCalculate).contains("," + initKey + ",")
						|| OkConvertUtils.isNotEmpty(emptyValue) && emptyValue.contains(initKey) && OkConvertUtils.isEmpty(number)) {
					continue;
				}

				if (null != number && OkConvertUtils.isNotEmpty(negative) && negative.contains(initKey)) {
					// Rows whose value, as a string, fully matches NEGATIVE_NUMBER_PATTERN are
					// left out when the field is listed under filterNegative.
					boolean isNegativeNumber = RegexPatterns.NEGATIVE_NUMBER_PATTERN.matcher(number.toString()).matches();
					if (isNegativeNumber) {
						continue;
					}
				}
				newTreeList.add(map);
			}
		}
		return newTreeList;
	}

	/**
	 * 获取行数据中包含数据集的个数
	 * @param rowJsonText 行json
	 */
	public static int countDataSets(String rowJsonText) {
		// Counts distinct dataset names in "{name.field}" references; for example "{ds1.a} {ds1.b}
		// {ds2.c}" gives 2.
		Set dataSets = new HashSet();

		if (OkConvertUtils.isNotEmpty(rowJsonText)) {
			//匹配 {数据集.字段} 形式的内容，group(1)为数据集名称
			Pattern pattern = Pattern.compile("\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+)\\.(\\S+?)}");
			Matcher matcher = pattern.matcher(rowJsonText);
			while (matcher.find()) {
				String value = matcher.group();
				// For a match that begins "{jeecg.compute(", the second comma-separated part of
				// the matched text is also added, alongside the "jeecg" captured by group(1).
				if (StringUtils.isNotBlank(value) && value.indexOf("jeecg.compute(") == 1) {
					dataSets.add(value.split(",")[1]);
				}
				dataSets.add(matcher.group(1));
			}
		}
		//数据集的个数
		return dataSets.size();
	}


}
