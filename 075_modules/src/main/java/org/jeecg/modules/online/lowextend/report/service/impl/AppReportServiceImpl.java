/*
 * Computes two report figures. The first is the number of flow runs in the current calendar month
 * for the logged-in Shiro user and the TenantContext tenant, counted by the mapper. The second is
 * the total message count across the RabbitMQ queues named by the tenant's start signals. That
 * total is read queue by queue from the management HTTP API, using basic credentials from the
 * spring.rabbitmq properties. Any queue whose lookup fails or returns nothing adds zero, so the
 * total never fails as a whole.
 */
package org.jeecg.modules.online.lowextend.report.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.lowextend.report.mapper.AppReportMapper;
import org.jeecg.modules.online.lowextend.report.service.IAppReportService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/*
 * 报表统计服务
 */
@Slf4j
@Service("appReportServiceImpl")
public class AppReportServiceImpl implements IAppReportService {

    @Autowired
    private AppReportMapper appReportMapper;

    /**
     * The empty default keeps startup working when the property is absent, but the host part of
     * the URL is then empty.
     */
    @Value("${spring.rabbitmq.host:}")
    private String host;
    @Value("${spring.rabbitmq.username:}")
    private String username;
    @Value("${spring.rabbitmq.password:}")
    private String password;


    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * 统计本月流程运行次数
     *
     * @return 查询结果
     */
    @Override
    public Long getExecuteNumber() {
        // An authenticated subject is required, because loginUser is dereferenced when the mapper
        // is called.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        int tenantId = oConvertUtils.getInt(TenantContext.getTenant());

        // 获取当月的第一天
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date nowDate = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(nowDate);
        calendar.add(Calendar.MONTH, 0);
        // Moving to day 1 while keeping the month gives the first day of the current month.
        calendar.set(Calendar.DATE, 1);// 当月第一天
        String dayFirst = sdf.format(calendar.getTime());
        String startTime = dayFirst + " 00:00:00";

        // 获取当月的最后一天

        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        String dayLast = sdf.format(calendar.getTime());
        String endTime = dayLast + " 23:59:59";
        // The day strings are parsed back into Dates with the shared datetime format, so the
        // mapper gets whole-day bounds.
        Date start = DateUtils.str2Date(startTime, DateUtils.datetimeFormat.get());
        Date end = DateUtils.str2Date(endTime, DateUtils.datetimeFormat.get());
        return appReportMapper.getExecuteNumber(loginUser.getUsername(), tenantId, start, end);
    }

    /**
     * 统计当前租户各流程队列中的消息总数
     */
    @Override
    public Long getRabbitMqFlowCount(String protocolHead) {
        int tenantId = oConvertUtils.getInt(TenantContext.getTenant());
        List<String> startNames = appReportMapper.getStartSignalName(tenantId);
        // With no start signals, the loop does not run and the result is 0.
        Long messageCount = 0L;
        for (String startName : startNames) {
            Long count = getQueueMessageCount(startName, protocolHead);
            messageCount += count;
            System.out.println(messageCount);
        }
        return messageCount;
    }

    private Long getQueueMessageCount(String queueName, String head) {
        // Port 15672 is the RabbitMQ management API. The name filter with page_size=1 returns at
        // most one matching queue.
        String url = head + host + ":15672/api/queues?page=1&page_size=1&name=";
        // Only pipe characters are percent-encoded, so a name like a|b is sent as a%7cb and other
        // characters go through unchanged.
        url = url + queueName.replaceAll("\\|", "%7c");
        HttpGet httpGet = new HttpGet(url);
        // Try-with-resources closes the response and then the client. A new client is built for
        // every queue lookup.
        try (CloseableHttpClient httpClient = createHttpClient(username, password);
             CloseableHttpResponse response = httpClient.execute(httpGet)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                String res = EntityUtils.toString(response.getEntity());
                JSONObject body = JSONObject.parseObject(res);
                // An empty body or a missing items array gives 0 instead of an error.
                JSONArray jsonArray = null == body ? null : body.getJSONArray("items");
                if (null != jsonArray && jsonArray.size() > 0) {
                    JSONObject object = jsonArray.getJSONObject(0);
                    // fastjson's getLongValue returns 0 when the messages key is missing or null.
                    return object.getLongValue("messages");
                }
                return 0L;
            } else {
                // A non-200 status is only printed and then falls through to the final return of
                // 0.
                System.out.println("请求返回:" + statusCode + "(" + url + ")");
            }
        } catch (Exception e) {
            // Network and parse errors are logged with their stack trace, and the queue counts as
            // 0.
            log.error(e.getMessage(), e);
        }
        return 0L;
    }

    private static CloseableHttpClient createHttpClient(String user, String passwd) {
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        CredentialsProvider provider = new BasicCredentialsProvider();
        // The scope matches any host, port and realm, so the client answers the management API's
        // basic-auth challenge with these credentials.
        AuthScope scope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM);
        Credentials credentials = new UsernamePasswordCredentials(user, passwd);
        provider.setCredentials(scope, credentials);
        clientBuilder.setDefaultCredentialsProvider(provider);
        return clientBuilder.build();
    }

}
