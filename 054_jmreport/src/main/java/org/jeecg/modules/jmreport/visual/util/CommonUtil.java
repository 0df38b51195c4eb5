/*
 * Decides whether a servlet request must pass token checking: a configured global flag is used as
 * the default, and any request path that contains one of the configured method names is checked
 * regardless of that flag.
 */
package org.jeecg.modules.jmreport.visual.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 集成我们项目的bean，用于token校验
 */
@Component("jmreportCommonUtil")
public class CommonUtil {

    @Value("${jmreport.is_verify_token}")
    private Boolean isVerifyToken;

    @Value("${jmreport.verify_methods}")
    private String verifyMethods;

    @Autowired
    private ISysBaseAPI sysBaseAPI;

    /**
     * Lazy injects a proxy, so the Redis bean is resolved on first use, not at startup.
     */
    @Autowired
    @Lazy
    private RedisUtil redisUtil;

    public boolean verifyToken(HttpServletRequest request){
        Boolean isVerifyTokenFlag = isVerifyToken;
        //客户端接口请求地址
        String path = request.getServletPath();
        // Entries are matched as raw substrings without trimming, so "save,delete" forces a check
        // on "/jmreport/save"; an empty setting yields one empty entry, which any non-empty path
        // contains.
        String[] verifyMethodsArr = verifyMethods.split(",");
        for(String method : verifyMethodsArr){
            if(StringUtils.isNotEmpty(path) && path.contains(method)){
                isVerifyTokenFlag = true;
                break;
            }
        }
        // Returning true lets the request through without any token check.
        if(isVerifyTokenFlag){
            return TokenUtils.verifyToken(request, sysBaseAPI, redisUtil);
        }else{
            return true;
        }
    }
}
