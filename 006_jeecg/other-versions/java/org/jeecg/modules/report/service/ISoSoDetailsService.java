package org.jeecg.modules.report.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.report.entity.SoSoDetails;

/**
 * @Description: 订单统计报表
 */
public interface ISoSoDetailsService extends IService<SoSoDetails> {

    /**
     * 订单查询报表
     * @param map 查询条件
     * @return 结果
     */
    List<Map<String, Object>> getSO_SOMainReport(Map<String, Object> map);
}
