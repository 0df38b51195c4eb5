package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoFinanceSubject;

/**
 * @Description: 财务科目
 */
public interface LehuoFinanceSubjectMapper extends BaseMapper<LehuoFinanceSubject> {

}
