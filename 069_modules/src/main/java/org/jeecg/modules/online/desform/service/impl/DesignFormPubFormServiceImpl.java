/*
 * Serves the public, externally linked form pages. The add, edit and reuse views all go through
 * getFormView, which fills the caller's content map through queryFormViewByCode, adds page
 * settings and renders the external form template, or the error template on failure.
 * getSuccessView loads the same data, turns dictionary and file values into display text, and
 * flattens each widget that holds a value into a title/value list for the success template. Saving
 * is handed to the data service.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.translate2.DesformTranslService;
import org.jeecg.modules.online.desform.transl.util.DesformFileUtils;
import org.jeecg.modules.online.desform.translate.model.TranslateConfig;
import org.jeecg.modules.online.desform.callback.widget.WidgetTypeAction;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormPubFormService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.util.QiniuConfigUtils;
import org.jeecg.modules.online.desform.util.TemplateRenderer;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @Description: 表单对外表单
 */
@Slf4j
@Service("designFormPubFormServiceImpl")
public class DesignFormPubFormServiceImpl implements IDesignFormPubFormService {
    @Autowired
    private IDesignFormService designFormService;
    @Autowired
    private IDesignFormDataService designFormDataService;
    @Autowired
    private DesformTranslService translService;
    @Autowired
    private JeecgBaseConfig staticConfig;

    /**
     * No default is given for this placeholder or the upload type below, unlike baiduMapAk, which
     * falls back to an empty string.
     */
    @Value("${jeecg.desform.theme-color}")
    private String desformThemeColor;

    @Value("${jeecg.desform.upload-type}")
    private String desformUploadType;

    @Value("${jeecg.desform.map.baidu:}")
    private String baiduMapAk;

    @Override
    public Result<?> doAdd(DesignFormData desformData) {
        // The second argument to addOne is fixed at true for every public submission.
        return designFormDataService.addOne(desformData, true);
    }

    @Override
    public Result<?> doEdit(DesignFormData desformData) {
        return designFormDataService.editOne(desformData);
    }

    @Override
    public void getAddView(IdOrCodeParam idOrCode, String reuseId, JSONObject content, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String urlType = "add";
        if (StringUtils.isNotBlank(reuseId)) {
            // 复用，表单数据应带入复用的数据ID
            urlType = "reuse";
        }else {
            // Without a reuse id, the literal "add" is passed as dataId, so queryFormViewByCode
            // receives a marker rather than a record id.
            reuseId = "add";
        }
        // Add and reuse pass no onlineDataId; getFormView later reports "reuse" to the page as
        // action "add".
        this.getFormView(urlType, idOrCode, reuseId, null, content, request, response);
    }

    @Override
    public void getEditView(IdOrCodeParam idOrCode, String dataId, JSONObject content, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String urlType = "edit";
        // Here dataId is the stored record whose values are loaded into the form for editing.
        this.getFormView(urlType, idOrCode, dataId, null, content, request, response);
    }

