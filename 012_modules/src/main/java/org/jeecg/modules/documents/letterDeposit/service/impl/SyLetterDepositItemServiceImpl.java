package org.jeecg.modules.documents.letterDeposit.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.documents.letterDeposit.entity.SyLetterDepositItem;
import org.jeecg.modules.documents.letterDeposit.mapper.SyLetterDepositItemMapper;
import org.jeecg.modules.documents.letterDeposit.service.ISyLetterDepositItemService;
import org.springframework.stereotype.Service;

/**
 * @Description: 预托书子表
 */
@Service
public class SyLetterDepositItemServiceImpl extends ServiceImpl<SyLetterDepositItemMapper, SyLetterDepositItem> implements ISyLetterDepositItemService {

}
