/*
 * Declares the service contract for CommonQueryConfig, adding the generic IService operations plus
 * seven query methods whose signatures match the mapper's. Callers supply named parameters in a
 * HashMap and receive untyped result rows. This lets controllers run these queries without
 * touching the mapper.
 */
package org.jeecg.modules.commonQueryConfig.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.commonQueryConfig.entity.CommonQueryConfig;

/**
 * @Description: 公用查询配置
 */
public interface ICommonQueryConfigService extends IService<CommonQueryConfig> {
    List<Map<String,Object>> commonQuery(HashMap<String, Object> queryParams);

    List<Map<String,Object>> commonQuery2(HashMap<String, Object> queryParams);

    List<Map<String,Object>> commonQuery3(HashMap<String, Object> queryParams);

    List<Map<String,Object>> commonQuery4(HashMap<String, Object> queryParams);

    List<Map<String,Object>> commonQuery5(HashMap<String, Object> queryParams);

    List<Map<String,Object>> identifyQuery(HashMap<String, Object> queryParams);


    List<Map<String,Object>> identifyQuery2(HashMap<String, Object> queryParams);

}
