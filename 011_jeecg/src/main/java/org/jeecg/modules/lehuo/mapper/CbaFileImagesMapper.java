package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.CbaFileImages;

/**
 * @Description: 文件图片表
 */
public interface CbaFileImagesMapper extends BaseMapper<CbaFileImages> {

}
