package org.jeecg.modules.documents.letterDeposit.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.documents.letterDeposit.entity.SyLetterDepositItem;

/**
 * @Description: 预托书子表
 */
public interface SyLetterDepositItemMapper extends BaseMapper<SyLetterDepositItem> {

}
