/*
 * Fills audit and tenant fields on entities handed to the Minidao interceptor hooks before insert
 * and update. Each hook scans the entity's field names and builds a map from field name to a
 * value: the user name or tenant id from the lazily resolved token client, or the current time.
 * setFieldValue then writes those values through the entity's public setters by reflection. The
 * client bean is cached in an instance field and shared by every hook, and reflection errors are
 * printed and swallowed, so the hook still returns normally.
 */
package org.jeecg.modules.jmreport.common.interceptor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.ApiConvertUtil;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportShareService;
import org.jeecgframework.minidao.aspect.EmptyInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component(value = "jimureportMinidaoInterceptor")
public class MinidaoInterceptor implements EmptyInterceptor {
    private static final Logger log = LoggerFactory.getLogger(MinidaoInterceptor.class);
	
	/**
	 * Looked up from the application context on first use and reused afterwards. While no bean is
	 * found it stays null, and user and tenant values are simply not offered.
	 */
	private JmReportTokenClient client;
	
	private JmReportBaseConfig jmBaseConfig;

	private IJimuReportShareService jimuReportShareService;

	@Override
	public boolean onInsert(Field[] fields, Object obj) {
        // Keys are field names. setFieldValue applies only those keys that match a declared field
        // that also has a setter, so extra keys are harmless.
        Map<Object, Object> map = new HashMap<>(5);
        for (int i = 0; i < fields.length; i++) {
			String fileName = fields[i].getName();

			// The lookup is retried for every scanned field until it succeeds once.
			if(client == null){
				client = ApiConvertUtil.getBean(JmReportTokenClient.class);
			}
			if(client!=null){
				String username = client.getUsername();
				if(ObjectUtil.isNotEmpty(username) && "createBy".equals(fileName)){
					map.put("createBy",username);
				}

				if("tenantId".equals(fileName)){
					String tenantId = client.getTenantId();
					if(ObjectUtil.isNotEmpty(tenantId)){
						map.put("tenantId", tenantId);
					}
				}
			}

			// A fresh date is always offered. setFieldValue writes it only when the current value
			// is null or empty, so an existing creation time is kept.
			if("createTime".equals(fileName)){
                Date date = new Date();
                map.put("createTime",date);
            }
		}
		try {
			setFieldValue(map, obj);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public boolean onUpdate(Field[] fields, Object obj) {
        Map<Object, Object> map = new HashMap<>(5);
        for (int i = 0; i < fields.length; i++) {
            String fileName = fields[i].getName();
            if(client == null){
                client = ApiConvertUtil.getBean(JmReportTokenClient.class);
            }
            if(client!=null){
                String username = client.getUsername();
                if(ObjectUtil.isNotEmpty(username) && "updateBy".equals(fileName)){
                    map.put("updateBy",username);
                }
                // Unlike onInsert, tenantId is added whatever field is being scanned. It still
                // lands only if the entity declares tenantId with a setter and its current value
                // is empty.
                String tenantId = client.getTenantId();
                if (ObjectUtil.isNotEmpty(tenantId)){
                    map.put("tenantId",tenantId);
                }
            }

            // updateTime and updateBy are exempt from the empty check in setFieldValue, so they
            // are overwritten on every update.
            if("updateTime".equals(fileName)){
                Date date = new Date();
                map.put("updateTime",date);
            }

		}
		try {
			setFieldValue(map, obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onSelect(Field[] fields, Object obj) {
		// Selects pass through with the entity untouched.
		return true;
	}

	/**
	 * saasMode "created" fills createBy and "tenant" fills tenantId. Any other mode puts nothing
	 * in the map. A blank client value falls back to a fixed placeholder text, so the field gets a
	 * non-empty value whenever the client bean exists.
	 */
	private void setSaasFieldVal(Field[] fields, Object obj, String saasMode) {
		Map<Object, Object> map = new HashMap<>(5);
		for(int i=0;i<fields.length; i++) {
			String fieldName = fields[i].getName();
			if(client == null){
				client = ApiConvertUtil.getBean(JmReportTokenClient.class);
			}
			if(client!=null){
				// created代表账号隔离模式
				if("created".equals(saasMode)) {
					log.info("--------自定义MinidaoInterceptor，实现Saas创建人数据隔离，saasMode={}-----",saasMode);
					String username = ObjectUtil.defaultIfBlank(client.getUsername(), "获取不到用户账号");
					if ("createBy".equals(fieldName)) {
						map.put("createBy", username);
					}
				}

				// 租户隔离模式
				if("tenant".equals(saasMode)) {
					if ("tenantId".equals(fieldName)) {
						log.info("--------自定义MinidaoInterceptor，实现Saas租户数据隔离，saasMode={}-----",saasMode);
						String tenantId = ObjectUtil.defaultIfBlank(client.getTenantId(), "获取不到租户ID");
						map.put("tenantId", tenantId);
					}
				}
			}
		}
		try {
			setFieldValue(map, obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 给类的某个属性的set方法，传入值
	 *
	 * @param map    字段名和value的对应类型
	 * @param entity 当前类
	 * @throws Exception 异常
	 */
	private static void setFieldValue(Map<Object, Object> map, Object entity) throws Exception {
		// getDeclaredFields and getDeclaredMethods see only the entity's own class. Fields and
		// setters inherited from a superclass are skipped.
		Class<?> cls = entity.getClass();
		// 获取实体类的所有方法和属性
		Method[] checkMethods = cls.getDeclaredMethods();
		Field[] fields = cls.getDeclaredFields();
		for (Field field : fields) {
			String fieldType = field.getType().getSimpleName();
			String fieldName = field.getName();
			String fieldSetName = pareSetName(fieldName);
			// 校验是否有这个函数
			if (!checkMethod(checkMethods, fieldSetName) || !map.containsKey(fieldName)) {
				continue;
			}
			Object value = map.get(fieldName);
			//获取旧值
			Object oldValue;
			field.setAccessible(true);
			oldValue=field.get(entity);

			// getMethod needs a public setter whose parameter type equals the field type exactly.
			// Otherwise NoSuchMethodException reaches the caller, which prints it, and the
			// remaining fields are left unset.
			Method setMethod = cls.getMethod(fieldSetName, field.getType());

			log.debug("-----------minidao拦截器注入值-------------originalEntryValue：{}",oldValue);

			// 旧值为空时注入新值，修改人和修改时间每次都注入
			if (null != value && (oldValue==null || "".equals(oldValue.toString()) || "updateTime".equals(fieldName) || "updateBy".equals(fieldName))) {
				log.debug("------------minidao拦截器注入值------------fieldName:{} , :value:{}",fieldName,value);
				if ("String".equals(fieldType)) {
					setMethod.invoke(entity, (String) value);
				} else if ("Double".equals(fieldType)) {
					setMethod.invoke(entity, (Double) value);
				} else if ("int".equals(fieldType)) {
					// int fields expect the map value as a String, e.g. "3" is parsed to 3 before
					// the call.
					Integer valueStr = Integer.valueOf((String)value);
					setMethod.invoke(entity,(int)valueStr);
				}else {
					setMethod.invoke(entity, value);
				}
			}
		}
	}


	/**
	 * 拼接某属性的 set方法
	 *
	 * @param fldname 属性名
	 * @return 返回set方法名
	 */
	private static String pareSetName(String fldname) {
		if (null == fldname || "".equals(fldname)) {
			return null;
		}
		// Example: "createBy" becomes "setCreateBy".
		return "set" + fldname.substring(0, 1).toUpperCase() + fldname.substring(1);
	}

	/**
	 * 校验这个实体类中是否有这个方法
	 *
	 * @param methods 实体类中所有的方法
	 * @param met     要校验的方法
	 * @return true：有这个方法   false：没有这个方法
	 */
	private static boolean checkMethod(Method[] methods, String met) {
		if (null != methods) {
			for (Method method : methods) {
				// Matches by name only, ignoring parameter types, so any overload of the setter
				// counts as present.
				if (met.equals(method.getName())) {
					return true;
				}
			}
		}
		return false;
	}
}
