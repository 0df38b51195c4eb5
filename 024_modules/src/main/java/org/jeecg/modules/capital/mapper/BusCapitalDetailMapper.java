/*
 * MyBatis-Plus mapper for capital detail rows; beyond the inherited CRUD it lists rows that match
 * an example bean.
 */
package org.jeecg.modules.capital.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.capital.entity.BusCapitalDetail;

/**
 * @Description: 经费收支明细表
 */
public interface BusCapitalDetailMapper extends BaseMapper<BusCapitalDetail> {
    public List<BusCapitalDetail> queryByBean(BusCapitalDetail busCapitalDetail);

    /**
     * The named parameters are itemNo and accountType; the service passes "0" or "1" as the
     * account type.
     */
    public List<BusCapitalDetail> queryByProjectItemNo(@Param("itemNo") String itemNo, @Param("accountType") String accountType);

}
