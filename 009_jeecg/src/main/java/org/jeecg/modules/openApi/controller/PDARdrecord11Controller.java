/*
 * Exposes two GET endpoints for material issue documents. Each checks the account and document
 * number, fetches data through the rdrecord11 service and wraps it in a ResHttpStatus. Each return
 * path uses HTTP 200, and the body's code and success fields carry the outcome.
 */
package org.jeecg.modules.openApi.controller;

import io.swagger.annotations.Api;

import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.openApi.entity.ResHttpStatus;
import org.jeecg.modules.openApi.entity.SubcontractingOrder;
import org.jeecg.modules.openApi.service.IRdrecord11Service;
import org.jeecg.modules.openApi.service.SubcontractingOrderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: pda接口——材料出库单(rdrecord11)
 **/
@Api(tags = "PDA材料出库单")
@RestController
@RequestMapping("/openApi/PDARdrecord11")
public class PDARdrecord11Controller extends JeecgController <SubcontractingOrder,SubcontractingOrderService> {

	private final static Logger log = LoggerFactory.getLogger(PDARdrecord11Controller.class);

	@Autowired
	private IRdrecord11Service rdrecord11Service;

	/**
	 * 材料出库单领料扫码  根据账套号和单据号获取出库单数据
	 */
	@RequestMapping(value = "/getRdrecord", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<ResHttpStatus> getRdrecord(String org1, String cCode) {
		// The defaults mark failure (code "0", success false), so each early return below needs
		// only a message.
		ResHttpStatus res = new ResHttpStatus();
		res.setCode("0");
		res.setSuccess(false);
		// The account is checked first, so when both inputs are empty only its message is
		// returned.
		if (oConvertUtils.isEmpty(org1)) {
			res.setMsg("账套号不能为空");
			return new ResponseEntity<>(res, HttpStatus.OK);
		}
		if (oConvertUtils.isEmpty(cCode)) {
			res.setMsg("单据号不能为空");
			return new ResponseEntity<>(res, HttpStatus.OK);
		}
		try {
			// The success fields are set only after the service returns, so if it throws, the code
			// stays "0" and no data is set.
			res.setData(rdrecord11Service.getRdrecord(org1, cCode));
			res.setCode("200");
			res.setMsg("成功");
			res.setSuccess(true);
		}catch (Exception e){
			res.setMsg("数据获取失败:"+e.getMessage());
			e.printStackTrace();
		}
		// The HTTP status stays 200 even on failure, so callers must read success or code.
		return new ResponseEntity<>(res, HttpStatus.OK);
	}

	/**
	 * 材料出库单领料扫码  根据账套号和单据号获取出库单打印数据
	 */
	@RequestMapping(value = "/getRdrecordToPrint", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<ResHttpStatus> getRdrecordToPrint(String org1, String cCode) {
		// Same validation and wrapping as getRdrecord; only the service call differs.
		ResHttpStatus res = new ResHttpStatus();
		res.setCode("0");
		res.setSuccess(false);
		if (oConvertUtils.isEmpty(org1)) {
			res.setMsg("账套号不能为空");
			return new ResponseEntity<>(res, HttpStatus.OK);
		}
		if (oConvertUtils.isEmpty(cCode)) {
			res.setMsg("单据号不能为空");
			return new ResponseEntity<>(res, HttpStatus.OK);
		}
		try {
			res.setData(rdrecord11Service.getRdrecordToPrint(org1, cCode));
			res.setCode("200");
			res.setMsg("成功");
			res.setSuccess(true);
		}catch (Exception e){
			res.setMsg("数据获取失败:"+e.getMessage());
			e.printStackTrace();
		}
		return new ResponseEntity<>(res, HttpStatus.OK);
	}

}
