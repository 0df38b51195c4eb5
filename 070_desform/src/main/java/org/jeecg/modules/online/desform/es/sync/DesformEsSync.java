/*
 * Keeps form records in Elasticsearch, using one index per form code, the type name "design_form"
 * and the record id as document id. Every write or removal runs inside DesformUtil.runAsync within
 * a try/catch, so failures are only logged and never reach callers. A stored document is the
 * record's JSON text, parsed, with each main widget's value then converted by ValueConverter. The
 * template is fetched from the Spring context on each call, so the static methods work only once
 * that context is running.
 */
package org.jeecg.modules.online.desform.es.sync;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.jeecg.common.es.JeecgElasticsearchTemplate;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.es.convert.ValueConverter;
import org.jeecg.modules.online.desform.util.DesformUtil;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Desform Elasticsearch 操作类
 *
 */
public class DesformEsSync {
    private static final Logger log = LoggerFactory.getLogger(DesformEsSync.class);

    /**
     * Looked up on every call rather than cached.
     */
    public static JeecgElasticsearchTemplate getJes() {
        return SpringContextUtils.getBean(JeecgElasticsearchTemplate.class);
    }

    /**
     * 创建索引
     *
     * @param desformCode
     */
    public static void createIndex(String desformCode) {
        DesformUtil.runAsync(() -> {
            try {
                getJes().createIndex(desformCode);
            } catch (Exception e) {
                log.warn("ES索引创建失败：" + e.getMessage());
            }
        });
    }

    /**
     * 删除索引
     *
     * @param desformCode
     */
    public static void removeEsIndex(String desformCode) {
        DesformUtil.runAsync(() -> {
            try {
                getJes().removeIndex(desformCode);
            } catch (Exception e) {
                log.warn("ES索引删除失败：" + e.getMessage());
            }
        });
    }

    /**
     * 将DesformData存入ES
     *
     * @param designForm 设计器主表
     * @param designFormData 数据表数据
     */
    public static void saveFormData(DesignForm designForm, DesignFormData designFormData) {
        DesformUtil.runAsync(() -> {
            try {
                // The form code names the index, and createIndex, removeEsIndex and deleteFormData
                // use that same code.
                String indexName = designForm.getDesformCode();
                DesformWidgetList widgetList = DesformUtil.getWidgetListOfForm(designForm);
                JSONObject convertedData = buildEsDocument(widgetList, designFormData);
                getJes().saveOrUpdate(indexName, "design_form", designFormData.getId(), convertedData);
            } catch (Exception e) {
                log.warn("ES索引数据保存失败：" + e.getMessage());
            }
        });
    }

    /**
     * 构建ES文档数据
     *
     * @param widgetList
     * @param designFormData
     * @return
     */
    public static JSONObject buildEsDocument(DesformWidgetList widgetList, DesignFormData designFormData) {
        // The stored JSON text of the record is the starting document; fields no widget covers
        // stay as parsed.
        JSONObject documentJson = JSON.parseObject(designFormData.getDesformDataJson());
        documentJson = convertDocumentValues(widgetList, documentJson);
        return documentJson;
    }

    /**
     * 将文档数据中的值转换为es的数据
     *
     * @param widgetList
     * @param documentJson
     * @return
     */
    public static JSONObject convertDocumentValues(DesformWidgetList widgetList, JSONObject documentJson) {
        // Only widgets in the main list are converted; other fields keep their parsed values.
        for (DesformWidget widget : widgetList.main) {
            String model = widget.getModel();
            // A model key absent from the document reads as null here.
            Object value = documentJson.get(model);
            Object convertedValue = ValueConverter.convertValue(widget.getType(), value, widget.getOptions());
            // A reference comparison: the document is rewritten only when the converter returned a
            // new object, so pass-through values skip the put.
            if (value != convertedValue) {
                documentJson.put(model, convertedValue);
            }
        }
        return documentJson;
    }

    /**
     * 删除指定数据
     *
     * @param desformCode
     * @param designFormData
     */
    public static void deleteFormData(String desformCode, DesignFormData designFormData) {
        DesformUtil.runAsync(() -> {
            try {
                // Removes one document, found by form code index, type and record id.
                getJes().delete(desformCode, "design_form", designFormData.getId());
            } catch (Exception e) {
                log.warn("ES索引数据删除失败：" + e.getMessage());
            }
        });
    }
}
