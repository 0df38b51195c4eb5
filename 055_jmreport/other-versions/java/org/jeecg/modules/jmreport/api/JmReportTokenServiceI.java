package org.jeecg.modules.jmreport.api;

import javax.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmAiUsageModel;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.JmRoleModel;
import org.jeecg.modules.jmreport.common.vo.JmSysDictModel;
import org.jeecg.modules.jmreport.common.vo.JmUserModel;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

/**
 * 报表 token 与用户信息的宿主适配接口；
 * 业务应用如需把令牌校验委托给自己登录体系，再自行重写对应方法。
 */
public interface JmReportTokenServiceI {
	static Logger log = LoggerFactory.getLogger(JmReportTokenServiceI.class);
	 /**
	 * 报表当前登录用户的用户编码
	 */
	 static final String SYS_USER_CODE = "sysUserCode";
	 
	 /**
	  * 报表当前登录用户的用户名
	  * */
	 static final String sysUserName = "sysUserName";
	 
	 /**
	  * 报表当前登录用户的部门编码
	  * 
	  */
	 static final String SYS_ORG_CODE = "sysOrgCode";
	 
	 /**
	  * 报表当前日期
	  * 
	  */
	 static final String SYS_DATE = "sysDate";
	 
	 /**
	  * 报表当前日期时间
	  * 
	  */
	 static final String SYS_DATE_TIME = "sysDateTime";
	 
	 /**
	  * 报表当前登录用户的语言code
	  */
	 static final String SYS_LANG = "sysLang";
     
     default String getToken(HttpServletRequest request){
     	if(request!=null){
    		 String token = request.getParameter("token");// 从参数取
    		 if(token==null){
    			 token = request.getHeader("X-Access-Token");// 从请求头取
    		 }
    		 return token;
     	}else{
     		return null;
     	}
     }
     
     default String getToken(){
     	HttpServletRequest request=null;
     	try {
     		request = JimuSpringContextUtils.getHttpServletRequest();
    	} catch (Exception e) {
    		// 无请求上下文时忽略，按无 token 处理
		}
     	return getToken(request);
     }

     /**
      * 根据accessToken，获取用户名
      * @param token
      * @return
      */
     String getUsername(String token);

     
     /**
      * 根据accessToken，获取当前用户的角色列表
      * @param token
      * @return
      */
     default String[] getRoles(String token){
		 log.warn(" warn:: 请实现 JmReportTokenServiceI.getRoles 方法，否则存在漏洞攻击风险!");
    	 return new String[]{};
     }
     
     
     /**
      * 根据accessToken, 判断是否有效
      * @param token
      * @return
      */
     Boolean verifyToken(String token);

     
     /**
      * 根据accessToken，获取用户的 sysUserCode、sysOrgCode
      * @param token
      * @return
      */
     default Map<String,Object> getUserInfo(String token){
		Map map = new HashMap<>(5);
		map.put(SYS_USER_CODE, getUsername(token));
		map.put(SYS_ORG_CODE, "");
		return map;
    };

    default HttpHeaders customApiHeader(){
    	return null;
	}
    
     /**
      * 获取租户ID：先取请求头 JmReport-Tenant-Id，为空时取参数 tenantId
      */
    default String getTenantId() {
		String headerTenantId = null;
		try {
      	HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
  		if(request!=null){
  			headerTenantId = request.getHeader("JmReport-Tenant-Id");
			if(OkConvertUtils.isEmpty(headerTenantId)){
				headerTenantId = request.getParameter("tenantId");
			}
  		}
  	} catch (Exception e) {
  		// 无请求上下文时忽略，返回 null
  	}
      return headerTenantId;
    };

  /**
   * 根据accessToken，获取当前用户的权限编码 (drag:datasource;等权限)
   * @param token
   * @return
   */
  default  String[] getPermissions(String token){
	  log.warn(" warn:: 请实现 JmReportTokenServiceI.getPermissions 方法，否则存在漏洞攻击风险!");
    return new String[]{};
  }

	/***
	 * 获取 项目的字典表 字典内容
	 * @param dictCode
	 * @return
	 */
	default List<JmDictModel> getDictItems(String dictCode){
		log.info("默认对外扩展接口方法getDictItems");
		return null;
	};

	/**
	 * 分页获取字典表数据
	 *
	 * @param token
	 * @param dictName
	 * @param dictCode
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	default JmPage<JmSysDictModel> getDictList(String token, String dictName, String dictCode, Integer pageNo, Integer pageSize) {
		log.warn(" warn:: 请实现 JmReportTokenServiceI.getDictList 方法，否则填报控件无法选择系统字典!");
		return null;
	}

	/**
	 * 分页获取 项目的角色列表
	 *
	 * @param token
	 * @param keyword 搜索关键词
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	default JmPage<JmRoleModel> getRoleList(String token, String keyword, Integer pageNo, Integer pageSize) {
		log.warn(" warn:: 请实现 JmReportTokenServiceI.getRoleList 方法，否则无法获取角色列表!");
		return null;
	}
	/**
	 * 分页获取 项目的人员列表
	 *
	 * @param token
	 * @param keyword 搜索关键词
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	default JmPage<JmUserModel> getUserList(String token, String keyword, Integer pageNo, Integer pageSize) {
		log.warn(" warn:: 请实现 JmReportTokenServiceI.getUserList 方法，否则无法获取用户列表!");
		return null;
	}

	/**
	 * 根据用户名批量获取真实姓名
	 *
	 * key: username 用户名
	 * value: realname 真实姓名
	 *
	 * @param usernames
	 * @return
	 */
	default Map<String, String> getRealnameByUsernames(List<String> usernames) {
		return null;
	}

	/**
	 * 记录一条 AI 调用用量。默认空实现。
	 *
	 * @param usage AI 用量快照，见 {@link JmAiUsageModel}
	 */
	default void recordAiUsage(JmAiUsageModel usage) {
		// 默认不做任何处理
	}

}
