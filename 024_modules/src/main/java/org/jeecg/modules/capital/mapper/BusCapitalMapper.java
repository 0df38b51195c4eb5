package org.jeecg.modules.capital.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.jeecg.modules.capital.entity.BusCapital;

/**
 * @Description: 经费报表
 */
public interface BusCapitalMapper extends BaseMapper<BusCapital> {
    /**
     * 经费报表列表
     *
     * @param busCapital
     */
    public List<BusCapital> queryByBean(BusCapital busCapital);
}
