/*
 * Converts database rows into fastjson JSONObject payloads for outsourcing orders, purchase orders
 * and outbound records, writing null column values as empty strings. The two header converters,
 * toMoMainJson and toPoMainJson, use the header's pkorg value to pick one of three static data
 * sources. They query the detail lines, sum each line's amount and iMoney into totalAmount and
 * exTaxAmount, and attach the converted lines as poLineList. Line conversion goes through
 * toListJson, which turns cFree1–cFree10 into numbered attributeCode/attributeValue pairs;
 * toMOListJson also queries each line's materials and nests them as outSourceList. The data
 * sources are static fields that setApplicationContext fills, so every query path depends on that
 * call having run first.
 */
package org.jeecg.modules.system.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jeecg.modules.openApi.service.ISenYuDataSourceOne;
import org.jeecg.modules.openApi.service.ISenYuDataSourceThree;
import org.jeecg.modules.openApi.service.ISenYuDataSourceTwo;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so that the container calls setApplicationContext. All
 * conversion methods are static and read the data sources from the static fields below.
 */
@Component
public class JsonChangeUtils implements ApplicationContextAware {

	/**
	 * Static handles to the data sources chosen by pkorg "one", "two" and "three". They hold null
	 * until setApplicationContext assigns them.
	 */
	private static ISenYuDataSourceOne senYuDataSourceOne;
	private static ISenYuDataSourceTwo senYuDataSourceTwo;
	private static ISenYuDataSourceThree senYuDataSourceThree;

/**
 * 查询结果转换为JSON，空值转为空串
 */
	public static List<JSONObject> toJSONObject(List<Map<String, Object>> result) {
		// Each row becomes a new JSONObject with the same keys, and rows keep their order. A null
		// value is stored as "" so the key still appears: {a=1, b=null} becomes {"a":1,"b":""}. An
		// empty input list gives an empty result.
		List<JSONObject> pljf = new ArrayList<JSONObject>();
		JSONObject jf = new JSONObject();

		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> map = result.get(i);
			Set<String> keys = map.keySet();
			jf = new JSONObject();
			for (String key : keys) {
				if (null == map.get(key)) {
					jf.put(key, "");
				} else {
					jf.put(key, map.get(key));
				}
			}
			pljf.add(jf);
		}
		return pljf;
	}
	
	/**
	 * 委外订单主表转换JSON，含行明细及金额合计
	 */
	public static List<JSONObject> toMoMainJson(Map<String, Object> result) {
		// Builds one header object from the outsourcing order map and returns it in a one-element
		// list. The map must hold pkorg, because the branch below calls equals on it. It also
		// needs moId, accId, poNum and dVerifyDate, which are bound into the line query.
		List<JSONObject> pljf = new ArrayList<JSONObject>();
		// Date headers are rewritten as yyyy-MM-dd followed by a fixed " 00:00:00", so any time of
		// day in the source value is dropped. SimpleDateFormat.format accepts a Date or a Number
		// here and throws IllegalArgumentException for other types.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		JSONObject jf = new JSONObject();
		Map<String, Object> map =  result;
		Set<String> keys = map.keySet();
		jf = new JSONObject();
		// Copies every header column first, with null stored as "". The date fields below then
		// overwrite their raw values with formatted strings.
		for (String key : keys) {
			if (null == map.get(key)) {
				jf.put(key, "");
			} else {
				jf.put(key, map.get(key));
			}
		}
		
		// Only present dates are reformatted; a null date keeps the "" set by the copy loop.
		if (oConvertUtils.isNotEmpty(map.get("customerDemandDate"))) {
			String customerDemandDate = sf.format(map.get("customerDemandDate"));
			jf.put("customerDemandDate", customerDemandDate + " " + "00:00:00");
		}
		
		if (oConvertUtils.isNotEmpty(map.get("headerAttributeDatetime1"))) {
			String headerAttributeDatetime1 = sf.format(map.get("headerAttributeDatetime1"));
			jf.put("headerAttributeDatetime1", headerAttributeDatetime1 + " " + "00:00:00");
		}
		
		
		// pkorg selects the data source, and the three branches differ only in which one they
		// query. Any other value skips the line query, so the header is returned without
		// poLineList, totalAmount or exTaxAmount.
		if (map.get("pkorg").equals("one")) {
			BigDecimal totalAmount = BigDecimal.ZERO;
			BigDecimal exTaxAmount = BigDecimal.ZERO;
			// The parameter columns pkorg, MOID, accId and poNum copy header values onto every
			// line. toMOListJson reads them back from each row to pick the data source and bind
			// its materials query. The CASE expressions turn a null iMoney or iSum into '0', so
			// the totals below can parse every row.
			String sql = "select mo.iVouchRowNo as 'poLineNum',mo.MODetailsID as MODetailsID,mo.MODetailsID as 'moDetailId',? as pkorg,'' as receivingInventoryOrgCode,? as MOID,? as 'accId',mo.cDefine37 as bomDate,? as poNum,"
				+ "mo.cInvCode as 'customerItemCode',inv.cInvName as 'itemName',mo.dArriveDate as 'customerDemandDate', '' as 'poLineStatus',mo.cFree1 as cFree1,mo.cFree2 as cFree2,mo.cFree3 as cFree3,mo.cFree4 as cFree4,mo.cFree5 as cFree5,mo.cFree6 as cFree6,mo.cFree7 as cFree7,"
				+ "mo.cFree8 as cFree8,mo.cFree9 as cFree9,mo.cFree10 as cFree10,mo.iQuantity as 'customerDemandQty',mo.cUnitID as 'customerUomCode',case when mo.iMoney is null then '0' else mo.iMoney end as iMoney,mo.cDefine23 as 'lineAttributeString11',mo.iTax as lineAttributeDecimal1,mo.dbCloseDate as lineAttributeDatetime1,"
				+ "mo.cDefine24 as lineAttributeString9,mo.iTaxPrice as 'customerPrice',(mo.iPerTaxRate/100) as 'lineTaxRate',case when mo.iSum is null then '0' else mo.iSum end as amount,ex.cbdefine2 as lineAttributeString7,"
				+ "ex.cbdefine3 as lineAttributeString8,mo.cDefine28 as 'lineAttributeString1',mo.cDefine32 as 'lineAttributeString2',mo.cDefine29 as 'lineAttributeString3',mo.cDefine30 as 'lineAttributeString4',mo.cbMemo as 'lineAttributeString5',mo.cDefine22 as lineAttributeString6,'' as lineAttributeString7,'' as lineAttributeString8,"
				+ "cFree1 as 'color','' as 'customerNumber',mo.iUnitPrice as supplierExTaxPrice,? as lineAttributeDatetime2,'' as externalLineNum,'' as itemAttrId,? as poId "
				+ " from OM_MODetails mo  left join Inventory inv  on mo.cInvCode = inv.cInvCode left join OM_MOdetails_extradefine ex on mo.MODetailsID = ex.MODetailsID  where mo.MOID = ?";
			
		    
			// Seven parameters bind in placeholder order: pkorg, MOID, accId, poNum, dVerifyDate
			// as lineAttributeDatetime2, moId as poId, and the raw moId object for the MOID
			// filter. String.valueOf turns a missing header value into the text "null".
			List<Map<String, Object>> list = senYuDataSourceOne.queryForList(sql, String.valueOf(map.get("pkorg")), String.valueOf(map.get("moId")), String.valueOf(map.get("accId")), String.valueOf(map.get("poNum")), String.valueOf(map.get("dVerifyDate")), String.valueOf(map.get("moId")), map.get("moId"));
			
			// Totals are taken from the raw rows before conversion, because toMOListJson removes
			// iMoney from each line. Two lines with amount 100.50 and 20 and iMoney 90 and 18 give
			// totalAmount 120.50 and exTaxAmount 108.
			for (Map<String, Object> mapList : list) {
				// toString lets BigDecimal parse whichever numeric type the query returns; text
				// that is not a number would throw NumberFormatException.
				totalAmount = totalAmount.add(new BigDecimal(mapList.get("amount").toString()));
				exTaxAmount = exTaxAmount.add(new BigDecimal(mapList.get("iMoney").toString()));
			}
			
			// Converts the lines; each line's materials are queried through the data source named
			// by that row's pkorg, which is the same one used here.
			List<JSONObject> json = toMOListJson(list);
			jf.put("poLineList", json);
			
			//对价税合计和无税金额字段进行赋值
			jf.put("totalAmount", totalAmount);
			jf.put("exTaxAmount", exTaxAmount);
		}else if(map.get("pkorg").equals("two")){
			// Same steps as the "one" branch, run against the second data source.
			BigDecimal totalAmount = BigDecimal.ZERO;
			BigDecimal exTaxAmount = BigDecimal.ZERO;
			String sql = "select mo.iVouchRowNo as 'poLineNum',mo.MODetailsID as MODetailsID,mo.MODetailsID as 'moDetailId',? as pkorg,'' as receivingInventoryOrgCode,? as MOID,? as 'accId',mo.cDefine37 as bomDate,? as poNum,"
					+ "mo.cInvCode as 'customerItemCode',inv.cInvName as 'itemName',mo.dArriveDate as 'customerDemandDate', '' as 'poLineStatus',mo.cFree1 as cFree1,mo.cFree2 as cFree2,mo.cFree3 as cFree3,mo.cFree4 as cFree4,mo.cFree5 as cFree5,mo.cFree6 as cFree6,mo.cFree7 as cFree7,"
					+ "mo.cFree8 as cFree8,mo.cFree9 as cFree9,mo.cFree10 as cFree10,mo.iQuantity as 'customerDemandQty',mo.cUnitID as 'customerUomCode',case when mo.iMoney is null then '0' else mo.iMoney end as iMoney,mo.cDefine23 as 'lineAttributeString11',mo.iTax as lineAttributeDecimal1,mo.dbCloseDate as lineAttributeDatetime1,"
					+ "mo.cDefine24 as lineAttributeString9,mo.iTaxPrice as 'customerPrice',(mo.iPerTaxRate/100) as 'lineTaxRate',case when mo.iSum is null then '0' else mo.iSum end as amount,ex.cbdefine2 as lineAttributeString7,"
					+ "ex.cbdefine3 as lineAttributeString8,mo.cDefine28 as 'lineAttributeString1',mo.cDefine32 as 'lineAttributeString2',mo.cDefine29 as 'lineAttributeString3',mo.cDefine30 as 'lineAttributeString4',mo.cbMemo as 'lineAttributeString5',mo.cDefine22 as lineAttributeString6,'' as lineAttributeString7,'' as lineAttributeString8,"
					+ "cFree1 as 'color','' as 'customerNumber',mo.iUnitPrice as supplierExTaxPrice,? as lineAttributeDatetime2,'' as externalLineNum,'' as itemAttrId,? as poId "
					+ " from OM_MODetails mo  left join Inventory inv  on mo.cInvCode = inv.cInvCode left join OM_MOdetails_extradefine ex on mo.MODetailsID = ex.MODetailsID  where mo.MOID = ?";
			
			List<Map<String, Object>> list = senYuDataSourceTwo.queryForList(sql, String.valueOf(map.get("pkorg")), String.valueOf(map.get("moId")), String.valueOf(map.get("accId")), String.valueOf(map.get("poNum")), String.valueOf(map.get("dVerifyDate")), String.valueOf(map.get("moId")), map.get("moId"));
			for (Map<String, Object> mapList : list) {
				totalAmount = totalAmount.add(new BigDecimal(mapList.get("amount").toString()));
				exTaxAmount = exTaxAmount.add(new BigDecimal(mapList.get("iMoney").toString()));
			}
			
			List<JSONObject> json = toMOListJson(list);
			jf.put("poLineList", json);
			//对价税合计和无税金额字段进行赋值
			jf.put("totalAmount", totalAmount);
			jf.put("exTaxAmount", exTaxAmount);
		}else if(map.get("pkorg").equals("three")){
			// Same steps as the "one" branch, run against the third data source.
			BigDecimal totalAmount = BigDecimal.ZERO;
			BigDecimal exTaxAmount = BigDecimal.ZERO;
			String sql = "select mo.iVouchRowNo as 'poLineNum',mo.MODetailsID as MODetailsID,mo.MODetailsID as 'moDetailId',? as pkorg,'' as receivingInventoryOrgCode,? as MOID,? as 'accId',mo.cDefine37 as bomDate,? as poNum,"
					+ "mo.cInvCode as 'customerItemCode',inv.cInvName as 'itemName',mo.dArriveDate as 'customerDemandDate', '' as 'poLineStatus',mo.cFree1 as cFree1,mo.cFree2 as cFree2,mo.cFree3 as cFree3,mo.cFree4 as cFree4,mo.cFree5 as cFree5,mo.cFree6 as cFree6,mo.cFree7 as cFree7,"
					+ "mo.cFree8 as cFree8,mo.cFree9 as cFree9,mo.cFree10 as cFree10,mo.iQuantity as 'customerDemandQty',mo.cUnitID as 'customerUomCode',case when mo.iMoney is null then '0' else mo.iMoney end as iMoney,mo.cDefine23 as 'lineAttributeString11',mo.iTax as lineAttributeDecimal1,mo.dbCloseDate as lineAttributeDatetime1,"
					+ "mo.cDefine24 as lineAttributeString9,mo.iTaxPrice as 'customerPrice',(mo.iPerTaxRate/100) as 'lineTaxRate',case when mo.iSum is null then '0' else mo.iSum end as amount,ex.cbdefine2 as lineAttributeString7,"
					+ "ex.cbdefine3 as lineAttributeString8,mo.cDefine28 as 'lineAttributeString1',mo.cDefine32 as 'lineAttributeString2',mo.cDefine29 as 'lineAttributeString3',mo.cDefine30 as 'lineAttributeString4',mo.cbMemo as 'lineAttributeString5',mo.cDefine22 as lineAttributeString6,'' as lineAttributeString7,'' as lineAttributeString8,"
					+ "cFree1 as 'color','' as 'customerNumber',mo.iUnitPrice as supplierExTaxPrice,? as lineAttributeDatetime2,'' as externalLineNum,'' as itemAttrId,? as poId "
					+ " from OM_MODetails mo  left join Inventory inv  on mo.cInvCode = inv.cInvCode left join OM_MOdetails_extradefine ex on mo.MODetailsID = ex.MODetailsID  where mo.MOID = ?";
			
			List<Map<String, Object>> list = senYuDataSourceThree.queryForList(sql, String.valueOf(map.get("pkorg")), String.valueOf(map.get("moId")), String.valueOf(map.get("accId")), String.valueOf(map.get("poNum")), String.valueOf(map.get("dVerifyDate")), String.valueOf(map.get("moId")), map.get("moId"));
			for (Map<String, Object> mapList : list) {
				totalAmount = totalAmount.add(new BigDecimal(mapList.get("amount").toString()));
				exTaxAmount = exTaxAmount.add(new BigDecimal(mapList.get("iMoney").toString()));
			}
			List<JSONObject> json = toMOListJson(list);
			jf.put("poLineList", json);
			
			//对价税合计和无税金额字段进行赋值
			jf.put("totalAmount", totalAmount);
			jf.put("exTaxAmount", exTaxAmount);
		}
		// Removes the routing and binding keys from the header before it is returned. moId, accId
		// and poNum stay in the output.
		jf.remove("MODetailsID");
		jf.remove("MOID");
		jf.remove("pkorg");
		jf.remove("dVerifyDate");
		pljf.add(jf);
		return pljf;
	}
	
	/**
	 * 采购订单主表转换JSON，含行明细及金额合计
	 */
	public static List<JSONObject> toPoMainJson(Map<String, Object> result) {
		// Purchase-order counterpart of toMoMainJson. The header map must hold pkorg, accId,
		// poNum, cAuditDate and moId, and moId is used as the POID of the lines to fetch. The
		// result is a one-element list.
		List<JSONObject> pljf = new ArrayList<JSONObject>();
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		JSONObject jf = new JSONObject();
		Map<String, Object> map =  result;
		Set<String> keys = map.keySet();
		jf = new JSONObject();
		for (String key : keys) {
			if (null == map.get(key)) {
				jf.put(key, "");
			}else {  
				jf.put(key, map.get(key));
				
			}
		}
		
		if (oConvertUtils.isNotEmpty(map.get("customerDemandDate"))) {
			String customerDemandDate = sf.format(map.get("customerDemandDate"));
			jf.put("customerDemandDate", customerDemandDate + " " + "00:00:00");
		}
		
		if (oConvertUtils.isNotEmpty(map.get("headerAttributeDatetime1"))) {
			String headerAttributeDatetime1 = sf.format(map.get("headerAttributeDatetime1"));
			jf.put("headerAttributeDatetime1", headerAttributeDatetime1 + " " + "00:00:00");
		}
		
		if (map.get("pkorg").equals("one")) {
			BigDecimal totalAmount = BigDecimal.ZERO;
			BigDecimal exTaxAmount = BigDecimal.ZERO;
			// Lines come from PO_Podetails, keyed by ID, and accId and poNum are copied onto each
			// line. The CASE expressions turn a null iMoney or iSum into '0', so the BigDecimal
			// parsing below always gets a number.
			String sql = "select ? as 'accId',mo.iVouchRowNo as 'poLineNum',mo.ID as 'moDetailId',? as poNum,"
			+ "mo.cInvCode as 'customerItemCode',inv.cInvName as 'itemName','' as 'poLineStatus',mo.dArriveDate as 'customerDemandDate',''"
			+ " as receivingInventoryOrgCode,mo.cFree1 as cFree1,mo.cFree2 as cFree2,mo.cFree3 as cFree3,mo.cFree4 as cFree4,mo.cDefine23 as"
			+ " 'lineAttributeString11',mo.cFree5 as cFree5,mo.cFree6 as cFree6,mo.cFree7 as cFree7,mo.cFree8 as cFree8,mo.cFree9 as cFree9,mo.cFree10 as cFree10,mo.iQuantity"
			+ " as 'customerDemandQty',mo.cUnitID as 'customerUomCode',case when mo.iMoney is null then '0' else mo.iMoney end as 'iMoney',mo.iUnitPrice as supplierExTaxPrice,? as lineAttributeDatetime2,"
			+ "mo.cDefine37 as bomDate,mo.iTax as lineAttributeDecimal1,mo.cbCloseDate as lineAttributeDatetime1,mo.cDefine24 as lineAttributeString9,ex.cbdefine2 as lineAttributeString7,"
			+ "ex.cbdefine3 as lineAttributeString8,mo.iTaxPrice as 'customerPrice',(mo.iPerTaxRate/100) as 'lineTaxRate',case when mo.iSum is null then '0' else mo.iSum end as 'amount',mo.cDefine28"
			+ " as 'lineAttributeString1',mo.cDefine32 as 'lineAttributeString2',mo.cDefine29 as 'lineAttributeString3','' as 'attributeString1',mo.cDefine30 as 'lineAttributeString4',mo.cbMemo"
			+ " as 'lineAttributeString5',mo.cDefine22 as lineAttributeString6,'' as lineAttributeString7,'' as lineAttributeString8,'' as 'color','' as 'externalLineNum',0 as 'itemAttrId'"
			+ " from PO_Podetails mo left join Inventory inv on mo.cInvCode = inv.cInvCode left join PO_Podetails_extradefine ex on mo.ID = ex.ID where mo.POID = ?";
    
			// Four parameters bind in order: accId, poNum, cAuditDate as lineAttributeDatetime2,
			// and moId as the POID filter.
			List<Map<String, Object>> list = senYuDataSourceOne.queryForList(sql, String.valueOf(map.get("accId")), String.valueOf(map.get("poNum")), String.valueOf(map.get("cAuditDate")), String.valueOf(map.get("moId")));

			// Sums the line amounts before toListJson strips iMoney. BigDecimal addition keeps the
			// larger scale: 10.00 plus 2.5 gives 12.50.
			for (Map<String, Object> mapList : list) {
				totalAmount = totalAmount.add(new BigDecimal(mapList.get("amount").toString()));
				exTaxAmount = exTaxAmount.add(new BigDecimal(mapList.get("iMoney").toString()));
			}
			
			// Plain toListJson is used here; purchase lines get no materials lookup, unlike
			// outsourcing lines.
			List<JSONObject> json = toListJson(list);
			jf.put("poLineList", json);
			
			
			//对价税合计和无税金额字段进行赋值
			jf.put("totalAmount", totalAmount);
			jf.put("exTaxAmount", exTaxAmount);
		}else if(map.get("pkorg").equals("two")){
			// Same steps as the "one" branch, run against the second data source.
			BigDecimal totalAmount = BigDecimal.ZERO;
			BigDecimal exTaxAmount = BigDecimal.ZERO;
			String sql = "select ? as 'accId',mo.iVouchRowNo as 'poLineNum',mo.ID as 'moDetailId',? as poNum,"
			+ "mo.cInvCode as 'customerItemCode',inv.cInvName as 'itemName','' as 'poLineStatus',mo.dArriveDate as 'customerDemandDate',''"
			+ " as receivingInventoryOrgCode,mo.cFree1 as cFree1,mo.cFree2 as cFree2,mo.cFree3 as cFree3,mo.cFree4 as cFree4,mo.cDefine23 as"
			+ " 'lineAttributeString11',mo.cFree5 as cFree5,mo.cFree6 as cFree6,mo.cFree7 as cFree7,mo.cFree8 as cFree8,mo.cFree9 as cFree9,mo.cFree10 as cFree10,mo.iQuantity"
			+ " as 'customerDemandQty',mo.cUnitID as 'customerUomCode',case when mo.iMoney is null then '0' else mo.iMoney end as 'iMoney',mo.iUnitPrice as supplierExTaxPrice,? as lineAttributeDatetime2,"
			+ "mo.cDefine37 as bomDate,mo.iTax as lineAttributeDecimal1,mo.cbCloseDate as lineAttributeDatetime1,mo.cDefine24 as lineAttributeString9,ex.cbdefine2 as lineAttributeString7,"
			+ "ex.cbdefine3 as lineAttributeString8,mo.iTaxPrice as 'customerPrice',(mo.iPerTaxRate/100) as 'lineTaxRate',case when mo.iSum is null then '0' else mo.iSum end as 'amount',mo.cDefine28"
			+ " as 'lineAttributeString1',mo.cDefine32 as 'lineAttributeString2',mo.cDefine29 as 'lineAttributeString3','' as 'attributeString1',mo.cDefine30 as 'lineAttributeString4',mo.cbMemo"
			+ " as 'lineAttributeString5',mo.cDefine22 as lineAttributeString6,'' as lineAttributeString7,'' as lineAttributeString8,'' as 'color','' as 'externalLineNum',0 as 'itemAttrId'"
			+ " from PO_Podetails mo left join Inventory inv on mo.cInvCode = inv.cInvCode left join PO_Podetails_extradefine ex on mo.ID = ex.ID where mo.POID = ?";
		
			List<Map<String, Object>> list = senYuDataSourceTwo.queryForList(sql, String.valueOf(map.get("accId")), String.valueOf(map.get("poNum")), String.valueOf(map.get("cAuditDate")), String.valueOf(map.get("moId")));
			for (Map<String, Object> mapList : list) {
				totalAmount = totalAmount.add(new BigDecimal(mapList.get("amount").toString()));
				exTaxAmount = exTaxAmount.add(new BigDecimal(mapList.get("iMoney").toString()));
			}
			List<JSONObject> json = toListJson(list);
			jf.put("poLineList", json);
			
			//对价税合计和无税金额字段进行赋值
			jf.put("totalAmount", totalAmount);
			jf.put("exTaxAmount", exTaxAmount);
		}else if(map.get("pkorg").equals("three")){
			// Same steps as the "one" branch, run against the third data source.
			BigDecimal totalAmount = BigDecimal.ZERO;
			BigDecimal exTaxAmount = BigDecimal.ZERO;
			String sql = "select ? as 'accId',mo.iVouchRowNo as 'poLineNum',mo.ID as 'moDetailId',? as poNum,"
			+ "mo.cInvCode as 'customerItemCode',inv.cInvName as 'itemName','' as 'poLineStatus',mo.dArriveDate as 'customerDemandDate',''"
			+ " as receivingInventoryOrgCode,mo.cFree1 as cFree1,mo.cFree2 as cFree2,mo.cFree3 as cFree3,mo.cFree4 as cFree4,mo.cDefine23 as"
			+ " 'lineAttributeString11',mo.cFree5 as cFree5,mo.cFree6 as cFree6,mo.cFree7 as cFree7,mo.cFree8 as cFree8,mo.cFree9 as cFree9,mo.cFree10 as cFree10,mo.iQuantity"
			+ " as 'customerDemandQty',mo.cUnitID as 'customerUomCode',case when mo.iMoney is null then '0' else mo.iMoney end as 'iMoney',mo.iUnitPrice as supplierExTaxPrice,? as lineAttributeDatetime2,"
			+ "mo.cDefine37 as bomDate,mo.iTax as lineAttributeDecimal1,mo.cbCloseDate as lineAttributeDatetime1,mo.cDefine24 as lineAttributeString9,ex.cbdefine2 as lineAttributeString7,"
			+ "ex.cbdefine3 as lineAttributeString8,mo.iTaxPrice as 'customerPrice',(mo.iPerTaxRate/100) as 'lineTaxRate',case when mo.iSum is null then '0' else mo.iSum end as 'amount',mo.cDefine28"
			+ " as 'lineAttributeString1',mo.cDefine32 as 'lineAttributeString2',mo.cDefine29 as 'lineAttributeString3','' as 'attributeString1',mo.cDefine30 as 'lineAttributeString4',mo.cbMemo"
			+ " as 'lineAttributeString5',mo.cDefine22 as lineAttributeString6,'' as lineAttributeString7,'' as lineAttributeString8,'' as 'color','' as 'externalLineNum',0 as 'itemAttrId'"
			+ " from PO_Podetails mo left join Inventory inv on mo.cInvCode = inv.cInvCode left join PO_Podetails_extradefine ex on mo.ID = ex.ID  where mo.POID = ?";
   
			List<Map<String, Object>> list = senYuDataSourceThree.queryForList(sql, String.valueOf(map.get("accId")), String.valueOf(map.get("poNum")), String.valueOf(map.get("cAuditDate")), String.valueOf(map.get("moId")));
			for (Map<String, Object> mapList : list) {
				totalAmount = totalAmount.add(new BigDecimal(mapList.get("amount").toString()));
				exTaxAmount = exTaxAmount.add(new BigDecimal(mapList.get("iMoney").toString()));
			}
			List<JSONObject> json = toListJson(list);
			jf.put("poLineList", json);
			//对价税合计和无税金额字段进行赋值
			jf.put("totalAmount", totalAmount);
			jf.put("exTaxAmount", exTaxAmount);
		}
		// Only pkorg and cAuditDate are removed; they were used for routing and for the
		// lineAttributeDatetime2 binding.
		jf.remove("pkorg");
		jf.remove("cAuditDate");
		pljf.add(jf);
		return pljf;
	}
	
	/**
	 * 出库单转换JSON，账套903时按出库单ID查询行明细
	 */
	public static List<JSONObject> toRdrecordJson(List<Map<String, Object>> result) {
		// Converts each outbound record row the same way as the other converters, giving one
		// output object per input row in order. Each row must carry accId. Only rows whose accId
		// equals the String "903" get a poLineList; other rows are returned without it.
		List<JSONObject> pljf = new ArrayList<JSONObject>();
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		JSONObject jf = new JSONObject();
		
		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> map = result.get(i);
			Set<String> keys = map.keySet();
			// A new JSONObject for each row keeps every row's output separate in the result list.
			jf = new JSONObject();
			for (String key : keys) {
				if (null == map.get(key)) {
					jf.put(key, "");
				} else {
					jf.put(key, map.get(key));
				}
			}
			
			if (oConvertUtils.isNotEmpty(map.get("customerDemandDate"))) {
				String customerDemandDate = sf.format(map.get("customerDemandDate"));
				jf.put("customerDemandDate", customerDemandDate + " " + "00:00:00");
			}
			
			if (oConvertUtils.isNotEmpty(map.get("headerAttributeDatetime1"))) {
				String headerAttributeDatetime1 = sf.format(map.get("headerAttributeDatetime1"));
				jf.put("headerAttributeDatetime1", headerAttributeDatetime1 + " " + "00:00:00");
			}
			
			// equals compares with a String, so an accId held as a number never matches, and that
			// row gets no lines.
			if (map.get("accId").equals("903")) {
				
				// Reads the rdrecords11 lines whose ID equals the row's ID. The Chinese column
				// aliases pass through toListJson unchanged, and no cFree columns are selected, so
				// these lines get no attribute pairs.
				String sql = "select '903' as cAccId,'' as '发货单号',AutoID as '发货单行ID',ID as '发货单ID', irowno as '发货单行号',"
				+ "'' as '发货单行状态',cInVoucherType as '发货单来源类型','' as '来源单据ID','' as '来源单据编号','' as '来源单据行ID',cInvCode as '供应商物料编码',"
				+ "cBVencode as '供应商单位ID','' as '单位',iQuantity as '采购数量',iSOutQuantity as '出库数量',cBatch as '批号' from rdrecords11 where ID = ?";
			    
				// Always queries the first data source; pkorg is not checked on this path.
				List<Map<String, Object>> list = senYuDataSourceOne.queryForList(sql, String.valueOf(map.get("ID")));
				List<JSONObject> json = toListJson(list);
				jf.put("poLineList", json);
		}
		// The row is added to the result whether or not lines were attached.
		pljf.add(jf);
		}
		return pljf;
	}
	
	/**
	 * 公共行明细转换JSON，自由项转为属性编码和属性值
	 */
	public static List<JSONObject> toListJson(List<Map<String, Object>> result) {
		// Shared line converter for purchase lines, outbound record lines and outsourcing
		// materials. Besides copying columns with null stored as "", it moves non-empty cFree1 to
		// cFree10 into numbered attribute pairs. It then removes the raw cFree columns and iMoney.
		List<JSONObject> pljf = new ArrayList<JSONObject>();
		// mapCfree and ii are declared once for the whole call but hold per-row state. They are
		// reset after each row, so attributes never carry over to the next line.
		Map<String, Object> mapCfree = new HashMap<String, Object>();
		int ii = 1;
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		JSONObject jf = new JSONObject();
		
		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> map = result.get(i);
			Set<String> keys = map.keySet();
			jf = new JSONObject();
			for (String key : keys) {
				if (null == map.get(key)) {
					jf.put(key, "");
				} else {
					// A free-item column is collected only when it is non-null and
					// oConvertUtils.isNotEmpty accepts it. Its value is still copied into jf and
					// removed again at the end of the row.
					if(key.equals("cFree1") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree2") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree3") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree4") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree5") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree6") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree7") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree8") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree9") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree10") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}
					jf.put(key, map.get(key));
				}
			}
			// Date columns are reformatted only when present. bomDate, customerDemandDate and
			// lineAttributeDatetime1 must then hold a Date or a Number for
			// SimpleDateFormat.format.
			if (oConvertUtils.isNotEmpty(map.get("customerDemandDate"))) {
				String customerDemandDate = sf.format(map.get("customerDemandDate"));
				jf.put("customerDemandDate", customerDemandDate + " " + "00:00:00");
			}
			if (oConvertUtils.isNotEmpty(map.get("lineAttributeDatetime1"))) {
				String lineAttributeDatetime1 = sf.format(map.get("lineAttributeDatetime1"));
				jf.put("lineAttributeDatetime1", lineAttributeDatetime1 + " " + "00:00:00");
			}
			if (oConvertUtils.isNotEmpty(map.get("bomDate"))) {
				String bomDate = sf.format(map.get("bomDate"));
				jf.put("bomDate", bomDate + " " + "00:00:00");
			}
			// Numbers the collected free items from 1 in HashMap iteration order, which need not
			// follow the cFree numbering. A row with cFree2 = "Red" and cFree5 = "L" yields
			// attributeCode1/attributeValue1 and attributeCode2/attributeValue2 for those two
			// columns, in whichever order the map returns them.
			Set<String> keysCfree = mapCfree.keySet();
			for (String key : keysCfree) {
				jf.put("attributeCode" + ii, key);
				// The value is read back from the source row by the column name stored as the
				// mapCfree key.
				jf.put("attributeValue" + ii, map.get(key));
				ii++;
			}
			//每次完成后都要将ii和自由项进行重置
			ii = 1;
			mapCfree.clear();
			// iMoney is dropped because callers have already summed it. The raw cFree columns go
			// because their values now live in the attribute pairs.
			jf.remove("iMoney");
			jf.remove("cFree1");
			jf.remove("cFree2");
			jf.remove("cFree3");
			jf.remove("cFree4");
			jf.remove("cFree5");
			jf.remove("cFree6");
			jf.remove("cFree7");
			jf.remove("cFree8");
			jf.remove("cFree9");
			jf.remove("cFree10");
		pljf.add(jf);
		}
		return pljf;
	}
	
	/**
	 * 委外订单行转换JSON，附带委外用料明细
	 */
	public static List<JSONObject> toMOListJson(List<Map<String, Object>> result) {
		// Outsourcing-line variant of toListJson that also fetches each line's materials. Every
		// row must carry pkorg, accId, MOID, poNum and MODetailsID; toMoMainJson's line query
		// supplies these as parameter or key columns.
		List<JSONObject> pljf = new ArrayList<JSONObject>();
		Map<String, Object> mapCfree = new HashMap<String, Object>();
		int ii = 1;
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		JSONObject jf = new JSONObject();
		
		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> map = result.get(i);
			Set<String> keys = map.keySet();
			jf = new JSONObject();
			for (String key : keys) {
				if (null == map.get(key)) {
					jf.put(key, "");
				} else {
					if(key.equals("cFree1") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree2") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree3") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree4") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree5") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree6") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree7") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree8") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree9") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}else if(key.equals("cFree10") && oConvertUtils.isNotEmpty(map.get(key))) {
						mapCfree.put(key, map.get(key));
					}
					jf.put(key, map.get(key));
				}
			}
			// Reformats the same three date columns as toListJson, under the same Date-or-Number
			// rule.
			if (oConvertUtils.isNotEmpty(map.get("customerDemandDate"))) {
				String customerDemandDate = sf.format(map.get("customerDemandDate"));
				jf.put("customerDemandDate", customerDemandDate + " " + "00:00:00");
			}
			if (oConvertUtils.isNotEmpty(map.get("lineAttributeDatetime1"))) {
				String lineAttributeDatetime1 = sf.format(map.get("lineAttributeDatetime1"));
				jf.put("lineAttributeDatetime1", lineAttributeDatetime1 + " " + "00:00:00");
			}
			if (oConvertUtils.isNotEmpty(map.get("bomDate"))) {
				String bomDate = sf.format(map.get("bomDate"));
				jf.put("bomDate", bomDate + " " + "00:00:00");
			}
			
			// The row's pkorg, copied from the header, chooses the data source again, so materials
			// come from the same database as their line. A value other than one, two or three
			// leaves out outSourceList, and a missing pkorg throws NullPointerException.
			if(map.get("pkorg").equals("one")) {
				// Selects this line's materials by MODetailsID, copying accId, the order id as
				// poId, and poNum onto each material row.
				String sql1 = "select MOMaterialsID as moMaterialsId,? as accId" + ",? as poId,? as poNum,mo.cInvCode"
						+ " as 'customerItemCode','' as 'itemAttrId','' as customerItemId,mo.iUnitQuantity as 'bomUsage',mo.cFree1 as cFree1,mo.cFree2 as cFree2,mo.cFree3 as cFree3,mo.cFree4 as cFree4,mo.cFree5 as cFree5,mo.cFree6 as cFree6,mo.cFree7 as cFree7,mo.cFree8 as cFree8,mo.cFree9 as cFree9,"
						+ "mo.cFree10 as cFree10,'' as poOutsourceId,''as poOutsourceNum,'' as 'customerUomId','' as customerUomCode,mo.iQuantity as customerPromiseQty, mo.cDefine25 as outsourceAttributeString1,"
						+ "mo.cDefine24 as 'outsourceAttributeString2',mo.cDefine27 as 'outsourceAttributeString3' from OM_MOMaterials mo where MODetailsID  = ?";
						// Binds accId, MOID as poId, poNum and the MODetailsID filter. The
						// material rows pass through toListJson, so their cFree columns also
						// become numbered attribute pairs.
						List<Map<String, Object>> list = senYuDataSourceOne.queryForList(sql1, String.valueOf(map.get("accId")), String.valueOf(map.get("MOID")), String.valueOf(map.get("poNum")), String.valueOf(map.get("MODetailsID")));
						List<JSONObject> json = toListJson(list);
						jf.put("outSourceList", json);
			}else if(map.get("pkorg").equals("two")) {
				String sql1 = "select MOMaterialsID as moMaterialsId,? as accId" + ",? as poId,? as poNum,mo.cInvCode"
						+ " as 'customerItemCode','' as 'itemAttrId','' as customerItemId,mo.iUnitQuantity as 'bomUsage',mo.cFree1 as cFree1,mo.cFree2 as cFree2,mo.cFree3 as cFree3,mo.cFree4 as cFree4,mo.cFree5 as cFree5,mo.cFree6 as cFree6,mo.cFree7 as cFree7,mo.cFree8 as cFree8,mo.cFree9 as cFree9,"
						+ "mo.cFree10 as cFree10,'' as poOutsourceId,''as poOutsourceNum,'' as 'customerUomId','' as customerUomCode,mo.iQuantity as customerPromiseQty, mo.cDefine25 as outsourceAttributeString1,"
						+ "mo.cDefine24 as 'outsourceAttributeString2',mo.cDefine27 as 'outsourceAttributeString3' from OM_MOMaterials mo where MODetailsID  = ?";
						List<Map<String, Object>> list = senYuDataSourceTwo.queryForList(sql1, String.valueOf(map.get("accId")), String.valueOf(map.get("MOID")), String.valueOf(map.get("poNum")), String.valueOf(map.get("MODetailsID")));
						List<JSONObject> json = toListJson(list);
						jf.put("outSourceList", json);
			}else if(map.get("pkorg").equals("three")) {
				String sql1 = "select MOMaterialsID as moMaterialsId,? as accId" + ",? as poId,? as poNum,mo.cInvCode"
						+ " as 'customerItemCode','' as 'itemAttrId','' as customerItemId,mo.iUnitQuantity as 'bomUsage',mo.cFree1 as cFree1,mo.cFree2 as cFree2,mo.cFree3 as cFree3,mo.cFree4 as cFree4,mo.cFree5 as cFree5,mo.cFree6 as cFree6,mo.cFree7 as cFree7,mo.cFree8 as cFree8,mo.cFree9 as cFree9,"
						+ "mo.cFree10 as cFree10,'' as poOutsourceId,''as poOutsourceNum,'' as 'customerUomId','' as customerUomCode,mo.iQuantity as customerPromiseQty, mo.cDefine25 as outsourceAttributeString1,"
						+ "mo.cDefine24 as 'outsourceAttributeString2',mo.cDefine27 as 'outsourceAttributeString3' from OM_MOMaterials mo where MODetailsID  = ?";
						List<Map<String, Object>> list = senYuDataSourceThree.queryForList(sql1, String.valueOf(map.get("accId")), String.valueOf(map.get("MOID")), String.valueOf(map.get("poNum")), String.valueOf(map.get("MODetailsID")));
						List<JSONObject> json = toListJson(list);
						jf.put("outSourceList", json);						
			}
			
			
			// The line's own attribute pairs are added after the materials list is attached, with
			// the same numbering from 1 and per-row reset as toListJson.
			Set<String> keysCfree = mapCfree.keySet();
			for (String key : keysCfree) {
				jf.put("attributeCode" + ii, key);
				jf.put("attributeValue" + ii, map.get(key));
				ii++;
			}
			//每次完成后都要将ii和自由项进行重置
			ii = 1;
			mapCfree.clear();
			jf.remove("cFree1");
			jf.remove("cFree2");
			jf.remove("cFree3");
			jf.remove("cFree4");
			jf.remove("cFree5");
			jf.remove("cFree6");
			jf.remove("cFree7");
			jf.remove("cFree8");
			jf.remove("cFree9");
			jf.remove("cFree10");
			// These keys were needed only to route and bind the materials query, which read them
			// from the source row map. iMoney has already been summed by toMoMainJson.
			jf.remove("MODetailsID");
			jf.remove("MOID");
			jf.remove("pkorg");
			jf.remove("iMoney");
		pljf.add(jf);
		}
		return pljf;
	}
	

	/**
	 * Spring calls this after creating the component. It looks up each data source bean by type
	 * and stores it in the static fields, so every later static call shares these handles. getBean
	 * throws a BeansException when a bean of that type cannot be resolved.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		senYuDataSourceOne = applicationContext.getBean(ISenYuDataSourceOne.class);
		senYuDataSourceTwo = applicationContext.getBean(ISenYuDataSourceTwo.class);
		senYuDataSourceThree = applicationContext.getBean(ISenYuDataSourceThree.class);
		
	}
	
}