    @Override
    public void getSuccessView(IdOrCodeParam idOrCode, String dataId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Unlike the add and edit views, content starts empty here; queryFormViewByCode fills its
        // designForm and designFormData entries, which are read back below.
        JSONObject content = new JSONObject();
        // 查询数据
        this.designFormService.queryFormViewByCode(idOrCode,  dataId, null, true, content);

        // Each entry is round-tripped through a JSON string so that whatever object the service
        // stored becomes a JSONObject. desformDataJson then yields the record's values, keyed by
        // widget model.
        JSONObject designFormData = JSON.parseObject(JSON.parseObject(JSON.toJSONString(content.get("designFormData"))).getString("desformDataJson"));
        JSONObject designFormJson = JSON.parseObject(JSON.toJSONString(content.get("designForm")));
        String desformDesignJson = designFormJson.getString("desformDesignJson");
        JSONObject json = JSON.parseObject(desformDesignJson);
        JSONArray dataList = json.getJSONArray("list");
        JSONObject config = json.getJSONObject("config");
        // A null flag is treated like true further down, so values are listed unless the config
        // sets it to false.
        Boolean showSaveData = config.getBoolean("externalLinkShowData");

        DesignForm designForm = designFormJson.toJavaObject(DesignForm.class);
        designForm.setDesformDesignJson(desformDesignJson);

        if (designFormData != null && !designFormData.isEmpty()) {
            DesignFormData tempData = new DesignFormData();
            tempData.setDesformData(designFormData);
            // fileUploadOnlyName is set for the translator, which writes its result back into
            // tempData.
            TranslateConfig translConfig = new TranslateConfig();
            translConfig.setFileUploadOnlyName(true);
            translService.translateFormDataWithConfig(designForm, tempData, translConfig);
            JSONObject translated = tempData.getDesformData();

            // 翻译字段处理：用 _dictText 的文本值替换原字段值
            for (String key : new ArrayList<>(translated.keySet())) {
                if (key.endsWith("_dictText")) {
                    String realKey = key.substring(0, key.length() - "_dictText".length());
                    Object textVal = translated.get(key);
                    translated.put(realKey, textVal);
                    translated.remove(key);
                }
            }
            DesformFileUtils.normalizeFileFields(translated);
            designFormData = translated;
        }

        // The value is copied into an effectively final local so the lambda below can read it.
        JSONObject finalDesignFormData = designFormData;
        List<JSONObject> widgets = new ArrayList<>();
        if (showSaveData == null || showSaveData) {
            // Layout and decoration types that carry no value are skipped. A widget whose type
            // resolves to null is still processed.
            List<String> ignores = Arrays.asList("button", "buttons", "grid", "card", "tabs", "text", "sub-table-design", "divider");
            DesformUtils.walkWidgets(dataList, (WidgetTypeAction) (type, item, parent) -> {
                if (type == null || !ignores.contains(type.getType())) {
                    JSONObject widget = new JSONObject();
                    String model = item.getString("model");
                    String widgetType = item.getString("type");

                    // 文件上传字段
                    if (WidgetTypes.IMGUPLOAD == type || WidgetTypes.FILE_UPLOAD == type) {
                        // The same raw value feeds both the file list and the name string. "files"
                        // is only attached when at least one name was found.
                        Object rawFileVal = finalDesignFormData.get(model);
                        Object fileList = normalizeList(rawFileVal);
                        String onlyName = DesformFileUtils.getFileNames(rawFileVal); // 只取文件名
                        if (oConvertUtils.isNotEmpty(onlyName)) {
                            widget.put("value", onlyName);
                            widget.put("files", fileList);
                        } else {
                            widget.put("value", "");
                        }
                    } else {
                        // 非文件字段，直接取值并处理 List
                        Object value = finalDesignFormData.get(model);
                        if (value == null) {
                            value = "";
                        } else if (value instanceof List) {
                            List<?> valList = (List<?>) value;
                            if (valList.isEmpty()) {
                                value = "";
                            } else if (valList.size() == 1) {
                                value = valList.get(0);
                            } else {
                                value = String.join(",", valList.stream().map(Object::toString).toArray(String[]::new));
                            }
                        } else {
                            // Scalars are re-read as strings, so numbers and booleans reach the
                            // template as text.
                            value = finalDesignFormData.getString(model);
                        }
                        if (oConvertUtils.isNotEmpty(value)) {
                            widget.put("value", value);
                        } else {
                            widget.put("value", "");
                        }
                    }

                    // 只有 value 或 files 不为空才加入 widgets
                    if (!oConvertUtils.isNotEmpty(widget.get("value"))) {
                        Object filesValue = widget.get("files");
                        if (!(filesValue instanceof List) || ((List<?>) filesValue).isEmpty()) {
                            return;
                        }
                    }

                    widget.put("title", item.getString("name"));
                    // The template receives the field's model under the key "modal".
                    widget.put("modal", model);
                    widget.put("type", widgetType);
                    widgets.add(widget);
                }
            });
        }

        content.put("formIsId", Boolean.valueOf(idOrCode.isId()));
        // Widgets reach the template as one JSON string, not as a list object.
        content.put("widgets", JSON.toJSONString(widgets));
        TemplateRenderer.render(request, response, "templates/desform/result/success.ftl", content);
    }

    // 辅助方法：统一为 List 类型，空值或 "[]" 字符串返回空列表
    private Object normalizeList(Object raw) {
        if (raw == null) return Collections.emptyList();
        if (raw instanceof List) return (List<?>) raw;
        String text = raw.toString().trim();
        if (text.isEmpty() || "[]".equals(text)) return Collections.emptyList();
        // Any other text must parse as a JSON array. A parse error, for example from a plain
        // "a.png", yields an empty list instead of an exception.
        try {
            JSONArray arr = JSON.parseArray(text);
            return arr != null ? arr : Collections.emptyList();
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    @Override
    public void getFormView(String urlType, IdOrCodeParam idOrCode, String dataId, String onlineDataId, JSONObject content, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // On success the method returns right after rendering the form, so the error template
        // below renders only when an exception was caught and its message was stored in content.
        try {
            this.designFormService.queryFormViewByCode(idOrCode,  dataId, onlineDataId, true, content);
            content.put("formIsId", Boolean.valueOf(idOrCode.isId()));
            // "reuse" is reported to the page as "add", so a reused form differs from a plain add
            // only in its prefilled data.
            content.put("action", "reuse".equals(urlType) ? "add" : urlType);
            content.put("themeColor", desformThemeColor);
            content.put("uploadType", desformUploadType);
            content.put("baiduMapAK", DesformUtils.getBaiduMapAk(baiduMapAk));
            content.put("baseURL", DesformUtils.getBaseUrl(request));
            content.put("qiniuConfig", QiniuConfigUtils.getConfig().toJSONString());
            // 七牛私钥与签名密钥不写入公开页面
            content.put("qiniuSecretPrivateKey", "");

            content.put("signatureSecret", "");
            // The preview key is set only when a file view domain is configured; otherwise it is
            // absent from content.
            String fileViewDomain = staticConfig.getFileViewDomain();
            if(oConvertUtils.isNotEmpty(fileViewDomain)){
                content.put("onlinePreviewDomain", fileViewDomain + "/onlinePreview");
            }

            // 生成供页面调用 mock 接口使用的 token
            String desformMockToken = DesformUtils.getMockToken();
            content.put("mockToken", desformMockToken);
            TemplateRenderer.render(request, response, "templates/desform/formGenerateExternal.ftl", content);
            return;
        } catch (JeecgBootException e) {
            // JeecgBootException messages are shown to the visitor without being logged, while any
            // other exception is logged with its stack trace first.
            content.put("message", e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            content.put("message", e.getMessage());
        }

        TemplateRenderer.render(request, response, "templates/desform/result/error.ftl", content);
    }

}
