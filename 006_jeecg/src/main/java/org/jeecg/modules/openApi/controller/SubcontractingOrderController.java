/*
 * Serves PDA and cloth-inspection clients under /openApi/subcontractingOrder, checking the
 * required inputs and then calling SubcontractingOrderService. Every response is a ResHttpStatus
 * sent with HTTP 200. A failure is marked by code "0" with success false, and a success by code
 * "200" with success true. Order lookup by code tries three service queries in turn, and saving
 * warehousing turns the JSON array into maps through updateMap.
 */
package org.jeecg.modules.openApi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.openApi.entity.ResHttpStatus;
import org.jeecg.modules.openApi.entity.SubcontractingOrder;
import org.jeecg.modules.openApi.service.SubcontractingOrderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

 /**
 * @Description: 委外订单（染厂）- 验布机
 */
@Api(tags="委外订单（染厂）- 验布机")
@RestController
@RequestMapping("/openApi/subcontractingOrder")
public class SubcontractingOrderController extends JeecgController<SubcontractingOrder, SubcontractingOrderService> {
	private static final Logger log = LoggerFactory.getLogger(SubcontractingOrderController.class);
	@Autowired
	private HttpServletRequest request;
	@Autowired
	private SubcontractingOrderService subcontractingOrderService;


	/**
	 * 根据二维码审核入库单 （pda功能）
	 *
	 * @param json
	 * @return
	 */
	@AutoLog(value = "根据二维码审核入库单 （pda功能）")
	@RequestMapping(value = "/toExamine", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<ResHttpStatus> toExamine(@RequestBody JSONObject json) {
		// Failure is set up front, so each early return below only has to set a message.
		ResHttpStatus res = new ResHttpStatus();
		res.setCode("0");
		res.setSuccess(false);
		if (json.size() == 0) {
			res.setMsg("参数不能为空");
			return new ResponseEntity(res, HttpStatus.OK);
		}
		// JSONObject.get returns null both when the key is absent and when its value is JSON null,
		// so either one is rejected.
		if (json.get("cbSysBarCode") == null) {
			res.setMsg("cbSysBarCode参数不能为空");
			return new ResponseEntity(res, HttpStatus.OK);
		}
		if (json.get("id") == null) {
			res.setMsg("主表id不能为空");
			return new ResponseEntity(res, HttpStatus.OK);
		}
		if (json.get("cHandler") == null) {
			res.setMsg("审核人姓名不能为空");
			return new ResponseEntity(res, HttpStatus.OK);
		}
		// The int from the service is passed back as data without being checked.
		int st = subcontractingOrderService.toExamine(json.getString("id"), json.getString("cbSysBarCode"), json.getString("cHandler"));

		res.setCode("200");
		res.setMsg("成功");
		res.setSuccess(true);
		res.setData(st);
		return new ResponseEntity(res, HttpStatus.OK);
	}

	/**
	 * 根据二维码获取入库单详情 （pda功能）
	 *
	 * @param json
	 * @return
	 */
	@AutoLog(value = "根据二维码获取入库单详情 （pda功能）")
	@RequestMapping(value = "/selectRdAllByBar", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<ResHttpStatus> selectRdAllByBar(@RequestBody JSONObject json) {
		ResHttpStatus res = new ResHttpStatus();
		res.setCode("0");
		res.setSuccess(false);
		if (json.size() == 0) {
			res.setMsg("参数不能为空");
			return new ResponseEntity(res, HttpStatus.OK);
		}
		if (json.get("cbSysBarCode") == null) {
			res.setMsg("cbSysBarCode参数不能为空");
			return new ResponseEntity(res, HttpStatus.OK);
		}
		// The service map is returned as data as it is, even when it is null.
		Map<String, Object> map = subcontractingOrderService.selectRdAllByBar(json.getString("cbSysBarCode"));
		res.setCode("200");
		res.setMsg("成功");
		res.setSuccess(true);
		res.setData(map);
		return new ResponseEntity(res, HttpStatus.OK);
	}

	/**
	 * 根据订单号获取委外订单详情
	 *
	 * @param code 订单号
	 * @param MoDetailsID 子表主键
	 * @param key 未使用
	 * @return
	 */
	@AutoLog(value = "根据订单号获取委外订单详情")
	@RequestMapping(value = "/getSubcontractingOrderByCode", method = RequestMethod.GET)
	@ResponseBody
    public ResponseEntity<ResHttpStatus> getSubcontractingOrderByCode(String code,String MoDetailsID,String key) {
		ResHttpStatus res = new ResHttpStatus();
		res.setCode("0");
		res.setSuccess(false);
		// !isNotBlank rejects null, empty and whitespace-only values. The parameters are bound
		// from the query string by their exact names, including MoDetailsID.
		if (!StringUtils.isNotBlank(code)) {
			res.setMsg("订单号不能为空");
			return new ResponseEntity(res, HttpStatus.OK);
		}
		//子表主键
		if(!StringUtils.isNotBlank(MoDetailsID)){
			res.setMsg("子表主键不能为空");
			return new ResponseEntity(res, HttpStatus.OK);
		}
		//依次按三种方式查询，查到即止
		List<SubcontractingOrder> order = subcontractingOrderService.selectOrderByCodeOne(code,MoDetailsID);
		if(order.size()<=0){
			order = subcontractingOrderService.selectOrderByCodeTwo(code,MoDetailsID);
			if(order.size()<=0){
				order = subcontractingOrderService.selectOrderByCodeThree(code,MoDetailsID);

			}
			// This check is reached only after the first query came back empty, and it tests
			// whichever list the fallbacks produced.
			if(order.size()<=0){
				res.setMsg("未查到有效数据");
				return new ResponseEntity(res, HttpStatus.OK);
			}
		}


		res.setCode("200");
		res.setMsg("成功");
		res.setSuccess(true);
		res.setData(order);
		return new ResponseEntity(res, HttpStatus.OK);
	}

	/**
	 * 插入合格入库单-验布机
	 *
	 * @param json
	 * @return
	 */
	@AutoLog(value = "插入合格入库单-验布机")
	@RequestMapping(value = "/saveWarehousing", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<ResHttpStatus> saveWarehousing(@RequestBody JSONArray json) {
		ResHttpStatus res = new ResHttpStatus();
		res.setCode("0");
		res.setSuccess(false);
		if (json == null||json.size()<1) {
			res.setMsg("正文数据不能为空");
			return new ResponseEntity(res, HttpStatus.OK);
		}
		try {
			// Unlike the purchase batch endpoints, all records go into a single list with no split
			// by cAccId.
			List<Map<String, Object>> mapListThree = new ArrayList<>();
			for (int i = 0; i < json.size(); i++) {
				JSONObject jsonObject = json.getJSONObject(i);
				Map<String, Object> map = updateMap(jsonObject);
				mapListThree.add(map);
			}
			// The whole list goes to the service in one call.
			subcontractingOrderService.saveWarehousing(mapListThree);
			res.setCode("200");
			res.setSuccess(true);
			res.setMsg("执行成功");
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// The exception message becomes the response message, while the code stays "0" and the
			// HTTP status stays 200.
			res.setMsg(e.getMessage());
		}
		return new ResponseEntity(res, HttpStatus.OK);
	}


	/**
	 * Makes a shallow copy of the top-level JSON entries, so nested objects or arrays keep the
	 * same references.
	 */
	public Map<String, Object> updateMap(JSONObject jsonObject){
		Map<String, Object> data = new HashMap<>();
		//遍历jsonobject数据，添加到Map对象
		Iterator it = jsonObject.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
			data.put(entry.getKey(), entry.getValue());
		}
		return data;
	}
}
