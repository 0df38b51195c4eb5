package org.jeecg.modules.documents.letterDeposit.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.documents.letterDeposit.entity.SyLetterDepositItem;

/**
 * @Description: 预托书子表
 */
public interface ISyLetterDepositItemService extends IService<SyLetterDepositItem> {

}
