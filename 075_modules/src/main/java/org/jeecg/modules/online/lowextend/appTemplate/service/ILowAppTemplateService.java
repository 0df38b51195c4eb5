package org.jeecg.modules.online.lowextend.appTemplate.service;

import java.util.List;
import java.util.Map;

import com.baomidou.mybatisplus.extension.service.IService;
import org.jeecg.modules.online.lowextend.appTemplate.entity.LowAppTemplate;

/**
 * App templates (low_app_template).
 */
public interface ILowAppTemplateService extends IService<LowAppTemplate> {

    /** The number of the user's templates in each status (keys are the status values). */
    Map<String, Integer> getStatusCount(String username);

    /** The menus of the app, then the app itself as the last element. */
    List<Map<String, Object>> queryAppDetail(String id);

    /** Saves the template; one sent for review tells the reviewer. */
    void saveTemplate(LowAppTemplate lowAppTemplate);
}
