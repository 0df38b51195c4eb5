package org.jeecg.modules.zrzyqc.qcsb.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.zrzyqc.qcsb.entity.QcSsgqzysytdqk1;

/**
 * @Description: 全程核查申报(国有（含农垦）土地使用权确认)
 */
public interface IQcSsgqzysytdqk1Service extends IService<QcSsgqzysytdqk1> {

}
