/*
 * A Minidao EmptyInterceptor, registered as the Spring bean "minidaoInterceptor", that stamps
 * audit fields before an insert or an update. Each hook walks the given fields and collects two
 * values into a map: the current username for createBy or updateBy, and a new Date for createTime
 * or updateTime. The username comes from a JmReportTokenClient that is looked up lazily from the
 * Spring context. setFieldValue then writes the map into the entity through its setters, found by
 * reflection. Reflection errors are printed, not rethrown, and both hooks return false in every
 * case.
 */
package org.jeecg.modules.jmreport.common.interceptor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecgframework.minidao.aspect.EmptyInterceptor;
import org.springframework.stereotype.Component;

@Component("minidaoInterceptor")
public class MinidaoInterceptor implements EmptyInterceptor {

	/**
	 * Null until a hook first runs; it is then fetched from the Spring context, and fetched again
	 * on later calls for as long as the lookup returns null.
	 */
	private JmReportTokenClient client;

    @Override
    public boolean onInsert(Field[] fields, Object obj) {
    	//创建空对象
    	Map<Object,Object> fieldMap = new HashMap<>();
    	//遍历对象属性修改值
    	for(int i=0;i<fields.length;i++){
    		 fields[i].setAccessible(true);
             String fieldName = fields[i].getName();
             if(this.client == null) {
            	 this.client = JimuSpringContextUtils.getBean(JmReportTokenClient.class);
             }
             if(this.client != null) {
            	 // The username is read again for every field, but it is stored only when it is
            	 // non-empty and the field is createBy.
            	 String username = this.client.getUsername();
            	 if (StringUtils.isNotEmpty(username) && JmConst.CREATE_BY.equals(fieldName)) {
                     fieldMap.put(JmConst.CREATE_BY, username);
                 }
             }
             // createTime is set whether or not a username was found.
             if (JmConst.CREATE_TIME.equals(fieldName)) {
            	 fieldMap.put(JmConst.CREATE_TIME, new Date());
             }
    	}
    	try {
			setFieldValue(fieldMap,obj);
		}catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }

    @Override
    public boolean onUpdate(Field[] fields, Object obj) {
    	//创建空对象
    	Map<Object,Object> fieldMap = new HashMap<>();
    	//遍历对象属性修改值
    	for(int i=0;i<fields.length;i++){
    		 fields[i].setAccessible(true);
             String fieldName = fields[i].getName();
             if(this.client == null) {
            	 this.client = JimuSpringContextUtils.getBean(JmReportTokenClient.class);
             }
             if(this.client != null) {
            	 String username = this.client.getUsername();
            	 // Same rule as on insert: an empty username leaves updateBy unset, while
            	 // updateTime is still stamped below.
            	 if (StringUtils.isNotEmpty(username) && JmConst.UPDATE_BY.equals(fieldName)) {
                     fieldMap.put(JmConst.UPDATE_BY, username);
                 }
             }             
             if (JmConst.UPDATE_TIME.equals(fieldName)) {
            	 fieldMap.put(JmConst.UPDATE_TIME, new Date());
             }
    	}
    	try {
			setFieldValue(fieldMap,obj);
		}catch (Exception e) {
			e.printStackTrace();
		}
        return false;
    }
    
    /**
     * 给对象属性赋值
     * @param fieldMap 待赋值内容
     * @param obj 实体对象
     * @throws Exception
     */
    private static void setFieldValue(Map<Object,Object> fieldMap,Object obj) throws Exception{
    	// getDeclaredFields and getDeclaredMethods cover only the entity's own class, so audit
    	// fields or setters inherited from a superclass are not stamped.
    	Class<?> entityClass = obj.getClass();
        Method[] entityMethods = entityClass.getDeclaredMethods();
        Field[] entityFields = entityClass.getDeclaredFields();
        int len = entityFields.length;
        for(int i=0;i<len;i++){
            Field f = entityFields[i];
            String typeName = f.getType().getSimpleName();
            String key = f.getName();
            String setName = pareSetName(key);
  
            // A field is skipped unless a declared method has exactly the setter name, for example
            // setCreateBy for createBy.
            if (!checkMethod(entityMethods,setName)){
                continue;
            }
              
            if(!fieldMap.containsKey(key)){
                continue;
            }
            Object value = fieldMap.get(key);
            // getMethod needs a public setter that takes exactly the field's type; if there is
            // none it throws NoSuchMethodException, which ends the loop, so the remaining fields
            // are left unset and the caller prints the error.
            Method setMethod = entityClass.getMethod(setName, f.getType());
             
            // A null map value is skipped, so the entity field keeps its current value.
            if(null != value){
                if("String".equals(typeName)){
                    setMethod.invoke(obj,(String)value);
                }else if ("Double".equals(typeName)){
                    setMethod.invoke(obj,(Double)value);
                }else if ("int".equals(typeName)){
                    int res = Integer.valueOf((String)value);
                    setMethod.invoke(obj,res);
                }else{
                    // Date values for createTime and updateTime reach this branch and are passed
                    // as they are.
                    setMethod.invoke(obj,value);
                }
            }
        }
    }
      
      
    /**
     * Builds the setter name by upper-casing the first letter: "updateTime" becomes
     * "setUpdateTime"; null or empty input gives null.
     */
    private static String  pareSetName(String fldname){
        if(null==fldname||"".equals(fldname)){
            return null;
        }
        String pro = "set"+fldname.substring(0,1).toUpperCase()+fldname.substring(1);
        return pro;
    }
      
    private static boolean checkMethod(Method[] methods,String fldSetName){
         
        if (null==methods){
            return false;
        }
         
        for (Method met:methods){
            // Matches by name only and ignores parameter types, so any overload with that name
            // counts as a match.
            if(fldSetName.equals(met.getName())){
                return true;
            }
        }
        return false;
    }
}
