package org.jeecg.modules.zrzyqc.qcsb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.zrzyqc.qcsb.entity.QcSsgqzysytdqk1;

/**
 * @Description: 全程核查申报(国有（含农垦）土地使用权确认）
 */
public interface QcSsgqzysytdqk1Mapper extends BaseMapper<QcSsgqzysytdqk1> {

}
