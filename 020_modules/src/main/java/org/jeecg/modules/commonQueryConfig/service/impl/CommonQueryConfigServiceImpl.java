/*
 * Implements the CommonQueryConfig service by inheriting MyBatis-Plus ServiceImpl for the standard
 * operations. Each of the seven query methods forwards its parameter map unchanged to the mapper
 * method of the same name and returns that list as is. No filtering, validation or reshaping
 * happens in between, so the mapped SQL alone decides which keys are read and what the result rows
 * hold.
 */
package org.jeecg.modules.commonQueryConfig.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.commonQueryConfig.entity.CommonQueryConfig;
import org.jeecg.modules.commonQueryConfig.mapper.CommonQueryConfigMapper;
import org.jeecg.modules.commonQueryConfig.service.ICommonQueryConfigService;
import org.springframework.stereotype.Service;

/**
 * @Description: 公用查询配置
 */
@Service
public class CommonQueryConfigServiceImpl extends ServiceImpl<CommonQueryConfigMapper, CommonQueryConfig> implements ICommonQueryConfigService {
    @Override
    public List<Map<String, Object>> commonQuery(HashMap<String, Object> queryParams) {
        // baseMapper is the CommonQueryConfigMapper instance that ServiceImpl holds for this
        // service, typed by the first type argument of the class.
        return this.baseMapper.commonQuery(queryParams);
    }

    @Override
    public List<Map<String, Object>> commonQuery2(HashMap<String, Object> queryParams) {
        return this.baseMapper.commonQuery2(queryParams);
    }

    @Override
    public List<Map<String, Object>> commonQuery3(HashMap<String, Object> queryParams) {
        return this.baseMapper.commonQuery3(queryParams);
    }

    @Override
    public List<Map<String, Object>> commonQuery4(HashMap<String, Object> queryParams) {
        return this.baseMapper.commonQuery4(queryParams);
    }

    @Override
    public List<Map<String, Object>> commonQuery5(HashMap<String, Object> queryParams) {
        // The same forwarding applies here: parameter names in the map must match those the mapped
        // statement expects.
        return this.baseMapper.commonQuery5(queryParams);
    }

    @Override
    public List<Map<String, Object>> identifyQuery(HashMap<String, Object> queryParams) {
        return this.baseMapper.identifyQuery(queryParams);
    }

    @Override
    public List<Map<String, Object>> identifyQuery2(HashMap<String, Object> queryParams) {
        // Uses the same inherited mapper field as the other methods; the explicit this. qualifier
        // is omitted here but the call is identical.
        return baseMapper.identifyQuery2(queryParams);
    }
}
