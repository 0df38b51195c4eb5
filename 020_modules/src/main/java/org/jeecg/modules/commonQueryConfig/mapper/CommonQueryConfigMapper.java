/*
 * Extends the MyBatis-Plus BaseMapper for CommonQueryConfig with seven custom queries. Each takes
 * a map of named parameters and returns rows as column-name-to-value maps. MyBatis binds each
 * method to a mapped statement with the same name, which holds its SQL.
 */
package org.jeecg.modules.commonQueryConfig.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.commonQueryConfig.entity.CommonQueryConfig;

/**
 * @Description: 公用查询配置
 */
public interface CommonQueryConfigMapper extends BaseMapper<CommonQueryConfig> {
    List<Map<String,Object>> commonQuery(HashMap<String, Object> queryParams);


    List<Map<String,Object>> commonQuery2(HashMap<String, Object> queryParams);

    List<Map<String,Object>> commonQuery3(HashMap<String, Object> queryParams);

    List<Map<String,Object>> commonQuery4(HashMap<String, Object> queryParams);

    List<Map<String,Object>> commonQuery5(HashMap<String, Object> queryParams);

    List<Map<String,Object>> identifyQuery(HashMap<String, Object> queryParams);


    List<Map<String,Object>> identifyQuery2(HashMap<String, Object> queryParams);

}
