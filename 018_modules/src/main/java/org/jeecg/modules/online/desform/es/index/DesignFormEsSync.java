/*
 * Mirrors form records into Elasticsearch. Each write or delete runs inside
 * DesformWidgetUtil.runWithContext. Any exception there is caught and logged at warn level with
 * its message only, so callers get no signal of failure. A save loads the form's widget list,
 * parses the record's JSON and converts each main widget value to its index format. It then
 * upserts the record into an index named by the form code, under type "design_form" and the record
 * id.
 */
package org.jeecg.modules.online.desform.es.index;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.es.JeecgElasticsearchTemplate;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.es.conversion.WidgetValueConverter;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * ES 同步
 */
@Slf4j
public class DesignFormEsSync {

    /**
     * Looks the template bean up in the Spring context on every call instead of caching it.
     */
    public static JeecgElasticsearchTemplate getJes() {
        return SpringContextUtils.getBean(JeecgElasticsearchTemplate.class);
    }

    /**
     * 异步创建 ES 索引
     *
     * @param desformCode ES 索引
     */
    public static void createIndex2(String desformCode) {
        DesformWidgetUtil.runWithContext(() -> {
            try {
                getJes().createIndex(desformCode);
            } catch (Exception e) {
                log.warn("ES索引创建失败：" + e.getMessage());
            }
        });
    }

    /**
     * 异步删除 ES 索引
     */
    public static void removeIndex2(String desformCode) {
        DesformWidgetUtil.runWithContext(() -> {
            try {
                getJes().removeIndex(desformCode);
            } catch (Exception e) {
                log.warn("ES索引删除失败：" + e.getMessage());
            }
        });
    }

    /**
     * 异步保存或更新 ES 数据
     *
     * @param designForm     表单
     * @param designFormData 数据
     */
    public static void saveOrUpdateAsync(DesignForm designForm, DesignFormData designFormData) {
        // Widget loading, conversion and the upsert share one try block, so a failure in any step
        // skips the write.
        DesformWidgetUtil.runWithContext(() -> {
            try {
                String index = designForm.getDesformCode();
                DesformWidgetList widgetList = DesformWidgetUtil.loadWidgetList(designForm);
                JSONObject data = buildDataJson(widgetList, designFormData);
                log.info("异步保存或更新 ElasticSearch 索引数据，desformCode= " + index + "，designFormData= " + data.toJSONString());
                getJes().saveOrUpdate(index, "design_form", designFormData.getId(), data);
            } catch (Exception e) {
                log.warn("ES索引数据保存失败：" + e.getMessage());
            }
        });
    }

    /**
     * 构建 ES 存储的数据
     */
    public static JSONObject buildDataJson(DesformWidgetList widgetList, DesignFormData designFormData) {
        // The stored JSON string is parsed into a new object each time, so conversion never alters
        // the DesignFormData itself.
        JSONObject dataJson = JSON.parseObject(designFormData.getDesformDataJson());
        return convertValues(widgetList, dataJson);
    }

    /**
     * 转换字段 ES 存储格式
     *
     * @param widgetList 表单控件
     * @param dataJson   需要转换的数据
     * @return 转换后的数据
     */
    public static JSONObject convertValues(DesformWidgetList widgetList, JSONObject dataJson) {
        List<DesformWidget> widgets = widgetList.main;
        for (DesformWidget widget : widgets) {
            String model = widget.getModel();
            Object value = dataJson.get(model);
            Object newValue = WidgetValueConverter.convert(widget.getType(), value, widget.getOptions());
            // Compares by reference, so the key is rewritten only when the converter returns a
            // different object. For a missing key, value is null; if the converter returns, say, 0
            // for null, the key is added with 0. A converter that returns its input leaves the map
            // untouched.
            if (value != newValue) {
                dataJson.put(model, newValue);
            }
        }
        return dataJson;
    }

    /**
     * 异步删除 ES 数据
     */
    public static void deleteAsync(String desformCode, DesignFormData designFormData) {
        DesformWidgetUtil.runWithContext(() -> {
            try {
                // Only the record id is read from designFormData, so a stub holding just the id is
                // enough.
                getJes().delete(desformCode, "design_form", designFormData.getId());
            } catch (Exception e) {
                log.warn("ES索引数据删除失败：" + e.getMessage());
            }
        });
    }
}
