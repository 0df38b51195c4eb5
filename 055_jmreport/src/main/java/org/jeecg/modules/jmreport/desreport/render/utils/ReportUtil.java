/*
 * Static helpers for rendering reports described by fastjson designer JSON; none of them keep
 * state between calls, and most change the JSON passed in rather than copying it. Group columns
 * are taken from cells whose formula text contains group(, groupRight( or customGroup(, and
 * database rows become lower-cased, string-valued records that remember which columns held only
 * numbers. fillDataExpressions fills single ${db.field} expressions in display items, barcodes, QR
 * codes and images from the first record of a dataset. It leaves images inside a loop block to
 * expandLoopImages, which makes one copy per looped row. The remaining helpers substitute
 * ${param.*} request values through FreeMarker and wrap dataset references inside countNz-style
 * expressions with null-safe defaults.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.vo.NumberFieldList;
import org.jeecg.modules.jmreport.desreport.render.model.GroupColumn;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;

/**
 * Lombok supplies the static log field used for the debug traces below.
 */
@Slf4j
public class ReportUtil {

	/**
	 * 获取分组字段的集合
	 *
	 * @param rows
	 * @return
	 */
	public static  List<GroupColumn> collectGroupColumns(JSONObject rows) {
		// 收集分组列（设计器的group方法）
		List<GroupColumn> list = new LinkedList<>();
		// Each entry is one designer row, and its key is stored on every GroupColumn found in that
		// row.
		Set<Map.Entry<String, Object>> sets = rows.entrySet();
		for (Entry<String,Object> sobj : sets) {
			Object obj = sobj.getValue();
			Object rowKey = sobj.getKey();
			// A fastjson2 object fails the fastjson 1 instanceof check below, so it is serialised
			// and parsed again with OrderedField, which keeps the cells in their original order.
			if("com.alibaba.fastjson2.JSONObject".equals(obj.getClass().getName())) {
				obj = JSONObject.parseObject(JSONObject.toJSONString(obj), Feature.OrderedField);
			}
			if (obj instanceof JSONObject) {
				JSONObject row = (JSONObject) obj;
				// The pattern takes the text inside braces: group 1 is a name of letters, digits,
				// underscores or CJK characters, then any one character, then group 2 with no
				// whitespace. That group 2 is what gets tested for group functions.
				List<GroupColumn> columnList = parseGroupColumns(row,rowKey,"\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}");
				if (OkConvertUtils.isNotEmpty(columnList)) {
					list.addAll(columnList);
				}
			}
		}
		return list;
	}


