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
    	 //TODO 【重要】请实现该方法，否则存在漏洞攻击风险
		 log.warn(" warn:: 请实现 JmReportTokenServiceI.getRoles 方法，否则存在漏洞攻击风险!");
    	 return new String[]{"admin","lowdeveloper","dbadeveloper","chat2bi"};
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
	  //TODO 【重要】请实现该方法，否则存在漏洞攻击风险
	  log.warn(" warn:: 请实现 JmReportTokenServiceI.getPermissions 方法，否则存在漏洞攻击风险!");
    return new String[]{
    		/* drag 低代码 */
    		"drag:datasource:testConnection",
            "drag:datasource:saveOrUpate",
            "drag:datasource:delete",
            "drag:datasource:deleteBatch",
            "drag:datasource:queryById",
            "drag:dataset:save",
            "drag:dataset:delete",
            "drag:analysis:sql",
            "drag:design:getTotalData",
            "drag:iconlib:config",
            /* onl 低代码 */
            "onl:drag:clear:recovery",
            "onl:drag:page:delete",
            "onl:drag:category:delete",
            "onl:drag:comp:add",
            "onl:drag:comp:edit",
            "onl:drag:comp:delete",
            "onl:drag:comp:deleteBatch",
            "onl:drag:getRawTableData",
			/* jmreport 导出任务 */
			"jmreport:exportJob:plugin",
			"jmreport:exportJob:list",
			"jmreport:exportJob:save",
			"jmreport:exportJob:detail",
			"jmreport:exportJob:delete",
			"jmreport:exportJob:status",
			"jmreport:exportJob:run",
			/* jmreport 地图 */
			"jmreport:map:add",
			"jmreport:map:delete",
			/* jmreport 报表分组 */
			"jmreport:reportGroup:list",
			"jmreport:reportGroup:detail",
			"jmreport:reportGroup:save",
			"jmreport:reportGroup:delete",
			/* jmreport目录管理 */
			"jmreport:category:add",
			"jmreport:category:edit",
			"jmreport:category:delete",
			"jmreport:category:reduction",
			"jmreport:category:completelyDelete",
			"jmreport:category:batchMove",
			"jmreport:category:folderSort",
            /* jmreport 数据源 */
            "jmreport:datasource:testConnection",
            "jmreport:datasource:saveOrUpate",
            "jmreport:datasource:delete",
            /* jmreport 设计器 */
            "jmreport:design:loadTableData",
            "jmreport:design:save",
            "jmreport:design:parseField",
            "jmreport:design:loadTable",
            "jmreport:design:saveDb",
            "jmreport:design:filesDataset",
            "jmreport:design:editEnhance",
            /* jmreport 数据源查询 */
            "jmreport:datasource:query",
            /* Chat2BI */
            "jimu:chat2bi:permEdit"
    };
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
