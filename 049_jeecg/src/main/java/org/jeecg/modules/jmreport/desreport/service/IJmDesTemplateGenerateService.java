package org.jeecg.modules.jmreport.desreport.service;

import java.util.Map;

/**
 * Makes a report template from a form of the form designer (its fields and sub tables).
 */
public interface IJmDesTemplateGenerateService {

    /**
     * @param deformIdUrl the address that reads one record of the form (placeholders ${id}, ${token})
     * @param body the form's fields as the form designer answers them
     * @param urlPrefix the form designer's base address
     * @param regeneration true to make the template again where one exists
     * @return the template's report id under "excelConfigId"
     */
    Map<String, Object> generateTemplateByDesign(String deformIdUrl, String desformId, String desformCode, String body,
            String urlPrefix, Boolean regeneration);
}
