/*
 * Exposes GET and POST endpoints under /openApi/subcontractingOrder that check request parameters
 * and pass the work to SubcontractingOrderService: reviewing an order, reading a receipt header,
 * looking up order detail lines and saving receipts. Each handler starts from a ResHttpStatus set
 * to code "0" and success false. On bad input it sets a message and returns early. It switches to
 * code "200" and success true only after the service call returns. Every response goes out with
 * HTTP 200, so callers must read the code and success fields instead of the HTTP status.
 * saveWarehousing converts each JSON element with updateMap before handing the whole list to the
 * service.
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
 * @Description: 委外订单（染厂）
 */
@Api(tags = "委外订单（染厂）- 验布机")
@RestController
@RequestMapping("/openApi/subcontractingOrder")
public class SubcontractingOrderController extends JeecgController<SubcontractingOrder, SubcontractingOrderService> {
    private static final Logger log = LoggerFactory.getLogger(SubcontractingOrderController.class);

    @Autowired
    private HttpServletRequest request;
    @Autowired
    private SubcontractingOrderService subcontractingOrderService;

    //进行审核
    @RequestMapping(value = "/toExamine", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<ResHttpStatus> toExamine(String code, String cHandler) {
        // Code "0" and success false are the failure defaults and stay unless the service call
        // completes.
        ResHttpStatus res = new ResHttpStatus();
        res.setCode("0");
        res.setSuccess(false);
        // Negating isNotBlank rejects null, empty and whitespace-only values, so a code of " "
        // gets the empty-order message.
        if (!StringUtils.isNotBlank(code)) {
            res.setMsg("订单号不能为空");
            return new ResponseEntity<>(res, HttpStatus.OK);
        }
        if (!StringUtils.isNotBlank(cHandler)) {
            res.setMsg("审核人姓名不能为空");
            return new ResponseEntity<>(res, HttpStatus.OK);
        }
        // The service's integer is passed through unchanged as data and is not checked here, so a
        // result of 0 is still reported with success true.
        int st = subcontractingOrderService.toExamine(code, cHandler);
        res.setCode("200");
        res.setMsg("成功");
        res.setSuccess(true);
        res.setData(st);
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    //通过采购入库单号获取采购入库单表头信息
    @RequestMapping(value = "/selectRdRecord01ByCode", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<ResHttpStatus> selectRdRecord01ByCode(String code) {
        ResHttpStatus res = new ResHttpStatus();
        res.setCode("0");
        res.setSuccess(false);
        if (!StringUtils.isNotBlank(code)) {
            res.setMsg("订单号不能为空");
            return new ResponseEntity<>(res, HttpStatus.OK);
        }

        // No not-found check happens here, so whatever map the service returns for the code is
        // reported with code 200.
        Map<String, Object> map = subcontractingOrderService.selectRdRecord01ByCode(code);

        res.setCode("200");
        res.setMsg("成功");
        res.setSuccess(true);
        res.setData(map);
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

//通过总账号和子单号查询委外订单表体
    @RequestMapping(value = "/getSubcontractingOrderByCode", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<ResHttpStatus> getSubcontractingOrderByCode(String code, String MoDetailsID,String key) {
        ResHttpStatus res = new ResHttpStatus();
        res.setCode("0");
        res.setSuccess(false);
        if (!StringUtils.isNotBlank(code)) {
            res.setMsg("订单号不能为空");
            return new ResponseEntity<>(res, HttpStatus.OK);
        }
        if (!StringUtils.isNotBlank(MoDetailsID)) {
            res.setMsg("子表主键不能为空");
            return new ResponseEntity<>(res, HttpStatus.OK);
        }

        // 依次尝试三种查询方式，查到数据即停止
        List<SubcontractingOrder> order = subcontractingOrderService.selectOrderByCodeOne(code, MoDetailsID);
        // size() is called directly on each result, so each service query must return a list. When
        // the first query finds rows, the second and third are skipped.
        if (order.size() <= 0) {
            order = subcontractingOrderService.selectOrderByCodeTwo(code, MoDetailsID);
            if (order.size() <= 0) {
                order = subcontractingOrderService.selectOrderByCodeThree(code, MoDetailsID);
            }
            // This check sits inside the outer branch. It tests the second query's result when the
            // third was skipped, and the third's otherwise. The not-found message is sent only
            // when every attempted query came back empty.
            if (order.size() <= 0) {
                res.setMsg("未查到有效数据");
                return new ResponseEntity<>(res, HttpStatus.OK);
            }
        }
        res.setCode("200");
        res.setMsg("成功");
        res.setSuccess(true);
        res.setData(order);
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    //采购入库单保存接口
    @RequestMapping(value = "/saveWarehousing", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<ResHttpStatus> saveWarehousing(@RequestBody JSONArray json) {
        ResHttpStatus res = new ResHttpStatus();
        res.setCode("0");
        res.setSuccess(false);
        // A null body and an empty array [] both fall through to the empty-body message below.
        if (null != json && json.size() >= 1) {
            // Any exception from converting elements or from the service is caught. Its message
            // becomes msg while code stays "0".
            try {
                List<Map<String, Object>> mapListThree = new ArrayList<>();
                // 遍历JSONArray中的每个JSONObject元素
                for (int i = 0; i < json.size(); i++) {
                    JSONObject jsonObject = json.getJSONObject(i);
                    // 提取每个JSONObject中的键值对，并转换为Map<String, Object>
                    Map<String, Object> map = updateMap(jsonObject);
                    // 添加到列表中
                    mapListThree.add(map);
                }
                // The service gets the whole list in one call, and only after every element has
                // been converted.
                subcontractingOrderService.saveWarehousing(mapListThree);
                res.setCode("200");
                res.setSuccess(true);
                res.setMsg("执行成功");
            } catch (Exception e) {
                System.out.println(e.getMessage());
                res.setMsg(e.getMessage());
            }
            return new ResponseEntity<>(res, HttpStatus.OK);
        }
        res.setMsg("正文数据不能为空");
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * @desc 将一个 JSONObject 对象中的键值对转换为一个 Map<String, Object> 对象
     */
    public Map<String, Object> updateMap(JSONObject jsonObject) {
        // Copies each top-level entry into a new HashMap, and nested values are put in as they are
        // rather than converted. For {"a":1,"b":{"c":2}} the result has keys a and b, and b is
        // still a JSONObject.
        Map<String, Object> data = new HashMap<>();
        Iterator<Map.Entry<String, Object>> it = jsonObject.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            data.put(entry.getKey(), entry.getValue());
        }
        return data;
    }

}
