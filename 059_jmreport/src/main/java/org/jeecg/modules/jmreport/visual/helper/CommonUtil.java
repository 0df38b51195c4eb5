/*
 * Helpers for the big-screen module: building query strings, deciding whether a request must
 * present a valid token, trimming full-width spaces, rebuilding the server base URL and extracting
 * the host from a JDBC URL. checkAuth is the only instance method. It reads the injected config,
 * delegates to TokenUtils with the injected system API and Redis helper, and then applies
 * isAllowed. The other methods are static and share no state.
 */
package org.jeecg.modules.jmreport.visual.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.visual.constant.BigscreenConstants;
import org.jeecg.modules.jmreport.visual.config.BigscreenBaseConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component("commonUtil")
public class CommonUtil {

    private static final Logger logger = LoggerFactory.getLogger(CommonUtil.class);

    @Autowired
    private BigscreenBaseConfig bigscreenBaseConfig;

    @Autowired
    private ISysBaseAPI sysBaseAPI;

    /**
     * Injected as a lazy proxy, so the Redis helper is resolved on first use in checkAuth rather
     * than when this component is created.
     */
    @Autowired
    @Lazy
    private RedisUtil redisUtil;

    /**
     * 构建URL
     * @param params
     * @param url
     * @return
     */
    public static String buildUrl(Map<String, Object> params, String url) {
        // Appends each non-blank value as key=value in map iteration order; values are URL-encoded
        // as UTF-8 but keys are not. Example: params {a:"x y", b:""} with url "/p" gives
        // "/p?a=x+y", because the blank b is dropped. If every value is blank, the url comes back
        // unchanged.
        Iterator<String> it = params.keySet().iterator();
        StringBuilder sbuffer = new StringBuilder();
        while (it.hasNext()) {
            String key = it.next();
            String value = oConvertUtils.getString(params.get(key));
            if(StringUtils.isBlank(value)){
                continue;
            }
            try {
                value = URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sbuffer.append("&").append(key).append("=").append(value);
        }
        // substring(1) drops the leading "&" of the first pair.
        return sbuffer.length() == 0 ? url : url + "?" + sbuffer.substring(1);
    }

    /**
     * 校验权限
     * @param request
     * @return
     */
    public boolean checkAuth(HttpServletRequest request) {
        // The config flag is the default; the loop below can only switch it on, never off.
        Boolean isVerify = bigscreenBaseConfig.getIs_verify_token();
        String requestPath = request.getServletPath();
        // Any verify_methods entry found as a substring of the servlet path forces verification.
        // An empty setting splits into one empty entry, which every non-empty path contains.
        String[] verifyMethods = bigscreenBaseConfig.getVerify_methods().split(",");
        for(String str : verifyMethods) {
            if(StringUtils.isNotEmpty(requestPath) && requestPath.contains(str)) {
                isVerify = true;
                break;
            }
        }
        if (isVerify) {
            // Token validity is checked first, and only then does isAllowed apply the per-path
            // user rule.
            return TokenUtils.verifyToken(request, sysBaseAPI, redisUtil) && isAllowed(request);
        }
        return true;
    }


    public static boolean isAllowed(HttpServletRequest request) {
        String token = TokenUtils.getTokenByRequest(request);
        String requestURI = request.getServletPath();
        String[] versionMutationUrls = BigscreenConstants.CATEGORY_MUTATION_URLS;
        List<String> versionMutationUrlList = Arrays.asList(versionMutationUrls);
        // Exact match against the listed mutation paths; any other path passes without the token
        // being examined.
        boolean required = versionMutationUrlList.contains(requestURI);
        if (!required) {
            return true;
        } else {
            // On listed paths, only a token whose username is "admin" is allowed.
            String username = JwtUtil.getUsername(token);
            if (StringUtils.isNotEmpty(username) && "admin".equals(username)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 去除全角空格
     * @param str
     * @return
     */
    public static String trimFullWidth(String str) {
        if (str == null || "".equals(str)) return str;
        String regStartAndEnd = "^[　 ]+|[　 ]+$";
        return str.replaceAll(regStartAndEnd, "");
    }

    public static String getBaseUrl(HttpServletRequest request){
        // A non-empty gateway base-path header wins outright and is returned unchanged.
        String basePath = request.getHeader("X_GATEWAY_BASE_PATH");
        if(oConvertUtils.isNotEmpty(basePath)){
            return basePath;
        }
        String protocol = request.getHeader("X-Forwarded-Scheme");
        if(oConvertUtils.isEmpty(protocol)){
            protocol = request.getScheme();
        }
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();
        String url = null;
        if (80 == serverPort) {
            url = protocol + "://" + serverName + contextPath;
        } else {
            url = protocol + "://" + serverName + ":" + serverPort + contextPath;
        }
        return url;
    }

    /**
     * 从JDBC连接串中解析数据库主机
     * @param jdbcUrl
     * @return
     */
    public static String getDbHost(String jdbcUrl) {
        // Returns "" for blank input, or when the start and end delimiters are not found in that
        // order.
        String dbHost = "";
        if(StringUtils.isNotBlank(jdbcUrl)) {
            int index1 = jdbcUrl.indexOf("//");
            int index2 = 0;
            if(jdbcUrl.toLowerCase().contains("sqlserver")) {
                index2 = jdbcUrl.lastIndexOf(";");
            } else {
                if(jdbcUrl.toLowerCase().contains("oracle")) {
                    index1 = jdbcUrl.indexOf("@") - 1;
                    index2 = jdbcUrl.lastIndexOf(":");
                } else {
                    index2 = jdbcUrl.lastIndexOf("/");
                }
            }
            if(index1 > -1 && index2 > -1 && index2 > index1) {
                String host = jdbcUrl.substring(index1 + 2, index2);
                // Anything from the first ":" on is cut off, so each example above yields
                // "dbhost".
                int index = host.indexOf(":");
                if(index > 0) {
                    dbHost = host.substring(0, index);
                } else {
                    dbHost = host;
                }
            }
        }
        return dbHost;
    }

}
