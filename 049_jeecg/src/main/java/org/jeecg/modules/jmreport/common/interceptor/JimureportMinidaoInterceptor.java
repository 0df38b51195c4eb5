/*
 * Minidao interceptor that fills audit fields on entities before they are written. onInsert and
 * onUpdate walk the entity's fields and collect values by field name: the current user and tenant
 * come from a JmReportTokenClient looked up from the Spring context, and the timestamps come from
 * the clock. setFieldValue then pushes the collected values through the entity's public setters. A
 * value is written only where the field is still empty, except updateBy and updateTime, which are
 * always overwritten.
 */
package org.jeecg.modules.jmreport.common.interceptor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportShareService;
import org.jeecgframework.minidao.aspect.EmptyInterceptor;
import org.springframework.stereotype.Component;

/**
 * @Title: 拦截注入创建人和修改人
 */
@Component("jimureportMinidaoInterceptor")
@Slf4j
public class JimureportMinidaoInterceptor implements EmptyInterceptor {
	
	/**
	 * Looked up lazily the first time it is needed and cached afterwards; it stays null while the
	 * lookup keeps failing.
	 */
	private JmReportTokenClient client;
	private JmReportBaseConfig jmBaseConfig;
	private IJimuReportShareService jimuReportShareService;

	@Override
	public boolean onInsert(Field[] fields, Object object) {
		// Maps a field name to the value to inject; only names that appear among the fields end up
		// in it.
		Map<Object, Object> map = new HashMap<>(5);
		for (int i = 0; i < fields.length; ++i) {
			Field f = fields[i];
			String name = f.getName(); //得到属性名
			// Retried on every field until it succeeds; failures are swallowed, so the insert
			// still gets createTime even when there is no user or tenant.
			if(client == null){
				try {
					client = JimuSpringContextUtils.getBean(JmReportTokenClient.class);
				} catch (Exception e) {
				}
			}
			if (client != null) {
				try {
					String userName = client.getUsername();
					if (OkConvertUtils.isNotEmpty(userName)) {
						if ("createBy".equals(name)) {
							map.put("createBy", userName);
						}
					}
					// The tenant string is kept as-is for String fields and otherwise converted
					// with getInt with 0 as the default, so "12" becomes 12.
					if("tenantId".equals(name) ){
						String tenant_id = client.getTenantId();
						if (OkConvertUtils.isNotEmpty(tenant_id)) {
							if(f.getType().equals(String.class)){
								map.put("tenantId", tenant_id);
							}else{
								map.put("tenantId", OkConvertUtils.getInt(tenant_id,0));
							}
						}
					}
				} catch (Exception e) {
				}
			}

			// Set independently of the client, so a createTime field is filled even when the token
			// client cannot be obtained.
			if ("createTime".equals(name)) {
				map.put("createTime", new Date());
			}
			
		}
		try {
			setFieldValue(map, object);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onUpdate(Field[] fields, Object object) {
		Map<Object, Object> map = new HashMap<>(5);
		for (int i = 0; i < fields.length; ++i) {
			Field f = fields[i];
			String name = f.getName(); //得到属性名
			if(client == null){
				try {
					client = JimuSpringContextUtils.getBean(JmReportTokenClient.class);
				} catch (Exception e) {
				}
			}
			if (client != null) {
				try {
					String userName = client.getUsername();
					if (OkConvertUtils.isNotEmpty(userName)) {
						if ("updateBy".equals(name)) {
							map.put("updateBy", userName);
						}
					}
					if("tenantId".equals(name) ){
						String tenant_id = client.getTenantId();
						if (OkConvertUtils.isNotEmpty(tenant_id)) {
							if(f.getType().equals(String.class)){
								map.put("tenantId", tenant_id);
							}else{
								map.put("tenantId", OkConvertUtils.getInt(tenant_id,0));
							}
						}
					}
				} catch (Exception e) {
				}

			}
			// Always a fresh date; setFieldValue overwrites updateTime even when it already has a
			// value.
			if ("updateTime".equals(name)) {
				map.put("updateTime", new Date());
			}
			
		}
		try {
			setFieldValue(map, object);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onSelect(Field[] fields, Object object) {
		return true;
	}

	// 按模式注入创建人或租户ID
	private void setSaasFieldVal(Field[] fields, Object object,String mode) {
		// mode "created" fills createBy and mode "tenant" fills tenantId; any other mode collects
		// nothing.
		Map<Object, Object> map = new HashMap<>(5);
		for (int i = 0; i < fields.length; ++i) {
			Field f = fields[i];
			String name = f.getName(); //得到属性名
			if(client == null){
				try {
					client = JimuSpringContextUtils.getBean(JmReportTokenClient.class);
				} catch (Exception e) {
				}
			}

			if (client != null) {
				try {
					if("created".equals(mode)) {
						// An empty username is replaced by fixed text, so the field gets a marker
						// value rather than being left blank.
						String userName = OkConvertUtils.getString(client.getUsername(), "获取不到用户账号");
						if ("createBy".equals(name)) {
							map.put("createBy", userName);
						}
					}
					if("tenant".equals(mode)) {
						if ("tenantId".equals(name)) {
							map.put("tenantId", OkConvertUtils.getString(client.getTenantId(), "获取不到租户ID"));
						}
					}
				} catch (Exception e) {
				}

			}
			
		}
		try {
			setFieldValue(map, object);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	//2.setFieldValue方法
	private static void setFieldValue(Map<Object, Object> valMap, Object object) throws Exception {
		// Only fields and methods declared on the object's own class are seen, so fields inherited
		// from a superclass are not filled.
		Class<?> clazz = object.getClass();
		Method[] methods = clazz.getDeclaredMethods();
		Field[] fields = clazz.getDeclaredFields();
		
		for (Field field : fields) {
			String filedTypeName = field.getType().getSimpleName();
			String fieldName = field.getName();
			String methodSetName = pareSetName(fieldName);
			// A field is skipped unless its class declares a setter of the derived name and the
			// map holds a value for it.
			if(!checkMethod(methods, methodSetName)||!valMap.containsKey(fieldName)){
				continue;
			}
			Object value = valMap.get(fieldName);
			field.setAccessible(true);
			Object originalEntryValue = field.get(object);
			// getMethod needs a public setter whose parameter type equals the field type.
			Method m = clazz.getMethod(methodSetName, field.getType());

			log.debug("-----------minidao拦截器注入值-------------originalEntryValue：{}",originalEntryValue);
			if (null != value) {
				// Existing values win: a createBy already holding "admin" stays unchanged. A field
				// counts as empty when it is null or its toString() is "". updateTime and updateBy
				// are replaced regardless.
				if (originalEntryValue == null || "".equals(originalEntryValue.toString()) || "updateTime".equals(fieldName) || "updateBy".equals(fieldName)) {
					log.debug("------------minidao拦截器注入值------------fieldName:{} , :value:{}",fieldName,value);
					// The branch is chosen by the field type's simple name; numeric strings are
					// parsed for int and Integer fields, so a tenant "7" becomes 7.
					if ("String".equals(filedTypeName)) {
						m.invoke(object, String.valueOf(value));
					} else if ("Double".equals(filedTypeName)) {
						m.invoke(object, (Double) value);
					} else if ("int".equals(filedTypeName)) {
						if(OkConvertUtils.isNotEmpty(value)) {
							if (value instanceof String) {
								int intValue = Integer.parseInt((String)value);
								m.invoke(object, intValue);
							} else {
								m.invoke(object, value);
							}
						}
					} else if ("Integer".equalsIgnoreCase(filedTypeName)) {
						if(OkConvertUtils.isNotEmpty(value)) {
							if (value instanceof String) {
								int intValue = Integer.parseInt((String)value);
								m.invoke(object, intValue);
							} else {
								m.invoke(object, value);
							}
						}
					}else {
						m.invoke(object, value);
					}
				}
				
			}
			
		}
	}

	// 3.把一个字符串的第一个字母大写
	private static String pareSetName(String fldname) {
		// Null or empty names yield null; otherwise "tenantId" becomes "setTenantId".
		if (null == fldname || "".equals(fldname)) {
			return null;
		}
		String pro = fldname.substring(0, 1).toUpperCase() + fldname.substring(1);
		return "set" + pro;
	}

	// 4.检查对象是否包含要注入的方法
	private static boolean checkMethod(Method[] ms, String str) {
		if (null != ms) {
			for (Method method : ms) {
				// Compares names only; getMethod later chooses the overload that takes the field's
				// type.
				if (str.equals(method.getName())){
					return true;
				}
			}
		}
		return false;
	}
	
	

}
