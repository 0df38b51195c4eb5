/*
 * Service contract for app templates, covering status counts, app detail lookup and template
 * saving on top of MyBatis-Plus IService CRUD.
 */
package org.jeecg.modules.appTemplate.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.appTemplate.entity.LowAppTemplate;

/**
 * @Description: low_app_template
 */
public interface ILowAppTemplateService extends IService<LowAppTemplate> {

    /**
     * 获取模版各状态的数目
     *
     * @param username
     * @return
     */
    Map<String, Integer> getStatusCount(String username);

    /**
     * 查询应用详细信息
     *
     * @param id
     * @return
     */
    List<Map<String, Object>> queryAppDetail(String id);


    /**
     * Saves or updates the template; the implementation then notifies a reviewer when its status
     * is under review.
     */
    void saveTemplate(LowAppTemplate lowAppTemplate);
}
