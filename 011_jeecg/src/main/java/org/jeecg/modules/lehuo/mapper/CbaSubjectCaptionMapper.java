package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.CbaSubjectCaption;

/**
 * @Description: 内容剖析的文字摘要
 */
public interface CbaSubjectCaptionMapper extends BaseMapper<CbaSubjectCaption> {

}
