/*
 * Decides whether a request passes token checks. verifyRequest starts from the configured
 * is_verify_token flag and forces checking when the servlet path contains any entry of
 * verify_methods. It then requires a valid token and operator access. checkOperatorAccess passes
 * any path outside BigScreenConst.OPERATOR_PATHS, and allows listed paths only when the token's
 * username equals OPERATOR_USERS.
 */
package org.jeecg.modules.jmreport.visual.util;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 公用工具类
 *
 */
@Component("commonUtil")
public class CommonUtil {
	
    private static final Logger log = LoggerFactory.getLogger(CommonUtil.class);
	
    /** 指定URL是否验证TOKEN **/
    @Value(value = "${jeecg.jmreport.is_verify_token}")
	private Boolean isVerifyToken;
    
    /** 判断TOKEN的URL清单 **/
    @Value(value = "${jeecg.jmreport.verify_methods}")
    private String verifyMethods;
    
	@Autowired
	private ISysBaseAPI sysBaseAPI;
	
	@Autowired
	@Lazy
	private RedisUtil redisUtil;

	/**
	 * 判断是否需要进行TOKEN的检测
	 * @param request
	 * @return
	 */
	public boolean verifyRequest(HttpServletRequest request){
		
		// Copied into a local so that a path match forces checking for this request only and
		// leaves the configured field unchanged.
		Boolean isVerifyToken = this.isVerifyToken;
		
		String servletPath = request.getServletPath();
		
		// Substring match: with verify_methods "list,get", the path "/x/list" forces checking, and
		// an empty setting splits to one empty entry that every non-empty path contains.
		for(String verifyMethod: verifyMethods.split(",")){
			if(StringUtils.isNotEmpty(servletPath) && servletPath.contains(verifyMethod)){
				isVerifyToken = true;
				break;
			}
		}
		
		if(isVerifyToken){
			if(!TokenUtils.verifyToken(request, sysBaseAPI, redisUtil)){
				return false;
			}
			if(!checkOperatorAccess(request)){
				return false;
			}

		}
		
		return true;
	}

	public static boolean checkOperatorAccess(HttpServletRequest request){

		log.info(" -- url --" + request.getRequestURL());
		log.info(" -- url --" + request.getServletPath());

		String token = TokenUtils.getTokenByRequest(request);
		String servletPath = request.getServletPath();
		
		// Exact match, so a listed path with a trailing slash or an extra prefix is treated as an
		// ordinary path and allowed.
		if(!Arrays.asList(BigScreenConst.OPERATOR_PATHS).contains(servletPath)){
			return true;
		}
		
		String username = JwtUtil.getUsername(token);
		
		if(StringUtils.isNotEmpty(username) 
				&&  BigScreenConst.OPERATOR_USERS.equals(username)){
			return true;
		}
		
		return false;
	}
	
}