	/**
	 * 获取分组字段的行
	 *
	 * @param row
	 * @return
	 */
	public static List<GroupColumn> parseGroupColumns(JSONObject row, Object rowKey,String pattern) {
		// Returns an empty list when the row has no cells object or no cell holds a group formula.
		List<GroupColumn> list = new LinkedList<>();

		JSONObject cells = row.getJSONObject("cells");
		if (cells instanceof JSONObject) {
			Set<?> keySet = cells.entrySet();
			for (Object object : keySet) {
				Entry<?, ?> json = (Entry<?, ?>) object;
				// Every cell value is cast to JSONObject, and empty cells are skipped by the check
				// below.
				JSONObject cellObject = (JSONObject) json.getValue();
				if (OkConvertUtils.isNotEmpty(cellObject)) {
					String cellText = cellObject.getString("text");
					String sort = OkConvertUtils.getString(cellObject.getString("sort"), "asc");
					if (OkConvertUtils.isNotEmpty(cellText)) {
						cellText = RenderUtil.extractFormulaText(cellText);

						String fieldName = RegexMatches.extractGroupByPattern(cellText, 2, pattern);
						// 排除计算表达式
						if (OkConvertUtils.isNotEmpty(fieldName)) {
							// The three tests are separate substring checks. For example,
							// "customGroup(" does not contain "group(" because of the capital G,
							// so a cell usually sets only one flag.
							Boolean flag2 = fieldName.indexOf("groupRight(") != -1;
							Boolean flag3 = fieldName.indexOf("group(") != -1;
							Boolean flag4 = fieldName.indexOf("customGroup(") != -1;
							// Other formulas, such as sums or plain field references, give no
							// group column.
							if(!flag2 && !flag3 && !flag4){
								//非分组计算公式
								continue;
							}
							GroupColumn groupColumn = new GroupColumn();
							String column = RegexMatches.extractAlnumGroup(fieldName, 2);
							// Every ')' and '}' is removed from the extracted name, so a leftover
							// "dept)" becomes "dept".
							column = column.replace(")", "").replace("}", "");
							// Keeps the text after the last '}' as a suffix, e.g. "…}元" gives "元".
							// With no '}', lastIndexOf is -1 and the whole text becomes the
							// suffix.
							String suffix = cellText.substring(cellText.lastIndexOf("}") + 1);

							String dataSetKey = RegexMatches.extractGroup(cellText, 1);
							groupColumn.setDataSetKey(dataSetKey);
							groupColumn.setColumn(column);
							groupColumn.setSort(sort);
							groupColumn.setSuffixText(suffix);
							// The flags are applied in the order up, right, customGroup, so if a
							// text sets several, the later one decides the direction.
							if (flag3) {
								groupColumn.setDirection("up");
							}
							if (flag2) {
								groupColumn.setDirection("right");
							}
							if (flag4) {
								groupColumn.setDirection("customGroup");
							}
							groupColumn.setRow(row);
							groupColumn.setRowKey(rowKey.toString());

							// Custom text ordering is copied only when the cell defines it.
							// Otherwise the GroupColumn keeps its own default.
							String textOrders = cellObject.getString("textOrders");
							if(OkConvertUtils.isNotEmpty(textOrders)){
								groupColumn.setTextOrders(textOrders);
							}
							list.add(groupColumn);
						}
					}
				}
			}
		}
		return list;
	}


