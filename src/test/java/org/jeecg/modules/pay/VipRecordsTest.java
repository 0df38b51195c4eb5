/*
 * Drives the VIP membership and invoice-apply endpoints through MockMvc, sending the admin token
 * and a tenant header on each call and parsing every reply with fastjson. One test adds a
 * membership for a random tenant, finds it by list, edits its purchased SMS count, reads it back
 * and deletes it. The other seeds two paid payments for tenant 1000 and asks for their invoice
 * price. It then files an invoice over both and checks two things: a payment already invoiced is
 * refused, and deleting the invoice drops its payment links.
 */
package org.jeecg.modules.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Memberships (the limits of a tenant's level plus what it bought) and invoice requests over paid
 * payments.
 */
class VipRecordsTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Parses the body whatever the HTTP status, so tests read success and message from the JSON
     * rather than from the status code.
     */
    private JSONObject call(MockHttpServletRequestBuilder request, String tenant) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()).header("X-Tenant-Id", tenant))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void membershipsAreAddedFoundEditedAndDeleted() throws Exception {
        // A tenant id from 200000 to 899999, so the list filtered by it should hold only the
        // membership added here.
        String tenant = String.valueOf(200000 + (int) (Math.random() * 700000));
        call(request(HttpMethod.POST, "/pay/vipMembership/add").contentType(MediaType.APPLICATION_JSON)
                .content(JSON.toJSONString(Map.of("tenantId", Integer.valueOf(tenant), "memberType", "normal_vip", "smsCountBuy", 10))), tenant);
        JSONArray found = call(request(HttpMethod.GET, "/pay/vipMembership/list").param("tenantId", tenant), tenant)
                .getJSONObject("result").getJSONArray("records");
        assertEquals(1, found.size());
        String id = found.getJSONObject(0).getString("id");
        call(request(HttpMethod.POST, "/pay/vipMembership/edit").contentType(MediaType.APPLICATION_JSON)
                .content(JSON.toJSONString(Map.of("id", id, "smsCountBuy", 20))), tenant);
        assertEquals(20, call(request(HttpMethod.GET, "/pay/vipMembership/queryById").param("id", id), tenant)
                .getJSONObject("result").getIntValue("smsCountBuy"));
        call(request(HttpMethod.DELETE, "/pay/vipMembership/delete").param("id", id), tenant);
        // After the delete, queryById reports success false rather than returning an empty result.
        assertEquals(false, call(request(HttpMethod.GET, "/pay/vipMembership/queryById").param("id", id), tenant).getBoolean("success"));
    }

    @Test
    void paidPaymentsAreInvoicedOnceAboveTheMinimum() throws Exception {
        // Two 32-character ids, each also used as its payment's pay_no.
        String a = UUID.randomUUID().toString().replace("-", ""), b = UUID.randomUUID().toString().replace("-", "");
        // Status '3' is the value WeChatPayTest expects on a paid payment; the amounts 600 and 500
        // total 1100.
        jdbcTemplate.update("INSERT INTO sys_vip_payments (id, pay_no, pay_status, tenant_id, total_amount, create_by, pay_time) VALUES"
                + " (?, ?, '3', 1000, 600, 'admin', NOW()), (?, ?, '3', 1000, 500, 'admin', NOW())", a, a, b, b);
        String ids = a + "," + b;
        JSONObject price = call(request(HttpMethod.GET, "/pay/sysVipInvoiceApply/getInvoicePrice").param("paymentIds", ids), "1000");
        // Late in the month the endpoint refuses to price an invoice, so past the 25th the test
        // checks only that refusal and stops.
        if (LocalDate.now().getDayOfMonth() > 25) {
            assertEquals(false, price.getBoolean("success"));
            return;
        }
        // The price comes back in the message field: 600 + 500 with two decimals, 1100.00.
        assertEquals("1100.00", price.getString("message"));
        // Payment b alone totals 500, which the server refuses as below its minimum.
        JSONObject tooLittle = call(request(HttpMethod.GET, "/pay/sysVipInvoiceApply/getInvoicePrice").param("paymentIds", b), "1000");
        assertEquals(false, tooLittle.getBoolean("success"));

        call(request(HttpMethod.POST, "/pay/sysVipInvoiceApply/add").contentType(MediaType.APPLICATION_JSON)
                .content(JSON.toJSONString(Map.of("paymentIds", ids, "tenantId", 1000, "createBy", ADMIN))), "1000");
        // The invoice id is read from the link table, because the add call's reply is not used.
        String invoice = jdbcTemplate.queryForObject("SELECT invoice_id FROM sys_vip_invoice_payments WHERE payment_id = ?", String.class, a);
        JSONArray invoiced = call(request(HttpMethod.GET, "/pay/sysVipInvoiceApply/queryInvoicePaymentList").param("id", invoice), "1000")
                .getJSONObject("result").getJSONArray("records");
        assertEquals(2, invoiced.size());
        // Payment a now belongs to an invoice, so pricing it again is refused; each payment is
        // invoiced once.
        assertEquals(false, call(request(HttpMethod.GET, "/pay/sysVipInvoiceApply/getInvoicePrice").param("paymentIds", a), "1000").getBoolean("success"));

        call(request(HttpMethod.DELETE, "/pay/sysVipInvoiceApply/deleteInvoiceApply").param("id", invoice), "1000");
        // Deleting the invoice apply also removes its rows in the link table.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM sys_vip_invoice_payments WHERE invoice_id = ?", Integer.class, invoice));
    }
}
