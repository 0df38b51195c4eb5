package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoFinanceItem;

/**
 * @Description: 预算项目
 */
public interface LehuoFinanceItemMapper extends BaseMapper<LehuoFinanceItem> {

}
