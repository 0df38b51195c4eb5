/*
 * Builds the public fill-in pages for designed forms and forwards their submissions. The add,
 * reuse and edit views all go through getFormView, which loads the form with the external flag
 * set, so a form whose config does not allow external links fails. It then adds theme, upload,
 * map, base URL, storage and preview settings to the model. Any failure switches to the error view
 * with the exception's message. getSuccessView reloads the same form and record to list the
 * submitted values. doAdd and doEdit pass records straight to the data service.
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
import org.jeecg.modules.online.desform.util.DesformUtil;
import org.jeecg.modules.online.desform.util.QiniuConfigUtil;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.ModelAndView;

@Service("designFormPubFormServiceImpl")
public class DesignFormPubFormServiceImpl implements IDesignFormPubFormService {

    @Autowired
    private IDesignFormService designFormService;
    @Autowired
    private IDesignFormDataService designFormDataService;
    @Autowired
    private JeecgBaseConfig staticConfig;

    /**
     * 表单主题颜色
     */
    @Value("${jeecg.desform.theme-color}")
    private String desformThemeColor;
    /**
     * 上传方式
     */
    @Value("${jeecg.desform.upload-type}")
    private String desformUploadType;
    /**
     * 百度地图配置
     */
    @Value("${jeecg.desform.map.baidu:}")
    private String baiduMapAk;

    @Override
    public Result<?> doAdd(DesignFormData designFormData) {
        return this.designFormDataService.addOne(designFormData, true);
    }

    @Override
    public Result<?> doEdit(DesignFormData designFormData) {
        return this.designFormDataService.editOne(designFormData);
    }

    @Override
    public ModelAndView getAddView(IdOrCodeParam idOrCode, String reuseId, ModelAndView modelAndView, HttpServletRequest request) {
        // With no reuseId the data id becomes "add", which the form service takes as a new record
        // and loads no data for. A non-blank reuseId is passed as the data id instead, so that
        // record's values prefill the form.
        String mode = "add";
        if (StringUtils.isNotBlank(reuseId)) {
            mode = "reuse";
        } else {
            reuseId = "add";
        }
        // The online data id is always null here, so any record comes from the desform data
        // service by its id.
        return this.getFormView(modelAndView, mode, idOrCode, reuseId, null, request);
    }

    @Override
    public ModelAndView getEditView(IdOrCodeParam idOrCode, String dataId, ModelAndView modelAndView, HttpServletRequest request) {
        return this.getFormView(modelAndView, "edit", idOrCode, dataId, null, request);
    }

    /**
     * 表单查看页面（成功页面）
     */
    @Override
    public ModelAndView getSuccessView(IdOrCodeParam idOrCode, String dataId, ModelAndView mv) {
        // The success page goes through the external path too, so it obeys the form's
        // allowExternalLink setting. dataId selects the record just submitted.
        mv = this.designFormService.queryFormViewByCode(idOrCode, dataId, null, true, mv);
        Map<String, Object> model = mv.getModel();
        // The model objects are serialized and parsed again to reach their stored JSON strings:
        // the record's desformDataJson and the form's desformDesignJson.
        JSONObject dataJson = JSON.parseObject(JSON.parseObject(JSON.toJSONString(model.get("designFormData"))).getString("desformDataJson"));
        JSONObject designJson = JSON.parseObject(JSON.parseObject(JSON.toJSONString(model.get("designForm"))).getString("desformDesignJson"));
        JSONArray jsonArray = designJson.getJSONArray("list");
        // A missing externalLinkShowData counts as true, the same default the form service uses
        // for showSaveData.
        Boolean b = designJson.getJSONObject("config").getBoolean("externalLinkShowData");
        ArrayList<JSONObject> widgets = new ArrayList<>();
        if (b == null || b) {
            // 不展示数据的组件类型
            List<String> types = Arrays.asList(new String[]{
                    "button", "buttons", "grid", "card", "tabs", "text", "sub-table-design", "divider"
            });
            // Layout and display-only widget types are skipped. Any other widget becomes an entry
            // only when its model has a non-blank value. For example, model "name" holding "Tom"
            // yields title = the widget name, modal = "name", value = "Tom", while empty fields
            // are left out.
            DesformUtil.traverse(jsonArray, (type, props, parent) -> {
                if (type != null && types.contains(type.getType())) {
                    return;
                }
                JSONObject widget = new JSONObject();
                String modelName = props.getString("model");
                String value = dataJson.getString(modelName);
                if (StringUtils.isNotBlank(value)) {
                    widget.put("title", props.getString("name"));
                    widget.put("modal", modelName);
                    widget.put("value", value);
                    widgets.add(widget);
                }
            });
        }
        mv.addObject("formIsId", idOrCode.isId());
        // The list is passed as a JSON string. It is "[]" when showing data is disabled or nothing
        // was filled.
        mv.addObject("widgets", JSON.toJSONString(widgets));
        mv.setViewName("desform/result/success");
        return mv;
    }

    /**
     * 查询表单HTML
     * @param mv 模型视图
     * @param urlType 页面类型[add / edit / reuse]
     * @param idOrCode id / code
     * @param dataId 填报数据id（编辑、复用时需要）
     * @param onlineDataId OnlineFormID
     * @param request
     * @return
     */
    @Override
    public ModelAndView getFormView(ModelAndView mv, String urlType, IdOrCodeParam idOrCode, String dataId,
            String onlineDataId, HttpServletRequest request) {
        try {
            mv = this.designFormService.queryFormViewByCode(idOrCode, dataId, onlineDataId, true, mv);
            mv.addObject("formIsId", idOrCode.isId());
            // Reuse is rendered with the add action, so saving creates a new record rather than
            // editing the reused one.
            mv.addObject("action", "reuse".equals(urlType) ? "add" : urlType);
            mv.addObject("themeColor", this.desformThemeColor);
            mv.addObject("uploadType", this.desformUploadType);
            mv.addObject("baiduMapAK", DesformUtil.resolveBaiduMapAk(this.baiduMapAk));
            mv.addObject("baseURL", DesformUtil.getBaseUrl(request));
            mv.addObject("qiniuConfig", QiniuConfigUtil.getConfig().toJSONString());
            // 七牛私钥与签名密钥不写入公开页面
            mv.addObject("qiniuSecretPrivateKey", "");
            mv.addObject("signatureSecret", "");
            String fileViewDomain = this.staticConfig.getFileViewDomain();
            // The online preview URL is added only when a file view domain is configured.
            if (oConvertUtils.isNotEmpty(fileViewDomain)) {
                mv.addObject("onlinePreviewDomain", fileViewDomain + "/onlinePreview");
            }
            mv.addObject("mockToken", DesformUtil.getMockToken());
            mv.setViewName("desform/formGenerateExternal");
        } catch (JeecgBootException e1) {
            mv.addObject("message", e1.getMessage());
            mv.setViewName("desform/result/error");
        } catch (Exception e1) {
            e1.printStackTrace();
            mv.addObject("message", e1.getMessage());
            mv.setViewName("desform/result/error");
        }
        return mv;
    }

}
