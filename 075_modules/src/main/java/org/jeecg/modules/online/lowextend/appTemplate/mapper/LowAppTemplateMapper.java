package org.jeecg.modules.online.lowextend.appTemplate.mapper;

import java.util.List;
import java.util.Map;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.online.lowextend.appTemplate.entity.LowAppTemplate;

/**
 * App templates (low_app_template).
 */
public interface LowAppTemplateMapper extends BaseMapper<LowAppTemplate> {

    /** One row: each status value (0, 1, 2, -1) to the number of the user's templates in it. */
    Map<String, Integer> selectStatusCount(@Param("username") String username);

    /** The app (low_app) of that id. */
    Map<String, Object> queryAppInfo(@Param("id") String id);

    /** The menus (low_app_menu) of that app. */
    List<Map<String, Object>> queryAppDetail(@Param("appId") String appId);
}
