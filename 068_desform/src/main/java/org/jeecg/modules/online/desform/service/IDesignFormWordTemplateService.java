package org.jeecg.modules.online.desform.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Collection;

import org.jeecg.modules.online.desform.entity.DesignFormWordTemplate;

/** The forms' Word print templates: kept per form, rendered with a form's data into a .docx. */
public interface IDesignFormWordTemplateService extends IService<DesignFormWordTemplate> {

    DesignFormWordTemplate queryByDesformCode(String desformCode);

    boolean removeByDesformCodes(Collection<String> desformCodes);

    void saveWordTemplate(DesignFormWordTemplate designFormWordTemplate);

    void updateWordTemplateById(DesignFormWordTemplate designFormWordTemplate);

    /** Renders the template with the form data and uploads the result; answers its address. */
    String genWordTemplateUrl(String desformCode, String desFormDataId, String tempId, String templateUrl, String procInstId);
}
