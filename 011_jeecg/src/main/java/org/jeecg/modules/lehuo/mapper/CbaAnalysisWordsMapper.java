package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.CbaAnalysisWords;

/**
 * @Description: 剖析文字摘要
 */
public interface CbaAnalysisWordsMapper extends BaseMapper<CbaAnalysisWords> {

}
