/*
 * Supplies the report engine with the caller's identity from a request token. The default methods
 * find the token and tenant ID in the current request, and implementations must provide
 * getUsername and verifyToken. getUserInfo builds the #{} macro values from getUsername. The role,
 * permission, dictionary and list lookups have fallbacks that log a warning or info line and
 * return an empty array or null.
 */
package org.jeecg.modules.jmreport.api;

import javax.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.JmRoleModel;
import org.jeecg.modules.jmreport.common.vo.JmUserModel;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

/**
 * 对外token校验服务
 */
public interface JmReportTokenServiceI {

	/**
	 * Interface fields are implicitly public static final, so the default methods below share this
	 * one logger.
	 */
	Logger log = LoggerFactory.getLogger(JmReportTokenServiceI.class);

	/** 宏变量--用户登录账号-sysUserCode */
	String SYS_USER_CODE = "sysUserCode";

	/** 宏变量--用户登录名称 */
	String sysUserName = "sysUserName";

	/** 宏变量--组织机构code */
	String SYS_ORG_CODE = "sysOrgCode";

	/** 宏变量--当前日期时间 */
	String SYS_DATE = "sysDate";

	/** 宏变量--当前时间 */
	String SYS_DATE_TIME = "sysDateTime";

	/**
	 * 获取 request 里面的token (即：兼容jmreport的token、也兼容X-Access-Token请求头)
	 *
	 * @param request
	 * @return
	 */
	default String getToken(HttpServletRequest request) {
		String token = null;
		if (request != null) {
			// The "token" query parameter wins. The header is read only when the parameter is
			// absent (null), so an empty parameter value is returned as is.
			token = request.getParameter("token");
			if (token == null) {
				token = request.getHeader("X-Access-Token");
			}
		}
		return token;
	}

	/**
	 * 获取 request 里面的token (即：兼容jmreport的token、也兼容X-Access-Token请求头)
	 *
	 * @return
	 */
	default String getToken() {
		HttpServletRequest request = null;
		try {
			// Any failure to get the current request is swallowed, and getToken(null) then returns
			// null.
			request = JimuSpringContextUtils.getHttpServletRequest();
		} catch (Exception e) {
		}
		return this.getToken(request);
	}

	/**
	 * 根据token获取用户名称
	 * 
	 * @param token
	 * @return
	 */
	String getUsername(String token);

	/**
	 * 根据token获取用户名角色
	 *
	 * @param token
	 * @return [admin,test,lowdeveloper]
	 */
	default String[] getRoles(String token){
		log.warn(" warn:: 请实现 JmReportTokenServiceI.getRoles 方法，否则存在漏洞攻击风险!");
		// Each caller gets a new empty array, meaning no roles until an implementation overrides
		// this.
		return new String[]{};
	};

	/**
	 * check token(检验token是否有效)
	 *
	 * @return
	 */
	Boolean verifyToken(String token);

	/**
	 * 获取内置查询SQL中的#{}动态参数 <br>
	 * 实现方法后，#{}参数获取的值，就来自本方法中实现 <br>
	 * #{} 动态参数：用于增量查询SQL，前端不可见的条件，通过该方法动态获取。例如：自动获取令牌中的租户ID，作为增量过滤的SQL条件
	 * 
	 * @return
	 */
	default Map<String, Object> getUserInfo(String token) {
		// Only two keys are set: sysUserCode comes from getUsername(token), and sysOrgCode is an
		// empty string. Overrides can add keys such as a tenant ID for #{} conditions.
		Map<String, Object> userInfo = new HashMap<String, Object>(5);
		userInfo.put(SYS_USER_CODE, this.getUsername(token));
		userInfo.put(SYS_ORG_CODE, "");
		return userInfo;
	}

	/**
	 * 自定义API请求头，比如可以在此处添加自定义header头，比如添加userid等
	 * @return
	 */
	default HttpHeaders customApiHeader(){
		return null;
	}

	/**
	 * 获取当前多租户信息
	 */
	default String getTenantId(){
		//默认从请求头获取，如果从请求头和url参数里面都获取不到，就不传值，需要自己重写此方法，动态获取多租户信息
		String headerTenantId = null;
		try {
			HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
			if(request != null) {
				// The header takes priority. The "tenantId" parameter is read only when the header
				// is empty by OkConvertUtils.isEmpty. Exceptions are swallowed, and the result is
				// null when neither source is present.
				headerTenantId = request.getHeader("JmReport-Tenant-Id");
				if (OkConvertUtils.isEmpty(headerTenantId)) {
					headerTenantId = request.getParameter("tenantId");
				}
			}
		} catch (Exception e) {
		}
		return headerTenantId;
	}

	/**
	 * 权限控制，请实现此方法，返回当前用户拥的权限集合
	 * return ["drag:datasource:testConnection","drag:datasource:saveOrUpate","drag:datasource:delete"]
	 *
	 * @param token
	 * @return
	 */
	default String[] getPermissions(String token){
		log.warn(" warn:: 请实现 JmReportTokenServiceI.getPermissions 方法，否则存在漏洞攻击风险!");
		// An empty array means no permissions are granted by default.
		return new String[]{};
	}
	
	/**
	 * 查询数据字典的值，下拉字典展示列表【beta】
	 * @param dictCode
	 * @return
	 */
	default List<JmDictModel> getDictItems(String dictCode){
		log.info("默认对外扩展接口方法getDictItems");
		// A null result means no dictionary items.
		return null;
	}

	/**
	 * 查询角色列表【beta】
	 *
	 * @param token 登录token
	 * @param keyword 搜索关键字
	 * @param pageNo 第几页
	 * @param pageSize 每页条数
	 * @return
	 */
	default JmPage<JmRoleModel> getRoleList(String token,String keyword,Integer pageNo,Integer pageSize){
		log.warn(" warn:: 请实现 JmReportTokenServiceI.getRoleList 方法，否则无法获取角色列表!");
		return null;
	}


	/**
	 * 查询用户列表【beta】
	 * @param token 登录token
	 * @param keyword 搜索关键字
	 * @param pageNo 第几页
	 * @param pageSize 每页条数
	 * @return
	 */
	default JmPage<JmUserModel>  getUserList(String token, String keyword, Integer pageNo, Integer pageSize){
		log.warn(" warn:: 请实现 JmReportTokenServiceI.getUserList 方法，否则无法获取用户列表!");
		return null;
	}

}
