/*
 * Spring service for SoSoDetails that inherits generic CRUD from ServiceImpl and forwards the
 * order report query unchanged to the mapper.
 */
package org.jeecg.modules.report.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.report.entity.SoSoDetails;
import org.jeecg.modules.report.mapper.SoSoDetailsMapper;
import org.jeecg.modules.report.service.ISoSoDetailsService;
import org.springframework.stereotype.Service;

/**
 * @Description: 订单统计报表
 */
@Service
public class SoSoDetailsServiceImpl extends ServiceImpl<SoSoDetailsMapper, SoSoDetails> implements ISoSoDetailsService {

    /**
     * baseMapper is the SoSoDetailsMapper held by ServiceImpl, so the map reaches the report SQL
     * unchanged.
     */
    @Override
    public List<Map<String, Object>> getSO_SOMainReport(Map<String, Object> map) {
        return baseMapper.getSO_SOMainReport(map);
    }
}
