/*
 * Serves the public, login-free pages of a designer form and passes their submissions on.
 * getAddView and getEditView both lead into getFormView. getFormView asks the form service to load
 * the form and record into the ModelAndView, adds page settings and picks the external form
 * template, or the error template when loading throws. getSuccessView loads the same model, then
 * pairs each filled-in field of the saved record with its widget name for the result page. doAdd
 * and doEdit hand the submitted record straight to the data service.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormPubFormService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformTranslateUtil;
import org.jeecg.modules.online.desform.util.QiniuConfigUtil;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.ModelAndView;

/**
 * 表单公开访问接口实现
 */
@Service("designFormPubFormServiceImpl")
public class DesignFormPubFormServiceImpl implements IDesignFormPubFormService {

    @Autowired
    private IDesignFormService designFormService;

    @Autowired
    private IDesignFormDataService designFormDataService;

    @Autowired
    private JeecgBaseConfig staticConfig;

    /**
     * Page setting copied into every form view; the property has no default, so it must be
     * defined.
     */
    @Value("${jeecg.desform.theme-color}")
    private String desformThemeColor;

    @Value("${jeecg.desform.upload-type}")
    private String desformUploadType;

    /**
     * Empty when the property is unset, because of the trailing colon default; resolveBaiduMapAk
     * decides what the page gets from it.
     */
    @Value("${jeecg.desform.map.baidu:}")
    private String baiduMapAk;

    @Override
    public Result<?> doAdd(DesignFormData designFormData) {
        return designFormDataService.addOne(designFormData, true);
    }

    @Override
    public Result<?> doEdit(DesignFormData designFormData) {
        return designFormDataService.editOne(designFormData);
    }

    @Override
    public ModelAndView getAddView(IdOrCodeParam idOrCode, String reuseId, ModelAndView modelAndView, HttpServletRequest request) {
        //如果reuseId不为空，代表复用添加
        String urlType = "add";
        // A reuse id makes a new record prefilled from an existing one: reuseId "123" gives
        // urlType "reuse" and dataId "123", rendered with action "add".
        if (StringUtils.isNotBlank(reuseId)) {
            urlType = "reuse";
        } else {
            // Without a reuse id the literal "add" travels on as the data id.
            reuseId = "add";
        }
        return getFormView(modelAndView, urlType, idOrCode, reuseId, null, request);
    }

    @Override
    public ModelAndView getEditView(IdOrCodeParam idOrCode, String dataId, ModelAndView modelAndView, HttpServletRequest request) {
        return getFormView(modelAndView, "edit", idOrCode, dataId, null, request);
    }

    @Override
    public ModelAndView getSuccessView(IdOrCodeParam idOrCode, String dataId, ModelAndView mv) {
        mv = designFormService.queryFormViewByCode(idOrCode, dataId, null, true, mv);
        Map<String, Object> model = mv.getModel();
        // The model objects go through JSON to reach their stored JSON strings, which are then
        // parsed again into objects.
        JSONObject dataJson = JSON.parseObject(JSON.parseObject(JSON.toJSONString(model.get("designFormData"))).getString("desformDataJson"));
        JSONObject designFormDesignJson = JSON.parseObject(JSON.parseObject(JSON.toJSONString(model.get("designForm"))).getString("desformDesignJson"));
        JSONArray list = designFormDesignJson.getJSONArray("list");
        // The design JSON must contain a config object here.
        Boolean externalLinkShowData = designFormDesignJson.getJSONObject("config").getBoolean("externalLinkShowData");
        List<JSONObject> widgets = new ArrayList<>();
        // A missing flag counts as true, so fields are listed unless the design turns them off.
        if (externalLinkShowData == null || externalLinkShowData) {
            // Layout and decorative widget types, which hold no value of their own.
            List<String> pageBlockList = Arrays.asList("button", "buttons", "grid", "card", "tabs", "text", "sub-table-design", "divider");
            // 遍历所有嵌套组件
            DesformTranslateUtil.walkWidgets(list, (widget, config, parentConfig) -> {
                // Each remaining widget is looked up in the record by its model key, and blank
                // values are left out, so a record with no filled fields yields "[]".
                if (widget == null || !pageBlockList.contains(widget.getType())) {
                    JSONObject jo = new JSONObject();
                    String model1 = config.getString("model");
                    String data = dataJson.getString(model1);
                    if (StringUtils.isNotBlank(data)) {
                        jo.put("title", config.getString("name"));
                        jo.put("modal", model1);
                        jo.put("value", data);
                        widgets.add(jo);
                    }
                }
            });
        }
        // Whether the form was addressed by id rather than code, passed on to the template.
        mv.addObject("formIsId", idOrCode.isId());
        mv.addObject("widgets", JSON.toJSONString(widgets));
        mv.setViewName("desform/result/success");
        return mv;
    }

    @Override
    public ModelAndView getFormView(ModelAndView mv, String urlType, IdOrCodeParam idOrCode, String dataId, String onlineDataId, HttpServletRequest request) {
        try {
            mv = designFormService.queryFormViewByCode(idOrCode, dataId, onlineDataId, true, mv);
            mv.addObject("formIsId", idOrCode.isId());
            // The template is given only add or edit; reuse is shown as add.
            mv.addObject("action", "reuse".equals(urlType) ? "add" : urlType);
            mv.addObject("themeColor", desformThemeColor);
            mv.addObject("uploadType", desformUploadType);
            mv.addObject("baiduMapAK", DesformTranslateUtil.resolveBaiduMapAk(baiduMapAk));
            mv.addObject("baseURL", DesformTranslateUtil.resolveBaseUrl(request));
            mv.addObject("qiniuConfig", QiniuConfigUtil.getConfig().toJSONString());
            // 七牛私钥与签名密钥不写入公开页面
            mv.addObject("qiniuSecretPrivateKey", "");
            mv.addObject("signatureSecret", "");
            // The preview prefix is set only when a file view domain is configured, as that domain
            // followed by "/onlinePreview".
            String fileViewDomain = staticConfig.getFileViewDomain();
            if (oConvertUtils.isNotEmpty(fileViewDomain)) { // 增加预览地址前缀
                mv.addObject("onlinePreviewDomain", fileViewDomain + "/onlinePreview");
            }
            mv.addObject("mockToken", DesformTranslateUtil.getMockToken());
            mv.setViewName("desform/formGenerateExternal");
            return mv;
        } catch (JeecgBootException e) {
            // Expected business errors are shown without a stack trace, while anything else is
            // printed first; both fall through to the error template with the exception's message.
            mv.addObject("message", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            mv.addObject("message", e.getMessage());
        }
        mv.setViewName("desform/result/error");
        return mv;
    }

}
