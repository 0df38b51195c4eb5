package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.CbaVideoChapter;

/**
 * @Description: 视频章节
 */
public interface CbaVideoChapterMapper extends BaseMapper<CbaVideoChapter> {

}
