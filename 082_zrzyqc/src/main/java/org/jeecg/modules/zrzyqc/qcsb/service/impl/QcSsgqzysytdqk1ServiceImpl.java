package org.jeecg.modules.zrzyqc.qcsb.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.zrzyqc.qcsb.entity.QcSsgqzysytdqk1;
import org.jeecg.modules.zrzyqc.qcsb.mapper.QcSsgqzysytdqk1Mapper;
import org.jeecg.modules.zrzyqc.qcsb.service.IQcSsgqzysytdqk1Service;
import org.springframework.stereotype.Service;

/**
 * @Description: 全程核查申报(国有（含农垦）土地使用权确认)
 */
@Service
public class QcSsgqzysytdqk1ServiceImpl extends ServiceImpl<QcSsgqzysytdqk1Mapper, QcSsgqzysytdqk1> implements IQcSsgqzysytdqk1Service {

}
