package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

import org.jeecg.common.util.SpringContextUtils;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;

/**
 * The cloud storage settings a public form page hands to its uploads: the settings under
 * {@code jeecg.desform.qiniu} (empty when none are set).
 */
public class QiniuConfigUtils {

    public static JSONObject getConfig() {
        Map<String, Object> config = Binder.get(SpringContextUtils.getApplicationContext().getEnvironment())
                .bind("jeecg.desform.qiniu", Bindable.mapOf(String.class, Object.class))
                .orElse(Collections.emptyMap());
        return new JSONObject(config);
    }
}