	/**
	 * 是否存在字段
	 *
	 * @param field
	 * @param groupColumnList
	 * @return
	 */
	public static Boolean containsColumn(String field, List<GroupColumn> groupColumnList) {
		// Matches on the column name without its suffix. An empty list, or a field that matches
		// nothing, gives false.
		for (GroupColumn groupColumn : groupColumnList) {
			String column = groupColumn.getNoSuffixColumn();
			if (column.equals(field)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets every value to the string "0" and keeps the keys. Putting to an existing key is not a
	 * structural change, so iterating while writing does not fail.
	 */
	public static void zeroAllValues(Map<String, Object> map) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			map.put(entry.getKey(), "0");
		}
	}


	/**
	 * 对数据库查询结果中的每一条记录进行处理，将其转换为 JSON 对象
	 *
	 * @param dataList 数据库查询结果，格式为 List<Map<String, Object>>
	 * @return 处理后的 JSON 对象列表
	 */
	public static List<Map<String, Object>> convertToJsonObjects(List<Map<String, Object>> dataList) {
		// Returns a NumberFieldList, so callers can later ask getNumberFields2 which columns were
		// numeric in every row.
		log.debug("----------调用方法 coverToJSONObject----------" + "lise size: " + dataList.size());
		// 创建一个结果列表，用于存储转换后的 JSON 对象
		// 创建一个数字字段的集合，用于记录哪些字段的值是数字类型的
		NumberFieldList jsonList = new NumberFieldList();
		// 创建一个非数字字段的集合，用于记录哪些字段的值是非数字类型的
		Set<String> notNumberField = new HashSet<>();
		// For a null or empty input, the result is an empty list with no number fields.
		if(OkConvertUtils.isNotEmpty(dataList)){
			// 遍历数据库查询结果中的每一条记录
			for (Map<String, Object> stringObjectMap : dataList) {
				// 创建一个 JSON 对象，用于存储转换后的记录
				JSONObject jsonObject = new JSONObject();

				// 遍历记录中的每一个键值对
				stringObjectMap.forEach((key, value) -> {
					// 如果值不为空，将键转换为小写字母，将值转换为字符串类型
					if (OkConvertUtils.isNotEmpty(value)) {

						// A column is typed per lower-cased key across all rows. If "amt" holds 12
						// in one row and "n/a" in another, it lands in both sets and is removed
						// from the number fields at the end. Rows where it is empty do not count.
						if (value instanceof Number) {
							jsonList.getNumberFields().add(key.toLowerCase());
						} else {
							notNumberField.add(key.toLowerCase());
						}

						// Large and binary JDBC types are turned into text so every stored value
						// can be a String.
						if(value instanceof Clob){
							value = JmReportUtil.clobToString((Clob) value);
						}else if(value instanceof byte[]){
							// Raw byte arrays are decoded with the platform default charset.
							value = new String((byte[]) value);
						}else if(value instanceof Blob){
							try {
								if (value != null) {
									Blob valB = (Blob)value;
									// JDBC Blob positions start at 1, so this reads the whole blob
									// as UTF-8. If it fails, the trace is printed and the Blob's
									// own toString is stored.
									value = new String(valB.getBytes(1, (int)valB.length()), "UTF-8");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else if (value instanceof LocalDateTime) {
							value = JmReportUtil.formatDateTime((LocalDateTime)value);
						} else if (value instanceof Timestamp) {
							Timestamp timestamp = (Timestamp) value;
							value = JmReportUtil.formatDateTime(timestamp.toLocalDateTime());
						}else if(value instanceof BigDecimal){
							BigDecimal bigDecimal = (BigDecimal) value;
							// toPlainString avoids exponent notation, e.g. 1E+3 is stored as
							// "1000".
							value = bigDecimal.toPlainString();
						}
						// Keys are lower-cased, so "USER_NAME" and "user_name" in one record
						// collide and the later one wins.
						jsonObject.put(key.toLowerCase(), value.toString());
					} else {
						// 如果值为空，将键转换为小写字母，将值设置为空字符串
						jsonObject.put(key.toLowerCase(), "");
					}
				});
				// 将转换后的记录添加到结果列表中
				jsonList.add(jsonObject);
			}
		}
		// 获取字段的真实类型，取可能类型的交集
		jsonList.getNumberFields().removeAll(notNumberField);
		// 返回转换后的 JSON 对象列表
		return jsonList;
	}


	/**
	 * Only lists built by convertToJsonObjects carry number fields. Any other list gets an
	 * immutable empty set.
	 */
	public static Set<String> getNumberFields2(List<?> list) {
		if (list instanceof NumberFieldList) {
			return ((NumberFieldList) list).getNumberFields();
		}

		// 非NumberFieldList返回空集
		return Collections.emptySet();
	}



	/**
	 * 填充表达式数据
	 * @param dataList
	 * @param json
	 * @return
	 */
	public static JSONObject fillDataExpressions(Map<String, Object> dataList, JSONObject json){
		// 循环displayConfig中配置的表达式文本
		JSONObject config = json.getJSONObject("displayConfig");
		// Each displayConfig entry must be a JSONObject. Its text and barcodeContent are replaced
		// by their resolved values, and a null expression stays null.
		if(config!=null){
			for(String key : config.keySet()){
				JSONObject displayItem = config.getJSONObject(key);
				String textExp = displayItem.getString("text");
				String textContent = resolveExpression(dataList, textExp);
				displayItem.put("text", textContent);
				String barcodeContentExp = displayItem.getString("barcodeContent");
				String barcodeContent = resolveExpression(dataList, barcodeContentExp);
				displayItem.put("barcodeContent", barcodeContent);
			}
		}

		// 循环条形码内容
		JSONArray barcodeList = json.getJSONArray("barcodeList");
		// Each barcode keeps its settings as a JSON string, so it is parsed, its barcodeContent
		// resolved, and then serialised back into jsonString.
		if(barcodeList!=null && barcodeList.size()>0){
			for(int i=0;i<barcodeList.size();i++){
				JSONObject barcode = barcodeList.getJSONObject(i);
				String jsonString = barcode.getString("jsonString");
				JSONObject barCodeJson = JSONObject.parseObject(jsonString);
				String barcodeContentExp = barCodeJson.getString("barcodeContent");
				String barcodeContent = resolveExpression(dataList, barcodeContentExp);
				barCodeJson.put("barcodeContent", barcodeContent);
				barcode.put("jsonString", barCodeJson.toJSONString());
			}
		}

		// 循环二维码内容
		JSONArray qrcodeList = json.getJSONArray("qrcodeList");
		if(qrcodeList!=null && qrcodeList.size()>0){
			for(int i=0;i<qrcodeList.size();i++){
				JSONObject qrcode = qrcodeList.getJSONObject(i);
				String jsonString = qrcode.getString("jsonString");
				// QR codes resolve their "text" field instead of barcodeContent, using the same
				// parse-and-rewrite round trip.
				JSONObject qrCodeJson = JSONObject.parseObject(jsonString);
				String textExp = qrCodeJson.getString("text");
				String textContent = resolveExpression(dataList, textExp);
				qrCodeJson.put("text", textContent);
				qrcode.put("jsonString", qrCodeJson.toJSONString());
			}
		}

		// Runs last. Images inside a loop block are skipped here so expandLoopImages can still see
		// their dynamic source.
		removeUnresolvedImages(dataList, json.getJSONArray("imgList"), json.getJSONArray("loopBlockList"));

		return json;
	}

	private static void removeUnresolvedImages(Map<String, Object> dataList, JSONArray imgList, JSONArray loopBlockList){
		if(imgList==null || imgList.isEmpty()){
			return;
		}

		// Walks backwards so remove(i) only shifts items that were already visited.
		for(int i=imgList.size()-1;i>=0;i--){
			Object item = imgList.get(i);
			if(!(item instanceof JSONObject)){
				continue;
			}
			JSONObject img = (JSONObject) item;
			String express = getDynamicSrcExpression(img);
			// Images without a dynamic source keep their static src, and images inside a loop
			// block are left untouched.
			if(express==null || findLoopBlock(img, loopBlockList)!=null){
				continue;
			}

			String src = resolveExpression(dataList, express);
			// An unresolved image is dropped. For "${ds.photo}", a missing dataset gives "", and
			// an empty dataset returns the expression unchanged, which still starts with "${".
			if(OkConvertUtils.isEmpty(src) || src.trim().startsWith("${")){
				imgList.remove(i);
			}else{
				img.put("src", src.trim());
			}
		}
	}

	/**
	 * 将依赖循环块字段的图片按数据条数复制到循环行
	 *
	 * @param dataList 数据上下文
	 * @param json 报表 JSON
	 * @param rows 行数据
	 */
	public static void expandLoopImages(Map<String, Object> dataList, JSONObject json, JSONObject rows){
		JSONArray imgList = json.getJSONArray("imgList");
		JSONArray loopBlockList = json.getJSONArray("loopBlockList");
		// Does nothing unless there are images, loop blocks and rows to place copies in.
		if(imgList==null || imgList.isEmpty() || loopBlockList==null || loopBlockList.isEmpty() || rows==null){
			return;
		}

		JSONArray loopImgList = new JSONArray();
		for(int i=imgList.size()-1;i>=0;i--){
			Object item = imgList.get(i);
			if(!(item instanceof JSONObject)){
				continue;
			}
			JSONObject img = (JSONObject) item;
			String express = getDynamicSrcExpression(img);
			JSONObject loopBlock = findLoopBlock(img, loopBlockList);
			if(express==null || loopBlock==null){
				continue;
			}
			// Each loop-block image with a dynamic source is replaced by per-row copies. The
			// copies are appended only after the backward scan, so they are never revisited.
			imgList.remove(i);
			loopImgList.addAll(buildLoopImageCopies(dataList, img, express, loopBlock.getString("db"), rows));
		}
		imgList.addAll(loopImgList);
	}

	private static JSONArray buildLoopImageCopies(Map<String, Object> dataList, JSONObject img, String express, String loopDb, JSONObject rows){
		JSONArray result = new JSONArray();
		String layerId = img.getString("layer_id");
		// Uses the same whole-text ${db.field} pattern as resolveExpression.
		Pattern p = Pattern.compile("^\\$\\{([0-9a-zA-z_]+)\\.([0-9a-zA-z_]+)}$");
		Matcher m = p.matcher(express);
		boolean isField = m.find();
		// Only when the expression names the loop block's own dataset does each row take the next
		// record's field. Any other expression is resolved once and shared by every row.
		boolean perRecord = isField && m.group(1).equals(loopDb);
		List<Map<String, Object>> list = null;
		if(perRecord && dataList.get(loopDb) instanceof ReportDbInfo){
			list = ((ReportDbInfo)dataList.get(loopDb)).getList();
		}
		String sameValue = perRecord ? null : resolveExpression(dataList, express);
		int index = 0;
		// Rows are visited in ascending index order, and a row object stored under several keys is
		// visited once.
		for(Map.Entry<JSONObject, Integer> rowEntry : getUniqueRowEntries(rows)){
			Integer rowIndex = rowEntry.getValue();
			JSONObject cells = rowEntry.getKey().getJSONObject("cells");
			if(cells==null){
				continue;
			}
			// Rows without cells marked with this image's layer are skipped without using a
			// record, because index only advances past this point.
			JSONArray virtualCellRange = collectVirtualCellRange(cells, layerId, rowIndex);
			if(virtualCellRange.isEmpty()){
				continue;
			}
			String value = sameValue;
			if(perRecord){
				// Row n takes record n of the loop dataset. With records A, B, C and four marked
				// rows, the copies get A, B and C, and the fourth row gets "" and stays hidden.
				Object content = list!=null && index<list.size() ? list.get(index).get(m.group(2)) : null;
				value = content==null ? "" : content.toString();
			}
			String newLayerId = layerId + "_" + index;
			// Empty values and unresolved "${" values hide the image for that row.
			boolean show = OkConvertUtils.isNotEmpty(value) && !value.trim().startsWith("${");
			// Marked cells are relinked to the copy's layer id, or their marker is cleared when no
			// copy is made, so no cell points at a missing image.
			for(Object range : virtualCellRange){
				JSONObject cell = cells.getJSONObject(((JSONArray)range).getString(1));
				if(show){
					cell.put("virtual", newLayerId);
				}else{
					cell.remove("virtual");
				}
			}
			if(show){
				JSONObject copy = (JSONObject) img.clone();
				copy.put("layer_id", newLayerId);
				copy.put("row", rowIndex);
				copy.put("src", value.trim());
				// The copy records the [row, col] pairs it covers, under a layer id such as
				// "img1_2".
				copy.put("virtualCellRange", virtualCellRange);
				result.add(copy);
			}
			index++;
		}
		return result;
	}

	/**
	 * Only numeric column keys whose cell's "virtual" equals the layer id are collected. For row 5
	 * with cells "2" and "3" marked "img1", the result is [[5,2],[5,3]].
	 */
	private static JSONArray collectVirtualCellRange(JSONObject cells, String layerId, Integer rowIndex){
		JSONArray range = new JSONArray();
		for(String col : cells.keySet()){
			Object cell = cells.get(col);
			if(col.matches("\\d+") && cell instanceof JSONObject && layerId.equals(((JSONObject)cell).getString("virtual"))){
				range.add(new JSONArray(Arrays.asList(rowIndex, Integer.parseInt(col))));
			}
		}
		return range;
	}

	/**
	 * An IdentityHashMap compares row objects by reference. If one object sits under keys "4" and
	 * "6", it appears once with index 6. Non-numeric keys such as "len" are ignored.
	 */
	private static List<Map.Entry<JSONObject, Integer>> getUniqueRowEntries(JSONObject rows){
		Map<JSONObject, Integer> rowObjMap = new IdentityHashMap<>();
		for(String key : rows.keySet()){
			Object row = rows.get(key);
			if(!key.matches("\\d+") || !(row instanceof JSONObject)){
				continue;
			}
			int rowIndex = Integer.parseInt(key);
			Integer old = rowObjMap.get(row);
			if(old==null || rowIndex>old){
				rowObjMap.put((JSONObject)row, rowIndex);
			}
		}
		List<Map.Entry<JSONObject, Integer>> list = new ArrayList<>(rowObjMap.entrySet());
		// Sorting by index lets the record counter in buildLoopImageCopies follow the visual row
		// order.
		list.sort(Map.Entry.comparingByValue());
		return list;
	}

	/**
	 * Returns null for a missing or blank dynamicSrc. A "#{ds.f}" form is rewritten to "${ds.f}"
	 * so resolveExpression can match it.
	 */
	private static String getDynamicSrcExpression(JSONObject img){
		String dynamicSrc = img.getString("dynamicSrc");
		if(OkConvertUtils.isEmpty(dynamicSrc) || OkConvertUtils.isEmpty(dynamicSrc.trim())){
			return null;
		}
		String express = dynamicSrc.trim();
		if(express.startsWith("#{")){
			express = "$" + express.substring(1);
		}
		return express;
	}

	/**
	 * Returns the first block whose inclusive rectangle contains the image's cell. For example,
	 * row 3, col 2 lies inside sri=2, eri=4, sci=0, eci=5. Blocks with any missing bound are
	 * ignored.
	 */
	private static JSONObject findLoopBlock(JSONObject img, JSONArray loopBlockList){
		Integer row = img.getInteger("row");
		Integer col = img.getInteger("col");
		if(row==null || col==null || loopBlockList==null){
			return null;
		}

		for(Object obj : loopBlockList){
			if(!(obj instanceof JSONObject)){
				continue;
			}
			JSONObject loopBlock = (JSONObject) obj;
			Integer sri = loopBlock.getInteger("sri");
			Integer eri = loopBlock.getInteger("eri");
			Integer sci = loopBlock.getInteger("sci");
			Integer eci = loopBlock.getInteger("eci");
			if(sri==null || eri==null || sci==null || eci==null){
				continue;
			}
			if(row>=sri && row<=eri && col>=sci && col<=eci){
				return loopBlock;
			}
		}
		return null;
	}

	/**
	 * 解析表达式
	 * @param dataList
	 * @param express
	 * @return
	 */
	private static String resolveExpression(Map<String, Object> dataList, String express){
		// Null and empty expressions are returned unchanged.
		if(express==null || "".equals(express)){
			return express;
		}
		express = express.trim();
		// Only a whole text of the form ${db.field} is resolved. Text around it, or several
		// references, is returned as-is.
		String reg = "^\\$\\{([0-9a-zA-z_]+)\\.([0-9a-zA-z_]+)}$";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(express);
		boolean isField = m.find();

		if(isField){
			String dbCode = m.group(1);
			String fieldName = m.group(2);

			// An unknown dataset code gives "".
			ReportDbInfo info  = (ReportDbInfo)dataList.get(dbCode);
			if(info==null){
				return "";
			}
			// Only the first record is read. With records {no: A1} and {no: A2}, "${order.no}"
			// resolves to "A1".
			List<?> list = info.getList();
			if(!OkConvertUtils.isNotEmpty(list)){
				//空数据,还原表达式
				return express;
			}
			//取第一条记录的字段值
			Object content = ((Map<?,?>)list.get(0)).get(fieldName);
			// A missing or null field gives "", while an empty dataset returns the expression so
			// callers can detect it by its "${" prefix.
			if(content==null){
				//null时返回空串
				return "";
			}
			return content.toString();
		}else{
			//非数据集字段表达式，原样返回
			return express;
		}
	}

	public static void main(String[] args) {

	}


	/**
	 * 替换报表中${param.*}请求参数值
	 *
	 * @param json
	 * @param paramsJson
	 * @return
	 */
	public static JSONObject replaceParamText( JSONObject json, JSONObject paramsJson) {
		// The rows object must exist. Keys that are not rows, such as "len" or "isDrag", are
		// skipped.
		JSONObject rowJsons = json.getJSONObject("rows");
		for (Iterator iterator1 = rowJsons.keySet().iterator(); iterator1.hasNext();) {
			String row = (String) iterator1.next();
			if ("cells".equals(row) || "isDrag".equals(row) || "len".equals(row) || "NaN".equals(row)) {
				continue;
			}
			JSONObject jsonObject = rowJsons.getJSONObject(row);
			JSONObject cellJson = jsonObject.getJSONObject("cells");
			if (cellJson == null) {
				continue;
			}
			for (Iterator iterator = cellJson.keySet().iterator(); iterator.hasNext();) {
				String cell = (String) iterator.next();
				// The "-1" cell key is skipped.
				if ("-1".equals(cell)) {
					continue;
				}
				JSONObject cellTextJson = cellJson.getJSONObject(cell);
				if (cellTextJson.containsKey("text")) {
					String cellText = cellTextJson.getString("text");
					// If any cell text contains "eval(...)", the whole replacement stops with a
					// localised RuntimeException, even for cells already changed.
					Pattern p = Pattern.compile("eval\\((.*)\\)");
					Matcher m = p.matcher(cellText);
					boolean hasEval = m.find();
					if (hasEval) {
						throw new RuntimeException(JimuI18nUtils.get("jm.api.xssInDesign", "存在XSS攻击，请检查设计页面"));
					}
					if (cellText.trim().length() > 0) {
						cellText = cellText.trim();
					}
					log.debug("param参数替换文本初始: " + cellText);
					// Only texts containing ${param. are rendered. All others are left untouched.
					if (cellText.contains("${param.")) {
						log.debug("param参数替换文本 = " + cellText);
						//FreeMarkerUtils 方式
						String textDate = cellText;
						//换冲突符号（替换表达式${为free的${，设计器为了扩展了设计器的${xxx=xx}}格式 ）
						textDate = textDate.replaceAll("\\$\\{", "☯{");
						textDate = textDate.replaceAll("☯\\{param\\.", "\\${param.");
						Map<String, Object> map = new HashMap<>(5);
						map.put("param",paramsJson);
						// The template model has a single variable, param, which holds the request
						// parameters.
						textDate = FreeMarkerUtils.renderTemplate(textDate, map);
						textDate = textDate.replaceAll("☯\\{","\\${");
						// The cell is rewritten only when rendering changed its text.
						if(!textDate.equals(cellText)){
							log.debug("param参数替换之后文本 = " + textDate);
							cellTextJson.put("text",textDate);
						}
					}
				}
			}
		}
		return  json;
	}



    /**
     * Each dataset reference text t inside a matched countNz expression has "{t}" rewritten to
     * "{((t!'')?length>0)?string((t!''),'nil')}". In FreeMarker, a missing or empty value then
     * yields 'nil' instead of an error.
     */
    public static void wrapNullSafeExpressions(JSONObject cellTextJson, String cellText) {
        // Check if the text contains any expressions
        if (RegexPatterns.TEXT_CHECK_PATTERN.matcher(cellText).find()) {
            Matcher countNzMatcher = RegexPatterns.COUNTNZ.matcher(cellText);
            // appendReplacement and appendTail build the new text while the matcher walks through
            // the matches.
            StringBuffer modifiedText = new StringBuffer();
            boolean modified = false;

            // Process each expression found in the text
            while (countNzMatcher.find()) {
                String countNzExpr = countNzMatcher.group(1);
                Matcher dataSetMatcher = RegexPatterns.DATASET_REF_PATTERN.matcher(countNzExpr);
                List<String> textList = new ArrayList<>();
                boolean replaceText = false;
                String modifiedCountNzExpr = countNzExpr;

                // Process each dataset reference in the expression
                while (dataSetMatcher.find()) {
					// 从匹配结果中获取引用的文本（兼容两种格式）
					String text = dataSetMatcher.group(2) != null ? dataSetMatcher.group(2) : dataSetMatcher.group(3);
                    // If the text is valid and not already processed, wrap it in a nil-safe expression
                    if (OkConvertUtils.isNotEmpty(text) && !textList.contains(text)) {
                        modifiedCountNzExpr = modifiedCountNzExpr.replace("{" + text + "}",
                                "{((" + text + "!'')?length>0)?string((" + text + "!''),'nil')}");
                        textList.add(text);
                        replaceText = true;
                    }
                }

                // Replace the expression in the text if modifications were made
                if (replaceText) {
                    // The whole match is replaced by the rewritten group-1 text, and
                    // quoteReplacement keeps any '$' or '\' literal instead of reading them as
                    // group references.
                    countNzMatcher.appendReplacement(modifiedText, Matcher.quoteReplacement(modifiedCountNzExpr));
                    modified = true;
                } else {
                    countNzMatcher.appendReplacement(modifiedText, Matcher.quoteReplacement(countNzExpr));
                }
            }

            // Append the rest of the original text after the last expression
            countNzMatcher.appendTail(modifiedText);

            // Update the cellTextJson if modifications were made
            if (modified) {
                // The cell's text is stored again only if at least one reference was wrapped.
                log.debug("表达式替换后的文本：{}", modifiedText.toString());
                cellTextJson.put("text", modifiedText.toString());
            }
        }
    }

}
