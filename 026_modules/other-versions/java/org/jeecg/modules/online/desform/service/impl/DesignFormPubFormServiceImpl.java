/*
 * Serves the public, externally linked pages of a designed form. It saves submitted records
 * through the data service and renders the add, reuse, edit, success and error pages with
 * Freemarker. Each view first calls queryFormViewByCode with the external flag set. That call
 * checks whether external links are allowed and fills a shared model map. The view then adds page
 * settings and renders a template. getAddView and getEditView go through getFormView, while
 * getSuccessView builds its own list of submitted values.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtil;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormPubFormService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesignFormUtil;
import org.jeecg.modules.online.desform.util.FreemarkerUtil;
import org.jeecg.modules.online.desform.util.QiniuUploadConfig;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("designFormPubFormServiceImpl")
public class DesignFormPubFormServiceImpl implements IDesignFormPubFormService {

    private static final Logger log = LoggerFactory.getLogger(DesignFormPubFormServiceImpl.class);
    @Autowired
    private IDesignFormService   designFormService;
    @Autowired
    private IDesignFormDataService designFormDataService;

    @Autowired
    private JeecgBaseConfig staticConfig;
    
    /**
     * Neither this property nor upload-type has a default, so startup fails if either is missing.
     */
    @Value("${jeecg.desform.theme-color}")
    private String   desformThemeColor;

    @Value("${jeecg.desform.upload-type}")
    private String   desformUploadType;
    
    /**
     * Defaults to empty when unset, and spaces are removed before it reaches the page.
     */
    @Value("${jeecg.desform.map.baidu:}")
    private String   baiduMapAk;

    @Override
    public Result<?> doAdd(DesignFormData designFormData) {
        return designFormDataService.addOne(designFormData, true);
    }

    @Override
    public Result<?> doEdit(DesignFormData designFormData) {
        return designFormDataService.editOne(designFormData);
    }

    @Override
    public void getAddView(IdOrCodeParam idOrCode, String reuseId, Map<String, Object> content, HttpServletRequest request, HttpServletResponse response)throws Exception {
        // With a reuse id, that record is loaded as the page's data. Otherwise dataId becomes
        // "add", which queryFormViewData treats as a new record, so it loads no data.
        String t = "add";
        if (StringUtil.isNotBlank(reuseId)) {
            t = "reuse";
        } else {
            reuseId = t;
        }
        this.getFormView(t, idOrCode, reuseId, null, content, request, response);
    }

    @Override
    public void getEditView(IdOrCodeParam idOrCode, String dataId, Map<String, Object> content, HttpServletRequest request, HttpServletResponse response)throws Exception {
        // The dataId names the stored record that is loaded into the page for editing.
        this.getFormView("edit", idOrCode, dataId, null, content, request, response);
    }

    @Override
    public void getSuccessView(IdOrCodeParam idOrCode, String dataId, HttpServletRequest request, HttpServletResponse response)throws Exception {
        Map<String, Object> vtlData = new HashMap<>();
        designFormService.queryFormViewByCode(idOrCode, dataId, null, true, vtlData);
        // The model values are serialized and parsed again to read the stored data and design
        // strings. This needs dataId to name a stored record, because only then is designFormData
        // put in the map.
        JSONObject formData = JSON.parseObject(JSON.parseObject(JSON.toJSONString(vtlData.get("designFormData"))).getString("desformDataJson"));
        JSONObject design = JSON.parseObject(JSON.parseObject(JSON.toJSONString(vtlData.get("designForm"))).getString("desformDesignJson"));
        JSONArray list = design.getJSONArray("list");
        JSONObject config = design.getJSONObject("config");
        // Submitted values are listed unless externalLinkShowData is explicitly false, the same
        // rule as showSaveData.
        Boolean externalLinkShowData = config.getBoolean("externalLinkShowData");
        List<JSONObject> widgets = new ArrayList<>();
        //是否显示提交表单的数据
        if (externalLinkShowData == null || externalLinkShowData) {
            // Buttons, layout containers, static text, dividers and sub-tables are left out of the
            // list.
            List<String> excludeTypes = Arrays.asList(
                    "button", 
                    "buttons",
                    "grid",
                    "card",
                    "tabs",
                    "text",
                    "sub-table-design",
                    "divider"); 
            DesignFormUtil.forEachWidget(list, (widgetType, widget, parent)-> {
                // A widget whose type is not recognized (null) is still listed.
                if(widgetType == null || !excludeTypes.contains(widgetType.getType())) {
                    JSONObject obj = new JSONObject();
                    String model = widget.getString("model");
                    String value = formData.getString(model);
                    // Only non-blank values are listed. For example, a widget named Age with model
                    // age and data {"age":30} gives {title:Age, modal:age, value:"30"}.
                    if(StringUtil.isNotBlank(value)) {
                        obj.put("title", widget.getString("name"));
                        obj.put("modal", model);
                        obj.put("value", value);
                        widgets.add(obj);
                    }
                }
            });
        }
        vtlData.put("formIsId", idOrCode.isId());
        // The list reaches the template as a JSON string, not as a list.
        vtlData.put("widgets", JSON.toJSONString(widgets));
        FreemarkerUtil.render(request, response, "templates/desform/result/success.ftl", vtlData);
    }

    /**
     * 通用表单视图
     * @param urlType
     * @param idOrCode
     * @param dataId
     * @param onlineDataId
     * @param content
     * @param request
     * @param response
     * @throws Exception
     */
    @Override
    public void getFormView(String urlType, IdOrCodeParam idOrCode, String dataId, String onlineDataId, Map<String, Object> content, HttpServletRequest request, HttpServletResponse response)throws Exception {
        try {
            designFormService.queryFormViewByCode(idOrCode, dataId, onlineDataId, true, content);
            content.put("formIsId", idOrCode.isId());
            // A reuse page is rendered with action "add", so the template treats it as an add.
            content.put("action", "reuse".equals(urlType) ? "add" : urlType);
            content.put("themeColor", desformThemeColor);
            content.put("uploadType", desformUploadType);
            content.put("baiduMapAK", DesignFormUtil.removeSpaces(baiduMapAk));
            content.put("baseURL", DesignFormUtil.getBaseUrl(request));
            content.put("qiniuConfig", QiniuUploadConfig.getConfig().toJSONString());
            // 七牛私钥与签名密钥不写入公开页面
            content.put("qiniuSecretPrivateKey", "");
            content.put("signatureSecret", "");
            String fileViewDomain = staticConfig.getFileViewDomain();
            // Set only when a file view domain is configured. A domain d gives d +
            // "/onlinePreview".
            if(oConvertUtils.isNotEmpty(fileViewDomain)) {
                content.put("onlinePreviewDomain", fileViewDomain+"/onlinePreview");
            }
            content.put("mockToken", DesignFormUtil.getMockToken());
            FreemarkerUtil.render(request, response, "templates/desform/formGenerateExternal.ftl", content);
            // Returning here means the error template below is reached only from the catch blocks.
            return;
        } catch (JeecgBootException e) {
            // Business exceptions show their message without logging. Any other exception is also
            // logged with its stack trace.
            content.put("message", e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            content.put("message", e.getMessage());
        }
        FreemarkerUtil.render(request, response, "templates/desform/result/error.ftl", content);
    }

}
