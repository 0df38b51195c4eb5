/*
 * Answers two per-tenant statistics. The execution count takes the logged-in Shiro user and the
 * tenant from TenantContext, works out the current month's first and last day as text, and passes
 * them to the mapper. The queue count asks the mapper for a list of queue names and sums each
 * queue's "messages" value from the RabbitMQ management HTTP API on port 15672, using the
 * configured host and basic credentials. Each queue lookup builds, uses and closes its own HTTP
 * client, and any failed lookup adds zero instead of stopping the sum.
 */
package org.jeecg.modules.report.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.annotation.Resource;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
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
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.report.mapper.AppReportMapper;
import org.jeecg.modules.report.service.IAppReportService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * App统计
 *
 */
@Service
public class AppReportServiceImpl implements IAppReportService {

    private static final Logger log = LoggerFactory.getLogger(AppReportServiceImpl.class);
    @Autowired
    private AppReportMapper appReportMapper;
    /**
     * The trailing colon defaults host, username and password to empty strings when the properties
     * are absent, so the bean still starts without RabbitMQ settings.
     */
    @Value("${spring.rabbitmq.host:}")
    private String host;
    @Value("${spring.rabbitmq.username:}")
    private String username;
    @Value("${spring.rabbitmq.password:}")
    private String password;

    @Resource
    private MongoTemplate mongoTemplate;

    @Override
    public Long getExecuteNumber() {
        // Needs an authenticated subject: the principal is cast and dereferenced for the username
        // with no null check.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        int tenantId = oConvertUtils.getInt(TenantContext.getTenant());
        // SimpleDateFormat is not thread-safe, so a new one is made for every call rather than
        // shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Adding zero months leaves the calendar on today's date; only the two set calls below
        // move it.
        calendar.add(Calendar.MONTH, 0);
        calendar.set(Calendar.DATE, 1);
        String firstDay = sdf.format(calendar.getTime()) + " 00:00:00";
        // getActualMaximum follows the month's real length, so in a 30-day month the bounds become
        // the 1st at 00:00:00 and the 30th at 23:59:59.
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        String lastDay = sdf.format(calendar.getTime()) + " 23:59:59";
        // 查询当前用户本月应用执行次数
        return appReportMapper.getExecuteNumber(loginUser.getUsername(), tenantId, firstDay, lastDay);
    }

    @Override
    public Long getRabbitMqFlowCount(String protocol) {
        int tenantId = oConvertUtils.getInt(TenantContext.getTenant());
        // An empty list skips the loop and returns 0.
        List<String> signalName = appReportMapper.getStartSignalName(tenantId);
        Long mqCount = 0L;
        //遍历查询mq剩余消息数量
        for (String name : signalName) {
            Long count = getMqCount(name, protocol);
            mqCount = mqCount + count;
            // Prints the running total to standard output after each queue is added.
            System.out.println(mqCount);
        }
        return mqCount;
    }

    /**
     * 获取mq名字是startSignal的数量
     *
     * @param name
     * @return
     */
    private Long getMqCount(String name, String protocol) {


        // page_size=1 limits the reply to at most one matching queue, so only the first match is
        // read.
        String url = protocol + host + ":15672/api/queues?page=1&page_size=1&name=";
        // Only "|" is percent-encoded as %7c; other characters in the queue name go into the query
        // string as they are.
        url = url + name.replaceAll("\\|", "%7c");
        HttpGet httpPost = new HttpGet(url);
        CloseableHttpClient pClient = getBasicHttpClient(username, password);
        CloseableHttpResponse response = null;
        try {
            response = pClient.execute(httpPost);
            StatusLine status = response.getStatusLine();
            int state = status.getStatusCode();
            // Any status other than 200 is printed together with the URL and falls through to the
            // final return of 0.
            if (state == HttpStatus.SC_OK) {
                String string = EntityUtils.toString(response.getEntity());
                // A paged request returns an object whose "items" holds the matching queues.
                JSONArray jsonArray = JSONObject.parseObject(string).getJSONArray("items");
                // A missing or empty "items" array means no queue matched, which counts as 0.
                if (null != jsonArray && jsonArray.size() > 0) {
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // fastjson's getLongValue gives 0 when "messages" is absent, so a matched
                    // queue with no figure adds nothing.
                    return jsonObject.getLongValue("messages");
                }
                return 0L;
            } else {
                System.out.println("请求返回:" + state + "(" + url + ")");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            // The response is closed before the client; a failure while closing is only logged and
            // does not change the value returned.
            try {
                if (response != null) {
                    response.close();
                }
                pClient.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return 0L;
    }

    /**
     * 创建使用用户名密码认证的HttpClient
     *
     * @return
     */
    private static CloseableHttpClient getBasicHttpClient(String username, String password) {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

        //创建凭据提供
        CredentialsProvider provider = new BasicCredentialsProvider();
        //创建权限信息对象
        AuthScope scope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM);
        //创建凭据UsernamePasswordCredentials:用户名密码形式登录的凭据
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
        //设置用户名和密码
        provider.setCredentials(scope, credentials);

        // The credentials apply to any host, port and realm, so the client answers a challenge
        // from whatever server the URL points to.
        httpClientBuilder.setDefaultCredentialsProvider(provider);

        return httpClientBuilder.build();
    }
}
