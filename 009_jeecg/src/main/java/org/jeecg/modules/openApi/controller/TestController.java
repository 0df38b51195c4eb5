/*
 * Two GET endpoints under /openApi/test run fixed SQL through the injected ISenYuDataSourceOne and
 * convert the row maps with JsonChangeUtils.toListJson. Query returns the first converted row as
 * one object, while select returns the whole list.
 */
package org.jeecg.modules.openApi.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.openApi.service.ISenYuDataSourceOne;
import org.jeecg.modules.system.util.JsonChangeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/openApi/test")
public class TestController {
    @Autowired
    private ISenYuDataSourceOne senYuDataSourceOne;

    @GetMapping(value = "/Query")
    public JSONObject save(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result = new JSONObject();
        // top 1 without ORDER BY returns whichever Inventory row the database yields first. If the
        // table is empty, get(0) below throws, and the declared Exception propagates to the
        // caller.
        String sql = "select  top 1 *  from Inventory";
        List<Map<String,Object>> list = senYuDataSourceOne.queryForList(sql);
        List<JSONObject> listJSONObject = JsonChangeUtils.toListJson(list);
        result = listJSONObject.get(0);
        return result;
    }

    @GetMapping(value = "/select")
    public Object select(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        // Joins each PO_Pomain header with its PO_Podetails lines, so a header repeats once per
        // line. Correlated subqueries swap department, person and vendor codes for names, and at
        // most 50 rows come back ordered by POID. The three name columns have no alias.
        String sql = "select top 50 PO_Pomain.cPOID,PlanLotNumber ,\n" +
                "(select cDepname from Department where cdepcode=PO_Pomain.cDepCode),\n" +
                "(select cPersonName from Person where cPersonCode=PO_Pomain.cPersonCode),\n" +
                "(select cVenName from Vendor where cVenCode=PO_Pomain.cVenCode),\n" +
                "iOrderType,iQuantity,iReceivedQTY,dArriveDate  from \n" +
                "PO_Pomain  inner join PO_Podetails on PO_Podetails.POID=PO_Pomain.POID order by PO_Podetails.POID";
        List<Map<String, Object>> list = senYuDataSourceOne.queryForList(sql);
        return JsonChangeUtils.toListJson(list);
    }
}
