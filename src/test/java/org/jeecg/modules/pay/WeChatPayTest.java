/*
 * Buys two VIP years for tenant 1000 through the pay endpoints and checks that the order stays
 * unpaid and unrecorded. It then builds a payment notification with WeiXinPayUtil.markPaid and
 * posts it to /pay/notify without a token. After the notification, the status query must report
 * success, sys_vip_payments must hold a paid row for the order, and sys_vip_membership must make
 * the tenant a normal VIP.
 */
package org.jeecg.modules.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.pay.util.WeiXinPayUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * VIP payment through the WeChat Pay stand-in: an order stays unpaid until the test pays it; the
 * payment notification then records the payment and makes the tenant a VIP.
 */
class WeChatPayTest extends ServerTestBase {

    /** The seeded admin's tenant (sys_user.rel_tenant_ids). */
    private static final String TENANT = "1000";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Returns the raw body; every call carries the same tenant header, and the caller supplies the
     * token.
     */
    private String call(MockHttpServletRequestBuilder request, String token) throws Exception {
        return mockMvc.perform(request.header("X-Access-Token", token).header("X-Tenant-Id", TENANT)).andReturn()
                .getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void vipOrderStaysUnpaidUntilPaidThenBelongsToTheTenant() throws Exception {
        String token = adminToken();
        JSONObject code = JSON.parseObject(call(request(HttpMethod.GET, "/pay/getPayCode").param("buyYears", "2"), token));
        JSONObject order = code.getJSONObject("result");
        String payNo = order.getString("payNo");
        // Two years are expected to cost 1998 in total; compareTo ignores scale, so 1998.00 also
        // passes.
        assertEquals(0, new BigDecimal("1998").compareTo(order.getBigDecimal("totalAmount")));
        // The QR code content must end with the order number, which the later notification refers
        // to.
        assertTrue(order.getString("qrCode").endsWith(payNo));

        JSONObject unpaid = JSON.parseObject(call(request(HttpMethod.GET, "/pay/queryPayStatus").param("orderNo", payNo), token));
        assertEquals("订单未支付", unpaid.getString("message"));
        // No payment row exists before payment; the row is written only once the notification
        // arrives.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM sys_vip_payments WHERE pay_no = ?", Integer.class, payNo));
        // Five years is refused, while two was accepted above.
        JSONObject refused = JSON.parseObject(call(request(HttpMethod.GET, "/pay/getPayCode").param("buyYears", "5"), token));
        assertFalse(refused.getBoolean("success"));

        // markPaid returns the XML notification body for this order.
        String notice = WeiXinPayUtil.markPaid(payNo, "page1");
        // WeChat Pay posts the notification without a log-in token
        String reply = mockMvc.perform(request(HttpMethod.POST, "/pay/notify").contentType(MediaType.TEXT_XML).content(notice))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The XML reply to the notification must report SUCCESS.
        assertTrue(reply.contains("SUCCESS"));

        JSONObject paid = JSON.parseObject(call(request(HttpMethod.GET, "/pay/queryPayStatus").param("orderNo", payNo), token));
        assertEquals("支付成功", paid.getString("message"));
        Map<String, Object> payment = jdbcTemplate.queryForMap("SELECT * FROM sys_vip_payments WHERE pay_no = ?", payNo);
        assertEquals("3", payment.get("pay_status"));
        // The stored payment keeps the two years and the 1998 total from the order.
        assertEquals(2, payment.get("buy_years"));
        assertEquals(0, new BigDecimal("1998").compareTo((BigDecimal) payment.get("total_amount")));
        Map<String, Object> member = jdbcTemplate.queryForMap("SELECT * FROM sys_vip_membership WHERE tenant_id = ?", Integer.valueOf(TENANT));
        assertEquals("normal_vip", member.get("member_type"));
        // Checks only that the end time lies more than a year ahead, which two bought years
        // exceed.
        assertTrue(((java.sql.Timestamp) member.get("end_time")).toLocalDateTime().isAfter(java.time.LocalDateTime.now().plusYears(1)));
    }
}
