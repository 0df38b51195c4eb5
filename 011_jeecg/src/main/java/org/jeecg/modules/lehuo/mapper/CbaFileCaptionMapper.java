package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.CbaFileCaption;

/**
 * @Description: 文稿文字摘要
 */
public interface CbaFileCaptionMapper extends BaseMapper<CbaFileCaption> {

}
