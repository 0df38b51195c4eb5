/*
 * Declares one method that takes type, content, language and suggestion strings and returns a
 * fastjson JSONObject.
 */
package org.jeecg.modules.jmreport.ai.service;

import com.alibaba.fastjson.JSONObject;

/**
 * @Description: AI assistant service interface
 */
public interface IJimuAiAssistantService {
    public JSONObject callAiService(String type, String content,String language, String suggestion);
}
